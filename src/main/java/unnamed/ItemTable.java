package unnamed;

/**
 * The stock of one shop: item ids of its weapons, armors, horses and treasures.
 */
public final class ItemTable {
    /**
     * Each array holds item ids as bytes, so ids above 127 read back negative.
     */
    public byte[] weapons;
    public byte[] armors;
    public byte[] horses;
    public byte[] treasures;
}
