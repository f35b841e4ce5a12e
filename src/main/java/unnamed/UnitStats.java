/*
 * Holds one battlefield unit's position, facing and combat figures. Its attack and defense are
 * derived from whichever of the two shared static generals leads its side. setGenerals must run
 * before updateStats, because updateStats reads those statics; setGenerals also sets tacticPoints.
 * The move methods shift the unit's bits one cell on a byte grid and record the facing.
 */
package unnamed;

public final class UnitStats
{
  public ByteRecord position;
  public byte kind;
  public short attack;
  public short defense;
  public byte direction;
  public byte order;
  public byte soldiers;
  public boolean hasMoved = false;
  public boolean canAct = true;
  public static Hero allyGeneral;
  public static Hero enemyGeneral;
  public static byte tacticPoints;
  
  public final void updateStats(boolean isAlly)
  {
    // kind 0 adds the item bonus as a percentage: attack 80 with bonus 25 gives 80 + 2000/100 =
    // 100. kind 1 takes the attack as is. Kinds 2 and 3 take 3/5 of it, so 80 gives 48. Any other
    // kind keeps its previous attack.
    Hero general = isAlly ? allyGeneral : enemyGeneral;
    if (this.kind == 0)
    {
      this.attack = ((short)(general.attack + general.attack * 
        Assets.getItemInfo(general.itemId).bonus / 100));
    }
    else if (this.kind == 1)
    {
      this.attack = ((short)general.attack);
    }
    else if ((this.kind == 2) || (this.kind == 3))
    {
      this.attack = ((short)(general.attack * 3 / 5));
    }
    // kind 0 builds defense from general.attack plus the treasure bonus, so attack 80 with bonus
    // 10 gives 88. Every other kind copies attack.
    if (this.kind == 0) {
      this.defense = ((short)(general.attack + general.attack * 
        Assets.getItemInfo(general.treasureId).bonus / 100));
    } else {
      this.defense = this.attack;
    }
  }
  public static final void setGenerals(Hero ally, Hero enemy)
  {
    allyGeneral = ally;
    // tacticPoints is 13% of the ally's intelligence, truncated. For example, intelligence 70 gives 9.
    tacticPoints = (byte)(allyGeneral.intelligence * 13 / 100);
    enemyGeneral = enemy;
  }
  // The 0xCD bits of a cell belong to the unit and move with it; the 0x32 bits stay with the cell.
  public final void moveUp(byte[][] map)
  {
    // The unit bits are cut from the source cell before the index changes, then ORed into the
    // neighbouring cell. The target index must lie inside map, or the array access throws.
    byte unitBits = (byte)(map[this.position.y][this.position.x] & 0xCD);
    map[this.position.y][this.position.x] &= 0x32;
    this.position.y--;
    // Facing codes: 0 up, 1 down, 2 left, 3 right.
    this.direction = 0;
    map[this.position.y][this.position.x] |= unitBits;
  }
  public final void moveDown(byte[][] map)
  {
    byte unitBits = (byte)(map[this.position.y][this.position.x] & 0xCD);
    map[this.position.y][this.position.x] &= 0x32;
    this.position.y++;
    this.direction = 1;
    map[this.position.y][this.position.x] |= unitBits;
  }
  public final void moveLeft(byte[][] map)
  {
    byte unitBits = (byte)(map[this.position.y][this.position.x] & 0xCD);
    map[this.position.y][this.position.x] &= 0x32;
    this.position.x--;
    this.direction = 2;
    map[this.position.y][this.position.x] |= unitBits;
  }
  public final void moveRight(byte[][] map)
  {
    byte unitBits = (byte)(map[this.position.y][this.position.x] & 0xCD);
    map[this.position.y][this.position.x] &= 0x32;
    this.position.x++;
    this.direction = 3;
    map[this.position.y][this.position.x] |= unitBits;
  }
}
