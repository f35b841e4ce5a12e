/*
 * Decides what a computer-controlled unit does on AttackScene's terrain grid, which is indexed
 * [y][x] with rows 0..6 and columns 0..15; directions 0, 1, 2 and 3 step to y-1, y+1, x-1 and x+1.
 * Units attack toward cells with bit 64 set, and any bit of mask 160 blocks a step. advance plans
 * a step toward a cell beside allyUnits[0] with chooseStep, then either attacks (melee for kinds
 * 0, 1 and 3, shooting for kind 2) or takes that step, while advanceAlt only attacks in place. The
 * order methods set each enemy unit's order and use isBeaten to decide on a retreat.
 */
package unnamed;

public final class MoveAi {
    /**
     * The scene whose terrain, unit arrays, counts and tactic state the methods read, and whose
     * shoot, meleeAttack and faceAndStep they call.
     */
    public AttackScene game;

    public MoveAi(AttackScene owner) {
        game = owner;
    }

    /**
     * Returns the direction to shoot in, or -1 so the caller moves instead. A marked cell right
     * next to the unit in the preferred direction wins at once. Otherwise each direction is
     * scanned outward, and its nearest marked cell in range adds that direction once; the scans
     * test only bit 64, so blocking cells do not stop them.
     */
    public final byte pickTargetDirection(UnitStats unit, byte preferred) {
        byte[] targets = new byte[4];
        int count = 0;
        int reach = 5;

        if (unit.position.y > 0 && (game.terrain[unit.position.y - 1][unit.position.x] & 64) != 0 && preferred == 0) {
            return 0;
        }
        if (unit.position.y < 6 && (game.terrain[unit.position.y + 1][unit.position.x] & 64) != 0 && preferred == 1) {
            return 1;
        }
        if (unit.position.x > 0 && (game.terrain[unit.position.y][unit.position.x - 1] & 64) != 0 && preferred == 2) {
            return 2;
        }
        if (unit.position.x < 15 && (game.terrain[unit.position.y][unit.position.x + 1] & 64) != 0 && preferred == 3) {
            return 3;
        }
        // enemyTacticState values whose high nibble is 48 widen the scan range from 4 cells to 6; the loops
        // below run dist from 1 to reach - 1.
        if ((game.enemyTacticState & 240) == 48) {
            reach = 7;
        }
        for (int dist = 1; dist < reach; dist++) {
            if (unit.position.y < dist) {
                break;
            }
            if ((game.terrain[unit.position.y - dist][unit.position.x] & 64) != 0) {
                targets[0] = 0;
                count++;
                break;
            }
        }
        for (int dist = 1; dist < reach && unit.position.y + dist <= 6; dist++) {
            if ((game.terrain[unit.position.y + dist][unit.position.x] & 64) != 0) {
                targets[count] = 1;
                count++;
                break;
            }
        }
        for (int dist = 1; dist < reach; dist++) {
            if (unit.position.x < dist) {
                break;
            }
            if ((game.terrain[unit.position.y][unit.position.x - dist] & 64) != 0) {
                targets[count] = 2;
                count++;
                break;
            }
        }
        for (int dist = 1; dist < reach && unit.position.x + dist <= 15; dist++) {
            if ((game.terrain[unit.position.y][unit.position.x + dist] & 64) != 0) {
                targets[count] = 3;
                count++;
                break;
            }
        }
        if (count > 0) {
            // With a preferred step, a roll of 0 or 1 out of 10 returns -1 even though targets
            // were seen, so about one call in five moves instead. Example: marked cells found up
            // and right give targets {0, 3} and count 2, and the next random value picks index 0
            // or 1.
            if (preferred == -1 || Math.abs(Assets.rules.random.nextInt()) % 10 >= 2) {
                return targets[Math.abs(Assets.rules.random.nextInt()) % count];
            }
        }
        return -1;
    }

    /**
     * Like pickTargetDirection but only checks the four neighbours. When unit.kind is 0, a
     * neighbour holding allyUnits[0] is taken at once, regardless of preferred.
     */
    public final byte pickAdjacentDirection(UnitStats unit, byte preferred) {
        byte[] targets = new byte[4];
        int count = 0;

        if (unit.position.y > 0 && (game.terrain[unit.position.y - 1][unit.position.x] & 64) != 0) {
            if (preferred == 0 || (unit.kind == 0 && game.allyUnits[0].position.x == unit.position.x && game.allyUnits[0].position.y == unit.position.y - 1)) {
                return 0;
            }
            targets[0] = 0;
            count++;
        }
        if (unit.position.y < 6 && (game.terrain[unit.position.y + 1][unit.position.x] & 64) != 0) {
            if (preferred == 1 || (unit.kind == 0 && game.allyUnits[0].position.x == unit.position.x && game.allyUnits[0].position.y == unit.position.y + 1)) {
                return 1;
            }
            targets[count] = 1;
            count++;
        }
        if (unit.position.x > 0 && (game.terrain[unit.position.y][unit.position.x - 1] & 64) != 0) {
            if (preferred == 2 || (unit.kind == 0 && game.allyUnits[0].position.x == unit.position.x - 1 && game.allyUnits[0].position.y == unit.position.y)) {
                return 2;
            }
            targets[count] = 2;
            count++;
        }
        if (unit.position.x < 15 && (game.terrain[unit.position.y][unit.position.x + 1] & 64) != 0) {
            if (preferred == 3 || (unit.kind == 0 && game.allyUnits[0].position.x == unit.position.x + 1 && game.allyUnits[0].position.y == unit.position.y)) {
                return 3;
            }
            targets[count] = 3;
            count++;
        }
        if (count > 0) {
            // When a step is planned, neighbours that are neither preferred nor allyUnits[0] are
            // attacked only on a roll of 3 or more out of 10; otherwise -1 sends the caller along
            // that step.
            if (preferred == -1 || Math.abs(Assets.rules.random.nextInt()) % 10 >= 3) {
                return targets[Math.abs(Assets.rules.random.nextInt()) % count];
            }
        }
        return -1;
    }

    /**
     * Returns the step 0..3 that moves the unit toward a cell beside allyUnits[0], or -1. Mask 160
     * marks cells that block movement here.
     */
    public final byte chooseStep(UnitStats unit) {
        byte fallback = -1;
        // Example: allyUnits[0] at (5,3), unit at (2,3), all cells free. Same row, so the left
        // shift is skipped and the destination becomes (5,2); the first horizontal test then
        // returns 3, since (3,3) is free and not the ally's cell.
        byte destX = game.allyUnits[0].position.x;
        byte destY = game.allyUnits[0].position.y;
        byte gridX = unit.position.x;
        byte gridY = unit.position.y;

        // shift the destination off allyUnits[0]'s own cell, then pick a step toward it. Each test
        // reads the cell the destination moves to.
        if (destX > 0 && (game.terrain[destY][destX - 1] & 160) == 0 && destY - gridY != 0) {
            destX--;
        } else if (destY - gridY <= 0) {
            if (destY > 0 && (game.terrain[destY - 1][destX] & 160) == 0) {
                destY--;
            } else if (destY < 6 && (game.terrain[destY + 1][destX] & 160) == 0) {
                destY++;
            } else if (destX < 15 && (game.terrain[destY][destX + 1] & 160) == 0) {
                destX++;
            }
        } else if (destY < 6 && (game.terrain[destY + 1][destX] & 160) == 0) {
            destY++;
        } else if (destY > 0 && (game.terrain[destY - 1][destX] & 160) == 0) {
            destY--;
        } else if (destX < 15 && (game.terrain[destY][destX + 1] & 160) == 0) {
            destX++;
        }
        // Horizontal moves are tried first. A step straight onto allyUnits[0] is kept only as fallback,
        // so it is used only when nothing else applies.
        if (gridX < 15 && destX - gridX > 0 && (game.terrain[gridY][gridX + 1] & 160) == 0) {
            if (game.allyUnits[0].position.x != gridX + 1 || game.allyUnits[0].position.y != gridY) {
                return 3;
            }
            fallback = 3;
        }
        if (gridX > 0 && destX - gridX < 0 && (game.terrain[gridY][gridX - 1] & 160) == 0) {
            if (game.allyUnits[0].position.x != gridX - 1 || game.allyUnits[0].position.y != gridY) {
                return 2;
            }
            fallback = 2;
        }
        // Vertical steps are returned without the allyUnits[0] cell check that the horizontal
        // steps make.
        if (gridY < 6 && destY - gridY > 0 && (game.terrain[gridY + 1][gridX] & 160) == 0) {
            return 1;
        }
        if (gridY > 0 && destY - gridY < 0 && (game.terrain[gridY - 1][gridX] & 160) == 0) {
            return 0;
        }
        // Reached in the destination's column when the vertical step toward it is blocked or the
        // unit already stands there. A free sideways step is taken, chosen by nextNonNegative() %
        // 2 when both sides are open.
        if (destX - gridX == 0) {
            if (gridX < 15 && gridX > 0 && (game.terrain[gridY][gridX + 1] & 160) == 0 && (game.terrain[gridY][gridX - 1] & 160) == 0) {
                return (byte) ((Assets.rules.nextNonNegative() % 2) + 2);
            }
            if (gridX < 15 && (game.terrain[gridY][gridX + 1] & 160) == 0) {
                return (byte) 3;
            }
            if (gridX > 0 && (game.terrain[gridY][gridX - 1] & 160) == 0) {
                return (byte) 2;
            }
        }
        // Same-row counterpart: a free vertical step is taken when the horizontal one is blocked.
        // It also takes precedence over a fallback step onto allyUnits[0].
        if (destY - gridY == 0) {
            if (gridY > 0 && gridY < 6 && (game.terrain[gridY + 1][gridX] & 160) == 0 && (game.terrain[gridY - 1][gridX] & 160) == 0) {
                return (byte) (Assets.rules.nextNonNegative() % 2);
            }
            if (gridY < 6 && (game.terrain[gridY + 1][gridX] & 160) == 0) {
                return (byte) 1;
            }
            if (gridY > 0 && (game.terrain[gridY - 1][gridX] & 160) == 0) {
                return (byte) 0;
            }
        }
        // Callers treat a negative result as no move.
        return fallback;
    }

    /**
     * Ranged turn: plans a step, lets pickTargetDirection favour a target in that step's
     * direction, and shoots when it returns one, otherwise takes the step. Returns false only when
     * it neither shoots nor moves.
     */
    public final boolean stepUnit(UnitStats unit) {
        byte nextStep = chooseStep(unit);
        byte targetDirection = pickTargetDirection(unit, nextStep);
        if (targetDirection >= 0) {
            game.shoot(unit, targetDirection, true);
        } else {
            if (nextStep < 0) {
                return false;
            }
            game.faceAndStep(unit, nextStep);
        }
        return true;
    }

    /**
     * Melee counterpart of stepUnit: it attacks a neighbour found by pickAdjacentDirection instead
     * of shooting.
     */
    public final boolean stepUnitDirect(UnitStats unit) {
        byte nextStep = chooseStep(unit);
        byte adjacentDirection = pickAdjacentDirection(unit, nextStep);
        if (adjacentDirection >= 0) {
            game.meleeAttack(unit, adjacentDirection, true);
        } else {
            if (nextStep < 0) {
                return false;
            }
            game.faceAndStep(unit, nextStep);
        }
        return true;
    }

    /**
     * Attacks a random marked neighbour without moving or planning a step, and returns false when
     * no neighbour is marked.
     */
    public final boolean wander(UnitStats unit) {
        byte[] targets = new byte[4];
        int count = 0;

        if (unit.position.y > 0 && (game.terrain[unit.position.y - 1][unit.position.x] & 64) != 0) {
            targets[0] = 0;
            count++;
        }
        if (unit.position.y < 6 && (game.terrain[unit.position.y + 1][unit.position.x] & 64) != 0) {
            targets[count] = 1;
            count++;
        }
        if (unit.position.x > 0 && (game.terrain[unit.position.y][unit.position.x - 1] & 64) != 0) {
            targets[count] = 2;
            count++;
        }
        if (unit.position.x < 15 && (game.terrain[unit.position.y][unit.position.x + 1] & 64) != 0) {
            targets[count] = 3;
            count++;
        }
        if (count == 0) {
            return false;
        }
        game.meleeAttack(unit, targets[Math.abs(Assets.rules.random.nextInt()) % count], true);
        return true;
    }

    /**
     * Shooting counterpart of wander. It scans each direction as far as pickTargetDirection does
     * and picks among the hits at random, with no preferred direction or skip roll.
     */
    public final boolean wanderScan(UnitStats unit) {
        byte[] targets = new byte[4];
        int count = 0;
        int reach = 5;

        if ((game.enemyTacticState & 240) == 48) {
            reach = 7;
        }
        for (int dist = 1; dist < reach && unit.position.y >= dist; dist++) {
            if ((game.terrain[unit.position.y - dist][unit.position.x] & 64) != 0) {
                targets[0] = 0;
                count++;
                break;
            }
        }
        for (int dist = 1; dist < reach && unit.position.y + dist <= 6; dist++) {
            if ((game.terrain[unit.position.y + dist][unit.position.x] & 64) != 0) {
                targets[count] = 1;
                count++;
                break;
            }
        }
        for (int dist = 1; dist < reach && unit.position.x >= dist; dist++) {
            if ((game.terrain[unit.position.y][unit.position.x - dist] & 64) != 0) {
                targets[count] = 2;
                count++;
                break;
            }
        }
        for (int dist = 1; dist < reach && unit.position.x + dist <= 15; dist++) {
            if ((game.terrain[unit.position.y][unit.position.x + dist] & 64) != 0) {
                targets[count] = 3;
                count++;
                break;
            }
        }
        if (count == 0) {
            return false;
        }
        game.shoot(unit, targets[Math.abs(Assets.rules.random.nextInt()) % count], true);
        return true;
    }

    /**
     * Moves the unit one cell right, or takes it off the field when it already stands in column
     * 15. Returns false when the cell to its right has any bit of mask 224.
     */
    public final boolean resetAtRightEdge(UnitStats unit) {
        // The column check runs first, so a unit in column 15 never reads past the grid and goes
        // straight to removal.
        if (unit.position.x < 15 && (game.terrain[unit.position.y][unit.position.x + 1] & 224) != 0) {
            return false;
        }
        if (unit.position.x == 15) {
            // Masking with 50 keeps only bits 32, 16 and 2 of the unit's cell. The -1 position and
            // cleared canAct then keep advance and advanceAlt from acting on the unit.
            game.terrain[unit.position.y][unit.position.x] = (byte) (game.terrain[unit.position.y][unit.position.x] & 50);
            unit.position.x = -1;
            unit.position.y = -1;
            unit.canAct = false;
            return true;
        }
        unit.moveRight(game.terrain);
        return true;
    }

    /**
     * Full turn for an acting unit: it faces the step chooseStep plans when there is one, then
     * kinds 0, 1 and 3 go through stepUnitDirect and kind 2 through stepUnit. Other kinds, and
     * units that cannot act, return false.
     */
    public final boolean advance(UnitStats unit) {
        if (unit.canAct) {
            if (chooseStep(unit) >= 0) {
                unit.direction = chooseStep(unit);
            }
            switch (unit.kind) {
                case 0:
                case 1:
                case 3:
                    return stepUnitDirect(unit);
                case 2:
                    return stepUnit(unit);
            }
        }
        return false;
    }

    /**
     * In-place turn: acting units only attack, kinds 0, 1 and 3 by wander and kind 2 by
     * wanderScan, and never move.
     */
    public final boolean advanceAlt(UnitStats unit) {
        if (unit.canAct) {
            switch (unit.kind) {
                case 0:
                case 1:
                case 3:
                    return wander(unit);
                case 2:
                    return wanderScan(unit);
            }
        }
        return false;
    }

    /**
     * True when enemyUnits[0] is at order 2, or when the summed soldiers of allyUnits (excluding index 0)
     * exceeds 300 while own units (excluding index 0) total under 100. The sums are truncated to
     * short.
     */
    public final boolean isBeaten() {
        short foeWeight = 0;
        short ownWeight = 0;

        // A retreat already ordered for enemyUnits[0] decides the result before any soldiers are
        // summed.
        if (game.enemyUnits[0].order == AttackScene.RETREAT) {
            return true;
        }
        // The AI's own side is enemyUnits, whose orders it sets, so allyUnits supply the opposing
        // weight.
        for (int i = 1; i < game.allyCount; i++) {
            foeWeight = (short) (foeWeight + game.allyUnits[i].soldiers);
        }
        for (int i = 1; i < game.enemyCount; i++) {
            ownWeight = (short) (ownWeight + game.enemyUnits[i].soldiers);
        }
        // Example: opposing units of 150 and 200 give 350, above 300, and own units of 40 and 50
        // give 90, below 100, so the side counts as beaten.
        if (foeWeight > 300 && ownWeight < 100) {
            return true;
        }
        return false;
    }

    /**
     * chance 7 and above puts enemyUnits[0] at order 0 and below 7 at order 1; every other unit gets
     * order 0. Order 2 for all units takes isBeaten plus chance of at least 4.
     */
    public final void assignAttackingOrders(int chance) {
        // With chance below 4, a beaten side still gets the normal orders below.
        if (isBeaten() && chance >= 4) {
            for (int i = 0; i < game.enemyCount; i++) {
                game.enemyUnits[i].order = AttackScene.RETREAT;
            }
            return;
        }
        if (chance >= 7) {
            game.enemyUnits[0].order = AttackScene.ADVANCE;
        } else {
            game.enemyUnits[0].order = AttackScene.HOLD;
        }
        for (int i = 1; i < game.enemyCount; i++) {
            game.enemyUnits[i].order = AttackScene.ADVANCE;
        }
    }

    /**
     * Uses the same retreat rule as assignAttackingOrders; otherwise every enemy unit, index 0
     * included, is told to hold.
     */
    public final void assignDefendingOrders(int chance) {
        if (isBeaten() && chance >= 4) {
            for (int i = 0; i < game.enemyCount; i++) {
                game.enemyUnits[i].order = AttackScene.RETREAT;
            }
            return;
        }
        for (int i = 0; i < game.enemyCount; i++) {
            game.enemyUnits[i].order = AttackScene.HOLD;
        }
    }
}
