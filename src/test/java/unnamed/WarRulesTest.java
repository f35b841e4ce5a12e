/*
 * Drives the war rules on static game state: setUp installs a new CombatCalculator, loads the
 * tables, builds a march from Belix (city 8) on Kesed (city 9), loads Kesed's war map and only
 * then places units on it. The tests write straight into Assets.terrain, the unit positions and
 * hero fields, and rely on setUp rebuilding the war before each test.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the war map rests on: its maps, movement, tactics and the transfer of heroes and cities. */
public class WarRulesTest {
    MarchAction war;
    City belix, kesed;

    @Before
    public void setUp() {
        Assets.rules = new CombatCalculator();
        Assets.rules.initRandom();
        Assets.loadTables();
        belix = Assets.cities[8];
        kesed = Assets.cities[9];
        // Ban (lord 1) attacks Dal's Kesed from Belix with two heroes, 100 gold and 300 food.
        Hero[] army = {belix.garrison[0], belix.garrison[1], null, null, null, null, null, null, null, null};
        // The army array has ten slots with only the first two filled, and the count passed is 2
        // to match.
        war = new MarchAction(null, null, Assets.lords[1].rulerId, belix, kesed, army, (byte) 2, (short) 100, (short) 300);
        Assets.rules.loadWarMap(kesed.cityId);
        war.placeUnits();
    }

    @Test
    public void everyCityHasAWalledWarMapAndMovementCostsFollowTheTerrain() {
        for (byte id = 1; id <= 36; id++) {
            Assets.rules.loadWarMap(id);
            assertEquals(19, Assets.terrain.length);
            assertEquals(32, Assets.terrain[0].length);
            int castles = 0;
            for (int y = 0; y < 19; y++) {
                for (int x = 0; x < 32; x++) {
                    // Every border tile must report owner 3 from ownerOf.
                    if (x == 0 || y == 0 || x == 31 || y == 18) assertEquals("city " + id, 3, war.ownerOf(Assets.terrain[y][x]));
                    // A tile whose low four bits equal 2 is counted, and each map needs at least
                    // one.
                    if ((Assets.terrain[y][x] & 15) == 2) castles++;
                }
            }
            assertTrue("city " + id, castles > 0);
            // placeUnits draws each side's tiles from a 2 x 5 block: every block holds ten free tiles
            int sx = 0, sy = 0;
            // The break leaves only the inner loop, so sx ends on the last column holding a tile
            // equal to 2, and sy on the first such row in that column.
            for (int x = 0; x < 32; x++) for (int y = 0; y < 19; y++) if (Assets.terrain[y][x] == 2) { sx = x; sy = y; break; }
            // The offsets point inward. For sx = 28 and sy = 3, dx = -1 and dy = 1, so the two
            // blocks cover columns 28-27 and 20-19, rows 3 to 7.
            int dx = sx > 15 ? -1 : 1, dy = sy > 10 ? -1 : 1;
            for (int i = 0; i < 2; i++) for (int j = 0; j < 5; j++) {
                assertEquals("city " + id, 0, war.ownerOf(Assets.terrain[sy + j * dy][sx + i * dx]));
                assertEquals("city " + id, 0, war.ownerOf(Assets.terrain[sy + j * dy][sx + (8 + i) * dx]));
            }
        }
        assertEquals(1, war.moveCost((byte) 0, (short) 1));
        // Bit 0x20 on top of terrain 4 leaves the cost at 1.
        assertEquals(1, war.moveCost((byte) (4 | 0x20), (short) 1));
        assertEquals(2, war.moveCost((byte) 5, (short) 1));
        assertEquals(1, war.moveCost((byte) 5, (short) 3));
        assertEquals(3, war.moveCost((byte) 6, (short) 1));
        assertEquals(1, war.moveCost((byte) 6, (short) 2));
        assertEquals(99, war.moveCost((byte) 7, (short) 3));
        // Bit 0x40 reads as side 1 and bit 0x80 as side 2, while 0x20 alone gives 0.
        assertEquals(1, war.ownerOf((byte) 0x45));
        assertEquals(2, war.ownerOf((byte) 0x80));
        assertEquals(0, war.ownerOf((byte) 0x25));
    }

    @Test
    public void aTacticNeedsReachAndGroundAndItsEffectLandsOnTheTarget() {
        war.unitPositions[0].x = 10;
        war.unitPositions[0].y = 9;
        ByteRecord at = war.enemyPositions[1];
        Assets.terrain[at.y][at.x] &= 0x7F;
        at.x = 14;
        at.y = 9;
        Assets.terrain[9][14] = (byte) 0x80;
        assertTrue(war.canUseTactic((byte) 0, (byte) 1, (byte) 0, true));
        assertFalse("out of reach", war.canUseTactic((byte) 0, (byte) 1, (byte) 1, true));
        assertFalse("a water tactic needs the river", war.canUseTactic((byte) 0, (byte) 1, (byte) 4, true));
        assertFalse("ambush is laid on a forest tile", war.canUseTactic((byte) 0, (byte) 1, (byte) 11, true));
        kesed.garrison[1].loyalty = 100;
        assertFalse("no winning over a ruler", war.canUseTactic((byte) 0, (byte) 1, (byte) 8, true));

        Hero target = war.enemies[1];
        war.playerTurn = true;
        // With a strength of 1 the tactic only confuses (state 4). A strength equal to the
        // target's troops empties them, marks it captured (state 2) and clears its tile bit.
        war.applyCommand(1, (byte) 1);
        war.resolveTactic(target, war.enemyStates, (byte) 1, (byte) 0, 1, true);
        assertEquals("confused", 4, war.enemyStates[1]);
        war.applyCommand(target.troops, (byte) 0);
        war.resolveTactic(target, war.enemyStates, (byte) 1, (byte) 0, target.troops, true);
        assertEquals(0, target.troops);
        assertEquals("captured", 2, war.enemyStates[1]);
        assertEquals(0, Assets.terrain[9][14] & 0x80);
        assertTrue(war.message.endsWith(target.name + "被俘"));
    }

    @Test
    public void retreatingHeroesGoToTheirSidesCitiesAndAnEmptyCityIsClaimed() {
        war.findRetreatCandidates(kesed);
        // Kesed's neighbours: Kesix and Belix are Ban's, Dunum is empty; Beled and Kesum are Dal's.
        assertEquals(3, war.candidateCount);
        // A -1 ends the candidate list after the three valid cities.
        assertEquals(-1, war.candidateIds[3]);
        Hero kado = war.heroes[1];
        // Sending Kado to the empty city 10 claims it: Ban becomes its ruler, the city is appended
        // to his list, Kado heads the garrison and his troops become the city's.
        war.assignHero(kado, (byte) 10, true);
        City dunum = Assets.cities[10];
        assertEquals(1, war.unitStates[1]);
        assertEquals(Assets.lords[1].rulerId, dunum.rulerId);
        assertSame(dunum, Assets.lords[1].cities[Assets.lords[1].cityCount - 1]);
        assertSame(kado, dunum.garrison[0]);
        assertEquals(kado.troops, dunum.troops);

        Hero[] holders = {war.heroes[0], war.enemies[2]};
        // Both holders enter Kesed in order, and the city's troops are their sum.
        war.garrisonCity(war.enemyStates, holders, (byte) 2);
        assertEquals(2, kesed.garrisonCount);
        assertSame(holders[1], kesed.garrison[1]);
        assertEquals(holders[0].troops + holders[1].troops, kesed.troops);
    }
}
