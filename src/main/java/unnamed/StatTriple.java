package unnamed;

/**
 * 三个short值的组合
 */
public final class StatTriple {
    /**
     * Three values stored as short; constructor arguments are narrowed by a cast.
     */
    public short primary;
    public short secondary;
    public short tertiary;
    
    public StatTriple(int primary, int secondary, int tertiary) {
        this.primary = (short)primary;
        this.secondary = (short)secondary;
        this.tertiary = (short)tertiary;
    }
}
