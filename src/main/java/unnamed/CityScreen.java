/*
 * Lets the player set how much gold and food leave one city with a group of heroes, then confirm
 * or cancel, on a full-screen canvas driven by keys. setCity must run first: it stores the city,
 * copies its gold and food into maxAmounts as caps and builds the footer text. keyPressed turns
 * game actions into the handlers below and then repaints. The flags editingDigits, transferring,
 * governorPrompt and abandonPrompt decide what each key does and what paint draws. Each final
 * choice reaches controller.onTransferChosen with both amounts and a result code, after which keys
 * are ignored.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class CityScreen extends FullCanvas {

    public GameController controller;
    public City city;
    /**
     * 0 is the left, gold side (goldAmount) and 1 the right, food side (grainAmount); it indexes
     * maxAmounts and the icon arrays and shifts digit positions 71 pixels right.
     */
    public byte side;
    /**
     * Digit position under the cursor, 0 to 3; position 0 is drawn rightmost.
     */
    public byte selectedIndex;
    public short grainAmount;
    public short goldAmount;
    /**
     * True while the confirm and cancel buttons show; LEFT and RIGHT then toggle menuIndex.
     */
    public boolean transferring;
    /**
     * The four digits of the amount being typed, built by Assets.rules.toDigits and read back with
     * toNumber.
     */
    public byte[] digits;
    public short[] maxAmounts;
    /**
     * 0 picks confirm and 1 picks cancel, both in the button row and in the prompts.
     */
    public byte menuIndex;
    public boolean governorPrompt;
    public boolean abandonPrompt;
    /**
     * True at start, so the screen opens in digit entry on side 0 with all digits 0.
     */
    public boolean editingDigits;
    /**
     * Cleared once a final choice has gone to the controller.
     */
    public boolean inputEnabled;
    public String info;

    public CityScreen(GameController controller) {
        city = null;
        side = 0;
        selectedIndex = 0;
        grainAmount = 0;
        goldAmount = 0;
        transferring = false;
        digits = new byte[] { 0, 0, 0, 0 };
        maxAmounts = new short[] { 0, 0 };
        menuIndex = 0;
        governorPrompt = false;
        abandonPrompt = false;
        editingDigits = true;
        inputEnabled = true;
        this.controller = controller;
    }

    /**
     * Side 0 (the gold icon, sent to the controller as the gold) is capped by the
     * city's gold, and side 1 by its food; call this again whenever city changes.
     */
    public final void refreshLimits() {
        maxAmounts[0] = city.gold;
        maxAmounts[1] = city.food;
    }

    /**
     * The prompt box is drawn last so it covers the scene and the buttons.
     */
    public final void paint(Graphics g) {
        drawScene(g);
        UiText.drawCommandHeader(g, (byte) 0, (byte) 1);
        if (abandonPrompt || governorPrompt) drawMessage(g);
    }

    // 参数 1: 标识具体的按键属性
    public final void keyPressed(int keyCode)
    {
        if (!inputEnabled) return;

        switch (getGameAction(keyCode)) {
            case LEFT: {
                selectPrevious();
                break;
            } case RIGHT: {
                selectNext();
                break;
            } case FIRE: {
                fire();
                break;
            } case UP: {
                moveUp();
                break;
            } case DOWN: {
                moveDown();
                break;
            } case GAME_A: {
                // GAME_A sends the current amounts with code 1, as the cancel paths do, but leaves
                // input enabled.
                controller.onTransferChosen(goldAmount, grainAmount, (byte) 0, 1);
                break;
            } default: break;
        }
        repaint();
    }

    public final void drawScene(Graphics g) {
        g.drawImage(Assets.background, 0, 0, Graphics.TOP + Graphics.LEFT);

        g.drawImage(Assets.flags[2], 33, 55, Graphics.TOP + Graphics.HCENTER);

        g.drawImage(Assets.goldIcons[side], 12, 98, Graphics.TOP + Graphics.HCENTER);
        g.drawImage(Assets.arrow, 27, 100, Graphics.TOP + Graphics.LEFT);

        g.drawImage(Assets.flags[1], 99, 55, Graphics.TOP + Graphics.HCENTER);
        g.drawImage(Assets.grainIcons[side], 82, 98, Graphics.TOP + Graphics.HCENTER);
        g.drawImage(Assets.arrow, 98, 100, Graphics.TOP + Graphics.LEFT);

        g.setColor(0xFFFFFF);
        // In digit entry the other side's amount shows as a plain number, since the edited side
        // shows its digits instead.
        if (editingDigits) {
            if (side == 0) {
                g.drawString(String.valueOf(grainAmount), 114, 101, Graphics.TOP + Graphics.HCENTER);
            } else {
                g.drawString(String.valueOf(goldAmount), 44, 101, Graphics.TOP + Graphics.HCENTER);
            }

            // 逐位绘制正在输入的数值，选中的那一位高亮
            for (byte i = 0; i < 4; i++) {
                if (selectedIndex == i) {
                    g.setColor(0xF85952);
                } else {
                    g.setColor(0xFFFFFF);
                }

                // x = 51 - 7*i + 71*side, e.g. side 1 puts position 0 at 122 and position 3 at
                // 101.
                g.drawString(String.valueOf(digits[i]), (51 - 7 * i) + 71 * side, 101,
                        Graphics.TOP + Graphics.LEFT);
            }
            g.drawImage(Assets.cursor, (51 - 7 * selectedIndex) + 71 * side, 95,
                    Graphics.TOP + Graphics.LEFT);
        } else {
            g.drawString(String.valueOf(grainAmount), 115, 101, Graphics.TOP + Graphics.HCENTER);
            g.drawString(String.valueOf(goldAmount), 44, 101, Graphics.TOP + Graphics.HCENTER);
        }

        UiText.drawFooter(g, info);
        if (transferring) drawButtons(g);
    }

    public final void drawButtons(Graphics g) {
        // The highlight sits 10 pixels left of the confirm button (35) when menuIndex is 0 and of
        // cancel (80) when it is 1.
        g.drawImage(Assets.highlight, 25 + 45 * menuIndex, 123, Graphics.TOP + Graphics.LEFT);
        g.drawImage(Assets.confirmButton, 35, 118, Graphics.TOP + Graphics.LEFT);
        g.drawImage(Assets.cancelButton, 80, 118, Graphics.TOP + Graphics.LEFT);
    }

    public final void drawMessage(Graphics g) {
        String message = "";
        g.drawImage(Assets.messageBox, 64, 50, Graphics.TOP + Graphics.HCENTER);
        g.drawImage(Assets.highlight, 11 + 50 * menuIndex, 105, Graphics.TOP + Graphics.HCENTER);
        g.drawImage(Assets.confirmButton, 30, 100, Graphics.TOP + Graphics.HCENTER);
        g.drawImage(Assets.cancelButton, 80, 100, Graphics.TOP + Graphics.HCENTER);

        if (abandonPrompt) {
            message = "该城已经无人把守!";
        } else if (governorPrompt) {
            message = "请任命新太守";
        }

        g.setColor(0xFFFFFF);
        g.drawString(message, 64, 65, Graphics.TOP + Graphics.HCENTER);
    }

    public final void setCity(City newCity)
    {
        city = newCity;
        refreshLimits();

        // Footer text showing the city's gold and food.
        info = new StringBuffer().append("城内金子:").append(city.gold).append(" 粮食:").append(city.food).toString();
    }

    /**
     * In digit entry LEFT moves the cursor by Assets.rules.incrementCursor; while buttons or a
     * prompt show it toggles menuIndex; otherwise it selects side 0.
     */
    public final void selectPrevious() {
        if (editingDigits) {
            selectedIndex = Assets.rules.incrementCursor(selectedIndex);
        } else if (transferring || abandonPrompt || governorPrompt) {
            menuIndex ^= 1;
        } else {
            side = 0;
        }
    }

    /**
     * RIGHT counterpart of selectPrevious: decrementCursor, the same toggle, or side 1.
     */
    public final void selectNext() {
        if (editingDigits) {
            selectedIndex = Assets.rules.decrementCursor(selectedIndex);
        } else if (transferring || abandonPrompt || governorPrompt) {
            menuIndex ^= 1;
        } else {
            side = 1;
        }
    }

    /**
     * In digit entry UP raises the selected digit; with buttons showing it hides them and resets
     * menuIndex to confirm; otherwise, prompts included, it selects side 0.
     */
    public final void moveUp() {
        if (editingDigits) {
            Assets.rules.incrementDigit(digits, selectedIndex);
            // Undo the step when the typed number would pass the limit for the current side, so
            // digits never exceeds maxAmounts[side].
            if (Assets.rules.exceedsValue(maxAmounts[side], digits)) {
                Assets.rules.decrementDigit(digits, selectedIndex);
            }
        } else if (!transferring) {
            side = 0;
        } else if (transferring) {
            transferring = false;
            menuIndex = 0;
        }
    }

    /**
     * DOWN lowers the selected digit, or outside digit entry shows the buttons; it does nothing
     * while they already show.
     */
    public final void moveDown() {
        if (editingDigits) {
            Assets.rules.decrementDigit(digits, selectedIndex);
        } else if (!transferring) {
            transferring = true;
        }
    }

    /**
     * The last argument of onTransferChosen is 2 after a confirmed governor prompt, 0 after a
     * confirmed transfer or abandoned city, and 1 on every cancel.
     */
    public final void fire() {
        if (governorPrompt) {
            if (menuIndex == 0) {
                // Confirming removes the listed heroes before sending code 2.
                removeMarchingUnits();
                controller.onTransferChosen(goldAmount, grainAmount, (byte) 0, 2);
            } else {
                controller.onTransferChosen(goldAmount, grainAmount, (byte) 0, 1);
            }
            inputEnabled = false;
        } else if (abandonPrompt) {
            if (menuIndex == 0) {
                // Confirming clears the city and drops it from the lord's list instead of removing
                // heroes.
                disbandCity();
                controller.onTransferChosen(goldAmount, grainAmount, (byte) 0, 0);
            } else {
                controller.onTransferChosen(goldAmount, grainAmount, (byte) 0, 1);
            }
            inputEnabled = false;
        } else if (!transferring) {
            // Outside the buttons and prompts FIRE toggles digit entry.
            if (editingDigits) {
                if (side == 0) {
                    // Leaving the digit view stores the typed number. side 0 edits goldAmount, which
                    // onTransferChosen receives as the gold, so its limit is the city's gold.
                    goldAmount = Assets.rules.toNumber(digits);
                } else {
                    grainAmount = Assets.rules.toNumber(digits);
                }
            } else {
                if (side == 0) {
                    // Entering digit entry loads the chosen side's amount and puts the cursor on
                    // position 0.
                    digits = Assets.rules.toDigits(goldAmount);
                } else {
                    digits = Assets.rules.toDigits(grainAmount);
                }
                selectedIndex = 0;
            }
            editingDigits = !editingDigits;
        } else if (transferring) {
            transferring = false;
            if (menuIndex == 0) {
                if (side == 0) {
                    goldAmount = Assets.rules.toNumber(digits);
                } else {
                    grainAmount = Assets.rules.toNumber(digits);
                }
                // The whole-garrison check comes first, so a move that also takes the governor
                // asks only about abandoning; either prompt holds the transfer until FIRE answers
                // it.
                if (allUnitsSelected()) {
                    abandonPrompt = true;
                } else if (leaderLeaving()) {
                    governorPrompt = true;
                } else {
                    // Departing heroes leave the garrison before the controller is told.
                    removeMarchingUnits();
                    inputEnabled = false;
                    controller.onTransferChosen(goldAmount, grainAmount, (byte) 0, 0);
                }
            } else {
                inputEnabled = false;
                controller.onTransferChosen(goldAmount, grainAmount, (byte) 0, 1);
            }
        }
    }

    /**
     * Compares counts only: 3 listed heroes against a garrison of 3 gives true, meaning no one
     * would stay.
     */
    public final boolean allUnitsSelected() {
        if (controller.generalCount == city.garrisonCount) {
            return true;
        }
        return false;
    }

    /**
     * True when any of the first generalCount heroes in controller.generals is the city's
     * governor.
     */
    public final boolean leaderLeaving() {
        for (byte i = 0; i < controller.generalCount; i++) {
            // Compares against city.governorId, which holds the heroId of the city's leader
            // (setLeader writes it).
            if (controller.generals[i].heroId == city.governorId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps, in their old order, the garrison heroes for which isMarching is false, in a new array
     * whose unused slots stay null.
     */
    public final void removeMarchingUnits() {
        byte kept = 0;
        // Fixed capacity of 10; more than 10 kept heroes would overflow it. troops is rebuilt
        // here as the sum of the troops of every hero that stays.
        Hero[] remaining = new Hero[10];
        city.troops = 0;
        for (byte i = 0; i < city.garrisonCount; i++) {
            if (!isMarching(city.garrison[i])) {
                city.troops += city.garrison[i].troops;
                remaining[kept] = city.garrison[i];
                ++kept;
            }
        }
        city.garrisonCount = kept;
        city.garrison = remaining;
    }

    /**
     * Clears ruler, governor, heroes and troops of city and removes it from the current lord's
     * city list.
     */
    public final void disbandCity() {
        city.rulerId = 0;
        city.rulerName = "";
        city.governorId = 0;
        city.governorName = "";
        city.garrisonCount = 0;
        city.troops = 0;
        // Decrementing first makes cityCount the index of the old last entry: with A, B, C and A
        // removed, count becomes 2 and slot 0 receives cities[2], which is C.
        --controller.currentLord.cityCount;
        byte index;
        for (index = 0; index < controller.currentLord.cityCount; ++index) {
            if (controller.currentLord.cities[index] == city) {
                break;
            }
        }
        // Swap-remove: the last city moves into the freed slot, so currentLord.cities order is not
        // kept. If city is not among the first currentLord.cityCount entries, index ends at the new count
        // and that slot is overwritten with itself.
        controller.currentLord.cities[index] = controller.currentLord.cities[controller.currentLord.cityCount];
        // city is null from here, so setCity must run before anything reads it again.
        city = null;
    }

    /**
     * True when target's heroId matches one of the controller's first generalCount heroes.
     */
    public final boolean isMarching(Hero target) {
        for (byte i = 0; i < controller.generalCount; i++) {
            if (target.heroId == controller.generals[i].heroId) {
                return true;
            }
        }
        return false;
    }
}
