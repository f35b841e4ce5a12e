package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import evsaria.Evsaria;

/** The MIDlet starts on the splash, a key loads the world and shows the main menu, whose exit ends it. */
public class StartTest {
    @Test
    public void splashLoadsTheWorldAndTheMenuExits() throws Exception {
        Phone.start();
        Phone.await(SplashCanvas.class);
        Phone.press(Canvas.FIRE);
        MainMenuCanvas menu = (MainMenuCanvas)Phone.await(MainMenuCanvas.class);
        // Each table's last entry carries its own index: lords up to 7, heroes up to 228, cities
        // up to 36.
        assertEquals(7, Assets.lords[7].index);
        assertEquals(228, Assets.heroes[228].heroId);
        assertEquals(36, Assets.cities[36].cityId);
        assertEquals(0, Assets.sound.currentTrack);
        Phone.press(Canvas.DOWN, 3);
        assertEquals(3, menu.selected);
        Phone.press(Canvas.FIRE);
        // Exit ends the MIDlet; the test waits up to 5 s for it to stop being current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Evsaria; i++) Thread.sleep(50);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Evsaria);
    }
}
