package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A new game from the lord select screen starts the game thread on the strategy map. */
public class NewGameTest {
    @Test
    public void theChosenLordPlaysOnTheStrategyMap() throws Exception {
        Phone.start();
        Phone.press(Canvas.FIRE);
        Phone.await(MainMenuCanvas.class);
        // the rivals sit out, so that no AI war comes before the player's first turn
        for (int i = 1; i < 8; i++) if (i != 3) Assets.lords[i].index = 0;
        Phone.press(Canvas.FIRE, 2);
        LordSelectCanvas select = (LordSelectCanvas)Phone.await(LordSelectCanvas.class);
        // The first pick is left back to the main menu; reopening shows the same canvas, its
        // selection now 1.
        Phone.press(Canvas.DOWN, 2);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.await(MainMenuCanvas.class);
        Phone.press(Canvas.FIRE, 2);
        Phone.await(LordSelectCanvas.class);
        assertEquals(1, select.selected);
        // Two rows down picks lord 3 this time.
        Phone.press(Canvas.DOWN, 2);
        Phone.press(Canvas.FIRE);
        MapCanvas map = (MapCanvas)Phone.await(MapCanvas.class);
        Lord player = Assets.lords[3];
        assertSame(player, map.game.currentLord);
        // Up to 30 s for the game thread to select the player's city.
        for (int i = 0; i < 600 && map.selectedCity == null; i++) Thread.sleep(50);
        assertEquals(player.rulerId, map.selectedCity.rulerId);
        assertEquals(1, Assets.month);
    }
}
