package unnamed;

import static org.junit.Assert.*;
import static unnamed.CityPlay.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs (4)-(9): the city commands played from the grid, one test per command group. */
public class CityCommandsTest {
    @BeforeClass
    public static void start() throws Exception {
        newGame();
    }

    @Test
    public void mapChoosesACityAndTheGridShowsItsInfoAndGarrisonPages() throws Exception {
        CityScreen2 grid = openCity(1);
        Phone.press(Canvas.LEFT);
        assertEquals(5, grid.cursorColumn);
        Phone.press(Canvas.RIGHT);
        int level = game.level;
        command(3, 3);
        MapCanvas map = (MapCanvas)Phone.await(MapCanvas.class);
        assertEquals(4, map.mode);
        pointAt(5);
        Phone.press(Canvas.FIRE);
        Phone.await(CityScreen2.class);
        assertEquals(4, grid.screenState);
        assertSame(Assets.cities[5], grid.selectedCity);
        Phone.press(Canvas.FIRE);
        assertTrue(grid.detailOpen);
        Phone.press(Canvas.DOWN);
        assertEquals(1, grid.pageIndex);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        Phone.await(MapCanvas.class);
        Phone.press(Canvas.GAME_A);
        Phone.await(CityScreen2.class);
        assertEquals(0, grid.screenState);
        assertEquals(level, game.level);
        Phone.press(Canvas.GAME_A);
        assertEquals(0, ((MapCanvas)Phone.await(MapCanvas.class)).mode);
    }

    @Test
    public void militaryMovesTakesAnEmptyCityConscriptsAndTransports() throws Exception {
        City ara = Assets.cities[1], belon = Assets.cities[2], kesix = Assets.cities[3], duned = Assets.cities[4];
        openCity(3);
        int level = game.level, gold = kesix.agriculture, dunedGold = duned.agriculture;
        Hero bar = kesix.garrison[2];
        command(0, 1);
        pointAt(4);
        Phone.press(Canvas.FIRE);
        Phone.await(TeamSelectCanvas.class);
        Phone.press(Canvas.DOWN, 2);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN, kesix.siegeDays - 2);
        Phone.press(Canvas.FIRE, 2);
        CityScreen supplies = (CityScreen)Phone.await(CityScreen.class);
        Phone.press(Canvas.LEFT, 2);
        Phone.press(Canvas.UP, 5);
        assertEquals(gold / 100 * 100, Assets.digitOps.toNumber(supplies.amounts));
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(UiText.resultMessages[0][2], result());
        assertEquals(1, duned.nationId);
        assertSame(bar, duned.garrison[0]);
        assertEquals(gold % 100, kesix.agriculture);
        assertEquals(dunedGold + gold / 100 * 100, duned.agriculture);
        assertEquals(level - 1, game.level);

        openCity(1);
        Hero kana = ara.garrison[1];
        command(0, 0);
        pointAt(2);
        Phone.press(Canvas.FIRE);
        Phone.await(TeamSelectCanvas.class);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN, ara.siegeDays - 1);
        Phone.press(Canvas.FIRE, 2);
        assertEquals(UiText.resultMessages[0][0], result());
        assertSame(kana, belon.garrison[belon.siegeDays - 1]);
        assertEquals(sumTroops(ara), ara.rebelCount);

        gold = ara.agriculture;
        int reserve = ara.stability, ban = ara.garrison[0].cost;
        command(0, 2);
        Phone.await(TroopCanvas.class);
        Phone.press(Canvas.LEFT, 2);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE, 2);
        assertEquals(gold - 20, ara.agriculture);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.LEFT, 2);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN, ara.siegeDays);
        Phone.press(Canvas.FIRE, 2);
        Phone.await(CityScreen2.class);
        assertEquals(ban + 100, ara.garrison[0].cost);
        assertEquals(reserve, ara.stability);
        assertEquals(sumTroops(ara), ara.rebelCount);

        int food = ara.commerce, belonFood = belon.commerce;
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
        assertEquals(food - 500, ara.commerce);
        assertEquals(belonFood + 500, belon.commerce);
    }

    @Test
    public void personnelSearchesRecruitsRewardsAndAppoints() throws Exception {
        City kesix = Assets.cities[3];
        openCity(3);
        int level = game.level, food = kesix.commerce, gold = kesix.agriculture, free = kesix.spyLevel;
        command(1, 0);
        pick(0, kesix.siegeDays);
        SearchResultCanvas found = (SearchResultCanvas)Phone.await(SearchResultCanvas.class);
        if (found.resultType == 1) assertEquals(food + found.searchResult, kesix.commerce);
        if (found.resultType == 2) assertEquals(gold + found.searchResult, kesix.agriculture);
        if (found.resultType == 3) free++;
        Phone.press(Canvas.FIRE);
        Phone.await(CityScreen2.class);
        assertEquals(level - 1, game.level);

        rollsSucceed();
        Hero recruit = kesix.generals[0];
        int generals = kesix.siegeDays;
        command(1, 1);
        pick(0, kesix.spyLevel);
        pick(0, generals);
        assertEquals(UiText.resultMessages[2][0], result());
        assertSame(recruit, kesix.garrison[generals]);
        assertEquals(free - 1, kesix.spyLevel);
        assertEquals(sumTroops(kesix), kesix.rebelCount);
        assertEquals(level - 2, game.level);

        gold = kesix.agriculture;
        command(1, 2);
        TeamSelectCanvas team = (TeamSelectCanvas)Phone.await(TeamSelectCanvas.class);
        Hero rewarded = team.candidates[0];
        int loyalty = rewarded.strategy;
        pick(0, team.candidateCount);
        RewardCanvas reward = (RewardCanvas)Phone.await(RewardCanvas.class);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.UP, 5);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(UiText.resultMessages[2][2], result());
        assertEquals(gold - 50, kesix.agriculture);
        assertTrue(rewarded.strategy > loyalty);
        // bound anew, the screen sends nothing on one FIRE: the last amount is not kept
        reward.setData(rewarded, kesix);
        reward.submit();
        assertTrue(reward.active);

        level = game.level;
        Hero governor = kesix.garrison[3];
        command(1, 3);
        pick(3, kesix.siegeDays);
        assertEquals(UiText.resultMessages[2][3], result());
        assertEquals(governor.heroId, kesix.population);
        assertEquals(level, game.level);
    }

    @Test
    public void domesticCommandsSpendTheOfferedGoldOnTheirStat() throws Exception {
        City ara = Assets.cities[1];
        openCity(1);
        int[] before = {ara.commerceFactor, ara.agricultureFactor, ara.defenseLevel, ara.fortification};
        String[] messages = {UiText.resultMessages[3][0], UiText.resultMessages[3][1], UiText.resultMessages[3][3], UiText.resultMessages[3][4]};
        for (int row = 0; row < 4; row++) {
            int gold = ara.agriculture, level = game.level;
            Assets.teamCanvas.assignMode = true; // as a move or a war leaves it
            command(2, row);
            pick(row, ara.siegeDays);
            ProvinceCanvas offer = (ProvinceCanvas)Phone.await(ProvinceCanvas.class);
            int cost = offer.cost;
            Phone.press(Canvas.FIRE);
            assertEquals(messages[row], result());
            assertEquals(gold - cost, ara.agriculture);
            assertEquals(level - 1, game.level);
        }
        int[] after = {ara.commerceFactor, ara.agricultureFactor, ara.defenseLevel, ara.fortification};
        for (int i = 0; i < 4; i++) assertTrue("stat " + i, after[i] > before[i]);
    }

    @Test
    public void strategyAlliesSowsDiscordAndLures() throws Exception {
        City ara = Assets.cities[1], esum = Assets.cities[5];
        openCity(1);
        rollsSucceed();
        Assets.heroes[1].agility = 99; // an envoy the rulers listen to
        int allies = CaptiveRecord.count;
        command(3, 0);
        SelectCanvas lords = (SelectCanvas)Phone.await(SelectCanvas.class);
        Lord ally = lords.candidates[0];
        Phone.press(Canvas.FIRE, 2);
        pick(0, ara.siegeDays);
        assertEquals(UiText.resultMessages[1][0], result());
        assertEquals(allies + 1, CaptiveRecord.count);
        assertEquals(ally.index, Assets.allyRecords[allies].lordIndex);

        command(3, 1);
        pointAt(5);
        Phone.press(Canvas.FIRE);
        TeamSelectCanvas team = (TeamSelectCanvas)Phone.await(TeamSelectCanvas.class);
        int target = 0;
        for (int i = 1; i < team.candidateCount; i++)
            if (team.candidates[i].defense < team.candidates[target].defense) target = i;
        Hero pan = team.candidates[target];
        int loyalty = pan.strategy, count = team.candidateCount;
        assertTrue(Assets.heroes[1].defense > pan.defense);
        pick(target, count);
        pick(0, ara.siegeDays);
        assertEquals(UiText.resultMessages[5][1], result());
        assertEquals(loyalty - 1, pan.strategy);

        pan.strategy = 30;
        int generals = esum.siegeDays, troops = esum.rebelCount;
        command(3, 2);
        pointAt(5);
        Phone.press(Canvas.FIRE);
        pick(target, count);
        pick(0, ara.siegeDays);
        assertEquals(UiText.resultMessages[5][3], result());
        assertSame(pan, ara.garrison[ara.siegeDays - 1]);
        assertEquals(generals - 1, esum.siegeDays);
        assertEquals(troops - pan.cost, esum.rebelCount);
    }

    @Test
    public void marketTradesSellsArmsTeachesAndHeals() throws Exception {
        City ara = Assets.cities[1];
        openCity(1);
        ara.agriculture = 1500;
        int gold = ara.agriculture, food = ara.commerce;
        command(4, 0);
        Phone.await(MarketCanvas.class);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.LEFT, 2);
        Phone.press(Canvas.UP, 3);
        Phone.press(Canvas.FIRE, 2);
        assertEquals(UiText.resultMessages[4][0], result());
        assertEquals(gold - 300, ara.agriculture);
        assertEquals(food + 400, ara.commerce);

        gold = ara.agriculture;
        Hero buyer = ara.garrison[1];
        command(4, 1);
        pick(1, ara.siegeDays);
        WeaponShopCanvas shop = (WeaponShopCanvas)Phone.await(WeaponShopCanvas.class);
        Phone.press(Canvas.RIGHT);
        byte armour = shop.getItemAt((byte)1, (byte)0);
        Phone.press(Canvas.FIRE, 2);
        assertEquals(UiText.resultMessages[4][1], result());
        assertEquals(armour, buyer.portraitId);
        assertEquals(gold - Assets.getItemInfo(armour).cost, ara.agriculture);

        command(4, 2);
        TeamSelectCanvas team = (TeamSelectCanvas)Phone.await(TeamSelectCanvas.class);
        Hero pupil = team.candidates[0];
        int wits = pupil.defense;
        pick(0, team.candidateCount);
        assertEquals(UiText.resultMessages[4][3], result());
        assertTrue(pupil.defense > wits);

        Hero hurt = ara.garrison[1];
        hurt.baseCommand = 40;
        gold = ara.agriculture;
        command(4, 3);
        team = (TeamSelectCanvas)Phone.await(TeamSelectCanvas.class);
        pick(0, team.candidateCount);
        assertEquals(UiText.resultMessages[4][4], result());
        assertTrue(hurt.baseCommand > 40);
        assertEquals(gold - 50, ara.agriculture);
    }
}
