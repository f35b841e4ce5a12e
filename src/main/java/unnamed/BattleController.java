package unnamed;

import javax.microedition.lcdui.Display;

public abstract class BattleController {
   public BattleScreen owner;
   public BaseAction board;

   public BattleController(BaseAction board, BattleScreen owner) {
      this.board = board;
      this.owner = owner;
   }

   public abstract void prepare();

   public abstract void finish();

   /**
    * True when a neighbour of the city is empty or belongs to nationId with room left in its
    * garrison (under 10).
    */
   public final boolean hasTarget(City city, short nationId) {
      DigitState neighbours = GameState.citiesIn(city.ownerId);

      for(int index = 0; index < neighbours.count; ++index) {
         City candidate;
         if (((candidate = GameState.cities[neighbours.digits[index]]).nationId == nationId && candidate.siegeDays < 10 || candidate.nationId == 0)) {
            return true;
         }
      }

      return false;
   }

   public abstract int evaluate(int p0, int p1);

   /**
    * moves.gridY is used as the count of targets found and must be 0 on entry. A target is kept
    * when its state is not 1-3, it is within 5 cells on both axes and evaluate returns a
    * non-negative tactic.
    */
   public final void collectMoves(byte ally, ByteRecord moves) {
      moves.bytes = new byte[this.board.enemyCount];

      for(byte enemy = 0; enemy < this.board.enemyCount; ++enemy) {
         if ((this.board.enemyStates[enemy] <= 0 || this.board.enemyStates[enemy] >= 4) && Math.abs(this.board.allyPositions[ally].gridX - this.board.enemyPositions[enemy].gridX) <= 5 && Math.abs(this.board.allyPositions[ally].gridY - this.board.enemyPositions[enemy].gridY) <= 5 && this.evaluate(0, enemy) >= 0) {
            moves.bytes[moves.gridY] = enemy;
            ++moves.gridY;
         }
      }

   }

   public abstract void planMove(byte p0, byte p1, ByteRecord p2);

   public abstract void planAction(int p0, ByteRecord p1);

   public final void chooseAction(byte ally, ByteRecord moves) {
      // Any of the low seven flag bits marks the ally as unable to act this turn.
      if ((this.board.allyFlags[ally] & 127) != 0) {
         moves.gridX = 0;
      } else {
         moves.gridX = 1;
         this.planMove(ally, (byte)0, moves);
      }

   }

   /**
    * Waits twice on the board: once after the popup and once for the battle result screen. The
    * caller must hold the board's monitor for those waits.
    */
   public final synchronized void runBattle(int enemy, int ally) {
      try {
         this.board.screen.popupId = 2;
         this.board.screen.repaint();
         this.board.wait();
         System.gc();
         // Only the low 4 bits of the terrain cell give the terrain type used for the fight.
         this.board.attackScene = new AttackScene(this.board.screen, this.board.midlet, this.board.enemies[enemy], this.board.allies[ally], false, (byte)(BattleMap.terrainMap[this.board.enemyPositions[enemy].gridY][this.board.enemyPositions[enemy].gridX] & 15));
         this.board.battleResult = new BattleResult(this.board.attackScene, this.board.enemies[enemy], this.board.allies[ally], (byte)(BattleMap.terrainMap[this.board.enemyPositions[enemy].gridY][this.board.enemyPositions[enemy].gridX] & 15));
         this.board.attackScene.resultScreen = this.board.battleResult;
         Display.getDisplay(this.board.midlet).setCurrent(this.board.battleResult);
         this.board.wait();
         Thread.sleep(100L);
         this.board.attackScene = null;
         this.board.battleResult = null;
         System.gc();
      } catch (Exception e) {
      }
   }

   public final void performAttack(int ally, ByteRecord moves) {
      // moves.gridY must be above 0, or the modulo divides by zero.
      byte target = moves.bytes[GameState.rules.nextNonNegative() % moves.gridY];
      byte tactic;
      if ((tactic = (byte)this.evaluate(ally, target)) < 0) {
         return;
      }

      this.board.energy -= this.board.costOf(tactic);
      int result;
      if ((result = this.board.computeResult(this.board.allies[ally], this.board.enemies[target], tactic, this.board.terrain)) > 0) {
         this.board.applyResult(result, tactic);
         short costBefore = this.board.enemies[target].cost;
         this.board.applyToGeneral(this.board.enemies[target], this.board.enemyStates, target, (byte)ally, result, false);
         // The ally gains as many soldiers as the target lost.
         this.board.allies[ally].soldiers += costBefore - this.board.enemies[target].cost;
         GameState.rules.updateLevel(this.board.allies[ally]);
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
      switch(moves.gridX) {
      case 1:
         this.planAction(ally, moves);
         break;
      case 2:
         this.performAttack(ally, moves);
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
   public final byte pickReadyCell() {
      DigitState neighbours = GameState.citiesIn(this.board.region.index);
      City[] candidates = new City[neighbours.count];
      byte found = 0;

      for(int index = 0; index < neighbours.count; ++index) {
         City city;
         if ((city = GameState.cities[neighbours.digits[index]]).nationId == this.board.nationId && city.siegeDays < 10 || city.nationId == 0) {
            candidates[found] = city;
            ++found;
         }
      }

      if (found > 0) {
         return candidates[GameState.rules.nextNonNegative() % found].ownerId;
      } else {
         return -1;
      }
   }

   public final synchronized void moveTroops(int ally) {
      try {
         this.board.screen.popupId = 3;
         this.board.screen.repaint();
         this.board.wait();
         this.board.moveGeneral(this.board.allies[ally], this.pickReadyCell(), false);
         this.board.screen.repaint();
      } catch (Exception e) {
      }
   }

   public final void reduceTroops(Hero hero) {
      int half = hero.cost / 2;
      // Loss is half the troops plus 0-99, at least 200-299, and never more than the hero has.
      // Example: 300 troops give 150-249, raised to 200-299.
      int loss = half + GameState.rules.nextNonNegative() % 100;
      if (loss < 200) {
         loss = 200 + GameState.rules.nextNonNegative() % 100;
      }

      if (loss > hero.cost) {
         loss = hero.cost;
      }

      hero.cost -= (short)loss;
   }
}
