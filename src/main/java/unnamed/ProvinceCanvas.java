/*
 * Full-screen panel that shows a hero's avatar and name, two figures of a city chosen by page, the
 * cost in the footer and a pair of buttons, and reports the player's choice to
 * GameController.onAdvance. init must run before the first paint, since drawPanel reads hero and
 * avatarImage. setPage chooses the figures and re-enables keys. Confirming the first button with
 * FIRE sends 0 and then ignores keys until setPage runs again; the second button, or GAME_A, sends
 * 1.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProvinceCanvas extends FullCanvas {

    public GameController host;

    public City province = null;

    public short cost = 0;

    /**
     * Index of the figure pair to draw; pages 0, 1, 3 and 4 have figures, and any other value
     * draws none.
     */
    public byte page = 0;

    /**
     * The highlighted button, 0 or 1. It positions the selection frame and decides what FIRE
     * sends.
     */
    public byte selected = 0;

    public Hero hero;

    public Image avatarImage;

    /**
     * Gates keyPressed. It is cleared once button 0 is confirmed, so a repeated FIRE cannot call
     * onAdvance(0) again, and setPage sets it back.
     */
    public boolean active = true;

    public ProvinceCanvas(GameController controller) {
        host = controller;
    }

    public final void paint(Graphics graphics) {
        drawPanel(graphics);
    }

    public final void keyPressed(int keyCode) {
        if(!active) {
            return;
        }
        switch(getGameAction(keyCode)) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
                // There are only two buttons, so either direction flips between them.
                selected = (byte) (selected ^ 1);
                break;
            case Canvas.FIRE:
                if(selected == 0) {
                    active = false;
                    host.onAdvance(0);
                } else {
                    host.onAdvance(1);
                }
                break;
            case Canvas.GAME_A:
                host.onAdvance(1);
                break;
        }
        // Repaints after every key while active, including keys that match no case.
        repaint();
    }

    public final void setPage(byte value) {
        // Callers pass the page offset by 10: setPage(13) gives page 3.
        page = (byte) (value - 10);
        active = true;
    }

    public final void init(short cost, Hero hero, City province) {
        this.cost = cost;
        this.hero = hero;
        this.province = province;

        avatarImage = Assets.loadImage("/avatar/" + this.hero.heroId + ".jg");
    }

    public final void drawPanel(Graphics graphics) {
        graphics.drawImage(Assets.background, 0, 0, Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(avatarImage, 90, 42, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0xffffff);
        graphics.drawString(hero.name, 54, 46,
                                Graphics.TOP | Graphics.HCENTER);

        UiText.drawCommandHeader(
                                graphics, (byte) 2, page);

        switch(page) {
            case 0:
                graphics.drawString("\u7cae\u98df: " +
                    String.valueOf(province.food), 16, 66,
                                Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u519c\u4e1a: " +
                        String.valueOf(province.agriculture), 16, 82,
                                Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                graphics.drawString("\u91d1\u5b50: " +
                        String.valueOf(province.gold), 16, 66,
                                Graphics.TOP | Graphics.LEFT);
                // 商业: commerce is the commerce level that 劝商 raises.
                graphics.drawString("\u5546\u4e1a: " +
                        String.valueOf(province.commerce), 16, 82,
                                Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                graphics.drawString("\u7edf\u6cbb:" + String.valueOf(province.growthFactor), 16,
                        66, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u9632\u707e: " + String.valueOf(province.disasterResistance), 16,
                        82, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                graphics.drawString("\u7edf\u6cbb: " +
                        String.valueOf(province.growthFactor), 16, 66,
                                Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4eba\u53e3: " + String.valueOf(province.population),
                        16, 82, Graphics.TOP | Graphics.LEFT);
                break;
        }

        UiText.drawFooter(graphics,
            "\u5c06\u6d88\u8017\u91d1\u5b50 " + String.valueOf(cost));

        drawButtons(graphics);
    }

    public final void drawButtons(Graphics graphics) {
        // The frame's x is 25 + 45 * selected, that is 25 or 70, which sits 7 pixels left of the
        // button at 32 or 77.
        graphics.drawImage(Assets.selectionFrame,
                            25 + (selected * 45), 125,
                                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Assets.leftButton, 32, 119,
                                Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Assets.rightButton, 77, 119,
                                Graphics.TOP | Graphics.LEFT);
    }
}
