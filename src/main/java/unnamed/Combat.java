/*
 * Works out the numbers of a duel between two generals. setUp copies both generals from UnitStats
 * into static fields, with attack values raised by their items. The instance methods scale a
 * general's attack by the ratio of two strengths in calcDamage and turn that into losses per
 * action. They also roll capture, success and the opponent's choice of tactic, all with
 * Assets.rules.random.
 */
package unnamed;

public final class Combat {
   /**
    * These statics are only valid after setUp, and each setUp call overwrites them.
    */
   public static Hero attacker;
   public static Hero defender;
   public static short attackerOffense;
   public static short attackerGuard;
   public static short defenderOffense;
   public static short defenderGuard;

   /**
    * Both sides get their attack raised by the percentage bonus of itemId and of treasureId.
    * Example: attack 80 with a 25 bonus gives 100.
    */
   public static final void setUp() {
      attacker = UnitStats.allyGeneral;
      defender = UnitStats.enemyGeneral;
      attackerOffense = (short)(attacker.attack + attacker.attack * Assets.getItemInfo(attacker.itemId).bonus / 100);
      attackerGuard = (short)(attacker.attack + attacker.attack * Assets.getItemInfo(attacker.treasureId).bonus / 100);
      defenderOffense = (short)(defender.attack + defender.attack * Assets.getItemInfo(defender.itemId).bonus / 100);
      defenderGuard = (short)(defender.attack + defender.attack * Assets.getItemInfo(defender.treasureId).bonus / 100);
   }

   /**
    * Example: attack 60, own 120 and opposing 80 give 60*120/80 = 90, which lies inside the bounds
    * 20 to 120, and adding a tenth makes 99. opposing must not be 0.
    */
   public final int calcDamage(Hero hero, short own, short opposing) {
      int damage;
      // scaled by the strength ratio, kept between a third and twice the attack
      if ((damage = hero.attack * own / opposing) > 2 * hero.attack) {
         damage = 2 * hero.attack;
      }

      if (damage < hero.attack / 3) {
         damage = hero.attack / 3;
      }

      damage += damage / 10;
      return damage;
   }

   /**
    * Returns a twentieth of calcDamage, never below 1: 99 gives 4.
    */
   public final byte chargeDamage(Hero hero, short own, short opposing) {
      byte casualties;
      return (casualties = (byte)(this.calcDamage(hero, own, opposing) / 20)) > 0 ? casualties : 1;
   }

   /**
    * On a roll under 7 out of 10 this returns a fifth of calcDamage, and otherwise 0.
    */
   public final byte rollRangedDamage(Hero hero, short own, short opposing) {
      return Math.abs(Assets.rules.random.nextInt()) % 10 < 7 ? (byte)(this.calcDamage(hero, own, opposing) / 5) : 0;
   }

   public final byte rollMeleeDamage(Hero hero, short own, short opposing) {
      return Math.abs(Assets.rules.random.nextInt()) % 10 < 2 ? (byte)(this.calcDamage(hero, own, opposing) / 2) : (byte)(Assets.rules.random.nextInt() % 5 - 18);
   }

   /**
    * Example: agility 90 and intelligence 80 give rating (630 + 240) * 10 / 99 = 87 and penalty 3.
    * The target is then taken when stamina plus loyalty minus 3 plus a random value from -3 to 3
    * stays under 100.
    */
   public final boolean rollCapture(Hero source, Hero target) {
      if (target.loyalty > 99) {
         return false;
      } else {
         int rating = (source.agility * 7 + source.intelligence * 3) * 10 / 99;
         int penalty;
         if ((penalty = (rating - 70) / 5) == 4) {
            penalty = 6;
         } else if (penalty == 5) {
            penalty = 8;
         }

         return target.stamina + target.loyalty - penalty + Assets.rules.random.nextInt() % 4 < 100;
      }
   }

   /**
    * Each 20 points of attack lead raises the threshold by one: 90 against 50 makes it 7, against
    * a roll of nextInt() % 10, which lies between -9 and 9.
    */
   public final boolean rollSuccess(Hero source, Hero target) {
      int advantage = (source.attack - target.attack) / 20;
      return Assets.rules.random.nextInt() % 10 < 5 + advantage;
   }

   public final byte chooseTactic(Hero self, Hero enemy) {
      // The tactics are 3 for low stamina, 2 when badly behind, and otherwise a 60/40 choice
      // between 1 and 0 depending on who has more stamina.
      if (self.stamina < 20 && Assets.rules.random.nextInt() % 2 == 0) {
         return 3;
      } else if (self.stamina < self.maxStamina / 2 && enemy.stamina - self.stamina > 10 && Math.abs(Assets.rules.random.nextInt() % 10) < 3) {
         return 2;
      } else if (self.stamina < enemy.stamina) {
         return Math.abs(Assets.rules.random.nextInt() % 10) < 6 ? (byte)1 : (byte)0;
      } else {
         return Math.abs(Assets.rules.random.nextInt() % 10) < 6 ? (byte)0 : (byte)1;
      }
   }
}
