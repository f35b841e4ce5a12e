/*
 * Shows one game event as a picture plus a text line, then returns control to the game thread on a
 * key press. The three constructors fill different fields before setupEvent builds the text from
 * them, so the constructor used must match the event type: a city list, an attacking and a target
 * city, or two heroes. Only one key press is accepted. For event type 3, that press switches to a
 * result screen, and painting that screen wakes the thread; for the other types the press wakes
 * the thread directly.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventCanvas extends FullCanvas {

    public byte eventType = 0;
    public Image eventImage;
    public String message;

    public GameThread thread;
    public City[] cities;
    public byte cityCount;
    public City ownCity;
    public City targetCity;
    public Hero leader;
    public Hero follower;

    public boolean showResult = false;
    public boolean resultPhase = false;
    public boolean acceptingInput = true;

    /**
     * Starts message with a label and then appends each city name after a space; event types 6 to
     * 9 later prefix this list with their own phrase.
     */
    public EventCanvas(byte eventType, GameThread thread, City[] cities, byte cityCount) {
        super();
        this.eventType = eventType;
        this.thread = thread;
        this.cities = cities;
        this.cityCount = cityCount;
        this.message = "\u5730\u70b9:";

        // Reads cities[0] to cities[cityCount - 1], so the array must hold at least cityCount
        // entries.
        for (byte i = 0; i < this.cityCount; i++) {
            this.message = new StringBuffer().append(this.message).append(" ").append(this.cities[i].cityName).toString();
        }

        setupEvent();
    }

    public EventCanvas(byte eventType, GameThread thread, City ownCity, City targetCity) {
        super();
        this.eventType = eventType;
        this.thread = thread;
        this.ownCity = ownCity;
        this.targetCity = targetCity;
        setupEvent();
    }

    public EventCanvas(byte eventType, GameThread thread, Hero leader, Hero follower) {
        super();
        this.eventType = eventType;
        this.thread = thread;
        this.leader = leader;
        this.follower = follower;
        setupEvent();
    }

    public final void paint(Graphics g) {
        if (resultPhase) {
            drawResult(g);
        } else {
            drawEvent(g);
        }
    }

    public final void keyPressed(int keyCode) {
        if (!acceptingInput) {
            return;
        }

        // Cleared before anything else happens, so any later press is ignored; nothing in this
        // class sets it back to true.
        acceptingInput = false;
        // Only event type 3 sets showResult, so only that event spends its single press on showing
        // the result screen instead of waking the thread.
        if (showResult) {
            showResult = false;
            resultPhase = true;
            repaint();
            return;
        }

        thread.wake();
    }

    /**
     * Each case loads the event picture and sets the text. Cases 1 to 5 read ownCity and
     * targetCity, 6 to 9 extend the city list built by the first constructor, and 12 reads leader
     * and follower. Types outside 1 to 12 leave eventImage null and message unchanged.
     */
    public final void setupEvent() {
        switch (eventType) {
        case 1:
            eventImage = Assets.loadImage("/lib225.jg");
            message = new StringBuffer().append(ownCity.rulerName).append(" \u7387\u519b\u653b\u6253 ").append(targetCity.cityName).toString();
            return;
        case 2:
            eventImage = Assets.loadImage("/lib226.jg");
            message = new StringBuffer().append(ownCity.rulerName).append(" \u5360\u9886\u7a7a\u57ce ").append(targetCity.cityName).toString();
            return;
        // Uses the same picture and text as case 1; it differs only in flagging the extra result
        // step.
        case 3:
            eventImage = Assets.loadImage("/lib225.jg");
            message = new StringBuffer().append(ownCity.rulerName).append(" \u7387\u519b\u653b\u6253 ").append(targetCity.cityName).toString();
            showResult = true;
            return;
        case 4:
            eventImage = Assets.loadImage("/lib227.jg");
            message = new StringBuffer().append(ownCity.rulerName).append(" \u7387\u519b\u653b\u5360\u4e86 ").append(targetCity.cityName).toString();
            return;
        case 5:
            eventImage = Assets.loadImage("/lib228.jg");
            message = new StringBuffer().append(ownCity.rulerName).append(" \u653b\u6253 ").append(targetCity.cityName).append("\u5931\u8d25\u4e86!").toString();
            return;
        case 6:
            eventImage = Assets.loadImage("/lib229.jg");
            message = new StringBuffer().append(" \u53d1\u751f\u65f1\u707e\uff01").append(message).toString();
            return;
        case 7:
            eventImage = Assets.loadImage("/lib230.jg");
            message = new StringBuffer().append(" \u53d1\u751f\u6c34\u707e\uff01").append(message).toString();
            return;
        case 8:
            eventImage = Assets.loadImage("/lib231.jg");
            message = new StringBuffer().append(" \u53d1\u751f\u8757\u707e\uff01").append(message).toString();
            return;
        case 9:
            eventImage = Assets.loadImage("/lib232.jg");
            message = new StringBuffer().append(" \u53d1\u751f\u761f\u75ab\uff01").append(message).toString();
            return;
        case 10:
            eventImage = Assets.loadImage("/lib233.jg");
            message = "\u6536\u91d1\u7684\u5b63\u8282\u5230\u4e86!";
            return;
        case 11:
            eventImage = Assets.loadImage("/lib234.jg");
            message = "\u6536\u7cae\u7684\u5b63\u8282\u5230\u4e86!";
            return;
        case 12:
            eventImage = Assets.loadImage("/lib235.jg");
            message = new StringBuffer().append(leader.name)
                .append(" \u8ddf\u968f ")
                .append(follower.name)
                .append(" \u52a0\u5165\u6211\u519b\u4e3a\u541b\u4e3b\u6548\u529b!")
                .toString();
            return;
        }
    }

    /**
     * Clears a 128 by 160 area to black, draws the frame and the event picture centred at x 64,
     * then draws the wrapped message in small white text.
     */
    public final void drawEvent(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(Assets.frameImage, 64, 15, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(eventImage, 64, 24, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        UiText.drawWrappedText(g, message, (byte)17, 10, 134);
    }

    /**
     * Clears resultPhase first, so the next repaint draws the event screen again. Painting this
     * screen is the point where type 3 hands control back to the thread.
     */
    public final void drawResult(Graphics g) {
        resultPhase = false;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        g.drawImage(Assets.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        thread.wake();
    }
}
