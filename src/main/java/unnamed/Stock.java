package unnamed;

public final class Stock {
   /**
    * Plain data holder with no behaviour.
    */
   public byte count;
   public short[] amounts;
}
