package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

/** Test helper: a new game as lord 1 (Ban, cities Ara 1, Belon 2, Kesix 3, Aron 7, Belix 8), played from the city grid. */
final class CityPlay {
    static GameController game;

    /** Starts a new game with the first lord and waits for the player's first turn; the turn gets 50 actions, so no AI turn comes between the keys. */
    static GameController newGame() throws Exception {
        Phone.start();
        Phone.press(Canvas.FIRE);
        Phone.await(MainMenuCanvas.class);
        // the rivals sit out the first month, so that no AI war comes before the player's first turn
        for (int i = 2; i < 8; i++) Assets.lords[i].index = 0;
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.await(LordSelectCanvas.class);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        // Waits up to 10 s for the map to exist.
        for (int i = 0; i < 200 && Assets.mapCanvas == null; i++) Thread.sleep(50);
        MapCanvas map = Assets.mapCanvas;
        game = map.game;
        // Waits up to 60 s for the player's turn, clicking through any event screens on the way.
        for (int i = 0; i < 1200 && !(map.selectedCity != null && game.commandsLeft > 0 && Phone.current() == map); i++) {
            if (Phone.current() instanceof EventCanvas) Phone.press(Canvas.FIRE);
            Thread.sleep(50);
        }
        assertTrue("the player's turn", game.commandsLeft > 0);
        // The rivals get their indices back once the player's turn has begun.
        for (int i = 2; i < 8; i++) Assets.lords[i].index = (byte)i;
        game.commandsLeft = 50;
        return game;
    }

    /** Every roll of the rules object gives 0 from now on: searches find nothing, persuasion and recruiting succeed. */
    static void rollsSucceed() {
        // Only the no-argument nextInt is replaced; nextInt(bound) and the other methods still
        // draw from the real generator.
        Assets.rules.random = new Random() {
            public int nextInt() { return 0; }
        };
    }

    /** From the grid or the map: Back to the map, the cursor onto the city, FIRE: the city's grid. */
    static CityCommandScreen openCity(int id) throws Exception {
        // GAME_A is Back; from the map nothing is pressed.
        if (Phone.current() instanceof CityCommandScreen) Phone.press(Canvas.GAME_A);
        MapCanvas map = (MapCanvas)Phone.await(MapCanvas.class);
        pointAt(id);
        Phone.press(Canvas.FIRE);
        CityCommandScreen grid = (CityCommandScreen)Phone.await(CityCommandScreen.class);
        assertSame(Assets.cities[id], grid.currentCity);
        return grid;
    }

    /** Puts the map cursor on the city (a player would walk it there with the arrows). */
    static void pointAt(int id) {
        MapCanvas map = Assets.mapCanvas;
        // The first cell holding the id wins; if no cell holds it, the cursor does not move.
        for (byte row = 0; row < Assets.cityIds.length; ++row)
            for (byte col = 0; col < Assets.cityIds[row].length; ++col)
                if (Assets.cityIds[row][col] == id) { map.cursorX = col; map.cursorY = row; return; }
    }

    /** Runs the grid command in category column col, row row (UiText.commandNames). */
    static void command(int col, int row) throws Exception {
        Phone.await(CityCommandScreen.class);
        // RIGHT picks the category on the top row, UP enters its commands, and RIGHT walks to the
        // row.
        Phone.press(Canvas.RIGHT, col);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.RIGHT, row);
        Phone.press(Canvas.FIRE);
    }

    /** On a one-hero list of count rows: marks row index, goes to "决定", FIRE twice. */
    static void pick(int index, int count) throws Exception {
        Phone.await(TeamSelectCanvas.class);
        Phone.press(Canvas.DOWN, index);
        Phone.press(Canvas.FIRE);
        // From row index, count - index steps land on the confirm row just below the list.
        Phone.press(Canvas.DOWN, count - index);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
    }

    /** Waits for the result screen, returns its message and closes it with FIRE. */
    static String result() throws Exception {
        ResultCanvas r = (ResultCanvas)Phone.await(ResultCanvas.class);
        String message = r.message;
        Phone.press(Canvas.FIRE);
        return message;
    }

    /**
     * The sum is compared against City.troops, which should always equal it.
     */
    static int sumTroops(City c) {
        int sum = 0;
        for (int i = 0; i < c.garrisonCount; i++) sum += c.garrison[i].troops;
        return sum;
    }
}
