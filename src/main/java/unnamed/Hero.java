package unnamed;

public final class Hero {
   public short heroId;
   public String name;
   public byte rarity;
   public byte level;
   public short cost;
   public byte command;
   public byte baseCommand;
   public short soldiers;
   public byte portraitId;
   public byte weaponId;
   public short movement;
   public byte attack;
   public byte defense;
   public byte agility;
   public byte strategy;
   public byte special;
   public boolean recruited;

   public Hero() {
   }

   /**
    * Parameter order differs from field order: defense comes before attack. Every int is narrowed
    * by a cast, so out-of-range values wrap.
    */
   public Hero(int heroId, String name, int rarity, int level, int cost, int command, int defense, int attack, int agility, int strategy, int soldiers, int portraitId, int weaponId, int movement, int special) {
      this.heroId = (short)heroId;
      this.name = name;
      this.rarity = (byte)rarity;
      this.level = (byte)level;
      this.cost = (short)cost;
      this.command = (byte)command;
      // baseCommand keeps the starting command value; command alone may change later.
      this.baseCommand = this.command;
      this.defense = (byte)defense;
      this.attack = (byte)attack;
      this.agility = (byte)agility;
      this.strategy = (byte)strategy;
      this.soldiers = (short)soldiers;
      this.portraitId = (byte)portraitId;
      this.weaponId = (byte)weaponId;
      this.movement = (short)movement;
      this.special = (byte)special;
      this.recruited = false;
   }
}
