package unnamed;

public final class Combat {
   public static Hero attacker;
   public static Hero defender;
   public static short attackerValueA;
   public static short attackerValueB;
   public static short defenderValueA;
   public static short defenderValueB;

   /**
    * Both sides get their attack raised by the percentage bonus of portrait and of weapon.
    * Example: attack 80 with a 25 bonus gives 100.
    */
   public static final void setUp() {
      attacker = UnitStats.allyGeneral;
      defender = UnitStats.enemyGeneral;
      attackerValueA = (short)(attacker.attack + attacker.attack * Assets.getItemInfo(attacker.portraitId).bonus / 100);
      attackerValueB = (short)(attacker.attack + attacker.attack * Assets.getItemInfo(attacker.weaponId).bonus / 100);
      defenderValueA = (short)(defender.attack + defender.attack * Assets.getItemInfo(defender.portraitId).bonus / 100);
      defenderValueB = (short)(defender.attack + defender.attack * Assets.getItemInfo(defender.weaponId).bonus / 100);
   }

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

   public final byte calcCasualties(Hero hero, short own, short opposing) {
      byte casualties;
      // At least 1 casualty, even when the damage is under 20.
      return (casualties = (byte)(this.calcDamage(hero, own, opposing) / 20)) > 0 ? casualties : 1;
   }

   public final byte rollBonus(Hero hero, short own, short opposing) {
      return Math.abs(Assets.digitOps.random.nextInt()) % 10 < 7 ? (byte)(this.calcDamage(hero, own, opposing) / 5) : 0;
   }

   public final byte rollPenalty(Hero hero, short own, short opposing) {
      // On a miss the value is signed nextInt()%5-18, so it is always negative, between -22 and
      // -14.
      return Math.abs(Assets.digitOps.random.nextInt()) % 10 < 2 ? (byte)(this.calcDamage(hero, own, opposing) / 2) : (byte)(Assets.digitOps.random.nextInt() % 5 - 18);
   }

   public final boolean rollCapture(Hero source, Hero target) {
      if (target.strategy > 99) {
         return false;
      } else {
         int rating = (source.agility * 7 + source.defense * 3) * 10 / 99;
         int penalty;
         // Penalty steps of 4 and 5 are raised to 6 and 8; the signed roll adds -3 to 3.
         if ((penalty = (rating - 70) / 5) == 4) {
            penalty = 6;
         } else if (penalty == 5) {
            penalty = 8;
         }

         return target.baseCommand + target.strategy - penalty + Assets.digitOps.random.nextInt() % 4 < 100;
      }
   }

   public final boolean rollSuccess(Hero source, Hero target) {
      int advantage = (source.attack - target.attack) / 20;
      // The signed remainder runs from -9 to 9, so success is more likely than advantage alone
      // suggests.
      return Assets.digitOps.random.nextInt() % 10 < 5 + advantage;
   }

   public final byte chooseTactic(Hero self, Hero enemy) {
      // The tactics are 3 for low command, 2 when badly behind, and otherwise a 60/40 choice
      // between 1 and 0 depending on who has more command.
      if (self.baseCommand < 20 && Assets.digitOps.random.nextInt() % 2 == 0) {
         return 3;
      } else if (self.baseCommand < self.command / 2 && enemy.baseCommand - self.baseCommand > 10 && Math.abs(Assets.digitOps.random.nextInt() % 10) < 3) {
         return 2;
      } else if (self.baseCommand < enemy.baseCommand) {
         return Math.abs(Assets.digitOps.random.nextInt() % 10) < 6 ? (byte)1 : (byte)0;
      } else {
         return Math.abs(Assets.digitOps.random.nextInt() % 10) < 6 ? (byte)0 : (byte)1;
      }
   }
}
