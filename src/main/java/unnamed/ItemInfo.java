package unnamed;

/**
 * One item: its name, its price and its percent bonus.
 */
public final class ItemInfo {
    public String name;
    public short cost;
    /**
     * Stored as a byte, so the percent bonus must fit in -128..127.
     */
    public byte bonus;
}
