/*
 * Presents a three-row settings screen and keeps edits in a local byte array until the player
 * confirms, then copies the sound on/off flag and the volume into Assets.sound. keyPressed sends
 * each game action to a cursor move, a value change or the two-step confirm, and repaints after
 * every key. The first FIRE raises an OK/Cancel prompt. While the prompt is up, LEFT and RIGHT
 * pick OK or Cancel instead of editing values, and a second FIRE leaves through host.advance.
 * GAME_A leaves at once and writes nothing.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OptionsCanvas extends FullCanvas {
    public GameController host;
    /**
     * Rows 0 and 1 hold 0 or 1, where the value indexes onOffNames; row 2 holds a level from 0 to
     * 4.
     */
    public byte[] choices = { 0, 0, 0 };
    public byte cursorRow = 0;
    public boolean confirming = false;
    /**
     * 0 picks OK and 1 picks Cancel, and it only matters while confirming is set.
     */
    public byte promptChoice = 0;

    public OptionsCanvas(GameController host) {
        this.host = host;
        // Row 0 uses 0 for sound enabled, so disabled sound starts the row at 1.
        if (!Assets.sound.enabled) {
            choices[0] = 1;
        }
        choices[2] = Assets.sound.volume;
    }

    public final void paint(Graphics g) {
        drawOptions(g);
    }

    @Override
    public final void keyPressed(int key) {
        switch (getGameAction(key)) {
            case DOWN:
                moveDown();
                break;
            case UP:
                moveUp();
                break;
            case LEFT:
                decrementValue();
                break;
            case RIGHT:
                incrementValue();
                break;
            case FIRE:
                confirm();
                break;
            case GAME_A:
                host.advance();
                break;
        }
        repaint();
    }

    public final void confirm() {
        if (confirming) {
            // Settings are only written when OK (0) is chosen; both OK and Cancel leave through
            // host.advance.
            if (promptChoice == 0) {
                Assets.sound.volume = choices[2];
                if (choices[0] == 0) {
                    Assets.sound.enabled = true;
                } else {
                    Assets.sound.enabled = false;
                }
                // paused is cleared before setVolume runs with the new level.
                Assets.sound.paused = false;
                Assets.sound.setVolume(Assets.sound.volume);
            }
            host.advance();
        } else {
            confirming = true;
        }
    }

    public final void decrementValue() {
        if (confirming) {
            promptChoice = 0;
        } else {
            // A byte at 0 drops to -1 here and is clamped back to 0, so LEFT on the lowest value
            // does nothing.
            --choices[cursorRow];
            if (choices[cursorRow] < 0) {
                choices[cursorRow] = 0;
            }
        }
    }

    public final void incrementValue() {
        if (confirming) {
            promptChoice = 1;
        } else {
            ++choices[cursorRow];
            // Rows 0 and 1 are capped at 1 and row 2 at 4; for example, RIGHT at volume 4 makes 5,
            // which is cut back to 4.
            if (cursorRow < 2 && choices[cursorRow] > 1) {
                choices[cursorRow] = 1;
            }
            if (cursorRow == 2 && choices[cursorRow] > 4) {
                choices[cursorRow] = 4;
            }
        }
    }

    public final void moveDown() {
        if (cursorRow < 2) {
            ++cursorRow;
        }
    }

    public final void moveUp() {
        if (cursorRow > 0) {
            --cursorRow;
        }
    }

    public final void drawOptions(Graphics g) {
        g.drawImage(Assets.optionsBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        UiText.drawCommandHeader(g, (byte) 5, (byte) 2);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.setColor(0x000000);
        byte i;
        // Labels run down the left edge 30 pixels apart, at y 37, 67 and 97, and the cursor row is
        // red.
        for (i = 0; i < 3; ++i) {
            if (cursorRow == i) {
                g.setColor(0xf85952);
            } else {
                g.setColor(0x000000);
            }
            g.drawString(UiText.soundOptions[i], 10, 37 + i * 30,
                    Graphics.TOP | Graphics.LEFT);
        }
        // i is the value and j the row, so rows 0 and 1 each show both value names at x 37 and 67,
        // red where choices[j] equals i.
        for (i = 0; i < 2; ++i) {
            for (byte j = 0; j < 2; ++j) {
                if (choices[j] == i) {
                    g.setColor(0xf85952);
                } else {
                    g.setColor(0x002452);
                }
                g.drawString(UiText.onOffNames[i], 37 + i * 30, 37 + j * 30,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // Five level names sit on one line at y 120, 20 pixels apart from x 16, and the current
        // volume is red.
        for (i = 0; i < 5; ++i) {
            if (choices[2] == i) {
                g.setColor(0xf85952);
            } else {
                g.setColor(0x002452);
            }
            g.drawString(UiText.levelNames[i], 16 + i * 20, 120,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (confirming) {
            drawEditConfirm(g);
        }
    }

    public final void drawEditConfirm(Graphics g) {
        // The selector moves 45 pixels, from x 25 beside OK at 32 to x 70 beside Cancel at 77.
        g.drawImage(Assets.selectorImage, 25 + 45 * promptChoice, 145,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.okButton, 32, 140, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.cancelButton, 77, 140, Graphics.TOP | Graphics.LEFT);
    }
}
