package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The game runs month by month. The player ends his turns with the search command, the AI
 * lords play theirs through Planner, and holding every city ends the game and brings back the lord
 * menu.
 */
public class TurnLoopTest {
    /**
     * A fingerprint of every city lord 1 does not hold; any change the AI makes in them changes
     * the string.
     */
    static String aiCities() {
        StringBuffer s = new StringBuffer();
        // City ids run from 1 to 36.
        for (int i = 1; i < 37; i++) {
            City c = Assets.cities[i];
            if (c.rulerId != Assets.lords[1].rulerId) {
                s.append(c.rulerId).append(c.garrisonCount).append(c.generalCount).append(c.gold).append(c.agriculture)
                    .append(c.commerce).append(c.population).append(c.disasterResistance).append(c.troops).append(';');
            }
        }
        return s.toString();
    }

    /** Search with the first hero of the open city screen: one action. */
    static void search() throws Exception {
        Phone.await(CityCommandScreen.class);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        Phone.await(TeamSelectCanvas.class);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN, 10);
        Phone.press(Canvas.FIRE, 2);
        Phone.await(SearchResultCanvas.class);
        Phone.press(Canvas.FIRE);
    }

    /** Waits for the player's turn, pressing a key on every event screen; notes the AI lords' map line. */
    static boolean awaitPlayerTurn(MapCanvas map, GameThread thread, boolean[] sawAi) throws Exception {
        // Up to 60 s; event screens are cleared as they come.
        for (int i = 0; i < 1200; i++) {
            if (Phone.current() instanceof EventCanvas) Phone.press(Canvas.FIRE);
            // The AI's line is seen only while the map shows it, so it is noted on every poll.
            if (Phone.current() == map && map.info.indexOf("战略中") > 0) sawAi[0] = true;
            // The player's turn: his country is selected and a city is picked.
            if (Phone.current() == map && thread.selectedCountry == thread.playerCountry && map.selectedCity != null) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void monthsPassTheAiLordsActAndHoldingEveryCityEndsTheGame() throws Exception {
        Phone.start();
        Phone.press(Canvas.FIRE);
        Phone.await(MainMenuCanvas.class);
        // the world is loaded: the player (lord 1) is allied with every other lord, so no war map interrupts
        for (byte i = 0; i < 6; i++) {
            Assets.allyRecords[i] = new AllianceRecord();
            Assets.allyRecords[i].lordIndex = (byte)(i + 2);
            Assets.allyRecords[i].turnsLeft = 12;
        }
        AllianceRecord.count = 6;
        String before = aiCities();
        Phone.press(Canvas.FIRE, 2);
        Phone.await(LordSelectCanvas.class);
        Phone.press(Canvas.FIRE);
        MapCanvas map = (MapCanvas)Phone.await(MapCanvas.class);
        GameThread thread = map.game.thread;
        boolean[] sawAi = {false};

        for (int month = 1; month < 3; month++) {
            assertTrue(awaitPlayerTurn(map, thread, sawAi));
            assertEquals(month, Assets.month);
            // The action count is read before the actions; one search per action spends the whole
            // turn.
            int actions = map.game.commandsLeft;
            Phone.press(Canvas.FIRE);
            for (int i = 0; i < actions; i++) search();
        }
        assertTrue(awaitPlayerTurn(map, thread, sawAi));
        assertEquals(3, Assets.month);
        assertTrue("an AI lord's turn showed on the map", sawAi[0]);
        assertFalse("the AI lords changed their cities", before.equals(aiCities()));
        // Two months passed: 12 turns left became 10.
        assertEquals("alliances counted down twice", 10, Assets.allyRecords[0].turnsLeft);

        // the player takes every city; the other lords drop out
        for (int i = 1; i < 37; i++) Assets.cities[i].rulerId = thread.playerCountry.rulerId;
        for (int i = 2; i < 8; i++) {
            Assets.lords[i].index = 0;
            Assets.lords[i].cityCount = 0;
        }
        // A single action left, so one search ends the turn and the game's end is checked.
        map.game.commandsLeft = 1;
        Phone.press(Canvas.FIRE);
        search();
        EndingCanvas ending = (EndingCanvas)Phone.await(EndingCanvas.class);
        assertEquals(0, ending.resultType);
        Phone.press(Canvas.FIRE);
        Phone.await(LordSelectCanvas.class);
        assertEquals("the lord menu offers a fresh world", 1, Assets.month);
        assertEquals(0, AllianceRecord.count);
        // The world is loaded again: lord 2 is back with cities.
        assertTrue(Assets.lords[2].index > 0 && Assets.lords[2].cityCount > 0);
        // RIGHT then FIRE leaves the lord menu for the main menu.
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.await(MainMenuCanvas.class);
    }
}
