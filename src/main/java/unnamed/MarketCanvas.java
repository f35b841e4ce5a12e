/*
 * Trades in one of two directions: gold for grain at 4/3, or grain for gold at 3/4. In city mode
 * the trade draws on a City given through setCity and reports to a GameController. In stockpile
 * mode it draws on a BaseAction's playerGold and playerFood and reports by setting
 * action.nextState and calling returnFromVillage. Each FIRE advances one step: the direction menu,
 * then four-digit entry, then an OK/Cancel box, then applying the trade. Digits are edited through
 * Assets.rules and held under a per-direction cap. After a trade is applied, active is cleared and
 * keys are ignored.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 市场交易UI - 可用于城市模式和行动模式
 */
public final class MarketCanvas extends FullCanvas {
   public City city;
   /**
    * True while the OK/Cancel box is shown over the digit entry.
    */
   public boolean confirming;
   /**
    * 0 is OK and 1 is Cancel.
    */
   public byte confirmChoice;
   /**
    * Amount received. drawTrade recomputes it on each paint as a preview, and confirmTrade
    * recomputes it when the trade is applied.
    */
   public int lastGain;

   /**
    * 0 pays gold for grain and 1 pays grain for gold; it also indexes maxQuantities.
    */
   public byte buyingGold;
   /**
    * Four digits of the amount to pay, drawn right to left, so index 0 is the rightmost digit.
    */
   public byte[] quantities;
   /**
    * Index 0 caps the gold paid and index 1 caps the grain paid, so the received side stays within
    * 9999.
    */
   public short[] maxQuantities;
   /**
    * Which digit of quantities UP and DOWN change.
    */
   public byte cursor;

   public boolean showingMenu;
   /**
    * Set when a zero amount is confirmed; the next FIRE clears it.
    */
   public boolean showingError;
   /**
    * Cleared once a trade is applied, which makes keyPressed ignore every key.
    */
   public boolean active;

   public BaseAction action;
   public boolean fromStockpile;

   public GameController controller;

   /**
    * 构造交易UI - 城市模式
    * @param controller 游戏控制器
    */
   public MarketCanvas(GameController controller) {
      // In city mode city stays null until setCity runs, and setCity is also what fills
      // maxQuantities.
      this.city = null;
      this.confirming = false;
      this.confirmChoice = 0;
      this.buyingGold = 0;
      this.quantities = new byte[]{0, 0, 0, 0};
      this.maxQuantities = new short[]{0, 0};
      this.cursor = 0;
      this.showingMenu = true;
      this.showingError = false;
      this.active = true;
      this.fromStockpile = false;
      this.controller = controller;
   }

   /**
    * 构造交易UI - 行动模式
    * @param action 发起交易的行动
    */
   public MarketCanvas(BaseAction action) {
      this.city = null;
      this.confirming = false;
      this.confirmChoice = 0;
      this.buyingGold = 0;
      this.quantities = new byte[]{0, 0, 0, 0};
      this.maxQuantities = new short[]{0, 0};
      this.cursor = 0;
      this.showingMenu = true;
      this.showingError = false;
      this.active = true;
      this.fromStockpile = false;
      this.action = action;
      this.fromStockpile = true;
      // Caps are computed at once because the action's stock is already known.
      this.updateStockpileLimits();
   }

   public final void paint(Graphics g) {
      if (this.showingMenu) {
         this.drawMenu(g);
      } else {
         this.drawTrade(g);
      }

      // Drawn after either view so the header sits on top.
      UiText.drawCommandHeader(g, (byte)4, (byte)0);
   }

   public final void keyPressed(int keyCode) {
      if (!this.active) {
         return;
      } else {
         switch(this.getGameAction(keyCode)) {
         case UP:
            if (!this.showingMenu && !this.confirming) {
               // Raises the digit and undoes the change if the amount would pass the cap, so UP
               // can never exceed it.
               Assets.rules.incrementDigit(this.quantities, this.cursor);
               if (Assets.rules.exceedsValue(this.maxQuantities[this.buyingGold], this.quantities)) {
                  Assets.rules.decrementDigit(this.quantities, this.cursor);
               }
            }
            break;
         case LEFT:
            if (this.showingMenu) {
               this.buyingGold = (byte)(1 ^ this.buyingGold);
            } else if (!this.confirming) {
               // A higher cursor index is a digit drawn further left.
               this.cursor = Assets.rules.incrementCursor(this.cursor);
            } else {
               this.confirmChoice = (byte)(1 ^ this.confirmChoice);
            }
            break;
         case RIGHT:
            if (this.showingMenu) {
               this.buyingGold = (byte)(1 ^ this.buyingGold);
            } else if (!this.confirming) {
               this.cursor = Assets.rules.decrementCursor(this.cursor);
            } else {
               this.confirmChoice = (byte)(1 ^ this.confirmChoice);
            }
            break;
         case DOWN:
            if (!this.showingMenu && !this.confirming) {
               // Lowering a digit cannot pass the cap, so no check is made.
               Assets.rules.decrementDigit(this.quantities, this.cursor);
            }
            break;
         case FIRE:
            this.confirmTrade();
            break;
         case GAME_A:
            // Leaves without trading and reports the same way as Cancel.
            if (this.fromStockpile) {
               this.action.nextState = 10;
               this.action.returnFromVillage();
            } else {
               this.controller.onStepDone(1);
            }
            break;
         default:
            break;
         }

         this.repaint();
         
      }
   }

   public final void confirmTrade() {
      if (this.showingMenu) {
         this.showingMenu = false;
      } else if (!this.confirming) {
         this.confirming = true;
      } else {
         if (this.confirming) {
            // FIRE while the warning is up only dismisses it and returns to digit entry, keeping
            // the digits.
            if (this.showingError) {
               this.showingError = false;
               this.confirming = false;
            } else if (this.confirmChoice == 0) {
               short quantity = Assets.rules.toNumber(this.quantities);
               // A zero amount shows the warning instead of trading and leaves the screen active.
               if (quantity == 0) {
                  this.showingError = true;
                  return;
               }

               if (this.buyingGold == 0) {
                  if (this.fromStockpile) {
                     // The paid amount is taken from the action's stock and the gain added; the
                     // caps keep the received side within 9999.
                     this.action.playerGold -= quantity;
                     // Gold buys 4/3 as much grain, rounded down. Example: 300 gives 400.
                     this.lastGain = quantity * 4 / 3;
                     this.action.playerFood += (short)this.lastGain;
                  } else {
                     this.city.gold -= quantity;
                     this.lastGain = quantity * 4 / 3;
                     this.city.food += (short)this.lastGain;
                  }
               } else if (this.fromStockpile) {
                  this.action.playerFood -= quantity;
                  // Grain sells for 3/4 as much gold, rounded down. Example: 100 gives 75.
                  this.lastGain = 3 * quantity / 4;
                  this.action.playerGold += (short)this.lastGain;
               } else {
                  this.city.food -= quantity;
                  this.lastGain = 3 * quantity / 4;
                  this.city.gold += (short)this.lastGain;
               }

               // Once the trade is applied, nextState 14 or onStepDone(0) is reported, while
               // Cancel reports nextState 10 or onStepDone(1).
               this.active = false;
               if (this.fromStockpile) {
                  this.action.nextState = 14;
                  this.action.returnFromVillage();
                  return;
               }

               this.controller.onStepDone(0);
            } else {
               if (this.fromStockpile) {
                  this.action.nextState = 10;
                  this.action.returnFromVillage();
                  return;
               }

               this.controller.onStepDone(1);
            }
         }

      }
   }

   /**
    * 设置交易城市 - 城市模式
    * @param city 目标城市
    */
   public final void setCity(City city) {
      this.city = city;
      this.updateLimits();
   }

   /**
    * 更新城市模式交换限制
    */
   public final void updateLimits() {
      // The cap keeps the gained grain within 9999. Example: grain 9000 caps gold sold at (999) * 3
      // / 4 = 749.
      this.maxQuantities[0] = (short)(this.city.gold * 4 / 3 + this.city.food > 9999 ? (9999 - this.city.food) * 3 / 4 : this.city.gold);
      // The cap keeps the gained gold within 9999, using the 4/3 inverse of the rate.
      this.maxQuantities[1] = (short)(this.city.food * 3 / 4 + this.city.gold > 9999 ? (9999 - this.city.gold) * 4 / 3 : this.city.food);
   }

   /**
    * 更新行动模式交换限制
    */
   public final void updateStockpileLimits() {
      // Uses the same caps as updateLimits on the action's stock. Example: gold 600 and grain 9500
      // gives 800 + 9500 = 10300 > 9999, so the gold cap is 499 * 3 / 4 = 374. Grain gives 7125 +
      // 600 = 7725, which is within 9999, so the grain cap is the full 9500.
      this.maxQuantities[0] = (short)(this.action.playerGold * 4 / 3 + this.action.playerFood > 9999 ? (9999 - this.action.playerFood) * 3 / 4 : this.action.playerGold);
      this.maxQuantities[1] = (short)(this.action.playerFood * 3 / 4 + this.action.playerGold > 9999 ? (9999 - this.action.playerGold) * 4 / 3 : this.action.playerFood);
   }

   public final void drawTrade(Graphics g) {
      // Recomputed on every paint so the preview follows the digits; for example, 0123 in
      // gold-for-grain mode shows 164.
      short quantity = Assets.rules.toNumber(this.quantities);
      if (this.buyingGold == 0) {
         this.lastGain = quantity * 4 / 3;
      } else {
         this.lastGain = 3 * quantity / 4;
      }

      g.drawImage(Assets.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      UiText.drawFooter(g, "100米 可易 75金");
      g.drawImage(Assets.titleIcons[1 + this.buyingGold], 64, 51, Graphics.TOP | Graphics.HCENTER);
      // The paid and received icons swap sides with buyingGold: x 100 or 20 here, and x 18 or 98
      // below.
      g.drawImage(Assets.midIcons[1], 100 - 80 * this.buyingGold, 89, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.quantityIcon, 19, 107, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.sideIcons[0], 18 + 80 * this.buyingGold, 89, Graphics.TOP | Graphics.LEFT);
      g.setColor(16777215);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString(" = ", 62, 106, Graphics.TOP | Graphics.LEFT);
      g.drawString(String.valueOf(this.lastGain), 100, 106, Graphics.TOP | Graphics.LEFT);

      // Digits are right-aligned 7 pixels apart, from x 48 for index 0 to x 27 for index 3; the
      // digit under the cursor gets a different colour.
      for(byte index = 0; index < 4; ++index) {
         if (this.cursor == index) {
            g.setColor(16275794);
         } else {
            g.setColor(16777215);
         }

         g.drawString(String.valueOf(this.quantities[index]), 48 - 7 * index, 108, Graphics.TOP | Graphics.RIGHT);
      }

      // Places the cursor image above the digit at index cursor.
      g.drawImage(Assets.cursor, 41 - 7 * this.cursor, 102, Graphics.TOP | Graphics.LEFT);
      if (this.showingError) {
         this.drawZeroWarning(g);
      }

      // Drawn after the warning so the buttons stay on top.
      if (this.confirming) {
         this.drawConfirmBox(g);
      }

   }

   public final void drawZeroWarning(Graphics g) {
      g.drawImage(Assets.warningIcon, 64, 50, Graphics.TOP | Graphics.HCENTER);
      g.drawImage(Assets.errorFrame, 55, 100, Graphics.TOP | Graphics.HCENTER);
      g.setColor(16777215);
      g.drawString("购买数量不能为0!", 88, 65, Graphics.TOP | Graphics.HCENTER);
   }

   public final void drawConfirmBox(Graphics g) {
      g.drawImage(Assets.selector, 23 + 45 * this.confirmChoice, 123, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.okButton, 35, 118, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.cancelButton, 80, 118, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawMenu(Graphics g) {
      g.setColor(16777215);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawImage(Assets.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.titleIcons[1], 20, 71, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.titleIcons[2], 80, 71, Graphics.TOP | Graphics.LEFT);
      // The selector sits at x 15 for grain and x 75 for gold.
      g.drawImage(Assets.selector, 15 + 60 * this.buyingGold, 87, Graphics.TOP | Graphics.LEFT);
      if (this.buyingGold == 0) {
         UiText.drawFooter(g, "购买粮食");
      } else {
         UiText.drawFooter(g, "购买黄金");
      }

   }
}
