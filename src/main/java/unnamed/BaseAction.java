package unnamed;

import javax.microedition.lcdui.Display;

import evsaria.Evsaria;

/**
 * One war on the war map (30 days at most), run on its own thread. The player's units are heroes
 * (bit 0x40 on their cell), the AI's are enemies (bit 0x80). BattleScreen draws it and feeds the
 * player's commands into it; BattleController plays the AI side. MarchAction is the war the
 * player starts (playerDefends false: the player attacks city), FormationTask the war an AI lord
 * starts against a city of the player (playerDefends true: the player defends).
 * Unit states: 0 on the map, 1 withdrew to a city, 2 captured, 3 killed, above 3 on the map with a
 * flag (confused: the unit loses its next turn and may not use tactics).
 */
public abstract class BaseAction extends Thread {
    public Evsaria evsaria;
    public GameController controller;
    public BattleScreen screen;
    public BattleController ai;

    public City city;// 被攻打的城市
    public City retreatOrigin;// 撤退时以它的邻城为候选
    public short attackerNationId;// 进攻方势力
    public short nationId;// 防守方势力

    public Hero[] heroes;// 我方武将
    public ByteRecord[] unitPositions;
    public byte[] unitStates;
    public byte unitCount;

    public Hero[] enemies;// 敌方武将
    public ByteRecord[] enemyPositions;
    public byte[] enemyStates;
    public byte enemyCount;

    public short defenderGold, defenderFood;// 防守方的金、粮
    public short attackerGold, attackerFood;// 进攻方带来的金、粮

    public boolean playerDefends;// 我方防守
    public boolean playerWon;// 我方获胜
    public boolean retreated;// 敌方溃退

    public byte dirX = 1, dirY = 1;// 布阵展开方向
    public byte directionIndex = 1, verticalIndex = 1;// 敌军方位 (左右/上下)

    public byte playerMobility, enemyMobility;
    public short playerGold, playerFood, enemyGold, enemyFood;

    public byte nextState;// 村庄返回的弹窗
    public byte day;
    public boolean playerTurn;
    public String message = "";
    public byte tileType;// 进入的村庄类型
    public byte candidateCount;
    public byte[] candidateIds = new byte[16];

    public AttackScene attackScene;
    public FieldBattleCanvas battleResult;

    /** The outcome is known: the war loop acts no more and waits for finishCommand. */
    private boolean decided;
    /** finishCommand has run (a popup may still be showing before finish). */
    private boolean concluded;
    /** resolveTurn is moving the heroes: assignHero leaves the war map alone. */
    private boolean settled;
    /** finish has run. */
    private boolean over;
    /**
     * Set by applyCommand, read by resolveTactic.
     */
    private byte lastTactic;

    /** Mobility cost of each tactic, in UiText.tacticNames order. */
    private static final byte[] TACTIC_COSTS = {3, 3, 2, 4, 4, 4, 5, 5, 6, 5, 6, 8, 7, 6, 7, 8};
    /** Reach of each tactic in cells (both axes). */
    private static final byte[] TACTIC_RANGES = {4, 3, 5, 1, 3, 4, 1, 2, 5, 3, 3, 0, 4, 3, 4, 5};
    /** Strength of each tactic (upper limit for rollCasualties, in tens of troops). */
    private static final byte[] TACTIC_POWERS = {30, 20, 0, 25, 20, 25, 35, 30, 15, 30, 40, 0, 45, 30, 0, 0};

    public BaseAction() {
    }

    public abstract void placeUnits();

    public abstract void resolveTurn(boolean playerLost);

    public abstract void refreshView();

    public abstract void endTurn();

    public abstract boolean isBlocked(byte index);

    /** The war loop: set up the map, then player turn, AI turn and day change until decided. */
    public final void run() {
        synchronized (this) {
            Assets.rules.loadWarMap(city.cityId);
            placeUnits();
            retreatOrigin = city;
            // The attacker fights with what he brought, the defender with the city's stock.
            if (playerDefends) {
                playerGold = defenderGold;
                playerFood = defenderFood;
                enemyGold = attackerGold;
                enemyFood = attackerFood;
            } else {
                playerGold = attackerGold;
                playerFood = attackerFood;
                enemyGold = defenderGold;
                enemyFood = defenderFood;
            }
            day = 1;
            // A city without a garrison has no one to roll for: checkOutcome then ends the war at once.
            playerMobility = (byte) (unitCount > 0 ? Assets.rules.rollActionPoints(heroes[0]) : 0);
            enemyMobility = (byte) (enemyCount > 0 ? Assets.rules.rollActionPoints(enemies[0]) : 0);
            playerTurn = true;
            screen = new BattleScreen(this, evsaria);
            ai = new BattleController(this, screen);
            Display.getDisplay(evsaria).setCurrent(screen);
            screen.repaint();
            try {
                while (!decided) {
                    // 我方回合: wait for 待机; a field battle or a tactic may decide the war meanwhile.
                    while (playerTurn && !decided) {
                        // wait releases this monitor, so BattleScreen and AttackScene can run
                        // nextAction and finishCommand in the meantime. The 400 ms timeout makes
                        // the outcome check run even when nobody calls notify.
                        wait(400);
                        checkOutcome();
                    }
                    if (decided) {
                        break;
                    }
                    // A confusion flag put on the player's units during the AI turn has now cost
                    // them this player turn, so it is lifted before the AI moves.
                    clearFlags(unitStates, unitCount);
                    // 敌方回合
                    playerTurn = false;
                    screen.repaint();
                    endTurn();
                    for (byte i = 0; i < enemyCount && !decided; i++) {
                        // States 1 to 3 are off the map and are skipped; every other unit,
                        // confused or not, reaches chooseAction.
                        if (enemyStates[i] >= 1 && enemyStates[i] <= 3) {
                            continue;
                        }
                        ByteRecord moves = new ByteRecord();
                        ai.chooseAction(i, moves);
                        ai.executeAction(i, moves);
                        screen.repaint();
                        // If an AI unit is still on the map after its move and isBlocked reports
                        // it, the war ends.
                        if (!decided && (enemyStates[i] == 0 || enemyStates[i] > 3) && isBlocked(i)) {
                            decided = true;
                        }
                        checkOutcome();
                    }
                    if (decided) {
                        break;
                    }
                    ai.finish();
                    // 过了一天: both sides eat, mobility is rolled again.
                    day++;
                    if (day > 30) {
                        // BattleScreen shows popup 5 (defending) or 20 (attacking) for this.
                        decided = true;
                        break;
                    }
                    playerFood -= foodNeed(heroes, unitStates, unitCount);
                    enemyFood -= foodNeed(enemies, enemyStates, enemyCount);
                    // Player food is checked first, so when both sides run out on the same day the
                    // player loses (popup 1).
                    if (playerFood <= 0) {
                        playerFood = 0;
                        screen.popupId = 1;
                        decided = true;
                        break;
                    }
                    if (enemyFood <= 0) {
                        enemyFood = 0;
                        screen.popupId = 6;
                        decided = true;
                        break;
                    }
                    // Each side's mobility for the day is rolled from its main general at index 0.
                    playerMobility = (byte) Assets.rules.rollActionPoints(heroes[0]);
                    enemyMobility = (byte) Assets.rules.rollActionPoints(enemies[0]);
                    screen.message = "选择武将下命令";
                    playerTurn = true;
                    screen.repaint();
                }
                // The popup on screen decides what follows (finishCommand); keys must work for the
                // retreat menu of popups 19 to 21.
                playerTurn = true;
                screen.repaint();
                while (!over) {
                    // Only finish sets over and notifies. Until then the thread holds here, and
                    // the closing popup and the retreat menu stay usable.
                    wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /** Food a side eats in a day: one per unit plus one per 150 troops. */
    private byte foodNeed(Hero[] list, byte[] states, byte count) {
        int need = 0;
        for (byte i = 0; i < count; i++) {
            // Only units still on the map eat (state 0 or above 3). Withdrawn, captured and killed
            // units need nothing.
            if (states[i] == 0 || states[i] > 3) {
                need += 1 + list[i].troops / 150;
            }
        }
        // Capped so the byte cast cannot wrap. Example: units with 400, 150 and 80 troops need
        // (1+2)+(1+1)+(1+0) = 6.
        return (byte) (need > 127 ? 127 : need);
    }

    /** A flag lasts for one turn of its side. */
    public final void clearFlags(byte[] states, byte count) {
        for (byte i = 0; i < count; i++) {
            if (states[i] > 3) {
                states[i] = 0;
            }
        }
    }

    /** Looks for an end of the war: a main general lost, a side wiped out, or an end popup. */
    private void checkOutcome() {
        if (decided) {
            return;
        }
        byte popup = screen.popupId;
        if (popup == 5 || popup == 6 || popup == 7 || popup == 9 || popup == 1 || popup >= 19) {
            decided = true;
            return;
        }
        // The player's side is tested first, so if both main generals are gone at the same check
        // the player loses (popup 7).
        if (!onMap(unitStates[0]) || countOnMap(unitStates, unitCount) == 0) {
            // 主将被擒或阵亡: the ruler is lost to his lord.
            if (heroes[0].loyalty == 100 && unitStates[0] >= 2 && unitStates[0] <= 3 && controller != null) {
                controller.battleOutcome = 2;
            }
            screen.popupId = 7;
            decided = true;
        } else if (!onMap(enemyStates[0]) || countOnMap(enemyStates, enemyCount) == 0) {
            screen.popupId = 5;
            decided = true;
        }
        if (decided) {
            screen.repaint();
        }
    }

    private static boolean onMap(byte state) {
        return state == 0 || state > 3;
    }

    private static byte countOnMap(byte[] states, byte count) {
        byte n = 0;
        for (byte i = 0; i < count; i++) {
            if (onMap(states[i])) {
                n++;
            }
        }
        return n;
    }

    /**
     * Called by BattleScreen when a popup is dismissed or the player waits, and by AttackScene when
     * a field battle ends. A village tile (1 weapon shop, 3 market) opens its shop; after
     * finishCommand it ends the war; otherwise it wakes the war loop.
     */
    public final synchronized void nextAction() {
        byte type = tileType;
        tileType = 0;
        // tileType is cleared first, so a later call does not reopen the shop.
        if (type == 1) {
            WeaponShopCanvas shop = new WeaponShopCanvas(this);
            shop.bind(screen.selected, city);
            Display.getDisplay(evsaria).setCurrent(shop);
            return;
        }
        if (type == 3) {
            Display.getDisplay(evsaria).setCurrent(new MarketCanvas(this));
            return;
        }
        // After finishCommand, the next dismissal ends the war.
        if (concluded && !over) {
            finish();
            return;
        }
        notifyAll();
    }

    /** Back from a village: show its popup (nextState 10..14) on the war map. */
    public final void returnFromVillage() {
        screen.popupId = nextState;
        screen.selectingUnit = true;
        screen.actionMode = false;
        Display.getDisplay(evsaria).setCurrent(screen);
        screen.repaint();
    }

    /**
     * Ends the war. The gold and food left go back to the stock fields; when the player lost, his
     * units on the map withdraw to the city picked in the retreat menu (or leave service, a ruler
     * with nowhere to go is captured) and the AI's units garrison the city. Then resolveTurn.
     */
    public final synchronized void finishCommand(boolean playerLost) {
        // Runs only once. Setting decided and calling notifyAll also stops the war loop if it is
        // still acting.
        if (concluded) {
            return;
        }
        concluded = true;
        decided = true;
        notifyAll();
        if (playerGold < 0) playerGold = 0;
        if (playerFood < 0) playerFood = 0;
        if (enemyGold < 0) enemyGold = 0;
        if (enemyFood < 0) enemyFood = 0;
        // Read after the clamping but before the stock fields are swapped, so this is what the
        // player's army carries off.
        short leftGold = playerGold;
        short leftFood = playerFood;
        if (playerDefends) {
            defenderGold = playerGold;
            defenderFood = playerFood;
            attackerGold = enemyGold;
            attackerFood = enemyFood;
        } else {
            attackerGold = playerGold;
            attackerFood = playerFood;
            defenderGold = enemyGold;
            defenderFood = enemyFood;
        }
        if (playerLost) {
            findRetreatCandidates(retreatOrigin);
            byte dest = -1;
            // A retreat index outside the candidate list leaves dest at -1, the same as picking
            // the 下野 slot.
            if (screen.retreatIndex >= 0 && screen.retreatIndex < candidateCount) {
                dest = candidateIds[screen.retreatIndex];
            }
            for (byte i = 0; i < unitCount; i++) {
                if (!onMap(unitStates[i])) {
                    continue;
                }
                // A ruler cannot go 下野: with no city to retreat to, he is captured instead (state
                // 2).
                if (dest <= 0 && heroes[i].loyalty == 100) {
                    unitStates[i] = 2;
                    if (controller != null) {
                        controller.battleOutcome = 2;
                    }
                } else {
                    assignHero(heroes[i], dest, true);
                }
            }
            // What the army had left goes with it.
            if (dest > 0) {
                City back = Assets.cities[dest];
                // The sum is taken in int and capped at 9999, so the cast to short cannot wrap.
                back.gold = (short) Math.min(9999, back.gold + leftGold);
                back.food = (short) Math.min(9999, back.food + leftFood);
            }
            // The AI holds (or takes) the city: its units on the map and the captured heroes.
            Hero[] holders = new Hero[10];
            byte n = 0;
            for (byte i = 0; i < enemyCount; i++) {
                if (onMap(enemyStates[i]) && n < 10) {
                    holders[n++] = enemies[i];
                }
            }
            for (byte i = 0; i < unitCount; i++) {
                if (unitStates[i] == 2) {
                    Assets.rules.adjustLoyalty(heroes[i]);
                    if (n < 10) {
                        holders[n++] = heroes[i];
                    } else {
                        city.officers = Assets.appendHero(city.officers, city.officerCount, heroes[i]);
                        city.officerCount++;
                    }
                }
            }
            if (n > 0) {
                // garrisonCity resets every entry of enemyStates, not only the first n.
                garrisonCity(enemyStates, holders, n);
            }
            // When the player defended, the city keeps what the attacker had left, capped at 9999.
            // When he attacked, the defender's leftovers go back to the city.
            if (playerDefends) {
                city.gold = (short) Math.min(9999, attackerGold);
                city.food = (short) Math.min(9999, attackerFood);
            } else {
                city.gold = defenderGold;
                city.food = defenderFood;
            }
        }
        // Set only after the retreat loop above, so assignHero there still takes the player's
        // units off the war map. From here on, resolveTurn can move heroes without touching the
        // map.
        settled = true;
        resolveTurn(playerLost);
    }

    /** Leaves the war map: wakes and ends the war loop, then hands back to the strategy game. */
    public final synchronized void finish() {
        if (over) {
            return;
        }
        over = true;
        decided = true;
        playerTurn = false;
        attackScene = null;
        battleResult = null;
        notifyAll();
        refreshView();
    }

    /** True once finish has run, so a second finishCommand changes nothing. */
    public final boolean isFinished() {
        return over;
    }

    /** Who holds a cell: 0 nobody, 1 the player, 2 the AI, 3 impassable terrain (type above 6). */
    public final byte ownerOf(byte cell) {
        // The player bit is tested first. A cell holding a unit reports its owner, not its
        // terrain, and masking the sign-extended byte with 0x80 still finds the top bit.
        if ((cell & 0x40) != 0) {
            return 1;
        }
        if ((cell & 0x80) != 0) {
            return 2;
        }
        if ((cell & 0x0F) > 6) {
            return 3;
        }
        return 0;
    }

    /**
     * Mobility one step onto the cell costs. Army types: 1 平军, 2 水军, 3 山军. Forest (5) is
     * cheap for mountain troops, river (6) for water troops.
     */
    public final int moveCost(byte cell, short armyType) {
        switch (cell & 0x0F) {
            case 5:
                return armyType == 3 ? 1 : 2;
            case 6:
                return armyType == 2 ? 1 : 3;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return 1;
            default:
                // 99 acts as impassable for terrain types above 6, matching ownerOf.
                return 99;
        }
    }

    /** Low nibble: the terrain type of the cell; 0x10: an AI unit stands next to it. */
    public final int terrainFlags(byte x, byte y) {
        int flags = Assets.terrain[y][x] & 0x0F;
        // Only the four straight neighbours count, and the map edges are bounds-checked.
        if (x > 0 && (Assets.terrain[y][x - 1] & 0x80) != 0 || x < Assets.width - 1 && (Assets.terrain[y][x + 1] & 0x80) != 0
                || y > 0 && (Assets.terrain[y - 1][x] & 0x80) != 0 || y < Assets.height - 1 && (Assets.terrain[y + 1][x] & 0x80) != 0) {
            flags |= 0x10;
        }
        return flags;
    }

    /** How many of the 16 tactics the hero knows: one per 6 points of intelligence (wisdom), 1 to 16. */
    public final byte tacticCount(Hero hero) {
        // Example: intelligence 45 gives 7 tactics; anything below 12 gives 1, and 96 or more
        // gives 16.
        int count = hero.intelligence / 6;
        if (count < 1) {
            count = 1;
        } else if (count > 16) {
            count = 16;
        }
        return (byte) count;
    }

    public final byte tacticCost(byte tactic) {
        return TACTIC_COSTS[tactic];
    }

    /**
     * Whether the tactic can be aimed from the caster at the target: the target within reach, and
     * the terrain right for it (no fire on the river, water tactics by the river, falling rocks by
     * a forest, no winning over a ruler). 十面埋伏 is laid on a forest tile instead.
     */
    public final boolean canUseTactic(byte caster, byte target, byte tactic, boolean playerSide) {
        // Tactic 11 can never be aimed at a unit here.
        if (tactic == 11) {
            return false;
        }
        ByteRecord from = playerSide ? unitPositions[caster] : enemyPositions[caster];
        ByteRecord to = playerSide ? enemyPositions[target] : unitPositions[target];
        Hero victim = playerSide ? enemies[target] : heroes[target];
        // Reach is checked on each axis separately, so a diagonal target is as reachable as a
        // straight one. Range 3 covers a 7 by 7 square.
        if (Math.abs(from.x - to.x) > TACTIC_RANGES[tactic] || Math.abs(from.y - to.y) > TACTIC_RANGES[tactic]) {
            return false;
        }
        // The terrain tested is that of the target's cell, not the caster's.
        int type = Assets.terrain[to.y][to.x] & 0x0F;
        switch (tactic) {
            case 0:
            case 5:
            case 14:
                return type != 6;
            case 4:
                return type == 6;
            case 12:
                return nearType(to, 6);
            case 9:
                return type == 5 || nearType(to, 5);
            case 8:
                return victim.loyalty != 100;
            default:
                return true;
        }
    }

    private boolean nearType(ByteRecord p, int type) {
        // The 3 by 3 block includes p itself; cells off the map are skipped.
        for (int y = p.y - 1; y <= p.y + 1; y++) {
            for (int x = p.x - 1; x <= p.x + 1; x++) {
                if (y >= 0 && y < Assets.height && x >= 0 && x < Assets.width && (Assets.terrain[y][x] & 0x0F) == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rolls the tactic: 0 on failure (wisdom, i.e. intelligence, against intelligence). Otherwise the troops
     * the target loses, the food burnt (劫火, at most the target side's food) or 1 for 虚兵/奇门遁甲.
     */
    public final int computeTactic(Hero caster, Hero target, byte tactic, short targetFood) {
        if (!Assets.rules.rollSuccess(caster, target)) {
            return 0;
        }
        if (tactic == 14) {
            int burnt = Assets.rules.rollCasualties(caster, 40) * 10;
            return burnt > targetFood ? targetFood : burnt;
        }
        // Tactics of power 0 other than 14 do no damage, and 1 only reports success.
        if (TACTIC_POWERS[tactic] == 0) {
            return 1;
        }
        int loss = Assets.rules.rollCasualties(caster, TACTIC_POWERS[tactic]) * 10;
        if (loss > target.troops) {
            loss = target.troops;
        }
        // A success never returns 0, even against a general with no troops, so 0 always means the
        // roll failed. Example: rollCasualties gives 12, which means 120 troops lost; this is cut
        // to 80 if the target has only 80.
        return loss < 1 ? 1 : loss;
    }

    /** Side effect of a successful tactic on the target's side, and the message for popup 4. */
    public final void applyCommand(int result, byte tactic) {
        // resolveTactic reads this, so applyCommand must run first for the same tactic.
        lastTactic = tactic;
        // During the player's turn the AI side is the target; otherwise the player's side is.
        String side = playerTurn ? "敌军" : "我军";
        if (tactic == 14) {
            if (playerTurn) {
                enemyFood -= result;
            } else {
                playerFood -= result;
            }
            message = UiText.tacticNames[tactic] + "成功," + side + "粮草损失" + result;
        } else if (TACTIC_POWERS[tactic] == 0) {
            message = UiText.tacticNames[tactic] + "成功," + side + "陷入混乱";
        } else {
            message = UiText.tacticNames[tactic] + "成功," + side + "损兵" + result;
        }
    }

    /**
     * Effect of the last successful tactic on the target general: troops lost (a general left
     * with none is captured and leaves the map), and 陷阱/虚兵/奇门遁甲 confuse him (state 4).
     */
    public final void resolveTactic(Hero target, byte[] states, byte targetIndex, byte casterIndex, int result, boolean playerSide) {
        byte tactic = lastTactic;
        if (TACTIC_POWERS[tactic] > 0) {
            // The loss is capped at the troops the general has, so troops cannot go below 0 here.
            target.troops -= (short) (result > target.troops ? target.troops : result);
        }
        // Tactic 1 also has power, so it both costs troops and confuses.
        if (tactic == 1 || tactic == 2 || tactic == 15) {
            states[targetIndex] = 4;
        }
        // This also catches a general already at 0 troops, whatever the tactic.
        if (target.troops <= 0) {
            target.troops = 0;
            states[targetIndex] = 2;
            ByteRecord at = playerSide ? enemyPositions[targetIndex] : unitPositions[targetIndex];
            // A player caster's target is an AI unit, so its 0x80 bit is cleared; otherwise the
            // 0x40 bit of the player's unit is cleared.
            Assets.terrain[at.y][at.x] &= playerSide ? 0x7F : 0xBF;
            message = message + "," + target.name + "被俘";
        }
    }

    /**
     * Takes a hero off the war map (state 1) into the city cityId: its garrison, or its officers
     * when the garrison is full; an empty city is claimed for the hero's side. A cityId below 1
     * means 下野: he stays in the fought-over city as a free officer.
     */
    public final void assignHero(Hero hero, byte cityId, boolean playerSide) {
        // Only the first matching entry still on the map is taken off, and its side's bit is
        // cleared from its cell.
        if (!settled) {
            Hero[] list = playerSide ? heroes : enemies;
            byte[] states = playerSide ? unitStates : enemyStates;
            ByteRecord[] positions = playerSide ? unitPositions : enemyPositions;
            byte count = playerSide ? unitCount : enemyCount;
            for (byte i = 0; i < count; i++) {
                if (list[i] == hero && onMap(states[i])) {
                    states[i] = 1;
                    Assets.terrain[positions[i].y][positions[i].x] &= playerSide ? 0xBF : 0x7F;
                    break;
                }
            }
        }
        if (cityId <= 0) {
            city.officers = Assets.appendHero(city.officers, city.officerCount, hero);
            city.officerCount++;
            return;
        }
        City dest = Assets.cities[cityId];
        if (dest.rulerId == 0) {
            // An empty city goes to the defender's nation when the hero is on the defending side,
            // otherwise to the attacker's, and the hero becomes its governor.
            short nation = playerSide == playerDefends ? nationId : attackerNationId;
            Lord lord = Assets.lords[Assets.rules.findIndexById(nation)];
            lord.cities[lord.cityCount] = dest;
            lord.cityCount++;
            dest.rulerId = nation;
            dest.rulerName = lord.name;
            dest.governorId = hero.heroId;
            dest.governorName = hero.name;
        }
        if (dest.garrisonCount < 10) {
            dest.garrison = Assets.appendHero(dest.garrison, dest.garrisonCount, hero);
            dest.garrisonCount++;
            // City troops grow only when the hero joins the garrison, not when he becomes an
            // officer.
            dest.troops += hero.troops;
        } else {
            dest.officers = Assets.appendHero(dest.officers, dest.officerCount, hero);
            dest.officerCount++;
        }
    }

    /** The player's retreat choices: neighbours of origin that are his with room, or empty. */
    public final void findRetreatCandidates(City origin) {
        short nation = playerDefends ? nationId : attackerNationId;
        Route route = Assets.routeOf(origin.cityId);
        candidateCount = 0;
        // Stops at 15 candidates so the last slot stays free for the -1 marker.
        for (byte k = 0; k < route.count && candidateCount < candidateIds.length - 1; k++) {
            City near = Assets.cities[route.cityIds[k]];
            // && binds tighter than ||: an own city needs a free garrison place, while an empty
            // city is listed whatever its garrison.
            if (near.rulerId == nation && near.garrisonCount < 10 || near.rulerId == 0) {
                candidateIds[candidateCount++] = near.cityId;
            }
        }
        // The slot after the last candidate is 下野.
        candidateIds[candidateCount] = -1;
    }

    /** The heroes become the city's garrison (at most 10); their war states are cleared. */
    public final void garrisonCity(byte[] states, Hero[] list, byte count) {
        Hero[] garrison = new Hero[10];
        // The old garrison and its troops are replaced, not added to.
        city.troops = 0;
        for (byte i = 0; i < count && i < 10; i++) {
            garrison[i] = list[i];
            city.troops += list[i].troops;
        }
        for (byte i = 0; i < states.length; i++) {
            states[i] = 0;
        }
        city.garrison = garrison;
        city.garrisonCount = count > 10 ? 10 : count;
    }
}//BaseAction
