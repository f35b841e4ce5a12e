/*
 * Sets up and settles a battle for a city in which the player is not the defender. The constructor
 * takes the attacking heroes and stocks from its arguments and the defenders and stocks from the
 * city. placeUnits puts both sides on the shared Assets.terrain grid, marking taken tiles with bit
 * 128 for the garrison and bit 64 for the attackers. When the player has not lost, resolveTurn
 * sorts each side by unit state and sends defenders off to cities chosen by ai.pickRetreatCity. It
 * then moves the captured city from its old lord's list to the attacker's and resets the city's
 * stocks.
 */
package unnamed;

import evsaria.Evsaria;

public final class MarchAction extends BaseAction {

    public MarchAction(Evsaria game, GameController controller, short attackerNationId, City otherCity, City nearbyCity,
                Hero[] deployedHeroes, byte heroCount, short newAgriculture, short newCommerce) {
        super();
        evsaria = game;
        this.controller = controller;
        this.attackerNationId = attackerNationId;
        city = nearbyCity;
        nationId = city.rulerId;
        heroes = deployedHeroes;
        enemies = city.garrison;
        unitCount = heroCount;
        // enemyCount is read from the city's garrisonCount field.
        enemyCount = city.garrisonCount;
        // The newAgriculture argument is stored as attackerGold and newCommerce as attackerFood;
        // both are written into the city when the battle is won.
        attackerGold = newAgriculture;
        attackerFood = newCommerce;
        defenderGold = city.gold;
        defenderFood = city.food;
        playerDefends = false;
    }

    public final void placeUnits() {
        // Each side has 10 slots, so unitCount and enemyCount must not exceed 10.
        unitPositions = new ByteRecord[10];
        enemyPositions = new ByteRecord[10];
        unitStates = new byte[10];
        enemyStates = new byte[10];

        byte startX = 0;
        byte startY = 0;

        // Find the tile marked 2 (first one per column) that the units start from.
        for (byte x = 0; x < 32; x++) {
            for (byte y = 0; y < 19; y++) {
                if (((Assets.terrain[y][x]) != 2)) {
                    continue;
                }

                startX = x;
                startY = y;
                // A start in the right half (x above 15) sets dirX to -1, and one below row 10
                // sets dirY to -1, so the offsets below step back toward the middle of the map.
                if (x > 15) {
                    dirX = -1;
                } else {
                    directionIndex = 0;
                }
                if (y > 10) {
                    dirY = -1;
                } else {
                    verticalIndex = 0;
                }
                break;
            }
        }

        enemyPositions[0] = new ByteRecord();
        enemyPositions[0].x = startX;
        enemyPositions[0].y = startY;
        enemyStates[0] = 0;
        // Marks the start tile with bit 128 as taken by the garrison; the placement loops retry
        // any tile where ownerOf gives a positive value.
        Assets.terrain[startY][startX] = (byte) ((Assets.terrain[startY][startX]) | 128);
        for (byte i = 1; i < enemyCount; i += 1) {
            while (true) {
                // Garrison heroes go within 0 to 1 columns and 0 to 4 rows of the start, in the
                // dirX and dirY direction. For example, start (20, 12) with both directions -1
                // gives x 20 or 19 and y from 8 to 12. The loop retries until it finds a free
                // tile.
                byte x = (byte) ((Math.abs(Assets.rules.random.nextInt()) % 2) * dirX + startX);
                byte y = (byte) ((Math.abs(Assets.rules.random.nextInt()) % 5) * dirY + startY);
                if ((ownerOf(Assets.terrain[y][x])) > 0) {
                    continue;
                }
                enemyPositions[i] = new ByteRecord();
                enemyPositions[i].x = x;
                enemyPositions[i].y = y;
                Assets.terrain[y][x] = (byte) ((Assets.terrain[y][x]) | 128);
                enemyStates[i] = 0;
                break;
            }
        }

        for (byte i = 0; i < unitCount; i += 1) {
            while (true) {
                // Attackers are placed 8 or 9 columns from the start in the same row band, so
                // start x 20 with dirX -1 gives x 12 or 11. Their tiles are marked with bit 64.
                byte x = (byte) (((Math.abs(Assets.rules.random.nextInt()) % 2) + 8) * dirX + startX);
                byte y = (byte) ((Math.abs(Assets.rules.random.nextInt()) % 5) * dirY + startY);
                if ((ownerOf(Assets.terrain[y][x])) > 0) {
                    continue;
                }
                unitPositions[i] = new ByteRecord();
                unitPositions[i].x = x;
                unitPositions[i].y = y;
                Assets.terrain[y][x] = (byte) ((Assets.terrain[y][x]) | 64);
                unitStates[i] = 0;
                break;
            }
        }
    }

    /**
     * When playerLost is true, only the outcome is handled. Otherwise the city falls to the
     * attacker, and each hero ends up in the army, in a retreat city or among the officers.
     */
    public final void resolveTurn(boolean playerLost) {
        System.gc();
        if (playerLost) {
            if (!isFinished()) {
                // An outcome above 1 shows popup 8 and returns without calling finish. It also
                // becomes 3 when the attacker's lord has no cities left.
                if ((controller.battleOutcome) > 1) {
                    screen.popupId = 8;
                    if ((Assets.lords[Assets.rules.findIndexById(attackerNationId)].cityCount) <= 0) {
                        controller.battleOutcome = (3);
                    }
                    screen.repaint();
                    return;
                }
                finish();
            }

            return;
        }

        Hero[] survivingAttackers = new Hero[10];
        Hero[] survivingGarrison = new Hero[10];
        Hero[] stayingHeroes = new Hero[10];
        byte survivorCount = 0;
        byte survivingGarrisonCount = 0;
        byte stayingCount = 0;

        for (byte i = 0; i < unitCount; i += 1) {
            // Sorts attackers by state: 0 or above 3 stays in the army, 2 goes to
            // survivingAttackers, and 1 or 3 is dropped from both. For example, states {0, 2, 1,
            // 5} keep heroes 0 and 3, send hero 1 to the survivors and drop hero 2.
            if (((unitStates[i]) == 0) || ((unitStates[i]) > 3)) {
                stayingHeroes[stayingCount++] = heroes[i];
                continue;
            }
            if ((unitStates[i]) != 2) {
                continue;
            }
            survivingAttackers[survivorCount++] = heroes[i];
        }

        heroes = stayingHeroes;
        unitCount = stayingCount;
        // The buffer is reused to collect the garrison heroes that stay.
        stayingHeroes = new Hero[10];
        stayingCount = 0;
        // The garrison leader escaping or defeated, or no destination left from the queue, counts
        // as a retreat; that check takes one value from the queue. A city without a garrison keeps
        // its stocks the same way.
        if (enemyCount == 0 || (((enemyStates[0]) == 2) || ((enemyStates[0]) == 3)) || ((ai.pickRetreatCity()) < 0)) {
            retreated = true;
            // A garrison leader with loyalty exactly 100 sets targetLord to the city's lord and
            // outcome 1.
            if (enemies[0] != null && (enemies[0].loyalty) == 100) {
                controller.targetLord = Assets.lords[Assets.rules.findIndexById(city.rulerId)];
                controller.battleOutcome = (1);
            }
        }

        for (byte i = 0; i < enemyCount; i += 1) {
            // Uses the same state rule as for the attackers, except that state 2 garrison heroes
            // are collected to join the attacker's army below.
            if (((enemyStates[i]) == 0) || ((enemyStates[i]) > 3)) {
                stayingHeroes[stayingCount++] = enemies[i];
                continue;
            }
            if ((enemyStates[i]) != 2) {
                continue;
            }
            survivingGarrison[survivingGarrisonCount++] = enemies[i];
        }

        enemies = stayingHeroes;
        enemyCount = stayingCount;
        // Each staying garrison hero is sent to the next city from the queue. Once the queue
        // returns a negative id, this hero and all later ones join survivingGarrison instead.
        for (byte i = 0; i < enemyCount; i += 1) {
            byte destCityId = ai.pickRetreatCity();
            if (destCityId < 0) {
                for (byte j = i; j < enemyCount; j += 1) {
                    survivingGarrison[survivingGarrisonCount++] = enemies[j];
                }
                break;
            }

            if ((retreated) || (i != 0)) {
                assignHero(enemies[i], destCityId, playerLost);
                continue;
            }

            // Without a retreat, the first hero carries the defender's stocks to its new city,
            // capped at 9999; for example, 9000 gold plus 2000 gives 9999.
            City destCity = Assets.cities[destCityId];
            destCity.gold = (short) ((destCity.gold) + defenderGold);
            destCity.food = (short) ((destCity.food) + defenderFood);
            if ((destCity.gold) > 9999) {
                destCity.gold = (9999);
            }
            if ((destCity.food) > 9999) {
                destCity.food = (9999);
            }
            assignHero(enemies[i], destCityId, playerLost);
        }

        for (byte i = 0; i < survivorCount; i += 1) {
            // Surviving attackers get adjustLoyalty and a new city. Once the queue returns a
            // negative id, the rest rejoin the army; they fit because every one of them came from
            // the original unitCount.
            byte destCityId = ai.pickRetreatCity();
            if (destCityId < 0) {
                for (byte j = i; j < survivorCount; j += 1) {
                    heroes[unitCount++] = survivingAttackers[j];
                }
                break;
            }
            Assets.rules.adjustLoyalty(survivingAttackers[i]);
            assignHero(survivingAttackers[i], destCityId, playerLost);
        }

        for (byte i = 0; i < survivingGarrisonCount; i += 1) {
            // Surviving garrison heroes fill the army up to 10, and the overflow goes to the
            // city's officer list.
            if ((unitCount) < 10) {
                Assets.rules.adjustLoyalty(survivingGarrison[i]);
                heroes[unitCount++] = survivingGarrison[i];
                continue;
            }
            city.officers = Assets.appendHero(city.officers, city.officerCount, survivingGarrison[i]);
            city.officerCount = (byte) ((city.officerCount) + 1);
        }

        garrisonCity(unitStates, heroes, unitCount);
        Lord newLord = Assets.lords[Assets.rules.findIndexById(attackerNationId)];
        Lord oldLord = Assets.lords[Assets.rules.findIndexById(city.rulerId)];
        // cityCount holds the lord's city count; it is lowered first so the shift below moves the last
        // city down by one place.
        oldLord.cityCount = (byte) ((oldLord.cityCount) - 1);
        byte removeIndex = oldLord.cityCount;
        // If the city is not found, removeIndex keeps the lowered count and the shift loop does
        // nothing.
        for (byte i = 0; i < (oldLord.cityCount); i += 1) {
            if (((oldLord.cities[i].cityId) == city.cityId)) {
                removeIndex = i;
                break;
            }
        }

        // Remove the captured city from the old lord's list.
        for (byte i = removeIndex; i < (oldLord.cityCount); i += 1) {
            // Reads cities[i + 1] up to the old last index, which pulls every later city one place
            // down.
            oldLord.cities[i] = oldLord.cities[(byte) ((i) + 1)];
        }
        newLord.cities[newLord.cityCount] = city;
        newLord.cityCount = (byte) ((newLord.cityCount) + 1);
        city.rulerId = (newLord.rulerId);
        city.rulerName = (newLord.name);
        // The city's governor is heroes[0], so the army must hold at least one hero at this point.
        city.governorId = (heroes[0].heroId);
        city.governorName = (heroes[0].name);
        // A lord who loses his last city sets outcome 0 and has his index reset to 0.
        if ((oldLord.cityCount) == 0) {
            controller.battleOutcome = (0);
            oldLord.index = ((byte) 0);
        }
        // The city's stocks are replaced by the attacker's. After a retreat the defender's stocks
        // are added as well, each capped at 9999.
        city.food = (attackerFood);
        city.gold = attackerGold;
        if (retreated) {
            city.gold = (short) ((city.gold) + defenderGold);
            city.food = (short) ((city.food) + defenderFood);
            if ((city.gold) > 9999) {
                city.gold = (9999);
            }
            if ((city.food) > 9999) {
                city.food = (9999);
            }
        }
        playerWon = true;
        finish();
    }

    public final void refreshView() {
        // Hands the view back to the controller's city screen.
        controller.resumeCity();
    }

    public final void endTurn() {
        // Readies the AI helper that resolveTurn queries for retreat cities.
        ai.prepare();
    }

    public final boolean isBlocked(byte direction) {
        // No direction is ever blocked in this action.
        return false;
    }
}
