/*
 * Drives the city command grid by key presses on one game that newGame, from the static CityPlay
 * import, starts once for the whole class. The tests share its cities, heroes and command count,
 * so a value one test changes is what the next one sees unless it is put back, as the refusal test
 * does with gold and city count. Each test runs a command, then checks the message from result()
 * together with the garrisons, gold, reserve troops or saved bytes it should have changed or left
 * alone.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.CityPlay.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the city commands rest on: garrison limit, refusals, amount caps, the saved hero record. */
public class CityRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        newGame();
    }

    /**
     * Moves count generals from city from to city to. The cursor goes down first rows, each FIRE
     * and DOWN ticks one row, and the last DOWN presses leave the cursor on row garrisonCount, one
     * below the last general, before the two FIRE presses. For example, with 6 generals, first 1
     * and count 2, it ticks rows 1 and 2, then presses DOWN 3 more times.
     */
    static void move(int from, int to, int first, int count) throws Exception {
        City city = Assets.cities[from];
        openCity(from);
        command(0, 0);
        pointAt(to);
        Phone.press(Canvas.FIRE);
        Phone.await(TeamSelectCanvas.class);
        Phone.press(Canvas.DOWN, first);
        for (int i = 0; i < count; i++) {
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.DOWN);
        }
        Phone.press(Canvas.DOWN, city.garrisonCount - first - count);
        Phone.press(Canvas.FIRE, 2);
    }

    @Test
    public void aGarrisonFillsToTenAndThenRefusesMovesAndRecruits() throws Exception {
        City belon = Assets.cities[2];
        // Fills Belon to nine. With 4 generals there, count is 10 - 1 - 4 = 5; the one move from
        // city 8 then makes ten.
        move(1, 2, 1, 10 - 1 - belon.garrisonCount);
        assertEquals(UiText.resultMessages[0][0], result());
        move(8, 2, 1, 1);
        assertEquals(UiText.resultMessages[0][0], result());
        assertEquals(10, belon.garrisonCount);
        // These values are taken before the refused moves so the test can show that a refusal
        // changes neither the source garrison nor the commands left.
        int level = game.commandsLeft, belix = Assets.cities[8].garrisonCount;
        move(8, 2, 1, 1);
        assertEquals("城内武将已满!", result());
        assertEquals(belix, Assets.cities[8].garrisonCount);
        openCity(2);
        command(1, 1);
        assertEquals("城内武将已满!", result());
        // Neither refusal uses up a command.
        assertEquals(level, game.commandsLeft);
    }

    @Test
    public void commandsAreRefusedWithoutTheirBuildingGoldOrOtherCity() throws Exception {
        int level = game.commandsLeft;
        openCity(3); // Kesix has only the academy
        command(4, 0);
        assertEquals("本城无粮店,无法买卖粮草", result());
        command(4, 1);
        assertEquals("本城无武器店,无法购入武器", result());
        command(4, 3);
        assertEquals("本城无医院,无法治疗武将", result());
        openCity(1);
        command(1, 3);
        assertEquals(UiText.resultMessages[2][4], result());
        short gold = Assets.cities[1].gold;
        // With zero gold the gold refusal is forced; the real value is put back straight after.
        Assets.cities[1].gold = 0;
        command(2, 0);
        assertEquals("城市无足够黄金", result());
        Assets.cities[1].gold = gold;
        byte cities = game.currentLord.cityCount;
        // With a city count of 1 the command that needs another city is refused.
        game.currentLord.cityCount = 1;
        command(0, 3);
        assertEquals(UiText.resultMessages[0][1], result());
        game.currentLord.cityCount = cities;
        assertEquals(level, game.commandsLeft);
        // After every refusal the same shared grid screen is still showing.
        assertSame(Assets.cityScreen, Phone.await(CityCommandScreen.class));
    }

    @Test
    public void conscriptionBuysFiveTroopsAGoldUpToAReserveOf9900() throws Exception {
        City aron = Assets.cities[7];
        openCity(7);
        aron.gold = 3000;
        command(0, 2);
        TroopCanvas troops = (TroopCanvas)Phone.await(TroopCanvas.class);
        // The cursor goes to the leftmost of four digits, and each digit is pushed up nine times,
        // asking for 9999; the assertion expects the number to be cut to the room left below a
        // reserve of 9900.
        Phone.press(Canvas.LEFT, 3);
        Phone.press(Canvas.UP, 9);
        for (int i = 0; i < 3; i++) {
            Phone.press(Canvas.RIGHT);
            Phone.press(Canvas.UP, 9);
        }
        assertEquals(9900 - aron.reserveTroops, Assets.rules.toNumber(troops.recruitDigits));
        Phone.press(Canvas.FIRE, 2);
        assertEquals(9900, aron.reserveTroops);
        // 9800 is the amount recruited when the reserve was 100, and the cost rounds up at five
        // troops a gold: (9800 + 4) / 5 = 1960, leaving 1040.
        assertEquals(3000 - (9800 + 4) / 5, aron.gold);
        Phone.press(Canvas.GAME_A);
        Phone.await(CityCommandScreen.class);
    }

    @Test
    public void aSavedHeroKeepsHisForce() throws Exception {
        Hero ban = Assets.heroes[1];
        ban.attack = 91;
        // Slot 4 is saved to the store "record4", whose record 3 holds the hero bytes read below.
        game.slot = 4;
        game.save();
        RecordStore store = RecordStore.openRecordStore("record4", false);
        byte[] heroes = store.getRecord(3);
        store.closeRecordStore();
        assertEquals(91, heroes[1]);
        assertEquals(ban.level, heroes[0]);
    }
}
