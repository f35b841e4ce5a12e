/*
 * openFieldBattle starts a solo game, marches Kado from Belix towards Kesed with WarTest's
 * helpers, and polls every 50 ms for up to a minute. While it waits, it clears popups 2 to 4 and
 * answers each turn the player has, until the AI's attack opens the field battle canvas. The test
 * sets the formation and row orders with arrow keys and plays turns until the scene has an outcome
 * within TURN_LIMIT. It then checks the war map: Kado's troops equal the rows' remaining cost, and
 * the unit states follow the outcome.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The AI attacks on the war map, the field battle runs by the player's formation and orders. */
public class FieldBattleTest {
    /** Marches Kado from Belix on Kesed and waits the days until the AI attacks him. */
    static FieldBattleCanvas openFieldBattle() throws Exception {
        WarTest.cursorTo(Phone.soloGame(), 5, 7);
        Phone.press(Canvas.FIRE);
        BattleScreen screen = WarTest.march(10, 7, 1, 4);
        screen.battle.enemyFood = 9999;
        WarTest.deployAndWait(screen);
        // 1200 polls of 50 ms give the AI up to a minute to attack.
        for (int i = 0; i < 1200 && !(Phone.current() instanceof FieldBattleCanvas); i++) {
            if (screen.popupId == 2 || screen.popupId == 3 || screen.popupId == 4) {
                Phone.press(Canvas.FIRE);
            } else if (screen.battle.playerTurn && screen.popupId == 0 && screen.selectingUnit) {
                Phone.press(Canvas.FIRE);
                Phone.press(Canvas.LEFT);
                Phone.press(Canvas.FIRE);
            }
            Thread.sleep(50);
        }
        return (FieldBattleCanvas)Phone.await(FieldBattleCanvas.class);
    }

    @Test
    public void theRowsFightByTheirOrdersUntilTheBattleIsDecided() throws Exception {
        FieldBattleCanvas view = openFieldBattle();
        AttackScene scene = view.battle;
        BaseAction war = scene.screen.battle;
        Hero kado = war.heroes[0];
        assertSame(kado, UnitStats.allyGeneral);
        assertFalse(scene.playerAttacks);
        Phone.press(Canvas.RIGHT, 2);
        Phone.press(Canvas.FIRE);
        // RIGHT twice then FIRE picks formation 2, which puts row 2 at FORMATION_X[2][2].
        assertEquals(AttackScene.FORMATION_X[2][2], scene.allyUnits[2].position.x);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.DOWN, 2);
        Phone.press(Canvas.RIGHT, 3);
        assertArrayEquals(new byte[] {AttackScene.HOLD, AttackScene.HOLD, AttackScene.ADVANCE, AttackScene.SURROUND}, scene.orders);
        for (int i = 0; i < 60 && scene.outcome == 0; i++) {
            Phone.press(Canvas.FIRE);
            // Waits for the turn and any flying projectile to finish, so the next FIRE starts a
            // new turn.
            for (int t = 0; t < 200 && (scene.turnRequested || view.projectileMoving); t++) Thread.sleep(50);
            if (scene.outcome == 0) Phone.press(Canvas.FIRE);
        }
        assertTrue(scene.turn > 0 && scene.turn <= AttackScene.TURN_LIMIT);
        assertTrue(scene.outcome > 0);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.await(BattleScreen.class);
        assertEquals(scene.computeCost(true), kado.troops);
        // Indexed by outcome. Outcomes 1 to 4 set the enemy general's state to 3, 3, 2 and 2. Only
        // outcomes 2 and 4 change the player's unit, to 3 or 2; every other outcome leaves it at
        // 0.
        byte[] states = {0, 3, 3, 2, 2, 0, 0};
        Hero enemy = UnitStats.enemyGeneral;
        for (int i = 0; i < war.enemyCount; i++) {
            if (war.enemies[i] == enemy && scene.outcome != 5) assertEquals(states[scene.outcome], war.enemyStates[i]);
        }
        if (scene.outcome == 2 || scene.outcome == 4) assertEquals(states[scene.outcome], war.unitStates[0]);
        else assertEquals(0, war.unitStates[0]);
    }
}
