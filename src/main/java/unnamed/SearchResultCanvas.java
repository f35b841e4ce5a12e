package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the result of a search; the first key press hands control back to the host.
 */
public final class SearchResultCanvas extends FullCanvas {
    public GameController host;
    public int searchResult;
    public int resultType;
    /**
     * Indexed by resultType 0 to 4. Types 1 and 2 have the amount appended when drawn.
     */
    public String[] messages = { "未搜索到任何东西!", "找到粮食:",
            "找到金子", "找到武将", "找到宝物." };
    /**
     * Makes sure host.advance runs only once, however many keys are pressed.
     */
    public boolean pending = true;
    public Hero hero;
    public City city;

    public SearchResultCanvas(GameController host) {
        this.host = host;
    }

    public final void paint(Graphics g) {
        drawResult(g);
    }

    @Override
    public final void keyPressed(int key) {
        if (pending) {
            pending = false;
            host.advance();
        }
    }

    public final void drawResult(Graphics g) {
        g.drawImage(Assets.searchBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        Image avatar = Assets.loadImage("/avatar/" + hero.heroId + ".jg");
        g.drawImage(avatar, 84, 61, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.searchFooter, 66, 135, Graphics.TOP
                | Graphics.HCENTER);
        UiText.drawCommandHeader(g, (byte) 1, (byte) 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        // Type 0 means nothing was found, so no icon is drawn.
        if (resultType != 0) {
            g.drawImage(Assets.searchIcons[resultType], 21, 67,
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (resultType == 0 || resultType == 4) {
            g.drawString(messages[resultType], 74, 90, Graphics.TOP
                    | Graphics.HCENTER);
        } else if (resultType == 3) {
            g.drawString(messages[resultType], 74, 90, Graphics.TOP
                    | Graphics.HCENTER);
        } else {
            g.drawString(messages[resultType] + searchResult, 74, 90,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void bind(Hero h, City c) {
        this.hero = h;
        this.city = c;
    }

    public final void applyFound() {
        // Low byte holds the result type, the higher bits the amount or index.
        searchResult = Assets.rules.rollSearch(hero, city.officerCount);
        // For example a packed value of 0x0C801 gives type 1 with an amount of 200.
        resultType = searchResult & 255;
        searchResult >>= 8;
        if (resultType == 1) {
            // Food is raised for type 1 and gold for type 2, each capped at 9999.
            city.food += searchResult;
            if (city.food > 9999) {
                city.food = 9999;
            }
        } else if (resultType == 2) {
            city.gold += searchResult;
            if (city.gold > 9999) {
                city.gold = 9999;
            }
        } else if (resultType == 3) {
            // Type 3 treats the upper bits as an index into officers; it is merged into generals
            // at generalCount and removed from the first officerCount officers.
            city.generals = Assets.appendHero(
                    city.generals,
                    city.generalCount,
                    city.officers[searchResult]);
            city.officers = Assets.withoutGeneral(
                    city.officers,
                    city.officerCount,
                    city.officers[searchResult]);
            // One count moves from officerCount to generalCount to match the entry just moved.
            ++city.generalCount;
            --city.officerCount;
        } else if (resultType == 4) {
            // Type 4 adds to treasures, capped at 99.
            city.treasures += searchResult;
            if (city.treasures > 99) {
                city.treasures = 99;
            }
        }
    }
}
