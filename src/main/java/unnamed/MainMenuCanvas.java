package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evsaria.Evsaria;

/**
 * 主菜单显示画布
 * 扩展 FullCanvas，处理游戏主菜单界面显示
 */
public final class MainMenuCanvas extends FullCanvas {
   
   /**
    * 游戏 MIDlet 实例
    */
   public Evsaria midlet;
   
   /**
    * 当前显示阶段
    * - 0: 标题界面
    * - 1: 第二级菜单
    */
   public byte stage = 0;
   
   /**
    * 当前选中的菜单项（1 到 3）
    */
   public byte selected = 1;
   
   /**
    * 第二级菜单图像
    */
   public Image menuImage;
   
   /**
    * 主界面背景图像
    */
   public Image background;

   /**
    * 创建主菜单画布
    * 
    * @param midlet 游戏 MIDlet 实例
    */
   public MainMenuCanvas(Evsaria midlet) {
      this.midlet = midlet;
      this.menuImage = Assets.loadImage("/lib239.jg");
      this.background = Assets.loadImage("/lib240.jg");
      Assets.loadSaveSlots();
      Assets.loadIcons();
   }

   /**
    * 渲染方法
    * FullCanvas 重写的绘制回调，根据当前 stage 显示不同界面
    * 
    * @param g 图形上下文
    */
   public final void paint(Graphics g) {
      switch(this.stage) {
      case 0:
         this.drawTitle(g);
         break;
      case 1:
         this.drawSelectMenu(g);
      }

   }

   /**
    * 绘制第二级菜单图像和选中光标
    * 
    * @param g 图形上下文
    */
   public final void drawSelectMenu(Graphics g) {
      g.drawImage(this.menuImage, 11, 111, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.selector, 38, 101 + 18 * this.selected, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * 绘制主界面
    * 显示背景和选中光标
    * 
    * @param g 图形上下文
    */
   public final void drawTitle(Graphics g) {
      g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.selector, 35, 107 + 15 * this.selected, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * 按键事件处理
    * FullCanvas 重写的按键响应回调
    * 处理方向键移动和确认键操作
    * 
    * @param keyCode 键盘码
    */
   public final void keyPressed(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case UP:
         if (this.selected > 1) {
            --this.selected;
         }
         break;
      case DOWN:
         if (this.selected < 3) {
            ++this.selected;
         }
         break;
      case FIRE:
         this.activate();
         break;
      // Back returns from the second menu to the title screen; on the title screen it does nothing
      // and skips the repaint.
      case GAME_A:
         if (this.stage == 1) {
            this.stage = 0;
            break;
         }
         return;
      default:
         break;
      }

      this.repaint();
   }

   /**
    * On the title screen, item 1 opens the second menu, item 2 opens LoadCanvas and item 3 exits. Any
    * item on the second menu switches to the main screen.
    */
   public final void activate() {
      switch(this.stage) {
      case 0:
         if (this.selected == 3) {
            this.midlet.exit();
         } else if (this.selected == 1) {
            ++this.stage;
         } else if (this.selected == 2) {
            LoadCanvas loadScreen = new LoadCanvas(this, this.midlet);
            Display.getDisplay(this.midlet).setCurrent(loadScreen);
         }

         // The cursor goes back to the first item whenever the stage or screen changes.
         this.selected = 1;
         break;
      case 1:
         Display.getDisplay(this.midlet).setCurrent(Assets.lordSelect);
         this.stage = 0;
         this.selected = 1;
         System.gc();
      }

   }
}
