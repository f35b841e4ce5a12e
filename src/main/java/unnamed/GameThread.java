package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import evsaria.Evsaria;

/**
 * Runs the campaign on its own thread; the UI wakes it through wake() after each screen it waits
 * on, and the flags resuming, stopped and aborted tell the turn loop to return early.
 */
public final class GameThread extends Thread {
   public Evsaria game;
   public GameController controller;
   public Lord playerCountry;
   public Lord selectedCountry;
   public Strategy strategy;
   public byte[] pickFlags;
   public boolean resuming;
   public boolean stopped;
   public boolean aborted;
   public byte turn;
   public byte saveSlot;

   public GameThread(Evsaria game, Lord playerCountry) {
      this.turn = 0;
      this.game = game;
      this.playerCountry = playerCountry;
      this.resuming = false;
      this.stopped = false;
      this.aborted = false;
   }

   public final void initServices() {
      Assets.digitOps = new CombatCalculator();
      this.strategy = new Planner(this, this.controller);
      Assets.digitOps.initRandom();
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
      // A resumed game starts as country 1 until reload() reads the real player country from the
      // save.
      this.playerCountry = Assets.lords[1];
      this.controller = new GameController();
      this.controller.init(this.game, this);
      this.pickFlags = new byte[7];
      this.reload();
   }

   public final void pickCountry() {
      // The draw is 1 to 7; only slots whose flag is still 1 use up a count, so the walk lands on
      // the n-th unpicked slot, wrapping as needed. Example: flags 1,0,1,1,1,1,1 and a draw of 2
      // land on slot 2.
      int remaining = Math.abs(Assets.digitOps.random.nextInt()) % 7 + 1;
      int slot = 0;

      // walk the slots cyclically, counting only those not yet picked this round
      while (remaining > 0 && (remaining -= this.pickFlags[slot]) != 0) {
         if (++slot == 7) {
            slot = 0;
         }
      }

      // Clearing the flag keeps the same country from being drawn twice in one round.
      this.pickFlags[slot] = 0;
      this.selectedCountry = Assets.lords[slot + 1];
   }

   public final synchronized void wake() {
      this.notifyAll();
   }

   public final synchronized void runTurns() {
      // Starts at the saved turn so a resumed round continues with the countries still left; turn
      // is reset to 0 once the round finishes.
      for(byte current = this.turn; current < 7; ++current) {
         System.gc();
         if (!this.resuming) {
            this.pickCountry();
            // A country with index 0 has no cities and is skipped.
            if (this.selectedCountry.index <= 0) {
               continue;
            }
         } else {
            this.selectedCountry = this.playerCountry;
         }

         // The player's move waits for the UI to wake this thread; AI countries play at once and
         // then pause two seconds so their moves can be seen.
         if (this.selectedCountry.index == this.playerCountry.index) {
            if (!this.resuming) {
               this.controller.chooseCapital();
            } else {
               this.resuming = false;
               this.controller.showCityMenu();
            }

            try {
               this.wait();
            } catch (Exception e) {
            }

            // Leave at once if the player chose to reload, quit or abort while this thread was
            // waiting.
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

      // Clears the stored position so the next round starts from the first turn.
      this.turn = 0;
   }

   public final boolean ownsAllCountries() {
      for(byte index = 1; index < 37; ++index) {
         // The player holds every country when all 36 cities carry the player's score as their
         // nation id.
         if (Assets.cities[index].nationId != this.playerCountry.score) {
            return false;
         }
      }

      return true;
   }

   public final boolean isDefeated() {
      // type holds the number of cities the lord owns, so 0 means none are left.
      return this.playerCountry.type == 0;
   }

   public final boolean playTurn() {
      // 37 slots are enough because at most the 36 cities 1-36 can be added.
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
            if (Assets.digitOps.rollEvent()) {
               affected[affectedCount++] = Assets.cities[index];
            }
         }

         // The rare roll only runs when no ordinary event hit; its cities are then handled by the
         // second event below.
         if (affectedCount < 1) {
            for(short index = 1; index < 37; ++index) {
               if (Assets.digitOps.rollGreat()) {
                  affected[affectedCount++] = Assets.cities[index];
               }
            }
         } else {
            for(short index = 0; index < affectedCount; ++index) {
               Assets.digitOps.decayStats(affected[index]);
            }

            // The event screen shown is 6, 7 or 8, chosen at random.
            event = new EventCanvas((byte)(Assets.digitOps.nextNonNegative() % 3 + 6), this, affected, affectedCount);
            Display.getDisplay(this.game).setCurrent(event);

            try {
               this.wait();
            } catch (Exception e) {
            }

            // Zeroed so the rare-event block after this does not run a second time on the same
            // cities.
            affectedCount = 0;
            Display.getDisplay(this.game).setCurrent(Assets.mapCanvas);
            Assets.mapCanvas.repaint();
         }

         if (affectedCount > 0) {
            for(short index = 0; index < affectedCount; ++index) {
               Assets.digitOps.decayUnits(affected[index]);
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
               Assets.cities[index].growAgriculture();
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
               Assets.cities[index].growCommerce();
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

         // every general recovers a tenth of his command, capped at the maximum
         for(short index = 1; index < 229; ++index) {
            if (Assets.heroes[index].baseCommand < Assets.heroes[index].command) {
               Assets.heroes[index].baseCommand += Assets.heroes[index].command / 10;
               if (Assets.heroes[index].baseCommand > Assets.heroes[index].command) {
                  Assets.heroes[index].baseCommand = Assets.heroes[index].command;
               }
            }
         }

         int captive = 0;

         // captive only advances when a record is kept, since a removed record is filled by the
         // last one.
         while(captive < CaptiveRecord.count) {
            --Assets.allyRecords[captive].turnsLeft;
            if (Assets.allyRecords[captive].turnsLeft <= 0) {
               for(byte lord = 1; lord <= 7; ++lord) {
                  // When the count reaches zero the captive's country is shown and the thread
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
               --CaptiveRecord.count;
               Assets.allyRecords[captive] = Assets.allyRecords[CaptiveRecord.count];
               Assets.allyRecords[CaptiveRecord.count] = null;
            } else {
               ++captive;
            }
         }

         // Every country becomes pickable again for the next round.
         for(short index = 1; index < 8; ++index) {
            this.pickFlags[index - 1] = 1;
         }

         return true;
      }
   }

   public final boolean playUntilEnd() {
      // Returns false only when the game has ended by victory or defeat; true means a new year is
      // due or a reload or stop was asked for.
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

   public final void processTransfers() {
      Hero matchedHero = null;
      City matchedCity = null;
      // A new year starts back at month 1.
      Assets.month = 1;
      ++Assets.year;
      Assets.beginYear(Assets.year);

      // Each of the 26 events that falls in this year adds a general to the city whose garrison
      // holds the event's hero.
      for(byte eventIndex = 0; eventIndex < 26; ++eventIndex) {
         if (Assets.events[eventIndex].primary == Assets.year) {
            Hero arriving = Assets.heroes[Assets.events[eventIndex].secondary];
            // Each event looks for its own city.
            matchedHero = null;
            matchedCity = null;

            for(byte cityIndex = 1; cityIndex < 37; ++cityIndex) {
               for(byte slot = 0; slot < Assets.cities[cityIndex].siegeDays; ++slot) {
                  if (Assets.cities[cityIndex].garrison[slot].heroId == Assets.events[eventIndex].tertiary) {
                     matchedHero = Assets.heroes[Assets.events[eventIndex].tertiary];
                     matchedCity = Assets.cities[cityIndex];
                     break;
                  }
               }

               if (matchedCity != null) {
                  break;
               }
            }

            if (matchedCity != null) {
               // A garrison holds at most 10 heroes; when it is full the general is placed among
               // the officers instead.
               if (matchedCity.siegeDays < 10) {
                  matchedCity.garrison[matchedCity.siegeDays++] = arriving;
                  matchedCity.rebelCount += arriving.cost;
                  if (matchedCity.nationId == this.playerCountry.score) {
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
                  matchedCity.officers = Assets.appendHero(matchedCity.officers, matchedCity.trainingLevel, arriving);
                  ++matchedCity.trainingLevel;
               }
            }
         }
      }

   }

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
      CaptiveRecord.count = 0;
      Assets.mainMenu = new MainMenuCanvas(this.game);
      LordSelectCanvas menu = Assets.lordSelect = new LordSelectCanvas(this.game);
      Display.getDisplay(this.game).setCurrent(menu);
   }

   /**
    * Reads a 27-byte city block, little-endian: two-byte values are low byte first and
    * fortification is four bytes at 13-16. Returns the size, not the new offset.
    */
   public final short loadCity(City city, byte[] data, int offset) {
      city.nationId = (short)(data[offset + 1] << 8 | data[offset] & 255);
      city.population = (short)(data[offset + 3] << 8 | data[offset + 2] & 255);
      // A nation id of 0 means no ruler, so there are no names to look up.
      if (city.nationId > 0) {
         city.rulerName = Assets.heroes[city.nationId].name;
         city.description = Assets.heroes[city.population].name;
      } else {
         city.rulerName = null;
         city.description = null;
      }

      city.growthFactor = data[offset + 4];
      city.agriculture = (short)(data[offset + 6] << 8 | data[offset + 5] & 255);
      city.commerce = (short)(data[offset + 8] << 8 | data[offset + 7] & 255);
      city.commerceFactor = (short)(data[offset + 10] << 8 | data[offset + 9] & 255);
      city.agricultureFactor = (short)(data[offset + 12] << 8 | data[offset + 11] & 255);
      city.fortification = data[offset + 16] << 24 | data[offset + 15] << 16 & 16711680 | data[offset + 14] << 8 & '\uff00' | data[offset + 13] & 255;
      city.defenseLevel = data[offset + 17];
      city.siegeDays = data[offset + 18];
      city.trainingLevel = data[offset + 19];
      city.spyLevel = data[offset + 20];
      city.rebelCount = (short)(data[offset + 22] << 8 | data[offset + 21] & 255);
      city.stability = (short)(data[offset + 24] << 8 | data[offset + 23] & 255);
      city.allianceState = data[offset + 25];
      city.publicOrder = data[offset + 26];
      return 27;
   }

   /**
    * A hero reference is a two-byte little-endian general id.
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
      hero.rarity = data[offset];
      hero.attack = data[offset + 1];
      hero.cost = (short)(data[offset + 3] << 8 | data[offset + 2] & 255);
      hero.baseCommand = data[offset + 4];
      hero.defense = data[offset + 5];
      hero.strategy = data[offset + 6];
      hero.soldiers = (short)(data[offset + 8] << 8 | data[offset + 7] & 255);
      hero.portraitId = data[offset + 9];
      hero.weaponId = data[offset + 10];
      return offset + 11;
   }

   public final void loadLord(Lord lord, byte[] data, int offset) {
      lord.score = (short)(data[offset + 1] << 8 | data[offset] & 255);
      lord.name = Assets.heroes[lord.score].name;
      // type is reset here and counted back up from the cities the lord owns.
      lord.type = 0;
   }

   public final void reload() {
      RecordStore store = null;
      try {
         String name = (new StringBuffer()).append("record").append(this.saveSlot).toString();
         System.gc();
         store = RecordStore.openRecordStore(name, true);
         byte[] data = store.getRecord(1);
         // Starts at -1 so that after counting the used pick flags, turn is the position reached
         // in the round. Example: three used flags give turn 2.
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
            for(slot = 0; slot < city.siegeDays; ++slot) {
               city.garrison[slot] = this.loadHeroRef(data, offset);
               offset += 2;
            }

            // The hero arrays are only reallocated when there is at least one entry; with a count
            // of 0 the old array is kept but never read.
            if (city.spyLevel > 0) {
               city.generals = new Hero[city.spyLevel];
            }

            for(slot = 0; slot < city.spyLevel; ++slot) {
               city.generals[slot] = this.loadHeroRef(data, offset);
               offset += 2;
            }

            if (city.trainingLevel > 0) {
               city.officers = new Hero[city.trainingLevel];
            }

            for(slot = 0; slot < city.trainingLevel; ++slot) {
               city.officers[slot] = this.loadHeroRef(data, offset);
               offset += 2;
            }

            if (cityIndex == 18) {
               data = store.getRecord(2);
               offset = 0;
            }
         }

         // generals are spread over records 3 to 5
         byte[] heroData = store.getRecord(3);
         int heroOffset = 0;

         // Records 3, 4 and 5 hold generals 1-80, 81-160 and 161-228 in that order.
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
            // The lords, captives and options follow the last general in record 5, so heroOffset
            // carries on there.
            this.loadLord(lord, heroData, heroOffset);
            heroOffset += 2;

            for(short cityIndex = 1; cityIndex < 37; ++cityIndex) {
               if (Assets.cities[cityIndex].nationId == lord.score) {
                  lord.cities[lord.type] = Assets.cities[cityIndex];
                  ++lord.type;
               }
            }

            // A lord with no cities gets index 0, which runTurns treats as out of the game.
            if (lord.type == 0) {
               lord.index = 0;
            } else {
               lord.index = lordIndex;
            }
         }

         CaptiveRecord.count = heroData[heroOffset++];

         for(byte captive = 0; captive < CaptiveRecord.count; ++captive) {
            Assets.allyRecords[captive] = new CaptiveRecord();
            Assets.allyRecords[captive].lordIndex = heroData[heroOffset++];
            Assets.allyRecords[captive].turnsLeft = heroData[heroOffset++];
         }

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

   public final synchronized void run() {
      if (!this.resuming) {
         this.startNewGame();
      } else {
         this.resumeGame();
      }

      // A reload request ends loop(); the save is read again and play goes on until it ends or is
      // stopped.
      while(true) {
         this.loop();
         if (!this.resuming) {
            break;
         }

         this.reload();
      }

      // A stop ends the thread without going back to the lord menu.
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
