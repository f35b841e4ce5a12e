/*
 * Lists five record slots and lets the player pick one, in one of two modes set by pendingAction,
 * 22 or 23. Up and down move the selection, fire asks for confirmation, left and right toggle the
 * two-way choice, and GAME_A leaves through onFinish(5). Confirming choice 0 disables input and
 * sets a flag, so the next paint draws a full-screen image and passes the selected slot to
 * game.onFinish.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RecordCanvas extends FullCanvas {

  public byte selectedIndex = 0;
  public boolean confirming = false;
  public byte choice = 0;
  public GameController game;
  public byte pendingAction;

  public boolean showingStory = false;
  public boolean showingTitle = false;
  public boolean inputEnabled = true;

  public RecordCanvas(GameController game) {
    super();
    this.game = game;
  }

  public final void paint(Graphics g) {
    if (showingStory || showingTitle) {
      drawStory(g);
    } else {
      drawRecords(g);
    }
  }

  public final void keyPressed(int keyCode) {
    if (!inputEnabled) return;

    switch (getGameAction(keyCode)) {
    case FIRE:
      confirmSelection();
      break;
    case UP:
      selectPrevious();
      break;
    case DOWN:
      selectNext();
      break;
    case RIGHT:
    case LEFT:
      toggleChoice();
      break;
    case GAME_A:
      game.onFinish(5);
      break;
    }

    repaint();
  }

  public final void confirmSelection() {
    // In mode 23 with no filled slot, fire calls onFinish(5) and then still runs the rest of this
    // method.
    if (allRecordsEmpty() && pendingAction == 23) {
      game.onFinish(5);
    }

    // Choice 0 accepts the selection and choice 1 cancels through onFinish(5).
    if (confirming) {
      if (choice == 0) {
        if (pendingAction == 22) {
          showingStory = true;
        } else if (pendingAction == 23) {
          showingTitle = true;
        }
        inputEnabled = false;
      } else {
        game.onFinish(5);
      }
    } else if (Assets.records[selectedIndex].heroIndex > 0 || pendingAction == 22) {
      confirming = true;
    }
  }

  public final void toggleChoice() {
    if (confirming) {
      // XOR with 1 flips the choice between 0 and 1.
      choice = (byte)(choice ^ 1);
    }
  }

  public final void selectNext() {
    // Selection stays within 0 to 4, one step per slot, and is frozen while a confirmation is
    // shown.
    if (!confirming && selectedIndex < 4) {
      selectedIndex++;
    }
  }

  public final void selectPrevious() {
    if (!confirming && selectedIndex > 0) {
      selectedIndex--;
    }
  }

  public final void drawRecords(Graphics g) {
    g.drawImage(Assets.background, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

    if (pendingAction == 22) {
      UiText.drawCommandHeader(g, (byte)5, (byte)0);
    } else {
      UiText.drawCommandHeader(g, (byte)5, (byte)1);
      if (allRecordsEmpty()) {
        g.drawString("\u65e0\u5b58\u8d2e\u8bb0\u5f55", 54, 75, Graphics.TOP | Graphics.HCENTER);
        return;
      }
    }

    // Rows sit at y = 40 + i * 19, so slot 4 is at 116. The selected row uses colour 16275794 and
    // the others white; a filled row shows the hero name, year and month.
    for (byte i = 0; i < 5; i++) {
      if (selectedIndex == i) {
        g.setColor(16275794);
      } else {
        g.setColor(16777215);
      }

      if (Assets.records[i].heroIndex <= 0) {
        g.drawString("\u7a7a\u8bb0\u5f55", 54, 40 + i * 19, Graphics.TOP | Graphics.HCENTER);
      } else {
        String text = new StringBuffer().append(Assets.heroes[Assets.records[i].heroIndex].name)
            .append("  ")
            .append(String.valueOf(Assets.records[i].year))
            .append("\u5e74")
            .append(String.valueOf(Assets.records[i].month))
            .append("\u6708")
            .toString();
        g.drawString(text, 54, 40 + i * 19, Graphics.TOP | Graphics.HCENTER);
      }
    }

    if (confirming) {
      drawChoices(g);
    }
  }

  public final void drawStory(Graphics g) {
    if (showingTitle) {
      g.drawImage(Assets.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else if (showingStory) {
      g.drawImage(Assets.loadImage("/lib223.jg"), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Runs from paint, so the controller receives the selected slot index as soon as the image is
    // drawn.
    game.onFinish((int)selectedIndex);
  }

  public final void drawChoices(Graphics g) {
    // The cursor x is 25 + choice * 45, giving 25 for choice 0 and 70 for choice 1, which places
    // it just left of the buttons at 32 and 77.
    g.drawImage(Assets.cursorImage, 25 + choice * 45, 145, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Assets.leftButtonImage, 32, 140, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Assets.rightButtonImage, 77, 140, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Returns true when none of the five slots has a heroIndex above 0.
   */
  public final boolean allRecordsEmpty() {
    for (byte i = 0; i < 5; i++) {
      if (Assets.records[i].heroIndex > 0) {
        return false;
      }
    }
    return true;
  }
}
