/*
 * Screen for rewarding a general, driven by key presses through a few flags. LEFT and RIGHT choose
 * gold (selectedIndex 0) or treasure (1). FIRE on gold toggles a four-digit editor, built on the
 * BattleRules digit helpers, and DOWN opens a yes/no confirm. The result goes to
 * navigator.onAmountChosen as (amount, 0) or (0, 1). setData must run before each showing, since
 * paint reads general and city, and active stays false after a result is sent until setData runs
 * again.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RewardCanvas extends FullCanvas {
	public Hero general;
	public City city;
	public GameController navigator;
	/** 0:金 1:宝*/
	public byte selectedIndex = 0;
	/**
	 * Index 0 holds units and index 3 holds thousands, matching toNumber.
	 */
	public byte[] digits = { 0, 0, 0, 0 };
	/**
	 * Only refreshed from digits when submit runs with gold selected.
	 */
	public short value = 0;
	/** 当前被修改的贡赏位*/
	public byte cursor = 0;
	/** 是否显示确认选项*/
	public boolean showConfirm = false;
	/** 是否正在编辑数字*/
	public boolean editing = false;
	/** 确认选项 0:是 1:否*/
	public byte choice = 0;
	/**
	 * Set when a zero gold amount is confirmed. The next key clears it together with the confirm
	 * and reopens editing.
	 */
	public boolean showPrompt = false;
	public boolean active = true;
	
	public RewardCanvas(GameController navigator) { this.navigator = navigator; }
	
	public final void paint(Graphics g) { drawScreen(g); }
	
	public final void keyPressed(int keyCode) { 
		if (active == false) return;
		if (this.showPrompt) { 
			this.showPrompt = false;
			this.showConfirm = false;
			this.editing = true;
			this.repaint();
			
			return;
		}
		
		switch (getGameAction(keyCode)) { 
			case Canvas.LEFT:
				// LEFT raises the cursor, which moves it to a more significant digit. That digit
				// is drawn further left: index 3 sits at x 71 and index 0 at x 92.
				if (this.editing) this.cursor = Assets.rules.incrementCursor(this.cursor);
				else if (!this.showConfirm) this.selectedIndex = 0;
				else if (this.showConfirm) choice = (byte)((choice + 1) % 2);
				break;
			case Canvas.RIGHT:
				if (this.editing) this.cursor = Assets.rules.decrementCursor(this.cursor);
				else if (!this.showConfirm) { 
					if (this.city.treasures > 0) { 
						this.selectedIndex = 1;
						
						this.value = 0;
						// Switching to a treasure sets the amount back to 0.
						this.digits = Assets.rules.toDigits(this.value);
					}
				} else if (this.showConfirm) choice = (byte)((choice + 1) % 2);
				break;
			case Canvas.FIRE:
				this.submit();
				break;
			case Canvas.UP: 
				moveUp();
				break;
			case Canvas.DOWN:
				moveDown();
				break;
			case Canvas.GAME_A:
				// Sends (0, 1) at once, whatever the current state, without clearing active.
				this.navigator.onAmountChosen((short)0, 1);
				break;
			}
		
		this.repaint(); }
	
	public final void moveUp() { 
		if (this.editing) { 
			Assets.rules.incrementDigit(this.digits, this.cursor);
			// Each increment is undone if the total would exceed gold, capped at 100.
			short max = this.city.gold > 100 ? 100: this.city.gold;
			if (Assets.rules.exceedsValue(max, this.digits)) Assets.rules.decrementDigit(this.digits, this.cursor);
		} else this.showConfirm = false; }
	
	public final void moveDown() { 
		if (this.editing) Assets.rules.decrementDigit(this.digits, this.cursor);
		else this.showConfirm = true; }
	
	public final void drawScreen(Graphics g) { 
		g.drawImage(Assets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		UiText.drawCommandHeader(g, (byte)1, (byte)2);
		UiText.drawFooter(g, "选择赏赐物品");

		g.drawImage(Assets.panelImage, 21, 65, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Assets.slotImage, 52, 67, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Assets.slotImage, 52, 90, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Assets.upArrowImages[selectedIndex], 23, 91, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Assets.downArrowImages[selectedIndex], 23, 112, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xFFFFFF);
		g.drawString(general.name, 70, 68, Graphics.TOP | Graphics.HCENTER);
		if (editing) { 
			for (byte i = 0; i < 4; i ++) { 
				if (cursor == i) g.setColor(0xF85952);
				else g.setColor(0xFFFFFF);
				
				// Right-aligned at 92 - 7i, so the units digit is rightmost.
				g.drawString(String.valueOf(this.digits[i]), 92 - i * 7, 95, Graphics.TOP | Graphics.RIGHT); }
			
			g.drawImage(Assets.digitCursorImage, 86 - cursor * 7, 90, Graphics.TOP | Graphics.LEFT); }
		else g.drawString(String.valueOf(value), 78, 95, Graphics.TOP | Graphics.HCENTER);
		
		if (this.showPrompt) drawPrompt(g);
		if (this.showConfirm) drawCursor(g);
	}
	
	public final void drawPrompt(Graphics g) { 
		g.drawImage(Assets.confirmPromptImage, 64, 50, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(Assets.promptButtonImage, 55, 100, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFFFFFF);
		g.drawString("奖赏黄金不能为0!", 64, 65, Graphics.TOP | Graphics.HCENTER); }
	
	public final void drawCursor(Graphics g) { 
		// The cursor sits at x 25 or 70, just left of the yes image (35) or the no image (80).
		g.drawImage(Assets.cursorImage, 25 + 45 * choice, 123, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Assets.yesImage, 35, 118, Graphics.TOP | Graphics.LEFT);
		g.drawImage(Assets.noImage, 80, 118, Graphics.TOP | Graphics.LEFT); }
	
	public final void setData(Hero general, City city)
    {
        this.general = general;
        this.city = city;
        active = true;
        this.selectedIndex = 0; this.value = 0; this.cursor = 0; this.choice = 0;
        this.digits = Assets.rules.toDigits(this.value);
        this.showConfirm = this.editing = this.showPrompt = false;
    }
	
	/**
	 * The two blocks run in sequence. While the confirm is showing with gold selected, the first
	 * block still toggles editing and reloads value before the yes/no check.
	 */
	public final void submit() { 
		if (this.selectedIndex == 0) { 
			this.editing = !this.editing;
			this.cursor = 0;
			
			this.value = Assets.rules.toNumber(this.digits);
		} if (this.showConfirm) { 
			if (this.showPrompt) { 
				this.showPrompt = false;
				this.showConfirm = false;				
				return;
			}
			if (this.choice == 0) {
				if (this.selectedIndex == 0) {
					// A gold reward of 0 is refused with a prompt; a treasure always sends the fixed
					// 200 band.
					if (this.value == 0) { showPrompt = true; return; }
					active = false;
					this.navigator.onAmountChosen(this.value, 0);
				} else {
					active = false;				
					this.navigator.onAmountChosen((short)200, 0);
				}
			} else {
				// Choosing no sends the same (0, 1) as GAME_A.
				active = false;
				this.navigator.onAmountChosen((short)0, 1);
			}
		}
	}
}
