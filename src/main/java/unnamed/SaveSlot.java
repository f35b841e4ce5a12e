package unnamed;

/**
 * Summary of one save slot: the ruler's hero id (0 = empty), month and year.
 */
public final class SaveSlot {
    /**
     * A value of 0 or below marks an empty slot, the same check LoadCanvas uses.
     */
    public short heroIndex;
    public byte month;
    public short year;
}
