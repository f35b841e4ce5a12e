/*
 * Plays the city commands through simulated key presses on the phone screens, grouped as map and
 * information, military, personnel, domestic, strategy and market. All tests share one game that
 * start begins once through CityPlay.newGame, so each test runs on what earlier ones left and
 * reopens its city first. Each test reads city and hero values before a command and drives the
 * screens with the command, pick, pointAt and result helpers. It then checks the result message,
 * the changed stats and how many commands are left.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.CityPlay.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The city commands played from the grid, one test per command group. */
public class CityCommandsTest {
    @BeforeClass
    public static void start() throws Exception {
        newGame();
    }

    @Test
    public void mapChoosesACityAndTheGridShowsItsInfoAndGarrisonPages() throws Exception {
        CityCommandScreen grid = openCity(1);
        // One LEFT from the opening position lands on column 5, and RIGHT brings it back so that
        // command counts its presses from the same place.
        Phone.press(Canvas.LEFT);
        assertEquals(5, grid.cursorColumn);
        Phone.press(Canvas.RIGHT);
        int level = game.commandsLeft;
        // This command opens the map in mode 4 for picking a city. Choosing city 5 returns to the
        // grid in state 4 with that city selected.
        command(3, 3);
        MapCanvas map = (MapCanvas)Phone.await(MapCanvas.class);
        assertEquals(4, map.mode);
        pointAt(5);
        Phone.press(Canvas.FIRE);
        Phone.await(CityCommandScreen.class);
        assertEquals(4, grid.screenState);
        assertSame(Assets.cities[5], grid.selectedCity);
        // FIRE opens the city's detail, and DOWN turns to its second page, index 1.
        Phone.press(Canvas.FIRE);
        assertTrue(grid.detailOpen);
        Phone.press(Canvas.DOWN);
        assertEquals(1, grid.pageIndex);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.await(MapCanvas.class);
        // Leaving through the map brings the grid back to state 0, and the commands left stay the
        // same, so viewing costs no command.
        Phone.press(Canvas.GAME_A);
        Phone.await(CityCommandScreen.class);
        assertEquals(0, grid.screenState);
        assertEquals(level, game.commandsLeft);
        // GAME_A on the grid returns to the map in its normal mode 0.
        Phone.press(Canvas.GAME_A);
        assertEquals(0, ((MapCanvas)Phone.await(MapCanvas.class)).mode);
    }

    @Test
    public void militaryMovesTakesAnEmptyCityConscriptsAndTransports() throws Exception {
        City ara = Assets.cities[1], belon = Assets.cities[2], kesix = Assets.cities[3], duned = Assets.cities[4];
        openCity(3);
        int level = game.commandsLeft, gold = kesix.gold, dunedGold = duned.gold;
        Hero bar = kesix.garrison[2];
        // Moves into the empty city 4. DOWN 2 marks the third general, Bar, and the following
        // DOWNs reach the confirm row below the garrison list.
        command(0, 1);
        pointAt(4);
        Phone.press(Canvas.FIRE);
        Phone.await(TeamSelectCanvas.class);
        Phone.press(Canvas.DOWN, 2);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN, kesix.garrisonCount - 2);
        Phone.press(Canvas.FIRE, 2);
        CityScreen supplies = (CityScreen)Phone.await(CityScreen.class);
        // LEFT 2 puts the cursor on the hundreds digit. The test expects five UPs to leave the
        // city's gold rounded down to hundreds, so with 345 gold, 300 goes along and 45 stays.
        Phone.press(Canvas.LEFT, 2);
        Phone.press(Canvas.UP, 5);
        assertEquals(gold / 100 * 100, Assets.rules.toNumber(supplies.digits));
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(UiText.resultMessages[0][2], result());
        // The empty city now belongs to lord 1, and Bar is first in its garrison. The move costs
        // one command.
        assertEquals(1, duned.rulerId);
        assertSame(bar, duned.garrison[0]);
        assertEquals(gold % 100, kesix.gold);
        assertEquals(dunedGold + gold / 100 * 100, duned.gold);
        assertEquals(level - 1, game.commandsLeft);

        openCity(1);
        Hero kana = ara.garrison[1];
        // Moves Kana, marked with one DOWN, to Belon. Kana is appended last to Belon's garrison,
        // and Ara's troop total is reset to the sum of the generals who remain.
        command(0, 0);
        pointAt(2);
        Phone.press(Canvas.FIRE);
        Phone.await(TeamSelectCanvas.class);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN, ara.garrisonCount - 1);
        Phone.press(Canvas.FIRE, 2);
        assertEquals(UiText.resultMessages[0][0], result());
        assertSame(kana, belon.garrison[belon.garrisonCount - 1]);
        assertEquals(sumTroops(ara), ara.troops);

        gold = ara.gold;
        int reserve = ara.reserveTroops, ban = ara.garrison[0].troops;
        // Conscription: one UP on the hundreds digit buys 100 troops for 20 gold. The second entry
        // hands 100 to the first general, Ban, through the default mark and the confirm row.
        command(0, 2);
        Phone.await(TroopCanvas.class);
        Phone.press(Canvas.LEFT, 2);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE, 2);
        assertEquals(gold - 20, ara.gold);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.LEFT, 2);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN, ara.garrisonCount);
        Phone.press(Canvas.FIRE, 2);
        Phone.await(CityCommandScreen.class);
        assertEquals(ban + 100, ara.garrison[0].troops);
        // The reserve ends where it started, so the 100 bought pass through it to Ban.
        assertEquals(reserve, ara.reserveTroops);
        assertEquals(sumTroops(ara), ara.troops);

        int food = ara.food, belonFood = belon.food;
        // Transport to Belon: DOWN picks the second cargo row, and UP 5 on the hundreds digit
        // sends 500 food.
        command(0, 3);
        pointAt(2);
        Phone.press(Canvas.FIRE);
        Phone.await(TransferCanvas.class);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.LEFT, 2);
        Phone.press(Canvas.UP, 5);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN, 2);
        Phone.press(Canvas.FIRE);
        result();
        assertEquals(food - 500, ara.food);
        assertEquals(belonFood + 500, belon.food);
    }

    @Test
    public void personnelSearchesRecruitsRewardsAndAppoints() throws Exception {
        City kesix = Assets.cities[3];
        openCity(3);
        int level = game.commandsLeft, food = kesix.food, gold = kesix.gold, free = kesix.generalCount;
        // The first general searches. Each possible finding is checked against the earlier value:
        // type 1 adds food, type 2 adds gold, and type 3 adds a free general, which the recruit
        // check counts.
        command(1, 0);
        pick(0, kesix.garrisonCount);
        SearchResultCanvas found = (SearchResultCanvas)Phone.await(SearchResultCanvas.class);
        if (found.resultType == 1) assertEquals(food + found.searchResult, kesix.food);
        if (found.resultType == 2) assertEquals(gold + found.searchResult, kesix.gold);
        if (found.resultType == 3) free++;
        Phone.press(Canvas.FIRE);
        Phone.await(CityCommandScreen.class);
        assertEquals(level - 1, game.commandsLeft);

        rollsSucceed();
        Hero recruit = kesix.generals[0];
        int generals = kesix.garrisonCount;
        // Recruiting takes the first free general, with the first garrison general doing the
        // recruiting. The recruit is appended at the old garrison count, and the search and the
        // recruit have cost two commands in all.
        command(1, 1);
        pick(0, kesix.generalCount);
        pick(0, generals);
        assertEquals(UiText.resultMessages[2][0], result());
        assertSame(recruit, kesix.garrison[generals]);
        assertEquals(free - 1, kesix.generalCount);
        assertEquals(sumTroops(kesix), kesix.troops);
        assertEquals(level - 2, game.commandsLeft);

        gold = kesix.gold;
        command(1, 2);
        TeamSelectCanvas team = (TeamSelectCanvas)Phone.await(TeamSelectCanvas.class);
        Hero rewarded = team.candidates[0];
        int loyalty = rewarded.loyalty;
        pick(0, team.candidateCount);
        RewardCanvas reward = (RewardCanvas)Phone.await(RewardCanvas.class);
        Phone.press(Canvas.FIRE);
        // LEFT puts the cursor on the tens digit, so five UPs offer 50 gold.
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.UP, 5);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(UiText.resultMessages[2][2], result());
        assertEquals(gold - 50, kesix.gold);
        assertTrue(rewarded.loyalty > loyalty);
        // bound anew, the screen sends nothing on one FIRE: the last amount is not kept
        reward.setData(rewarded, kesix);
        // With no amount entered, submit leaves the screen active instead of closing it.
        reward.submit();
        assertTrue(reward.active);

        level = game.commandsLeft;
        Hero governor = kesix.garrison[3];
        // The fourth general becomes governor. Appointing costs no command.
        command(1, 3);
        pick(3, kesix.garrisonCount);
        assertEquals(UiText.resultMessages[2][3], result());
        assertEquals(governor.heroId, kesix.governorId);
        assertEquals(level, game.commandsLeft);
    }

    @Test
    public void domesticCommandsSpendTheOfferedGoldOnTheirStat() throws Exception {
        City ara = Assets.cities[1];
        openCity(1);
        int[] before = {ara.agriculture, ara.commerce, ara.disasterResistance, ara.population};
        String[] messages = {UiText.resultMessages[3][0], UiText.resultMessages[3][1], UiText.resultMessages[3][3], UiText.resultMessages[3][4]};
        for (int row = 0; row < 4; row++) {
            int gold = ara.gold, level = game.commandsLeft;
            Assets.teamCanvas.assignMode = true; // as a move or a war leaves it
            command(2, row);
            // Each domestic row is run by the general on the same row. The test reads the offered
            // cost before one FIRE accepts it.
            pick(row, ara.garrisonCount);
            ProvinceCanvas offer = (ProvinceCanvas)Phone.await(ProvinceCanvas.class);
            int cost = offer.cost;
            Phone.press(Canvas.FIRE);
            // Rows 2 and 3 report messages 3 and 4 of the domestic group, not 2 and 3.
            assertEquals(messages[row], result());
            assertEquals(gold - cost, ara.gold);
            assertEquals(level - 1, game.commandsLeft);
        }
        int[] after = {ara.agriculture, ara.commerce, ara.disasterResistance, ara.population};
        // Each of the four stats has grown after its command.
        for (int i = 0; i < 4; i++) assertTrue("stat " + i, after[i] > before[i]);
    }

    @Test
    public void strategyAlliesSowsDiscordAndLures() throws Exception {
        City ara = Assets.cities[1], esum = Assets.cities[5];
        openCity(1);
        rollsSucceed();
        Assets.heroes[1].agility = 99; // an envoy the rulers listen to
        int allies = AllianceRecord.count;
        // The alliance goes to the first lord listed, with the first garrison general as envoy.
        // The new record is appended at the old count and holds that lord's index.
        command(3, 0);
        SelectCanvas lords = (SelectCanvas)Phone.await(SelectCanvas.class);
        Lord ally = lords.candidates[0];
        Phone.press(Canvas.FIRE, 2);
        pick(0, ara.garrisonCount);
        assertEquals(UiText.resultMessages[1][0], result());
        assertEquals(allies + 1, AllianceRecord.count);
        assertEquals(ally.index, Assets.allyRecords[allies].lordIndex);

        command(3, 1);
        pointAt(5);
        Phone.press(Canvas.FIRE);
        TeamSelectCanvas team = (TeamSelectCanvas)Phone.await(TeamSelectCanvas.class);
        // The discord target is the candidate with the lowest intelligence, so the agent, hero 1,
        // is smarter than it.
        int target = 0;
        for (int i = 1; i < team.candidateCount; i++)
            if (team.candidates[i].intelligence < team.candidates[target].intelligence) target = i;
        Hero pan = team.candidates[target];
        int loyalty = pan.loyalty, count = team.candidateCount;
        assertTrue(Assets.heroes[1].intelligence > pan.intelligence);
        pick(target, count);
        pick(0, ara.garrisonCount);
        assertEquals(UiText.resultMessages[5][1], result());
        // With every roll forced to 0, the loyalty loss comes out as exactly 1.
        assertEquals(loyalty - 1, pan.loyalty);

        // Loyalty 30 lets the lure succeed. The hero joins Ara last, and city 5 loses one general
        // and that general's troops.
        pan.loyalty = 30;
        int generals = esum.garrisonCount, troops = esum.troops;
        command(3, 2);
        pointAt(5);
        Phone.press(Canvas.FIRE);
        pick(target, count);
        pick(0, ara.garrisonCount);
        assertEquals(UiText.resultMessages[5][3], result());
        assertSame(pan, ara.garrison[ara.garrisonCount - 1]);
        assertEquals(generals - 1, esum.garrisonCount);
        assertEquals(troops - pan.troops, esum.troops);
    }

    @Test
    public void marketTradesSellsArmsTeachesAndHeals() throws Exception {
        City ara = Assets.cities[1];
        openCity(1);
        // 1500 gold covers every purchase below.
        ara.gold = 1500;
        int gold = ara.gold, food = ara.food;
        command(4, 0);
        Phone.await(MarketCanvas.class);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.LEFT, 2);
        // UP 3 on the hundreds digit spends 300 gold, which buys 400 food in this trade.
        Phone.press(Canvas.UP, 3);
        Phone.press(Canvas.FIRE, 2);
        assertEquals(UiText.resultMessages[4][0], result());
        assertEquals(gold - 300, ara.gold);
        assertEquals(food + 400, ara.food);

        gold = ara.gold;
        Hero buyer = ara.garrison[1];
        command(4, 1);
        pick(1, ara.garrisonCount);
        WeaponShopCanvas shop = (WeaponShopCanvas)Phone.await(WeaponShopCanvas.class);
        // RIGHT moves to the second item column, and getItemAt(1, 0) reads the armour there before
        // two FIREs buy it for the second general at its listed cost.
        Phone.press(Canvas.RIGHT);
        byte armour = shop.getItemAt((byte)1, (byte)0);
        Phone.press(Canvas.FIRE, 2);
        assertEquals(UiText.resultMessages[4][1], result());
        assertEquals(armour, buyer.itemId);
        assertEquals(gold - Assets.getItemInfo(armour).cost, ara.gold);

        command(4, 2);
        TeamSelectCanvas team = (TeamSelectCanvas)Phone.await(TeamSelectCanvas.class);
        Hero pupil = team.candidates[0];
        int wits = pupil.intelligence;
        // Teaching the first candidate raises that hero's intelligence.
        pick(0, team.candidateCount);
        assertEquals(UiText.resultMessages[4][3], result());
        assertTrue(pupil.intelligence > wits);

        Hero hurt = ara.garrison[1];
        // Stamina is set to 40 so that healing has room to raise it. Healing costs 50 gold.
        hurt.stamina = 40;
        gold = ara.gold;
        command(4, 3);
        team = (TeamSelectCanvas)Phone.await(TeamSelectCanvas.class);
        pick(0, team.candidateCount);
        assertEquals(UiText.resultMessages[4][4], result());
        assertTrue(hurt.stamina > 40);
        assertEquals(gold - 50, ara.gold);
    }
}
