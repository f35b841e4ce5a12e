/*
 * Plans and carries out the turns of a computer-run lord, sharing the inherited order object
 * between steps. Each plan method passes a random gate and scans the lord's cities and their
 * Assets route neighbours. On the first match it writes order.from, order.to or order.unit and a
 * kind code: 3 from findBestAttack, 2 planConscript, 1 planReinforce, 19 planHeal, 8 planReward,
 * 12 planSupply, and -1 when rollTier drops the plan. selectSquadUnits, moveToFront,
 * rebalanceUnits, moveUnits and transferStocks act on the cities already in order, so order must
 * be filled first. planTurn instead acts directly on one random city.
 */
package unnamed;

public final class Planner extends Strategy {
    public Planner(GameThread thread, GameController controller) {
        super(thread, controller);
    }

    public final int scoreTarget(City from, City to)
    {
        // Scaled food (from.food) caps usable strength, e.g. 900 gives 2000. Whichever of strength and
        // troops is smaller is compared against the target.
        int strength = from.food * 20 / 9;
        int score;
        if (strength >= from.troops) {
            score = from.troops - to.troops;
        } else {
            score = strength - to.troops;
        }

        // An unruled target (rulerId 0) loses 2500: troops 3000 and food 900 against 500 troops
        // gives 2000 - 500 = 1500, or -1000 when unruled, which findBestAttack still accepts.
        if (to.rulerId == 0) {
            score -= 2500;
        }

        return score;
    }

    /**
     * Checks each city with more than two heroes against each neighbour of another ruler. It keeps
     * the highest scoreTarget pair in order.from and order.to, the first found on ties. Any score
     * of -1000 or more beats the start value; with none, order is untouched and -1001 comes back.
     */
    public final int findBestAttack(Lord lord)
    {
        City from = null;
        City to = null;
        int best = -1001;
        boolean allied = false;
        byte i;
        // If any alliance record names this lord, cities of the player's ruler are not targeted.
        for(i = 0; i < AllianceRecord.count; i++) {
            if (Assets.allyRecords[i].lordIndex == lord.index) {
                allied = true;
                break;
            }
        }

        for(i = 0; i < lord.cityCount; i++) {
            City city;
            if ((city = lord.cities[i]).garrisonCount > 2) {
                Route neighbors = Assets.routeOf(city.cityId);

                for(byte j = 0; j < neighbors.count; j++) {
                    City target = Assets.cities[neighbors.cityIds[j]];
                    if (city.rulerId != target.rulerId && (!allied || target.rulerId != thread.playerCountry.rulerId)) {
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

    /**
     * Tier is the score's thousands, or -1 when negative, e.g. 2500 gives 2; higher tiers keep the
     * plan more often.
     */
    public final int rollTier(int score)
    {
        int tier;
        if (score < 0) {
            tier = -1;
        } else {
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

        // The plan survives only when the roll mod 250 is at most threshold: tier 2 keeps it on 51
        // of the 250 remainders, a negative score on 6, tier 4 and above on 81.
        if (Assets.rules.nextNonNegative() % 250 > threshold) {
            order.kind = -1;
        }

        return tier;
    }

    /**
     * Makes garrison[0] the city's governor by copying its heroId and name.
     */
    public final void setLeader(City target, Hero[] garrison, byte remaining)
    {
        target.governorId = garrison[0].heroId;
        target.governorName = garrison[0].name;
    }

    public final void moveToFront(Hero[] units, byte count)
    {
        for(int i = 0; i < count; ++i) {
            // Puts the hero whose heroId equals from.rulerId at the head of the squad, when one
            // is present.
            if (units[i].heroId == order.from.rulerId) {
                // The swap keeps every hero in the squad; the former front hero takes the ruler's
                // old slot.
                Hero temp = units[0];
                units[0] = units[i];
                units[i] = temp;
                break;
            }
        }
    }

    /**
     * Moves random heroes from order.from's garrison into out until their troops beat order.to's
     * by a random margin, and returns how many were taken; out and present assume at most 10
     * garrison slots.
     */
    public final byte selectSquadUnits(Hero[] out, int tier)
    {
        byte[] present = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        byte remaining = order.from.garrisonCount;
        int margin = -1 * order.to.troops;
        byte selectedCount = 0;
        int index = 0;
        // Examples: tier -1 gives modulus 2 and threshold -2000 or -1000; tier 1 gives modulus 4
        // and thresholds from -2000 up to 1000.
        tier += 3;
        // Roll lies in 0..tier+2, then is shifted by -2, so threshold runs from -2000 up to
        // tier*1000. Picking stops once the taken troops beat the target's troops by that
        // margin.
        int roll = Assets.rules.nextNonNegative() % tier;
        roll -= 2;
        int threshold = roll * 1000;

        // The last hero is never taken, so the source city keeps at least one.
        while(remaining > 1)
        {
            int seen = 0;
            // Chooses the target-th still-present slot. present marks taken slots with 0, so
            // the walk skips them and wraps back to index 0.
            int target = Assets.rules.nextNonNegative() % remaining + 1;

            // index is not reset between picks, so counting starts at the previous pick's slot:
            // present 1,0,1,1 with index 1 and target 2 stops at slot 3.
            while((seen += present[index]) != target)
            {
                ++index;
                if (index == order.from.garrisonCount) {
                    index = 0;
                }
            }

            out[selectedCount] = order.from.garrison[index];
            order.from.garrison[index] = null;
            margin += out[selectedCount].troops;
            ++selectedCount;
            present[index] = 0;
            --remaining;

            // margin starts at minus the target's troops, so threshold 0 against 1500 troops stops
            // once the picked heroes hold 1500 or more.
            if (margin >= threshold) {
                break;
            }
        }

        order.from.garrisonCount = remaining;
        // Runs after the removals to close the null gaps. If the governor left with the squad,
        // setLeader makes slot 0 the new one.
        compactGenerals(order.from.garrison, remaining);
        boolean governorStays = false;
        for(index = 0; index < remaining; ++index) {
            if (order.from.garrison[index].heroId == order.from.governorId) {
                governorStays = true;
            }
        }
        if (!governorStays) {
            setLeader(order.from, order.from.garrison, remaining);
        }

        moveToFront(out, selectedCount);
        return selectedCount;
    }

    /**
     * Runs on one roll in three. It picks the first city with under 1000 troops per hero, at least
     * 50 gold or some reserve troops, and a neighbour of another ruler, and records it as
     * order.from with kind 2; e.g. 3 heroes with 2500 troops qualify.
     */
    public final void planConscript(Lord lord)
    {
        if (Assets.rules.nextNonNegative() % 3 > 0) {
            return;
        }

        for (byte cityIndex = 0; cityIndex < lord.cityCount; cityIndex++) {
            City city = lord.cities[cityIndex];
            if (city.troops >= city.garrisonCount * 1000 || city.gold < 50 && city.reserveTroops <= 0) {
                continue;
            }

            Route neighbors = Assets.routeOf(city.cityId);
            for (byte index = 0; index < neighbors.count; index++) {
                City targetCity = Assets.cities[neighbors.cityIds[index]];
                if (targetCity.rulerId != city.rulerId) {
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
        // Spreads troops over heroes as 1000 each plus the remainder on the next one, e.g.
        // 2300 gives 1000, 1000, 300. The loop assumes troops/1000 stays below garrisonCount.
        for(i = 0; i < order.from.troops / 1000; ++i) {
            order.from.garrison[i].troops = 1000;
        }

        // The guard skips the remainder when troops fill every hero, e.g. 3000 over 3 heroes.
        if (i < order.from.garrisonCount) {
            order.from.garrison[i].troops = (short)(order.from.troops % 1000);
        }

        // The heroes after the remainder hold none, so the hero troops add up to the city's troops.
        for(++i; i < order.from.garrisonCount; ++i) {
            order.from.garrison[i].troops = 0;
        }
    }

    /**
     * Runs on one roll in three. For each city with fewer than six heroes and neighbours of both
     * its own and another ruler, it looks for an own-ruler neighbour able to give heroes. The
     * first one found sets kind 1, with the needy city as order.from and the donor as order.to,
     * and the hero count is returned; 0 means nothing was planned.
     */
    public final int planReinforce(Lord lord)
    {
        if (Assets.rules.nextNonNegative() % 3 > 0) {
            return 0;
        }

        for (byte i = 0; i < lord.cityCount; i++) {
            City city = lord.cities[i];
            byte[] sides = new byte[] { 0 };
            Route neighbors = Assets.routeOf(city.cityId);

            byte k;
            for (k = 0; k < neighbors.count; k++) {
                if (Assets.cities[neighbors.cityIds[k]].rulerId == city.rulerId) {
                    // Bit 1 marks an own-ruler neighbour and bit 2 a foreign one; the scan stops
                    // once both are seen.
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

            k = city.garrisonCount;
            int count;
            byte j;
            City targetCity;

            // With 2 heroes at home, a frontier donor with 6 gives (6-2)/2 = 2 and a rear donor
            // with 5 gives 4.
            if (k < 3) {
                for (j = 0; j < neighbors.count; j++) {
                    targetCity = Assets.cities[neighbors.cityIds[j]];
                    if (targetCity.rulerId == city.rulerId && targetCity.garrisonCount > 1) {
                        if (isFrontier(targetCity)) {
                            if (targetCity.garrisonCount < 4) continue;
                            // The return value is how many heroes to move. A frontier neighbour
                            // with at least 4 gives half the difference; a rear one gives all but
                            // one of its heroes.
                            count = (targetCity.garrisonCount - city.garrisonCount) / 2;
                        } else {
                            count = targetCity.garrisonCount - 1;
                        }
                        order.kind = 1;
                        order.from = city;
                        order.to = targetCity;
                        return count;
                    }
                }
            } else if (k < 6) {
                // With 3 to 5 heroes only rear donors with more than two heroes count, and they
                // keep two, e.g. 5 gives 3; a city with 6 or more heroes asks for none.
                for (j = 0; j < neighbors.count; j++) {
                    targetCity = Assets.cities[neighbors.cityIds[j]];
                    if (targetCity.rulerId == city.rulerId && targetCity.garrisonCount > 2 && !isFrontier(targetCity)) {
                        order.kind = 1;
                        order.from = city;
                        order.to = targetCity;
                        return targetCity.garrisonCount - 2;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Runs on one roll in three. In frontier cities with facility bit 4 and at least 100 gold, it
     * records the first hero more than 40 stamina under its maximum, e.g. 50 of 100, as order.unit
     * with kind 19.
     */
    public final void planHeal(Lord lord) {
        if (Assets.rules.nextNonNegative() % 3 > 0) {
            return;
        }

        for (byte i = 0; i < lord.cityCount; i++) {
            City city = lord.cities[i];
            if ((city.facilities & 4) != 4 || city.gold < 100 || !isFrontier(city)) {
                continue;
            }

            for (byte j = 0; j < city.garrisonCount; j++) {
                if (city.garrison[j].maxStamina - 40 > city.garrison[j].stamina) {
                    order.kind = 19;
                    order.from = city;
                    order.unit = city.garrison[j];
                    return;
                }
            }
        }
    }

    /**
     * Runs on one roll in five. In the first city holding 200 gold or any treasures that has a
     * hero with loyalty under 50, it records that hero as order.unit with kind 8.
     */
    public final void planReward(Lord lord) {
        if (Assets.rules.nextNonNegative() % 5 > 0) {
            return;
        }

        for (byte i = 0; i < lord.cityCount; i++) {
            City city = lord.cities[i];
            if (city.gold >= 200 || city.treasures != 0) {
                for (byte j = 0; j < city.garrisonCount; j++) {
                    if (city.garrison[j].loyalty < 50) {
                        order.kind = 8;
                        order.from = city;
                        order.unit = city.garrison[j];
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs on one roll in three. A frontier city whose gold plus food is under 400 is paired with
     * the first own-ruler neighbour that can spare stocks, recorded with kind 12 and the needy
     * city as order.from. The return is the mode for transferStocks, and is also 0 when nothing
     * was planned.
     */
    public final int planSupply(Lord lord) {
        byte mode = 0;
        if (Assets.rules.nextNonNegative() % 3 > 0) {
            return 0;
        }

        for (byte cityIndex = 0; cityIndex < lord.cityCount; cityIndex++) {
            City city = lord.cities[cityIndex];
            if (!isFrontier(city) || city.gold + city.food >= 400) {
                continue;
            }

            Route neighbors = Assets.routeOf(city.cityId);
            for (byte neighborIndex = 0; neighborIndex < neighbors.count; neighborIndex++) {
                City target = Assets.cities[neighbors.cityIds[neighborIndex]];
                // Stocks are only drawn from the lord's own cities.
                if (target.rulerId != city.rulerId) {
                    continue;
                }

                // A frontier neighbour needs 1500 combined and gives mode 1; a rear one needs 800
                // and gives mode 0; any other is passed over.
                if (isFrontier(target) && target.gold + target.food >= 1500) {
                    mode = 1;
                } else {
                    if (isFrontier(target) || target.gold + target.food < 800) {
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

    /**
     * Needs facility bit 8 and makes at most one trade, checking the gold shortage first; false
     * tells planTurn to roll again.
     */
    public final boolean tradeAtMarket(City city) {
        if ((city.facilities & 8) == 8) {
            if (city.gold < 100 && city.food > 500) {
                city.food -= 200;
                city.gold += 150;
                return true;
            } else if (city.food < 200 && city.gold > 500) {
                city.gold -= 200;
                // The market's rates: 200 food (city.food) buys 150 gold (city.gold), 200 gold
                // buys 266 food.
                city.food += 266;
                return true;
            }
        }
        return false;
    }

    /**
     * Tries ten random city ids from 1 to 36, then all of them in order, for a city under another
     * ruler that is not held by its ruler alone (ruler as governor with at most one hero). Returns
     * false when none exists.
     */
    public final boolean plotAgainstWeakest(City city) {
        byte i;
        City target = null;
        for (i = 0; i < 10; i++) {
            byte cityId = (byte) (Assets.rules.nextNonNegative() % 36 + 1);
            target = Assets.cities[cityId];
            if (target.rulerId == city.rulerId || (target.rulerId == target.governorId && target.garrisonCount <= 1)) {
                continue;
            }
            break;
        }

        if (i >= 10) {
            for (i = 1; i < 37; i++) {
                target = Assets.cities[i];
                if (target.rulerId == city.rulerId || (target.rulerId == target.governorId && target.garrisonCount <= 1)) {
                    continue;
                }
                break;
            }
        }

        if (i >= 37) {
            return false;
        }

        Hero weakest = target.garrison[0];
        byte lowest = weakest.loyalty;
        byte loyalty;

        // Finds the target hero with the lowest loyalty value.
        for (i = 1; i < target.garrisonCount; i++) {
            loyalty = target.garrison[i].loyalty;
            if (loyalty >= lowest) continue;
            weakest = target.garrison[i];
            lowest = weakest.loyalty;
        }

        Hero agent = city.garrison[Assets.rules.nextNonNegative() % city.garrisonCount];
        // With room for another hero, loyalty under 15 always leads to transferHero, and loyalty
        // under 35 does on half the rolls; otherwise sowDiscord gets the same two heroes.
        if (city.garrisonCount < 10 && (lowest < 15 || (lowest < 35 && Assets.rules.nextNonNegative() % 2 > 0))) {
            transferHero(city, target, agent, weakest);
        } else {
            sowDiscord(agent, weakest);
        }

        return true;
    }

    // 把 to 城的武将逐个移入 from 城，最多到 10 人
    public final void moveUnits(int count) {
        // As planReinforce records it, order.to is the donor and order.from the needy city.
        for (int i = 0; i < count; i++) {
            // Moves heroes off the end of to's garrison and keeps both troops sums matched.
            // Stops early at 10, from's capacity.
            order.to.garrisonCount--;
            order.from.garrison[order.from.garrisonCount] = order.to.garrison[order.to.garrisonCount];
            short cost = order.from.garrison[order.from.garrisonCount].troops;
            order.from.troops += cost;
            order.to.troops -= cost;
            order.to.garrison[order.to.garrisonCount] = null;
            order.from.garrisonCount++;
            if (order.from.garrisonCount >= 10) {
                return;
            }
        }
    }

    /**
     * Moves stocks from order.to into order.from. Mode 0 leaves order.to 50 of each; mode 1 splits
     * each evenly, e.g. gold 100 and 900 moves 400 and leaves 500 each.
     */
    public final void transferStocks(int mode) {
        int gold;
        int food;
        if (mode == 0) {
            gold = order.to.gold - 50;
            food = order.to.food - 50;
        } else {
            gold = order.to.gold - (order.from.gold + order.to.gold) / 2;
            food = order.to.food - (order.from.food + order.to.food) / 2;
        }

        // A negative amount, where order.to already holds less, moves nothing.
        if (gold > 0) {
            order.from.gold += gold;
            order.to.gold -= gold;
        }

        if (food >= 0) {
            order.from.food += food;
            order.to.food -= food;
        }
    }

    /**
     * Rolls a task from 0 to 3 until its checked stat is under its cap, then runs it with a random
     * hero of target. The loop ends only if one of the four checked stats is under its cap, which
     * planTurn's 350 threshold requires.
     */
    public final void randomAction(City target) {
        Hero idle = target.garrison[Assets.rules.nextNonNegative() % target.garrisonCount];

        while(true) {
            byte task;
            if ((task = (byte)(Assets.rules.nextNonNegative() % 4)) == 0 && target.agriculture < 999) {
                improveCommerce(target, idle);
                return;
            }

            if (task == 1 && target.commerce < 999) {
                improveAgriculture(target, idle);
                return;
            }

            if (task == 2 && target.population < 990000) {
                fortify(target, idle);
                return;
            }

            if (task == 3 && target.disasterResistance < 99) {
                raiseDefense(target, idle);
                return;
            }
        }
    }

    public final void planTurn(Lord lord) {
        City target = lord.cities[Assets.rules.nextNonNegative() % lord.cityCount];
        int threshold;
        // The develop range is only reachable at 350: with threshold 150, e.g. under 50 gold,
        // rolls stay below 150.
        if (target.gold >= 50 && (target.agriculture < 999 || target.commerce < 999 || target.population < 990000 || target.disasterResistance < 99)) {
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
            if ((action = Assets.rules.nextNonNegative() % threshold) < 10) {
                // Market and plot end the tries only when they acted; recruit and develop always
                // end them.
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

    /**
     * Uses a random hero of city; with fewer than 10 heroes and entries in city.generals it
     * recruits a random one of those, else it searches.
     */
    public final void recruitOrSearch(City city) {
        Hero idle = city.garrison[Assets.rules.nextNonNegative() % city.garrisonCount];
        if (city.garrisonCount < 10 && city.generalCount > 0) {
            recruitGeneral(city, idle, city.generals[Assets.rules.nextNonNegative() % city.generalCount]);
        } else {
            searchCity(city, idle);
        }
    }
}
