package unnamed;

/**
 * Constructor arguments are narrowed by casts, so values outside byte or short range wrap
 * silently.
 */
public final class City {

    public byte ownerId;
    public String cityName;
    public short nationId;
    public String rulerName;
    public short population;
    public String description;
    public byte growthFactor; //city growth rate factor
    public short agriculture;
    public short commerce;
    public short commerceFactor; //commerce growth factor
    public short agricultureFactor; //agriculture growth factor
    public int fortification;
    public byte defenseLevel;
    public byte siegeDays;
    public byte trainingLevel;
    public byte spyLevel;
    public short rebelCount;
    public short stability;
    public byte allianceState;
    public byte publicOrder;
    public Hero[] garrison;
    public Hero[] officers;
    public Hero[] generals;
    
    public City(int ownerId, String cityName, int nationId, String rulerName, int population, String description, int growthFactor,
                 int agriculture, int commerce, int commerceFactor, int agricultureFactor, int fortification, int defense, int publicOrder) {
        this.ownerId = (byte) ownerId;
        this.cityName = cityName;
        this.nationId = (short) nationId;
        this.rulerName = rulerName;
        this.population = (short) population;
        this.description = description;
        this.growthFactor = (byte) growthFactor;
        this.agriculture = (short) agriculture;
        this.commerce = (short) commerce;
        this.commerceFactor = (short) commerceFactor;
        this.agricultureFactor = (short) agricultureFactor;
        this.fortification = fortification;
        this.defenseLevel = (byte) defense;
        this.publicOrder = (byte) publicOrder;
        this.siegeDays = 0;
        this.trainingLevel = 0;
        this.spyLevel = 0;
        this.rebelCount = 0;
        this.stability = 100;
        this.allianceState = 0;
        // Every city starts with ten empty garrison slots; officers and generals start null.
        this.garrison = new Hero[10];
        this.officers = null;
        this.generals = null;
    } //City   
    
    
    
    /**
     * Growth is added and capped at 9999, so agriculture never exceeds 9999 through this method.
     */
    public final void growAgriculture() {
        int growth = Assets.digitOps.computeGrowth(agricultureFactor,growthFactor,fortification);
        
        if ( (agriculture + growth) > 9999) agriculture = 9999;
        else agriculture += growth;        
    } //growAgriculture
    
    
    /**
     * Same 9999 cap as agriculture, using the commerce factor.
     */
    public final void growCommerce() {
        int growth = Assets.digitOps.computeGrowth(commerceFactor,growthFactor,fortification);
        
        if ( (commerce + growth) > 9999) commerce = 9999;
        else commerce += growth;        
    } //growCommerce    
    



} //City
