package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save into a slot from the command grid, change the game, load the slot back; a broken slot ends the game. */
public class SaveLoadTest {
    /** Opens the player's city and runs the system column's command in the given row. */
    static void system(int row) throws Exception {
        Phone.press(Canvas.FIRE);
        Phone.await(CityCommandScreen.class);
        // Left, then up, reaches the system column's first row; each RIGHT steps one row further.
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.RIGHT, row);
        Phone.press(Canvas.FIRE);
    }

    /** From the command grid: back to the map, then the system column's load, slot 1. */
    static void loadSlot1() throws Exception {
        // GAME_A leaves the command grid for the map.
        Phone.press(Canvas.GAME_A);
        Phone.await(MapCanvas.class);
        system(1);
        Phone.await(RecordCanvas.class);
        // One row down is slot 1; the first FIRE chooses it, the second confirms.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE, 2);
    }

    @Test
    public void aLoadedGameGoesOnWhereItWasSaved() throws Exception {
        MapCanvas map = Phone.soloGame();
        City city = map.selectedCity;
        Hero hero = city.garrison[1];
        city.gold = 1234;
        hero.attack = 77;
        system(0);
        RecordCanvas save = (RecordCanvas)Phone.await(RecordCanvas.class);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE, 2);
        Phone.await(CityCommandScreen.class);
        // Slot 1's record holds the player's ruler and the month it was saved in.
        assertEquals(Assets.lords[1].rulerId, Assets.records[1].heroIndex);
        assertEquals(Assets.month, Assets.records[1].month);

        city.gold = 1;
        hero.attack = 1;
        Assets.month = 9;
        loadSlot1();
        Phone.await(CityCommandScreen.class);
        // The loaded values may land after the screen shows, so the test waits up to 5 s.
        for (int i = 0; i < 100 && city.gold != 1234; i++) Thread.sleep(50);
        assertEquals(1234, city.gold);
        assertEquals(77, hero.attack);
        assertEquals(1, Assets.month);

        // a slot whose records are gone is not played on: the game ends at the lord menu
        RecordStore.deleteRecordStore("record1");
        loadSlot1();
        Phone.await(LordSelectCanvas.class);
    }
}
