/*
 * MapCanvas draws the strategy map as a grid of 5-pixel cells and lets the player pick cities with
 * a cursor. Key presses move the cursor or call performAction, which acts on the cell under the
 * cursor according to the current mode. A valid pick either reports a city to game.onResult or
 * wakes game.thread. paint switches between a one-frame splash and the normal map, with an info
 * line and an optional message box drawn over it. The canMove flag is cleared once a pick is
 * reported and is set again only by setMode, so the controller must call setMode before the next
 * pick is accepted.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends FullCanvas {

    public GameController   game; 
    public City             selectedCity = null;
    public City             targetCity = null;
    /**
     * Selects which branch performAction and drawGame take, for example 0, 1, 3, 4, 12, 20, 21,
     * 111 and 112.
     */
    public byte             mode = 0;
    public byte             cursorX = 0;
    public byte             cursorY = 0;
    public Image            background = null; 
    public String           info = "";
    /**
     * Together with splashShown, runs the splash in two steps: drawSplash draws the splash frame,
     * and the following paint reports targetCity.
     */
    public boolean          splashPending = false;
    public boolean          canMove = true;
    public boolean          splashShown = false;
    /**
     * Each of these three flags shows message on top of the map until a key is pressed. Only
     * showAlert and showDefeat wake the game thread when they are dismissed.
     */
    public boolean          showAlert = false;
    public String           message = null;
    public boolean          showMessage = false;
    public boolean          showDefeat = false;

    
    /**
     * The background image is loaded once here and reused on every drawGame call.
     */
    public MapCanvas(GameController game) {
        this.game = game;
        background = Assets.loadImage("/lib220.jg");
    } //MapCanvas
    
    
    public final void paint(Graphics g) {
        // The splash frame has already been drawn, so this paint reports targetCity and draws
        // nothing itself.
        if (splashShown) {
            splashShown = false;
            game.onResult(targetCity, 0);
        } else if (splashPending) {
            drawSplash(g);
        } else {
			drawGame(g);
        } //else
    } //paint   

    
    public final void keyPressed(int keyCode) {
        // An alert or defeat notice holds the game thread until the next key press wakes it. The
        // return means that this key press does not also move the cursor.
        if (showAlert || showDefeat) {
            showDefeat = false;
            showAlert = false;
            game.thread.wake(); 
            repaint();
            return;
        }
        // A plain message is only cleared and does not resume the thread.
        if (showMessage) {
            showMessage = false;
            repaint();
			return;
        }
        
        // Input is accepted only on the currentLord's own turn while canMove holds, or always in mode
        // 112, so the successor choice works on any turn.
        if ( (game.thread.selectedCountry.index == game.currentLord.index ) && canMove || (mode == 112) ) {
			switch (getGameAction (keyCode)) {
				case UP:  moveCursorUp(); break;	
				case LEFT: moveCursorLeft (); break;
				case RIGHT: moveCursorRight(); break;
				case DOWN: moveCursorDown(); break;			
				case FIRE: performAction(); break;
				case GAME_A: cancelAction(); break;			
				default: break;
			} 
			// The info line is refreshed after every accepted key so that it follows the cursor.
			updateInfo(cursorX, cursorY);
			repaint();
        }
    } //keyPressed
    

//***************************************Methods for messages*******************************
    
    public final void showAllianceEnd(Lord lord) {
        // Uses showAlert, so dismissing it wakes the game thread.
        showAlert = true;
        message      = lord.name + "　同盟解除!";
    } 
    
    public final void showRulerDeath(Lord lord) {
        showMessage  = true;
        message  = lord.name + "　君主死亡!";
    }
    
    /**
     * The index selects the name from Assets.heroes, not from Assets.lords.
     */
    public final void showPowerDestroyed(short powerIndex) {
        showDefeat   = true;
        message  = Assets.heroes[powerIndex].name + " 势力灭亡了!";
    }

    public final void showSuccession(short oldPowerIndex, short newPowerIndex) {
        showDefeat   = true;
        message  = Assets.heroes[oldPowerIndex].name + "死亡,新君主 " +
                       Assets.heroes[newPowerIndex].name + "继位!";
    }

    
    /**
     * Drawn centred at x 64; drawGame shows it for showAlert, showMessage and showDefeat.
     */
    public final void drawMessage(Graphics g) {
        g.drawImage(Assets.messageBox, 64, 50, Graphics.TOP | Graphics.HCENTER);
        g.setColor (0xFFFFFF);
        g.drawString(message, 64, 65, Graphics.TOP | Graphics.HCENTER);
    }    
    
//*******************************************************************************************//


    
    public final void drawSplash(Graphics g) {
        // Showing the splash clears splashPending and sets splashShown, and the repaint() call
        // triggers the paint that reports the city.
        g.drawImage(Assets.splash, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x00FFFFFF);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) );	

        splashPending = false;
        splashShown = true;
        
        repaint();
        
    } //drawSplash

    
    public final void drawGame(Graphics g) {

		//update infobox
		if (game.thread.selectedCountry.index == game.currentLord.index) updateInfo(cursorX, cursorY);
		else updateBattleInfo();
		//background screen
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		//draw player info/command box
		g.setColor (0xF85952);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) );	

		// In mode 4 the header shows commandNames[3][3]. In modes 111 and 112 it shows the
		// succession prompt, and in every other mode it shows the date.
		if (mode == 4)   {
			UiText.drawCommandHeader(g, (byte) 3, (byte) 3 );	
		} else if (mode == 112 || mode == 111) {
			g.drawString("选取新君主继任", 12, 4, Graphics.TOP | Graphics.LEFT);
		} else {
            UiText.drawDate(g);
		} //else

        drawTerrain (g);

		//draw infobox text
		drawInfo (g);

        //draw game cursors            
		if ( game.thread.selectedCountry.index == game.currentLord.index  || (mode == 112) )   g.drawImage(Assets.cursorImage, cursorX*5 + 2, cursorY*5 + 2, Graphics.TOP | Graphics.LEFT);

		// The message box is drawn last so that it lies on top of the map.
		if (showAlert || showMessage || showDefeat) drawMessage(g);

    }

        

    /**
     * A cell holding a city draws the tile of the nation whose rulerId matches; rulerId 0 draws
     * the neutral tile at images index 0.
     */
    public final void drawTerrain(Graphics g) {

        //draw cities
        for (byte row = 0; row < 32; ++row) {
            // cityIds is indexed [row][col], and a value of 0 marks an empty cell. Cells are drawn
            // 5 pixels apart in both directions.
            for (byte col = 0; col < 29; ++col) {
                if (Assets.cityIds[row][col] > 0) {
                    if (Assets.cities[Assets.cityIds[row][col]].rulerId > 0) {                                       
                        // Only nations 1 to 7 are checked; a city whose rulerId matches none of
                        // them draws nothing.
                        for (byte power = 1; power < 8; ++power) {
                            if ( Assets.cities[Assets.cityIds[row][col]].rulerId == Assets.lords[power].rulerId) { 
						        g.drawImage(Assets.images[Assets.lords[power].index], col*5, row*5, Graphics.TOP | Graphics.LEFT);
							}
                        }                    
                    } else {
                        g.drawImage(Assets.images[0], col*5, row*5, Graphics.TOP | Graphics.LEFT);
                    } //else     
                } //if
            } //for
        } //for

    } //drawTerrain    
       
    
    
    
    
    public final void drawInfo(Graphics g) {
        g.setColor(0x00FFFFFF);
        g.drawString(info, 59, 146, Graphics.TOP | Graphics.HCENTER);
    } // drawInfo



    /**
     * The argument order is (x, y), but the table lookup is [y][x].
     */
    public final void updateInfo(byte x, byte y) {
        if (Assets.cityIds[y][x] > 0) {
            info = "城市:"+ Assets.cities[ Assets.cityIds[y][x] ].cityName;
            if (Assets.cities[ Assets.cityIds[y][x] ].rulerId > 0) {
                info = info + " 君主:" + Assets.cities[ Assets.cityIds[y][x] ].rulerName;                
            }
            if ( Assets.isAllied( Assets.cities[ Assets.cityIds[y][x] ] ) ) info = info + "(盟)";                        
        } else {
            // In mode 3 an empty cell shows the attack prompt and returns early, skipping the
            // default hint.
            if (mode == 3) {
                info = "欲攻打何城?";
                return;
            }
            info = "选择城市下命令";
        } //else
    } //updateInfo

    
    public final void updateBattleInfo() {
        info = game.thread.selectedCountry.name + " 战略中.....";
    } //updateBattleInfo



    /**
     * Passing null clears the selection and leaves the cursor where it is. Only rows 0 to 24 are
     * searched.
     */
    public final void setSelectedCity(City c) {

        selectedCity = c;
        if (selectedCity == null) {
            return;
        }
                
        // move the cursor onto the selected city
        for (byte row = 0; row < 25; ++row) {
            for (byte col = 0; col < 29; ++col) {
                if ( Assets.cityIds[row][col] == selectedCity.cityId ) {
                    cursorX = col;
                    cursorY = row;
                    // This break leaves only the column loop, so the row loop continues. A later
                    // row holding the same id would move the cursor again.
                    break;
                } //if
            } //for
        } //for
    }//setSelectedCity
    
    
    
    /**
     * Switches the sound to track 1, starting it only if the player is already active, then
     * restarts it when stopped and enabled.
     */
    public final void refreshTurn()
    {       
		if (Assets.sound.currentTrack != 1) 
		{
			Assets.sound.currentTrack = 1;
			if (Assets.sound.player.getState() > 0)   Assets.sound.play(Assets.sound.currentTrack);       //change track if necessary
		}
		if ( ( Assets.sound.player.getState() == 0 ) && (Assets.sound.enabled == true) )   Assets.sound.play(Assets.sound.currentTrack);       //loop track
		Assets.sound.startPlayback();        
    } //refreshTurn


        
    /**
     * Setting canMove again re-enables the input that performAction disabled when it reported a
     * pick.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
        canMove = true;
        
        refreshTurn();        
        
    } //setMode

    
    /**
     * The cursor ranges over columns 0 to 28 and rows 0 to 29.
     */
    public final void moveCursorUp() {
        if (cursorY > 0) cursorY--;            
    }
    
    public final void moveCursorDown() {
        if (cursorY < 29) cursorY++;        
    }
    
    
    public final void moveCursorLeft() {
        if (cursorX > 0) cursorX--;
    }
    
    public final void moveCursorRight() {
        if (cursorX < 28) cursorX++;        
    }

    
    /**
     * Every case does nothing on an empty cell. Modes 1, 12, 3, 20 and 21 read
     * selectedCity.rulerId, so selectedCity must already be set before those modes are active.
     */
    public final void performAction() {
        switch (mode) {
            case 0:
                // Mode 0 accepts only a city ruled by the current lord. It stores that city as
                // selectedCity and then reports it.
                if (Assets.cityIds[cursorY][cursorX] > 0)
                    if (game.currentLord.rulerId == Assets.cities[ Assets.cityIds[cursorY][cursorX]  ].rulerId) {
                        canMove = false;
                        selectedCity = Assets.cities[ Assets.cityIds[cursorY][cursorX]  ];
                        game.onResult(selectedCity, 0);
                    }            
                break;
            case 1:
            case 12:
                if (Assets.cityIds[cursorY][cursorX] > 0) {
                    City newCity = Assets.cities[Assets.cityIds[cursorY][cursorX]];
                    // Modes 1 and 12 require a different city under the same ruler that is
                    // connected to selectedCity.
                    if (( (selectedCity != newCity) ) && selectedCity.rulerId == newCity.rulerId && (Assets.isConnected(selectedCity, newCity) ==  true)  ) {                
                        canMove = false;
                        game.onResult(newCity, 0);
                    } //if
                } //if
                break;
            case 3:
                if (Assets.cityIds[cursorY][cursorX] > 0) {
                    targetCity = Assets.cities[ Assets.cityIds[cursorY][cursorX]  ];
                    // Mode 3 requires a connected city under another ruler that is not allied.
                    if ( (selectedCity.rulerId != targetCity.rulerId) && Assets.isConnected(selectedCity, targetCity) && !Assets.isAllied(targetCity) ) {
                        canMove = false;
                        game.onResult(targetCity, 0);                                                                                       
                    } //if
                } //if
                break;
            case 4:                    
                if (Assets.cityIds[cursorY][cursorX] > 0) {                    
                    targetCity = Assets.cities[ Assets.cityIds[cursorY][cursorX]  ];                        
                    // Mode 4 accepts any city. The report is delayed until the splash frame has
                    // been painted.
                    splashPending = true;
                    canMove = false;
                    repaint();
                } //if
                break;     
            case 20:
            case 21:
                if (Assets.cityIds[cursorY][cursorX] > 0) {
                    targetCity = Assets.cities[ Assets.cityIds[cursorY][cursorX]  ];
                    // Modes 20 and 21 require a city with a ruler, and that ruler must differ from
                    // selectedCity's ruler.
                    if (targetCity.rulerId > 0) {
                        if (selectedCity.rulerId != targetCity.rulerId) {
                            canMove = false;
                            game.onResult(targetCity, 0);
                        } //if
                    } //if
                } //if            
                break;      
            case 111:
                if (Assets.cityIds[cursorY][cursorX] > 0) {
                    targetCity = Assets.cities[ Assets.cityIds[cursorY][cursorX]  ];
                    // Mode 111 reports the city without clearing canMove, so further picks stay
                    // possible.
                    if (targetCity.rulerId == game.currentLord.rulerId) {
                        game.onResult(targetCity, 0);                    
                    } //if
                } //if            
                break;      
            case 112:
                if (Assets.cityIds[cursorY][cursorX] > 0) {
                    targetCity = Assets.cities[ Assets.cityIds[cursorY][cursorX]  ];
                    if (targetCity.rulerId == game.currentLord.rulerId) {
                        // Mode 112 only wakes the game thread. It does not call onResult.
                        game.thread.wake();
                    } //if
                } //if            
                break;                      
                    
        } //switch        
    } //performAction
    
    
    public final void cancelAction() {
        // Cancelling passes 1 to onResult, while every selection passes 0. The succession modes
        // 111 and 112 cannot be cancelled.
        if ( (selectedCity != null) && mode > 0 && mode != 111 && mode != 112) {                
            mode = 0;
            game.onResult(selectedCity, 1);
        } //if
    } //cancelAction



} //class MapCanvas
