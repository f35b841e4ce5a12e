package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evsaria.Evsaria;

public final class LordSelectCanvas extends FullCanvas {

   public Evsaria midlet;
   public byte stage;
   public byte selected;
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

      // Avatar index is one less than the lord index, because lord 0 is skipped and lords 1 to 7
      // are shown.
      for(byte index = 0; index < 7; ++index) {
         this.avatars[index] = Assets.loadImage(new StringBuffer().append("/avatar/").append(Assets.lords[index + 1].score).append(".jg").toString());
      }

   }

   public final void drawLordList(Graphics g) {
      g.setColor(16777215);
      g.setFont(Font.getFont(64, 0, 8));
      g.drawImage(this.background, 0, 0, 20);
      // Rows are 15 pixels apart, counted from selected = 1.
      g.drawImage(this.cursor, 1, 15 * this.selected + 11, 20);
      g.drawString("请选择君主", 58, 145, 17);

      for(byte row = 1; row < 8; ++row) {
         g.drawString(Assets.lords[row].name, 2, 12 + 15 * row, 20);
         g.drawImage(Assets.factionIcons[row], 27, 15 + 15 * row, 20);
         g.drawString(new StringBuffer().append(" = ").append(String.valueOf(Assets.lords[row].type)).toString(), 31, 14 + 15 * row, 20);
      }

      g.drawImage(this.avatars[this.selected - 1], 55, 25, 20);
      // A lord's score field is used as the index into the hero table and as its avatar name.
      Hero hero = Assets.heroes[Assets.lords[this.selected].score];
      g.drawString(hero.name, 99, 39, 20);
      g.drawString(String.valueOf(hero.attack), 69, 77, 20);
      g.drawString(String.valueOf(hero.defense), 101, 77, 20);
      g.drawString(String.valueOf(hero.baseCommand), 69, 92, 20);
      g.drawString(String.valueOf(hero.agility), 101, 92, 20);
      g.drawString(String.valueOf(hero.cost), 69, 107, 20);
      // Soldiers are shown in hundreds, for example 2500 is shown as 25.
      g.drawString(String.valueOf(hero.soldiers / 100), 101, 107, 20);
      g.drawString(Assets.getItemInfo(hero.portraitId).name, 69, 120, 20);
      g.drawString(Assets.getItemInfo(hero.weaponId).name, 101, 120, 20);
      g.drawImage(Assets.selector, 31 + this.choice * 35, 144, 20);
   }

   /**
    * Each paint in stage 1 moves the stage on, so the next paint starts the game.
    */
   public final void drawFade(Graphics g) {
      g.drawImage(Assets.blank, 0, 0, 20);
      g.setFont(Font.getFont(64, 0, 8));
      g.setColor(16777215);
      ++this.stage;
      this.repaint();
   }

   public final void startGame() {
      // The archive and caches are released before the game thread starts, to free memory.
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
         // Left and right both flip between confirm (0) and back (1).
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

      this.repaint();
   }

   public final void confirmSelection() {
      if (this.choice == 0) {
         this.chosenLord = Assets.lords[this.selected];
         ++this.stage;
      } else {
         // Going back resets the screen so it opens fresh next time.
         Display.getDisplay(this.midlet).setCurrent(Assets.mainMenu);
         this.stage = 0;
         this.selected = 1;
         this.choice = 0;
      }

   }
}
