package unnamed;

import evsaria.Evsaria;

public final class FormationTask extends BaseAction {
   public GameThread screen;

   /** Set up the action for a city with the attacking heroes and gains. */
   public FormationTask(Evsaria evsaria, GameThread screen, short regionId, City sourceCity, City city, Hero[] heroes, byte captiveCount, short agricultureGain, short commerceGain) {
      super();
      this.evsaria = evsaria;
      this.screen = screen;
      this.regionId = regionId;
      this.city = city;
      this.nationId = this.city.nationId;
      this.heroes = heroes;
      this.garrison = this.city.garrison;
      this.captiveCount = captiveCount;
      this.siegeDays = this.city.siegeDays;
      this.agricultureGain = agricultureGain;
      this.commerceGain = commerceGain;
      this.agriculture = this.city.agriculture;
      this.commerce = this.city.commerce;
      this.initialized = true;
      this.controller = screen.ownsAllCountries;
   }

   /** Assign initial unit and captive positions on the map. */
   public final void initPositions() {
      // Arrays are sized for the 10-hero limit of a garrison or an attacking team.
      this.positions = new Position[10];
      this.captives = new Position[10];
      this.states = new byte[10];
      this.captiveStates = new byte[10];
      byte startX = 0;
      byte startY = 0;

      // each column's first start tile overrides the ones found in earlier columns
      for(byte column = 0; column < 31; ++column) {
         for(byte row = 0; row < 19; ++row) {
            if (GameState.map[row][column] == 2) {
               startX = column;
               startY = row;
               if (column > 15) {
                  this.stepX = -1;
                  // A start column past 15 makes units spread to the left. A start row past 10
                  // makes them spread upward.
                  this.baseX = 0;
               }

               if (row > 10) {
                  this.stepY = -1;
                  this.baseY = 0;
               }
               break;
            }
         }
      }

      this.positions[0] = new Position();
      this.positions[0].x = startX;
      this.positions[0].y = startY;
      this.states[0] = 0;
      // Bit 64 marks a tile held by a defender and bit 128 a tile held by an attacker. The loops
      // below retry until terrainValue reads 0, so taken or blocked tiles are skipped.
      GameState.map[startY][startX] |= 64;

      byte x;
      byte y;
      for(byte index = 1; index < this.siegeDays; ++index) {
         do {
            // Defenders land 0 to 1 columns and 0 to 4 rows from the start. If no free tile
            // exists, this loop never ends.
            x = (byte)(startX + Math.abs(Assets.digitOps.random.nextInt()) % 2 * this.stepX);
            y = (byte)(startY + Math.abs(Assets.digitOps.random.nextInt()) % 5 * this.stepY);
         } while(this.terrainValue(GameState.map[y][x]) > 0);

         this.positions[index] = new Position();
         this.positions[index].x = x;
         this.positions[index].y = y;
         GameState.map[y][x] |= 64;
         this.states[index] = 0;
      }

      for(byte index = 0; index < this.captiveCount; ++index) {
         do {
            // Attackers start 8 to 9 columns from the start, facing the defenders.
            x = (byte)(startX + (8 + Math.abs(Assets.digitOps.random.nextInt()) % 2) * this.stepX);
            y = (byte)(startY + Math.abs(Assets.digitOps.random.nextInt()) % 5 * this.stepY);
         } while(this.terrainValue(GameState.map[y][x]) > 0);

         this.captives[index] = new Position();
         this.captives[index].x = x;
         this.captives[index].y = y;
         GameState.map[y][x] |= 128;
         this.captiveStates[index] = 0;
      }

   }

   /** Apply siege results and update city ownership. */
   public final void resolveAction(boolean cityTaken) {
      System.gc();
      byte index;
      byte rest;
      byte direction;
      if (cityTaken) {
         if (this.checkDone()) {
            return;
         }

         Lord winner = Assets.lords[this.indexOf(this.regionId)];
         Lord loser = Assets.lords[this.indexOf(this.nationId)];
         // The loser's count is reduced first. The city is then found and removed by shifting
         // later entries down one slot.
         --loser.cityCount;

         byte cityIndex = loser.cityCount;
         for(index = 0; index < loser.cityCount; ++index) {
            if (loser.cities[index].ownerId == this.city.ownerId) {
               cityIndex = index;
               break;
            }
         }

         for(index = cityIndex; index < loser.cityCount; ++index) {
            loser.cities[index] = loser.cities[index + 1];
         }

         winner.cities[winner.cityCount] = this.city;
         ++winner.cityCount;
         this.city.nationId = winner.score;
         this.city.rulerName = winner.name;
         // The first attacking hero becomes the new governor.
         this.city.population = this.heroes[0].heroId;
         this.city.description = this.heroes[0].name;
         // A pendingAction above 1 shows message 8 instead of finishing. Code 3 is used when the
         // loser holds no cities left.
         if (this.controller.pendingAction > 1) {
            this.messageView.messageId = 8;
            if (loser.cityCount <= 0) {
               this.controller.pendingAction = 3;
            }

            this.messageView.repaint();
            return;
         }

         this.finish();
      } else {
         Hero[] leftGarrison = new Hero[10];
         Hero[] leftHeroes = new Hero[10];
         Hero[] keptGarrison = new Hero[10];
         byte keptGarrisonCount = 0;
         byte leftGarrisonCount = 0;
         byte leftHeroCount = 0;
         GameController gameController = this.screen.ownsAllCountries;

         for(index = 0; index < this.siegeDays; ++index) {
            // States 1 to 3 mean the unit left the field. Only state 2 units go on to retreat
            // handling. Units in states 1 and 3 are dropped from both lists.
            if (this.states[index] != 0 && this.states[index] <= 3) {
               if (this.states[index] == 2) {
                  leftGarrison[leftGarrisonCount++] = this.garrison[index];
               }
            } else {
               keptGarrison[keptGarrisonCount++] = this.garrison[index];
            }
         }

         this.garrison = keptGarrison;
         this.siegeDays = keptGarrisonCount;
         Hero[] keptHeroes = new Hero[10];
         byte keptHeroCount = 0;
         // The city counts as fallen when the first attacker, the leader, is in state 2 or 3, or
         // no direction is found.
         if (this.captiveStates[0] == 2 || this.captiveStates[0] == 3 || this.ai.checkDirection() < 0) {
            this.cityFallen = true;
            if (this.heroes[0].strategy == 100) {
               gameController.fallenLord = Assets.lords[this.indexOf(this.city.nationId)];
               gameController.pendingAction = 1;
            }
         }

         for(index = 0; index < this.captiveCount; ++index) {
            if (this.captiveStates[index] != 0 && this.captiveStates[index] <= 3) {
               if (this.captiveStates[index] == 2) {
                  leftHeroes[leftHeroCount++] = this.heroes[index];
               }
            } else {
               keptHeroes[keptHeroCount++] = this.heroes[index];
            }
         }

         this.heroes = keptHeroes;
         this.captiveCount = keptHeroCount;

         for(index = 0; index < this.captiveCount; ++index) {
            direction = this.ai.checkDirection();
            if (direction >= 0) {
               // Only the leader's unit, and only when the city has not fallen, brings the gains.
               // Values are capped at 9999.
               if (!this.cityFallen && index == 0) {
                  City destination = Assets.cities[direction];
                  destination.agriculture += this.agricultureGain;
                  destination.commerce += this.commerceGain;
                  if (destination.agriculture > 9999) {
                     destination.agriculture = 9999;
                  }

                  if (destination.commerce > 9999) {
                     destination.commerce = 9999;
                  }
               }

               this.applyHero(this.heroes[index], direction, cityTaken);
            } else {
               for(rest = index; rest < this.captiveCount; ++rest) {
                  leftHeroes[leftHeroCount++] = this.heroes[rest];
               }
               break;
            }
         }

         for(index = 0; index < leftGarrisonCount; ++index) {
            direction = this.ai.checkDirection();
            if (direction >= 0) {
               Assets.digitOps.recordHero(leftGarrison[index]);
               this.applyHero(leftGarrison[index], direction, cityTaken);
            } else {
               for(rest = index; rest < leftGarrisonCount; ++rest) {
                  this.garrison[this.siegeDays++] = leftGarrison[rest];
               }
               break;
            }
         }

         for(index = 0; index < leftHeroCount; ++index) {
            // Once the garrison holds 10 heroes, further heroes go to the city's officer list,
            // counted by trainingLevel.
            if (this.siegeDays >= 10) {
               this.city.officers = Assets.appendHero(this.city.officers, this.city.trainingLevel, leftHeroes[index]);
               ++this.city.trainingLevel;
            } else {
               Assets.digitOps.recordHero(leftHeroes[index]);
               this.garrison[this.siegeDays++] = leftHeroes[index];
            }
         }

         this.commitGarrison(this.states, this.garrison, this.siegeDays);
         // Commerce is restored from the value captured at construction before any gains are
         // added.
         this.city.commerce = this.commerce;
         if (this.cityFallen) {
            this.city.agriculture += this.agricultureGain;
            this.city.commerce += this.commerceGain;
            if (this.city.agriculture > 9999) {
               this.city.agriculture = 9999;
            }

            if (this.city.commerce > 9999) {
               this.city.commerce = 9999;
            }
         }

         this.resolved = true;
         this.finish();
      }
   }

   /** Wake the game thread. */
   public final void returnToMenu() {
      this.screen.wake();
   }

   /** Reset the AI for the next action. */
   public final void advanceTurn() {
      this.ai.reset();
   }

   /** Show message 21 when the captive at index stands on a tile of type 2. */
   public final boolean isBlocked(byte index) {
      if ((GameState.map[this.captives[index].y][this.captives[index].x] & 15) == 2) {
         this.messageView.messageId = 21;
         return true;
      } else {
         return false;
      }
   }
}
