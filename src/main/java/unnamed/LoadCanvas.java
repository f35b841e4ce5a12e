/*
 * Lets the player pick one of five save records and load it. Up and down move between slots until
 * a non-empty slot is confirmed; after that, left and right toggle between yes and no, and confirm
 * acts on that choice. Yes clears cached assets, shows the loading screen and starts a GameThread
 * with the slot and the resuming flag; no, or the GAME_A key, returns to the previous screen. Once
 * the loading screen has been painted, input is ignored.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import evsaria.Evsaria;

public final class LoadCanvas extends FullCanvas {

    public MainMenuCanvas previousScreen;
    public Evsaria midlet;
    /**
     * Kept in 0..4 by moveUp and moveDown.
     */
    public byte selectedSlot = 0;
    /**
     * Once set, up and down are ignored and left and right toggle choice; nothing here clears it.
     */
    public boolean slotSelected = false;
    /**
     * 0 puts the arrow beside the yes button and 1 beside the no button, as drawn by drawCursor.
     */
    public byte choice = 0;
    public boolean loading = false;
    /**
     * Cleared by paint when the loading screen is drawn, so later keys do nothing.
     */
    public boolean inputEnabled = true;

    public LoadCanvas(MainMenuCanvas previousScreen, Evsaria midlet) {
        this.previousScreen = previousScreen;
        this.midlet = midlet;
    }

    public final void paint(Graphics graphics) {
        if (this.loading) {
            this.inputEnabled = false;
            graphics.drawImage(Assets.loadingScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            this.drawSlots(graphics);
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.inputEnabled) {
            switch (this.getGameAction(keyCode)) {
                case UP:
                    this.moveUp();
                    break;
                case LEFT:
                    this.toggleChoice();
                    break;
                case RIGHT:
                    this.toggleChoice();
                    break;
                case DOWN:
                    this.moveDown();
                    break;
                case FIRE:
                    this.confirmSlot();
                    break;
                case GAME_A:
                    Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
            }

            this.repaint();
        }
    }

    /**
     * With no records, no slot can be selected, so after switching screens the rest of this method
     * does nothing.
     */
    public final void confirmSlot() {
        if (this.hasNoRecords()) {
            Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
        }

        if (this.slotSelected) {
            if (this.choice == 0) {
                Assets.clearCache();
                Assets.loadedData = null;
                // Set before the thread starts, so the next paint shows the loading screen and
                // disables input.
                this.loading = true;
                this.repaint();
                GameThread loader = new GameThread(this.midlet, null);
                loader.saveSlot = this.selectedSlot;
                loader.resuming = true;
                loader.start();
            } else {
                Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
            }
        } else if (Assets.records[this.selectedSlot].heroIndex > 0) {
            this.slotSelected = true;
        }
    }

    public final void toggleChoice() {
        if (this.slotSelected) {
            // XOR with 1 flips between 0 and 1.
            this.choice = (byte) (this.choice ^ 1);
        }
    }

    public final void moveDown() {
        if (!this.slotSelected && this.selectedSlot < 4) {
            ++this.selectedSlot;
        }
    }

    public final void moveUp() {
        if (!this.slotSelected && this.selectedSlot > 0) {
            --this.selectedSlot;
        }
    }

    public final void drawSlots(Graphics graphics) {
        graphics.drawImage(Assets.saveMenuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(16275794);
        graphics.drawString("进度载入", 27, 4, Graphics.TOP | Graphics.LEFT);
        if (this.hasNoRecords()) {
            graphics.drawString("无记录信息", 54, 75, Graphics.TOP | Graphics.HCENTER);
        } else {
            // Slot rows sit at y = 40 + 19 * slot, so slot 4 is at 116; the selected slot uses the
            // highlight colour.
            for (byte slot = 0; slot < 5; ++slot) {
                if (this.selectedSlot == slot) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(16777215);
                }

                if (Assets.records[slot].heroIndex <= 0) {
                    graphics.drawString("空记录", 54, 40 + 19 * slot, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(Assets.heroes[Assets.records[slot].heroIndex].name + "  " + String.valueOf(Assets.records[slot].year) + "年" + String.valueOf(Assets.records[slot].month) + "月", 54, 40 + 19 * slot, Graphics.TOP | Graphics.HCENTER);
                }
            }

            if (this.slotSelected) {
                this.drawCursor(graphics);
            }

        }
    }

    public final void drawCursor(Graphics graphics) {
        graphics.drawImage(Assets.cursorArrow, 25 + 45 * this.choice, 145, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Assets.yesButton, 32, 140, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Assets.noButton, 77, 140, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * True only when no record among slots 0 to 4 has a heroIndex above 0.
     */
    public final boolean hasNoRecords() {
        for (byte slot = 0; slot < 5; ++slot) {
            if (Assets.records[slot].heroIndex > 0) {
                return false;
            }
        }

        return true;
    }
}
