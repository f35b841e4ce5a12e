/*
 * Moves gold, grain and treasures from a source city to a target city; setCities must run first
 * because the caps come from both cities. Rows 0 to 2 hold amounts[0] to amounts[2], and row 3 is
 * the OK/Cancel row, entered by moving down. FIRE on an amount row toggles editing: starting loads
 * the row's amount into digits, and stopping stores the digits back. UP and DOWN either change
 * rows or, while editing, change the selected digit under maxAmounts. OK with some nonzero amount
 * applies the transfer and reports 0 to the controller; Cancel and GAME_A report 1.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TransferCanvas extends FullCanvas {

   public City source;
   public City target;
   //光标选择栏
   public byte selectedRow;
   /**
    * Digit index 0 to 3; index 0 is the rightmost digit, drawn at x 95.
    */
   public byte selectedColumn;
   /**
    * True exactly while the OK/Cancel row is selected.
    */
   public boolean confirmMode;

   //输入的各位数字
   public byte[] digits;

   //转运数量
   public short[] amounts;
   /**
    * Per-row caps filled by computeMaxAmounts.
    */
   public short[] maxAmounts;
   // 0 确定，1 取消
   public byte confirmChoice;

   // true while the transfer amount is being edited (toggled with the fire key)
   public boolean editing;
   /**
    * Set when OK is chosen with every amount at zero.
    */
   public boolean showError;
   /**
    * Cleared once the transfer is applied, so later keys are ignored.
    */
   public boolean active;
   public GameController controller;

   public TransferCanvas(GameController controller) {
      this.source = null;
      this.target = null;
      this.selectedRow = 0;
      this.selectedColumn = 0;
      this.confirmMode = false;
      this.digits = new byte[]{0, 0, 0, 0};
      this.amounts = new short[]{0, 0, 0};
      this.maxAmounts = new short[]{0, 0, 0};
      this.confirmChoice = 0;
      this.editing = false;
      this.showError = false;
      this.active = true;
      this.controller = controller;
   }

   public final void setCities(City source, City target) {
      this.source = source;
      this.target = target;
      this.computeMaxAmounts();
      (new StringBuffer()).append("城内金子:").append(this.source.gold).append(" 粮食:").append(this.source.food).append(" 宝:").append(this.source.treasures);
   }

   public final void paint(Graphics g) {
      this.drawMain(g);
   }

   public final void drawMain(Graphics g) {
      g.drawImage(Assets.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setColor(16777215);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      UiText.drawCommandHeader(g, (byte)0, (byte)3);
      this.drawRows(g);
      int x;
      int y;
      if (!this.confirmMode) {
         // The selected row shows the editable digits here, while drawRows shows the stored
         // amounts of the other rows.
         for(int column = 0; column < 4; ++column) {
            if (this.selectedColumn == column && this.editing) {
               g.setColor(16275794);
            } else {
               g.setColor(16777215);
            }

            x = 95 - column * 7;
            // Row r sits at y 59 + 25r, the same 59, 84 and 109 that drawRows uses for amounts.
            y = 59 + this.selectedRow * 25;
            g.drawString(String.valueOf(this.digits[column]), x, y, Graphics.TOP | Graphics.LEFT);
         }

         if (this.editing) {
            x = 94 - this.selectedColumn * 7;
            y = 53 + this.selectedRow * 25;
            g.drawImage(Assets.cursor, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }

      if (this.showError) {
         this.drawError(g);
      }

      if (this.confirmMode) {
         this.drawConfirm(g);
      }

   }

   public final void drawError(Graphics g) {
      g.drawImage(Assets.warningIcon, 64, 30, Graphics.TOP | Graphics.HCENTER);
      g.drawImage(Assets.errorFrame, 55, 80, Graphics.TOP | Graphics.HCENTER);
      g.setColor(16777215);
      g.drawString("输送数量不能全为空!", 64, 46, Graphics.TOP | Graphics.HCENTER);
   }

   public final void computeMaxAmounts() {
      // Each cap is the source stock, lowered when needed so the target stays at 9999 (99 for
      // treasures). Example: source gold 3000 and target 8000 gives 11000 > 9999, so the cap is
      // 1999. A cap never exceeds the source stock.
      this.maxAmounts[0] = (short)(this.source.gold + this.target.gold > 9999 ? 9999 - this.target.gold : this.source.gold);
      this.maxAmounts[1] = (short)(this.source.food + this.target.food > 9999 ? 9999 - this.target.food : this.source.food);
      this.maxAmounts[2] = (short)(this.source.treasures + this.target.treasures > 99 ? 99 - this.target.treasures : this.source.treasures);
   }

   public final void drawRows(Graphics g) {
      g.drawImage(Assets.separator, 60, 57, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.separator, 60, 82, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.separator, 60, 107, Graphics.TOP | Graphics.LEFT);
      // Picks a different image for the icon of the selected row; row 3 draws the same set as row
      // 0 for its lower two icons.
      if (this.selectedRow == 0) {
         g.drawImage(Assets.sideIcons[0], 30, 55, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(Assets.midIcons[0], 30, 80, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(Assets.lowIcons[0], 30, 105, Graphics.TOP | Graphics.HCENTER);
      } else if (this.selectedRow == 1) {
         g.drawImage(Assets.sideIcons[1], 30, 55, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(Assets.midIcons[1], 30, 80, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(Assets.lowIcons[0], 30, 105, Graphics.TOP | Graphics.HCENTER);
      } else if (this.selectedRow == 2) {
         g.drawImage(Assets.sideIcons[1], 30, 55, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(Assets.midIcons[0], 30, 80, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(Assets.lowIcons[1], 30, 105, Graphics.TOP | Graphics.HCENTER);
      } else {
         g.drawImage(Assets.sideIcons[1], 30, 55, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(Assets.midIcons[0], 30, 80, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(Assets.lowIcons[0], 30, 105, Graphics.TOP | Graphics.HCENTER);
      }

      // Leaves out the selected row's amount, where drawMain draws the digits instead; row 3 shows
      // all three.
      if (this.selectedRow == 0) {
         g.drawString(String.valueOf(this.amounts[1]), 90, 84, Graphics.TOP | Graphics.HCENTER);
         g.drawString(String.valueOf(this.amounts[2]), 90, 109, Graphics.TOP | Graphics.HCENTER);
      } else if (this.selectedRow == 1) {
         g.drawString(String.valueOf(this.amounts[0]), 90, 59, Graphics.TOP | Graphics.HCENTER);
         g.drawString(String.valueOf(this.amounts[2]), 90, 109, Graphics.TOP | Graphics.HCENTER);
      } else if (this.selectedRow == 2) {
         g.drawString(String.valueOf(this.amounts[0]), 90, 59, Graphics.TOP | Graphics.HCENTER);
         g.drawString(String.valueOf(this.amounts[1]), 90, 84, Graphics.TOP | Graphics.HCENTER);
      } else {
         g.drawString(String.valueOf(this.amounts[0]), 90, 59, Graphics.TOP | Graphics.HCENTER);
         g.drawString(String.valueOf(this.amounts[1]), 90, 84, Graphics.TOP | Graphics.HCENTER);
         g.drawString(String.valueOf(this.amounts[2]), 90, 109, Graphics.TOP | Graphics.HCENTER);
      }

   }

   public final void drawConfirm(Graphics g) {
      g.drawImage(Assets.selector, 25 + 45 * this.confirmChoice, 123, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.okButton, 32, 118, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.cancelButton, 77, 118, Graphics.TOP | Graphics.LEFT);
   }

   public final void keyPressed(int keyCode) {
      if (!this.active) {
         return;
      } else {
         // Any key while the warning is up only dismisses it, leaving the OK/Cancel row and
         // returning to row 0.
         if (this.showError) {
            this.showError = false;
            this.confirmMode = false;
            this.selectedRow = 0;
            this.repaint();
         } else {
            switch(this.getGameAction(keyCode)) {
            case UP:
               this.moveUp();
               break;
            case LEFT:
               this.moveLeft();
               break;
            case RIGHT:
               this.moveRight();
               break;
            case DOWN:
               this.moveDown();
               break;
            case FIRE:
               if (this.active) {
                  this.fire();
                  break;
               }
               return;
            case GAME_A:
               // Reports a cancel without moving anything.
               this.controller.onSimpleConfirm(1);
               break;
            default:
               break;
            }

            this.repaint();
         }
      }
   }

   public final void moveLeft() {
      // A higher column is a digit drawn further left, up to index 3.
      if (!this.confirmMode && this.selectedColumn < 3) {
         ++this.selectedColumn;
      }

      if (this.confirmMode) {
         // XOR with 1 flips confirmChoice between 0 (OK) and 1 (Cancel).
         this.confirmChoice = (byte)(1 ^ this.confirmChoice);
      }

   }

   public final void moveRight() {
      if (!this.confirmMode && this.selectedColumn > 0) {
         --this.selectedColumn;
      }

      if (this.confirmMode) {
         this.confirmChoice = (byte)(1 ^ this.confirmChoice);
      }

   }

   public final void moveUp() {
      // Clearing confirmMode lets the same press continue below and step up to row 2, reloading
      // its digits.
      if (this.selectedRow == 3) {
         this.confirmMode = false;
      }

      if (!this.editing && !this.confirmMode) {
         if (this.selectedRow > 0) {
            --this.selectedRow;
         }

         // Digits are reloaded from the new row's stored amount so editing starts from it.
         this.digits = Assets.rules.toDigits(this.amounts[this.selectedRow]);
      } else if (this.editing) {
         Assets.rules.incrementDigit(this.digits, this.selectedColumn);
         // Raises the digit and undoes the change if the row's cap would be passed.
         if (Assets.rules.exceedsValue(this.maxAmounts[this.selectedRow], this.digits)) {
            Assets.rules.decrementDigit(this.digits, this.selectedColumn);
         }
      }

   }

   public final void moveDown() {
      if (!this.editing && !this.confirmMode) {
         if (this.selectedRow < 3) {
            ++this.selectedRow;
         }

         // Row 3 has no amount, so digits are not loaded there; amounts has only three entries.
         if (this.selectedRow == 3) {
            this.confirmMode = true;
         } else {
            this.digits = Assets.rules.toDigits(this.amounts[this.selectedRow]);
         }
      } else if (this.editing) {
         // While editing, UP and DOWN change digits, so the row can only change after FIRE stores
         // the value.
         Assets.rules.decrementDigit(this.digits, this.selectedColumn);
      }

   }

   public final void fire() {
      if (!this.confirmMode) {
         if (this.editing) {
            // Stopping an edit stores the digits; starting one reloads them.
            this.amounts[this.selectedRow] = Assets.rules.toNumber(this.digits);
         } else {
            this.digits = Assets.rules.toDigits(this.amounts[this.selectedRow]);
         }

         this.editing = !this.editing;
      } else {
         if (this.confirmChoice == 0) {
            // With every amount at zero, the warning is shown and nothing is reported.
            if (this.allZero()) {
               this.showError = true;
               return;
            }

            // Keys are disabled before the cities change so the transfer cannot be repeated.
            this.active = false;
            this.applyTransfer();
         }

         // Reports 0 after a transfer and 1 for Cancel.
         this.controller.onSimpleConfirm((byte)(this.confirmChoice == 0 ? 0 : 1));
      }

   }

   /**
    * Returns true when no amount is positive; for example, {0, 0, 0} gives true.
    */
   public final boolean allZero() {
      for(byte index = 0; index < 3; ++index) {
         if (this.amounts[index] > 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Takes each amount from the source and adds it to the target; the caps keep the source from
    * going below zero and the target within 9999 or 99.
    */
   public final void applyTransfer() {
      this.source.gold -= this.amounts[0];
      this.source.food -= this.amounts[1];
      this.source.treasures -= this.amounts[2];
      this.target.gold += this.amounts[0];
      this.target.food += this.amounts[1];
      this.target.treasures += this.amounts[2];
   }
}
