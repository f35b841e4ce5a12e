/*
 * Shows a splash image with a line of text and waits for a key. The first key press loads every
 * asset table, builds the main menu and lord-select canvases, and switches the display to the main
 * menu. It then starts the current sound track. waitingKey keeps this from running more than once.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evsaria.Evsaria;

public final class SplashCanvas extends FullCanvas {
	public Evsaria midlet;
	public Image splashImage;	
	
	public boolean waitingKey = true;
	
	public SplashCanvas(Evsaria midlet) {
		this.midlet = midlet;

		splashImage = Assets.loadImage("/lib245.jg");
	}
	
	 /**
	  * The data loads run first, then the two menu canvases are built, and Assets.init runs last.
	  */
	 public final void initGame() {
		Assets.loadSprites();
		Assets.loadStrings();
		Assets.loadScripts();
		Assets.loadTables();
		Assets.loadStages();

		Assets.mainMenu = new MainMenuCanvas(midlet);
		Assets.lordSelect = new LordSelectCanvas(midlet);
		Assets.init();
	}
	
	public final void paint(Graphics g) {
		g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xf85952);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 
            Font.STYLE_ITALIC, Font.SIZE_SMALL));
        g.drawString("西门子X65V1.02测试版", 1, 130, 
            Graphics.TOP | Graphics.LEFT);
	}
	
	public final void keyPressed(int keyCode) {
		// Cleared after the first press, so later keys do nothing.
		if (waitingKey) {
			initGame();
			
			// Dropped once the main menu replaces this canvas, so System.gc can reclaim it.
			splashImage = null;
			
			Display.getDisplay(midlet).setCurrent(Assets.mainMenu);

			waitingKey = false;
			System.gc();

			Assets.sound.play(Assets.sound.currentTrack);
			Assets.sound.startPlayback();
		}
	}
}
