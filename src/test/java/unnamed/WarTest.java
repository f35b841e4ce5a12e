package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Attacking: the war command marches on a city, the war map runs, the city changes hands. */
public class WarTest {
    /** Moves the strategy map's cursor onto the map cell (x, y). */
    static void cursorTo(MapCanvas map, int x, int y) throws Exception {
        while (map.cursorX < x) Phone.press(Canvas.RIGHT);
        while (map.cursorX > x) Phone.press(Canvas.LEFT);
        while (map.cursorY < y) Phone.press(Canvas.DOWN);
        while (map.cursorY > y) Phone.press(Canvas.UP);
    }

    /**
     * From the open city screen: the war command against the city at map cell (x, y), with the
     * hero in the given row of the list and 100 gold, 300 food; returns the war map.
     */
    static BattleScreen march(int x, int y, int row, int heroCount) throws Exception {
        Phone.await(CityCommandScreen.class);
        // UP, RIGHT and FIRE open the war command's target map.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        cursorTo((MapCanvas)Phone.await(MapCanvas.class), x, y);
        Phone.press(Canvas.FIRE);
        Phone.await(TeamSelectCanvas.class);
        // The hero in the given row is picked, then heroCount - row presses reach the list's end
        // before confirming.
        Phone.press(Canvas.DOWN, row);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN, heroCount - row);
        Phone.press(Canvas.FIRE, 2);
        Phone.await(CityScreen.class);
        // These keys set the march's 100 gold and 300 food and confirm them.
        Phone.press(Canvas.LEFT, 2);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.LEFT, 2);
        Phone.press(Canvas.UP, 3);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // Result screens are cleared for up to 5 s until the war map opens.
        for (int i = 0; i < 100 && !(Phone.current() instanceof BattleScreen); i++) {
            if (Phone.current() instanceof ResultCanvas) Phone.press(Canvas.FIRE);
            Thread.sleep(50);
        }
        return (BattleScreen)Phone.await(BattleScreen.class);
    }

    /** Places every unit where it starts, then waits (待机) with the unit under the cursor. */
    static void deployAndWait(BattleScreen screen) throws Exception {
        while (!screen.phaseDone) Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.FIRE);
    }

    /** Dismisses the AI turn's popups until the popup asked for shows. */
    static void awaitPopup(BattleScreen screen, int popup) throws Exception {
        // Up to 30 s; popups 2 to 4 are cleared, any other keeps waiting.
        for (int i = 0; i < 600 && screen.popupId != popup; i++) {
            if (screen.popupId > 1 && screen.popupId < 5) Phone.press(Canvas.FIRE);
            Thread.sleep(50);
        }
        assertEquals(popup, screen.popupId);
    }

    /** A lord's city list holds exactly the cities the map shows as his. */
    static void assertListsMatchTheMap(Lord lord) {
        int owned = 0;
        // City ids run from 1 to 36.
        for (int c = 1; c < 37; c++) if (Assets.cities[c].rulerId == lord.rulerId) owned++;
        assertEquals(owned, lord.cityCount);
        // Also each listed city really belongs to the lord.
        for (byte i = 0; i < lord.cityCount; i++) assertEquals(lord.rulerId, lord.cities[i].rulerId);
    }

    @Test
    public void aCityWhoseFoodRunsOutOrThatHasNoGarrisonIsTaken() throws Exception {
        MapCanvas map = Phone.soloGame();
        Lord ban = Assets.lords[1], dal = Assets.lords[3];
        City belix = Assets.cities[8], kesed = Assets.cities[9], kesum = Assets.cities[15];
        Hero kado = belix.garrison[1], nin = kesed.garrison[0];
        cursorTo(map, 5, 7);
        Phone.press(Canvas.FIRE);

        BattleScreen screen = march(10, 7, 1, 4);
        BaseAction war = screen.battle;
        assertTrue(war instanceof MarchAction);
        assertSame(kado, war.heroes[0]);
        assertSame(nin, war.enemies[0]);
        assertEquals(100, war.playerGold);
        // One food left: the enemy runs out during the AI turn and the city falls, popup 6.
        war.enemyFood = 1;
        deployAndWait(screen);
        awaitPopup(screen, 6);
        Phone.press(Canvas.FIRE);
        Phone.await(CityCommandScreen.class);
        assertEquals(ban.rulerId, kesed.rulerId);
        assertSame(kado, kesed.garrison[0]);
        assertEquals(1, kesed.garrisonCount);
        assertEquals(kado.name, kesed.governorName);
        assertListsMatchTheMap(ban);
        assertListsMatchTheMap(dal);
        // Nin escaped: he serves in one of Dal's cities.
        boolean ninEscaped = false;
        for (int c = 1; c < 37; c++) {
            for (int k = 0; k < Assets.cities[c].garrisonCount; k++) {
                ninEscaped |= Assets.cities[c].garrison[k] == nin && Assets.cities[c].rulerId == dal.rulerId;
            }
        }
        assertTrue(ninEscaped);

        // Kesum has no garrison left: the war map opens with the enemy gone and the city is taken
        // with its stocks.
        kesum.garrison = new Hero[10];
        kesum.garrisonCount = 0;
        kesum.troops = 0;
        short gold = kesum.gold;
        screen = march(9, 11, 1, 3);
        assertEquals(0, screen.battle.enemyCount);
        awaitPopup(screen, 5);
        Phone.press(Canvas.FIRE);
        Phone.await(CityCommandScreen.class);
        assertEquals(ban.rulerId, kesum.rulerId);
        assertEquals(1, kesum.garrisonCount);
        // The city's own gold stays, and the 100 the army brought is added.
        assertEquals(gold + 100, kesum.gold);
        assertListsMatchTheMap(ban);
        assertListsMatchTheMap(dal);
    }
}
