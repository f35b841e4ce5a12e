package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The options of the system column switch the music and set its volume. */
public class OptionsTest {
    @Test
    public void optionsSwitchTheMusicAndSetTheVolume() throws Exception {
        Phone.soloGame();
        SaveLoadTest.system(2);
        Phone.await(OptionsCanvas.class);
        // These keys turn the music off and step the volume to 3; two FIREs confirm and leave.
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.DOWN, 2);
        Phone.press(Canvas.RIGHT, 3);
        Phone.press(Canvas.FIRE, 2);
        Phone.await(CityCommandScreen.class);
        assertFalse(Assets.sound.enabled);
        assertEquals(3, Assets.sound.volume);
    }
}
