/*
 * Holds one hero's stats as public fields that screens read and write directly; for example, the
 * lord-selection screen shows attack, intelligence, stamina, troops, experience and item names.
 */
package unnamed;

public final class Hero {
   /**
    * ResultCanvas builds the avatar image path from this id.
    */
   public short heroId;
   public String name;
   public byte level;
   public byte armyType;
   public short troops;
   public byte maxStamina;
   public byte stamina;
   public short experience;
   public byte itemId;
   public byte treasureId;
   public short movement;
   public byte attack;
   public byte intelligence;
   public byte agility;
   public byte loyalty;
   public byte special;
   public boolean picked;

   /**
    * Leaves every field at the Java default (0, null or false), so stamina and maxStamina are both
    * 0 until assigned.
    */
   public Hero() {
   }

   /**
    * Parameter order differs from field order: intelligence comes before attack. Every int is narrowed
    * by a cast, so out-of-range values wrap.
    */
   public Hero(int heroId, String name, int level, int armyType, int troops, int maxStamina, int intelligence, int attack, int agility, int loyalty, int experience, int itemId, int treasureId, int movement, int special) {
      this.heroId = (short)heroId;
      this.name = name;
      this.level = (byte)level;
      this.armyType = (byte)armyType;
      this.troops = (short)troops;
      this.maxStamina = (byte)maxStamina;
      // A hero starts at full stamina.
      this.stamina = this.maxStamina;
      this.intelligence = (byte)intelligence;
      this.attack = (byte)attack;
      this.agility = (byte)agility;
      this.loyalty = (byte)loyalty;
      this.experience = (short)experience;
      this.itemId = (byte)itemId;
      this.treasureId = (byte)treasureId;
      this.movement = (short)movement;
      this.special = (byte)special;
      // A newly built hero starts unpicked.
      this.picked = false;
   }
}
