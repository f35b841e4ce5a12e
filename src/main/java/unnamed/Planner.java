package unnamed;

public final class Planner extends Strategy {
    public Planner(GameThread thread, GameController controller) {
        super(thread, controller);
    }

    public final int scoreTarget(City from, City to)
    {
        // Scaled food (commerce) caps usable strength, e.g. 900 gives 2000. Whichever of strength and
        // rebelCount is smaller is compared against the target.
        int strength = from.commerce * 20 / 9;
        int score;
        if (strength >= from.rebelCount) {
            score = from.rebelCount - to.rebelCount;
        } else {
            score = strength - to.rebelCount;
        }

        if (to.nationId == 0) {
            // Pushes unowned cities down but leaves them eligible: -1001 is the start of best, and
            // only results of at least -1000 set kind 3.
            score -= 2500;
        }

        return score;
    }

    public final int findBestAttack(Lord lord)
    {
        City from = null;
        City to = null;
        int best = -1001;
        boolean allied = false;
        byte i;
        for(i = 0; i < CaptiveRecord.count; i++) {
            if (Assets.allyRecords[i].lordIndex == lord.index) {
                allied = true;
                break;
            }
        }

        for(i = 0; i < lord.type; i++) {
            City city;
            if ((city = lord.cities[i]).siegeDays > 2) {
                DigitState neighbors = Assets.routeOf(city.ownerId);

                for(byte j = 0; j < neighbors.count; j++) {
                    City target = Assets.cities[neighbors.digits[j]];
                    // When this lord belongs to a player record, the player's country is never
                    // chosen as a target.
                    if (city.nationId != target.nationId && (!allied || target.nationId != thread.playerCountry.score)) {
                        int score;
                        if ((score = scoreTarget(city, target)) > best) {
                            best = score;
                            order.from = city;
                            order.to = target;
                        }
                    }
                }
            }
        }

        if (best >= -1000) {
            order.kind = 3;
        }

        return best;
    }

    public final int rollTier(int score)
    {
        int tier;
        if (score < 0) {
            tier = -1;
        } else {
            // Each 1000 points raises the tier, e.g. 2500 gives tier 2. The order stands only if a
            // roll mod 250 is at or below the tier's threshold, so tier 2 keeps it about 51/250 of
            // the time.
            tier = score / 1000;
        }

        int threshold;
        switch (tier) {
        case -1:
            threshold = 5;
            break;
        case 0:
            threshold = 10;
            break;
        case 1:
            threshold = 20;
            break;
        case 2:
            threshold = 50;
            break;
        case 3:
            threshold = 70;
            break;
        default:
            threshold = 80;
        }

        if (Assets.digitOps.nextNonNegative() % 250 > threshold) {
            order.kind = -1;
        }

        return tier;
    }

    public final void setLeader(City target, Hero[] garrison, byte remaining)
    {
        target.population = garrison[0].heroId;
        target.description = garrison[0].name;
    }

    public final void moveToFront(Hero[] units, byte count)
    {
        for(int i = 0; i < count; ++i) {
            // Puts the hero whose heroId equals from.nationId at the head of the squad, when one
            // is present.
            if (units[i].heroId == order.from.nationId) {
                Hero temp = units[0];
                units[0] = units[i];
                units[i] = temp;
                break;
            }
        }
    }

    public final byte selectSquadUnits(Hero[] out, int tier)
    {
        byte[] present = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        byte remaining = order.from.siegeDays;
        int margin = -1 * order.to.rebelCount;
        byte selectedCount = 0;
        int index = 0;
        tier += 3;
        // Roll lies in 0..tier+2, then is shifted by -2, so threshold runs from -2000 up to
        // tier*1000. Picking stops once the taken cost beats the target's rebelCount by that
        // margin.
        int roll = Assets.digitOps.nextNonNegative() % tier;
        roll -= 2;
        int threshold = roll * 1000;

        // At least one hero always stays behind, since the loop needs remaining > 1.
        while(remaining > 1)
        {
            int seen = 0;
            // Chooses the target-th still-present slot. present marks taken slots with 0, so
            // the walk skips them and wraps back to index 0.
            int target = Assets.digitOps.nextNonNegative() % remaining + 1;

            while((seen += present[index]) != target)
            {
                ++index;
                if (index == order.from.siegeDays) {
                    index = 0;
                }
            }

            out[selectedCount] = order.from.garrison[index];
            order.from.garrison[index] = null;
            margin += out[selectedCount].cost;
            ++selectedCount;
            present[index] = 0;
            --remaining;

            if (margin >= threshold) {
                break;
            }
        }

        order.from.siegeDays = remaining;
        // Runs after the removals to close the null gaps. If the governor left with the squad,
        // setLeader makes slot 0 the new one.
        compactGenerals(order.from.garrison, remaining);
        boolean governorStays = false;
        for(index = 0; index < remaining; ++index) {
            if (order.from.garrison[index].heroId == order.from.population) {
                governorStays = true;
            }
        }
        if (!governorStays) {
            setLeader(order.from, order.from.garrison, remaining);
        }

        moveToFront(out, selectedCount);
        return selectedCount;
    }

    public final void planConscript(Lord lord)
    {
        if (Assets.digitOps.nextNonNegative() % 3 > 0) {
            return;
        }

        for (byte cityIndex = 0; cityIndex < lord.type; cityIndex++) {
            City city = lord.cities[cityIndex];
            if (city.rebelCount >= city.siegeDays * 1000 || city.agriculture < 50 && city.stability <= 0) {
                continue;
            }

            DigitState neighbors = Assets.routeOf(city.ownerId);
            for (byte index = 0; index < neighbors.count; index++) {
                City targetCity = Assets.cities[neighbors.digits[index]];
                if (targetCity.nationId != city.nationId) {
                    order.kind = 2;
                    order.from = city;
                    return;
                }
            }
        }
    }

    public final void rebalanceUnits()
    {
        byte i;
        // Spreads rebelCount over heroes as 1000 each plus the remainder on the next one, e.g.
        // 2300 gives 1000, 1000, 300. The loop assumes rebelCount/1000 stays below siegeDays.
        for(i = 0; i < order.from.rebelCount / 1000; ++i) {
            order.from.garrison[i].cost = 1000;
        }

        if (i < order.from.siegeDays) {
            order.from.garrison[i].cost = (short)(order.from.rebelCount % 1000);
        }

        // The heroes after the remainder hold none, so the costs add up to rebelCount.
        for(++i; i < order.from.siegeDays; ++i) {
            order.from.garrison[i].cost = 0;
        }
    }

    public final int planReinforce(Lord lord)
    {
        if (Assets.digitOps.nextNonNegative() % 3 > 0) {
            return 0;
        }

        for (byte i = 0; i < lord.type; i++) {
            City city = lord.cities[i];
            byte[] sides = new byte[] { 0 };
            DigitState neighbors = Assets.routeOf(city.ownerId);

            byte k;
            for (k = 0; k < neighbors.count; k++) {
                if (Assets.cities[neighbors.digits[k]].nationId == city.nationId) {
                    sides[0] |= 1;
                } else {
                    sides[0] |= 2;
                }

                if (sides[0] == 3) {
                    break;
                }
            }

            // A city that lacks either a same-nation or a foreign neighbour is skipped.
            if (k >= neighbors.count) {
                continue;
            }

            k = city.siegeDays;
            int count;
            byte j;
            City targetCity;

            if (k < 3) {
                for (j = 0; j < neighbors.count; j++) {
                    targetCity = Assets.cities[neighbors.digits[j]];
                    if (targetCity.nationId == city.nationId && targetCity.siegeDays > 1) {
                        if (isFrontier(targetCity)) {
                            if (targetCity.siegeDays < 4) continue;
                            // The return value is how many heroes to move. A frontier neighbour
                            // with at least 4 gives half the difference; a rear one gives all but
                            // one of its heroes.
                            count = (targetCity.siegeDays - city.siegeDays) / 2;
                        } else {
                            count = targetCity.siegeDays - 1;
                        }
                        order.kind = 1;
                        order.from = city;
                        order.to = targetCity;
                        return count;
                    }
                }
            } else if (k < 6) {
                for (j = 0; j < neighbors.count; j++) {
                    targetCity = Assets.cities[neighbors.digits[j]];
                    if (targetCity.nationId == city.nationId && targetCity.siegeDays > 2 && !isFrontier(targetCity)) {
                        order.kind = 1;
                        order.from = city;
                        order.to = targetCity;
                        return targetCity.siegeDays - 2;
                    }
                }
            }
        }

        return 0;
    }

    public final void planHeal(Lord lord) {
        if (Assets.digitOps.nextNonNegative() % 3 > 0) {
            return;
        }

        for (byte i = 0; i < lord.type; i++) {
            City city = lord.cities[i];
            if ((city.publicOrder & 4) != 4 || city.agriculture < 100 || !isFrontier(city)) {
                continue;
            }

            for (byte j = 0; j < city.siegeDays; j++) {
                if (city.garrison[j].command - 40 > city.garrison[j].baseCommand) {
                    order.kind = 19;
                    order.from = city;
                    order.unit = city.garrison[j];
                    return;
                }
            }
        }
    }

    public final void planReward(Lord lord) {
        if (Assets.digitOps.nextNonNegative() % 5 > 0) {
            return;
        }

        for (byte i = 0; i < lord.type; i++) {
            City city = lord.cities[i];
            if (city.agriculture >= 200 || city.allianceState != 0) {
                for (byte j = 0; j < city.siegeDays; j++) {
                    if (city.garrison[j].strategy < 50) {
                        order.kind = 8;
                        order.from = city;
                        order.unit = city.garrison[j];
                        return;
                    }
                }
            }
        }
    }

    public final int planSupply(Lord lord) {
        byte mode = 0;
        if (Assets.digitOps.nextNonNegative() % 3 > 0) {
            return 0;
        }

        for (byte cityIndex = 0; cityIndex < lord.type; cityIndex++) {
            City city = lord.cities[cityIndex];
            if (!isFrontier(city) || city.agriculture + city.commerce >= 400) {
                continue;
            }

            DigitState neighbors = Assets.routeOf(city.ownerId);
            for (byte neighborIndex = 0; neighborIndex < neighbors.count; neighborIndex++) {
                City target = Assets.cities[neighbors.digits[neighborIndex]];
                // Stocks are only drawn from the lord's own cities.
                if (target.nationId != city.nationId) {
                    continue;
                }

                if (isFrontier(target) && target.agriculture + target.commerce >= 1500) {
                    mode = 1;
                } else {
                    if (isFrontier(target) || target.agriculture + target.commerce < 800) {
                        continue;
                    }
                    mode = 0;
                }

                order.kind = 12;
                order.from = city;
                order.to = target;
                return mode;
            }
        }

        return 0;
    }

    public final boolean tradeAtMarket(City city) {
        if ((city.publicOrder & 8) == 8) {
            if (city.agriculture < 100 && city.commerce > 500) {
                city.commerce -= 200;
                city.agriculture += 150;
                return true;
            } else if (city.commerce < 200 && city.agriculture > 500) {
                city.agriculture -= 200;
                // The market's rates: 200 food (commerce) buys 150 gold (agriculture), 200 gold
                // buys 266 food.
                city.commerce += 266;
                return true;
            }
        }
        return false;
    }

    public final boolean plotAgainstWeakest(City city) {
        byte i;
        City target = null;
        for (i = 0; i < 10; i++) {
            // Draws city ids 1..36, and after 10 misses scans them in order. A city is skipped if
            // it belongs to the same nation, or is led by its own nation with at most one hero.
            byte cityId = (byte) (Assets.digitOps.nextNonNegative() % 36 + 1);
            target = Assets.cities[cityId];
            if (target.nationId == city.nationId || (target.nationId == target.population && target.siegeDays <= 1)) {
                continue;
            }
            break;
        }

        if (i >= 10) {
            for (i = 1; i < 37; i++) {
                target = Assets.cities[i];
                if (target.nationId == city.nationId || (target.nationId == target.population && target.siegeDays <= 1)) {
                    continue;
                }
                break;
            }
        }

        if (i >= 37) {
            return false;
        }

        Hero weakest = target.garrison[0];
        byte lowest = weakest.strategy;
        byte loyalty;

        // Finds the target hero with the lowest strategy value.
        for (i = 1; i < target.siegeDays; i++) {
            loyalty = target.garrison[i].strategy;
            if (loyalty >= lowest) continue;
            weakest = target.garrison[i];
            lowest = weakest.strategy;
        }

        Hero agent = city.garrison[Assets.digitOps.nextNonNegative() % city.siegeDays];
        if (city.siegeDays < 10 && (lowest < 15 || (lowest < 35 && Assets.digitOps.nextNonNegative() % 2 > 0))) {
            transferHero(city, target, agent, weakest);
        } else {
            sowDiscord(agent, weakest);
        }

        return true;
    }

    // 把 to 城的武将逐个移入 from 城，最多到 10 人
    public final void moveUnits(int count) {
        for (int i = 0; i < count; i++) {
            // Moves heroes off the end of to's garrison and keeps both rebelCount sums matched.
            // Stops early at 10, from's capacity.
            order.to.siegeDays--;
            order.from.garrison[order.from.siegeDays] = order.to.garrison[order.to.siegeDays];
            short cost = order.from.garrison[order.from.siegeDays].cost;
            order.from.rebelCount += cost;
            order.to.rebelCount -= cost;
            order.to.garrison[order.to.siegeDays] = null;
            order.from.siegeDays++;
            if (order.from.siegeDays >= 10) {
                return;
            }
        }
    }

    public final void transferStocks(int mode) {
        int gold;
        int food;
        if (mode == 0) {
            gold = order.to.agriculture - 50;
            food = order.to.commerce - 50;
        } else {
            // Mode 0 leaves to with 50 of each resource. Otherwise both are split evenly, e.g. 100
            // and 300 leave to with 200.
            gold = order.to.agriculture - (order.from.agriculture + order.to.agriculture) / 2;
            food = order.to.commerce - (order.from.commerce + order.to.commerce) / 2;
        }

        if (gold > 0) {
            order.from.agriculture += gold;
            order.to.agriculture -= gold;
        }

        if (food >= 0) {
            order.from.commerce += food;
            order.to.commerce -= food;
        }
    }

    public final void randomAction(City target) {
        Hero idle = target.garrison[Assets.digitOps.nextNonNegative() % target.siegeDays];

        // Keeps rolling until it finds a stat below its cap. This never ends when all four are
        // capped; planTurn only lowers its threshold in that case.
        while(true) {
            byte task;
            if ((task = (byte)(Assets.digitOps.nextNonNegative() % 4)) == 0 && target.commerceFactor < 999) {
                improveCommerce(target, idle);
                return;
            }

            if (task == 1 && target.agricultureFactor < 999) {
                improveAgriculture(target, idle);
                return;
            }

            if (task == 2 && target.fortification < 990000) {
                fortify(target, idle);
                return;
            }

            if (task == 3 && target.defenseLevel < 99) {
                raiseDefense(target, idle);
                return;
            }
        }
    }

    public final void planTurn(Lord lord) {
        City target = lord.cities[Assets.digitOps.nextNonNegative() % lord.type];
        int threshold;
        if (target.agriculture >= 50 && (target.commerceFactor < 999 || target.agricultureFactor < 999 || target.fortification < 990000 || target.defenseLevel < 99)) {
            threshold = 350;
        } else {
            threshold = 150;
        }

        byte i;
        for (i = 0; i < 10; ++i) {
            int action;
            // The roll picks one job by range: below 10 the market, below 50 lure or discord,
            // below 150 recruit or search, below 350 (only when a stat can still grow) develop.
            // After 10 failed tries it falls back to recruitOrSearch.
            if ((action = Assets.digitOps.nextNonNegative() % threshold) < 10) {
                if (tradeAtMarket(target)) {
                    break;
                }
            } else if (action < 50) {
                if (plotAgainstWeakest(target)) {
                    break;
                }
            } else if (action < 150) {
                recruitOrSearch(target);
                break;
            } else if (action < 350) {
                randomAction(target);
                break;
            }
        }

        if (i == 10) {
            recruitOrSearch(target);
        }
    }

    public final void recruitOrSearch(City city) {
        Hero idle = city.garrison[Assets.digitOps.nextNonNegative() % city.siegeDays];
        if (city.siegeDays < 10 && city.spyLevel > 0) {
            recruitGeneral(city, idle, city.generals[Assets.digitOps.nextNonNegative() % city.spyLevel]);
        } else {
            searchCity(city, idle);
        }
    }
}
