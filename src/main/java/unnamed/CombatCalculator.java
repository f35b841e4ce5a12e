/*
 * Exposes a loyalty-loss roll and a lure check, each delegating to an inherited BattleRules method
 * with mode 0.
 */
package unnamed;

/**
 * 战斗计算器类
 * 继承自BattleRules，以模式0调用父类的方法
 */
public final class CombatCalculator extends BattleRules {

   public final int rollLoyaltyLoss(Hero attacker, Hero defender) {
      return this.computeCombatResult(attacker, defender, 0);
   }

   public final boolean tryLure(Hero attacker, Hero defender) {
      return this.tryPersuade(attacker, defender, 0);
   }
}
