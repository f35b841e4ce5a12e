/*
 * Starts a solo game, takes two generals out of Beled's garrison and calls defendCity on a helper
 * thread holding the game thread's lock, as an AI turn would, so the player's Belix is attacked in
 * a FormationTask war. The test then stops the attacker moving, sets the war to day 30 and
 * deploys. It expects Belix to be held with four generals and its gold unchanged, and the
 * attacking general to be back in one of Dal's cities.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Defending: an AI lord's war on the player's city (FormationTask) is held to day 30. */
public class DefenceTest {
    @Test
    public void theCityIsHeldWhenTheAttackerCannotTakeItIn30Days() throws Exception {
        MapCanvas map = Phone.soloGame();
        final GameThread thread = map.game.thread;
        final Lord dal = Assets.lords[3];
        final City beled = Assets.cities[14], belix = Assets.cities[8];
        final Hero[] squad = new Hero[10];
        squad[0] = beled.garrison[0];
        squad[1] = beled.garrison[1];
        // The second removal passes the count less one because the first removal already shortened
        // the list; garrisonCount is lowered to match on the next line.
        beled.garrison = Assets.withoutGeneral(Assets.withoutGeneral(beled.garrison, beled.garrisonCount, squad[0]), (byte) (beled.garrisonCount - 1), squad[1]);
        beled.garrisonCount -= 2;
        short gold = belix.gold;
        // What Strategy.wageWar does on Dal's turn when his target is a city of the player.
        new Thread() {
            public void run() {
                // Holding the game thread's lock keeps this call from running at the same time as
                // the game thread's own step.
                synchronized (thread) {
                    thread.strategy.defendCity(dal, beled, belix, squad, (byte) 2, (short) 300, (short) 300);
                }
            }
        }.start();

        BattleScreen screen = (BattleScreen)Phone.await(BattleScreen.class);
        FormationTask war = (FormationTask)screen.battle;
        assertTrue(war.playerDefends);
        assertSame(belix.garrison[0], war.heroes[0]);
        assertSame(squad[0], war.enemies[0]);
        // Waits up to two seconds for the enemy to get mobility, then zeroes it so the attacker
        // cannot move before day 30 runs out.
        for (int i = 0; i < 40 && war.enemyMobility == 0; i++) Thread.sleep(50);
        war.enemyMobility = 0;
        war.day = 30;
        WarTest.deployAndWait(screen);
        WarTest.awaitPopup(screen, 5);
        Phone.press(javax.microedition.lcdui.Canvas.FIRE);
        Phone.await(MapCanvas.class);
        assertTrue(war.playerWon);
        assertEquals(Assets.lords[1].rulerId, belix.rulerId);
        assertEquals(4, belix.garrisonCount);
        assertEquals(gold, belix.gold);
        boolean home = false;
        // Cities 1 to 36 are searched for squad[0] in a garrison ruled by Dal.
        for (int c = 1; c < 37; c++) {
            for (int k = 0; k < Assets.cities[c].garrisonCount; k++) {
                home |= Assets.cities[c].garrison[k] == squad[0] && Assets.cities[c].rulerId == dal.rulerId;
            }
        }
        assertTrue("the attacker went back to his side", home);
        WarTest.assertListsMatchTheMap(dal);
    }
}
