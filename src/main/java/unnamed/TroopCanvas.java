/*
 * Lets the player enter a recruit amount for a city, spend gold on it, and then divide the city's
 * troops between its garrison generals. Key presses go through keyPressed to the onUp, onDown,
 * onLeft, onRight and onFire handlers, which change the digit arrays, cursor and mode flags, and
 * every key ends with a repaint. The assigning flag picks the stage for both painting and key
 * handling. The city field is read by painting and by every handler, so it must be set before the
 * canvas is shown.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Two-stage screen: recruit mode edits a four-digit recruit amount, then assign mode spreads the
 * resulting troops over the generals of city. The assigning flag picks which stage paints and
 * handles keys.
 */
public final class TroopCanvas extends FullCanvas {
    public GameController controller;
    public City city = null;
    public byte recruitDigits[] = {0, 0, 0, 0}; //第一排
    /**
     * Each row holds one general's troop count as four digits and is indexed like city.garrison;
     * only the first garrisonCount rows are read or drawn.
     */
    public byte troopDigits[][] = new byte[10][4]; //十个兵种
    /**
     * Index 0 is drawn rightmost: each higher index sits 7 pixels further left in recruit mode and
     * 6 pixels further left in assign mode.
     */
    public byte digitIndex = 0; //指向哪一位数
    /**
     * Zero means yes: it commits in onFire, and paintConfirm draws the pointer beside the yes
     * button at x 23 and beside the no button at x 68 for 1.
     */
    public byte choice = 0; //指向(是,否)
    public boolean confirming;
    public boolean assigning;
    public boolean editing;
    public boolean selectingRow = true; //是否在选兵种
    public byte selectedRow = 0; //选择哪个兵种
    /**
     * Troops not yet given to any general; each change to a row's count is taken from here or
     * returned here.
     */
    public short reserve = 0; //后备兵
    /**
     * Snapshot of the edited row's total, updated after each step so the next step can work out
     * the change.
     */
    public short rowValue = 0; //正在编辑的兵种原有兵数
    
    public TroopCanvas(GameController controller) {
    	confirming = false;
    	this.controller = controller;
    }
    
    public final void paint(Graphics g) {
        if (this.assigning) this.paintAssign(g);
        else this.paintRecruit(g);
    }
    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
    	    case UP:
                onUp();
                break;
            case LEFT:
                onLeft();
                break;
            case RIGHT:
                onRight();
                break;
            case DOWN:
                onDown();
                break;
            case FIRE:
                onFire();
                break;
            case GAME_A:
            	// Leaves the screen without committing; the controller is told 0 from assign mode
            	// and 1 from recruit mode.
            	if (assigning) this.controller.onProceed(0);
            	else this.controller.onProceed(1);
                break;
        }
        repaint();
    }
    
    public final void onLeft() {
    	if (assigning) {
            if (editing) {
                // Only moves the cursor while a row is being edited; while picking rows the left
                // key does nothing unless the confirm prompt is open.
                digitIndex = Assets.rules.incrementCursor(digitIndex);
            }
            if (confirming) {
                choice ^= 1;
                return;
            }
    	}
        else {
            if (confirming) {
                choice ^= 1;
                return;
            }
            digitIndex = Assets.rules.incrementCursor(digitIndex);
        }
    }

    public final void onRight() {
    	if (assigning) {
    		if (editing) {
                digitIndex = Assets.rules.decrementCursor(digitIndex);
    		}
            if (confirming) {
                choice ^= 1;
                return;
            }
    	}
        else {
            if (confirming) {
                choice ^= 1;
                return;
            }
            digitIndex = Assets.rules.decrementCursor(digitIndex);
        }
    }
    public final void onUp() {
    	if (assigning) {
    		if (!confirming) {
                if (selectingRow) previousRow();
                else {
                    Assets.rules.incrementDigit(troopDigits[selectedRow], digitIndex);
                    // The row may take at most its own count plus the reserve, capped at 1000 per
                    // general.
                    int limit = reserve + rowValue;
                    if (limit > 1000) limit = 1000;
                    // undo the step if the row would exceed what is available
                    if (Assets.rules.exceedsValue(limit, troopDigits[selectedRow])) Assets.rules.decrementDigit(troopDigits[selectedRow], digitIndex);
                    // Moves the change from the reserve into the row. For example, with reserve
                    // 300 and rowValue 200 the limit is 500; raising 0200 to 0300 passes, so the
                    // reserve becomes 300 - (300 - 200) = 200 and rowValue becomes 300.
                    reserve -= (short) (Assets.rules.toNumber(troopDigits[selectedRow]) - rowValue);
                    rowValue = Assets.rules.toNumber(troopDigits[selectedRow]);
                }
    		}
    	}
        else if (!confirming) {
            Assets.rules.incrementDigit(recruitDigits, digitIndex);
            // Upper bound for the entry is five troops per gold held, clamped so that the city's
            // reserve (reserveTroops; the reserve field is still 0 in this stage) plus the amount
            // stays within 9900.
            int limit = city.gold*5;
            if (limit + city.reserveTroops > 9900) limit = 9900 - city.reserveTroops;
            if (Assets.rules.exceedsValue(limit, recruitDigits)) Assets.rules.decrementDigit(recruitDigits, digitIndex);
        }
    }
    public final void onDown() {
    	if (assigning) {
    		if (!confirming) {
                if (selectingRow) nextRow();
                else {
                    Assets.rules.decrementDigit(troopDigits[selectedRow], digitIndex);
                    // Lowering the row hands the difference back to the reserve. For example, with
                    // reserve 9850, lowering a row from 100 to 0 would give 9950, so the step is
                    // undone.
                    short newReserve = (short) (reserve - Assets.rules.toNumber(troopDigits[selectedRow]) + rowValue);
                    if (newReserve > 9900) {
                        Assets.rules.incrementDigit(troopDigits[selectedRow], digitIndex);
                        return;
                    }
                    reserve = newReserve;
                    rowValue = Assets.rules.toNumber(troopDigits[selectedRow]);
                }
    		}
    	}
        else if (!confirming) {
        	// No bound is checked here; lowering a digit relies on Assets.rules.decrementDigit for
        	// its lower limit.
        	Assets.rules.decrementDigit(recruitDigits, digitIndex);
        }
    }

    public final void onFire() {
    	if (assigning) {
            // Selecting the extra row below the generals opens the yes/no prompt instead of
            // editing a row.
            if (!confirming && selectedRow == city.garrisonCount) {
                confirming = true;
                return;
            }
            if (confirming) {
                // On yes, every general's count is written back, city.troops is rebuilt as their
                // sum, and the remaining reserve is stored. Yes and no both leave through
                // onProceed(0).
                if (choice == 0) {
                    city.troops = 0;
                    for (byte k = 0; k < city.garrisonCount; k++) {
                        city.garrison[k].troops = Assets.rules.toNumber(troopDigits[k]);
                        city.troops += city.garrison[k].troops;
                    }
                    city.reserveTroops = reserve;
                }
                this.controller.onProceed(0);
                return;
            }
            // Fire toggles editing for the selected row. Entering edit mode records the row's
            // current count in rowValue so that onUp and onDown can measure changes against it.
            if (!editing) {
                editing = true;
                selectingRow = false;
                rowValue = Assets.rules.toNumber(troopDigits[selectedRow]);
                return;
            }
            // Leaving edit mode puts the cursor back on digit 0 so the next row starts from there.
            digitIndex = 0;
            editing = false;
            selectingRow = true;
    	}
        else {
            if (!confirming) {
                // The first fire only opens the prompt; choosing is done with left and right, then
                // fire again.
                confirming = true;
                return;
            }
            // On yes the gold is spent, then the digit rows and reserve are loaded from city so
            // assign mode starts from its current state.
            if (choice == 0) {
            	Assets.rules.applyReward(Assets.rules.toNumber(recruitDigits), city);
                digitIndex = 0;
                assigning = true;
                confirming = false;
                for (byte k = 0; k < city.garrisonCount; k++)
                	troopDigits[k] = Assets.rules.toDigits(city.garrison[k].troops);
                reserve = city.reserveTroops;
                return;
            }
            // Choosing no leaves the screen without spending gold.
            this.controller.onProceed(1);
        }
    }
    public final void nextRow() {
        // Allows selectedRow to reach garrisonCount, the row for the "决定" entry.
        if (selectedRow < city.garrisonCount) {
            selectedRow++;
        }
    }
    public final void previousRow() {
        // Stops at row 0; there is no wrap-around at either end.
        if (selectedRow > 0) {
        	selectedRow--;
        }
    }
    public final void paintRecruit(Graphics g) {
        g.drawImage(Assets.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.recruitPanel, 0, 31, Graphics.TOP | Graphics.LEFT);

        UiText.drawFooter(g, "20\u91d1 = 100\u5175");
        UiText.drawCommandHeader(g, (byte) 0, (byte) 2);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        
        g.drawString(String.valueOf(city.gold), 87, 55, Graphics.TOP | Graphics.LEFT);
        // Shows the current total held by the generals, worked out on every paint by sumTroops.
        g.drawString(String.valueOf(sumTroops()), 87, 76, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(city.reserveTroops), 87, 96, Graphics.TOP | Graphics.LEFT);

        // The cursor's x position tracks the digit being edited, stepping 7 pixels left for each
        // higher index, to match the digit spacing below.
        g.drawImage(Assets.digitCursor, 108 - 7*digitIndex, 111, Graphics.TOP | Graphics.LEFT);

        g.setColor(16275794);
        for (byte i = 0; i < 4; i++) {
            g.drawString(String.valueOf(recruitDigits[i]), 114 - 7*i, 117, Graphics.TOP | Graphics.RIGHT);
        }
        if (confirming) paintConfirm(g);
    }
    public final void paintConfirm(Graphics g) {
        // Shared by both stages; the pointer moves 45 pixels to the right when choice is 1.
        g.drawImage(Assets.pointer, 23 + 45*choice, 130, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.yesButton, 32, 124, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.noButton, 77, 124, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void paintAssign(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        g.drawImage(Assets.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.reserveIcon, 86, 144, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(reserve), 100, 145, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u8bf7\u5206\u914d\u540e\u5907\u5175", 42, 144, Graphics.TOP | Graphics.HCENTER);
        UiText.drawCommandHeader(g, (byte) 0, (byte) 2);
        // The prompt is drawn before the rows, so the rows paint over it wherever they overlap.
        if (confirming) paintConfirm(g);
        // Rows are 15 pixels apart, so the pointer can also rest on the decision line drawn after
        // the last general.
        g.drawImage(Assets.pointer, 7, 33 + 15*selectedRow, Graphics.TOP | Graphics.LEFT);
        for (byte i = 0; i < city.garrisonCount; i++) {
            if (i == selectedRow) {
                // Only the selected row is drawn in the highlight colour; the else branch returns
                // the others to the base colour.
                g.setColor(16275794);
                if (editing) {
                    g.drawImage(Assets.editFrame, 92, 29 + 15*i, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(Assets.digitCursor, 115 - 6*digitIndex, 24 + 15*i, Graphics.TOP | Graphics.LEFT);
                }
            }
            else g.setColor(16777215);
            g.drawString(city.garrison[i].name, 15, 30 + 15*i, Graphics.TOP | Graphics.LEFT);
            g.drawString(UiText.armyTypeNames[city.garrison[i].armyType], 56, 30 + 15*i, Graphics.TOP | Graphics.LEFT);
            for (byte j = 0; j < 4; j++) {
                // Draws the edited digit arrays, not the generals' stored troop counts, so
                // uncommitted changes show up here.
                g.drawString(String.valueOf(troopDigits[i][j]), 116 - 6*j, 30 + 15*i, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(16777215);
        // The line's index equals garrisonCount, the row value nextRow can reach and onFire treats
        // as the commit row.
        g.drawString("\u51b3\u5b9a", 15, 30 + 15*city.garrisonCount, Graphics.TOP | Graphics.LEFT);
    }

    public final int sumTroops() {
        int total = 0;
        // Adds only the first garrisonCount entries; with no generals it returns 0.
        for (byte i = 0; i < city.garrisonCount; i++) {
            total += city.garrison[i].troops;
        }
        return total;
    }
}
