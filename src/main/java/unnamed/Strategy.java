package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Base of the AI (Planner): takeTurn drives one AI lord's turn over the planners, and the act
 * methods carry out a plan the way the player's twin command in GameController does, without its
 * result screen. Runs on the GameThread inside its synchronized runTurns, so thread.wait() is
 * legal here; the event screens and the war map wake the thread through thread.wake().
 */
public abstract class Strategy {
    public GameThread thread;
    public GameController controller;
    /** The plan the planners fill in; kind 0 = none, -1 = dropped. */
    public Order order;

    public Strategy(GameThread thread, GameController controller) {
        this.thread = thread;
        this.controller = controller;
        this.order = new Order();
    } //Strategy

    // the planners, written in Planner
    public abstract int findBestAttack(Lord lord);
    public abstract int rollTier(int score);
    public abstract byte selectSquadUnits(Hero[] out, int tier);
    public abstract void planConscript(Lord lord);
    public abstract void rebalanceUnits();
    public abstract int planReinforce(Lord lord);
    public abstract void moveUnits(int count);
    public abstract void planHeal(Lord lord);
    public abstract void planReward(Lord lord);
    public abstract int planSupply(Lord lord);
    public abstract void transferStocks(int mode);
    public abstract void planTurn(Lord lord);

    /**
     * One AI lord's turn: as many actions as the player would get (city count clamped to 3..8).
     * Each action tries the planners in turn and carries out the first plan made; with no plan,
     * planTurn does a small job in a random city. War is weighed once a turn, on the first action.
     */
    public final void takeTurn(Lord lord) {
        // The count is taken once, so cities won or lost during the turn don't change it.
        byte actions = this.controller.commandCount(lord);

        for (byte action = 0; action < actions; ++action) {
            // A lord that lost its last city, or a game that is over or being left, stops here.
            if (lord.index <= 0 || lord.cityCount <= 0 || this.thread.aborted || this.thread.stopped || this.thread.resuming) {
                break;
            }

            this.clearOrder();
            if (action == 0) {
                int tier = this.rollTier(this.findBestAttack(lord));
                if (this.order.kind == 3) {
                    this.wageWar(lord, tier);
                    continue;
                }
            }

            // Cleared again so planConscript starts from an empty order when no war was chosen.
            this.clearOrder();
            this.planConscript(lord);
            if (this.order.kind == 2) {
                this.conscript(this.order.from);
                continue;
            }

            // The returned unit count is used only when planReinforce set kind 1.
            int count = this.planReinforce(lord);
            if (this.order.kind == 1) {
                this.moveUnits(count);
                this.keepGovernor(this.order.to);
                continue;
            }

            this.planHeal(lord);
            if (this.order.kind == 19) {
                this.healHero(this.order.from, this.order.unit);
                continue;
            }

            this.planReward(lord);
            if (this.order.kind == 8) {
                this.rewardHero(this.order.from, this.order.unit);
                continue;
            }

            int mode = this.planSupply(lord);
            if (this.order.kind == 12) {
                this.transferStocks(mode);
                continue;
            }

            this.planTurn(lord);
        }

        // Leaves no plan behind after the lord's turn ends.
        this.clearOrder();
        if (Assets.mapCanvas != null) {
            Assets.mapCanvas.repaint();
        }
    } //takeTurn

    public final void clearOrder() {
        this.order.kind = 0;
        this.order.from = null;
        this.order.to = null;
        this.order.unit = null;
    }

    /**
     * True when the city borders a city of another nation (or an unowned one), i.e. a front city.
     * Planner moves heroes and stocks from rear cities into front cities and heals at the front.
     */
    public final boolean isFrontier(City city) {
        Route neighbors = Assets.routeOf(city.cityId);
        for (byte i = 0; i < neighbors.count; ++i) {
            if (Assets.cities[neighbors.cityIds[i]].rulerId != city.rulerId) {
                return true;
            }
        }
        return false;
    } //isFrontier

    /**
     * Moves the non-null entries to the front, in order, and clears the rest, so that the first
     * count slots are the heroes still there.
     */
    public final void compactGenerals(Hero[] heroes, byte count) {
        // Example: [A, null, B] becomes [A, B, null]. The count argument is not read.
        byte kept = 0;
        for (byte i = 0; i < heroes.length; ++i) {
            if (heroes[i] != null) {
                heroes[kept++] = heroes[i];
            }
        }
        while (kept < heroes.length) {
            heroes[kept++] = null;
        }
    } //compactGenerals

    /**
     * AI 招揽 (lure), as GameController.lureGeneral: agent of own tries to win victim over from
     * target. An emptied city drops out of its lord's list; a lord with no city left is out.
     */
    public final void transferHero(City own, City target, Hero agent, Hero victim) {
        // 10 is the garrison capacity. The lure roll is made only when own has room.
        if (own.garrisonCount >= 10 || !Assets.rules.tryLure(agent, victim)) {
            return;
        }

        byte i = 0;
        while (i < target.garrisonCount && target.garrison[i].heroId != victim.heroId) {
            ++i;
        }
        // The roll has already been made, but a victim not in target's garrison changes nothing.
        if (i >= target.garrisonCount) {
            return;
        }

        // Later entries shift down one place so the garrison stays contiguous.
        --target.garrisonCount;
        for (byte j = i; j < target.garrisonCount; ++j) {
            target.garrison[j] = target.garrison[j + 1];
        }
        target.garrison[target.garrisonCount] = null;
        own.garrison[own.garrisonCount] = victim;
        ++own.garrisonCount;
        target.troops -= victim.troops;
        own.troops += victim.troops;

        if (target.garrisonCount == 0) {
            // dropCity runs before rulerId is cleared, because lordOf looks the lord up by that
            // id.
            this.dropCity(this.lordOf(target.rulerId), target);
            target.rulerId = 0;
            target.rulerName = null;
            target.governorId = 0;
            target.governorName = null;
            target.troops = 0;
        } else {
            this.keepGovernor(target);
        }
    } //transferHero

    /**
     * AI 离间 (sow discord), as GameController.reduceLoyalty: lowers victim's loyalty by the
     * rollLoyaltyLoss roll, floored at 0.
     */
    public final void sowDiscord(Hero agent, Hero victim) {
        int loss = Assets.rules.rollLoyaltyLoss(agent, victim);
        if (loss != 0) {
            victim.loyalty -= (byte) loss;
            if (victim.loyalty < 0) {
                victim.loyalty = 0;
            }
        }
    } //sowDiscord

    /** AI 开垦, as GameController.investFarm (agriculture, cap 999). */
    public final void improveCommerce(City city, Hero hero) {
        short amount = this.goldFor(city, Assets.rules.rollSpeed(hero));
        // With no gold, nothing is spent and growthFactor does not rise.
        if (amount <= 0) {
            return;
        }
        city.gold -= amount;
        city.agriculture += Assets.rules.rollDamageRange(hero, amount);
        if (city.agriculture > 999) {
            city.agriculture = 999;
        }
        // growthFactor rises by one per job, up to 99.
        if (city.growthFactor < 99) {
            ++city.growthFactor;
        }
    } //improveCommerce

    /** AI 劝商, as GameController.investCommerce (commerce, cap 999). */
    public final void improveAgriculture(City city, Hero hero) {
        short amount = this.goldFor(city, Assets.rules.rollSpeed(hero));
        if (amount <= 0) {
            return;
        }
        city.gold -= amount;
        city.commerce += Assets.rules.rollDamageRange(hero, amount);
        if (city.commerce > 999) {
            city.commerce = 999;
        }
        if (city.growthFactor < 99) {
            ++city.growthFactor;
        }
    } //improveAgriculture

    /** AI 巡查, as GameController.investPatrol (population, cap 990000). */
    public final void fortify(City city, Hero hero) {
        short amount = this.goldFor(city, Assets.rules.rollSpeed(hero));
        // rollIncome divides by (intelligence*amount/100 - limit), which is 0 for tiny amounts.
        if (amount < 10) {
            return;
        }
        city.gold -= amount;
        city.population += Assets.rules.rollIncome(hero, amount);
        if (city.population > 990000) {
            city.population = 990000;
        }
        if (city.growthFactor < 99) {
            ++city.growthFactor;
        }
    } //fortify

    /** AI 治水, as GameController.investFloodControl (disasterResistance, cap 99). */
    public final void raiseDefense(City city, Hero hero) {
        short amount = this.goldFor(city, Assets.rules.rollDefense(hero));
        if (amount <= 0) {
            return;
        }
        city.gold -= amount;
        city.disasterResistance += Assets.rules.rollCasualties(hero, amount);
        // A result below 0 is handled like one above 99 and set to the cap.
        if (city.disasterResistance > 99 || city.disasterResistance < 0) {
            city.disasterResistance = 99;
        }
    } //raiseDefense

    /** The amount a development job spends: the hero's roll, limited to the city's gold. */
    public final short goldFor(City city, int wanted) {
        if (wanted > city.gold) {
            wanted = city.gold;
        }
        // Example: a roll of 300 in a city with 120 gold spends 120.
        return (short) wanted;
    }

    /**
     * AI 登用 (recruit), as GameController.recruitGeneral: agent tries to win over a free
     * general found in the city.
     */
    public final void recruitGeneral(City city, Hero agent, Hero free) {
        // generalCount counts the free generals listed in the city, and with none there is nothing
        // to recruit.
        if (city.garrisonCount >= 10 || city.generalCount <= 0) {
            return;
        }
        if (Assets.rules.rollSuccess(agent, free)) {
            city.garrison[city.garrisonCount] = free;
            ++city.garrisonCount;
            city.troops += free.troops;
            // withoutGeneral returns the new list, and the count is lowered separately to match
            // it.
            city.generals = Assets.withoutGeneral(city.generals, city.generalCount, free);
            --city.generalCount;
        }
    } //recruitGeneral

    /** AI 搜索 (search): SearchResultCanvas.applyFound without showing the screen. */
    public final void searchCity(City city, Hero hero) {
        SearchResultCanvas search = new SearchResultCanvas(this.controller);
        search.bind(hero, city);
        search.applyFound();
    } //searchCity

    /**
     * AI 征兵 (kind 2), as TroopCanvas: buy troops into the reserve with up to half the gold
     * (5 troops a gold), then put the reserve into the garrison, at most 1000 a hero.
     */
    public final void conscript(City city) {
        // Example: 3 heroes holding 2200 troops leave a room of 800. With a reserve of 300, buy is
        // 500. With 150 gold, buy is limited to 150/2*5 = 375.
        int room = city.garrisonCount * 1000 - city.troops;
        if (room <= 0) {
            return;
        }

        int buy = room - city.reserveTroops;
        // The gold is halved first, so 151 gold also gives 375.
        if (buy > city.gold / 2 * 5) {
            buy = city.gold / 2 * 5;
        }
        // The reserve never exceeds 9900.
        if (buy + city.reserveTroops > 9900) {
            buy = 9900 - city.reserveTroops;
        }
        if (buy > 0) {
            Assets.rules.applyReward((short) buy, city);
        }

        // Only as much of the reserve as fits in the room moves into the city troops.
        int take = city.reserveTroops < room ? city.reserveTroops : room;
        if (take <= 0) {
            return;
        }
        city.reserveTroops -= take;
        city.troops += take;
        this.rebalanceUnits();
    } //conscript

    /** AI 医馆 (kind 19), as GameController.healGeneral: 50 gold. */
    public final void healHero(City city, Hero hero) {
        if (city.gold < 50) {
            return;
        }
        hero.stamina += (byte) Assets.rules.rollInitialMorale();
        // A sum that falls below 0 is also reset to maxStamina.
        if (hero.stamina > hero.maxStamina || hero.stamina < 0) {
            hero.stamina = hero.maxStamina;
        }
        city.gold -= 50;
    } //healHero

    /**
     * AI 奖赏 (kind 8), as GameController.rewardGeneral: 100 gold, or a treasure (amount 200) when gold
     * is short.
     */
    public final void rewardHero(City city, Hero hero) {
        short amount;
        // Gold is used only with 200 or more, though the reward costs 100. Below that, a treasure
        // is spent and counts as amount 200.
        if (city.gold >= 200) {
            amount = 100;
        } else if (city.treasures > 0) {
            amount = 200;
        } else {
            return;
        }
        hero.loyalty += Assets.rules.rollRewardGain(amount);
        // A result below 0 is also set to 99.
        if (hero.loyalty > 99 || hero.loyalty < 0) {
            hero.loyalty = 99;
        }
        if (amount == 200) {
            --city.treasures;
        } else {
            city.gold -= amount;
        }
    } //rewardHero

    /**
     * AI 战争 (kind 3, order.from -> order.to). The squad leaves with half the city's gold and
     * food. An empty city is taken at once (event 2); the player's city opens the war map with
     * the player defending (event 3, FormationTask); another lord's city is fought out here
     * (event 1, then 4 taken or 5 failed).
     */
    public final void wageWar(Lord lord, int tier) {
        City from = this.order.from;
        City to = this.order.to;
        Hero[] squad = new Hero[10];
        byte count = this.selectSquadUnits(squad, tier);
        if (count <= 0) {
            return;
        }

        for (byte i = 0; i < count; ++i) {
            from.troops -= squad[i].troops;
        }
        // Clamped in case the city total was below the sum of the squad's troops.
        if (from.troops < 0) {
            from.troops = 0;
        }
        // Integer halving: with 7 gold the squad carries 3 and the city keeps 4.
        short gold = (short) (from.gold / 2);
        short food = (short) (from.food / 2);
        from.gold -= gold;
        from.food -= food;

        // rulerId 0 marks an unowned city.
        if (to.rulerId == 0) {
            this.occupy(lord, to, squad, count, gold, food);
            this.showEvent((byte) 2, from, to);
        } else if (to.rulerId == this.thread.playerCountry.rulerId) {
            // The event screen is shown and dismissed before the war map starts.
            this.showEvent((byte) 3, from, to);
            this.defendCity(lord, from, to, squad, count, gold, food);
        } else {
            this.showEvent((byte) 1, from, to);
            this.fightOut(lord, from, to, squad, count, gold, food);
        }
    } //wageWar

    /**
     * The player defends: the war map runs on the FormationTask's thread, which wakes this one at
     * the end. Afterwards the map grid is cleared, a lost ruler is replaced on either side, and a
     * player left without cities ends the game.
     */
    public final void defendCity(Lord lord, City from, City to, Hero[] squad, byte count, short gold, short food) {
        // Saved first, because replaceRuler needs the old ruler id after selectCommander has
        // changed lord.rulerId.
        short attackerRuler = lord.rulerId;
        this.controller.battleOutcome = 0;
        FormationTask war = new FormationTask(this.thread.game, this.thread, lord.rulerId, from, to, squad, count, gold, food);
        war.start();
        try {
            // Blocks until the FormationTask wakes this thread. Any exception is ignored and the
            // aftermath runs anyway.
            this.thread.wait();
        } catch (Exception e) {
        }

        if (Assets.terrain != null) {
            for (byte x = 0; x < 32; ++x) {
                for (byte y = 0; y < 19; ++y) {
                    // Keeps only the low four bits of every cell in the 32 x 19 grid. For example,
                    // 0x35 becomes 0x05.
                    Assets.terrain[y][x] &= 0xf;
                }
            }
        }
        System.gc();
        this.controller.battleOutcome = 0;
        Display.getDisplay(this.thread.game).setCurrent(Assets.mapCanvas);
        Assets.mapCanvas.setSelectedCity((City) null);
        Assets.mapCanvas.repaint();

        Lord player = this.thread.playerCountry;
        if (player.cityCount <= 0) {
            // the player's last city fell: playTurn shows the defeat ending
            player.index = 0;
            // aborted makes takeTurn's action loop stop at its next check.
            this.thread.aborted = true;
            return;
        }
        if (!this.rulerPresent(player)) {
            this.chooseSuccessor(player);
        }
        // The attacker's ruler is replaced only if the attacker still has cities.
        if (lord.cityCount > 0 && !this.rulerPresent(lord)) {
            this.replaceRuler(lord, attackerRuler);
        }
    } //defendCity

    /**
     * AI against AI, fought out at once: each side's power is its troops, weighted by attack, plus
     * HP, times a roll of 75..125 %; the defender gets a fifth more. The winner loses up to half
     * its troops, the loser half to four fifths.
     */
    public final void fightOut(Lord lord, City from, City to, Hero[] squad, byte count, short gold, short food) {
        Lord defender = this.lordOf(to.rulerId);
        // Saved before dropCity, because the defender may be out afterwards and replaceRuler needs
        // the old id.
        short defenderRuler = defender.rulerId;
        // Example: power 2000 with a roll of 100 gives attack 2000. Power 2000 with a roll of 75
        // gives 1500, and the defender's fifth makes 1800. The winner then loses 1800*50/2000 = 45
        // %.
        int attack = this.armyPower(squad, count) * (75 + Assets.rules.nextNonNegative() % 51) / 100;
        int defense = this.armyPower(to.garrison, to.garrisonCount) * (75 + Assets.rules.nextNonNegative() % 51) / 100 * 6 / 5;

        if (attack > defense) {
            this.applyLosses(squad, count, defense * 50 / (attack > 0 ? attack : 1));
            this.applyLosses(to.garrison, to.garrisonCount, 50 + Assets.rules.nextNonNegative() % 31);

            // Defenders flee to a neighbouring city of their nation with room; the first one to
            // flee takes the city's stocks along. The rest are captured and change sides.
            Route neighbors = Assets.routeOf(to.cityId);
            City refuge = null;
            for (byte j = 0; j < neighbors.count; ++j) {
                City c = Assets.cities[neighbors.cityIds[j]];
                if (c != to && c.rulerId == to.rulerId && c.garrisonCount < 10) {
                    refuge = c;
                    break;
                }
            }

            boolean fled = false;
            for (byte i = 0; i < to.garrisonCount; ++i) {
                Hero h = to.garrison[i];
                // With a refuge, the defending ruler always flees and each other hero flees with a
                // 2-in-3 chance.
                if (refuge != null && refuge.garrisonCount < 10 && (h.heroId == defenderRuler || Assets.rules.nextNonNegative() % 3 > 0)) {
                    refuge.garrison[refuge.garrisonCount++] = h;
                    refuge.troops += h.troops;
                    if (!fled) {
                        fled = true;
                        refuge.gold = this.capped(refuge.gold + to.gold);
                        refuge.food = this.capped(refuge.food + to.food);
                        to.gold = 0;
                        to.food = 0;
                    }
                } else {
                    Assets.rules.adjustLoyalty(h);
                    // Captured heroes fill the squad up to 10, and any beyond that go to the
                    // city's officer list.
                    if (count < 10) {
                        squad[count++] = h;
                    } else {
                        to.officers = Assets.appendHero(to.officers, to.officerCount, h);
                        ++to.officerCount;
                    }
                }
                // Every slot is cleared here, and occupy then sets the garrison and garrisonCount
                // anew.
                to.garrison[i] = null;
            }

            // The city leaves the defender's list before occupy adds it to the attacker's.
            this.dropCity(defender, to);
            this.occupy(lord, to, squad, count, gold, food);
            this.showEvent((byte) 4, from, to);

            if (defender.cityCount <= 0) {
                Assets.mapCanvas.showPowerDestroyed(defenderRuler);
                this.waitOnMap();
            } else if (!this.rulerPresent(defender)) {
                this.replaceRuler(defender, defenderRuler);
            }
        } else {
            this.applyLosses(to.garrison, to.garrisonCount, attack * 50 / (defense > 0 ? defense : 1));
            this.applyLosses(squad, count, 50 + Assets.rules.nextNonNegative() % 31);
            // Recounted from the heroes, since applyLosses changes only each hero's troops.
            to.troops = 0;
            for (byte i = 0; i < to.garrisonCount; ++i) {
                to.troops += to.garrison[i].troops;
            }
            // the beaten squad goes home; its supplies are left to the defenders
            for (byte i = 0; i < count && from.garrisonCount < 10; ++i) {
                from.garrison[from.garrisonCount++] = squad[i];
                from.troops += squad[i].troops;
            }
            to.gold = this.capped(to.gold + gold);
            to.food = this.capped(to.food + food);
            this.showEvent((byte) 5, from, to);
        }
    } //fightOut

    public final int armyPower(Hero[] army, byte count) {
        int power = 0;
        for (byte i = 0; i < count; ++i) {
            // Example: 1000 troops, attack 50 and stamina 40 give 1500 + 400 = 1900.
            power += army[i].troops * (100 + army[i].attack) / 100 + army[i].stamina * 10;
        }
        return power;
    }

    /** Every hero of the army loses percent of his troops (at most 100) and a little HP. */
    public final void applyLosses(Hero[] army, byte count, int percent) {
        if (percent > 100) {
            percent = 100;
        }
        for (byte i = 0; i < count; ++i) {
            // Example: 800 troops at 45 % lose 360.
            army[i].troops -= (short) (army[i].troops * percent / 100);
            army[i].stamina -= (byte) (Assets.rules.nextNonNegative() % 10);
            // HP never drops below 1 here, so no hero dies in this fight.
            if (army[i].stamina < 1) {
                army[i].stamina = 1;
            }
        }
    }

    public final short capped(int value) {
        // Only the upper bound is applied, so negative values pass through.
        return (short) (value > 9999 ? 9999 : value);
    }

    /**
     * The lord takes the city with the squad, as the empty-city branch of
     * GameController.startBattle: the squad leader becomes governor, the carried gold and food are
     * added.
     */
    public final void occupy(Lord lord, City city, Hero[] squad, byte count, short gold, short food) {
        // Expects room in lord.cities and a non-null squad[0]. wageWar only calls this with count
        // of at least 1.
        lord.cities[lord.cityCount] = city;
        ++lord.cityCount;
        city.rulerId = lord.rulerId;
        city.rulerName = lord.name;
        city.governorId = squad[0].heroId;
        city.governorName = squad[0].name;
        city.garrisonCount = count;
        city.troops = 0;
        // All 10 slots are rewritten, which clears any leftovers beyond count.
        for (byte i = 0; i < 10; ++i) {
            city.garrison[i] = i < count ? squad[i] : null;
            if (i < count) {
                city.troops += squad[i].troops;
            }
        }
        city.gold = this.capped(city.gold + gold);
        city.food = this.capped(city.food + food);
    } //occupy

    /**
     * The living lord whose ruler is heroId rulerId. Unlike BattleRules.findIndexById it skips
     * lords that are out (index 0), whose old ruler may since lead another lord.
     */
    public final Lord lordOf(short rulerId) {
        for (byte i = 1; i < 8; ++i) {
            if (Assets.lords[i].index > 0 && Assets.lords[i].rulerId == rulerId) {
                return Assets.lords[i];
            }
        }
        // Falls back to findIndexById when no living lord has this ruler.
        return Assets.lords[Assets.rules.findIndexById(rulerId)];
    }

    /** Removes the city from the lord's list; a lord left without cities is out of the game. */
    public final void dropCity(Lord lord, City city) {
        byte i = 0;
        while (i < lord.cityCount && lord.cities[i] != city) {
            ++i;
        }
        // A city that is not in the list changes nothing.
        if (i >= lord.cityCount) {
            return;
        }
        --lord.cityCount;
        for (byte j = i; j < lord.cityCount; ++j) {
            lord.cities[j] = lord.cities[j + 1];
        }
        lord.cities[lord.cityCount] = null;
        if (lord.cityCount == 0) {
            lord.index = 0;
        }
    } //dropCity

    /** A city whose governor has left gets the first hero of its garrison as governor. */
    public final void keepGovernor(City city) {
        if (city == null || city.garrisonCount <= 0) {
            return;
        }
        for (byte i = 0; i < city.garrisonCount; ++i) {
            if (city.garrison[i].heroId == city.governorId) {
                return;
            }
        }
        // Example: garrison [B, C] with governor A, who has left, gives governor B.
        city.governorId = city.garrison[0].heroId;
        city.governorName = city.garrison[0].name;
    }

    /** True when the lord's ruler is still in the garrison of one of its cities. */
    public final boolean rulerPresent(Lord lord) {
        for (byte i = 0; i < lord.cityCount; ++i) {
            City city = lord.cities[i];
            for (byte j = 0; j < city.garrisonCount; ++j) {
                if (city.garrison[j].heroId == lord.rulerId) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An AI lord whose ruler was lost picks the next one (BattleRules.selectCommander). */
    public final void replaceRuler(Lord lord, short oldRuler) {
        Assets.rules.selectCommander(lord.index);
        // lord.rulerId is read after selectCommander, so it names the new ruler.
        Assets.mapCanvas.showSuccession(oldRuler, lord.rulerId);
        this.waitOnMap();
    }

    /**
     * The player lost the ruler while defending: map mode 112 picks one of his cities, team
     * phase 112 a hero in it, who becomes the new ruler ("新君主继任").
     */
    public final void chooseSuccessor(Lord player) {
        // Saved because setLeader replaces player.rulerId, and both the city check and
        // showSuccession need the old id.
        short oldRuler = player.rulerId;
        Hero chosen = null;
        City seat = null;
        Display display = Display.getDisplay(this.thread.game);
        Assets.mapCanvas.showRulerDeath(player);

        while (chosen == null) {
            Assets.mapCanvas.setMode((byte) 112);
            display.setCurrent(Assets.mapCanvas);
            Assets.mapCanvas.repaint();
            try {
                this.thread.wait();
            } catch (Exception e) {
            }

            seat = Assets.mapCanvas.targetCity;
            // Only a city still ruled by the old ruler that has a garrison is accepted. Otherwise
            // the map is shown again.
            if (seat == null || seat.rulerId != oldRuler || seat.garrisonCount <= 0) {
                continue;
            }
            // TeamSelectCanvas cancels phase 112 through onGeneralChosen(null, 2), which
            // dispatches step 8 of the current action: row 3 has one (the map), row 0 has not.
            this.controller.actionId = 3;
            Assets.teamCanvas.resetSelection();
            Assets.teamCanvas.setTeams(seat, seat);
            Assets.teamCanvas.chosen = null;
            Assets.teamCanvas.setPhase((byte) 112);
            display.setCurrent(Assets.teamCanvas);
            try {
                this.thread.wait();
            } catch (Exception e) {
            }
            // A null choice, such as after a cancel, repeats the loop from the map.
            chosen = Assets.teamCanvas.chosen;
        }

        // Resets the controller state that was used for the team screen.
        this.controller.actionId = 0;
        this.controller.step = 0;
        for (byte i = 0; i < seat.garrisonCount; ++i) {
            // Clears the picked flags that team selection set in the chosen city.
            seat.garrison[i].picked = false;
        }
        Assets.teamCanvas.chosen = new Hero();
        Assets.rules.setLeader(player, seat, chosen);
        Assets.mapCanvas.setMode((byte) 0);
        // player.rulerId now names the successor chosen by setLeader.
        Assets.mapCanvas.showSuccession(oldRuler, player.rulerId);
        display.setCurrent(Assets.mapCanvas);
        this.waitOnMap();
    } //chooseSuccessor

    /** Shows a map alert (set just before) and waits for the key that dismisses it. */
    public final void waitOnMap() {
        Display.getDisplay(this.thread.game).setCurrent(Assets.mapCanvas);
        Assets.mapCanvas.repaint();
        try {
            this.thread.wait();
        } catch (Exception e) {
        }
        Assets.mapCanvas.repaint();
    }

    /** Shows EventCanvas type 1..5 for own -> target and waits until it wakes the thread. */
    public final void showEvent(byte type, City own, City target) {
        EventCanvas event = new EventCanvas(type, this.thread, own, target);
        Display.getDisplay(this.thread.game).setCurrent(event);
        try {
            this.thread.wait();
        } catch (Exception e) {
        }
        Display.getDisplay(this.thread.game).setCurrent(Assets.mapCanvas);
        Assets.mapCanvas.repaint();
    } //showEvent
} //class Strategy
