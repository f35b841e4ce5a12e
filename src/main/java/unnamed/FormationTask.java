/*
 * Runs a battle over a city, with the city's garrison, gold and food as one side and the given
 * heroes as the other. The constructor captures both sides, placeUnits lays them on the shared
 * Assets.terrain grid, and resolveTurn writes the outcome back. Units and their outcomes live in
 * parallel arrays indexed alike: unitPositions and unitStates for the garrison, and enemyPositions
 * and enemyStates for the arriving heroes, each sized 10. Each terrain cell keeps a tile type in
 * its low four bits and side flags in bits 64 and 128. resolveTurn either hands the city to the
 * attacking lord or sorts both sides by state, relocates them and restores the city's stock.
 */
package unnamed;

import evsaria.Evsaria;

public final class FormationTask extends BaseAction {
   public GameThread thread;

   /** Set up the action for a city with the attacking heroes and gains. */
   public FormationTask(Evsaria evsaria, GameThread thread, short regionId, City sourceCity, City city, Hero[] heroes, byte heroCount, short agricultureGain, short commerceGain) {
      super();
      this.evsaria = evsaria;
      this.thread = thread;
      // The attacking side's id comes from regionId, while nationId is read from the city's
      // current ruler; resolveTurn looks both up through findIndexById.
      this.attackerNationId = regionId;
      this.city = city;
      this.nationId = this.city.rulerId;
      this.enemies = heroes;
      // The garrison array is assigned by reference, so index writes to heroes reach the city
      // until resolveTurn replaces this.heroes with a rebuilt array.
      this.heroes = this.city.garrison;
      this.enemyCount = heroCount;
      this.unitCount = this.city.garrisonCount;
      // agricultureGain is stored as attackerGold and commerceGain as attackerFood; resolveTurn
      // adds them to a city, capped at 9999.
      this.attackerGold = agricultureGain;
      this.attackerFood = commerceGain;
      // The city's gold and food are captured here so that resolveTurn can write back these
      // values.
      this.defenderGold = this.city.gold;
      this.defenderFood = this.city.food;
      this.playerDefends = true;
      this.controller = thread.controller;
   }

   /** Assign initial unit and captive positions on the map. */
   public final void placeUnits() {
      // All four arrays hold 10 slots, so unitCount and enemyCount must not exceed 10.
      this.unitPositions = new ByteRecord[10];
      this.enemyPositions = new ByteRecord[10];
      this.unitStates = new byte[10];
      this.enemyStates = new byte[10];
      byte startX = 0;
      byte startY = 0;

      // each column's first start tile overrides the ones found in earlier columns
      for(byte column = 0; column < 31; ++column) {
         for(byte row = 0; row < 19; ++row) {
            if (Assets.terrain[row][column] == 2) {
               startX = column;
               startY = row;
               // A start in columns 16 to 30 spreads units leftward, and a start in rows 11 to 18
               // spreads them upward.
               if (column > 15) {
                  this.dirX = -1;
                  this.directionIndex = 0;
               }

               if (row > 10) {
                  this.dirY = -1;
                  this.verticalIndex = 0;
               }
               break;
            }
         }
      }

      this.unitPositions[0] = new ByteRecord();
      this.unitPositions[0].x = startX;
      this.unitPositions[0].y = startY;
      this.unitStates[0] = 0;
      // Bit 64 marks a tile held by a defender and bit 128 a tile held by an attacker. The loops
      // below retry until ownerOf reads 0, so taken or blocked tiles are skipped.
      Assets.terrain[startY][startX] |= 64;

      byte x;
      byte y;
      for(byte index = 1; index < this.unitCount; ++index) {
         do {
            // Defenders land within 2 columns and 5 rows of the start, stepping by dirX and dirY.
            // Example: start (20,12) with both directions -1 gives x of 20 or 19 and y from 8 to
            // 12.
            x = (byte)(startX + Math.abs(Assets.rules.random.nextInt()) % 2 * this.dirX);
            y = (byte)(startY + Math.abs(Assets.rules.random.nextInt()) % 5 * this.dirY);
         } while(this.ownerOf(Assets.terrain[y][x]) > 0);

         this.unitPositions[index] = new ByteRecord();
         this.unitPositions[index].x = x;
         this.unitPositions[index].y = y;
         Assets.terrain[y][x] |= 64;
         this.unitStates[index] = 0;
      }

      for(byte index = 0; index < this.enemyCount; ++index) {
         do {
            // Attackers sit 8 or 9 columns from the start in the same direction. With start x 20
            // and dirX -1 they land at x 12 or 11, facing the defenders.
            x = (byte)(startX + (8 + Math.abs(Assets.rules.random.nextInt()) % 2) * this.dirX);
            y = (byte)(startY + Math.abs(Assets.rules.random.nextInt()) % 5 * this.dirY);
         } while(this.ownerOf(Assets.terrain[y][x]) > 0);

         this.enemyPositions[index] = new ByteRecord();
         this.enemyPositions[index].x = x;
         this.enemyPositions[index].y = y;
         Assets.terrain[y][x] |= 128;
         this.enemyStates[index] = 0;
      }

   }

   /** Apply siege results and update city ownership. */
   public final void resolveTurn(boolean cityTaken) {
      System.gc();
      byte index;
      byte rest;
      byte destCityId;
      if (cityTaken) {
         // Returns without any change once the action reports itself finished.
         if (this.isFinished()) {
            return;
         }

         Lord winner = Assets.lords[Assets.rules.findIndexById(this.attackerNationId)];
         Lord loser = Assets.lords[Assets.rules.findIndexById(this.nationId)];
         // The count drops first, so the search and the shift cover only the remaining entries. If
         // the city is not found, cityIndex stays at the new count and nothing shifts.
         --loser.cityCount;

         byte cityIndex = loser.cityCount;
         for(index = 0; index < loser.cityCount; ++index) {
            if (loser.cities[index].cityId == this.city.cityId) {
               cityIndex = index;
               break;
            }
         }

         // Shifting left closes the gap, so the loser's first cityCount entries stay contiguous.
         for(index = cityIndex; index < loser.cityCount; ++index) {
            loser.cities[index] = loser.cities[index + 1];
         }

         // The city is appended at the winner's cityCount, and its ruler and governor become the
         // winning lord and the first attacker.
         winner.cities[winner.cityCount] = this.city;
         ++winner.cityCount;
         this.city.rulerId = winner.rulerId;
         this.city.rulerName = winner.name;
         this.city.governorId = this.enemies[0].heroId;
         this.city.governorName = this.enemies[0].name;
         // A battleOutcome above 1 shows message 8 instead of finishing. Code 3 is used when the
         // loser holds no cities left.
         if (this.controller.battleOutcome > 1) {
            this.screen.popupId = 8;
            if (loser.cityCount <= 0) {
               this.controller.battleOutcome = 3;
            }

            this.screen.repaint();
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
         GameController gameController = this.thread.controller;

         for(index = 0; index < this.unitCount; ++index) {
            // A state of 0 or above 3 keeps the defender in the city. State 2 sends it to
            // leftGarrison to move out, and states 1 and 3 drop it from both lists.
            if (this.unitStates[index] != 0 && this.unitStates[index] <= 3) {
               if (this.unitStates[index] == 2) {
                  leftGarrison[leftGarrisonCount++] = this.heroes[index];
               }
            } else {
               keptGarrison[keptGarrisonCount++] = this.heroes[index];
            }
         }

         this.heroes = keptGarrison;
         this.unitCount = keptGarrisonCount;
         Hero[] keptHeroes = new Hero[10];
         byte keptHeroCount = 0;
         // The attack counts as retreated when the first attacker ended in state 2 or 3, or when
         // no retreat city exists. A first attacker with loyalty 100 also makes the attacking lord
         // the controller's target, with battleOutcome 1.
         if (this.enemyStates[0] == 2 || this.enemyStates[0] == 3 || this.ai.pickRetreatCity() < 0) {
            this.retreated = true;
            if (this.enemies[0].loyalty == 100) {
               gameController.targetLord = Assets.lords[Assets.rules.findIndexById(this.attackerNationId)];
               gameController.battleOutcome = 1;
            }
         }

         // Attackers in state 2 join leftHeroes, which later enter this city.
         for(index = 0; index < this.enemyCount; ++index) {
            if (this.enemyStates[index] != 0 && this.enemyStates[index] <= 3) {
               if (this.enemyStates[index] == 2) {
                  leftHeroes[leftHeroCount++] = this.enemies[index];
               }
            } else {
               keptHeroes[keptHeroCount++] = this.enemies[index];
            }
         }

         this.enemies = keptHeroes;
         this.enemyCount = keptHeroCount;

         for(index = 0; index < this.enemyCount; ++index) {
            // pickRetreatCity is called once per hero. Unless the attack retreated, the first kept
            // attacker also carries attackerGold and attackerFood to its destination.
            destCityId = this.ai.pickRetreatCity();
            if (destCityId >= 0) {
               if (!this.retreated && index == 0) {
                  City destination = Assets.cities[destCityId];
                  destination.gold += this.attackerGold;
                  destination.food += this.attackerFood;
                  if (destination.gold > 9999) {
                     destination.gold = 9999;
                  }

                  if (destination.food > 9999) {
                     destination.food = 9999;
                  }
               }

               this.assignHero(this.enemies[index], destCityId, cityTaken);
            } else {
               // With no retreat city, this hero and every one after it join leftHeroes and stay
               // here.
               for(rest = index; rest < this.enemyCount; ++rest) {
                  leftHeroes[leftHeroCount++] = this.enemies[rest];
               }
               break;
            }
         }

         // Defenders in state 2 move out with a loyalty adjustment. If no city is found, they and
         // all later ones return to the garrison.
         for(index = 0; index < leftGarrisonCount; ++index) {
            destCityId = this.ai.pickRetreatCity();
            if (destCityId >= 0) {
               Assets.rules.adjustLoyalty(leftGarrison[index]);
               this.assignHero(leftGarrison[index], destCityId, cityTaken);
            } else {
               for(rest = index; rest < leftGarrisonCount; ++rest) {
                  this.heroes[this.unitCount++] = leftGarrison[rest];
               }
               break;
            }
         }

         for(index = 0; index < leftHeroCount; ++index) {
            // Once the garrison holds 10 heroes, further heroes go to the city's officer list,
            // counted by officerCount.
            if (this.unitCount >= 10) {
               this.city.officers = Assets.appendHero(this.city.officers, this.city.officerCount, leftHeroes[index]);
               ++this.city.officerCount;
            } else {
               Assets.rules.adjustLoyalty(leftHeroes[index]);
               this.heroes[this.unitCount++] = leftHeroes[index];
            }
         }

         // garrisonCity receives the rebuilt list after all additions.
         this.garrisonCity(this.unitStates, this.heroes, this.unitCount);
         // Food is restored from the value captured at construction before any gains are
         // added.
         this.city.food = this.defenderFood;
         this.city.gold = this.defenderGold;
         // A retreat leaves the attackers' gold and food in this city. Example: gold 9800 plus 500
         // gives 10300, which is clamped to 9999.
         if (this.retreated) {
            this.city.gold += this.attackerGold;
            this.city.food += this.attackerFood;
            if (this.city.gold > 9999) {
               this.city.gold = 9999;
            }

            if (this.city.food > 9999) {
               this.city.food = 9999;
            }
         }

         this.playerWon = true;
         this.finish();
      }
   }

   /** Wake the game thread. */
   public final void refreshView() {
      this.thread.wake();
   }

   /** Reset the AI for the next action. */
   public final void endTurn() {
      this.ai.prepare();
   }

   /** Show message 21 when the captive at index stands on a tile of type 2. */
   public final boolean isBlocked(byte index) {
      // Masking with 15 drops the side flags 64 and 128, so only the tile type is compared.
      if ((Assets.terrain[this.enemyPositions[index].y][this.enemyPositions[index].x] & 15) == 2) {
         this.screen.popupId = 21;
         return true;
      } else {
         return false;
      }
   }
}
