/*
 * newGame loads the world and builds a GameThread for lord 3 without starting it, so each test
 * drives single steps through play. A helper thread holding the game's lock runs playTurn, or
 * processTransfers for a new year. Meanwhile the test thread polls the screen every 50 ms, records
 * each event, ending or map alert, and presses the key that clears it. The tests use these
 * messages and the step's boolean result to check the win and loss endings, the harvests of months
 * 4 and 10, the end of an alliance after twelve months, and the arrivals of year 301.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import evsaria.Evsaria;

/**
 * The month and year rules of GameThread: endings, harvests and the alliance countdown, and the
 * yearly arrivals. The thread is not started; each step runs on a helper thread as the game thread
 * would, while the test presses a key on every screen that waits.
 */
public class TurnRulesTest {
    static GameThread game;
    static Lord player;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.press(Canvas.FIRE);
        Phone.await(MainMenuCanvas.class);
        player = Assets.lords[3];
        // The game is built on the running MIDlet but never started, so only the steps that play
        // runs advance it.
        game = new GameThread((Evsaria)MIDletBridge.getCurrentMIDlet(), player);
        game.startNewGame();
    }

    /** Runs one step of the game thread; returns what the waiting screens said, and the step's result last. */
    static Vector play(final boolean newYear) throws Exception {
        // Messages are inserted at index 0, so the latest screen comes first and the step's
        // result, added last, stays at the end.
        final Vector shown = new Vector();
        Thread step = new Thread() {
            public void run() {
                synchronized (game) {
                    if (newYear) game.processTransfers();
                    else shown.addElement(Boolean.valueOf(game.playTurn()));
                }
            }
        };
        Displayable before = Phone.current();
        step.start();
        while (step.isAlive()) {
            Displayable d = Phone.current();
            // A screen that was already showing before the step is ignored, unless it is the map,
            // so a leftover screen is neither recorded nor pressed.
            if (d == before && !(d instanceof MapCanvas)) d = null;
            if (d instanceof EventCanvas) shown.insertElementAt(((EventCanvas)d).eventType + " " + ((EventCanvas)d).message, 0);
            if (d instanceof EndingCanvas) shown.insertElementAt("ending " + ((EndingCanvas)d).resultType + " " + ((EndingCanvas)d).message, 0);
            if (d instanceof MapCanvas && ((MapCanvas)d).showAlert) shown.insertElementAt(((MapCanvas)d).message, 0);
            if (d instanceof EventCanvas || d instanceof EndingCanvas) Phone.press(Canvas.FIRE);
            // RIGHT clears a map alert; the alliance test checks that this key does not move the
            // map cursor.
            if (d instanceof MapCanvas && ((MapCanvas)d).showAlert) Phone.press(Canvas.RIGHT);
            // join(50) ends the wait as soon as the step finishes, and otherwise polls again after
            // 50 ms.
            step.join(50);
        }
        return shown;
    }

    @Test
    public void holdingEveryCityWinsAndLosingTheLastLoses() throws Exception {
        // The owners are saved so they can be put back after the win ending.
        short[] owners = new short[37];
        for (int i = 1; i < 37; i++) {
            owners[i] = Assets.cities[i].rulerId;
            Assets.cities[i].rulerId = player.rulerId;
        }
        Vector shown = play(false);
        // playTurn returns false when the step ends the game.
        assertEquals(Boolean.FALSE, shown.lastElement());
        assertEquals("ending 0 " + player.name + " 经过多年征战,终于实现了宇内混一！当前统一度: 0 ", shown.firstElement());
        for (int i = 1; i < 37; i++) Assets.cities[i].rulerId = owners[i];

        byte cities = player.cityCount;
        // A city count of 0 makes this step end in the loss ending.
        player.cityCount = 0;
        shown = play(false);
        assertEquals(Boolean.FALSE, shown.lastElement());
        assertEquals("ending 1 " + player.name + " 势力被消灭了,全国局势仍处于混乱之中...", shown.firstElement());
        player.cityCount = cities;
    }

    @Test
    public void aYearOfMonthsHarvestsTwiceAndEndsAnAllianceAfterTwelve() throws Exception {
        Assets.month = 1;
        Assets.allyRecords[0] = new AllianceRecord();
        Assets.allyRecords[0].lordIndex = 2;
        Assets.allyRecords[0].turnsLeft = 12;
        AllianceRecord.count = 1;
        short gold = Assets.cities[1].gold;
        // Each step advances the month by one. After 11 steps the alliance set to 12 turns still
        // stands, and the twelfth step below ends it.
        for (int month = 2; month <= 12; month++) {
            Vector shown = play(false);
            assertEquals(Boolean.TRUE, shown.lastElement());
            assertEquals(month, Assets.month);
            if (month == 4) assertTrue(shown.contains("10 收金的季节到了!"));
            if (month == 10) assertTrue(shown.contains("11 收粮的季节到了!"));
            if (month == 4) assertTrue(Assets.cities[1].gold > gold);
            assertEquals(1, AllianceRecord.count);
        }
        game.selectedCountry = player;
        // The cursor is read before the step, so the check can show that the key clearing the
        // notice left it in place.
        byte x = Assets.mapCanvas.cursorX;
        Vector shown = play(false);
        assertTrue(shown.contains(Assets.lords[2].name + "　同盟解除!"));
        assertEquals("the key that clears the notice moves nothing", x, Assets.mapCanvas.cursorX);
        assertEquals(0, AllianceRecord.count);
        assertNull(Assets.allyRecords[0]);
    }

    @Test
    public void theNewYearBringsItsArrivalsToTheirHostsCities() throws Exception {
        // 301 brings hero 203 to the city of hero 3 (the player's ruler) and hero 204 to hero 6's
        City home = null, full = null;
        for (int i = 1; i < 37; i++) {
            for (int j = 0; j < Assets.cities[i].garrisonCount; j++) {
                if (Assets.cities[i].garrison[j].heroId == 3) home = Assets.cities[i];
                if (Assets.cities[i].garrison[j].heroId == 6) full = Assets.cities[i];
            }
        }
        // hero 6's garrison is full: the newcomer waits among the hidden generals
        for (int id = 220; full.garrisonCount < 10; id++) full.garrison[full.garrisonCount++] = Assets.heroes[id];
        byte hidden = full.officerCount;
        byte homeCount = home.garrisonCount;
        // processTransfers turns month 13 of year 300 into month 1 of 301 and brings in that
        // year's arrivals.
        Assets.month = 13;
        Assets.year = 300;

        Vector shown = play(true);
        assertEquals(1, Assets.month);
        assertEquals(301, Assets.year);
        assertEquals(homeCount + 1, home.garrisonCount);
        assertSame(Assets.heroes[203], home.garrison[homeCount]);
        // Only the arrival at the player's ruler's city shows an event; the newcomer to the full
        // city goes among the officers without one.
        assertEquals(1, shown.size());
        assertEquals("12 " + Assets.heroes[203].name + " 跟随 " + Assets.heroes[3].name + " 加入我军为君主效力!", shown.firstElement());
        assertEquals(hidden + 1, full.officerCount);
        assertSame(Assets.heroes[204], full.officers[hidden]);
    }
}
