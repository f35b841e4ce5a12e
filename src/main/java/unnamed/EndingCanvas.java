/*
 * Shows the closing screen of a game. The constructor picks a frame image and a message from
 * resultType, paint draws them on a black 128x160 area, and any key press calls owner.wake().
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EndingCanvas extends FullCanvas {
	public Image frameImage;
	public Image backgroundImage;
	public GameThread owner;
	/** 0: 胜利 1:失败*/
	public byte resultType;
	public String[] messages = new String[] { " 经过多年征战,终于实现了宇内混一！当前统一度: 0 ", " 势力被消灭了,全国局势仍处于混乱之中..." };
	public String message;
	
	public EndingCanvas(GameThread owner, byte resultType) {
		this.owner = owner;
		this.backgroundImage = Assets.loadImage("/lib241.jg");
		this.resultType = resultType;
		
		// Only 0 gets the lib242 frame and every other value gets lib243. The message is always
		// the player country's name followed by messages[resultType].
		if (resultType == 0) {
			frameImage = Assets.loadImage("/lib242.jg");
			message = this.owner.playerCountry.name + messages[this.resultType]; }
		else { 
			frameImage = Assets.loadImage("/lib243.jg");
			message = this.owner.playerCountry.name + messages[this.resultType]; }
	}
	
	public final void paint(Graphics g) {
		g.setColor(0);
		// Clears the whole 128x160 area before the images are laid over it.
		g.fillRect(0, 0, 128, 160);
		
		g.drawImage(this.backgroundImage, 64, 15, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(this.frameImage, 64, 24, Graphics.TOP | Graphics.HCENTER);
		UiText.drawWrappedText(g, this.message, (byte)14, 10, 134);
	}
	
	/**
	 * The key code is ignored, so every key gives the same wake call.
	 */
	public final void keyPressed(int keyCode) { 
		this.owner.wake();
	}
}
