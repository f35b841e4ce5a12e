/*
 * City holds one city's state: its ruler and governor, its economy, its troops and its hero
 * rosters. The constructor narrows its int arguments into byte and short fields and sets the other
 * counters to fixed starting values. growGold and growFood both ask Assets.rules.computeGrowth for
 * an increment, passing a base level plus the shared growthFactor and population, and add it under
 * a 9999 cap. Commerce feeds gold, and agriculture feeds food.
 */
package unnamed;

public final class City {

    public byte cityId;
    public String cityName;
    public short rulerId;
    public String rulerName;
    public short governorId;
    public String governorName;
    public byte growthFactor; //city growth rate factor
    public short gold;
    public short food;
    public short agriculture; //grows food
    public short commerce; //grows gold
    public int population;
    public byte disasterResistance;
    public byte garrisonCount;
    public byte officerCount;
    public byte generalCount;
    public short troops;
    public short reserveTroops;
    public byte treasures;
    public byte facilities;
    public Hero[] garrison;
    public Hero[] officers;
    public Hero[] generals;
    
    /**
     * The casts keep only the low bits, so callers must pass ids and amounts that fit the field
     * types. Only the garrison array is created here, with ten slots. Officers and generals start
     * null, every count starts at 0, and reserveTroops starts at 100.
     */
    public City(int cityId, String cityName, int rulerId, String rulerName, int governorId, String governorName, int growthFactor,
                 int gold, int food, int agriculture, int commerce, int population, int disasterResistance, int facilities) {
        this.cityId = (byte) cityId;
        this.cityName = cityName;
        this.rulerId = (short) rulerId;
        this.rulerName = rulerName;
        this.governorId = (short) governorId;
        this.governorName = governorName;
        this.growthFactor = (byte) growthFactor;
        this.gold = (short) gold;
        this.food = (short) food;
        this.agriculture = (short) agriculture;
        this.commerce = (short) commerce;
        this.population = population;
        this.disasterResistance = (byte) disasterResistance;
        this.facilities = (byte) facilities;
        this.garrisonCount = 0;
        this.officerCount = 0;
        this.generalCount = 0;
        this.troops = 0;
        this.reserveTroops = 100;
        this.treasures = 0;
        this.garrison = new Hero[10];
        this.officers = null;
        this.generals = null;
    } //City   
    
    
    
    /**
     * Growth is added and capped at 9999, so gold never exceeds 9999 through this method.
     */
    public final void growGold() {
        int growth = Assets.rules.computeGrowth(commerce,growthFactor,population);
        
        // The sum is an int, so the check cannot wrap even though gold is a short. For example,
        // gold 9990 plus growth 20 gives 10010, which is over 9999, so gold is set to 9999.
        if ( (gold + growth) > 9999) gold = 9999;
        else gold += growth;        
    } //growGold
    
    
    /**
     * Same 9999 cap as gold, using the agriculture level.
     */
    public final void growFood() {
        int growth = Assets.rules.computeGrowth(agriculture,growthFactor,population);
        
        if ( (food + growth) > 9999) food = 9999;
        else food += growth;        
    } //growFood    
    



} //City
