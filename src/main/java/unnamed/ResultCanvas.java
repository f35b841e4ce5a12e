/*
 * Shows a hero's portrait and a wrapped message, then hands control back through
 * controller.advance() on the first key press. The waiting flag lets only that first press act.
 * When pendingClose is set, that press also triggers a single blank frame, which clears showBlank
 * and runs GC. The hero must be set before painting, since each paint loads the portrait from
 * hero.heroId.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultCanvas extends FullCanvas {
   public String message = "";
   public Hero hero;
   public GameController controller;
   public boolean waiting = true;
   public boolean pendingClose = false;
   public boolean showBlank = false;
   public ResultCanvas(GameController controller) {
      this.controller = controller;
   }
   public final void paint(Graphics g) {
      this.drawPortrait(g);
   }
   public final void keyPressed(int keyCode) {
      if (this.waiting) {
         this.waiting = false;
         if (this.pendingClose) {
            this.pendingClose = false;
            this.showBlank = true;
            this.repaint();
         }

         this.controller.advance();
      }

   }
   public final void drawPortrait(Graphics g) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(16777215);
      if (this.showBlank) {
         this.showBlank = false;
         g.drawImage(Assets.blank, 0, 0, Graphics.TOP | Graphics.LEFT);
         System.gc();
      } else {
         g.drawImage(Assets.resultBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
         Image portrait = Assets.loadImage("/avatar/" + this.hero.heroId + ".jg");
         g.drawImage(portrait, 48, 30, Graphics.TOP | Graphics.LEFT);
         UiText.drawWrappedText(g, this.message, (byte)10, 10, 127);
         UiText.drawFooter(g, "执行结果");
      }

   }
}
