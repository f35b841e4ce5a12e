/*
 * Drives a whole campaign on its own thread. run starts a new game or loads a save, then loop
 * plays year after year; a year runs rounds until the month reaches 13. In each round every
 * country with a positive index acts once in random order, then playTurn applies events, harvests,
 * stamina recovery and alliance countdowns, and processTransfers opens the next year. run holds
 * this object's monitor throughout, so each wait in the round code pauses the game until wake is
 * called. After every wait or turn the flags resuming, stopped and aborted are checked to leave
 * the loops.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import evsaria.Evsaria;

public final class GameThread extends Thread {
   public Evsaria game;
   public GameController controller;
   public Lord playerCountry;
   public Lord selectedCountry;
   public Strategy strategy;
   /**
    * Holds one flag per country for the current round, slot i standing for Assets.lords[i + 1]: 1
    * while that country has not been picked yet, 0 after. playTurn resets all of them to 1, and
    * reload restores them from the save.
    */
   public byte[] pickFlags;
   /**
    * When true, runTurns gives the first turn to playerCountry with its city menu instead of
    * picking, and every loop that sees it returns so that run can reload the save.
    */
   public boolean resuming;
   public boolean stopped;
   public boolean aborted;
   /**
    * Marks where runTurns starts its seven picks: 0 for a fresh round, and after reload the number
    * of countries already picked minus one, because the resumed player's turn, though already
    * flagged, is played again first.
    */
   public byte turn;
   /**
    * This number is appended to "record" to name the record store that reload opens.
    */
   public byte saveSlot;

   public GameThread(Evsaria game, Lord playerCountry) {
      this.turn = 0;
      this.game = game;
      this.playerCountry = playerCountry;
      this.resuming = false;
      this.stopped = false;
      this.aborted = false;
   }

   /**
    * Assets.rules must exist before the Planner is built and before initRandom is called. reload
    * also calls this, after reading month, year and season.
    */
   public final void initServices() {
      Assets.rules = new CombatCalculator();
      this.strategy = new Planner(this, this.controller);
      Assets.rules.initRandom();
   }

   public final void startNewGame() {
      this.controller = new GameController();
      this.initServices();
      // Country 1 is selected before any pick is made (and before the map first paints), and every
      // pick flag starts at 1 so all seven countries can move this round.
      this.selectedCountry = Assets.lords[1];
      this.controller.start(this.game, this.playerCountry, this);
      this.pickFlags = new byte[7];

      for(int index = 0; index < 7; ++index) {
         this.pickFlags[index] = 1;
      }

   }

   public final void resumeGame() {
      // reload overwrites this with the country stored in the save.
      this.playerCountry = Assets.lords[1];
      this.controller = new GameController();
      this.controller.init(this.game, this);
      this.pickFlags = new byte[7];
      this.reload();
   }

   /**
    * Picks a random country not yet picked this round. remaining starts at 1 to 7 and counts down
    * only on slots whose flag is 1, wrapping round. Example: with flags 1,0,1,... and remaining 2,
    * slot 0 brings it to 1, slot 1 leaves it, slot 2 brings it to 0, so Assets.lords[3] is chosen.
    */
   public final void pickCountry() {
      int remaining = Math.abs(Assets.rules.random.nextInt()) % 7 + 1;
      int slot = 0;

      // walk the slots cyclically, counting only those not yet picked this round
      while (remaining > 0 && (remaining -= this.pickFlags[slot]) != 0) {
         if (++slot == 7) {
            slot = 0;
         }
      }

      this.pickFlags[slot] = 0;
      this.selectedCountry = Assets.lords[slot + 1];
   }

   /**
    * Lets run continue past its current wait. Because run holds this monitor the rest of the time,
    * including during its sleeps, a call here blocks until run is waiting.
    */
   public final synchronized void wake() {
      this.notifyAll();
   }

   /**
    * Plays the rest of a round. Each pass picks a country, or takes the player's when resuming,
    * and skips countries whose index is 0 or less. The player gets the capital choice or the city
    * menu and the thread waits for wake; an AI country gets strategy.takeTurn followed by a
    * two-second pause.
    */
   public final synchronized void runTurns() {
      for(byte current = this.turn; current < 7; ++current) {
         System.gc();
         if (!this.resuming) {
            this.pickCountry();
            // A lord left with no cities has index 0 after reload, so its pick is used up without
            // a turn.
            if (this.selectedCountry.index <= 0) {
               continue;
            }
         } else {
            this.selectedCountry = this.playerCountry;
         }

         if (this.selectedCountry.index == this.playerCountry.index) {
            if (!this.resuming) {
               this.controller.chooseCapital();
            } else {
               // The resume applies to one pass only; later passes pick countries as usual.
               this.resuming = false;
               this.controller.showCityMenu();
            }

            try {
               this.wait();
            } catch (Exception e) {
            }

            // Any of these flags set during the player's turn ends the round early, and turn keeps
            // its value.
            if (this.resuming || this.stopped || this.aborted) {
               return;
            }
         } else {
            this.controller.refreshView();
            this.strategy.takeTurn(this.selectedCountry);
            if (this.aborted) {
               return;
            }

            try {
               Thread.sleep(2000L);
            } catch (Exception e) {
            }
         }
      }

      // The next round starts again from its first pick.
      this.turn = 0;
   }

   public final boolean ownsAllCountries() {
      for(byte index = 1; index < 37; ++index) {
         // The player holds every country when all 36 cities carry the player's rulerId.
         if (Assets.cities[index].rulerId != this.playerCountry.rulerId) {
            return false;
         }
      }

      return true;
   }

   public final boolean isDefeated() {
      // cityCount holds the number of cities the lord owns, so 0 means none are left.
      return this.playerCountry.cityCount == 0;
   }

   /**
    * Ends a round. After showing the win or loss ending and waiting on it, this returns false.
    * Otherwise it advances the month, runs the round's events and returns true.
    */
   public final boolean playTurn() {
      City[] affected = new City[37];
      byte affectedCount = 0;
      if (this.ownsAllCountries()) {
         EndingCanvas ending = new EndingCanvas(this, (byte)0);
         Display.getDisplay(this.game).setCurrent(ending);

         try {
            this.wait();
         } catch (Exception e) {
         }

         return false;
      } else if (this.isDefeated()) {
         EndingCanvas ending = new EndingCanvas(this, (byte)1);
         Display.getDisplay(this.game).setCurrent(ending);

         try {
            this.wait();
         } catch (Exception e) {
         }

         return false;
      } else {
         // month counts the rounds in a year; playUntilEnd stops at 13, and 4 and 10 trigger the
         // harvest events below.
         ++Assets.month;
         EventCanvas event;

         for(short index = 1; index < 37; ++index) {
            if (Assets.rules.rollEvent()) {
               affected[affectedCount++] = Assets.cities[index];
            }
         }

         // At most one of the two city events happens in a round: rollGreat is tried only when
         // rollEvent hit no city, and after the rollEvent canvas affectedCount goes back to 0 so
         // the block below is skipped.
         if (affectedCount < 1) {
            for(short index = 1; index < 37; ++index) {
               if (Assets.rules.rollGreat()) {
                  affected[affectedCount++] = Assets.cities[index];
               }
            }
         } else {
            for(short index = 0; index < affectedCount; ++index) {
               Assets.rules.decayStats(affected[index]);
            }

            // The canvas type is drawn at random from 6, 7 and 8.
            event = new EventCanvas((byte)(Assets.rules.nextNonNegative() % 3 + 6), this, affected, affectedCount);
            Display.getDisplay(this.game).setCurrent(event);

            try {
               this.wait();
            } catch (Exception e) {
            }

            affectedCount = 0;
            Display.getDisplay(this.game).setCurrent(Assets.mapCanvas);
            Assets.mapCanvas.repaint();
         }

         if (affectedCount > 0) {
            for(short index = 0; index < affectedCount; ++index) {
               Assets.rules.decayUnits(affected[index]);
            }

            event = new EventCanvas((byte)9, this, affected, affectedCount);
            Display.getDisplay(this.game).setCurrent(event);

            try {
               this.wait();
            } catch (Exception e) {
            }

            Display.getDisplay(this.game).setCurrent(Assets.mapCanvas);
            Assets.mapCanvas.repaint();
         }

         if (Assets.month == 4) {
            for(short index = 1; index < 37; ++index) {
               Assets.cities[index].growGold();
            }

            event = new EventCanvas((byte)10, this, (City)null, (City)null);
            Display.getDisplay(this.game).setCurrent(event);

            try {
               this.wait();
            } catch (Exception e) {
            }

            Display.getDisplay(this.game).setCurrent(Assets.mapCanvas);
            Assets.mapCanvas.repaint();
         } else if (Assets.month == 10) {
            for(short index = 1; index < 37; ++index) {
               Assets.cities[index].growFood();
            }

            event = new EventCanvas((byte)11, this, (City)null, (City)null);
            Display.getDisplay(this.game).setCurrent(event);

            try {
               this.wait();
            } catch (Exception e) {
            }

            Display.getDisplay(this.game).setCurrent(Assets.mapCanvas);
            Assets.mapCanvas.repaint();
         }

         // every general recovers a tenth of his maxStamina, capped at the maximum
         for(short index = 1; index < 229; ++index) {
            if (Assets.heroes[index].stamina < Assets.heroes[index].maxStamina) {
               Assets.heroes[index].stamina += Assets.heroes[index].maxStamina / 10;
               if (Assets.heroes[index].stamina > Assets.heroes[index].maxStamina) {
                  Assets.heroes[index].stamina = Assets.heroes[index].maxStamina;
               }
            }
         }

         // Each alliance record loses one turn per round.
         int captive = 0;

         while(captive < AllianceRecord.count) {
            --Assets.allyRecords[captive].turnsLeft;
            if (Assets.allyRecords[captive].turnsLeft <= 0) {
               for(byte lord = 1; lord <= 7; ++lord) {
                  // When the count reaches zero the ally's country is shown and the thread
                  // waits for the player before going on.
                  if (Assets.lords[lord].index == Assets.allyRecords[captive].lordIndex) {
                     try {
                        Assets.mapCanvas.showAllianceEnd(Assets.lords[lord]);
                        Assets.mapCanvas.repaint();
                        this.wait();
                     } catch (Exception e) {
                     }

                     Assets.mapCanvas.repaint();
                     break;
                  }
               }

               // move the last record into the freed slot and examine it next
               --AllianceRecord.count;
               Assets.allyRecords[captive] = Assets.allyRecords[AllianceRecord.count];
               Assets.allyRecords[AllianceRecord.count] = null;
            } else {
               ++captive;
            }
         }

         // Makes all seven countries available for picking in the next round.
         for(short index = 1; index < 8; ++index) {
            this.pickFlags[index - 1] = 1;
         }

         return true;
      }
   }

   /**
    * Plays rounds until month 13 or a stop. Returns false only when playTurn has shown an ending;
    * it returns true when the year is done or when a resume or stop cut it short, and loop checks
    * which.
    */
   public final boolean playUntilEnd() {
      while(Assets.month < 13 && !this.stopped) {
         this.runTurns();
         if (this.resuming || this.stopped) {
            return true;
         }

         if (!this.playTurn()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Starts a new year and carries out that year's arrival events. For each of the 26 events,
    * general heroId joins the garrison of the first city, from 1 to 36, whose garrison holds
    * hostId, and his troops are added to the city. When that garrison already has 10, he becomes
    * an officer there instead. The player sees the arrival only in his own cities, and an event
    * whose host is in no garrison does nothing.
    */
   public final void processTransfers() {
      Hero matchedHero = null;
      City matchedCity = null;
      // A new year starts back at month 1.
      Assets.month = 1;
      ++Assets.year;
      Assets.beginYear(Assets.year);

      for(byte eventIndex = 0; eventIndex < 26; ++eventIndex) {
         if (Assets.events[eventIndex].year == Assets.year) {
            Hero arriving = Assets.heroes[Assets.events[eventIndex].heroId];
            // Each event looks for its own city.
            matchedHero = null;
            matchedCity = null;

            for(byte cityIndex = 1; cityIndex < 37; ++cityIndex) {
               for(byte slot = 0; slot < Assets.cities[cityIndex].garrisonCount; ++slot) {
                  if (Assets.cities[cityIndex].garrison[slot].heroId == Assets.events[eventIndex].hostId) {
                     matchedHero = Assets.heroes[Assets.events[eventIndex].hostId];
                     matchedCity = Assets.cities[cityIndex];
                     break;
                  }
               }

               if (matchedCity != null) {
                  break;
               }
            }

            if (matchedCity != null) {
               if (matchedCity.garrisonCount < 10) {
                  matchedCity.garrison[matchedCity.garrisonCount++] = arriving;
                  matchedCity.troops += arriving.troops;
                  if (matchedCity.rulerId == this.playerCountry.rulerId) {
                     EventCanvas event = new EventCanvas((byte)12, this, arriving, matchedHero);
                     Display.getDisplay(this.game).setCurrent(event);

                     try {
                        this.wait();
                     } catch (Exception e) {
                     }

                     Display.getDisplay(this.game).setCurrent(Assets.mapCanvas);
                     Assets.mapCanvas.repaint();
                  }
               } else {
                  matchedCity.officers = Assets.appendHero(matchedCity.officers, matchedCity.officerCount, arriving);
                  ++matchedCity.officerCount;
               }
            }
         }
      }

   }

   /**
    * Each completed year is followed by processTransfers; a resume, a stop or an ending leaves the
    * loop.
    */
   public final void loop() {
      while(this.playUntilEnd()) {
         if (this.resuming) {
            return;
         }

         if (this.stopped) {
            return;
         }

         this.processTransfers();
      }

   }

   public final void showMenu() {
      // A new game from here starts on a fresh world; startGame dropped both menus.
      Assets.loadTables();
      AllianceRecord.count = 0;
      Assets.mainMenu = new MainMenuCanvas(this.game);
      LordSelectCanvas menu = Assets.lordSelect = new LordSelectCanvas(this.game);
      Display.getDisplay(this.game).setCurrent(menu);
   }

   /**
    * Reads a 27-byte city block, little-endian: two-byte values are low byte first and
    * population is four bytes at 13-16. Returns the size, not the new offset.
    */
   public final short loadCity(City city, byte[] data, int offset) {
      // Example: bytes 0x2C then 0x01 give 0x012C, which is 300. The low byte is masked with 255
      // so that its sign does not spill into the high byte.
      city.rulerId = (short)(data[offset + 1] << 8 | data[offset] & 255);
      city.governorId = (short)(data[offset + 3] << 8 | data[offset + 2] & 255);
      // A rulerId of 0 means no ruler, so there are no names to look up.
      if (city.rulerId > 0) {
         city.rulerName = Assets.heroes[city.rulerId].name;
         city.governorName = Assets.heroes[city.governorId].name;
      } else {
         city.rulerName = null;
         city.governorName = null;
      }

      city.growthFactor = data[offset + 4];
      city.gold = (short)(data[offset + 6] << 8 | data[offset + 5] & 255);
      city.food = (short)(data[offset + 8] << 8 | data[offset + 7] & 255);
      city.agriculture = (short)(data[offset + 10] << 8 | data[offset + 9] & 255);
      city.commerce = (short)(data[offset + 12] << 8 | data[offset + 11] & 255);
      // Each shifted byte is masked to its own eight bits, since a byte is sign-extended before
      // shifting; the top byte needs no mask.
      city.population = data[offset + 16] << 24 | data[offset + 15] << 16 & 16711680 | data[offset + 14] << 8 & '\uff00' | data[offset + 13] & 255;
      city.disasterResistance = data[offset + 17];
      city.garrisonCount = data[offset + 18];
      city.officerCount = data[offset + 19];
      city.generalCount = data[offset + 20];
      city.troops = (short)(data[offset + 22] << 8 | data[offset + 21] & 255);
      city.reserveTroops = (short)(data[offset + 24] << 8 | data[offset + 23] & 255);
      city.treasures = data[offset + 25];
      city.facilities = data[offset + 26];
      return 27;
   }

   /**
    * Reads a two-byte little-endian general id and returns that general from Assets.heroes.
    */
   public final Hero loadHeroRef(byte[] data, int offset) {
      return Assets.heroes[(short)(data[offset + 1] << 8 | data[offset] & 255)];
   }

   /**
    * Reads an 11-byte general record and returns the offset after it, unlike loadCity which
    * returns a size.
    */
   public final int loadHero(byte[] data, int offset, short id) {
      Hero hero = Assets.heroes[id];
      hero.level = data[offset];
      hero.attack = data[offset + 1];
      hero.troops = (short)(data[offset + 3] << 8 | data[offset + 2] & 255);
      hero.stamina = data[offset + 4];
      hero.intelligence = data[offset + 5];
      hero.loyalty = data[offset + 6];
      hero.experience = (short)(data[offset + 8] << 8 | data[offset + 7] & 255);
      hero.itemId = data[offset + 9];
      hero.treasureId = data[offset + 10];
      return offset + 11;
   }

   public final void loadLord(Lord lord, byte[] data, int offset) {
      lord.rulerId = (short)(data[offset + 1] << 8 | data[offset] & 255);
      lord.name = Assets.heroes[lord.rulerId].name;
      // cityCount is reset here and counted back up from the cities the lord owns.
      lord.cityCount = 0;
   }

   /**
    * Loads a save from the record store named by saveSlot into the shared world. Records 1 and 2
    * hold the round state and the cities, records 3 to 5 the generals, and record 5 then goes on
    * with lords, alliances and options. City references point at entries of Assets.heroes, whose
    * fields are then refilled in place.
    */
   public final void reload() {
      RecordStore store = null;
      try {
         String name = (new StringBuffer()).append("record").append(this.saveSlot).toString();
         System.gc();
         store = RecordStore.openRecordStore(name, true);
         byte[] data = store.getRecord(1);
         // Starting at -1 leaves turn one below the number of zero flags once the loop ends.
         this.turn = -1;

         int offset;
         for(offset = 0; offset < 7; ++offset) {
            this.pickFlags[offset] = data[offset];
            if (data[offset] == 0) {
               ++this.turn;
            }
         }

         // Record 1 layout: 7 pick flags, the player country, two location bytes, month, a
         // two-byte year and the season, then the city blocks.
         this.playerCountry = Assets.lords[data[offset++]];
         // setLocation receives the two bytes that follow the player country.
         this.controller.setLocation(this.playerCountry, data[offset], data[offset + 1]);
         offset += 2;
         Assets.month = data[offset++];
         Assets.year = (short)(data[offset + 1] << 8 | data[offset] & 255);
         offset += 2;
         Assets.season = data[offset++];
         this.initServices();

         // cities 1-18 are stored in record 1, the rest in record 2
         for(byte cityIndex = 1; cityIndex < 37; ++cityIndex) {
            City city = Assets.cities[cityIndex];
            offset += this.loadCity(city, data, offset);

            short slot;
            // After the 27-byte block come two bytes for each garrison general, then for each of
            // the generals, then for each officer, in that order.
            for(slot = 0; slot < city.garrisonCount; ++slot) {
               city.garrison[slot] = this.loadHeroRef(data, offset);
               offset += 2;
            }

            // When the count is 0, no array is made and the earlier generals array is left as it
            // was.
            if (city.generalCount > 0) {
               city.generals = new Hero[city.generalCount];
            }

            for(slot = 0; slot < city.generalCount; ++slot) {
               city.generals[slot] = this.loadHeroRef(data, offset);
               offset += 2;
            }

            if (city.officerCount > 0) {
               city.officers = new Hero[city.officerCount];
            }

            for(slot = 0; slot < city.officerCount; ++slot) {
               city.officers[slot] = this.loadHeroRef(data, offset);
               offset += 2;
            }

            // The offset restarts at 0 because record 2 begins with city 19.
            if (cityIndex == 18) {
               data = store.getRecord(2);
               offset = 0;
            }
         }

         // generals are spread over records 3 to 5
         byte[] heroData = store.getRecord(3);
         int heroOffset = 0;

         // Each general takes 11 bytes: generals 1-80 are in record 3, 81-160 in record 4 and
         // 161-228 in record 5.
         for(short id = 1; id < 81; ++id) {
            heroOffset = this.loadHero(heroData, heroOffset, id);
         }

         heroData = store.getRecord(4);
         heroOffset = 0;

         for(short id = 81; id < 161; ++id) {
            heroOffset = this.loadHero(heroData, heroOffset, id);
         }

         heroData = store.getRecord(5);
         heroOffset = 0;

         for(short id = 161; id < 229; ++id) {
            heroOffset = this.loadHero(heroData, heroOffset, id);
         }

         for(byte lordIndex = 1; lordIndex <= 7; ++lordIndex) {
            Lord lord = Assets.lords[lordIndex];
            // The lords, alliances and options follow the last general in record 5, so heroOffset
            // carries on there.
            this.loadLord(lord, heroData, heroOffset);
            heroOffset += 2;

            // Rebuilds the lord's city list from the cities just loaded, so the save holds no city
            // data per lord.
            for(short cityIndex = 1; cityIndex < 37; ++cityIndex) {
               if (Assets.cities[cityIndex].rulerId == lord.rulerId) {
                  lord.cities[lord.cityCount] = Assets.cities[cityIndex];
                  ++lord.cityCount;
               }
            }

            if (lord.cityCount == 0) {
               lord.index = 0;
            } else {
               lord.index = lordIndex;
            }
         }

         // One count byte comes first, then a lord index byte and a turns-left byte for each
         // record.
         AllianceRecord.count = heroData[heroOffset++];

         for(byte captive = 0; captive < AllianceRecord.count; ++captive) {
            Assets.allyRecords[captive] = new AllianceRecord();
            Assets.allyRecords[captive].lordIndex = heroData[heroOffset++];
            Assets.allyRecords[captive].turnsLeft = heroData[heroOffset++];
         }

         // Two option flags stored as 1 for true, followed by a volume byte and a mode byte.
         if (heroData[heroOffset++] == 1) {
            Assets.sound.paused = true;
         } else {
            Assets.sound.paused = false;
         }

         if (heroData[heroOffset++] == 1) {
            Assets.sound.enabled = true;
         } else {
            Assets.sound.enabled = false;
         }

         Assets.sound.volume = heroData[heroOffset++];
         Assets.mode = heroData[heroOffset];
         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("reload err");
         // The world is half read: close the store and end this game at the lord menu on a fresh
         // world rather than play on.
         try { store.closeRecordStore(); } catch (Exception x) {}
         this.resuming = false;
         this.stopped = true;
         this.showMenu();
      }
   }

   /**
    * Holds this object's monitor for the whole game so that the waits inside can run. Each time
    * loop returns with resuming set, the save is reloaded and play continues from it. A stop
    * returns at once; after an ending the thread pauses two seconds and shows the lord menu.
    */
   public final synchronized void run() {
      if (!this.resuming) {
         this.startNewGame();
      } else {
         this.resumeGame();
      }

      while(true) {
         this.loop();
         if (!this.resuming) {
            break;
         }

         this.reload();
      }

      if (this.stopped) {
         return;
      }

      try {
         sleep(2000L);
      } catch (Exception e) {
      }

      this.showMenu();
   }
}
