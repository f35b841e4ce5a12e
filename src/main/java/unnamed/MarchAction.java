package unnamed;

import evsaria.Evsaria;

/**
 * Battle for a city taken by marching in: sets up units on the grid, then on resolveTurn moves
 * survivors, changes ownership and the city values.
 */
public final class MarchAction extends BaseAction {

    public MarchAction(Evsaria game, GameController controller, short destNationId, City otherCity, City nearbyCity,
                Hero[] deployedHeroes, byte heroCount, short newAgriculture, short newCommerce) {
        super();
        evsaria = game;
        this.controller = controller;
        this.destNationId = destNationId;
        city = nearbyCity;
        originNationId = city.nationId;
        heroes = deployedHeroes;
        garrison = city.garrison;
        this.heroCount = heroCount;
        // garrisonCount is read from the city's siegeDays field.
        garrisonCount = city.siegeDays;
        this.newAgriculture = newAgriculture;
        this.newCommerce = newCommerce;
        agriculture = city.agriculture;
        commerce = city.commerce;
        resolved = false;
    }

    public final void placeUnits() {
        // Both sides are limited to 10 units, the size of every array below.
        heroPositions = new Position[10];
        garrisonPositions = new Position[10];
        heroStates = new byte[10];
        garrisonStates = new byte[10];

        byte startX = 0;
        byte startY = 0;

        // Find the tile marked 2 (first one per column) that the units start from.
        for (byte x = 0; x < 32; x++) {
            for (byte y = 0; y < 19; y++) {
                if (((GameState.grid[y][x]) != 2)) {
                    continue;
                }

                startX = x;
                startY = y;
                // A start in the right or lower half makes units spread left or up, keeping
                // offsets inside the 32x19 grid.
                if (x > 15) {
                    dirX = -1;
                } else {
                    offsetX = 0;
                }
                if (y > 10) {
                    dirY = -1;
                } else {
                    offsetY = 0;
                }
                break;
            }
        }

        garrisonPositions[0] = new Position();
        garrisonPositions[0].gridX = startX;
        garrisonPositions[0].gridY = startY;
        garrisonStates[0] = 0;
        // Bit 128 marks a garrison tile and bit 64 a hero tile, so occupancy can reject tiles
        // already used.
        GameState.grid[startY][startX] = (byte) ((GameState.grid[startY][startX]) | 128);
        for (byte i = 1; i < garrisonCount; i += 1) {
            while (true) {
                // Garrison lands up to 1 column and 4 rows away from the start; with few free
                // tiles this loop keeps trying until a spot is found.
                byte x = (byte) ((Math.abs(Assets.digitOps.random.nextInt()) % 2) * dirX + startX);
                byte y = (byte) ((Math.abs(Assets.digitOps.random.nextInt()) % 5) * dirY + startY);
                if ((occupancy(GameState.grid[y][x])) > 0) {
                    continue;
                }
                garrisonPositions[i] = new Position();
                garrisonPositions[i].gridX = x;
                garrisonPositions[i].gridY = y;
                GameState.grid[y][x] = (byte) ((GameState.grid[y][x]) | 128);
                garrisonStates[i] = 0;
                break;
            }
        }

        for (byte i = 0; i < heroCount; i += 1) {
            while (true) {
                // Attackers are placed 8-9 columns from the start, facing the garrison.
                byte x = (byte) (((Math.abs(Assets.digitOps.random.nextInt()) % 2) + 8) * dirX + startX);
                byte y = (byte) ((Math.abs(Assets.digitOps.random.nextInt()) % 5) * dirY + startY);
                if ((occupancy(GameState.grid[y][x])) > 0) {
                    continue;
                }
                heroPositions[i] = new Position();
                heroPositions[i].gridX = x;
                heroPositions[i].gridY = y;
                GameState.grid[y][x] = (byte) ((GameState.grid[y][x]) | 64);
                heroStates[i] = 0;
                break;
            }
        }
    }

    public final void resolveTurn(boolean continuing) {
        System.gc();
        if (continuing) {
            if (!isFinished()) {
                if ((controller.pendingAction) > 1) {
                    view.delay = 8;
                    if ((Assets.lords[lordIndex(destNationId)].type) <= 0) {
                        controller.pendingAction = (3);
                    }
                    view.repaint();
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
        byte garrisonCountBefore = 0;
        byte stayingCount = 0;

        for (byte i = 0; i < heroCount; i += 1) {
            // State 0 or above 3 means the unit stays in the fight; 2 means it escaped; other
            // states drop out.
            if (((heroStates[i]) == 0) || ((heroStates[i]) > 3)) {
                stayingHeroes[stayingCount++] = heroes[i];
                continue;
            }
            if ((heroStates[i]) != 2) {
                continue;
            }
            survivingAttackers[survivorCount++] = heroes[i];
        }

        heroes = stayingHeroes;
        heroCount = stayingCount;
        stayingHeroes = new Hero[10];
        stayingCount = 0;
        // The garrison leader escaping or defeated, or no destination left from the queue, counts
        // as a retreat; that check takes one value from the queue.
        if ((((garrisonStates[0]) == 2) || ((garrisonStates[0]) == 3)) || ((queue.next()) < 0)) {
            retreated = true;
            if ((garrison[0].strategy) == 100) {
                controller.targetRegion = Assets.lords[lordIndex(city.nationId)];
                controller.pendingAction = (1);
            }
        }

        for (byte i = 0; i < garrisonCount; i += 1) {
            if (((garrisonStates[i]) == 0) || ((garrisonStates[i]) > 3)) {
                stayingHeroes[stayingCount++] = garrison[i];
                continue;
            }
            if ((garrisonStates[i]) != 2) {
                continue;
            }
            survivingGarrison[garrisonCountBefore++] = garrison[i];
        }

        garrison = stayingHeroes;
        garrisonCount = stayingCount;
        for (byte i = 0; i < garrisonCount; i += 1) {
            // Each escaping unit takes the next adjacent city; a negative value means none is
            // left, so the rest join the survivors instead.
            byte destCityId = queue.next();
            if (destCityId < 0) {
                for (byte j = i; j < garrisonCount; j += 1) {
                    survivingGarrison[garrisonCountBefore++] = garrison[j];
                }
                break;
            }

            // In the first non-retreat move, city stocks go with the first unit, capped at 9999
            // each.
            if ((retreated) || (i != 0)) {
                moveHero(garrison[i], destCityId, continuing);
                continue;
            }

            City destCity = Assets.cities[destCityId];
            destCity.agriculture = (short) ((destCity.agriculture) + agriculture);
            destCity.commerce = (short) ((destCity.commerce) + commerce);
            if ((destCity.agriculture) > 9999) {
                destCity.agriculture = (9999);
            }
            if ((destCity.commerce) > 9999) {
                destCity.commerce = (9999);
            }
            moveHero(garrison[i], destCityId, continuing);
        }

        for (byte i = 0; i < survivorCount; i += 1) {
            byte destCityId = queue.next();
            if (destCityId < 0) {
                for (byte j = i; j < survivorCount; j += 1) {
                    heroes[heroCount++] = survivingAttackers[j];
                }
                break;
            }
            Assets.digitOps.releaseHero(survivingAttackers[i]);
            moveHero(survivingAttackers[i], destCityId, continuing);
        }

        for (byte i = 0; i < garrisonCountBefore; i += 1) {
            // Captured garrison join the attackers while there is room under 10; the rest become
            // officers of the city.
            if ((heroCount) < 10) {
                Assets.digitOps.releaseHero(survivingGarrison[i]);
                heroes[heroCount++] = survivingGarrison[i];
                continue;
            }
            city.officers = Assets.insertHero(city.officers, city.trainingLevel, survivingGarrison[i]);
            city.trainingLevel = (byte) ((city.trainingLevel) + 1);
        }

        applyStates(heroStates, heroes, heroCount);
        Lord newLord = Assets.lords[lordIndex(destNationId)];
        Lord oldLord = Assets.lords[lordIndex(city.nationId)];
        // type holds the lord's city count; it is lowered first so the shift below moves the last
        // city down by one place.
        oldLord.type = (byte) ((oldLord.type) - 1);
        byte removeIndex = (byte) ((oldLord.type));
        for (byte i = 0; i < (oldLord.type); i += 1) {
            if (((oldLord.cities[i].ownerId) == city.ownerId)) {
                removeIndex = i;
                break;
            }
        }

        // Remove the captured city from the old lord's list.
        for (byte i = removeIndex; i < (oldLord.type); i += 1) {
            oldLord.cities[i] = oldLord.cities[(byte) ((i) + 1)];
        }
        newLord.cities[newLord.type] = city;
        newLord.type = (byte) ((newLord.type) + 1);
        city.nationId = (newLord.score);
        city.rulerName = (newLord.name);
        city.population = (heroes[0].heroId);
        city.description = (heroes[0].name);
        // A lord with no cities left is out of the game.
        if ((oldLord.type) == 0) {
            controller.pendingAction = (0);
            oldLord.index = ((byte) 0);
        }
        city.commerce = (newCommerce);
        city.agriculture = newAgriculture;
        // On retreat the old stocks stay in the city on top of the new values, again capped at
        // 9999.
        if (retreated) {
            city.agriculture = (short) ((city.agriculture) + agriculture);
            city.commerce = (short) ((city.commerce) + commerce);
            if ((city.agriculture) > 9999) {
                city.agriculture = (9999);
            }
            if ((city.commerce) > 9999) {
                city.commerce = (9999);
            }
        }
        turnResolved = true;
        finish();
    }

    public final void refreshView() {
        controller.resumeCity();
    }

    public final void endTurn() {
        queue.reset();
    }

    public final boolean isBlocked(byte direction) {
        return false;
    }
}
