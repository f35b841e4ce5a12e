package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The AI side of the war map: for each AI unit it picks a tactic on a player unit in reach, a
 * withdrawal when the unit is worn out, or a move toward the nearest player unit (an attacker
 * also heads for the castle tile), attacking when it ends next to one.
 */
public class BattleController {
   public BattleScreen owner;
   public BaseAction board;
   /** The castle tile an attacking AI heads for, found by prepare; null when the AI defends. */
   public ByteRecord goal;

   public BattleController(BaseAction board, BattleScreen owner) {
      this.board = board;
      this.owner = owner;
   }

   /** Start of the AI's turn: an attacking AI looks up the castle tile (type 2) it heads for. */
   public void prepare() {
      this.goal = null;
      if (!this.board.playerDefends) {
         return;
      }

      for(byte y = 0; y < Assets.height; ++y) {
         for(byte x = 0; x < Assets.width; ++x) {
            if ((Assets.terrain[y][x] & 15) == 2) {
               this.goal = new ByteRecord();
               this.goal.x = x;
               this.goal.y = y;
            }
         }
      }
   }

   /** End of the AI's turn: the confused AI units have sat out their turn and recover. */
   public void finish() {
      this.board.clearFlags(this.board.enemyStates, this.board.enemyCount);
      this.owner.repaint();
   }

   /**
    * True when a neighbour of the city is empty or belongs to rulerId with room left in its
    * garrison (under 10).
    */
   public final boolean hasRetreatCity(City city, short rulerId) {
      Route neighbours = Assets.routeOf(city.cityId);

      for(int index = 0; index < neighbours.count; ++index) {
         City candidate;
         if (((candidate = Assets.cities[neighbours.cityIds[index]]).rulerId == rulerId && candidate.garrisonCount < 10 || candidate.rulerId == 0)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The tactic the AI unit ally would use on the player unit target, or -1: the strongest known
    * one that is affordable and usable there, sometimes a weaker one.
    */
   public int evaluate(int ally, int target) {
      byte best = -1;

      for(byte tactic = (byte)(this.board.tacticCount(this.board.enemies[ally]) - 1); tactic >= 0; --tactic) {
         if (this.board.tacticCost(tactic) <= this.board.enemyMobility && this.board.canUseTactic((byte)ally, (byte)target, tactic, false)) {
            best = tactic;
            if (Assets.rules.nextNonNegative() % 3 != 0) {
               break;
            }
         }
      }

      return best;
   }

   /**
    * moves.y is used as the count of targets found and must be 0 on entry. A target is kept
    * when its state is not 1-3, it is within 5 cells on both axes and evaluate returns a
    * non-negative tactic.
    */
   public final void collectTargets(byte ally, ByteRecord moves) {
      moves.bytes = new byte[this.board.unitCount];

      for(byte enemy = 0; enemy < this.board.unitCount; ++enemy) {
         if ((this.board.unitStates[enemy] <= 0 || this.board.unitStates[enemy] >= 4) && Math.abs(this.board.enemyPositions[ally].x - this.board.unitPositions[enemy].x) <= 5 && Math.abs(this.board.enemyPositions[ally].y - this.board.unitPositions[enemy].y) <= 5 && this.evaluate(ally, enemy) >= 0) {
            moves.bytes[moves.y] = enemy;
            ++moves.y;
         }
      }

   }

   /**
    * moves.x: 3 withdraw (a worn-out unit other than the leader, with a city to go to), 2 a
    * tactic on one of the player units collected in moves (one time in two), else 1 move.
    */
   public void planMove(byte ally, byte mode, ByteRecord moves) {
      if (ally != 0 && this.board.enemies[ally].troops < 100 && this.hasRetreatCity(this.board.city, this.board.playerDefends ? this.board.attackerNationId : this.board.nationId)) {
         moves.x = 3;
         return;
      }

      moves.y = 0;
      this.collectTargets(ally, moves);
      if (moves.y > 0 && Assets.rules.nextNonNegative() % 2 == 0) {
         moves.x = 2;
      } else {
         moves.x = 1;
      }
   }

   /**
    * Moves the unit step by step toward its aim (the nearest player unit, or for odd units of an
    * attacking AI the castle), with its share of the side's mobility. An ambush tile (0x20) costs
    * it 3/10 of its troops and stops it. Next to a player unit with 2 mobility left it attacks.
    */
   public void moveTowardAim(int ally, ByteRecord moves) {
      ByteRecord at = this.board.enemyPositions[ally];
      Hero hero = this.board.enemies[ally];
      int aimX = -1;
      int aimY = -1;
      int nearest = 999;
      byte active = 0;

      for(byte i = 0; i < this.board.unitCount; ++i) {
         if (this.board.unitStates[i] == 0 || this.board.unitStates[i] > 3) {
            int distance = Math.abs(this.board.unitPositions[i].x - at.x) + Math.abs(this.board.unitPositions[i].y - at.y);
            if (distance < nearest) {
               nearest = distance;
               aimX = this.board.unitPositions[i].x;
               aimY = this.board.unitPositions[i].y;
            }
         }
      }

      if (this.goal != null && (ally % 2 == 1 || aimX < 0)) {
         aimX = this.goal.x;
         aimY = this.goal.y;
      }

      for(int i = ally; i < this.board.enemyCount; ++i) {
         if (this.board.enemyStates[i] == 0 || this.board.enemyStates[i] > 3) {
            ++active;
         }
      }

      int budget = this.board.enemyMobility / (active < 1 ? 1 : active) + 2;
      while(aimX >= 0 && budget > 0 && this.board.enemyMobility > 0 && !this.nextToPlayer(at)) {
         int bestX = -1;
         int bestY = -1;
         int bestCost = 0;
         int bestDistance = Math.abs(aimX - at.x) + Math.abs(aimY - at.y);

         for(int step = 0; step < 4; ++step) {
            int x = at.x + (step == 0 ? -1 : step == 1 ? 1 : 0);
            int y = at.y + (step == 2 ? -1 : step == 3 ? 1 : 0);
            if (x >= 0 && y >= 0 && x < Assets.width && y < Assets.height && this.board.ownerOf(Assets.terrain[y][x]) == 0) {
               int cost = this.board.moveCost(Assets.terrain[y][x], hero.movement);
               int distance = Math.abs(aimX - x) + Math.abs(aimY - y);
               if (cost <= this.board.enemyMobility && cost <= budget && distance < bestDistance) {
                  bestX = x;
                  bestY = y;
                  bestCost = cost;
                  bestDistance = distance;
               }
            }
         }

         if (bestX < 0) {
            break;
         }

         Assets.terrain[at.y][at.x] &= 0x7F;
         at.x = (byte)bestX;
         at.y = (byte)bestY;
         Assets.terrain[at.y][at.x] |= 0x80;
         this.board.enemyMobility -= (byte)bestCost;
         budget -= bestCost;
         this.owner.repaint();

         try {
            Thread.sleep(150L);
         } catch (Exception e) {
         }

         if ((Assets.terrain[at.y][at.x] & 0x20) != 0) {
            Assets.terrain[at.y][at.x] &= ~0x20;
            int loss = hero.troops * 3 / 10;
            hero.troops -= (short)loss;
            this.board.message = "十面埋伏! " + hero.name + "损兵" + loss;
            this.board.screen.popupId = 4;
            this.board.screen.repaint();

            try {
               this.board.wait();
            } catch (Exception e) {
            }

            return;
         }
      }

      if (this.board.enemyMobility >= 2) {
         for(byte i = 0; i < this.board.unitCount; ++i) {
            if ((this.board.unitStates[i] == 0 || this.board.unitStates[i] > 3) && Math.abs(this.board.unitPositions[i].x - at.x) + Math.abs(this.board.unitPositions[i].y - at.y) == 1) {
               this.board.enemyMobility -= 2;
               this.runBattle(i, ally);
               return;
            }
         }
      }
   }

   /** True when a player unit on the map stands next to the cell. */
   public final boolean nextToPlayer(ByteRecord at) {
      for(byte i = 0; i < this.board.unitCount; ++i) {
         if ((this.board.unitStates[i] == 0 || this.board.unitStates[i] > 3) && Math.abs(this.board.unitPositions[i].x - at.x) + Math.abs(this.board.unitPositions[i].y - at.y) == 1) {
            return true;
         }
      }

      return false;
   }

   public final void chooseAction(byte ally, ByteRecord moves) {
      // Any of the low seven flag bits marks the ally as unable to act this turn.
      if ((this.board.enemyStates[ally] & 127) != 0) {
         moves.x = 0;
      } else {
         moves.x = 1;
         this.planMove(ally, (byte)0, moves);
      }

   }

   /**
    * Waits twice on the board: once after the popup and once for the field battle screen. The
    * caller must hold the board's monitor for those waits.
    */
   public final synchronized void runBattle(int enemy, int ally) {
      try {
         this.board.screen.popupId = 2;
         this.board.screen.repaint();
         this.board.wait();
         System.gc();
         // Only the low 4 bits of the terrain cell give the terrain type used for the fight.
         this.board.attackScene = new AttackScene(this.board.screen, this.board.evsaria, this.board.heroes[enemy], this.board.enemies[ally], false, (byte)(Assets.terrain[this.board.unitPositions[enemy].y][this.board.unitPositions[enemy].x] & 15));
         this.board.battleResult = new FieldBattleCanvas(this.board.attackScene, this.board.heroes[enemy], this.board.enemies[ally], (byte)(Assets.terrain[this.board.unitPositions[enemy].y][this.board.unitPositions[enemy].x] & 15));
         this.board.attackScene.resultScreen = this.board.battleResult;
         Display.getDisplay(this.board.evsaria).setCurrent(this.board.battleResult);
         this.board.wait();
         Thread.sleep(100L);
         this.board.attackScene = null;
         this.board.battleResult = null;
         System.gc();
      } catch (Exception e) {
      }
   }

   public final void performTactic(int ally, ByteRecord moves) {
      // moves.y must be above 0, or the modulo divides by zero.
      byte target = moves.bytes[Assets.rules.nextNonNegative() % moves.y];
      byte tactic;
      if ((tactic = (byte)this.evaluate(ally, target)) < 0) {
         return;
      }

      this.board.enemyMobility -= this.board.tacticCost(tactic);
      int result;
      if ((result = this.board.computeTactic(this.board.enemies[ally], this.board.heroes[target], tactic, this.board.playerFood)) > 0) {
         this.board.applyCommand(result, tactic);
         short costBefore = this.board.heroes[target].troops;
         this.board.resolveTactic(this.board.heroes[target], this.board.unitStates, target, (byte)ally, result, false);
         // The ally gains as much experience as the target lost troops.
         this.board.enemies[ally].experience += costBefore - this.board.heroes[target].troops;
         Assets.rules.updateLevel(this.board.enemies[ally]);
      } else {
         this.board.message = "计策失败！";
      }

      this.board.screen.popupId = 4;
      this.board.screen.repaint();

      try {
         this.board.wait();
      } catch (Exception e) {
      }

      this.board.screen.repaint();
   }

   public final void executeAction(int ally, ByteRecord moves) {
      switch(moves.x) {
      case 1:
         this.moveTowardAim(ally, moves);
         break;
      case 2:
         this.performTactic(ally, moves);
         break;
      case 3:
         this.moveTroops(ally);
      }

      try {
         Thread.sleep(500L);
      } catch (Exception e) {
      }

   }

   /**
    * Picks at random a neighbouring city that is empty or owned with room in its garrison, or
    * returns -1 if none qualify.
    */
   public final byte pickRetreatCity() {
      Route neighbours = Assets.routeOf(this.board.city.cityId);
      City[] candidates = new City[neighbours.count];
      byte found = 0;

      for(int index = 0; index < neighbours.count; ++index) {
         City city;
         if ((city = Assets.cities[neighbours.cityIds[index]]).rulerId == (this.board.playerDefends ? this.board.attackerNationId : this.board.nationId) && city.garrisonCount < 10 || city.rulerId == 0) {
            candidates[found] = city;
            ++found;
         }
      }

      if (found > 0) {
         return candidates[Assets.rules.nextNonNegative() % found].cityId;
      } else {
         return -1;
      }
   }

   public final synchronized void moveTroops(int ally) {
      try {
         this.board.screen.popupId = 3;
         this.board.screen.repaint();
         this.board.wait();
         this.board.assignHero(this.board.enemies[ally], this.pickRetreatCity(), false);
         this.board.screen.repaint();
      } catch (Exception e) {
      }
   }

   public final void reduceTroops(Hero hero) {
      int half = hero.troops / 2;
      // Loss is half the troops plus 0-99, at least 200-299, and never more than the hero has.
      // Example: 300 troops give 150-249, raised to 200-299.
      int loss = half + Assets.rules.nextNonNegative() % 100;
      if (loss < 200) {
         loss = 200 + Assets.rules.nextNonNegative() % 100;
      }

      if (loss > hero.troops) {
         loss = hero.troops;
      }

      hero.troops -= (short)loss;
   }
}
