/*
 * Draws and drives a field battle between two generals on a full-screen canvas in two states:
 * state 1 picks a formation column, and state 2 shows the battle. In state 2, paint branches on
 * the AttackScene's outcome and phase. Phase 1 shows the map with a status panel and minimap,
 * phase 2 shows the order panel with one order per row for four rows, and a positive outcome shows
 * a result message until a key sets skipRequested and the next paint calls finish. keyPressed
 * routes game actions to cursor methods that test state, battle.phase and menuOpen in turn, and
 * confirmAction moves between phases and applies tactics. State is shared both ways: the canvas
 * writes battle.phase, orders, selectedRow and effectTimer, and reads the unit lists, soldier
 * counts, tactic states and the static UnitStats generals and tactic points.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FieldBattleCanvas extends FullCanvas {

    /**
     * 1 is formation selection and 2 is the battle; confirmAction moves 1 to 2, and no code here
     * moves it back.
     */
    public byte state = 1;
    /**
     * Kept in 0..3 by shiftSelection; handed to setFormation when phase 0 is first painted, and
     * places the formation cursor at x = 14 + 33 * column, so column 2 gives 80.
     */
    public byte cursorColumn = 0;
    public Hero ownGeneral;
    public Hero enemyGeneral;
    public AttackScene battle;
    /**
     * Columns scrolled, kept in 0..5 by the left and right keys; added to the terrain column and
     * subtracted from unit x, so with 11 visible columns, map columns up to 15 are read.
     */
    public byte mapScroll = 0;
    /**
     * Map column of the fire marker, seeded from the leading ally's x when tactic 5 succeeds;
     * drawn only while below 13.
     */
    public byte fireColumn = 0;
    /**
     * Projectile position in pixels at 12 per cell, moved by drawProjectile toward targetX and
     * targetY.
     */
    public short spriteX = 0;
    public short spriteY = 0;
    public short targetX = 0;
    public short targetY = 0;
    /**
     * Uses keypad codes 2 up, 4 left, 6 right and 8 down, as shiftSelection and moveOrderCursor
     * do.
     */
    public byte moveDirection = 0;
    /**
     * Written by drawGridFrame on every battlefield paint; drawUnitMarker reads them, so the frame
     * must be drawn before the markers.
     */
    public byte gridOriginX = 0;
    public byte gridOriginY = 0;
    /**
     * While the tactics menu is open, left and right move tacticIndex instead of changing orders,
     * and up and down do nothing.
     */
    public boolean menuOpen = false;
    /**
     * A tactic result message is up; the next key clears it and either starts the duel or advances
     * the turn.
     */
    public boolean resultShown = false;
    /**
     * Set only by a successful tactic 1, so that dismissing its message calls startDuel instead of
     * advanceTurn.
     */
    public boolean duelPending = false;
    public boolean skipRequested = false;
    /**
     * Set once an outcome message has been painted; from then on any key only requests the skip.
     */
    public boolean messageShown = false;
    public boolean tiledMap = false;
    /**
     * While true, keyPressed ignores every navigation key.
     */
    public boolean fireSweeping = false;
    public boolean projectileMoving = false;
    /**
     * Guards the phase 0 setup so formation, start and phase change happen once.
     */
    public boolean introPainted = false;
    /**
     * Matches the length of tacticNames and bounds tacticIndex in moveCursorRight and drawTactics.
     */
    public byte tacticCount = 6;
    public byte tacticIndex = 0;
    public String message = "";
    /**
     * Indexed by the values in battle.orders; only row 0 can reach index 4, which confirmAction
     * treats as opening the tactics menu.
     */
    public String[] menuLabels = {"前进", "待机", "撤退", "包围", "计策"};
    /**
     * The first two characters of each entry are cut out by substring(0, 2) for the success and
     * failure messages; drawTactics lays the six out three per row.
     */
    public String[] tacticNames = {"咒缚 3", "挑战 5", "连弩 7", "呐喊 8", "火矢 10", "爆炎 12"};
    /**
     * Indexed by tactic state >> 4, so the shifted value must stay within 0..5.
     */
    public String[] unitTypeNames = {" ", "咒", " ", "弩", "士", "火"};
    /**
     * Indexed by battle.outcome; index 0 is empty, and outcomes above 4 may get the stamina loss
     * appended in paint.
     */
    public String[] battleMessages = {"", "敌方武将已战死", "我方武将已战死", "敌方武将已俘虏", "我方武将被俘虏", "敌方武将已撤退", "我方武将已撤退"};
    public Image mapImage;
    public Image tiledBackground;
    public Image ownAvatar;
    public Image enemyAvatar;
    public Image spriteImage;
    /**
     * Slot 0 is never loaded; slots 1 to 3 match the nonzero tile codes from toTerrainType.
     */
    public Image[] tileImages;

    /**
     * Loads either one map image or a tiled background plus tiles, depending on toSlotIndex, then
     * both avatars by heroId. For example, kind 6 gives slot 3 and loads "/lib215.jg", while kind
     * 2 gives -2 and selects the tiled map.
     */
    public FieldBattleCanvas(AttackScene battle, Hero ownGeneral, Hero enemyGeneral, byte mapKind) {
        this.ownGeneral = ownGeneral;
        this.enemyGeneral = enemyGeneral;
        this.battle = battle;
        byte slot;
        // a negative slot means the map is built from tiles
        if ((slot = this.toSlotIndex(mapKind)) >= 0) {
            this.mapImage = Assets.loadImage("/lib" + (slot + 212) + ".jg");
        } else {
            this.tiledBackground = Assets.loadImage("/lib216.jg");
            this.tileImages = new Image[4];

            // Starting at 1 loads "/lib217.jg" to "/lib219.jg" into slots 1 to 3.
            for (byte tile = 1; tile < 4; ++tile) {
                this.tileImages[tile] = Assets.loadImage("/lib" + (tile + 216) + ".jg");
            }

            this.tiledMap = true;
        }

        this.ownAvatar = Assets.loadImage("/avatar/" + this.ownGeneral.heroId + ".jg");
        this.enemyAvatar = Assets.loadImage("/avatar/" + this.enemyGeneral.heroId + ".jg");
        Assets.sound.stop();
    }

    /**
     * Kinds 0, 1, 3 and 4 give 1; kind 6 gives 3; kinds 5 and 7 to 12 give 2; kind 2 gives -2; any
     * other kind keeps 0, which makes the constructor load "/lib212.jg".
     */
    public final byte toSlotIndex(byte mapKind) {
        byte slot = 0;
        switch (mapKind) {
            case 0:
            case 1:
            case 3:
            case 4:
                slot = 1;
                break;
            case 2:
                slot = -2;
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                slot = 2;
                break;
            case 6:
                slot = 3;
                break;
            default:
                break;
        }

        return slot;
    }

    /**
     * Synchronized so a paint does not interleave with another call on this canvas's monitor. In
     * state 2, an outcome above 0 takes priority over the phase.
     */
    public final synchronized void paint(Graphics graphics) {
        switch (this.state) {
            case 1:
                this.drawSelectPhase(graphics);
                break;
            case 2:
                if (this.battle.outcome > 0) {
                    // A requested skip ends the battle and draws nothing on this pass.
                    if (this.skipRequested) {
                        this.battle.finish();
                        return;
                    }

                    // Only outcomes 5 and 6 can carry the stamina suffix; for example, outcome 5
                    // with staminaLoss 3 appends " 体力减少3" to the retreat text.
                    if (this.battle.outcome > 4 && this.battle.staminaLoss > 0) {
                        this.message = this.battleMessages[this.battle.outcome] + " 体力减少" + String.valueOf(this.battle.staminaLoss);
                    } else {
                        this.message = this.battleMessages[this.battle.outcome];
                    }

                    this.drawBattleField(graphics);
                    this.drawMessage(graphics);
                    this.messageShown = true;
                    // This runs on every paint while the outcome message is up, so the troops are
                    // recomputed each time.
                    if (UnitStats.allyGeneral.stamina == 0) {
                        // When the ally general has no stamina, the enemy general's troops are
                        // recomputed with false; otherwise the ally's are recomputed with true.
                        UnitStats.enemyGeneral.troops = this.battle.computeCost(false);
                    } else {
                        UnitStats.allyGeneral.troops = this.battle.computeCost(true);
                    }
                } else {
                    switch (this.battle.phase) {
                        case 0:
                            // The first paint in phase 0 draws nothing. It switches to phase 1,
                            // applies the chosen column, starts the battle and asks for another
                            // paint.
                            if (!this.introPainted) {
                                this.introPainted = true;
                                this.battle.phase = 1;
                                this.battle.setFormation(this.cursorColumn);
                                this.battle.start();
                                this.repaint();
                            }
                            break;
                        case 1:
                            this.drawBattleField(graphics);
                            break;
                        case 2:
                            this.drawBattle(graphics);
                    }
                }
        }

    }

    /**
     * Priority order: an outcome message only accepts a skip, then a tactic result waits to be
     * dismissed, and only after that are navigation keys read. Keys are ignored during the fire sweep
     * animation.
     */
    public final void keyPressed(int keyCode) {
        if (this.messageShown) {
            this.skipRequested = true;
            this.repaint();
        } else if (this.resultShown) {
            this.resultShown = false;
            if (this.duelPending) {
                this.duelPending = false;
                this.battle.startDuel();
            } else {
                this.battle.advanceTurn();
            }

            // Resets row 0 to order 1, so the tactics order 4 is not left selected after a tactic.
            this.battle.orders[0] = 1;
            this.repaint();
        } else {
            if (!this.fireSweeping) {
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        this.moveCursorUp();
                        break;
                    case LEFT:
                        this.moveCursorLeft();
                        break;
                    case RIGHT:
                        this.moveCursorRight();
                        break;
                    case DOWN:
                        this.moveCursorDown();
                        break;
                    case FIRE:
                        this.confirmAction();
                        break;
                    case GAME_A:
                        this.closeMenu();
                }

                // Only when not in phase 1, or when a tactic just set a result, does this method
                // request a repaint; phase 1 scrolling does not repaint here.
                if (this.battle.phase != 1 || this.resultShown) {
                    this.repaint();
                    return;
                }
            }

        }
    }

    /**
     * On the GAME_A key. The menu is only opened in phase 2, so closing it also returns to phase 1
     * and advances the turn.
     */
    public final void closeMenu() {
        if (this.battle.phase == 2) {
            this.battle.phase = 1;
            this.battle.advanceTurn();
        }

        if (this.menuOpen) {
            this.menuOpen = false;
            this.tacticIndex = 0;
        }

    }

    /**
     * Checked in order: formation column in state 1, map scroll in phase 1, tactic cursor while
     * the menu is open, and otherwise the selected row's order. With the menu open at index 0,
     * nothing happens.
     */
    public final void moveCursorLeft() {
        if (this.state == 1) {
            this.shiftSelection(4);
        } else if (this.battle.phase == 1) {
            if (this.mapScroll > 0) {
                --this.mapScroll;
            }
        } else if (this.menuOpen && this.tacticIndex > 0) {
            --this.tacticIndex;
        } else if (!this.menuOpen) {
            this.moveOrderCursor(4);
        }

    }

    /**
     * Mirror of moveCursorLeft, with caps of column 3, scroll 5 and tacticCount - 1, and order
     * values capped by moveOrderCursor.
     */
    public final void moveCursorRight() {
        if (this.state == 1) {
            this.shiftSelection(6);
        } else if (this.battle.phase == 1) {
            if (this.mapScroll < 5) {
                ++this.mapScroll;
            }
        } else if (this.menuOpen && this.tacticIndex < this.tacticCount - 1) {
            ++this.tacticIndex;
        } else if (!this.menuOpen) {
            this.moveOrderCursor(6);
        }

    }

    /**
     * Moves selectedRow in state 2 whatever the battle phase, except while the tactics menu is
     * open.
     */
    public final void moveCursorUp() {
        if (this.state == 2 && !this.menuOpen) {
            this.moveOrderCursor(2);
        }
    }

    public final void moveCursorDown() {
        if (this.state == 2 && !this.menuOpen) {
            this.moveOrderCursor(8);
        }
    }

    /**
     * In state 2 there are four cases: an open menu applies the chosen tactic, phase 1 opens the
     * order panel, order 4 in row 0 opens the menu, and any other order advances the turn back to
     * phase 1.
     */
    public final void confirmAction() {
        switch (this.state) {
            case 1:
                ++this.state;
                this.repaint();
                return;
            case 2:
                if (this.menuOpen) {
                    this.menuOpen = false;
                    // Every tactic outcome is shown as a message over the phase 1 view; only the
                    // fire tactic clears resultShown again and skips the message.
                    this.resultShown = true;
                    this.battle.phase = 1;
                    // tacticPoints serves as the tactic point pool shown in drawTactics. The
                    // tactic is tried only if the pool covers its cost.
                    if (UnitStats.tacticPoints < this.battle.tacticCost(this.tacticIndex)) {
                        this.message = "战术能力不够";
                    } else if (this.battle.tryTactic(this.tacticIndex)) {
                        this.message = "计策[" + this.tacticNames[this.tacticIndex].substring(0, 2) + "] 施用成功!";
                        if (this.tacticIndex == 1) {
                            this.duelPending = true;
                        } else if (this.tacticIndex == 5) {
                            // Starts the fire sweep with effectTimer 40 at the leading ally's
                            // column and advances the turn at once instead of waiting for a key.
                            this.fireSweeping = true;
                            this.battle.effectTimer = 40;
                            this.resultShown = false;
                            this.fireColumn = this.battle.allyUnits[0].position.x;
                            this.battle.selectedRow = 0;
                            this.battle.advanceTurn();
                        }
                    } else {
                        this.message = "计策[" + this.tacticNames[this.tacticIndex].substring(0, 2) + "] 施用失败!";
                    }

                    return;
                }

                if (this.battle.phase == 1) {
                    this.battle.phase = 2;
                    // Entering the order panel leaves selectedRow as it was.
                    return;
                }

                if (this.battle.orders[0] == 4) {
                    // Tactics can only be opened when the ally tactic state is 0. Otherwise the key
                    // does nothing, and selectedRow is left as it was.
                    if (this.battle.allyTacticState != 0) {
                        return;
                    }

                    this.menuOpen = true;
                    this.repaint();
                } else {
                    this.battle.advanceTurn();
                    this.battle.phase = 1;
                }

                // Reached after opening the menu or advancing the turn, so the next order panel
                // starts at row 0.
                this.battle.selectedRow = 0;
        }

    }

    /**
     * Draws the state 1 screen: both avatars and names, plus the formation cursor at cursorColumn.
     */
    public final void drawSelectPhase(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawImage(Assets.selectBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Assets.selectPanel, 0, 45, Graphics.TOP | Graphics.LEFT);
        UiText.drawCommandHeader(graphics, (byte) 0, (byte) 1);
        graphics.drawString("出战士兵排阵选择", 64, 144, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(Assets.formationCursor, 14 + this.cursorColumn * 33, 147, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.ownAvatar, 0, 46, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.enemyAvatar, 90, 46, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(this.ownGeneral.name, 21, 96, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(this.enemyGeneral.name, 112, 96, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Code 4 moves left and code 6 moves right within columns 0..3; other codes are ignored.
     */
    public final void shiftSelection(int direction) {
        switch (direction) {
            case 4:
                if (this.cursorColumn > 0) {
                    --this.cursorColumn;
                }
                break;
            case 6:
                if (this.cursorColumn < 3) {
                    ++this.cursorColumn;
                }
        }

    }

    /**
     * Row 0 allows order values 0..4 and rows 1 to 3 allow 0..3. The cap follows the current row,
     * so moving to row 1 from row 0 set to 4 leaves row 0 at 4.
     */
    public final void moveOrderCursor(int direction) {
        byte optionCount = 4;
        // the first row also offers the tactics order
        if (this.battle.selectedRow == 0) {
            optionCount = 5;
        }

        switch (direction) {
            case 2:
                if (this.battle.selectedRow > 0) {
                    --this.battle.selectedRow;
                }
                break;
            case 4:
                if (this.battle.orders[this.battle.selectedRow] > 0) {
                    --this.battle.orders[this.battle.selectedRow];
                }
                break;
            case 6:
                if (this.battle.orders[this.battle.selectedRow] < optionCount - 1) {
                    ++this.battle.orders[this.battle.selectedRow];
                }
                break;
            case 8:
                if (this.battle.selectedRow < 3) {
                    ++this.battle.selectedRow;
                }
        }

    }

    /**
     * Draws the phase 2 screen: units over the map, then the command panel, troop totals, general
     * stats and each row's order label with the row cursor.
     */
    public final void drawBattle(Graphics graphics) {
        this.drawMap(graphics);

        byte index;
        for (index = 0; index < this.battle.allyCount; ++index) {
            this.drawUnit(graphics, this.battle.allyUnits[index], false);
        }

        for (index = 0; index < this.battle.enemyCount; ++index) {
            this.drawUnit(graphics, this.battle.enemyUnits[index], true);
        }

        graphics.drawImage(Assets.commandPanel, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        short allyTotal = 0;
        short enemyTotal = 0;

        // Only soldier slots 1 to 3 are summed here, while drawBattleField lists slots 0 to 3.
        for (index = 1; index < 4; ++index) {
            allyTotal = (short) (allyTotal + this.battle.allySoldiers[index]);
            enemyTotal = (short) (enemyTotal + this.battle.enemySoldiers[index]);
        }

        graphics.setColor(16275794);
        graphics.drawString(String.valueOf(enemyTotal), 69, 144, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawImage(this.ownAvatar, 0, 70, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(UnitStats.allyGeneral.name, 21, 120, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(UnitStats.allyGeneral.stamina), 20, 129, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(UnitStats.allyGeneral.attack), 65, 129, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(UnitStats.tacticPoints), 110, 129, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(allyTotal), 20, 144, Graphics.TOP | Graphics.LEFT);

        // Row i's label is drawn at y = 74 + 14 * i, and the arrow at 78 + 14 * i lines up with
        // it.
        for (index = 0; index < 4; ++index) {
            graphics.drawString(this.menuLabels[this.battle.orders[index]], 92, 74 + index * 14, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(Assets.cursorArrow, 80, 78 + this.battle.selectedRow * 14, Graphics.TOP | Graphics.LEFT);
        if (this.menuOpen) {
            this.drawTactics(graphics);
        }

    }

    public final void drawMessage(Graphics graphics) {
        graphics.drawImage(Assets.messageBox, 64, 50, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawString(this.message, 64, 65, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Tactic i sits at column i % 3 and row i / 3; for example, tactic 4 lands at column 1, row 1,
     * so at x 48, y 52, with the arrow at x 42, y 54.
     */
    public final void drawTactics(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawImage(Assets.tacticsPanel, 0, 15, Graphics.TOP | Graphics.LEFT);

        for (byte tactic = 0; tactic < this.tacticCount; ++tactic) {
            int column = tactic % 3;
            int row = tactic / 3;
            graphics.drawString(this.tacticNames[tactic], 6 + 42 * column, 27 + 25 * row, Graphics.TOP | Graphics.LEFT);
        }

        int column = this.tacticIndex % 3;
        int row = this.tacticIndex / 3;
        graphics.drawImage(Assets.cursorArrow, 0 + 42 * column, 29 + 25 * row, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.drawString("当前可使用计策点:" + String.valueOf(UnitStats.tacticPoints), 64, 88, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Only the exact values 0, 2, 16 and 32 map to a tile. A combined value such as 18 falls to
     * the default 0, so no tile is drawn.
     */
    public final byte toTerrainType(byte terrainBits) {
        byte tile = 0;
        switch (terrainBits) {
            case 0:
                tile = 0;
                break;
            case 2:
                tile = 2;
                break;
            case 16:
                tile = 3;
                break;
            case 32:
                tile = 1;
                break;
            default:
                break;
        }

        return tile;
    }

    public final void drawMap(Graphics graphics) {
        if (this.tiledMap) {
            graphics.drawImage(this.tiledBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

            for (byte column = 0; column < 11; ++column) {
                for (byte row = 0; row < 7; ++row) {
                    byte tile;
                    // Masking with 50 keeps bits 2, 16 and 32; terrain is read as [row][column],
                    // with the column shifted by mapScroll over an 11 by 7 view of 12 px cells.
                    if ((tile = this.toTerrainType((byte) (this.battle.terrain[row][column + this.mapScroll] & 50))) > 0) {
                        graphics.drawImage(this.tileImages[tile], column * 12, row * 12, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else {
            graphics.drawImage(this.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws the phase 1 and outcome view: map, status panel, tactic type letters, per-slot soldier
     * counts, minimap, units and any overlays.
     */
    public final void drawBattleField(Graphics graphics) {
        this.drawMap(graphics);
        graphics.drawImage(Assets.battleStatusPanel, 0, 116, Graphics.TOP | Graphics.LEFT);

        byte index;
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(16275794);
        // The high nibble of each tactic state selects the letter shown.
        int allyType = this.battle.allyTacticState >> 4;
        int enemyType = this.battle.enemyTacticState >> 4;
        graphics.drawString(this.unitTypeNames[allyType], 12, 136, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(this.unitTypeNames[enemyType], 120, 136, Graphics.TOP | Graphics.RIGHT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(16777215);
        graphics.drawImage(this.ownAvatar, 0, 116, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.enemyAvatar, 90, 116, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(UnitStats.allyGeneral.name, 12, 148, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(UnitStats.enemyGeneral.name, 118, 148, Graphics.TOP | Graphics.HCENTER);
        // Counts are refreshed before the soldier arrays are read below.
        this.battle.updateCounts();

        for (index = 0; index < 4; ++index) {
            graphics.drawString(String.valueOf(this.battle.allySoldiers[index]), 60, 123 + index * 14, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(String.valueOf(this.battle.enemySoldiers[index]), 72, 123 + index * 14, Graphics.TOP | Graphics.LEFT);
        }

        this.drawGridFrame(graphics);

        for (index = 0; index < this.battle.allyCount; ++index) {
            this.drawUnit(graphics, this.battle.allyUnits[index], false);
            if (this.battle.allyUnits[index].canAct) {
                this.drawUnitMarker(graphics, this.battle.allyUnits[index], index, false);
            }
        }

        for (index = 0; index < this.battle.enemyCount; ++index) {
            this.drawUnit(graphics, this.battle.enemyUnits[index], true);
            if (this.battle.enemyUnits[index].canAct) {
                this.drawUnitMarker(graphics, this.battle.enemyUnits[index], index, true);
            }
        }

        // Overlays are drawn last, in this order: message, projectile, fire marker.
        if (this.resultShown) {
            this.drawMessage(graphics);
        }

        if (this.projectileMoving) {
            this.drawProjectile(graphics);
        }

        if (this.fireSweeping) {
            this.drawFireSweep(graphics);
        }
    }

    public final void drawFireSweep(Graphics graphics) {
        // Drawn while fireColumn is below 13, one column right of it and one row above the
        // leading ally, clamped to row 0.
        if (this.fireColumn < 13) {
            int column = this.fireColumn + 1;
            int row;
            if ((row = this.battle.allyUnits[0].position.y - 1) < 0) {
                row = 0;
            }

            // X is shifted by mapScroll like the units; for example, fireColumn 3 with scroll 1
            // gives column 4 and x = 36.
            graphics.drawImage(Assets.fireMarker, 12 * (column - this.mapScroll), 12 * row, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Frames the minimap at 3 px per cell, one pixel outside the fixed origin of 42, 93; for
     * example, mapWidth 16 gives a frame 50 px wide.
     */
    public final void drawGridFrame(Graphics graphics) {
        graphics.setColor(0);
        this.gridOriginX = 42;
        this.gridOriginY = 93;
        graphics.drawRect(41, 91, this.battle.mapWidth * 3 + 2, this.battle.mapHeight * 3 + 2);
    }

    /**
     * Ally markers and enemy markers use different colours; each marker covers 3 by 3 pixels at
     * the unit's cell on the minimap.
     */
    public final void drawUnitMarker(Graphics graphics, UnitStats unit, byte index, boolean enemy) {
        if (!enemy) {
            graphics.setColor(9298);
        } else {
            graphics.setColor(16275794);
        }

        // the leading unit is drawn filled on the minimap
        if (index == 0) {
            graphics.fillRect(this.gridOriginX + unit.position.x * 3, this.gridOriginY + unit.position.y * 3, 3, 3);
        } else {
            // drawRect with a size of 2 covers 3 pixels, so outlined markers take the same space
            // as the filled one.
            graphics.drawRect(this.gridOriginX + unit.position.x * 3, this.gridOriginY + unit.position.y * 3, 2, 2);
        }

    }

    /**
     * Units that cannot act, or whose column falls outside the 11 visible columns, are skipped;
     * the sprite is picked by [kind][direction] from the side's set.
     */
    public final void drawUnit(Graphics graphics, UnitStats unit, boolean enemy) {
        int column;
        if (unit.canAct && (column = unit.position.x - this.mapScroll) >= 0 && column < 11) {
            if (enemy) {
                graphics.drawImage(Assets.enemyUnitSprites[unit.kind][unit.direction], column * 12, unit.position.y * 12, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(Assets.allyUnitSprites[unit.kind][unit.direction], column * 12, unit.position.y * 12, Graphics.TOP | Graphics.LEFT);
            }

            // The moved flag is cleared as the marker is drawn, so the marker shows for one paint
            // only, and only for units on screen.
            if (unit.hasMoved) {
                unit.hasMoved = false;
                graphics.drawImage(Assets.movedMarker, column * 12, unit.position.y * 12, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Sets up a 12 px-per-cell projectile flight. Sprite set 1, four images per set, is used for
     * tactic state 5.
     */
    public final void startProjectile(ByteRecord from, ByteRecord to, boolean ally) {
        this.projectileMoving = true;
        this.spriteX = (short) (12 * from.x);
        this.spriteY = (short) (12 * from.y);
        this.targetX = (short) (12 * to.x);
        this.targetY = (short) (12 * to.y);
        byte spriteSet = 0;
        if (this.battle.allyTacticState >> 4 == 5 && ally || this.battle.enemyTacticState >> 4 == 5 && !ally) {
            spriteSet = 1;
        }

        // Only straight flights set a direction and sprite; within a set of four, index 0 is up, 1
        // down, 2 left and 3 right.
        if (this.spriteX == this.targetX && this.spriteY < this.targetY) {
            this.moveDirection = 8;
            this.spriteImage = Assets.projectileSprites[1 + 4 * spriteSet];
        } else if (this.spriteX == this.targetX && this.spriteY > this.targetY) {
            this.moveDirection = 2;
            this.spriteImage = Assets.projectileSprites[0 + 4 * spriteSet];
        } else if (this.spriteX < this.targetX && this.spriteY == this.targetY) {
            this.moveDirection = 6;
            this.spriteImage = Assets.projectileSprites[3 + 4 * spriteSet];
        } else if (this.spriteX > this.targetX && this.spriteY == this.targetY) {
            this.moveDirection = 4;
            this.spriteImage = Assets.projectileSprites[2 + 4 * spriteSet];
        }

    }

    /**
     * Moves 8 px per paint and stops once the sprite has passed the target. For example, moving
     * right from x 24 to 48, it is drawn at 32, 40, 48 and 56, and stops on the next paint.
     */
    public final void drawProjectile(Graphics graphics) {
        switch (this.moveDirection) {
            case 2:
                if (this.spriteY >= this.targetY) {
                    this.spriteY = (short) (this.spriteY - 8);
                } else {
                    this.projectileMoving = false;
                }
                break;
            case 4:
                if (this.spriteX >= this.targetX) {
                    this.spriteX = (short) (this.spriteX - 8);
                } else {
                    this.projectileMoving = false;
                }
                break;
            case 6:
                if (this.spriteX <= this.targetX) {
                    this.spriteX = (short) (this.spriteX + 8);
                } else {
                    this.projectileMoving = false;
                }
                break;
            case 8:
                if (this.spriteY <= this.targetY) {
                    this.spriteY = (short) (this.spriteY + 8);
                } else {
                    this.projectileMoving = false;
                }
        }

        if (this.projectileMoving) {
            // Only x is shifted by the map scroll; the map does not scroll vertically.
            graphics.drawImage(this.spriteImage, this.spriteX - this.mapScroll * 12, this.spriteY, Graphics.TOP | Graphics.LEFT);
        }

    }
}
