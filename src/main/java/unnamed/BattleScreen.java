package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evsaria.Evsaria;

/**
 * 战斗地图界面类 管理战斗场景的绘制和用户交互
 */
public final class BattleScreen extends FullCanvas {

    /**
     * The MIDlet passed to Display.getDisplay when attack switches the screen to the field battle
     * canvas.
     */
    public Evsaria game;
    /**
     * Shared battle state (hero and enemy arrays, positions, states, mobility, food, gold, day,
     * turn owner) that nearly every handler reads or writes.
     */
    public BaseAction battle;

    /**
     * Indexes battle.heroes and battle.unitPositions in parallel; during placement executeMove
     * walks it from 0 to unitCount - 1.
     */
    public byte unitIndex = 0;// 当前操作武将索引
    public boolean phaseDone = false;// 初始布阵是否完成
    /**
     * While false, centerOnUnit takes over the hero at unitIndex; executeMove clears it each time
     * placement moves on to the next hero.
     */
    public boolean initialized = false;// 当前武将布阵初始化标志
    /**
     * Placement-phase step budget: centerOnUnit and cancelAction set it to 3, and each step method
     * uses one while phaseDone is false.
     */
    public byte movesLeft = 0;// 剩余移动步数

    /**
     * Top-left map cell of the view, so map cell = offset + screen cell; centerView limits offsetX
     * to 0..21 and offsetY to 0..6.
     */
    public byte offsetX = 0, offsetY = 0;// 地图滚动偏移
    /**
     * Map cell of the hero being moved; the step methods copy every change into
     * battle.unitPositions[unitIndex].
     */
    public byte unitX = 0, unitY = 0;// 当前执行武将的位置
    /**
     * Cursor cell in screen units; moveCursor keeps it within 0..10 across and 0..11 down and
     * scrolls the offsets past those limits.
     */
    public byte screenX = 3, screenY = 3;// 光标在屏幕上的位置

    public boolean moveMode = false;// 移动模式
    public boolean spyMode = false;// 侦察模式
    public boolean tacticMode = false;// 计策模式
    public boolean attackMode = false;// 攻击模式
    public boolean commandMenu = false;// 指令菜单显示中
    public boolean tacticMenu = false;// 计策选择菜单显示中
    public boolean selectingUnit = false;// 选择武将状态
    public boolean actionMode = false;// 有武将选中并执行操作中
    public boolean showingInfo = false;// 显示武将信息面板

    /**
     * Zero means no popup; while it is non-zero, drawMain shows popupText(popupId), and keyPressed
     * handles the next key as a popup key for the ids it lists.
     */
    public byte popupId = 0;// 弹出消息ID
    public byte menuIndex = 0;// 当前选中菜单项索引
    /**
     * Entry count of the four-column tactic grid; runCommand replaces the initial 16 with
     * battle.tacticCount(selected) each time the tactic command opens.
     */
    public byte menuCount = 16; // 菜单项总数
    public Hero selected, target;// 当前武将和目标武将
    /**
     * Highlighted slot of the six-entry command bar (0..5, wrapping); confirm passes it to
     * runCommand.
     */
    public byte pendingCommand = 0;// 待执行的指令

    public String message = "";// 底部状态栏显示的消息
    public boolean showingTacticScreen = false;// 计策实施画面绘制标志

    public boolean retreatMenu = false;// 撤退菜单显示中
    public boolean mainCityRetreat = false;// 主将撤退标志
    public byte retreatIndex = 0;// 撤退选择索引
    public boolean retreatFlag = false;// 撤退触发标志

    /**
     * Cell where the current move began; cancelAction puts the hero back here.
     */
    public ByteRecord moveOrigin = new ByteRecord(); // 移动前的原位置
    /**
     * battle.playerMobility captured when a normal move starts, given back when cancelAction
     * undoes the steps.
     */
    public byte savedMobility = 0;// 移动前保存的机动力
    /**
     * Set by each successful step, so a first cancel undoes the steps and a second cancel leaves
     * move mode.
     */
    public boolean unitMoved = false; // 本次操作是否已移动

    public boolean enterVillage = false;// 进入村庄确认
    public boolean healConfirm = false; // 治疗确认窗口

    /**
     * 0 selects the confirm option and 1 the cancel option; left sets 0 and right sets 1 while a
     * confirm dialog is open.
     */
    public byte confirmChoice = 0;// 确认框当前选项
    public String confirmText;// 确认框提示文本

    /**
     * The order matters: centerView needs battle.unitPositions, and Assets.init runs before
     * centerOnUnit reads and clears bits in Assets.terrain; the screen then opens in placement
     * move mode for hero 0 and starts music track 2.
     */
    public BattleScreen(BaseAction action, Evsaria game) {
        battle = action;
        this.game = game;
        centerView();
        Assets.init();
        centerOnUnit();
        Assets.loadImages();
        Assets.sound.currentTrack = 2;
        Assets.sound.play(Assets.sound.currentTrack);
        Assets.sound.startPlayback();
    }

    /** 将视图定位到首个武将位置 */
    public final void centerView() {
        // Puts the first unit three cells from the top-left where possible; for example x = 2
        // gives -1, clamped to 0, and x = 30 gives 27, clamped to 21.
        offsetX = (byte) (battle.unitPositions[0].x - 3);
        offsetY = (byte) (battle.unitPositions[0].y - 3);
        if (offsetX < 0) {
            offsetX = 0;
        } else if (offsetX > 21) {
            offsetX = 21;
        }
        if (offsetY < 0) {
            offsetY = 0;
            // Returning here skips the upper bound, which a clamped 0 cannot exceed.
            return;
        }
        if (offsetY > 6) {
            offsetY = 6;
        }
    }

    /** 重置所有子模式, 返回武将选择状态 */
    public final void resetToSelect() {
        // retreatMenu, mainCityRetreat and popupId are left untouched, so callers that leave the
        // retreat menu clear retreatMenu themselves.
        moveMode = false;
        spyMode = false;
        tacticMode = false;
        attackMode = false;
        commandMenu = false;
        tacticMenu = false;
        selectingUnit = true;
        actionMode = false;
        showingInfo = false;
    }

    /** 打开主将撤退菜单 */
    public final void openMainRetreatMenu() {
        // With mainCityRetreat set, confirm leads to finishCommand(true) through confirmRetreat,
        // and cancelAction will not close this menu.
        actionMode = true;
        mainCityRetreat = true;
        retreatMenu = true;
        moveMode = false;
        spyMode = false;
        tacticMode = false;
        attackMode = false;
        commandMenu = false;
        tacticMenu = false;
        selectingUnit = false;
        showingInfo = false;
    }

    // ============================================================
    // 绘制
    // ============================================================

    /** 每帧绘制入口 */
    public final void paint(Graphics graphics) {
        // Once day 30 has passed, the battle ends through a popup: 5 if playerDefends and 20
        // otherwise. The day is pulled back to 30 so the status bar never shows more than 30.
        if (battle.day > 30) {
            // Popup 20 later opens the main-hero retreat menu through keyPressed; popup 5 ends the
            // command with finishCommand(false).
            if (battle.playerDefends) {
                popupId = 5;
            } else {
                popupId = 20;
            }
            battle.day = 30;
        }

        // Any exception during drawing is dropped, so a failed frame stays partly drawn.
        try {
            // The map covers 132 x 156 px; the rest of a larger screen is cleared, not left to the last screen.
            graphics.setColor(Assets.DARK);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xFFFFFF);
            // Terrain goes down first; drawMain then paints units, cursor, text and overlays on
            // top of it.
            drawTerrain(graphics);
            drawMain(graphics);
        } catch (Exception e) {
            // 绘制异常静默忽略
        }
    }

    /** 按键事件处理 */
    public final void keyPressed(int keyCode) {

        // While a listed popup is open, the key only acts on the popup, and everything else in
        // this method is skipped.
        switch (popupId) {
            // These ids, 20 included (set by paint when the day limit passes and the player is not
            // defending), open the retreat menu for heroes[0] in main-hero mode.
            case 20:
            case 21:
            case 19:
                popupId = 0;
                retreatMenu = true;
                selectingUnit = false;
                actionMode = true;
                retreatFlag = true;
                mainCityRetreat = true;
                selected = battle.heroes[0];
                repaint();
                return;
            // Closing these popups hands control to battle.nextAction.
            case 2:
            case 3:
            case 4:
            case 8:
                popupId = 0;
                battle.nextAction();
                return;
            // Closing these ids ends the command with finishCommand(false).
            case 5:
            case 6:
                popupId = 0;
                battle.finishCommand(false);
                return;
            // These ids end the command with finishCommand(true).
            case 1:
            case 7:
            case 9:
                battle.finishCommand(true);
                return;
            // Informational popups just close and leave every mode as it was.
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                popupId = 0;
                return;
        }
        // Apart from popups, keys do nothing during the enemy turn.
        if (!battle.playerTurn) {
            return;
        }
        // Any key closes the info panel and goes back to unit selection.
        if (showingInfo) {// 显示武将信息
            showingInfo = false;
            actionMode = false;
            selectingUnit = true;
            spyMode = false;
            repaint();
            return;
        }
        // getGameAction turns device key codes into directions; GAME_A serves as the cancel key.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                moveUp();
                break;

            case Canvas.DOWN:
                moveDown();
                break;

            case Canvas.LEFT:
                moveLeft();
                break;

            case Canvas.RIGHT:
                moveRight();
                break;

            case Canvas.FIRE:
                confirm();
                break;

            case Canvas.GAME_A:
                cancelAction();
                break;

            default:
                break;
        }
        // Repaints after every key that reaches this point, handled or not.
        repaint();
    }

    // ============================================================
    // 方向键处理
    // ============================================================

    /** 左键 */
    public final void moveLeft() {
        // A confirm dialog takes left as choosing its first option and overrides every other mode.
        if (enterVillage || healConfirm) {
            confirmChoice = 0;
            return;
        }
        if (moveMode) {
            stepLeft();
            return;
        }
        // In the command bar, left moves the highlighted slot and wraps from 0 to 5.
        if (commandMenu) {
            moveCommandCursor(4);
            return;
        }
        if (selectingUnit) {
            moveCursor(4);
            return;
        }
        // Reached when no earlier mode applies: spying without the info panel, or picking a tactic
        // target (tacticMode with the menu closed), falls through to move the cursor; otherwise
        // attack moves the cursor and the tactic and retreat menus change their index.
        if (!spyMode || showingInfo) {
            if (!tacticMode || tacticMenu) {
                if (attackMode) {
                    moveCursor(4);
                    return;
                }
                if (tacticMenu) {
                    changeMenuIndex(4);
                    return;
                }
                if (retreatMenu) {
                    changeRetreatIndex(4);
                    return;
                }
                return;
            }
        }
        moveCursor(4);
    }

    /** 右键 */
    public final void moveRight() {
        // Right picks the second (cancel) option of an open confirm dialog.
        if (enterVillage || healConfirm) {
            confirmChoice = 1;
            return;
        }

        if (moveMode) {
            stepRight();
            return;
        }

        if (commandMenu) {
            moveCommandCursor(6);
            return;
        }

        if (selectingUnit) {
            moveCursor(6);
            return;
        }

        // Same dispatch as moveLeft, in the opposite direction.
        if (!spyMode || showingInfo) {
            if (!tacticMode || tacticMenu) {
                if (attackMode) {
                    moveCursor(6);
                    return;
                }

                if (tacticMenu) {
                    changeMenuIndex(6);
                    return;
                }

                if (retreatMenu) {
                    changeRetreatIndex(6);
                }
                return;
            }
        }
        moveCursor(6);
    }

    /** 上键 */
    public final void moveUp() {
        if (moveMode) {
            stepUp();
            return;
        }

        // Up and down leave the command bar and confirm dialogs alone; in the tactic grid they
        // move one row of four.
        if (tacticMenu) {
            changeMenuIndex(2);
        } else if (selectingUnit || spyMode && !showingInfo || tacticMode && !tacticMenu || attackMode) {
            moveCursor(2);
        }
    }

    /** 下键 */
    public final void moveDown() {
        if (moveMode) {
            stepDown();
            return;
        }

        // Down moves one row of the tactic grid and does nothing when that row would pass the last
        // entry.
        if (tacticMenu) {
            changeMenuIndex(8);
        } else if (selectingUnit || spyMode && !showingInfo || tacticMode && !tacticMenu || attackMode) {
            moveCursor(8);
        }
    }

    /** 绘制消息弹窗 */
    public final void drawPopup(Graphics graphics, int msgId) {
        // The panel is centred at x = 64 and the text is drawn as one line at y = 65.
        String text = popupText(msgId);
        graphics.drawImage(Assets.panelImage, 64, 50, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.drawString(text, 64, 65, Graphics.TOP | Graphics.HCENTER);
    }

    /** 绘制确认对话框 */
    public final void drawConfirmDialog(Graphics graphics) {
        graphics.drawImage(Assets.panelImage, 64, 50, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.drawString(confirmText, 64, 65, Graphics.TOP | Graphics.HCENTER);
        // The cursor x is 11 + 50 * confirmChoice: 11 for confirm, 61 for cancel.
        graphics.drawImage(Assets.menuCursor, 11 + 50 * confirmChoice, 89, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(Assets.confirmIcon, 30, 84, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(Assets.cancelIcon, 96, 100, Graphics.TOP | Graphics.HCENTER);
    }

    /** 弹出消息文本 */
    public final String popupText(int msgId) {
        // Id 4 shows the battle's current message text; ids with no case, such as 9 and 18 to 21,
        // give the empty string.
        String text = "";
        switch (msgId) {
            case 4:
                return battle.message;
            case 0:
                return "无可撤退的城市";
            case 1:
                text = "我军粮草用尽,全军撤退!";
                break;
            case 2:
                text = "敌军攻打我军!";
                break;
            case 3:
                text = "敌方武将撤退!";
                break;
            case 5:
                text = "敌方全军撤退!";
                break;
            case 6:
                text = "敌方粮草用尽,已全军撤退!";
                break;
            case 7:
                text = "战争回合结束!";
                break;
            case 8:
                text = "我军主公已阵亡!";
                break;
            case 10:
                text = "退出村庄";
                break;
            case 11:
                text = "武器购买成功!";
                break;
            case 12:
                text = "金子不足,无法购买兵器!";
                break;
            case 13:
                text = "阁下无能力购买此兵器!";
                break;
            case 14:
                text = "金粮购买成功!";
                break;
            case 15:
                text = "当前武将毋需治疗!";
                break;
            case 16:
                text = "金子不够,无法进行治疗!";
                break;
            case 17:
                text = "武将体力恢复了";
            default:
                break;
        }
        return text;
    }

    /** 绘制武将详细信息面板 */
    public final void drawGeneralInfo(Graphics g) {
        // The frame and the avatar are loaded each time this runs, which is every paint while the
        // info panel is open.
        Image frame = Assets.loadImage("/lib249.jg");
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // hero and selected refer to the same object, so both names are used below.
        Hero hero = selected;
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The avatar resource path is built from heroId.
        Image avatar = Assets.loadImage("/avatar/" + hero.heroId + ".jg");
        g.drawImage(avatar, 12, 28, Graphics.TOP | Graphics.LEFT);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString(selected.name, 77, 34, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xf85952);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("LV. " + selected.level, 65, 66, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xffffff);
        g.drawString(String.valueOf(hero.attack), 37, 85, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(hero.intelligence), 92, 85, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(hero.stamina), 37, 102, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(hero.agility), 92, 102, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(hero.troops), 37, 119, Graphics.TOP | Graphics.LEFT);
        // Experience is shown in hundreds. For example, 1250 is shown as 12.
        g.drawString(String.valueOf(hero.experience / 100), 92, 119, Graphics.TOP | Graphics.LEFT);

        // Item names come from Assets.getItemInfo, looked up by itemId and by treasureId.
        ItemInfo portraitItem = Assets.getItemInfo(hero.itemId);
        ItemInfo weaponItem = Assets.getItemInfo(hero.treasureId);
        g.drawString(portraitItem.name, 32, 118, Graphics.TOP | Graphics.LEFT);
        g.drawString(weaponItem.name, 82, 118, Graphics.TOP | Graphics.LEFT);
    }

    /** 绘制计策选择菜单 */
    public final void drawTacticMenu(Graphics g) {
        g.setColor(0);
        g.drawImage(Assets.menuBackground, 1, 15, Graphics.TOP | Graphics.LEFT);
        // Four columns 30 px wide and rows 25 px high; index 5 is column 1, row 1, so its text
        // sits at (42, 57).
        for (byte i = 0; i < menuCount; i++) {
            g.drawString(UiText.tacticNames[i], 12 + 30 * (i % 4), 32 + 25 * (i / 4), Graphics.TOP | Graphics.LEFT);
        }
        // Uses the same grid as the text, shifted 6 px left and 3 px down, so the cursor sits just
        // before the highlighted name.
        g.drawImage(Assets.menuCursor, 6 + 30 * (menuIndex % 4), 35 + 25 * (menuIndex / 4), Graphics.TOP | Graphics.LEFT);
        message = "请选择使用计策";
    }

    /** 判断该位置的武将是否可见(地形类型2时隐藏) */
    public final boolean isOpenTile(ByteRecord pos) {
        // Only the low nibble is the terrain type; units on type-2 tiles are hidden from both
        // sides.
        if ((Assets.terrain[pos.y][pos.x] & 0x0F) == 0x2) {
            return false;
        }
        return true;
    }

    /** 主绘制: 战场单位 + 光标 + 状态栏 */
    public final void drawMain(Graphics g) {

        // 绘制我方武将
        for (byte i = 0; i < battle.unitCount; i++) {
            // A hero is drawn only if its state is 0 or above 3, it lies in the visible window,
            // and its tile is not type 2; states 1 to 3 are left out.
            if ((battle.unitStates[i] == 0 || battle.unitStates[i] > 3) && isOnScreen(battle.unitPositions[i]) && isOpenTile(battle.unitPositions[i])) {

                // troops/100 picks the sprite column. For example, 250 troops select column 2.
                int costIndex = battle.heroes[i].troops / 100;

                // Row movement and column troops/100 pick the sprite, drawn at (map cell - offset)
                // * 12 px.
                g.drawImage(Assets.unitSprites[battle.heroes[i].movement][costIndex], (battle.unitPositions[i].x - offsetX) * 12, (battle.unitPositions[i].y - offsetY) * 12, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 绘制敌方武将
        for (byte i = 0; i < battle.enemyCount; i++) {
            // Enemies follow the same rules as heroes, using the enemy sprite table.
            if ((battle.enemyStates[i] == 0 || battle.enemyStates[i] > 3) && isOnScreen(battle.enemyPositions[i]) && isOpenTile(battle.enemyPositions[i])) {

                int costIndex = battle.enemies[i].troops / 100;

                g.drawImage(Assets.enemySprites[battle.enemies[i].movement][costIndex], (battle.enemyPositions[i].x - offsetX) * 12, (battle.enemyPositions[i].y - offsetY) * 12, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 绘制光标
        if (battle.playerTurn) {
            if (!moveMode) {
                g.drawImage(Assets.tileCursor, screenX * 12 + 8, screenY * 12 + 8, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(Assets.unitHighlight, (unitX - offsetX) * 12, (unitY - offsetY) * 12, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 指令菜单
        if (commandMenu) {
            message = "";
            g.drawImage(Assets.commandBar, 0, 141, Graphics.TOP | Graphics.LEFT);// 绘制底部横条
            g.drawImage(Assets.commandCursor, 0 + 21 * pendingCommand, 143, Graphics.TOP | Graphics.LEFT);
        }

        // 绘制文字
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // 绘制机动力、粮草、金钱
        if (battle.playerTurn) {
            g.drawString("机动力:" + battle.playerMobility, 79, 15, Graphics.TOP | Graphics.LEFT);
            g.drawString("粮食:" + battle.playerFood, 79, 30, Graphics.TOP | Graphics.LEFT);
            g.drawString("金子:" + battle.playerGold, 79, 45, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("机动力:" + battle.enemyMobility, 79, 15, Graphics.TOP | Graphics.LEFT);
            g.drawString("粮食:" + battle.enemyFood, 79, 30, Graphics.TOP | Graphics.LEFT);
            g.drawString("金子:" + battle.enemyGold, 79, 45, Graphics.TOP | Graphics.LEFT);
        }

        String dayStr;
        // paint already pulls the day back to 30, so this keeps the label at 30 as well.
        if (battle.day > 30) {
            dayStr = "第 30 天";
        } else {
            dayStr = "第 " + battle.day + " 天";
        }
        g.drawString(dayStr, 3, 3, Graphics.TOP | Graphics.LEFT);

        if (showingInfo) {
            drawGeneralInfo(g);
        }

        if (tacticMenu) {
            drawTacticMenu(g);
        }

        // The tactic result screen is shown for one frame only; the flag is then cleared and the
        // cursor is moved back onto the acting hero's tile.
        if (showingTacticScreen) {
            message = "";
            drawTacticScreen(g);
            showingTacticScreen = false;
            screenX = (byte) (unitX - offsetX);
            screenY = (byte) (unitY - offsetY);
        }
        // The overlays are drawn in this order, so a popup appears above the menus and the confirm
        // dialog above a popup.
        if (retreatMenu) {
            drawRetreatMenu(g);
        }

        if (popupId > 0) {
            drawPopup(g, popupId);
        }

        if (enterVillage || healConfirm) {
            drawConfirmDialog(g);
        }

        // 绘制提示文字
        g.setColor(16777215);// 字体设白色
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The bottom message is drawn last, over the bottom bar, centred at x = 64.
        g.drawString(message, 64, 144, Graphics.TOP | Graphics.HCENTER);
    }

    /** 绘制撤退武将菜单 */
    public final void drawRetreatMenu(Graphics g) {
        // The candidate list is rebuilt from battle.retreatOrigin every frame, so candidateCount
        // and candidateIds are current when confirm reads them.
        battle.findRetreatCandidates(battle.retreatOrigin); // 扫描可撤退的武将列表
        // With no candidates and no main-hero retreat, this frame shows the popup-0 text directly,
        // without setting popupId, and the menu closes back to selection.
        if (battle.candidateCount == 0 && !mainCityRetreat) {
            // 没有可撤退的武将
            drawPopup(g, 0);
            retreatMenu = false;
            actionMode = false;
            selectingUnit = true;
            return;
        }
        g.setColor(0);
        g.drawImage(Assets.menuBackground, 10, 15, Graphics.TOP | Graphics.LEFT);
        for (byte i = 0; i < battle.candidateCount; i++) {
            // City names use the same four-column grid as the tactic menu.
            g.drawString(Assets.cities[battle.candidateIds[i]].cityName, 12 + 30 * (i % 4), 32 + 25 * (i / 4), Graphics.TOP | Graphics.LEFT);
        }
        // The index just past the last candidate is the extra "下野" slot. It is only highlighted
        // when the hero's loyalty is not 100.
        if (retreatIndex == battle.candidateCount) {
            // 选中"下野"选项
            if (selected.loyalty != 100) {
                g.setColor(0xf85952);
                g.drawString("下野", 12 + 30 * (retreatIndex % 4), 32 + 25 * (retreatIndex / 4), Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
            }
        } else {
            // For a city entry, the cursor image marks the choice; the extra slot is instead
            // marked by drawing its label in red.
            g.drawImage(Assets.menuCursor, 6 + 30 * (retreatIndex % 4), 35 + 25 * (retreatIndex / 4), Graphics.TOP | Graphics.LEFT);
        }
        message = "撤退武将 " + selected.name;
    }

    /** 绘制计策实施画面 */
    public final void drawTacticScreen(Graphics g) {
        // The icon resource number is menuIndex + 250; for example tactic 3 loads "/lib253.jg".
        Image icon = Assets.loadImage("/lib" + (menuIndex + 250) + ".jg");

        g.drawImage(Assets.tacticBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(icon, 0, 0x22, Graphics.TOP | Graphics.LEFT);

        UiText.drawCommandHeader(g, (byte) 0, (byte) 1);
        g.drawImage(Assets.bottomBar, 0, 141, Graphics.TOP | Graphics.LEFT);

        // battle.message carries the outcome text set in applyTactic.
        g.drawString(battle.message, 64, 107, Graphics.TOP | Graphics.HCENTER); // 结果文字

        String footer = "使用计策: " + UiText.tacticNames[menuIndex];
        UiText.drawFooter(g, footer);

        // The footer above still used the chosen index; it is reset only after drawing, so
        // applyTactic must leave menuIndex set until this frame.
        menuIndex = 0;
    }

    /** 绘制地图地形 */
    public final void drawTerrain(Graphics g) {
        // The view covers 13 rows by 11 columns of 12-px tiles, read at [row + offsetY][col +
        // offsetX], so the offsets must keep that window inside the map.
        for (byte row = 0; row < 13; row++) {
            for (byte col = 0; col < 11; col++) {
                int texture;
                // Low nibble to tile index: 0 gives 0, 1/3/4 give 1, 2 gives 2, 5 gives 4 over an
                // underlay of tile 3, 6 gives 5, 7 to 12 give 6, and 13 to 15 keep their own
                // value.
                switch (texture = Assets.terrain[row + offsetY][col + offsetX] & 0x0F) {
                    case 0:
                        texture = 0;
                        break;
                    case 1:
                    case 3:
                    case 4:
                        texture = 1;
                        break;
                    case 2:
                        texture = 2;
                        break;
                    case 5:
                        // 先绘制底层瓦片
                        g.drawImage(Assets.terrainTiles[3], col * 12, row * 12, Graphics.TOP | Graphics.LEFT);
                        texture = 4;
                        break;
                    case 6:
                        texture = 5;
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        texture = 6;
                        break;
                    default:
                        break;
                }

                g.drawImage(Assets.terrainTiles[texture], col * 12, row * 12, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The bottom bar goes over the lower edge of the map so the message line sits on a plain
        // background.
        g.drawImage(Assets.bottomBar, 0, 141, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xffffff);
    }

    /**
     * Priority order: heal dialog, village dialog, unit selection, command bar, then the active
     * action sub-mode.
     */
    public final void confirm() {
        System.gc();
        if (healConfirm) { // 通过治疗确认
            if (confirmChoice == 0) {
                // Healing costs 50 gold, the same amount startHealing checks for, and adds one
                // rollInitialMorale result to stamina; for example 80 + 30 with a maximum of 100
                // becomes 100.
                battle.playerGold -= 50;
                selected.stamina += Assets.rules.rollInitialMorale();
                // 超过上限或溢出时恢复为上限值
                if (selected.stamina > selected.maxStamina || selected.stamina < 0) {
                    selected.stamina = selected.maxStamina;
                }
                popupId = 17;
                selectingUnit = true;
            } else {
                confirmChoice = 0;
                selectingUnit = true;
            }
            healConfirm = false;
            return;
        }

        if (enterVillage) {
            if (confirmChoice == 0) {
                // Reads the terrain type under the hero; type 4 starts the heal flow, and the
                // other enterable types go on to battle.nextAction.
                battle.tileType = (byte) (Assets.terrain[unitY][unitX] & 0x0F);
                if (battle.tileType == 4) {
                    startHealing();
                } else {
                    battle.nextAction();
                }
            } else {
                confirmChoice = 0;
                selectingUnit = true;
            }
            enterVillage = false;
            return;
        }

        if (selectingUnit) {
            startUnitTurn();
            return;
        }

        if (commandMenu) {
            // The tactic command is refused while the hero's state is above 3, and the bar stays
            // open.
            if (pendingCommand == 1 && battle.unitStates[unitIndex] > 3) {
                return;
            }
            // The bar closes before runCommand so the command can switch on its own mode;
            // actionMode is set after it returns.
            commandMenu = false;
            runCommand(pendingCommand);
            pendingCommand = 0;
            actionMode = true;
            return;
        }

        if (actionMode) {
            if (moveMode) {
                executeMove();
                return;
            }
            if (spyMode) {
                showEnemyInfo();
                return;
            }
            if (attackMode) {
                attack();
                return;
            }
            if (tacticMode) {
                applyTactic();
                return;
            }
            if (retreatMenu) {
                confirmRetreat();
                // The retreat choice starts from the first entry the next time the menu opens.
                retreatIndex = 0;
                return;
            }

        }
    }

    /** 开始治疗武将: 检查是否需要治疗及金子是否足够 */
    public final void startHealing() {
        // A hero at full stamina gets popup 15, and less than 50 gold gets popup 16; either way
        // the heal dialog is skipped and selection resumes.
        if (selected.stamina == selected.maxStamina) {
            selectingUnit = true;
            popupId = 15;
            return;
        }
        if (battle.playerGold < 50) {
            selectingUnit = true;
            popupId = 16;
        } else {
            confirmText = "是否对武将进行治疗?";
            healConfirm = true;
        }
    }

    /** 开始操作: 选中武将/进入指令 */
    public final void startUnitTurn() {
        // ownerOf classifies the raw tile byte under the cursor: 1 for own units, 2 for enemy
        // units, per the branches here.
        if (battle.ownerOf(Assets.terrain[screenY + offsetY][screenX + offsetX]) == 1) { // 我方单位
            for (byte i = 0; i < battle.unitCount; i++) {
                // The loop does not stop at a match, so with several heroes on one cell the last
                // one in the array is chosen; states 1 to 3 are skipped.
                if (battle.unitPositions[i].x == (byte) (screenX + offsetX) && battle.unitPositions[i].y == (byte) (screenY + offsetY) && (battle.unitStates[i] == 0 || battle.unitStates[i] > 3)) {
                    selectingUnit = false;
                    commandMenu = true;
                    selected = battle.heroes[i];
                    unitX = battle.unitPositions[i].x;
                    unitY = battle.unitPositions[i].y;
                    unitIndex = i;

                }
            }
            // This prompt is set even when no usable hero matched, in which case selectingUnit
            // stays true.
            message = "请选择执行的命令";
            return;
        }
        if (battle.ownerOf(Assets.terrain[screenY + offsetY][screenX + offsetX]) == 2) { // 敌方单位
            message = "敌方武将!";
            return;
        }
        message = "选择武将下命令";
        return;
    }

    /** 执行移动: 确认当前位置 */
    public final void executeMove() {
        // Commits the move and sets bit 0x40 on the destination tile, the bit that centerOnUnit
        // and runCommand clear from the tile a hero leaves.
        battle.unitPositions[unitIndex].x = unitX;
        battle.unitPositions[unitIndex].y = unitY;
        Assets.terrain[unitY][unitX] |= 64;
        actionMode = false;
        moveMode = false;
        unitMoved = false;
        // In placement, the last hero ends the phase and starts unit selection; any other hero
        // passes move mode to the next one, whom centerOnUnit takes over because initialized is
        // reset.
        if (!phaseDone) {
            if (unitIndex == battle.unitCount - 1) {
                phaseDone = true;
                unitIndex = 0;
                selectingUnit = true;
                movesLeft = 3;
            } else {
                actionMode = true;
                moveMode = true;
                unitIndex++;
                initialized = false;
            }
            centerOnUnit();
            return;
        }
        // After placement, stopping on an enterable tile (type 1, 3 or 4) asks whether to enter
        // the village.
        if (isVillageTile(Assets.terrain[unitY][unitX])) {
            confirmText = "是否进入村庄?";
            enterVillage = true;
            return;
        }
        selectingUnit = true;
    }

    /** 判断地形是否可进入(类型1、3、4) */
    public final boolean isVillageTile(byte terrain) {
        // Only the low nibble counts, so flag bits set on the tile do not change the result.
        byte type = (byte) (terrain & 0x0F);
        if (type != 0x3 && type != 0x4 && type != 0x1) {
            return false;
        }
        return true;
    }

    /** 侦察: 显示光标处武将详细信息 */
    public final void showEnemyInfo() {
        // ownerOf decides which list to search; the first unit at the cursor cell is shown,
        // whatever its state.
        if (battle.ownerOf(Assets.terrain[screenY + offsetY][screenX + offsetX]) == 2) {
            for (byte i = 0; i < battle.enemyCount; i++) {
                if (battle.enemyPositions[i].x == (byte) (screenX + offsetX) && battle.enemyPositions[i].y == (byte) (screenY + offsetY)) {
                    selected = battle.enemies[i];
                    showingInfo = true;
                    return;
                }
            }
            return;
        }
        if (battle.ownerOf(Assets.terrain[screenY + offsetY][screenX + offsetX]) == 1) {
            // 显示我方武将详细信息
            for (byte i = 0; i < battle.unitCount; i++) {
                if (battle.unitPositions[i].x == (byte) (screenX + offsetX) && battle.unitPositions[i].y == (byte) (screenY + offsetY)) {
                    selected = battle.heroes[i];
                    showingInfo = true;
                    return;
                }
            }
            return;
        }
    }

    /** 执行攻击: 消耗2点机动力 */
    public final void attack() {
        // The target must be an enemy tile exactly one orthogonal step from the acting hero, and
        // the attack needs 2 mobility.
        if (battle.ownerOf(Assets.terrain[screenY + offsetY][screenX + offsetX]) != 2 || !isAdjacent()) {
            message = "攻击无效!";
        } else if (battle.playerMobility < 2) {
            // 本回合机动力不足以发起攻击
            message = "机动力不足";
        } else {
            for (byte i = 0; i < battle.enemyCount; i++) {
                if (battle.enemyPositions[i].x == (byte) (screenX + offsetX) && battle.enemyPositions[i].y == (byte) (offsetY + screenY)) {
                    target = battle.enemies[i];
                    battle.playerMobility -= 2;
                    byte terrainType = (byte) (Assets.terrain[screenY + offsetY][screenX + offsetX] & 0x0F);
                    // The attack scene and the field battle canvas are linked both ways, and the
                    // display switches away from this screen; returning here leaves the mode flags
                    // as they are for the result screen.
                    battle.attackScene = new AttackScene(this, game, selected, target, true, terrainType);
                    // 切换到战斗画面
                    battle.battleResult = new FieldBattleCanvas(battle.attackScene, selected, target, terrainType);
                    battle.attackScene.resultScreen = battle.battleResult;
                    Display.getDisplay(game).setCurrent(battle.battleResult);
                    return;
                }
            }
        }
        // Reached only when the attack did not start: invalid target, low mobility, or no enemy
        // found on that cell.
        attackMode = false;
        actionMode = false;
        selectingUnit = true;
    }

    /** 应用计策: 消耗机动力, 对目标施加计策效果 */
    public final void applyTactic() {
        // The first confirm closes the menu after a cost check; the next confirm, with the cursor
        // on a target, comes back here for the effect.
        if (tacticMenu) {
            byte cost = battle.tacticCost(menuIndex);
            // If the cost exceeds the remaining mobility, the tactic is abandoned and control
            // returns to unit selection.
            if (cost > battle.playerMobility) {
                // 机动力不足, 无法使用该计策
                message = "机动力不足";
                tacticMenu = false;
                tacticMode = false;
                menuIndex = 0;
                actionMode = false;
                selectingUnit = true;
                return;
            }
            tacticMenu = false;
            message = "选择计策实施地点";
            return;
        }

        if (menuIndex == 11) { // 伏兵计策
            // Ambush requires the raw byte to be exactly 5, meaning type 5 with no flag bits, and
            // troops of at least 100. It uses up 100 troops and marks the tile with 0x20.
            if (Assets.terrain[screenY + offsetY][screenX + offsetX] != 5 || selected.troops < 100) {
                return;
            }
            // After this, drawMain shows the result screen once, with battle.message as its text.
            showingTacticScreen = true;
            battle.playerMobility -= battle.tacticCost(menuIndex);
            battle.message = "埋伏完毕";
            tacticMode = false;
            menuIndex = 0;
            actionMode = false;
            selectingUnit = true;
            selected.troops -= 100;
            Assets.terrain[screenY + offsetY][screenX + offsetX] |= 0x20;
            return;
        }

        // Every other tactic needs an enemy under the cursor; on any other tile the confirm does
        // nothing and tactic mode stays open.
        if (battle.ownerOf(Assets.terrain[screenY + offsetY][screenX + offsetX]) == 2) {

            for (byte i = 0; i < battle.enemyCount; i = (byte) (i + 1)) {
                if (battle.enemyPositions[i].x == (byte) (screenX + offsetX) && battle.enemyPositions[i].y == (byte) (screenY + offsetY)) {
                    // canUseTactic receives the acting hero index, the enemy index and the tactic;
                    // a refusal ends tactic mode with a message.
                    if (battle.canUseTactic(unitIndex, i, menuIndex, true)) { // 可用的计策
                        showingTacticScreen = true;
                        this.target = battle.enemies[i];
                        // computeTactic returns the accuracy; any value above zero counts as
                        // success and is passed on to applyCommand and resolveTactic.
                        int accuracy = battle.computeTactic(this.selected, this.target, menuIndex, battle.enemyFood);

                        if (accuracy > 0) { // 计策成功
                            battle.applyCommand(accuracy, menuIndex);
                            // Take the target's troops before resolveTactic, so the acting hero can
                            // gain experience equal to the amount it dropped. For example, 300
                            // falling to 200 adds 100.
                            short targetSoldiers = this.target.troops;

                            battle.resolveTactic(this.target, battle.enemyStates, i, unitIndex, accuracy, true);
                            this.selected.experience += targetSoldiers - this.target.troops;
                            Assets.rules.updateLevel(this.selected);

                        } else {
                            battle.message = "计策实施失败!";
                        }
                        // The cost is charged whether the tactic worked or failed.
                        battle.playerMobility -= battle.tacticCost(menuIndex);
                        tacticMode = false;
                        actionMode = false;
                        selectingUnit = true;
                    } else { // 此地无法使用该计策
                        message = "此地无法使用该计策";
                        tacticMode = false;
                        actionMode = false;
                        selectingUnit = true;
                        menuIndex = 0;
                    }
                }
            }
        }

    }

    /** 确认撤退: 撤退武将或下野 */
    public final void confirmRetreat() {
        // The main hero's retreat ends the battle command directly; any other hero is assigned to
        // the city at retreatIndex in candidateIds.
        if (mainCityRetreat) {
            battle.finishCommand(true);
            return;
        } else {
            battle.assignHero(selected, battle.candidateIds[retreatIndex], true);
            retreatMenu = false;
            resetToSelect();
            return;
        }
    }

    /** 取消当前操作: 恢复移动/计策模式 */
    public final void cancelAction() {
        // Undoes the current sub-mode; the commandMenu check at the end runs in the same call, so
        // a commandMenu set here is cleared again and selectingUnit is set.
        if (actionMode) {
            pendingCommand = 0;

            if (spyMode) {
                spyMode = false;
                actionMode = false;
                selectingUnit = true;
            } else if (moveMode) {
                // In placement, cancel returns the hero to its start cell, restores all 3 steps
                // and stays in move mode.
                if (!phaseDone) {
                    battle.unitPositions[unitIndex].x = moveOrigin.x;
                    battle.unitPositions[unitIndex].y = moveOrigin.y;
                    movesLeft = 3;
                    unitX = moveOrigin.x;
                    unitY = moveOrigin.y;
                    screenX = (byte) (unitX - offsetX);
                    screenY = (byte) (unitY - offsetY);
                    return;
                } else {
                    // After placement, the first cancel undoes the steps and gives back the
                    // mobility captured at the start of the move; a cancel with no steps leaves
                    // move mode and sets bit 0x40 on the start tile again.
                    if (unitMoved) {
                        unitMoved = false;
                        unitX = moveOrigin.x;
                        unitY = moveOrigin.y;
                        battle.playerMobility = savedMobility;
                        battle.unitPositions[unitIndex].x = unitX;
                        battle.unitPositions[unitIndex].y = unitY;
                        screenX = (byte) (unitX - offsetX);
                        screenY = (byte) (unitY - offsetY);
                    } else {
                        actionMode = false;
                        moveMode = false;
                        selectingUnit = true;
                        Assets.terrain[moveOrigin.y][moveOrigin.x] |= 0x40;
                    }
                }
            } else if (tacticMode) {
                tacticMenu = false;
                menuIndex = 0;
                commandMenu = true;
                pendingCommand = 0;
                tacticMode = false;
                actionMode = false;
                selectingUnit = true;
            } else if (attackMode) {
                attackMode = false;
                commandMenu = true;
            } else if (retreatMenu && !mainCityRetreat) {
                message = "";
                retreatMenu = false;
                actionMode = false;
                selectingUnit = true;
            }
        }

        // A bare command bar closes back to unit selection.
        if (commandMenu) {
            commandMenu = false;
            selectingUnit = true;
        }

    }

    // ============================================================
    // 光标控制
    // ============================================================

    /** 移动指令菜单光标 (4=左移, 6=右移) */
    public final void moveCommandCursor(int direction) {
        // Wraps over the six slots 0 to 5; for example left from 0 gives 5 and right from 5 gives
        // 0.
        switch (direction) {
            case 4:
                if (pendingCommand > 0) {
                    pendingCommand--;
                } else {
                    pendingCommand = 5;
                }
                break;
            case 6:
                if (pendingCommand < 5) {
                    pendingCommand++;
                } else {
                    pendingCommand = 0;
                }
                break;
        }
    }

    /** 单步上移 */
    public final void stepUp() {
        // A step needs an unowned target tile and a terrain cost within the remaining mobility;
        // the cost check applies during placement too.
        int moveCost;
        if (battle.ownerOf(Assets.terrain[unitY - 1][unitX]) != 0) {
            return;
        }
        if ((moveCost = battle.moveCost(Assets.terrain[unitY - 1][unitX], selected.movement)) > battle.playerMobility) {
            return;
        }
        // After placement the cost comes out of playerMobility; during placement each step uses
        // one of movesLeft instead.
        if (phaseDone) {
            battle.playerMobility -= moveCost;
        } else if (movesLeft > 0) {
            movesLeft--;
        } else {
            return;
        }

        // When the hero is at the top screen row, the view scrolls so the hero stays visible.
        if (screenY > 0) {
            screenY--;
        } else {
            offsetY--;
        }

        // The new position goes straight into battle.unitPositions, which is why cancelAction has
        // to write moveOrigin back.
        unitMoved = true;
        unitY--;
        battle.unitPositions[unitIndex].y = unitY;
    }

    /** 单步左移 */
    public final void stepLeft() {
        // Same checks as stepUp, aimed at the cell to the left.
        int moveCost;
        if (battle.ownerOf(Assets.terrain[unitY][unitX - 1]) != 0) {
            return;
        }
        if ((moveCost = battle.moveCost(Assets.terrain[unitY][unitX - 1], selected.movement)) > battle.playerMobility) {
            return;
        }
        if (phaseDone) {
            battle.playerMobility -= moveCost;
        } else if (movesLeft > 0) {
            movesLeft--;
        } else {
            return;
        }
        // At the left screen column the view scrolls instead of the cursor.
        if (screenX > 0) {
            screenX--;
        } else {
            offsetX--;
        }

        unitX--;
        battle.unitPositions[unitIndex].x = unitX;
        unitMoved = true;
    }

    /** 单步右移 */
    public final void stepRight() {
        // Same checks as stepUp, aimed at the cell to the right.
        int moveCost;
        if (battle.ownerOf(Assets.terrain[unitY][unitX + 1]) != 0) {
            return;
        }
        if ((moveCost = battle.moveCost(Assets.terrain[unitY][unitX + 1], selected.movement)) > battle.playerMobility) {
            return;
        }
        if (phaseDone) {
            battle.playerMobility -= moveCost;
        } else if (movesLeft > 0) {
            movesLeft--;
        } else {
            return;
        }
        // At screen column 10 the view scrolls right until offsetX reaches Assets.width - 12.
        if (screenX < 10) {
            screenX++;
        } else if (offsetX < Assets.width - 12) {
            offsetX++;
        }
        unitX++;
        battle.unitPositions[unitIndex].x = unitX;
        unitMoved = true;
    }

    /** 单步下移 */
    public final void stepDown() {
        // Same checks as stepUp, aimed at the cell below.
        int moveCost;
        if (battle.ownerOf(Assets.terrain[unitY + 1][unitX]) != 0) {
            return;
        }
        if ((moveCost = battle.moveCost(Assets.terrain[unitY + 1][unitX], selected.movement)) > battle.playerMobility) {
            return;
        }
        if (phaseDone) {
            battle.playerMobility -= moveCost;
        } else if (movesLeft > 0) {
            movesLeft--;
        } else {
            return;
        }

        // At screen row 11 the view scrolls down until offsetY reaches Assets.height - 13.
        if (screenY < 11) {
            screenY++;
        } else if (offsetY < Assets.height - 13) {
            offsetY++;
        }

        unitY++;
        battle.unitPositions[unitIndex].y = unitY;
        unitMoved = true;
    }

    /** 移动地图光标 (2=上, 4=左, 6=右, 8=下) */
    public final void moveCursor(int direction) {
        // The cursor moves inside the screen window until an edge, then the view scrolls, stopping
        // at the map edges; for example with Assets.width 33, offsetX stops at 21.
        switch (direction) {
            case 2:
                if (screenY > 0) {
                    screenY--;
                    break;
                } else if (offsetY > 0) {
                    offsetY--;
                    break;
                }
                break;
            case 8:
                if (screenY < 11) {
                    screenY++;
                    break;
                } else if (offsetY < Assets.height - 13) {
                    offsetY++;
                    break;
                }
                break;
            case 4:
                if (screenX > 0) {
                    screenX--;
                    break;
                } else if (offsetX > 0) {
                    offsetX--;
                    break;
                }
                break;
            case 6:
                if (screenX < 10) {
                    screenX++;
                    break;
                } else if (offsetX < Assets.width - 12) {
                    offsetX++;
                    break;
                }
                break;
        }
        // In unit selection, each cursor move restores the default prompt.
        if (selectingUnit) {
            message = "选择武将下命令";
        }
    }

    /** 改变计策菜单索引 */
    public final void changeMenuIndex(int direction) {
        // Grid of four columns: up moves only from row 1 onward; down adds 4 and undoes it past
        // the last entry (menuCount 10, index 7 to 11, back to 7); left and right wrap across the
        // whole list.
        switch (direction) {
            case 2:
                if (menuIndex > 3) {
                    menuIndex -= 4;
                    break;
                }
                break;
            case 8:
                menuIndex += 4;
                if (menuIndex > menuCount - 1) {
                    menuIndex -= 4;
                    break;
                }
                break;
            case 4:
                menuIndex--;
                // menuIndex is a byte, so decrementing 0 gives -1, which wraps to the last entry.
                if (menuIndex < 0) {
                    menuIndex = (byte) (menuCount - 1);
                    break;
                }
                break;
            case 6:
                menuIndex++;
                if (menuIndex >= menuCount) {
                    menuIndex = 0;
                    break;
                }
                break;
        }
    }

    /** 改变撤退菜单索引 */
    public final void changeRetreatIndex(int direction) {
        // Left stops at 0 and does not wrap.
        switch (direction) {
            case 4:
                retreatIndex--;
                if (retreatIndex < 0) {
                    retreatIndex = 0;
                }
                break;
            case 6:
                retreatIndex++;
                // Past the last candidate, the index stops on the "下野" slot (candidateCount) when
                // loyalty is not 100. Otherwise it stays on the last candidate.
                if (retreatIndex >= battle.candidateCount) {
                    if (selected.loyalty != 100) {
                        retreatIndex = battle.candidateCount;
                    } else {
                        retreatIndex--;
                    }
                }
                break;
        }
    }

    /** 初始布阵: 选取当前武将并进入移动模式 */
    public final void centerOnUnit() {
        // Takes over the hero at unitIndex once per placement turn: records its start cell, moves
        // the cursor onto it, clears bits 0x40 and 0x80 of its tile with & 63, and allows 3 steps.
        if (!initialized) {
            selected = battle.heroes[unitIndex];
            unitX = battle.unitPositions[unitIndex].x;
            unitY = battle.unitPositions[unitIndex].y;
            moveOrigin.x = battle.unitPositions[unitIndex].x;
            moveOrigin.y = battle.unitPositions[unitIndex].y;
            screenX = (byte) (unitX - offsetX);
            screenY = (byte) (unitY - offsetY);
            actionMode = true;
            moveMode = true;
            Assets.terrain[unitY][unitX] &= 63;
            movesLeft = 3;
            initialized = true;
        }
        // The prompt is refreshed on every call and names the enemy's side through UiText
        // direction tables indexed by the battle.
        message = "初始位置,可移三步(敌:" + UiText.directionNames[battle.directionIndex] + UiText.verticalNames[battle.verticalIndex] + ")";
    }

    /** 执行选中的指令 */
    public final void runCommand(byte cmd) {
        // Called from confirm with the chosen slot: 0 move, 1 tactic, 2 attack, 3 spy, 4 retreat,
        // 5 wait; any other value does nothing.
        switch (cmd) {
            case 0: // 移动
                moveMode = true;
                message = "武将移动";
                for (byte i = 0; i < battle.unitCount; i++) {
                    // Looks for the hero on the cursor cell, then records the move origin and the
                    // mobility snapshot for cancelAction and clears bits 0x40 and 0x80 of the tile
                    // it leaves.
                    if (battle.unitPositions[i].x == screenX + offsetX && battle.unitPositions[i].y == screenY + offsetY) {
                        moveMode = true;
                        this.selected = battle.heroes[i];
                        unitX = (byte) (screenX + offsetX);
                        unitY = (byte) (screenY + offsetY);
                        unitIndex = i;
                        moveOrigin.x = unitX;
                        moveOrigin.y = unitY;
                        savedMobility = battle.playerMobility;
                        Assets.terrain[unitY][unitX] &= 63;
                        break;
                    }
                }
                return;
            case 1: // 计策
                tacticMode = true;
                tacticMenu = true;
                // The tactic grid size depends on the selected hero.
                menuCount = battle.tacticCount(selected);
                return;
            case 3: // 侦察
                spyMode = true;
                message = "请选择要侦察的武将";
                return;
            case 2: // 攻击
                // Attack mode opens only if bit 0x10 of terrainFlags at the hero's cell is set;
                // otherwise control returns to selection with a message.
                if ((battle.terrainFlags(unitX, unitY) & 0x10) == 16) { // 周围有可攻击的敌人
                    attackMode = true;
                } else {
                    message = "邻近无敌方武将!";
                    selectingUnit = true;
                    actionMode = false;
                }
                return;
            case 4: // 撤退
                retreatMenu = true;
                // Retreating heroes[0] switches the menu to main-hero mode, which confirm handles
                // through finishCommand(true).
                if (selected == battle.heroes[0]) {
                    mainCityRetreat = true;
                }
                message = "撤退武将 " + selected.name;
                return;
            // Waiting ends the player turn: playerTurn goes false, tileType is reset to 0, and
            // battle.nextAction continues.
            case 5: // 待机
                selectingUnit = true;
                actionMode = false;
                message = "我军待机中...";
                battle.playerTurn = false;
                battle.tileType = 0;
                battle.nextAction();
                return;
            default:
                return;
        }
    }

    // ============================================================
    // 工具方法
    // ============================================================

    /** 判断光标位置是否与当前执行武将相邻 */
    public final boolean isAdjacent() {
        // Manhattan distance in screen cells; for example hero (5,5) with offset (2,2) is screen
        // (3,3), so cursor (4,3) is adjacent and (4,4) is not.
        return Math.abs(unitX - offsetX - screenX) + Math.abs(unitY - offsetY - screenY) == 1;
    }

    /** 判断指定位置是否在当前屏幕可视范围内 */
    public final boolean isOnScreen(ByteRecord pos) {
        // True when the cell lies in columns offsetX to offsetX + 11 and rows offsetY to offsetY +
        // 12.
        return pos.x >= offsetX && pos.y >= offsetY && pos.x - offsetX < 12 && pos.y - offsetY < 13;
    }
}
