/*
 * Lists the other active lords that have no alliance record and lets the player pick one, then
 * reports the pick to the GameController. The list is built once in the constructor. UP and DOWN
 * move index. The first FIRE opens a two-button prompt that LEFT or RIGHT toggles. The second FIRE
 * calls onLordChosen and sets active to false, so later keys are ignored.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectCanvas extends FullCanvas
{
  public GameController controller;
  /**
   * 0 selects the yes button and 1 the no button. XOR with 1 flips between them.
   */
  public byte     choice   = 0; 
  public byte     index    = 0;
  public boolean  confirming= false;
  public Lord[]   candidates= new Lord[6];
  public byte     count    = 0;
  public Image    background;
  public boolean  active = true;
  public SelectCanvas(GameController controller)
  {
    this.controller = controller;
    collectCandidates();
    this.background = Assets.loadImage("/lib244.jg");
  }
  public final void paint(Graphics g) { paintList(g); }
  public final void keyPressed(int code)
  {
    if (!this.active) { return; }
    switch (getGameAction(code))
    {
      case RIGHT:
      case LEFT:
        if (this.confirming) { this.choice = ((byte)(this.choice ^ 0x1)); }
        break;
      case DOWN:
        if ((!this.confirming) && (this.index < this.count - 1)) {
          this.index = ((byte)(this.index + 1));
        }
        break;
      case UP:
        if ((!this.confirming) && (this.index > 0)) {
          this.index = ((byte)(this.index - 1));
        }
        break;
      case FIRE:
        confirmSelection();
        break;
      case GAME_A:
        // GAME_A reports the highlighted lord with 1 straight away, the same value as choice 1,
        // without opening the prompt.
        this.controller.onLordChosen(this.candidates[this.index], 1);
        break;
    }
    this.repaint();
  }
  public final void confirmSelection()
  {
    // With nobody to pick, FIRE only goes back.
    if (this.count == 0)
    {
      this.active = false;
      this.controller.onLordChosen(null, 1);
      return;
    }
    if (this.confirming)
    {
      if (this.choice == 0) {
        this.controller.onLordChosen(this.candidates[this.index], 0);
      } else {
        this.controller.onLordChosen(this.candidates[this.index], 1);
      }
      this.active = false;
      System.gc();
    }
    else
    {
      this.confirming = true;
    }
  }
  public final void paintList(Graphics g)
  {
    g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Assets.listFrame, 0, 30, Graphics.TOP | Graphics.LEFT);
    // Rows are 16 px apart. index 2 puts the cursor at y 68, beside the name drawn at y 66.
    g.drawImage(Assets.cursor, 1, 36 + 16 * this.index, Graphics.TOP | Graphics.LEFT);
    
    UiText.drawCommandHeader(g, (byte)3, (byte)0);
    UiText.drawFooter(g, "请选择势力进行操作");
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    for (byte i = 0; i < this.count; i = (byte)(i + 1))
    {
      if (i == this.index) {
        g.setColor(16275794);
      } else {
        g.setColor(16777215);
      }
      g.drawString(this.candidates[i].name, 11, 34 + 16 * i, Graphics.TOP | Graphics.LEFT);
      g.drawString("未同盟", 75, 34 + 16 * i, Graphics.TOP | Graphics.HCENTER);
    }
    if (this.confirming) { paintConfirm(g); }
  }
  public final void paintConfirm(Graphics g)
  {
    // The marker sits 7 px left of the chosen button: x 25 for yes at 32, x 70 for no at 77.
    g.drawImage(Assets.cursor, 25 + 45 * this.choice, 123, Graphics.TOP | Graphics.LEFT);
    
    g.drawImage(Assets.yesButton, 32, 118, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Assets.noButton, 77, 118, Graphics.TOP | Graphics.LEFT);
  }
  public final boolean isAllied(Lord lord, Lord src)
  {
    // A lord counts as allied when any of the first AllianceRecord.count records carries its
    // index.
    for (byte i = 0; i < AllianceRecord.count; i = (byte)(i + 1)) {
      if (Assets.allyRecords[i].lordIndex == lord.index) { return true;
      }
    }
    return false;
  }
  /**
   * Scans lords 1 to 7, skipping eliminated lords (index 0), the currentLord and allied
   * lords, so at most 6 qualify.
   */
  public final void collectCandidates()
  {
    for (byte i = 1; i < 8; i = (byte)(i + 1))
    {
      if (Assets.lords[i].index > 0 && Assets.lords[i].index != this.controller.currentLord.index) {
        if (!isAllied(Assets.lords[i], this.controller.currentLord))
          this.candidates[(this.count++)] = Assets.lords[i];
      }
    }
  }
}
