/*
 * UiText keeps the fixed Chinese labels for command categories, commands, result messages,
 * options, tactics, seasons, army types and directions. It also provides drawing helpers for the
 * header line, the date, the footer and wrapped text. The helpers draw on a Graphics supplied by
 * the caller and set their own font and color first. Each helper positions its text with
 * hard-coded screen coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiText {
    public static final String[] categories        = {"军事", "人事", "内政", "战略", "集市", "系统"};

    /**
     * The first index is a category from categories, and the second is a command within that
     * category. The rows have different lengths.
     */
    public static final String[][] commandNames    = {{"移动", "战争", "征兵", "输送"},
                                                      {"搜索", "登用", "奖赏", "任命"},
                                                      {"开垦", "劝商", "", "治水", "巡查"},
                                                      {"同盟", "离间", "招揽", "情报"},
                                                      {"金粮", "武器", "学院", "医馆"},
                                                      {"存储", "读取", "环境", "退出"} };
                                                     
    /**
     * Rows do not all have the same length, so the valid message indexes depend on the row.
     */
    public static final String[][] resultMessages  =  {{"末将马上出发", "无可输送城市", "一定取得胜利", "", ""},
                                                       {"同盟成功了", "同盟失败", "", "", ""},
                                                       {"登用成功了", "登用失败了", "忠诚度提高了!", " 誓死保卫城市", "此城市是君主所在城市"},
                                                       {"城市的农业水平提高了!", "城市的经济迅猛发展!", "开垦值已达最大", "城市的抗灾能力提高了。", "城市的秩序更加稳定了。", "商业值已达最大", "抗灾能力已达最大", "人口数已达最大"},
                                                       {"交换成功", "武器购买成功", "马匹", "在下的智力得到了提高", "体力恢复了"},
                                                       {"离间失败了", "离间成功了", "招揽失败了", "招揽成功了", "破坏"} };
                                                     
    public static final String[] soundOptions      =  {"音乐", "音效", "音量"};         
    public static final String[] onOffNames        =  {"开启", "关闭"};
    public static final String[] levelNames        =  {"微", "低", "中", "高", "强"};
    public static final String[] tacticNames       =  {"火计", "陷阱", "虚兵", "要击", "乱水", "火箭", "共杀", "伪击转杀", "笼络", "落石", "连环", "十面埋伏", "水攻", "连弩", "劫火", "奇门遁甲"};
    public static final String[] seasonNames       =  {"春", "夏", "秋", "冬"};                        
    public static final String[] armyTypeNames     =  {"", "平军", "水军", "山军" };
    public static final String[] directionNames    =  {"左", "右"};
    public static final String[] verticalNames     = {"上", "下"};

    
    /**
     * Draws the command name in bold red at x 13 and its category name in plain white at x 60. For
     * example, MapCanvas passes (3, 3).
     */
    public static final void drawCommandHeader(Graphics g, byte category, byte command) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));	
        g.setColor(0xF85952);
        g.drawString (commandNames[category][command], 13, 4, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));	
        g.setColor(0xFFFFFF);
        g.drawString(categories[category], 60, 4, Graphics.TOP | Graphics.LEFT);        
    } //drawCommandHeader    


    /**
     * Months 1-3 give season 0 and 10-12 give 3; the month 13 that closes a year shows as 12.
     */
    public static final void drawDate(Graphics g) {
        byte shown = Assets.month > 12 ? 12 : Assets.month;
        // With shown in the range 1 to 12, the integer division gives a season from 0 to 3. For
        // example, month 7 gives (7-1)/3 = 2.
        int currentSeason = (shown - 1) / 3;            
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));	
        g.drawString(String.valueOf(Assets.year) + " 年 " + String.valueOf (shown)  + " 月 " + seasonNames[currentSeason], 9, 4, Graphics.TOP | Graphics.LEFT);            
    } //drawDate
    
    public static final void drawFooter(Graphics g, String text) {    
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));	
        g.drawString(text, 64, 144, Graphics.TOP | Graphics.HCENTER);
    }     


	public static final void drawWrappedText(Graphics g, String text, byte length, int startX, int startY) {
        int lineSize = 10;
        int stringLen = text.length();
        byte lines = (byte) ( ( (stringLen - 1) / length) + 1);
        byte last = (byte) (stringLen % length);        
        // a full last line has no remainder
        if (last == 0 && stringLen > 0) last = length;
        
        for (byte i = 0; i < lines - 1; ++i) {
            g.drawString(text.substring(i*length, (i*length) + length), startX, startY + (i * lineSize), Graphics.TOP | Graphics.LEFT);
        } //for        
        g.drawString(text.substring(stringLen - last, stringLen), startX, startY + ( (lines - 1) * lineSize ), Graphics.TOP | Graphics.LEFT);
    } //drawWrappedText

    


} //class
