package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import evsaria.Evsaria;

/**
 * One field battle between the player's general and an AI general: the model behind FieldBattleCanvas
 * (its view), DuelCanvas (its duel) and MoveAi (its enemy rows).
 * <p>
 * The field is a 7 x 16 grid. The player's side deploys in columns 0..3 and leaves the field at
 * column 0; the AI side deploys in columns 12..15 and leaves at column 15. A cell keeps terrain in
 * bits 0x02, 0x10 and 0x20 (0x20 blocks movement) and the unit standing on it in 0x40 (player) or
 * 0x80 (AI).
 * <p>
 * Each side has a general's unit (kind 0, row 0, its soldiers are the general's stamina
 * (Hero.stamina)) and up to nine troop units of kinds 1..3 (rows 1..3; kind 2 shoots). A troop unit's
 * soldiers field counts its soldiers, so the troop rows together hold the general's troops (Hero.troops).
 * <p>
 * Turns run on the scene's own thread (start); advanceTurn only asks for one. The battle ends when a
 * general's unit is destroyed (killed, or captured when the capture roll succeeds), a general leaves
 * the field, a duel ends, or the turn limit passes (the attacker withdraws).
 */
public final class AttackScene implements Runnable {

    /** Order values, the index of FieldBattleCanvas.menuLabels. */
    public static final byte ADVANCE = 0, HOLD = 1, RETREAT = 2, SURROUND = 3, TACTIC = 4;
    /** After this many turns the attacking side withdraws. */
    public static final byte TURN_LIMIT = 30;
    /** Tactic point costs, in the order of FieldBattleCanvas.tacticNames. */
    public static final byte[] TACTIC_COSTS = {3, 5, 7, 8, 10, 12};
    /**
     * Deployment of the player's side for the four formations; slot 0 is the general, slots 1..9
     * are the troop units of kinds 1, 2, 3, 1, 2, 3, ... The AI side uses the mirror (15 - x).
     */
    public static final byte[][] FORMATION_X = {
        {0, 3, 1, 2, 3, 1, 2, 3, 1, 2},
        {0, 2, 1, 3, 2, 1, 3, 2, 1, 3},
        {0, 2, 3, 1, 2, 3, 1, 2, 3, 1},
        {0, 3, 2, 3, 3, 2, 3, 3, 2, 3}};
    public static final byte[][] FORMATION_Y = {
        {3, 3, 3, 1, 2, 2, 5, 4, 4, 0},
        {3, 3, 1, 0, 2, 5, 6, 4, 3, 5},
        {3, 3, 3, 2, 2, 2, 4, 4, 4, 3},
        {3, 2, 3, 3, 4, 1, 1, 6, 5, 5}};

    public BattleScreen screen;
    public Evsaria midlet;
    public FieldBattleCanvas resultScreen;
    public MoveAi ai;
    public Combat combat = new Combat();
    /** True when the player started the battle (BattleScreen.attack), false for an AI attack. */
    public boolean playerAttacks;

    /** The field, [row = y][column = x]. */
    public byte[][] terrain;
    public int mapWidth = 16;
    public int mapHeight = 7;

    public UnitStats[] allyUnits;
    public UnitStats[] enemyUnits;
    public byte allyCount;
    public byte enemyCount;
    /** Soldiers per row (index = unit kind); row 0 is the general's stamina. */
    public short[] allySoldiers = new short[4];
    public short[] enemySoldiers = new short[4];
    /**
     * Tactic in force on a side: high nibble = tactic index + 1 (咒缚 0x10 on the bound side, 连弩
     * 0x30, 呐喊 0x40, 火矢 0x50), low nibble = turns left. 0 = none, and only then can the player
     * open the tactics.
     */
    public byte allyTacticState;
    public byte enemyTacticState;

    /** Order of each row (ADVANCE..TACTIC); only row 0 may hold TACTIC. */
    public byte[] orders = {HOLD, ADVANCE, ADVANCE, ADVANCE};
    public byte selectedRow = 0;
    /** 0 intro, 1 field view, 2 order entry. */
    public byte phase = 0;
    public byte turn = 0;
    /** Ticks left of the 爆炎 fire sweep (set to 40 by FieldBattleCanvas). */
    public byte effectTimer = 0;

    /**
     * 0 while fighting; 1 enemy general killed, 2 own killed, 3 enemy captured, 4 own captured,
     * 5 enemy retreated, 6 own retreated.
     */
    public byte outcome = 0;
    /** Stamina the retreating general lost in this battle, shown with outcomes 5 and 6. */
    public byte staminaLoss = 0;
    /** Duel command labels, drawn by DuelCanvas. */
    public Image resultBackdrop;

    /** Stamina and troops of both generals when the battle opened. */
    public byte allyStamina;
    public byte enemyStamina;
    public short allyTroops;
    public short enemyTroops;
    /** The AI general's tactic points; the player's are UnitStats.tacticPoints. */
    public byte enemyTacticPoints;
    public boolean turnRequested = false;
    public boolean inDuel = false;
    public boolean finished = false;

    public AttackScene(BattleScreen screen, Evsaria midlet, Hero own, Hero enemy, boolean playerAttacks, byte terrainType) {
        this.screen = screen;
        this.midlet = midlet;
        this.playerAttacks = playerAttacks;
        UnitStats.setGenerals(own, enemy);
        this.allyStamina = own.stamina;
        this.enemyStamina = enemy.stamina;
        // Points are 13% of intelligence, rounded down: 85 gives 11.
        this.enemyTacticPoints = (byte) (enemy.intelligence * 13 / 100);
        // The terrain must exist before deploy, which writes unit bits into it.
        this.buildTerrain(terrainType);
        this.allyUnits = this.buildUnits(own, true);
        this.allyCount = (byte) this.allyUnits.length;
        this.enemyUnits = this.buildUnits(enemy, false);
        this.enemyCount = (byte) this.enemyUnits.length;
        // The AI picks its formation at random; the player picks one on the first screen.
        this.deploy(this.enemyUnits, this.enemyCount, (byte) (Assets.rules.nextNonNegative() % 4), false);
        this.ai = new MoveAi(this);
        this.resultBackdrop = Assets.footerBar;
        // Starting troops, kept so finish can work out the losses that become experience.
        this.allyTroops = this.computeCost(true);
        this.enemyTroops = this.computeCost(false);
    } //AttackScene

    /**
     * Terrain type 2 (a castle) gets a wall with two gates and a moat in front of it, on the
     * defender's side, drawn from tiles by FieldBattleCanvas. Every other type is an open field under a
     * full map picture.
     */
    public final void buildTerrain(byte terrainType) {
        this.terrain = new byte[this.mapHeight][this.mapWidth];
        if (terrainType == 2) {
            // The castle stands on the defender's side. It uses columns 10 and 8 when the player
            // attacks from the left and 5 and 7 otherwise, so the moat lies on the attacker's side
            // of the wall.
            byte wall = this.playerAttacks ? (byte) 10 : (byte) 5;
            byte moat = this.playerAttacks ? (byte) 8 : (byte) 7;
            for (byte y = 0; y < this.mapHeight; ++y) {
                // 0x10 has none of the 0xE0 bits, so the moat never blocks in isFree; only 0x20
                // does.
                this.terrain[y][moat] = 0x10;
                // Rows 1 and 5 are the gates, marked 0x02 instead of the blocking 0x20.
                this.terrain[y][wall] = (y == 1 || y == 5) ? (byte) 0x02 : (byte) 0x20;
            }
        }
    } //buildTerrain

    /**
     * The general's unit takes his stamina; the troops are shared out over up to nine units of at
     * most about a hundred soldiers, kinds 1, 2, 3 in turn.
     */
    public final UnitStats[] buildUnits(Hero general, boolean ally) {
        int troops = general.troops < 0 ? 0 : general.troops;
        // One troop unit per started hundred: 0 troops give only the general's unit, and 450 give
        // five.
        int troopUnits = (troops + 99) / 100;
        if (troopUnits > 9) {
            troopUnits = 9;
        }
        UnitStats[] units = new UnitStats[1 + troopUnits];
        for (byte i = 0; i < units.length; ++i) {
            UnitStats unit = new UnitStats();
            unit.position = new ByteRecord();
            // Kinds cycle 1, 2, 3, so unit 4 is kind 1 again.
            unit.kind = i == 0 ? 0 : (byte) (1 + (i - 1) % 3);
            if (i == 0) {
                // Never below 1, so the general's unit starts on the field even at 0 stamina.
                unit.soldiers = general.stamina < 1 ? 1 : general.stamina;
            } else {
                // The remainder goes one each to the first units: 453 over five units gives 91,
                // 91, 91, 90, 90.
                int share = troops / troopUnits + ((i - 1) < troops % troopUnits ? 1 : 0);
                // soldiers is a byte, so a share over 127 is cut to 127 and nine units hold at
                // most 1143.
                unit.soldiers = (byte) (share > 127 ? 127 : share);
            }
            // Player units face right (3) and AI units face left (2), toward each other.
            unit.direction = ally ? (byte) 3 : (byte) 2;
            unit.order = HOLD;
            unit.updateStats(ally);
            units[i] = unit;
        }
        return units;
    } //buildUnits

    /** Places a side's units by formation; the AI side is mirrored to the right edge. */
    public final void deploy(UnitStats[] units, byte count, byte formation, boolean ally) {
        // Clears the unit bits of the cells this side stood on, so picking another formation
        // leaves no stale marks. &= 0x32 keeps only the terrain bits 0x02, 0x10 and 0x20.
        for (byte i = 0; i < count; ++i) {
            UnitStats unit = units[i];
            if (unit.position.x >= 0 && unit.canAct && this.terrain[unit.position.y][unit.position.x] != 0) {
                this.terrain[unit.position.y][unit.position.x] &= 0x32;
            }
        }
        for (byte i = 0; i < count; ++i) {
            UnitStats unit = units[i];
            byte x = FORMATION_X[formation][i];
            // Mirror: column 3 becomes 12 and column 0 becomes 15.
            unit.position.x = ally ? x : (byte) (this.mapWidth - 1 - x);
            unit.position.y = FORMATION_Y[formation][i];
            this.terrain[unit.position.y][unit.position.x] |= ally ? (byte) 0x40 : (byte) 0x80;
        }
    } //deploy

    /** The formation column chosen on FieldBattleCanvas's first screen, 0..3. */
    public final void setFormation(byte formation) {
        // & 3 keeps the index within 0..3, the rows of FORMATION_X.
        this.deploy(this.allyUnits, this.allyCount, (byte) (formation & 3), true);
    } //setFormation

    /** Starts the scene thread that runs the turns and keeps the view painted. */
    public final void start() {
        new Thread(this).start();
    } //start

    /**
     * resultScreen must be set before start, since the loop uses it without a null check. The loop
     * stops once an outcome is set or finish has run, then paints one last time.
     */
    public final void run() {
        while (this.outcome == 0 && !this.finished) {
            try {
                if (!this.inDuel) {
                    // A fire sweep takes over the loop until it ends; a requested turn waits
                    // meanwhile.
                    if (this.resultScreen.fireSweeping) {
                        this.fireSweep();
                    } else if (this.turnRequested) {
                        this.runTurn();
                        this.turnRequested = false;
                    }
                }
            } catch (RuntimeException e) {
                // A fault in one turn must not freeze the battle screen.
                this.resultScreen.fireSweeping = false;
                this.turnRequested = false;
            }
            // About ten passes a second, each one repainting the view.
            this.refresh(100);
        }
        this.resultScreen.repaint();
    } //run

    /** Asks the scene thread for one turn with the current orders. */
    public final void advanceTurn() {
        // Only sets a flag; the scene thread runs the turn on its next pass, at most about 100 ms
        // later.
        this.turnRequested = true;
    } //advanceTurn

    public final void refresh(int millis) {
        if (this.resultScreen != null) {
            this.resultScreen.repaint();
        }
        try {
            // An interrupted sleep just cuts the pause short.
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    } //refresh

    /**
     * One turn: the player's rows act in row order by their orders, then the AI rows by MoveAi,
     * then the tactics in force count down.
     */
    public final void runTurn() {
        ++this.turn;
        // A side bound by 咒缚 loses its turn.
        if ((this.allyTacticState & 0xF0) != 0x10) {
            // Rows are unit kinds. The general's unit acts first, then every kind-1 unit, and so
            // on, each under its row's order.
            for (byte row = 0; row < 4 && this.outcome == 0; ++row) {
                for (byte i = 0; i < this.allyCount && this.outcome == 0; ++i) {
                    if (this.allyUnits[i].kind == row && this.allyUnits[i].canAct) {
                        this.actAlly(this.allyUnits[i], this.orders[row]);
                        this.refresh(60);
                    }
                }
            }
        }
        // The AI's tactic roll comes before its orders, so a tactic it gains already helps this
        // turn's moves.
        if (this.outcome == 0 && (this.enemyTacticState & 0xF0) != 0x10) {
            this.enemyTactic();
            int chance = Assets.rules.nextNonNegative() % 10;
            // A defending AI holds its ground; an attacking AI comes on. Both withdraw when beaten.
            if (this.playerAttacks) {
                this.ai.assignDefendingOrders(chance);
            } else {
                this.ai.assignAttackingOrders(chance);
            }
            for (byte i = 0; i < this.enemyCount && this.outcome == 0; ++i) {
                UnitStats unit = this.enemyUnits[i];
                if (!unit.canAct) {
                    continue;
                }
                if (unit.order == RETREAT) {
                    this.ai.resetAtRightEdge(unit);
                } else if (unit.order == ADVANCE) {
                    this.ai.advance(unit);
                } else {
                    this.ai.advanceAlt(unit);
                }
                this.refresh(60);
            }
        }
        this.checkDeparted();
        // Counted down after both sides have acted. A state set to 0x13 between turns covers three
        // turns. An AI bind set during a turn is already 0x12 at that turn's end, so it costs the
        // player two turns.
        this.allyTacticState = this.countDown(this.allyTacticState);
        this.enemyTacticState = this.countDown(this.enemyTacticState);
        // turn was raised at the start, so the 30th turn is the last.
        if (this.outcome == 0 && this.turn >= TURN_LIMIT) {
            // The attacker could not force a result in time and withdraws.
            this.end(this.playerAttacks ? (byte) 6 : (byte) 5);
        }
        this.updateCounts();
    } //runTurn

    public final byte countDown(byte tacticState) {
        // A low nibble of 1 or 0 clears the whole state: 0x13, 0x12, 0x11, then 0.
        if ((tacticState & 0x0F) <= 1) {
            return 0;
        }
        return (byte) (tacticState - 1);
    } //countDown

    /** A general's unit that left the field (column 0 or 15) ends the battle as a retreat. */
    public final void checkDeparted() {
        if (this.outcome != 0) {
            return;
        }
        // A general's unit off the field with soldiers left went out alive; one at 0 soldiers was
        // already handled by wound. The AI side is checked first, so it wins when both leave in
        // the same turn.
        if (!this.enemyUnits[0].canAct && this.enemyUnits[0].soldiers > 0) {
            this.end((byte) 5);
        } else if (!this.allyUnits[0].canAct && this.allyUnits[0].soldiers > 0) {
            this.end((byte) 6);
        }
    } //checkDeparted

    /** One player unit's action for its row order. */
    public final void actAlly(UnitStats unit, byte order) {
        if (order == RETREAT) {
            // Column 0 is the player's exit.
            if (unit.position.x == 0) {
                this.leaveField(unit);
                this.checkDeparted();
            } else if ((this.terrain[unit.position.y][unit.position.x - 1] & 0xE0) == 0) {
                unit.moveLeft(this.terrain);
            } else {
                // Sidesteps up when that cell is free and down otherwise; faceAndStep only turns
                // the unit if down is blocked too.
                byte side = unit.position.y > 0 && (this.terrain[unit.position.y - 1][unit.position.x] & 0xE0) == 0 ? (byte) 0 : (byte) 1;
                this.faceAndStep(unit, side);
            }
            return;
        }
        // Surround aims at the AI general only while his unit is on the field.
        UnitStats goal = order == SURROUND && this.enemyUnits[0].canAct ? this.enemyUnits[0] : null;
        byte direction = this.findTarget(unit, (byte) 0x80, goal);
        if (direction >= 0) {
            if (unit.kind == 2) {
                this.shoot(unit, direction, false);
            } else {
                this.meleeAttack(unit, direction, false);
            }
            return;
        }
        // Holding rows, and the general under a tactic order, still attack whatever is in reach
        // but never move.
        if (order == HOLD || order == TACTIC) {
            return;
        }
        if (goal == null) {
            goal = this.nearestEnemy(unit);
        }
        if (goal != null) {
            byte step = this.stepToward(unit, goal);
            if (step >= 0) {
                this.faceAndStep(unit, step);
            }
        }
    } //actAlly

    /** Reach of a unit: 1 for melee, 4 for archers and 6 under 连弩. */
    public final byte reachOf(UnitStats unit, boolean enemy) {
        if (unit.kind != 2) {
            return 1;
        }
        // enemy means the unit is on the AI side, so that side's own tactic state decides the
        // reach.
        return ((enemy ? this.enemyTacticState : this.allyTacticState) & 0xF0) == 0x30 ? (byte) 6 : (byte) 4;
    } //reachOf

    /**
     * The direction (0 up, 1 down, 2 left, 3 right) of the nearest opposing unit in reach, or -1.
     * With a goal unit, a direction that hits the goal wins.
     */
    public final byte findTarget(UnitStats unit, byte foeBit, UnitStats goal) {
        // foeBit 0x40 means an AI unit is looking, so the AI side's state sets the reach.
        byte reach = this.reachOf(unit, foeBit == 0x40);
        byte best = -1;
        int bestDistance = 99;
        for (byte direction = 0; direction < 4; ++direction) {
            int x = unit.position.x;
            int y = unit.position.y;
            for (int distance = 1; distance <= reach; ++distance) {
                x += direction == 2 ? -1 : direction == 3 ? 1 : 0;
                y += direction == 0 ? -1 : direction == 1 ? 1 : 0;
                if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight) {
                    break;
                }
                // Only the foe bit stops a line; own units and walls in between do not.
                if ((this.terrain[y][x] & foeBit) != 0) {
                    if (goal != null && goal.position.x == x && goal.position.y == y) {
                        return direction;
                    }
                    // The comparison is strict, so on equal distance the earlier direction (up,
                    // down, left, right) stays.
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = direction;
                    }
                    break;
                }
            }
        }
        return best;
    } //findTarget

    public final UnitStats nearestEnemy(UnitStats unit) {
        UnitStats nearest = null;
        int best = 99;
        for (byte i = 0; i < this.enemyCount; ++i) {
            UnitStats foe = this.enemyUnits[i];
            if (foe.canAct) {
                int distance = Math.abs(foe.position.x - unit.position.x) + Math.abs(foe.position.y - unit.position.y);
                // Manhattan distance. Ties keep the earlier unit, so the general at index 0 wins
                // them.
                if (distance < best) {
                    best = distance;
                    nearest = foe;
                }
            }
        }
        return nearest;
    } //nearestEnemy

    /** A free step that brings the unit closer to the goal, the longer axis first, or -1. */
    public final byte stepToward(UnitStats unit, UnitStats goal) {
        int dx = goal.position.x - unit.position.x;
        int dy = goal.position.y - unit.position.y;
        byte horizontal = dx > 0 ? (byte) 3 : dx < 0 ? (byte) 2 : (byte) -1;
        byte vertical = dy > 0 ? (byte) 1 : dy < 0 ? (byte) 0 : (byte) -1;
        // The longer axis goes first, and horizontal wins a tie: dx = 3, dy = -1 tries right, then
        // up.
        byte first = Math.abs(dx) >= Math.abs(dy) ? horizontal : vertical;
        byte second = first == horizontal ? vertical : horizontal;
        if (first >= 0 && this.isFree(unit, first)) {
            return first;
        }
        if (second >= 0 && this.isFree(unit, second)) {
            return second;
        }
        // Blocked on the way: sidestep across the main axis.
        if (first == horizontal) {
            if (this.isFree(unit, (byte) 0)) {
                return 0;
            }
            if (this.isFree(unit, (byte) 1)) {
                return 1;
            }
        }
        return -1;
    } //stepToward

    public final boolean isFree(UnitStats unit, byte direction) {
        int x = unit.position.x + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
        int y = unit.position.y + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
        return x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight && (this.terrain[y][x] & 0xE0) == 0;
    } //isFree

    /** Turns the unit to the direction and steps there when the cell is free. */
    public final void faceAndStep(UnitStats unit, byte direction) {
        if (direction < 0 || !unit.canAct) {
            return;
        }
        if (this.isFree(unit, direction)) {
            switch (direction) {
                case 0:
                    unit.moveUp(this.terrain);
                    break;
                case 1:
                    unit.moveDown(this.terrain);
                    break;
                case 2:
                    unit.moveLeft(this.terrain);
                    break;
                default:
                    unit.moveRight(this.terrain);
            }
        } else {
            // A blocked unit only turns to face the cell.
            unit.direction = direction;
        }
    } //faceAndStep

    /**
     * A ranged attack: shoots the first opposing unit in the direction within reach, with the
     * projectile animation. enemy = the shooter is on the AI side.
     */
    public final void shoot(UnitStats unit, byte direction, boolean enemy) {
        byte foeBit = enemy ? (byte) 0x40 : (byte) 0x80;
        byte reach = this.reachOf(unit, enemy);
        int x = unit.position.x;
        int y = unit.position.y;
        unit.direction = direction;
        for (int distance = 1; distance <= reach; ++distance) {
            x += direction == 2 ? -1 : direction == 3 ? 1 : 0;
            y += direction == 0 ? -1 : direction == 1 ? 1 : 0;
            if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight) {
                return;
            }
            if ((this.terrain[y][x] & foeBit) != 0) {
                // unitAt's flag names the side searched. An AI shooter (enemy true) therefore hits
                // a player unit, and the reverse.
                UnitStats target = this.unitAt(x, y, enemy);
                if (target != null) {
                    this.resultScreen.startProjectile(unit.position, target.position, !enemy);
                    // Let the projectile fly; FieldBattleCanvas moves it 8 px per paint.
                    for (byte frame = 0; frame < 20 && this.resultScreen.projectileMoving; ++frame) {
                        this.refresh(40);
                    }
                    this.resultScreen.projectileMoving = false;
                    this.strike(unit, target, enemy, true);
                }
                return;
            }
        }
    } //shoot

    /** A melee attack on the adjacent cell in the direction. enemy = the attacker is on the AI side. */
    public final void meleeAttack(UnitStats unit, byte direction, boolean enemy) {
        int x = unit.position.x + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
        int y = unit.position.y + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
        unit.direction = direction;
        if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight) {
            return;
        }
        UnitStats target = this.unitAt(x, y, enemy);
        if (target != null) {
            this.strike(unit, target, enemy, false);
        }
    } //meleeAttack

    /** The unit of one side standing on a cell, or null. */
    public final UnitStats unitAt(int x, int y, boolean ally) {
        UnitStats[] units = ally ? this.allyUnits : this.enemyUnits;
        byte count = ally ? this.allyCount : this.enemyCount;
        for (byte i = 0; i < count; ++i) {
            if (units[i].canAct && units[i].position.x == x && units[i].position.y == y) {
                return units[i];
            }
        }
        return null;
    } //unitAt

    /**
     * Casualties from Combat.calcDamage scaled by the attacker's soldiers; 呐喊 adds half, and so
     * does 火矢 for shots. A general's unit loses stamina instead of troops.
     */
    public final void strike(UnitStats attacker, UnitStats target, boolean enemy, boolean ranged) {
        // The attacker's general, which is the AI's when enemy is true.
        Hero general = enemy ? UnitStats.enemyGeneral : UnitStats.allyGeneral;
        byte tacticState = enemy ? this.enemyTacticState : this.allyTacticState;
        int damage = this.combat.calcDamage(general, attacker.attack, target.defense < 1 ? 1 : target.defense);
        // Casualties grow with the attacker's soldiers: damage 64 from a unit of 100 gives 64 *
        // 120 / 320 = 24, or 36 under 呐喊.
        int loss = damage * (attacker.soldiers + 20) / 320;
        if ((tacticState & 0xF0) == 0x40 || ranged && (tacticState & 0xF0) == 0x50) {
            loss = loss * 3 / 2;
        }
        // A hit always costs at least one soldier. !enemy means a player attacker wounds an AI
        // unit.
        this.wound(target, loss < 1 ? 1 : loss, !enemy);
    } //strike

    /** Takes soldiers from a unit; an emptied unit leaves the field, an emptied general is beaten. */
    public final void wound(UnitStats target, int loss, boolean targetIsEnemy) {
        int rest = target.soldiers - loss;
        target.soldiers = (byte) (rest < 0 ? 0 : rest);
        target.hasMoved = true;
        // A general's unit is his stamina, so the hero's stamina follows the unit down.
        if (target.kind == 0) {
            (targetIsEnemy ? UnitStats.enemyGeneral : UnitStats.allyGeneral).stamina = target.soldiers;
        }
        // An emptied unit leaves the field; for a general, the battle then ends through
        // defeatGeneral.
        if (target.soldiers == 0) {
            this.leaveField(target);
            if (target.kind == 0) {
                this.defeatGeneral(targetIsEnemy);
            }
        }
        this.updateCounts();
    } //wound

    public final void leaveField(UnitStats unit) {
        // &= 0x32 drops the unit bits and keeps the terrain. Position -1 makes deploy and unitAt
        // pass over the unit. Its soldiers are left as they are, and computeCost still counts
        // them.
        this.terrain[unit.position.y][unit.position.x] &= 0x32;
        unit.position.x = -1;
        unit.position.y = -1;
        unit.canAct = false;
    } //leaveField

    /** A general whose own unit is wiped out is captured when the roll allows, otherwise killed. */
    public final void defeatGeneral(boolean enemyBeaten) {
        Hero winner = enemyBeaten ? UnitStats.allyGeneral : UnitStats.enemyGeneral;
        Hero loser = enemyBeaten ? UnitStats.enemyGeneral : UnitStats.allyGeneral;
        if (this.combat.rollCapture(winner, loser)) {
            this.end(enemyBeaten ? (byte) 3 : (byte) 4);
        } else {
            this.end(enemyBeaten ? (byte) 1 : (byte) 2);
        }
    } //defeatGeneral

    /**
     * 爆炎: a fire wall runs right from the player's general, one column every third tick, and burns
     * the AI units in its three rows.
     */
    public final void fireSweep() {
        // One column every third tick; with the timer starting at 40, the first step comes at 39.
        if (this.effectTimer % 3 == 0) {
            ++this.resultScreen.fireColumn;
            // Covers the three rows around the general, with the top clamped to row 0 and the
            // bottom stopped at the last row.
            int row = this.allyUnits[0].position.y - 1;
            if (row < 0) {
                row = 0;
            }
            // Burns the two columns just ahead of the front.
            for (int column = this.resultScreen.fireColumn + 1; column <= this.resultScreen.fireColumn + 2; ++column) {
                for (int y = row; y < row + 3 && y < this.mapHeight; ++y) {
                    UnitStats target;
                    if (column < this.mapWidth && (target = this.unitAt(column, y, false)) != null) {
                        // The damage is 10 + intelligence / 4 + 0..9, so intelligence 80 deals 30
                        // to 39 per unit per step.
                        this.wound(target, 10 + UnitStats.allyGeneral.intelligence / 4 + Assets.rules.nextNonNegative() % 10, true);
                    }
                }
            }
        }
        --this.effectTimer;
        // Ends at column 13, when the timer runs out, or when the battle is decided.
        if (this.resultScreen.fireColumn >= 13 || this.effectTimer <= 0 || this.outcome != 0) {
            this.resultScreen.fireSweeping = false;
        }
    } //fireSweep

    public final byte tacticCost(byte tactic) {
        return TACTIC_COSTS[tactic];
    } //tacticCost

    /**
     * Pays the tactic from the point pool (UnitStats.tacticPoints) and rolls it with the generals'
     * intelligence. 挑战 and 爆炎 are then carried out by FieldBattleCanvas (duel, fire sweep); the others
     * put a three-turn effect on a side.
     */
    public final boolean tryTactic(byte tactic) {
        // Points are paid before the roll, so a failed tactic still costs them.
        UnitStats.tacticPoints -= this.tacticCost(tactic);
        if (!Assets.rules.rollSuccess(UnitStats.allyGeneral, UnitStats.enemyGeneral)) {
            return false;
        }
        // Tactics 1 and 5 set no state here. Tactic 0 binds the AI side, and 2..4 put their effect
        // on the player's side, each for three turns.
        switch (tactic) {
            case 0:
                this.enemyTacticState = 0x13;
                break;
            case 2:
                this.allyTacticState = 0x33;
                break;
            case 3:
                this.allyTacticState = 0x43;
                break;
            case 4:
                this.allyTacticState = 0x53;
                break;
            default:
                break;
        }
        return true;
    } //tryTactic

    /**
     * The AI general may use a tactic from his own pool (13% of his intelligence) when none is in
     * force on his side: 咒缚 binds the player's side, 连弩 widens his archers' reach, 呐喊 and 火矢
     * raise his casualties.
     */
    public final void enemyTactic() {
        // Acts only when its own side has no tactic in force, and then with a 2 in 10 chance per
        // turn.
        if (this.enemyTacticState != 0 || Assets.rules.nextNonNegative() % 10 >= 2) {
            return;
        }
        byte[] choices = {0, 2, 3, 4};
        byte tactic = choices[Assets.rules.nextNonNegative() % 4];
        if (this.enemyTacticPoints < this.tacticCost(tactic)) {
            return;
        }
        // Paid before the roll, as for the player.
        this.enemyTacticPoints -= this.tacticCost(tactic);
        if (Assets.rules.rollSuccess(UnitStats.enemyGeneral, UnitStats.allyGeneral)) {
            if (tactic == 0) {
                // The bind goes on the player's side. The other tactics go on the AI's side, coded
                // as for the player: tactic 2 gives 0x33.
                this.allyTacticState = 0x13;
            } else {
                this.enemyTacticState = (byte) (((tactic + 1) << 4) | 3);
            }
        }
    } //enemyTactic

    /** 挑战 succeeded: the generals fight it out in DuelCanvas, which ends the battle. */
    public final void startDuel() {
        this.inDuel = true;
        Display.getDisplay(this.midlet).setCurrent(new DuelCanvas(this.midlet, this.resultScreen, this, UnitStats.allyGeneral, UnitStats.enemyGeneral));
    } //startDuel

    /** Back from the duel: DuelCanvas has set the outcome and shown resultScreen again. */
    public final void resume() {
        this.inDuel = false;
        this.updateCounts();
        this.resultScreen.repaint();
    } //resume

    /** A general fled the duel: true = the AI general, false = the player's. */
    public final void applyResult(boolean enemyFled) {
        this.end(enemyFled ? (byte) 5 : (byte) 6);
    } //applyResult

    /** Sets the outcome; a retreat reports the stamina its general lost in this battle. */
    public final void end(byte result) {
        // The first outcome stands; later calls change nothing.
        if (this.outcome != 0) {
            return;
        }
        if (result == 5) {
            // Stamina lost since the battle opened: 80 at the start and 65 now gives 15.
            this.staminaLoss = (byte) Math.max(0, this.enemyStamina - UnitStats.enemyGeneral.stamina);
        } else if (result == 6) {
            this.staminaLoss = (byte) Math.max(0, this.allyStamina - UnitStats.allyGeneral.stamina);
        }
        this.outcome = result;
    } //end

    /** Refreshes the soldiers per row of both sides. */
    public final void updateCounts() {
        for (byte row = 0; row < 4; ++row) {
            this.allySoldiers[row] = 0;
            this.enemySoldiers[row] = 0;
        }
        for (byte i = 0; i < this.allyCount; ++i) {
            // Indexed by kind, so row 0 holds the general's stamina.
            this.allySoldiers[this.allyUnits[i].kind] += this.allyUnits[i].soldiers;
        }
        for (byte i = 0; i < this.enemyCount; ++i) {
            this.enemySoldiers[this.enemyUnits[i].kind] += this.enemyUnits[i].soldiers;
        }
    } //updateCounts

    /** The troops a side keeps: its troop rows, including units that left the field alive. */
    public final short computeCost(boolean ally) {
        this.updateCounts();
        short[] soldiers = ally ? this.allySoldiers : this.enemySoldiers;
        // Rows 1..3 only; the general's stamina is left out.
        return (short) (soldiers[1] + soldiers[2] + soldiers[3]);
    } //computeCost

    /**
     * Ends the battle: writes troops, experience and the loser's fate (war-map state 3 killed, 2
     * captured) back to the war map, shows BattleScreen again and wakes the war thread waiting on
     * its board.
     */
    public final void finish() {
        // Runs once; later calls return at once.
        if (this.finished) {
            return;
        }
        this.finished = true;
        short allyTroops = this.computeCost(true);
        short enemyTroops = this.computeCost(false);
        // Each general gains as much experience as the troops the other side lost.
        UnitStats.allyGeneral.experience += (short) Math.max(0, this.enemyTroops - enemyTroops);
        UnitStats.enemyGeneral.experience += (short) Math.max(0, this.allyTroops - allyTroops);
        // Levels are updated only after the experience is added.
        Assets.rules.updateLevel(UnitStats.allyGeneral);
        Assets.rules.updateLevel(UnitStats.enemyGeneral);
        UnitStats.allyGeneral.troops = allyTroops;
        UnitStats.enemyGeneral.troops = enemyTroops;
        BaseAction board = this.screen.battle;
        // War-map states: 3 killed, 2 captured.
        byte state = this.outcome == 1 || this.outcome == 2 ? (byte) 3 : this.outcome == 3 || this.outcome == 4 ? (byte) 2 : (byte) 0;
        if (state != 0) {
            boolean enemyLost = this.outcome == 1 || this.outcome == 3;
            Hero[] heroes = enemyLost ? board.enemies : board.heroes;
            byte[] states = enemyLost ? board.enemyStates : board.unitStates;
            ByteRecord[] positions = enemyLost ? board.enemyPositions : board.unitPositions;
            byte count = enemyLost ? board.enemyCount : board.unitCount;
            Hero loser = enemyLost ? UnitStats.enemyGeneral : UnitStats.allyGeneral;
            for (byte i = 0; i < count; ++i) {
                // Matched to the loser by identity; only the first match is marked.
                if (heroes[i] == loser) {
                    // BaseAction.checkOutcome ends the war when a leader is gone.
                    states[i] = state;
                    // Clears bits 0x40 and 0x80 of the loser's war-map cell.
                    Assets.terrain[positions[i].y][positions[i].x] &= (byte) 0x3F;
                    break;
                }
            }
        }
        Assets.sound.startPlayback();
        if (this.playerAttacks) {
            this.screen.resetToSelect();
        }
        Display.getDisplay(this.midlet).setCurrent(this.screen);
        this.screen.repaint();
        // Releases BattleController.runBattle's wait for an AI attack; during the player's turn it
        // makes the war loop look at the outcome at once.
        synchronized (board) {
            board.notifyAll();
        }
    } //finish
}
