/*
 * Opens a field battle with FieldBattleTest's helper and gives enough tactic points to order a
 * tactic each round until the duel canvas shows. The test checks that the duel pits Kado against
 * the enemy general, attacks, checks that arrow keys do nothing while the attack plays, and then
 * surrenders. The field battle ends with outcome 4, Kado's unit state on the war map becomes 2,
 * and after the war he is in Kesed's garrison under lord 3.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** 挑战 opens the duel; the general who surrenders there is captured and the war goes on without him. */
public class DuelTest {
    @Test
    public void aChallengeOpensTheDuelWhoseOutcomeGoesBackToTheWarMap() throws Exception {
        FieldBattleCanvas view = FieldBattleTest.openFieldBattle();
        AttackScene scene = view.battle;
        BaseAction war = scene.screen.battle;
        Hero kado = war.heroes[0];
        City kesed = Assets.cities[9];
        Phone.press(Canvas.FIRE);
        // With 100 points the tactic is never refused for lack of points.
        UnitStats.tacticPoints = 100;
        for (int i = 0; i < 15 && !(Phone.current() instanceof DuelCanvas); i++) {
            // Waits up to ten seconds for the previous turn to finish before giving new orders.
            for (int t = 0; t < 200 && scene.turnRequested; t++) Thread.sleep(50);
            Phone.press(Canvas.FIRE);
            // Three RIGHT presses step row 0's order to TACTIC, which the assertion checks.
            Phone.press(Canvas.RIGHT, 3);
            assertEquals(AttackScene.TACTIC, scene.orders[0]);
            Phone.press(Canvas.FIRE);
            // The tactics cursor stays where it was last used.
            Phone.press(Canvas.LEFT);
            Phone.press(Canvas.RIGHT);
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.FIRE);
        }
        DuelCanvas duel = (DuelCanvas)Phone.await(DuelCanvas.class);
        assertSame(kado, Combat.attacker);
        assertSame(UnitStats.enemyGeneral, Combat.defender);
        // an attack runs as chosen: the arrows move nothing until the menu is back
        Combat.attacker.stamina = Combat.defender.stamina = 100;
        Combat.attacker.attack = Combat.defender.attack = 10;
        // The key goes straight to the display without settle, so the RIGHT press below arrives
        // while the attack is still running.
        Phone.display().keyPressed(duel.getKeyCode(Canvas.FIRE));
        Phone.press(Canvas.RIGHT);
        assertEquals(0, duel.cursor);
        for (int i = 0; i < 200 && !duel.inCommandMenu; i++) Thread.sleep(50);
        assertEquals(0, duel.resultState);
        // Five RIGHT presses reach the surrender command, as the message checked below shows.
        Phone.press(Canvas.RIGHT, 5);
        Phone.press(Canvas.FIRE);
        assertEquals("我方投降!", duel.message);
        Phone.press(Canvas.FIRE);
        Phone.await(FieldBattleCanvas.class);
        assertEquals("own general captured", 4, scene.outcome);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        BattleScreen screen = (BattleScreen)Phone.await(BattleScreen.class);
        assertEquals(2, war.unitStates[0]);
        WarTest.awaitPopup(screen, 7);
        Phone.press(Canvas.FIRE);
        Phone.await(CityCommandScreen.class);
        boolean held = false;
        for (int k = 0; k < kesed.garrisonCount; k++) held |= kesed.garrison[k] == kado;
        assertTrue("the captive joins the city's garrison", held);
        assertEquals(Assets.lords[3].rulerId, kesed.rulerId);
    }
}
