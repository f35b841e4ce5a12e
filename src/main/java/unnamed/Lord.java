package unnamed;

public final class Lord {

   public byte index;
   public short score;
   public String name;
   public byte type;
   public City[] cities;

   // the fourth argument is not used
   public Lord(int index, int score, String name, int reserved) {
      this.index = (byte)index;
      this.score = (short)score;
      this.name = name;
      this.type = 0;
      this.cities = null;
      // Room for up to 36 cities.
      this.cities = new City[36];
   }
}
