/*
 * Holds one ruler's slot index, ruler hero id, name and a 36-slot city array whose count starts at
 * 0.
 */
package unnamed;

public final class Lord {

   public byte index;
   public short rulerId;
   public String name;
   public byte cityCount;
   public City[] cities;

   // the fourth argument is not used
   public Lord(int index, int rulerId, String name, int reserved) {
      this.index = (byte)index;
      this.rulerId = (short)rulerId;
      this.name = name;
      this.cityCount = 0;
      this.cities = null;
      this.cities = new City[36];
   }
}
