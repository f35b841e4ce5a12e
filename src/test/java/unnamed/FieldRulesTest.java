/*
 * Builds an AttackScene directly, without screens, from a fresh CombatCalculator and the loaded
 * tables, pitting the second general of city 8 against the first general of city 9 in formation 0.
 * The tests call the scene's moves, tactics, wounds and end, and Combat's damage, capture and
 * tactic rolls, so each rule is checked without key presses.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules of the field battle and the duel: row orders, tactics, the outcome and Combat's rolls. */
public class FieldRulesTest {
    AttackScene scene;
    Hero own, enemy;

    @Before
    public void setUp() {
        Assets.rules = new CombatCalculator();
        Assets.rules.initRandom();
        Assets.loadTables();
        own = Assets.cities[8].garrison[1];
        enemy = Assets.cities[9].garrison[0];
        scene = new AttackScene(null, null, own, enemy, true, (byte) 0);
        scene.setFormation((byte) 0);
    }

    @Test
    public void rowsFollowTheirOrdersAndAGeneralWhoLeavesTheFieldHasRetreated() {
        assertEquals("the troop rows hold the general's troops", own.troops, scene.computeCost(true));
        UnitStats trooper = scene.allyUnits[1];
        byte x = trooper.position.x;
        scene.actAlly(trooper, AttackScene.HOLD);
        assertEquals(x, trooper.position.x);
        scene.actAlly(trooper, AttackScene.ADVANCE);
        assertEquals(x + 1, trooper.position.x);
        // The cell the trooper moved onto has bit 0x40 set in the terrain grid.
        assertTrue((scene.terrain[trooper.position.y][x + 1] & 0x40) != 0);
        scene.actAlly(trooper, AttackScene.RETREAT);
        assertEquals(x, trooper.position.x);

        UnitStats general = scene.allyUnits[0];
        assertEquals(0, general.position.x);
        // The 5 stamina taken here is what the retreat reports as staminaLoss.
        own.stamina -= 5;
        scene.actAlly(general, AttackScene.RETREAT);
        assertFalse(general.canAct);
        assertEquals("own general retreated", 6, scene.outcome);
        assertEquals(5, scene.staminaLoss);
    }

    @Test
    public void tacticsCostPointsAndLastThreeTurnsAndAWipedOutGeneralEndsTheBattle() {
        UnitStats.tacticPoints = 120;
        int tries = 1;
        while (!scene.tryTactic((byte) 0) && tries < 40) tries++;
        assertEquals("咒缚 binds the enemy side", 0x13, scene.enemyTacticState);
        assertEquals(120 - 3 * tries, UnitStats.tacticPoints);
        // countDown lowers the turn count kept in the low bits: 0x13 becomes 0x12, and 0x11
        // becomes 0, which ends the tactic.
        assertEquals(0x12, scene.countDown(scene.enemyTacticState));
        assertEquals(0, scene.countDown((byte) 0x11));
        UnitStats archer = scene.allyUnits[2];
        assertEquals(4, scene.reachOf(archer, false));
        while (!scene.tryTactic((byte) 2) && UnitStats.tacticPoints >= 7) ;
        assertEquals("连弩", 6, scene.reachOf(archer, false));

        scene.wound(scene.enemyUnits[0], 200, true);
        assertTrue("killed or captured", scene.outcome == 1 || scene.outcome == 3);
        assertEquals(0, enemy.stamina);
        assertFalse(scene.enemyUnits[0].canAct);
        byte outcome = scene.outcome;
        // A later end call does not replace an outcome already set.
        scene.end((byte) 6);
        assertEquals("the first outcome stands", outcome, scene.outcome);
    }

    @Test
    public void combatDamageIsBoundedAndARulerIsNeverTalkedOver() {
        Combat combat = new Combat();
        own.attack = 60;
        // At attack 60 the damage is 132 for the strongest case and 22 for the weakest; the charge
        // in the weakest case still does 1.
        assertEquals(132, combat.calcDamage(own, (short) 1000, (short) 1));
        assertEquals(22, combat.calcDamage(own, (short) 1, (short) 1000));
        assertEquals(1, combat.chargeDamage(own, (short) 1, (short) 1000));
        enemy.loyalty = 100;
        // Fifty rolls against loyalty 100 never capture.
        for (int i = 0; i < 50; i++) assertFalse(combat.rollCapture(own, enemy));
        own.stamina = 5;
        boolean surrenders = false;
        for (int i = 0; i < 50; i++) {
            // At stamina 5 each choice stays within commands 0 to 3, and the surrender, command 3,
            // shows up within fifty rolls.
            byte command = combat.chooseTactic(own, enemy);
            assertTrue(command >= 0 && command <= 3);
            surrenders |= command == 3;
        }
        assertTrue("a worn-out general tries to talk the other over", surrenders);
    }
}
