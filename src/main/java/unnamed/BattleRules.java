package unnamed;

import java.util.Random;

public abstract class BattleRules {
	/** 游戏当前的随机数发生器 */
	public Random random;
	
	/** 产生一个随机数发生器 */
	public final void initRandom() 
	{ random = new Random(); }	
	
	/** 获得一个非负随机数 */
	public final int nextNonNegative() { return Math.abs(random.nextInt()); }
	
	public final int rollSpeed(Hero general)
	{
		int speed = 10;
		if (general.intelligence > 70) speed += 8;
		else if (general.intelligence > 50) speed += 4;
		// Adds an even bonus of 0, 2, 4, 6 or 8, so with the intelligence tier a roll falls in 10..26.
		speed += 2 * (Math.abs(random.nextInt()) % 5);
		return speed;
	}
	/** 根据一个数值滚动一个攻击随机数 */
	public final int rollDamageRange(Hero general, int upperLimit)
	{
		// Intelligence below 12 gives a fixed 1 and skips the range maths.
		if (general.intelligence < 12) return 1;
		
		// Rolls fall between 70% and 100% of intelligence*upperLimit/100, e.g. intelligence 80, limit 50
		// gives 40, so 28..40.
		int limit = general.intelligence * upperLimit / 100;
		int least =  7 * limit / 10;
		return least + Math.abs(random.nextInt()) % (limit - least + 1); 
	}
	public final int rollDefense(Hero general)
	{
		int defense = 10;
		if (general.intelligence > 70) defense += 6;
		else if (general.intelligence > 50) defense += 3;
		// Adds 0..3, so with the intelligence tier a roll falls in 10..19.
		defense += Math.abs(random.nextInt()) % 4;
		return defense;
	}
	/** 根据一个数值滚动一个随机数, 下限为上限的一半 */
	public final int rollCasualties(Hero general, int upperLimit)
	{
		if (general.intelligence < 12) return 1;
		
		// Same scaling as rollDamageRange, but the floor is half the limit, e.g. limit 40 gives
		// 20..40.
		int limit = general.intelligence * upperLimit / 100;
		int least =  limit / 2;
		return least + Math.abs(random.nextInt()) % (limit - least + 1); 
	}
	
	/** 根据赏赐数量滚动获得的数值, 200为固定档 */
	public final int rollRewardGain(int amount)
	{
		// A reward of exactly 200 always yields 11..18, whatever the formula below would give.
		if (amount == 200) return 11 + Math.abs(random.nextInt()) % 8;
		int gain = amount / 8;
		// The remainder of amount/8 is a chance of one extra point, e.g. amount 13 gives 1, plus 1
		// with chance 5/8.
		if (Math.abs(random.nextInt()) % 8 < amount % 8) gain ++;
		// Gains above 7 lose 0 or 1 point at random.
		if (gain > 7) gain += Math.abs(random.nextInt()) % 2 - 1;
		return gain;
	}
	
	public final void applyReward(short amount, City city)
	{
		city.reserveTroops += amount;
		// Gold drops by amount/5 rounded up, e.g. 11 costs 3.
		city.gold -= (amount + 4) / 5;
	}
	
	/** 根据一个数值滚动一个数额(以100为单位) */
	public final int rollIncome(Hero general, int upperLimit)
	{
		if (general.intelligence < 17) return 1000;
		int range = general.intelligence * upperLimit / 100;
		int least = range / 2;
	    // Draws from range/2 to range-1 inclusive, e.g. range 20 gives 10..19, then scales by 100.
	    return (least + Math.abs(random.nextInt()) % (range - 1 - least + 1)) * 100;
	}
	/** 滚动攻击类型: 低8位为类型, 高位为附加参数 */
	public final int rollSearch(Hero general, byte ammo)
	{
		int type = 0, bias = 0;
		// Values 0..119 above intelligence give a plain attack (type 0); lower values pick the skill
		// type.
		int skillChance = Math.abs(random.nextInt()) % 120;
		
		if (skillChance > general.intelligence)
			type = 0;
		else 
		{
			// 80 and above (still within intelligence) gives type 4, with bias 1..4 where higher levels
			// are rarer.
			if (skillChance > 79)
			{
				type = 4; bias = 4;
				int rank = Math.abs(random.nextInt()) % 100;
				if (rank < 5) bias = 4;
				else if (rank < 15) bias = 3;
				else if (rank < 40) bias = 2;
				else bias = 1;
			}
			else
			{
				if (skillChance > 59 && ammo != 0)
				{
					type = 3;
					// ammo is nonzero here, so the modulus never divides by zero; bias lies in
					// 0..ammo-1.
					bias = Math.abs(random.nextInt()) % ammo;
				}
				else
				{
					// bias falls in 120%..170% of agility, less one at the top; odd or even
					// skillChance splits types 2 and 1.
					int least = general.agility * 12 / 10;
					int limit = general.agility * 17 / 10;
					bias = least + Math.abs(random.nextInt()) % (limit - least);
					if (skillChance % 2 == 1) type = 2;
					else type = 1;
				}
			}
		}
		// The low 8 bits hold the type and the bias is shifted above them, e.g. type 3 with bias 5
		// is 0x503.
		return type + (bias << 8);
    }
    
    public abstract int rollLoyaltyLoss(Hero attacker, Hero defender);
    
    public abstract boolean tryLure(Hero attacker, Hero defender);
    public final boolean rollRetreat(Hero attacker, Hero defender)
    {
    	// The defender's highest of intelligence, attack and agility, less the attacker's agility, is
    	// set against 0..39; retreat when it falls short.
    	int highest = (defender.intelligence > defender.attack) ? defender.intelligence : defender.attack;
    	if (((highest > defender.agility) ? highest : defender.agility) - attacker.agility
    			< Math.abs(random.nextInt()) % 40) return true;
    	else return false;
    }
    
	/**
	 * 滚动获得战斗行动力
 	 */
	public final int rollActionPoints(Hero general) 
	{ 
		// Intelligence below 30 or above 70 gives 6..10 points; otherwise 6..12.
		if (general.intelligence < 30 || general.intelligence > 70) return Math.abs(random.nextInt()) % 5 + 6;
		else return Math.abs(random.nextInt()) % 7 + 6;
	}
	
	/** 	
	 * 滚动战争开始时的士气
	 */
	public final int rollInitialMorale() 
	{ 
		// Opening morale falls in 35..51.
		return 35 + Math.abs(random.nextInt()) % 17; 
	}
	
	/**
	 * 根据基数、士气与力量计算增长量
	 * @return 预计上涨的数量
	 */
    public final int computeGrowth(int growth, int morale, int power)
    {
    	// With power 20000 and growth 125, gRate is 125 and unit is 125+50=175.
    	int gRate = 125 * power / 20000;
    	int unit = gRate + gRate * growth * 2 / 5 / 125;
    	int moraleBonus = 0;
    	// Morale over 50, 70, 80 or 90 adds 1/5, 2/5, 3/5 or 4/5 of the unit.
    	if (morale > 90) moraleBonus = 4 * unit / 5;
    	else if (morale > 80) moraleBonus = 3 * unit / 5;
    	else if (morale > 70) moraleBonus = 2 * unit / 5;
    	else if (morale > 50) moraleBonus = unit / 5;    
    	unit += moraleBonus;
    	return unit;
    }
    public final int rollAlliance(Hero attacker, Hero defender) 
	{	    	 	
    	// The attacker's squared agility /100, less the defender's intelligence, must beat 0..99, or
    	// the result is -1.
    	if (attacker.agility * attacker.agility / 100 - defender.intelligence <= nextNonNegative() % 100)
    		return -1;
    	else return 0;
	}
    /* 计算一场已经确定开始的战斗的攻击结果*/
    public final int computeCombatResult(Hero attacker,Hero defender,int strategyBonus)
{
     
    	int tAtk = attacker.intelligence;
    	int tDef = defender.intelligence;
    	
    	int resistance = defender.loyalty + strategyBonus;
    	// Above 96 adds 50; from 90 to 96 adds 20.
    	if(resistance > 96)
    		tDef += 50;
    	else if(resistance > 89)
    		tDef += 20;
    	// tAtk-tDef is over 0 here, so the modulus below has a nonzero divisor.
    	if(tAtk - tDef  > (nextNonNegative()%30) )
{
    		int damage = nextNonNegative()%(tAtk - tDef);
    		damage /= 10;
    		// A hit does 1 + (0..gap-1)/10, so never less than 1.
    		damage+=1;//最小伤害1
    		return damage;
    		}
    			else
    			{
    				return 0;
    				}
    	}
    
    /** 尝试说服目标 */
    public final boolean tryPersuade(Hero persuader, Hero target, int effectiveness)
    {
    	// A target with loyalty above 35 always refuses.
    	if (target.loyalty > 35) return false;
    	
        if (persuader.intelligence >= Math.abs(random.nextInt()) % 20) 
        {
        	adjustLoyalty(target);
        	return true;
        }
    	return false;
    }
    
    /** 说服成功后自适应性调整忠诚度 */
    public final void adjustLoyalty(Hero general)
    {
    	// The new value lands between 100-loyalty and the midpoint of that and 50.
    	int lLimit = 100 - general.loyalty;
    	int hLimit = (lLimit + 50) / 2;
    	
    	int offset = 0;
    	// When both bounds match, the value is moved by -1, 0 or +1 instead.
    	if (lLimit != hLimit) 
    		if (general.loyalty > 50)
    			offset = Assets.rules.nextNonNegative() % (hLimit - lLimit);
    		else 
    		{
    			offset = Assets.rules.nextNonNegative() % (lLimit - hLimit);
    			lLimit = hLimit;
    		}
    	else offset = Assets.rules.nextNonNegative() % 3 - 1;
    	
    	// Truncated to byte; loyalty is the field set here.
    	general.loyalty = (byte)(lLimit + offset);
    }
    
	/**
	 * Goes through the side's SuccessorList entries in order; the first garrison general whose heroId
	 * matches becomes leader at once.
	 */
	public final void selectCommander(byte side) {
		Lord lord = Assets.lords[side];
		byte bestStrategy = -1;
		Hero commander = null;
		City commanderCity = null;
		SuccessorList commanderSelection = Assets.stockFor(side);
		
		for (int i = 0; i < commanderSelection.count; i ++)
			for (int j = 0; j < lord.cityCount; j ++) {
				City city = lord.cities[j];
				for (int k = 0; k < city.garrisonCount; k ++) {
					Hero general = city.garrison[k];
					// Also tracks the highest-loyalty general as a fallback when no entry
					// matches.
					if (general.loyalty > bestStrategy) {
						bestStrategy = general.loyalty;
						commander = general;
						commanderCity = city;
					}
					
					if (general.heroId == commanderSelection.heroIds[i]) {
						setLeader(lord, city, general);
						return;
					}
				}
			}
		// If the lord has no garrisoned generals, there is no one to lead and nothing changes.
		if (commander != null) setLeader(lord, commanderCity, commander);
	}
	
	public final void setLeader(Lord lord, City city, Hero general) {
		Hero currentRuler = city.garrison[0];
		
		for (int i = 0; i < lord.cityCount; i ++) {
			City ownCity = lord.cities[i];
			ownCity.rulerId = general.heroId;
			ownCity.rulerName = general.name;
		}
		
		byte slot = 0;
		// Moves each general one slot down until the new leader's old slot is found, so order is
		// kept and slot 0 is free.
		while (slot < city.garrisonCount && currentRuler.heroId != general.heroId) {
			Hero toInsert = city.garrison[slot + 1];
			city.garrison[slot + 1] = currentRuler;
			currentRuler = toInsert;
			slot ++;
		}
		city.garrison[0] = general;
		// governorId and rulerId hold the leader's heroId here, and promoteLeader reads it back.
		city.governorId = general.heroId;
		city.governorName = general.name;
		general.loyalty = 100;
		lord.rulerId = general.heroId;
		lord.name = general.name;
	}
    
    public final byte floorSqrt(short x) 
    {
    	// Largest b in 1..15 with b*b <= x, e.g. 50 gives 7; below 1 gives 0.
    	for (byte b = 15; b > 0; b --)
    		if (b * b <= x) return b;
    	
    	return 0;
	}

	public final boolean rollSuccess(Hero attacker, Hero defender ) 
	{
		int gap = 20 + attacker.intelligence;
		
		gap = gap - defender.intelligence;			
	
		if (gap >= 0) {
			// A gap of 20+atk-def maps to a chance of floorSqrt*10 percent, e.g. gap 36 gives 6, so
			// 61/100.
			if (nextNonNegative() % 100 <= floorSqrt((byte)gap) * 10) return true;
			else return false;
		} else return false;
	}

	public final void promoteLeader(City city) {
		byte ruler = 0;
		// Finds the general whose heroId matches city.governorId; with no match, slot 0 stays in
		// place.
		for (byte b = 0; b < city.garrisonCount; b ++)
			if (city.garrison[b].heroId == city.governorId) {
				ruler = b;
				break;
			}
		
		Hero current = city.garrison[ruler];
		for (byte b = ruler; b > 0; b --)
			city.garrison[b] = city.garrison[b - 1];
		city.garrison[0] = current;
	}
	
	public final byte incrementCursor(byte cursor)
    { 
        // Cursor positions run 0..3, one per digit.
        if (cursor < 3) cursor ++;
        return cursor;
    }
    
    public final byte decrementCursor(byte cursor)
    {
    	if (cursor > 0) cursor --;
    	return cursor;
    }
    
    public final void incrementDigit(byte[] digits, byte digit)
    {
    	// Steps a digit 0..9 and goes back to 0 after 9.
    	if (digits[digit] < 9) digits[digit] ++;
    	else digits[digit] = 0;
    }
    
    public final void decrementDigit(byte[] digits, byte digit)
    {
    	if (digits[digit] > 0) digits[digit] --;
    }
    
    public final boolean exceedsValue(int value, byte[] digits)
    {
    	// digits[0] is the units place, e.g. {5,2,0,0} is 25.
    	if (toNumber(digits) > value) return true;
    	return false;
    }
    
    public final short toNumber(byte[] digits) 
    { 	return (short)(digits[3] * 1000 + digits[2] * 100 + digits[1] * 10 + digits[0]); }
    
    public final byte[] toDigits(short value)
    {
    	byte[] digits = new byte[4];
    	digits[3] = (byte)(value / 1000);
    		digits[2] = (byte)((value / 100) % 10);
    		digits[1] = (byte)((value / 10) % 10);
    		digits[0] = (byte)(value % 10);
    	return digits;
    }
    
    public final void loadWarMap(byte index)
    {
        Assets.terrain = WarMaps.mapFor(index);
    }
    
    public final byte findIndexById(short id)
    {
    	byte slot = 1;
        // Slot 0 is not searched; 0 is also returned when no lord matches.
        while (slot < 8)
        	if (Assets.lords[slot].rulerId == id) return slot;
            else slot ++;
        
        return 0;
    }
    
	public final void addProgress(Hero hero)
	{
		int progress = hero.attack / 10;
		switch (progress) {
			case 5: hero.attack += 5; break;
			case 6: hero.attack += 4; break;
			case 7: hero.attack += 3; break;
			case 8: hero.attack += 2; break;
			case 9: break;
			default: hero.attack += 6; break;
		}
	}
	
	public final void updateLevel(Hero hero)
	{
		// A negative count is taken as overflow and capped at 30000.
		if (hero.experience < 0) { hero.experience = 30000; }
		byte level;
		if (hero.experience < 2000) { level = 1; } 
		else if (hero.experience < 4000) { level = 2; } 
		else if (hero.experience < 7000) { level = 3; }
		else if (hero.experience < 10000) { level = 4; }
		else if (hero.experience < 15000) { level = 5; }
		else if (hero.experience < 20000) { level = 6; }
		else if (hero.experience < 30000) { level = 7; }
		else { level = 8; hero.experience = 30000; }
		// Level only rises; each step up raises attack by an amount that shrinks as attack grows.
		if (hero.level < level) { hero.level = level; addProgress(hero); }
	}

    public final boolean rollEvent()
    {
    	// Events only happen in months 3..10, with a chance of 4 in 5000.
    	if (Assets.month >= 11) return false;
    	else if (Assets.month <= 2) return false;
    	    	
    	if (nextNonNegative() % 5000 >= 4) return false;
    	
    	return true;
    }
    
    public final boolean rollGreat()
    {
		// Succeeds only on 0, a chance of 1 in 8000.
		if (nextNonNegative() % 8000 > 0) return false;
    	    	    	
		return true;
    }

    public final void decayStats(City city) 
    {   
    	if (city.disasterResistance < 90) {
            city.gold -= scaleByRatio(city.gold, city.disasterResistance, 90);
            city.food -= scaleByRatio(city.food, city.disasterResistance, 90);
            city.growthFactor -= scaleByRatio(city.growthFactor, city.disasterResistance, 90);
        }
        
        if (city.disasterResistance < 99)
        {
        	city.commerce -= scaleByRatio(city.commerce, city.disasterResistance, 99);
            city.agriculture -= scaleByRatio(city.agriculture, city.disasterResistance, 99);
        }
        
        // Drops by a tenth plus one, so it always reaches 0, e.g. 45 to 40.
        if (city.disasterResistance > 0) city.disasterResistance -= (city.disasterResistance / 10 + 1);
    }
    
    public final int scaleByRatio(int modifier, byte numerator, int denominator)
    {
    	// Takes half the modifier times numerator/denominator, halving before scaling, e.g. 100,
    	// 45, 90 gives 25.
    	int reduction = modifier / 2;
		reduction = (numerator * reduction / denominator);
		return reduction;
    }
    
    public final void decayUnits(City city)
    {
    	if (city.disasterResistance < 90)
    	{
         	city.troops = 0;
         	for (byte f = 0; f < city.garrisonCount; f ++)
         	{
         		city.garrison[f].troops -= scaleByRatio(city.garrison[f].troops, city.disasterResistance, 90);
         		// troops is rebuilt as the sum of the reduced garrison troops, and reserveTroops
         		// drops in proportion.
         		city.troops += city.garrison[f].troops;
         	}
            city.reserveTroops -= scaleByRatio(city.troops, city.disasterResistance, 90);
            city.growthFactor -= scaleByRatio(city.growthFactor, city.disasterResistance, 90);
        }
        
    	if (city.disasterResistance < 99) 
        { city.population -= scaleByRatio(city.population, city.disasterResistance, 99);
        }

        if (city.disasterResistance > 0) city.disasterResistance -= (city.disasterResistance / 10 + 1);
    }    
}
