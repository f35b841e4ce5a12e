/*
 * Drives a full-screen city command view with two states, and paints nothing for any other state.
 * State 0 shows currentCity's stats with a 6-column by 4-row command grid. State 4 shows
 * selectedCity as a summary, or as one page per garrison hero. Callers set the cities with
 * setCities, then call setScreen, which loads that state's images and starts music; only then can
 * paint and keyPressed run. keyPressed changes the shared cursor, page and focus fields and
 * repaints. FIRE goes to confirm, which either hands a byte command code to GameController or
 * toggles the state-4 view, and GAME_A leaves through exit.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evsaria.Evsaria;

public final class CityCommandScreen extends FullCanvas 
{
    /**
     * Receives every command chosen here; drawCityStats also reads its commandsLeft.
     */
    public GameController game;
    /**
     * Read only in state 0, while selectedCity is read only in state 4; both are set by setCities
     * and cleared by reset.
     */
    public City currentCity = null;
    public City selectedCity = null;
    /**
     * Selects the grid column, 0 to 5, and drawMain draws its cursor at x = 2 + column * 20, so
     * column 3 gives 62.
     */
    public byte cursorColumn = 0;
    /**
     * Selects the grid row, 0 to 3; it only moves while cursorVisible is true.
     */
    public byte cursorRow = 0;
    /**
     * When false, LEFT and RIGHT move the column; when true they move the row, and confirm acts
     * only while it is true.
     */
    public boolean cursorVisible = false;
    public byte screenState = 0;
    public byte pageIndex = 0;
    /**
     * In state 4, true shows the hero pages through drawPage and false shows the summary through
     * drawDetail.
     */
    public boolean detailOpen = false;
    public Evsaria evsaria;
    /**
     * Holds 0 or 1, the two choices under the state-4 selector, drawn at x 20 or 68; toggleDetail
     * branches on it.
     */
    public byte focusIndex = 0;
    public Image avatarImage;
    public Image cityBackground;
    public Image detailBackground;
    public Image pageBackground;
    public Image[] avatarImages;
    
    /**
     * Loads no images here; they wait for setScreen, so paint must not run before that.
     */
    public CityCommandScreen(GameController game, Evsaria evsaria) 
    {
        this.game = game;
        this.evsaria = evsaria;
    }
    
    // Switches the background music to track 1 and starts playback
    public final void startMusic() 
    {
        // Only a change of track replaces the player; calling play on a player that is not closed
        // (state above 0) restarts it on track 1.
        if(Assets.sound.currentTrack != 1)
        {
            Assets.sound.currentTrack = 1;
            if(Assets.sound.player.getState() > 0)
            {
                Assets.sound.play(Assets.sound.currentTrack);
            }
        }

        // A closed player is rebuilt only while sound is enabled; either way startPlayback runs
        // next, so a player must already exist on Assets.sound at this point.
        if(Assets.sound.player.getState() == 0 && Assets.sound.enabled)
        {
            Assets.sound.play(Assets.sound.currentTrack);
        }
        Assets.sound.startPlayback();
    }
    
    public final void loadImages() 
    {
        // Builds the avatar path from the governor id, so governorId 12 loads "/avatar/12.jg";
        // currentCity must already be set.
        if(screenState == 0)
        {
            avatarImage = Assets.loadImage((new StringBuffer()).append("/avatar/").append(currentCity.governorId).append(".jg").toString());
        }
        else
        if(screenState == 4)
        {
            // Each background serves one view: pageBackground for drawPage, cityBackground for
            // drawCityInfo, detailBackground for drawDetail.
            pageBackground = Assets.loadImage("/lib236.jg");
            cityBackground = Assets.loadImage("/lib237.jg");
            detailBackground = Assets.loadImage("/lib238.jg");
            // One avatar per garrison entry, so garrison must hold at least garrisonCount heroes; the
            // paged view indexes this array by pageIndex.
            avatarImages = new Image[selectedCity.garrisonCount];
            for(byte i = 0; i < selectedCity.garrisonCount; i++)
            {
                avatarImages[i] = Assets.loadImage((new StringBuffer()).append("/avatar/").append(selectedCity.garrison[i].heroId).append(".jg").toString());
            }
    
        }
        // Runs for every state, so a state other than 0 or 4 only restarts the music.
        startMusic();
    }
    
    /**
     * Leaves screenState untouched, which lets exit and toggleDetail pass the current state to
     * beginPlain after calling it.
     */
    public final void reset() 
    {
        detailOpen = false;
        pageIndex = 0;
        currentCity = null;
        selectedCity = null;
        focusIndex = 0;
        cursorColumn = 0;
        cursorRow = 0;
        cursorVisible = false;
    }
    
    public final void paint(Graphics graphics) 
    {
        switch(screenState)
        {
        case 0:
            drawMain(graphics);
            return;
            
        case 4:
            // A city with no nation (rulerId 0 or less) has no garrison pages, so only the
            // summary is drawn.
            if(selectedCity.rulerId > 0)
            {
                drawPaged(graphics);
                return;
            } else
            {
                drawCityInfo(graphics);
                // Forcing focus to 1 makes the next FIRE leave at once: toggleDetail sees
                // detailOpen false and focusIndex 1, so it resets and calls beginPlain.
                focusIndex = 1;
                return;
            }
            
        }
    }

    public final void keyPressed(int key) 
    {
        // Works on game actions rather than raw key codes, so the device's key mapping decides
        // which key is which.
        switch(getGameAction(key))
        {
        case UP:
            if(screenState == 4 && pageIndex > 0 && detailOpen)
            {
                // In the paged view UP goes back one page and stops at 0; anywhere else it turns
                // on row selection.
                pageIndex--;
            } else
            {
                cursorVisible = true;
            }
            break;

        case DOWN:
            // Stops at the last page, garrisonCount - 1; otherwise DOWN hides the cursor and sends the
            // row selection back to the top.
            if(screenState == 4 && pageIndex < selectedCity.garrisonCount - 1 && detailOpen)
            {
                pageIndex++;
            } else
            {
                cursorVisible = false;
                cursorRow = 0;
            }
            break;

        case RIGHT:
            if(screenState == 0)
            {
                moveCursorRight();
            } else
            if(screenState == 4)
            {
                // XOR with 1 flips between 0 and 1, so LEFT and RIGHT have the same effect in
                // state 4.
                focusIndex ^= 1;
            }
            break;

        case LEFT:
            if(screenState == 0)
            {
                moveCursorLeft();
            } else
            if(screenState == 4)
            {
                focusIndex ^= 1;
            }
            break;

        case FIRE:
            confirm();
            break;

        case GAME_A:
            exit();
            break;

        case 3:
        case 4:
        default:
            break;
        }
        // Runs after every key, including keys that change nothing.
        repaint();
    }
    
    /**
     * Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER; Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) is proportional, plain,
     * small.
     */
    public final void drawMain(Graphics graphics) 
    {
        // Layers are drawn back to front: map, overlay, bottom border, then the column cursor and
        // the governor avatar on top.
        graphics.drawImage(Assets.mapBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Assets.mapOverlay, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Assets.mapBorder, 0, 157, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Assets.cursorImage, 2 + cursorColumn * 20, 163, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(avatarImage, 80, 39, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawCityStats(graphics);
        // The category strip and the row cursor appear only in row-selection mode.
        if(cursorVisible)
        {
            drawCursor(graphics);
        }
    }
    
    public final void drawCityInfo(Graphics graphics) 
    {
        // Serves cities with no ruler: unlike drawDetail it shows no ruler or governor name, no
        // avatar and no selector.
        graphics.drawImage(Assets.mapBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(cityBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        UiText.drawCommandHeader(graphics, (byte)3, (byte)3);
        UiText.drawFooter(graphics, "\u57CE\u5E02\u57FA\u672C\u4FE1\u606F");
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(selectedCity.cityName, 52, 23, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // The growth value uses small bold, and the stat grid below switches to medium plain.
        graphics.drawString(String.valueOf(selectedCity.growthFactor), 49, 75, Graphics.TOP | Graphics.HCENTER);
        // Integer division truncates for display: population 25400 shows as 25, troops 380
        // shows as 3.
        int populationShown = selectedCity.population / 1000;
        int troopsShown = selectedCity.troops / 100;
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.drawString(String.valueOf(populationShown), 40, 94, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.garrisonCount), 75, 94, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(troopsShown), 112, 94, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.agriculture), 40, 108, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.commerce), 75, 108, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.disasterResistance), 112, 108, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.gold), 45, 123, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.food), 95, 123, Graphics.TOP | Graphics.HCENTER);
    }
    
    public final void drawCityStats(Graphics graphics) 
    {
        // The date and the remaining command count are drawn in red (0xf85952), and the city
        // fields after them in white.
        graphics.setColor(0xf85952);
        UiText.drawDate(graphics);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(String.valueOf(game.commandsLeft), 107, 25, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.drawString(currentCity.cityName, 53, 23, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(currentCity.rulerName, 53, 42, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(currentCity.governorName, 53, 58, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(currentCity.growthFactor), 53, 76, Graphics.TOP | Graphics.HCENTER);
        // Same truncation as the state-4 views, so population 25400 shows as 25 and troops 380 as
        // 3.
        int populationShown = currentCity.population / 1000;
        int troopsShown = currentCity.troops / 100;
        graphics.drawString(String.valueOf(populationShown), 35, 96, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(currentCity.garrisonCount), 71, 96, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(troopsShown), 107, 96, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(currentCity.agriculture), 35, 109, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(currentCity.commerce), 71, 109, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(currentCity.disasterResistance), 107, 109, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(currentCity.gold), 37, 123, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(currentCity.food), 93, 123, Graphics.TOP | Graphics.HCENTER);
    }
    
    public final void drawCursor(Graphics graphics) 
    {
        // Picks the category icon by column, so categoryIcons needs at least 6 entries; the row
        // cursor sits at x = 10 + row * 26, so row 2 gives 62.
        graphics.drawImage(Assets.categoryIcons[cursorColumn], 5, 138, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Assets.cursorImage, 10 + cursorRow * 26, 144, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void drawPaged(Graphics graphics) 
    {
        // The map background goes under both views, and detailOpen chooses which one is drawn on
        // top.
        graphics.drawImage(Assets.mapBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(detailOpen)
        {
            drawPage(graphics, selectedCity);
        } else
        {
            drawDetail(graphics);
        }
    }
    
    public final void drawDetail(Graphics graphics) 
    {
        // Unlike drawCityInfo, this summary shows ruler and governor names and the two-choice
        // selector.
        graphics.drawImage(detailBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Needs at least one loaded avatar, so a city drawn here must have garrisonCount of 1 or more.
        graphics.drawImage(avatarImages[0], 81, 39, Graphics.TOP | Graphics.LEFT);
        UiText.drawCommandHeader(graphics, (byte)3, (byte)3);
        UiText.drawFooter(graphics, "\u57CE\u5E02\u57FA\u672C\u4FE1\u606F");
        graphics.setColor(0xffffff);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.drawString(selectedCity.cityName, 52, 23, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(selectedCity.rulerName, 49, 43, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(selectedCity.governorName, 49, 59, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.growthFactor), 49, 75, Graphics.TOP | Graphics.HCENTER);
        int populationShown = selectedCity.population / 1000;
        int troopsShown = selectedCity.troops / 100;
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.drawString(String.valueOf(populationShown), 40, 94, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.garrisonCount), 75, 94, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(troopsShown), 112, 94, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.agriculture), 40, 108, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.commerce), 75, 108, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.disasterResistance), 112, 108, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.gold), 45, 124, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(String.valueOf(selectedCity.food), 95, 124, Graphics.TOP | Graphics.HCENTER);
        // Selector x is 20 + focusIndex * 48, which gives 20 for choice 0 and 68 for choice 1.
        graphics.drawImage(Assets.selectorImage, 20 + focusIndex * 48, 145, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * The hero is taken from selectedCity.garrison at pageIndex, and avatarImages at the same
     * index gives its portrait.
     */
    public final void drawPage(Graphics graphics, City city) 
    {
        UiText.drawCommandHeader(graphics, (byte)3, (byte)3);
        UiText.drawFooter(graphics, "\u8BE5\u57CE\u6B66\u5C06\u4FE1\u606F,\u4E0A\u4E0B\u65B9\u5411\u952E\u7FFB\u9875");
        // pageIndex is kept within 0..garrisonCount-1 by keyPressed and reset to 0 by reset.
        Hero hero = selectedCity.garrison[pageIndex];
        graphics.drawImage(pageBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(avatarImages[pageIndex], 14, 21, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xffffff);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString(hero.name, 77, 34, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xf85952);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString((new StringBuffer()).append("LV. ").append(String.valueOf(hero.level)).toString(), 88, 55, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(hero.attack), 41, 75, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(hero.intelligence), 95, 75, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(hero.stamina), 41, 92, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(hero.agility), 95, 92, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(hero.troops), 35, 109, Graphics.TOP | Graphics.LEFT);
        // Experience is shown in hundreds, so 1250 displays as 12.
        graphics.drawString(String.valueOf(hero.experience / 100), 95, 109, Graphics.TOP | Graphics.LEFT);
        // Both lookups must return an ItemInfo, because their names are drawn without a null
        // check.
        ItemInfo equipment = Assets.getItemInfo(hero.itemId);
        ItemInfo treasure = Assets.getItemInfo(hero.treasureId);
        graphics.drawString(equipment.name, 31, 122, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(treasure.name, 86, 122, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Assets.selectorImage, 20 + focusIndex * 48, 145, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Wraps around: column 0 goes to 5 and row 0 goes to 3, and the cursor mode picks which of the
     * two moves.
     */
    public final void moveCursorLeft() 
    {
        if(!cursorVisible)
        {
            if(cursorColumn > 0)
            {
                cursorColumn--;
            } else
            {
                cursorColumn = 5;
            }
        }
        else
        if(cursorRow > 0)
        {
            cursorRow--;
        } else
        {
            cursorRow = 3;
        }
    }
    
    /**
     * Mirror of moveCursorLeft: column 5 wraps to 0 and row 3 wraps to 0.
     */
    public final void moveCursorRight() 
    {
        if(!cursorVisible)
        {
            if(cursorColumn < 5)
            {
                cursorColumn++;
            } else
            {
                cursorColumn = 0;
            }
        }
        else
        if(cursorRow < 3)
        {
            cursorRow++;
        } else
        {
            cursorRow = 0;
        }
    }
    
    // Dispatches the command selected in the 6x4 menu grid
    public final void confirm() 
    {
        // In state 4 FIRE only toggles the view, so the grid below is reached only in state 0.
        if(screenState == 4)
        {
            toggleDetail();
        }
        else
        if(cursorVisible && cursorColumn == 0 && cursorRow == 0)
        {
            // Each cell passes a fixed byte code to a GameController begin method; column 2 row 1,
            // for example, calls beginDevelop(11). While cursorVisible is false no branch matches
            // and FIRE does nothing.
            game.beginMove((byte)1);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 0 && cursorRow == 1)
        {
            game.beginPlain((byte)3);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 0 && cursorRow == 2)
        {
            game.beginPlain((byte)2);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 0 && cursorRow == 3)
        {
            game.beginTransport((byte)12);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 1 && cursorRow == 0)
        {
            game.beginPlain((byte)6);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 1 && cursorRow == 1)
        {
            game.beginRecruit((byte)7);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 1 && cursorRow == 2)
        {
            game.beginReward((byte)8);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 1 && cursorRow == 3)
        {
            game.beginAppoint((byte)9);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 2 && cursorRow == 0)
        {
            game.beginDevelop((byte)10);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 2 && cursorRow == 1)
        {
            game.beginDevelop((byte)11);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 2 && cursorRow == 2)
        {
            game.beginDevelop((byte)13);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 2 && cursorRow == 3)
        {
            game.beginDevelop((byte)14);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 3 && cursorRow == 0)
        {
            game.beginAlliance((byte)5);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 3 && cursorRow == 1)
        {
            game.beginPlain((byte)20);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 3 && cursorRow == 2)
        {
            game.beginLure((byte)21);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 3 && cursorRow == 3)
        {
            game.beginPlain((byte)4);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 4 && cursorRow == 0)
        {
            game.beginMarket((byte)15);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 4 && cursorRow == 1)
        {
            game.beginWeaponShop((byte)16);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 4 && cursorRow == 2)
        {
            game.beginStudy((byte)18);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 4 && cursorRow == 3)
        {
            game.beginTreat((byte)19);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 5 && cursorRow == 0)
        {
            game.beginPlain((byte)22);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 5 && cursorRow == 1)
        {
            game.beginPlain((byte)23);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 5 && cursorRow == 2)
        {
            game.beginPlain((byte)24);
            return;
        }
        else
        if(cursorVisible && cursorColumn == 5 && cursorRow == 3)
        {
            // The last cell opens the main view and exits through the Evsaria instance given at
            // construction.
            game.thread.stopped = true;
            // The stopped flag is set before wake, so it is already in place when the thread is
            // woken.
            game.thread.wake();
            evsaria.exit();
            return;
        }
    }
    
    /**
     * Clears all selection state first, then returns control to the game with the state that was
     * showing, 0 or 4.
     */
    public final void exit() 
    {
        reset();
        game.beginPlain(screenState);
    }
    
    /**
     * Must be called before setScreen, because loadImages reads these cities.
     */
    public final void setCities(City current, City selected) 
    {
        currentCity = current;
        selectedCity = selected;
    }
    
    /**
     * Loading follows the state change, so the images match the state that paint will draw.
     */
    public final void setScreen(byte state) 
    {
        screenState = state;
        loadImages();
    }
    
    /**
     * With detailOpen false, focus 0 opens the pages and focus 1 leaves. With it true, FIRE closes
     * the pages and also leaves if focus is 1, so with focus 0 FIRE alternates between summary and
     * pages.
     */
    public final void toggleDetail() 
    {
        if(!detailOpen)
        {
            if(focusIndex == 0)
            {
                detailOpen = true;
            } else
            {
                reset();
                game.beginPlain(screenState);
            }
        } else
        if(detailOpen)
        {
            detailOpen = false;
            if(focusIndex == 1)
            {
                reset();
                game.beginPlain(screenState);
            }
        }
        repaint();
    }
}
