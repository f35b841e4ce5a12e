/*
 * Tests the rules object, a CombatCalculator seeded with initRandom and set as Assets.rules before
 * each test. The tests cover digit entry of amounts, city gold growth and its cap, the loyalty
 * loss roll and the choice of a lord's commander, using heroes 1 and 2 and lord 5 from the loaded
 * tables.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules object's digit entry, growth, discord and succession, as the city screens and the turn loop use them. */
public class BattleRulesTest {
    BattleRules rules;

    @Before
    public void setUp() {
        rules = new CombatCalculator();
        rules.initRandom();
        Assets.rules = rules;
    }

    @Test
    public void digitEntryKeepsEveryDigitOfAFourDigitAmount() {
        // Digits are stored least significant first, so 2539 becomes 9, 3, 5, 2.
        byte[] d = rules.toDigits((short)2539);
        assertArrayEquals(new byte[] {9, 3, 5, 2}, d);
        assertEquals(2539, rules.toNumber(d));
        rules.incrementDigit(d, (byte)3);
        // Index 0 goes from 9 to 0 without carrying into index 1, so once the thousands digit
        // rises to 3 the number reads 3530.
        rules.incrementDigit(d, (byte)0);
        assertEquals(3530, rules.toNumber(d));
        assertTrue(rules.exceedsValue(3000, d));
        rules.decrementDigit(d, (byte)0);
        assertEquals(0, d[0]);
        // The cursor is held within 0 to 3 at both ends rather than wrapping.
        assertEquals(3, rules.incrementCursor((byte)3));
        assertEquals(0, rules.decrementCursor((byte)0));
    }

    @Test
    public void cityGrowthIsAddedAndCappedAt9999() {
        City city = new City(1, "A", 0, "", 0, "", 95, 100, 0, 0, 500, 20000, 0, 0);
        city.growGold();
        assertEquals(100 + rules.computeGrowth(500, 95, 20000), city.gold);
        city.gold = 9990;
        city.growGold();
        assertEquals(9999, city.gold);
    }

    @Test
    public void discordMeetsTheLargerGuardAboveLoyalty96() {
        Assets.loadTables();
        Hero agent = Assets.heroes[1], victim = Assets.heroes[2];
        agent.intelligence = 90;
        victim.intelligence = 40;
        victim.loyalty = 97;
        // At loyalty 97 every roll gives no loss, even though the agent is far smarter; at 90
        // every roll gives some.
        for (int i = 0; i < 30; i++) assertEquals(0, rules.rollLoyaltyLoss(agent, victim));
        victim.loyalty = 90;
        for (int i = 0; i < 30; i++) assertTrue(rules.rollLoyaltyLoss(agent, victim) > 0);
    }

    @Test
    public void aLordWithNoGeneralsLeftKeepsHisRuler() {
        Assets.loadTables();
        Lord lord = Assets.lords[5];
        short ruler = lord.rulerId;
        for (int i = 0; i < lord.cityCount; i++) lord.cities[i].garrisonCount = 0;
        // With no generals in any city, the ruler id is left as it was. With two in the first
        // city, the ruler's hero is put first there at loyalty 100.
        rules.selectCommander((byte) 5);
        assertEquals(ruler, lord.rulerId);
        lord.cities[0].garrisonCount = 2;
        rules.selectCommander((byte) 5);
        assertSame(Assets.heroes[lord.rulerId], lord.cities[0].garrison[0]);
        assertEquals(100, lord.cities[0].garrison[0].loyalty);
    }
}
