package unnamed;

/**
 * One alliance: the allied lord's index and the months it still runs.
 */
public final class AllianceRecord {
    /**
     * Number of live entries at the front of Assets.allyRecords; isAllied reads only those.
     */
    public static byte count;
    public byte lordIndex;
    public byte turnsLeft;
}
