/*
 * Lists the lords in Assets.lords slots 1 to 7 with their city counts, and shows the highlighted
 * lord's avatar and ruler-hero stats. The stage field drives paint: stage 0 draws the list, and
 * FIRE with choice 0 records the lord and moves to stage 1. Stage 1 paints a blank frame, then
 * bumps the stage and asks for another repaint. That next paint, in stage 2, starts the GameThread
 * for the chosen lord. Choice 1 instead returns to the main menu and resets the selection state.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evsaria.Evsaria;

public final class LordSelectCanvas extends FullCanvas {

   public Evsaria midlet;
   /**
    * 0 shows the list, 1 shows the blank frame, 2 starts the game; only confirmSelection, drawFade
    * and a back choice change it.
    */
   public byte stage;
   /**
    * One-based row from 1 to 7, matching Assets.lords indices; avatars is zero-based, so it is
    * read at selected - 1.
    */
   public byte selected;
   /**
    * 0 means confirm and 1 means back; LEFT and RIGHT both flip it.
    */
   public byte choice;
   public Lord chosenLord;
   public Image background;
   public Image cursor;
   public Image[] avatars;

   public LordSelectCanvas(Evsaria midlet) {
      this.stage = 0;
      this.selected = 1;
      this.choice = 0;
      this.background = Assets.loadImage("/lib221.jg");
      this.cursor = Assets.loadImage("/lib222.jg");
      this.midlet = midlet;
      this.avatars = new Image[7];

      // Slot index holds the avatar of lord index + 1, named after that lord's rulerId, so the
      // list of avatars lines up with rows 1 to 7.
      for(byte index = 0; index < 7; ++index) {
         this.avatars[index] = Assets.loadImage(new StringBuffer().append("/avatar/").append(Assets.lords[index + 1].rulerId).append(".jg").toString());
      }

   }

   public final void drawLordList(Graphics g) {
      g.setColor(16777215);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Rows are 15 pixels apart; for example, selected 3 puts the cursor at y 56.
      g.drawImage(this.cursor, 1, 15 * this.selected + 11, Graphics.TOP | Graphics.LEFT);
      g.drawString("请选择君主", 58, 145, Graphics.TOP | Graphics.HCENTER);

      // Starts at 1 because slot 0 of Assets.lords is not listed.
      for(byte row = 1; row < 8; ++row) {
         g.drawString(Assets.lords[row].name, 2, 12 + 15 * row, Graphics.TOP | Graphics.LEFT);
         g.drawImage(Assets.factionIcons[row], 27, 15 + 15 * row, Graphics.TOP | Graphics.LEFT);
         g.drawString(new StringBuffer().append(" = ").append(String.valueOf(Assets.lords[row].cityCount)).toString(), 31, 14 + 15 * row, Graphics.TOP | Graphics.LEFT);
      }

      g.drawImage(this.avatars[this.selected - 1], 55, 25, Graphics.TOP | Graphics.LEFT);
      // A lord's rulerId field is used as the index into the hero table and as its avatar name.
      Hero hero = Assets.heroes[Assets.lords[this.selected].rulerId];
      g.drawString(hero.name, 99, 39, Graphics.TOP | Graphics.LEFT);
      g.drawString(String.valueOf(hero.attack), 69, 77, Graphics.TOP | Graphics.LEFT);
      g.drawString(String.valueOf(hero.intelligence), 101, 77, Graphics.TOP | Graphics.LEFT);
      g.drawString(String.valueOf(hero.stamina), 69, 92, Graphics.TOP | Graphics.LEFT);
      g.drawString(String.valueOf(hero.agility), 101, 92, Graphics.TOP | Graphics.LEFT);
      g.drawString(String.valueOf(hero.troops), 69, 107, Graphics.TOP | Graphics.LEFT);
      // Experience is shown in hundreds, for example 2500 is shown as 25.
      g.drawString(String.valueOf(hero.experience / 100), 101, 107, Graphics.TOP | Graphics.LEFT);
      g.drawString(Assets.getItemInfo(hero.itemId).name, 69, 120, Graphics.TOP | Graphics.LEFT);
      g.drawString(Assets.getItemInfo(hero.treasureId).name, 101, 120, Graphics.TOP | Graphics.LEFT);
      // Choice 0 puts the selector at x 31 and choice 1 at x 66.
      g.drawImage(Assets.selector, 31 + this.choice * 35, 144, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawFade(Graphics g) {
      g.drawImage(Assets.blank, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(16777215);
      // Bumping the stage and repainting makes the next paint call startGame, so the blank frame
      // is on screen while the game loads.
      ++this.stage;
      this.repaint();
   }

   public final void startGame() {
      // The sound player is closed and the cache cleared before the game thread starts.
      // Afterwards, the shared references to this screen and the main menu are dropped so the
      // collector can reclaim them.
      Assets.sound.player.close();
      Assets.clearCache();
      (new GameThread(this.midlet, this.chosenLord)).start();
      Assets.lordSelect = null;
      Assets.mainMenu = null;
      System.gc();
   }

   public final void paint(Graphics g) {
      switch(this.stage) {
      case 0:
         this.drawLordList(g);
         break;
      case 1:
         this.drawFade(g);
         break;
      case 2:
         this.startGame();
      }

   }

   public final void keyPressed(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case UP:
         if (this.selected > 1) {
            --this.selected;
         }
         break;
      case LEFT:
         this.choice = (byte)(1 ^ this.choice);
         break;
      case RIGHT:
         this.choice = (byte)(1 ^ this.choice);
         break;
      case DOWN:
         if (this.selected < 7) {
            ++this.selected;
         }
         break;
      case FIRE:
         this.confirmSelection();
         break;
      default:
         break;
      }

      // Repaints after every key, including unhandled ones.
      this.repaint();
   }

   public final void confirmSelection() {
      if (this.choice == 0) {
         // The lord is stored here because startGame runs two paints later and needs it then.
         this.chosenLord = Assets.lords[this.selected];
         ++this.stage;
      } else {
         // Resets stage, row and choice so the next visit starts at the top of the list.
         Display.getDisplay(this.midlet).setCurrent(Assets.mainMenu);
         this.stage = 0;
         this.selected = 1;
         this.choice = 0;
      }

   }
}
