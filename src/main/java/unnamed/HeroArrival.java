package unnamed;

/**
 * 一位武将的登场: 年份、武将、接应的武将
 */
public final class HeroArrival {
    /**
     * Values stored as short; constructor arguments are narrowed by a cast.
     */
    public short year;
    public short heroId;
    public short hostId;
    
    /**
     * Each argument is narrowed by a cast, so a value outside -32768..32767 wraps.
     */
    public HeroArrival(int year, int heroId, int hostId) {
        this.year = (short)year;
        this.heroId = (short)heroId;
        this.hostId = (short)hostId;
    }
}
