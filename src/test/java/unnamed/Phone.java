package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: the MIDlet in MicroEmulator's headless phone, driven by key presses as a player would. */
public final class Phone {
    static boolean started;

    /** Starts the MIDlet (in-memory RMS, this class loader): each test class runs in its own JVM. */
    static synchronized void start() throws Exception {
        // Headless starts only once per JVM; later calls just wait for a screen.
        if (!started) {
            // The system class loader lets the tests read and change the same static game state
            // the MIDlet uses; saves stay in memory.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "evsaria.Evsaria"});
            started = true;
        }
        settle();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Lets the event queue, the repaints and the game thread run. */
    static void settle() throws Exception {
        // Up to 2 s for any screen, then 150 ms for the key's effects to show.
        for (int i = 0; i < 40 && current() == null; i++) Thread.sleep(50);
        Thread.sleep(150);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE, GAME_A) on the current screen. */
    static void press(int gameAction) throws Exception {
        // The key code comes from the current Canvas; a screen that is no Canvas throws here.
        display().keyPressed(((Canvas)current()).getKeyCode(gameAction));
        settle();
    }

    /** Waits until a screen of the given class shows, and returns it. */
    static Displayable await(Class type) throws Exception {
        // Up to 10 s (200 polls of 50 ms).
        for (int i = 0; i < 200 && !type.isInstance(current()); i++) Thread.sleep(50);
        if (!type.isInstance(current())) throw new AssertionError("expected " + type.getName() + ", showing " + current());
        return current();
    }

    /** From the splash, a new game as the first lord; returns the strategy map at the player's first turn. */
    static MapCanvas newGame() throws Exception {
        return newGame(true);
    }

    /** A new game in which the six rival lords sit out (index 0), so no AI turn or war comes between the keys. */
    static MapCanvas soloGame() throws Exception {
        return newGame(false);
    }

    static MapCanvas newGame(boolean rivals) throws Exception {
        start();
        press(Canvas.FIRE);
        await(MainMenuCanvas.class);
        // Lords 2 to 7 sit out; lord 1 is the player.
        for (int i = 2; i < 8 && !rivals; i++) Assets.lords[i].index = 0;
        press(Canvas.FIRE, 2);
        await(LordSelectCanvas.class);
        press(Canvas.FIRE);
        MapCanvas map = (MapCanvas)await(MapCanvas.class);
        // Up to 30 s until the map is current again with the player's city selected.
        for (int i = 0; i < 600 && (map.selectedCity == null || current() != map); i++) Thread.sleep(50);
        return map;
    }

    static void press(int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) press(gameAction);
    }
}
