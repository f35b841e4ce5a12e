package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one global holder: the world tables, the date, the shared screens, the rules and music objects,
 * the loaders and the images. No art ships with the game: every image is a blank placeholder of the
 * size its drawing code implies (dark full screens, as large as the phone's 176x220 screen so nothing
 * is left below the game's 128x160 area; framed panels; light pointers).
 */
public final class Assets {
    // world
    public static City[] cities;
    public static Hero[] heroes;
    public static Lord[] lords;
    public static byte[][] cityIds;
    public static byte month;
    public static short year;
    public static byte season;
    public static byte mode;
    public static AllianceRecord[] allyRecords = new AllianceRecord[7];
    public static SaveSlot[] records = new SaveSlot[5];
    public static HeroArrival[] events;
    public static byte[][] terrain;
    public static int width = 32;
    public static int height = 19;
    public static byte unlockFlags;
    public static Object loadedData;

    // shared objects and screens
    public static BattleRules rules;
    public static MusicPlayer sound = new MusicPlayer();
    public static MainMenuCanvas mainMenu;
    public static LordSelectCanvas lordSelect;
    public static MapCanvas mapCanvas;
    public static CityCommandScreen cityScreen;
    public static TeamSelectCanvas teamCanvas;
    public static ResultCanvas resultCanvas;
    public static ProvinceCanvas provinceCanvas;

    // full screens
    public static Image background, backgroundImage, battleBackground, mapBackground, optionsBackground,
        searchBackground, shopBackground, splash, tacticBackground, titleImage, blank, loadingScreen,
        resultBackground, saveMenuBackground, selectBackground, mapOverlay, commandPanel;
    // panels and bars
    public static Image recruitPanel, listFrame, shopFooter, footerBar, commandBar, bottomBar, mapBorder,
        menuBackground, searchFooter, selectPanel, battleStatusPanel, tacticsPanel, separator, frameImage;
    // message boxes and buttons
    public static Image messageBox, panelImage, dialogImage, confirmPromptImage, warningIcon,
        promptButtonImage, errorFrame;
    public static Image okButton, confirmButton, yesButton, yesImage, leftButton, leftButtonImage, confirmIcon;
    public static Image cancelButton, noButton, noImage, rightButton, rightButtonImage, cancelIcon;
    // pointers and carets
    public static Image highlight, cursorImage, selectorImage, selectionFrame, pointer, cursor, menuCursor,
        commandCursor, selector, cursorArrow, formationCursor, digitCursor, digitCursorImage;
    // icons
    public static Image arrow, editFrame, reserveIcon, quantityIcon, slotImage, unitHighlight, tileCursor,
        movedMarker, fireMarker;
    public static Image[] flags, goldIcons, grainIcons, searchIcons, categoryIcons, upArrowImages,
        downArrowImages, images, titleIcons, sideIcons, midIcons, lowIcons, factionIcons;
    // duel and battle sprites
    public static Image[] leftIcons, rightIcons, leftFrames, rightFrames, deathIcons, leftDeathFrames,
        rightDeathFrames, retreatIcons, terrainTiles, projectileSprites;
    public static Image[][] unitSprites, enemySprites, allyUnitSprites, enemyUnitSprites;

    /**
     * Keyed by resource path and holds placeholders too, so a path whose file is missing is tried
     * only once until clearCache empties the cache.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * Colours are ARGB with alpha 0xff, so they are opaque; box builds with alpha processing, so a
     * fill of 0 is fully transparent.
     */
    static final int DARK = 0xff283848, PANEL = 0xff405870, FRAME = 0xffc0c8d0, POINT = 0xffffd800;
    private static final int[] COLOURS = { 0xff808080, 0xffd03030, 0xff3060e0, 0xff30a040, 0xffe0a020,
        0xffa040c0, 0xff20b0b0, 0xffe06090 };
    /** Ground of the war map and the field: no unit's blue or red, so units stand out. */
    private static final int[] GROUND = { 0xff808080, 0xff906030, 0xff506850, 0xff30a040, 0xffe0a020,
        0xffa040c0, 0xff20b0b0 };

    /** A placeholder: fill (0 = see-through) and, where frame is not 0, a one-pixel frame. */
    public static final Image box(int w, int h, int fill, int frame) {
        // Pixels run row by row with index i = y * w + x; a w or h of 0 gives an empty array.
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            // For w = 40, i = 85 is x = 5, y = 2.
            int x = i % w, y = i / w;
            // Only the outermost ring takes the frame: box(3, 3, f, r) has eight frame pixels
            // around one fill pixel.
            rgb[i] = (frame != 0 && (x == 0 || y == 0 || x == w - 1 || y == h - 1)) ? frame : fill;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    public static final Image[] boxes(int n, int w, int h, int fill, int frame) {
        Image[] a = new Image[n];
        // Each element is its own image, unlike the chained assignments in loadSprites, where many
        // fields share one image.
        for (int i = 0; i < n; i++) a[i] = box(w, h, fill, frame);
        return a;
    }

    /** Nation or terrain tiles: one colour each of the palette, so owners and ground can be told apart. */
    public static final Image[] tiles(int[] palette, int n, int size) {
        Image[] a = new Image[n];
        // The palette wraps by modulo: 10 tiles from a 7-colour palette repeat its first three
        // colours.
        for (int i = 0; i < n; i++) a[i] = box(size, size, palette[i % palette.length], 0);
        return a;
    }

    /**
     * Returns the image of a resource path, never null. The game's own picture files are not shipped,
     * so a blank placeholder stands in, sized by what the path is drawn as; results are cached.
     */
    public static final Image loadImage(String path) {
        Image img = (Image)cache.get(path);
        if (img != null) return img;
        try {
            img = Image.createImage(path);
        } catch (Throwable t) {
            // The number is the text between "/lib" and the first dot, so "/lib230.png" gives 230,
            // and 217..219 take GROUND[4..6]. Any other path gets 0 and falls through to the dark
            // full screen unless it is an avatar.
            int n = path.startsWith("/lib") ? Integer.parseInt(path.substring(4, path.indexOf('.'))) : 0;
            if (path.startsWith("/avatar/")) img = box(40, 48, PANEL, FRAME);
            else if (n >= 217 && n <= 219) img = box(12, 12, GROUND[n - 213], 0);
            else if (n >= 212 && n <= 216) img = box(132, 84, COLOURS[3], 0);
            else if (n == 222) img = box(52, 14, 0, POINT);
            else if (n == 239) img = box(106, 56, 0, FRAME);
            else if (n == 241) img = box(124, 140, 0, FRAME);
            else if (n >= 225 && n <= 235 || n == 242 || n == 243) img = box(110, 100, 0, FRAME);
            else if (n >= 250 && n <= 265) img = box(120, 70, 0, FRAME);
            else img = box(176, 220, DARK, 0);
        }
        cache.put(path, img);
        return img;
    }

    /** Builds every preloaded placeholder image. */
    public static final void loadSprites() {
        // Every full-screen field points to this one image, as in the other chained assignments
        // below; giving one field a new image later leaves the others as they are.
        Image full = box(176, 220, DARK, 0);
        background = backgroundImage = battleBackground = mapBackground = optionsBackground = searchBackground
            = shopBackground = splash = tacticBackground = titleImage = blank = loadingScreen = resultBackground
            = saveMenuBackground = selectBackground = full;
        // Fully transparent, so it changes nothing drawn beneath it.
        mapOverlay = box(128, 160, 0, 0);
        int[] band = new int[176 * 220];
        // Rows 84..219 get the panel colour (first index 84 * 176 = 14784); rows 0..83 stay 0 and
        // see-through.
        for (int i = 84 * 176; i < band.length; i++) band[i] = PANEL;
        commandPanel = Image.createRGBImage(band, 176, 220, true); // see-through over the field, a panel below
        recruitPanel = listFrame = selectPanel = box(128, 100, 0, FRAME);
        shopFooter = footerBar = box(128, 44, 0, FRAME);
        battleStatusPanel = box(176, 104, PANEL, FRAME);
        commandBar = bottomBar = box(128, 19, PANEL, FRAME);
        mapBorder = box(128, 3, FRAME, 0);
        menuBackground = tacticsPanel = box(126, 100, PANEL, FRAME);
        searchFooter = box(60, 20, 0, FRAME);
        separator = box(60, 2, FRAME, 0);
        frameImage = box(124, 140, 0, FRAME);
        messageBox = panelImage = dialogImage = confirmPromptImage = warningIcon = box(112, 64, PANEL, FRAME);
        promptButtonImage = errorFrame = box(36, 14, PANEL, FRAME);
        // Same size as the cancel buttons below; only the frame colour, green here and red there,
        // tells them apart.
        okButton = confirmButton = yesButton = yesImage = leftButton = leftButtonImage = confirmIcon
            = box(36, 14, PANEL, 0xff60d060);
        cancelButton = noButton = noImage = rightButton = rightButtonImage = cancelIcon = box(36, 14, PANEL, 0xffe06060);
        highlight = cursorImage = selectorImage = selectionFrame = pointer = cursor = menuCursor = commandCursor
            = selector = cursorArrow = formationCursor = box(6, 7, POINT, 0);
        digitCursor = digitCursorImage = box(6, 4, POINT, 0);
        arrow = editFrame = reserveIcon = quantityIcon = slotImage = box(20, 12, 0, FRAME);
        unitHighlight = box(12, 12, 0, POINT);
        tileCursor = box(4, 4, POINT, 0);
        movedMarker = fireMarker = box(12, 12, 0, FRAME);
        flags = boxes(3, 20, 20, 0, FRAME);
        // One array object is shared by seven fields, so setting an element through one field
        // changes it for all of them.
        goldIcons = grainIcons = sideIcons = midIcons = lowIcons = upArrowImages = downArrowImages
            = boxes(2, 10, 10, 0, FRAME);
        searchIcons = boxes(5, 24, 24, 0, FRAME);
        categoryIcons = boxes(6, 118, 14, 0, FRAME);
    }

    /** The title and nation icons of the menus and the strategy map. */
    public static final void loadIcons() {
        titleIcons = boxes(3, 60, 14, 0, FRAME);
        images = tiles(COLOURS, 8, 5);
        factionIcons = images;
    }

    /** The field battle, duel and war-map images. */
    public static final void loadImages() {
        // terrainTiles marks that the battle images exist, so later calls return at once.
        if (terrainTiles != null) return;
        leftIcons = rightIcons = boxes(2, 40, 40, 0, FRAME);
        leftFrames = rightFrames = boxes(11, 40, 40, 0, FRAME);
        deathIcons = leftDeathFrames = rightDeathFrames = boxes(3, 40, 30, 0, FRAME);
        retreatIcons = boxes(2, 40, 40, 0, FRAME);
        terrainTiles = tiles(GROUND, 7, 12);
        projectileSprites = boxes(8, 4, 4, POINT, 0);
        // Two separate tile sets. Player units take COLOURS[2] and AI units take COLOURS[1],
        // colours that GROUND does not use.
        Image[] own = tiles(COLOURS, 8, 10), foe = tiles(COLOURS, 8, 10);
        unitSprites = new Image[8][11];
        enemySprites = new Image[8][11];
        allyUnitSprites = new Image[4][4];
        enemyUnitSprites = new Image[4][4];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 11; j++) {
                // Every kind and frame of one side shows the same image.
                unitSprites[i][j] = own[2];
                enemySprites[i][j] = foe[1];
            }
            if (i < 4) for (int j = 0; j < 4; j++) {
                allyUnitSprites[i][j] = own[2];
                enemyUnitSprites[i][j] = foe[1];
            }
        }
    }

    /** The texts are compiled into UiText: nothing is left to read. */
    public static final void loadStrings() {
    }

    /** The war-map grid; each war fills it from its city's map (BattleRules.loadWarMap). */
    public static final void loadStages() {
        // Rows come first: terrain[y][x] with y < 19 and x < 32.
        terrain = new byte[height][width];
    }

    /** Everything is set up by the loaders; safe to call again. */
    public static final void init() {
        // An existing grid is kept, so a second call does not wipe a war map already filled.
        if (terrain == null) loadStages();
    }

    public static final void clearCache() {
        cache.clear();
    }

    /** Nothing changes at the turn of the year but the date, which the caller has advanced. */
    public static final void beginYear(short newYear) {
    }

    /** Reads the five save summaries (RMS overview0..4: ruler hero id, month, year, little-endian). */
    public static final void loadSaveSlots() {
        // Every slot gets a SaveSlot object, so records holds no null after this call.
        for (byte i = 0; i < 5; i++) {
            records[i] = new SaveSlot();
            try {
                // With false, a missing store throws instead of being created, and the slot keeps
                // its defaults.
                RecordStore store = RecordStore.openRecordStore("overview" + i, false);
                byte[] b = store.getRecord(1);
                store.closeRecordStore();
                // The low byte is masked and the high byte sign-extended: bytes 44, 1 give 300.
                records[i].heroIndex = (short)((b[0] & 0xff) | (b[1] << 8));
                records[i].month = b[2];
                records[i].year = (short)((b[3] & 0xff) | (b[4] << 8));
            } catch (Exception e) {
                // no such save: the slot stays empty
            }
        }
    }

    public static final boolean isAllied(City city) {
        // Only the first AllianceRecord.count entries are live.
        for (byte i = 0; i < AllianceRecord.count; i++) {
            // Matches by ruler hero id, so a city counts as allied when its ruler is the ruler of
            // an allied lord.
            if (lords[allyRecords[i].lordIndex].rulerId == city.rulerId) return true;
        }
        return false;
    }

    /** Returns list with hero added at index count, grown when it is full. */
    public static final Hero[] appendHero(Hero[] list, byte count, Hero hero) {
        // count must not exceed list.length. A full list grows by exactly one: length 3 with count
        // 3 becomes length 4, with the first three copied.
        if (list == null || list.length <= count) {
            Hero[] grown = new Hero[count + 1];
            if (list != null) System.arraycopy(list, 0, grown, 0, count);
            list = grown;
        }
        list[count] = hero;
        return list;
    }

    /** Returns the first count entries of list without hero. */
    public static final Hero[] withoutGeneral(Hero[] list, byte count, Hero hero) {
        // The result always has count - 1 places, and none for a count of 0. hero is matched by
        // identity.
        Hero[] rest = new Hero[count > 0 ? count - 1 : 0];
        for (byte i = 0, j = 0; i < count; i++) {
            if (list[i] != hero && j < rest.length) rest[j++] = list[i];
        }
        return rest;
    }
    //==================== world tables (made-up start data) ====================
    // loadTables() allocates heroes, cities, lords and cityIds;
    // loadScripts() allocates events. Hero 1..7 are the rulers of lords 1..7.

    /** Hero names: head[(id-1)%19] + tail[((id-1)/19 + (id-1)%19) % 12], all different. */
    private static final String[] heroHead = {"Ba", "Co", "Da", "Fe", "Ga", "Hi", "Jo", "Ka", "Le", "Mo",
        "Ni", "Pa", "Ru", "Se", "To", "Va", "We", "Yu", "Zo"};
    private static final String[] heroTail = {"n", "r", "l", "s", "k", "m", "ro", "na", "ki", "do", "ve", "th"};

    /**
     * 10 digits per hero id 1..228: force(2) intelligence(2) agility(2) loyalty(2, 00 = the ruler)
     * army type(1, 1..3) experience(1, times 1100).
     */
    private static final String heroStats = ""
        + "8438740019804577001986417900198234760019914490001981366800198042660019546463681767474777143726318733"
        + "6785458316778864803479529269138842557712353470712238357279347356747317464547831458679290133764437710"
        + "5673358518765045871151369480306027497411729284643683667686148143328728439278873087543556127571916127"
        + "7031705633665830841892933588175134847113498361791778617957333943517112358633861179527386189784598418"
        + "4764926020538334872459518868114492467818523975781792875556106682557416577350621055688380138026877315"
        + "3975549215626084581138617064146290506716912881952870517660166342717320704140852553634671235486658012"
        + "7645346837705358762643954270125636507014865086562661924379158332617235438963951152565480265427385727"
        + "7287305928898492831149443988174095795712492971741468807462115492909216515380931069635972136592459010"
        + "6164335617917835711658546157165875425518395161671349844471117488696617613294931638523193163832418025"
        + "8139356513469277841477738378174538306011577891623359707974219785427837476653851650763279173932466715"
        + "5859519414826589721081333169178084917916878838861086638264335565597831675055651639296090354579866114"
        + "7435436127808241691664557789145360667214825842831250553973335533557118685471612041256069253762446213"
        + "7349895918904758931041694357154430437113872682752546643468177086348116779539953176455572247764565815"
        + "6178317816817643552262398260256445385518447535913582894064144591405916665049631755316895219245706936"
        + "7450838513377690881657403970109129727516738365951654565779176781415617645558942286855561129780536028"
        + "6730329511816579871083898779108933696212918748651188696971159260878414678643921850655357126045707216"
        + "4558378815908265883151937080145972666415833558691053914674358125775712538056871043874494103825667711"
        + "6870936924724243783745423070174133706416865891551892696892288188456510389331801345328861187750398118"
        + "7389718132676434741780933079274082416914492937761052957382345352358712515583671547745193168993608530"
        + "8928576934855255943171463957114145526410374274951182303492138793875921505143621089368295174141366815"
        + "5679465614533175781865616956206291796117803164911171614082184761785815663761662588904691148752906922"
        + "4235619015573755801691285368146294626523644164933057666364288266408424725438762396494774328144927018"
        + "57454575148138406116444380741652503695144874595716898074693464273971363556888236";

    /** Experience at which each level 2..8 starts (the steps BattleRules.updateLevel uses). */
    private static final short[] levelSteps = {2000, 4000, 7000, 10000, 15000, 20000, 30000};

    /** Starting equipment: hero id, item (itemId, ids 1..30), treasure (treasureId, ids 31..40). */
    private static final short[] heroGear = {1, 12, 36, 2, 11, 37, 3, 9, 38, 4, 13, 35, 5, 10, 36, 6, 8, 39,
        7, 14, 34, 40, 8, 0, 97, 21, 0, 150, 28, 32, 23, 27, 0, 88, 6, 31, 171, 5, 33};

    /** City names: head[(id-1)%6] + tail[((id-1)/6 + id-1) % 6], all different. */
    private static final String[] cityHead = {"Ar", "Bel", "Kes", "Dun", "Es", "Fal"};
    private static final String[] cityTail = {"a", "on", "ix", "ed", "um", "or"};

    /** Owning lord of cities 1..36 (0 = unowned); the map is a 6 x 6 layout, city id = 6 * row + col + 1. */
    private static final byte[] cityLord = {1, 1, 1, 0, 2, 2, 1, 1, 3, 0, 2, 2, 0, 3, 3, 3, 0, 2,
        4, 4, 0, 5, 5, 5, 4, 4, 6, 6, 0, 7, 4, 6, 6, 0, 7, 7};

    /** Seat (capital city id) of lords 1..7; the ruler is garrison[0] and governor there. */
    private static final byte[] lordSeat = {0, 1, 6, 14, 25, 23, 33, 36};

    /** Per city 1..36: garrison count, free generals count, hidden officers count (one digit each). */
    private static final String cityHeroes = "601400422011411611310400413011411312002601302302012302"
        + "422313012410601300601421411313012411423402622012401611";

    /** Per city 1..36: gold, food, farming, commerce, rule, population, disaster-proofing, building bits. */
    private static final int[] cityData = {
        810, 1960, 499, 313, 67, 67000, 53, 15,    780, 720, 179, 369, 69, 50000, 45, 8,
        380, 740, 172, 295, 56, 50000, 59, 2,      490, 370, 135, 234, 63, 17000, 59, 12,
        320, 1370, 390, 272, 45, 64000, 31, 12,    1080, 2440, 328, 483, 64, 86000, 49, 15,
        630, 1250, 234, 219, 55, 72000, 40, 4,     500, 1130, 372, 302, 41, 21000, 32, 9,
        560, 790, 296, 348, 62, 43000, 20, 4,      240, 490, 216, 132, 61, 19000, 45, 0,
        790, 1530, 296, 163, 47, 78000, 39, 4,     780, 1510, 211, 342, 61, 25000, 40, 9,
        420, 810, 97, 120, 50, 16000, 16, 2,       1240, 2280, 310, 579, 74, 46000, 50, 15,
        430, 620, 127, 172, 73, 67000, 23, 5,      490, 1440, 228, 134, 56, 33000, 33, 12,
        320, 820, 252, 171, 56, 32000, 41, 2,      360, 1530, 301, 354, 73, 46000, 47, 2,
        840, 750, 388, 381, 41, 75000, 43, 2,      300, 1390, 196, 208, 49, 50000, 54, 1,
        520, 390, 171, 231, 73, 33000, 45, 1,      870, 650, 247, 217, 57, 22000, 21, 12,
        1220, 1880, 214, 243, 81, 64000, 54, 15,   820, 800, 261, 351, 72, 54000, 45, 12,
        880, 2100, 619, 403, 90, 123000, 27, 15,   440, 1020, 182, 320, 68, 40000, 19, 4,
        730, 670, 228, 275, 47, 77000, 24, 3,      440, 850, 190, 359, 54, 67000, 21, 5,
        470, 450, 140, 121, 67, 31000, 40, 3,      730, 800, 302, 283, 45, 66000, 38, 0,
        640, 1160, 354, 345, 41, 44000, 36, 12,    600, 1120, 152, 177, 54, 76000, 21, 1,
        910, 1400, 224, 339, 68, 108000, 23, 15,   330, 600, 117, 236, 72, 33000, 46, 3,
        390, 880, 149, 213, 67, 77000, 19, 8,      500, 1990, 264, 404, 54, 92000, 29, 15};

    /** Top-left map cell (row, col) of cities 1..36; each city covers 2 x 2 cells of cityIds. */
    private static final byte[] cityCells = {4, 2, 4, 5, 4, 10, 4, 13, 4, 17, 4, 21, 8, 1, 7, 5, 7, 10, 8, 13,
        7, 17, 8, 21, 11, 1, 11, 6, 11, 9, 11, 13, 12, 18, 11, 21, 16, 1, 15, 5, 16, 9, 15, 13, 15, 18, 16, 22,
        20, 2, 20, 6, 19, 9, 19, 13, 20, 18, 20, 22, 23, 2, 23, 5, 23, 9, 23, 14, 23, 17, 23, 22};

    /** Neighbours of cities 1..36 (symmetric). */
    private static final byte[][] cityLinks = {{2, 7, 8}, {1, 3, 8}, {2, 4, 9, 10}, {3, 10}, {6, 10, 11},
        {5, 12}, {1, 8, 13}, {1, 2, 7, 9, 14, 15}, {3, 8, 10, 14, 15}, {3, 4, 5, 9, 11}, {5, 10, 12, 17, 18},
        {6, 11, 18}, {7, 14, 19, 20}, {8, 9, 13, 15, 20}, {8, 9, 14, 16, 21}, {15, 17, 21, 22},
        {11, 16, 18, 23, 24}, {11, 12, 17, 24}, {13, 20, 25}, {13, 14, 19, 21, 25, 26}, {15, 16, 20, 22, 27},
        {16, 21, 23, 27, 28}, {17, 22, 24, 29}, {17, 18, 23, 30}, {19, 20, 26, 31}, {20, 25, 27, 32, 33},
        {21, 22, 26, 28, 33}, {22, 27, 29, 34, 35}, {23, 28, 30, 34, 35}, {24, 29, 36}, {25}, {26, 33},
        {26, 27, 32, 34}, {28, 29, 33, 35}, {28, 29, 34, 36}, {30, 35}};

    /**
     * Items: 0 none, 1..15 weapons, 16..23 armour, 24..30 horses (all three go into Hero.itemId),
     * 31..40 treasures (Hero.treasureId). 15 and 23 need force > 95, 22 force > 90, 30 agility > 90.
     * bonus = percent added to force.
     */
    private static final String[] itemNames = {"none",
        "Club", "Knife", "Spear", "Axe", "Mace", "Pike", "Saber", "Sword", "Lance", "Glaiv",
        "Flail", "Orrun", "Kesh", "Valdr", "Solva",
        "Cap", "Vest", "Mail", "Scale", "Plate", "Guard", "Irona", "Dusk",
        "Pony", "Mare", "Bay", "Grey", "Steed", "Swift", "Galo",
        "Charm", "Ring", "Seal", "Mirror", "Orb", "Tome", "Crown", "Idol", "Jade", "Relic"};
    private static final short[] itemCosts = {0,
        50, 80, 120, 160, 200, 260, 320, 400, 480, 560, 650, 900, 1100, 1400, 3000,
        60, 100, 180, 260, 400, 600, 2200, 2800,
        100, 180, 260, 380, 520, 800, 2500,
        80, 150, 220, 300, 420, 560, 720, 900, 1200, 1600};
    private static final byte[] itemBonus = {0,
        5, 8, 10, 12, 15, 18, 20, 24, 27, 30, 33, 40, 45, 50, 70,
        4, 6, 10, 14, 20, 26, 45, 55,
        5, 8, 12, 16, 22, 30, 50,
        5, 8, 10, 12, 15, 18, 22, 26, 30, 35};

    /** Shop grades: first weapon, armour, horse and treasure id; each column offers 4 ids from there. */
    private static final byte[][] shopStart = {{1, 16, 24, 31}, {4, 17, 25, 33}, {7, 18, 26, 35},
        {10, 19, 26, 36}, {12, 20, 27, 37}};
    /** Shop grade of cities 1..36 (grade 4 alone sells the items 15, 23 and 30). */
    private static final byte[] shopGrade = {3, 1, 0, 1, 0, 3, 1, 2, 0, 1, 2, 1, 1, 3, 2, 0, 4, 1,
        0, 2, 1, 1, 3, 0, 3, 2, 1, 0, 1, 2, 0, 1, 3, 4, 2, 3};

    /** Hero whose city each of the 26 yearly arrivals (heroes 203..228) joins: the lords' rulers. */
    private static final byte[] arrivalHosts = {3, 6, 1, 5, 7, 2, 4, 6, 3, 1, 7, 5, 2, 4,
        1, 3, 5, 7, 2, 6, 4, 7, 1, 2, 3, 6};

    private static Route[] routes;
    private static ItemInfo[] items;
    private static ItemTable[] shops;
    private static SuccessorList[] stocks;

    public static final void loadTables() {
        short id;
        byte i, j, n;
        int p;

        month = 1;
        year = 300;

        //heroes 1..228
        heroes = new Hero[229];
        for (id = 1; id < 229; ++id) {
            // Ten characters per hero, so hero 3 reads characters 20..29.
            p = (id - 1) * 10;
            int force = (heroStats.charAt(p) - '0') * 10 + heroStats.charAt(p + 1) - '0';
            int wit = (heroStats.charAt(p + 2) - '0') * 10 + heroStats.charAt(p + 3) - '0';
            int agility = (heroStats.charAt(p + 4) - '0') * 10 + heroStats.charAt(p + 5) - '0';
            int loyalty = (heroStats.charAt(p + 6) - '0') * 10 + heroStats.charAt(p + 7) - '0';
            int army = heroStats.charAt(p + 8) - '0';
            // The experience digit times 1100 tops out at 9900.
            int exp = (heroStats.charAt(p + 9) - '0') * 1100;
            byte level = 1;
            while (level < 8 && exp >= levelSteps[level - 1]) ++level;
            // For the name, id 1 gives "Ba" + "n" and id 20 wraps the head back to "Ba" with tail
            // "r". (force*6+200)/50*50 rounds down to a multiple of 50: force 84 gives 704, kept
            // as 700. A loyalty of 00 marks the ruler and sets the stamina and loyalty arguments
            // to 100.
            heroes[id] = new Hero(id, heroHead[(id - 1) % 19] + heroTail[((id - 1) / 19 + (id - 1) % 19) % 12],
                level, army, (force * 6 + 200) / 50 * 50, loyalty == 0 ? 100 : 60 + (force + agility) / 5,
                wit, force, agility, loyalty == 0 ? 100 : loyalty, exp, 0, 0, army, 0);
        }
        // The triples are hero id, item and treasure, where 0 leaves a slot empty. This runs after
        // all heroes exist and overrides the gear the constructor set.
        for (p = 0; p < heroGear.length; p += 3) {
            heroes[heroGear[p]].itemId = (byte) heroGear[p + 1];
            heroes[heroGear[p]].treasureId = (byte) heroGear[p + 2];
        }

        //lords 1..7, ruled by heroes 1..7
        lords = new Lord[8];
        // Lord i takes hero i as ruler, so a ruler's hero id equals his lord index; the governor
        // and garrison rules below rely on that.
        for (i = 1; i < 8; ++i) lords[i] = new Lord(i, i, heroes[i].name, 0);

        //cities 1..36 with their heroes; heroes 8..202 are handed out in order, 203..228 arrive later
        cities = new City[37];
        cityIds = new byte[32][29];
        // Next hero to hand out, in city order. Every garrison slot except a seat's first takes
        // one, as does every general and every officer. The cityHeroes digits must bring id to
        // 203, leaving heroes 203..228 for the arrivals.
        id = 8;
        for (i = 1; i < 37; ++i) {
            byte owner = cityLord[i - 1];
            // A seat's governor is the lord's ruler. Any other owned city's governor is id, which
            // the garrison loop then puts into slot 0. An unowned city has governor 0.
            short governor = owner == 0 ? 0 : (lordSeat[owner] == i ? owner : id);
            p = (i - 1) * 8;
            // City 7 wraps the head back to "Ar" and takes tail (1 + 6) % 6 = 1, "on".
            City city = new City(i, cityHead[(i - 1) % 6] + cityTail[((i - 1) / 6 + i - 1) % 6], owner,
                owner == 0 ? null : heroes[owner].name, governor, governor == 0 ? null : heroes[governor].name,
                cityData[p + 4], cityData[p], cityData[p + 1], cityData[p + 2], cityData[p + 3],
                cityData[p + 5], cityData[p + 6], cityData[p + 7]);
            p = (i - 1) * 3;
            n = (byte) (cityHeroes.charAt(p) - '0');
            for (j = 0; j < n; ++j) {
                // Where governor equals owner (a seat, or an unowned city with 0 == 0), slot 0 is
                // heroes[owner]. An unowned city must therefore list no garrison, since heroes[0]
                // is null.
                city.garrison[j] = heroes[(j == 0 && governor == owner) ? owner : id++];
                city.troops += city.garrison[j].troops;
            }
            city.garrisonCount = n;
            n = (byte) (cityHeroes.charAt(p + 1) - '0');
            // With a count of 0, the generals and officers arrays are left as the constructor made
            // them.
            if (n > 0) city.generals = new Hero[n];
            for (j = 0; j < n; ++j) city.generals[j] = heroes[id++];
            city.generalCount = n;
            n = (byte) (cityHeroes.charAt(p + 2) - '0');
            if (n > 0) city.officers = new Hero[n];
            for (j = 0; j < n; ++j) city.officers[j] = heroes[id++];
            city.officerCount = n;
            cities[i] = city;
            if (owner > 0) lords[owner].cities[lords[owner].cityCount++] = city;
            // j / 2 and j % 2 walk the 2 x 2 block: city 1 at (4, 2) fills rows 4..5 and columns
            // 2..3. The highest cell is row 24, column 23, inside the 32 x 29 grid.
            for (j = 0; j < 4; ++j) cityIds[cityCells[i * 2 - 2] + j / 2][cityCells[i * 2 - 1] + j % 2] = i;
        }

        //neighbour lists, routes[0] stays empty
        routes = new Route[37];
        for (i = 0; i < 37; ++i) {
            routes[i] = new Route();
            // Routes share the cityLinks arrays, so writing into a route changes the table.
            routes[i].cityIds = i == 0 ? new byte[0] : cityLinks[i - 1];
            routes[i].count = (byte) routes[i].cityIds.length;
        }

        //items and shops
        items = new ItemInfo[itemNames.length];
        // The index is the item id: 41 entries, 0..40.
        for (i = 0; i < items.length; ++i) {
            items[i] = new ItemInfo();
            items[i].name = itemNames[i];
            items[i].cost = itemCosts[i];
            items[i].bonus = itemBonus[i];
        }
        shops = new ItemTable[37];
        for (i = 1; i < 37; ++i) {
            // shopGrade holds 0..4, the rows of shopStart.
            byte[] start = shopStart[shopGrade[i - 1]];
            ItemTable shop = new ItemTable();
            shop.weapons = new byte[4];
            shop.armors = new byte[4];
            shop.horses = new byte[4];
            shop.treasures = new byte[4];
            // Four consecutive ids per column: grade 4 sells weapons 12..15, armour 20..23 and
            // horses 27..30.
            for (j = 0; j < 4; ++j) {
                shop.weapons[j] = (byte) (start[0] + j);
                shop.armors[j] = (byte) (start[1] + j);
                shop.horses[j] = (byte) (start[2] + j);
                shop.treasures[j] = (byte) (start[3] + j);
            }
            shops[i] = shop;
        }

        //successors of lords 1..7: the seat's next two heroes, then the other governors in city order
        stocks = new SuccessorList[8];
        for (i = 1; i < 8; ++i) {
            SuccessorList stock = new SuccessorList();
            City seat = cities[lordSeat[i]];
            // Room for two seat heroes plus every governor. The seat's own governor is skipped, so
            // at least one place stays spare.
            stock.heroIds = new short[lords[i].cityCount + 2];
            // Skips garrison[0], the ruler himself; a seat with fewer than three garrison heroes
            // adds fewer.
            for (j = 1; j < 3 && j < seat.garrisonCount; ++j) stock.heroIds[stock.count++] = seat.garrison[j].heroId;
            for (j = 0; j < lords[i].cityCount; ++j)
                if (lords[i].cities[j] != seat) stock.heroIds[stock.count++] = lords[i].cities[j].governorId;
            stocks[i] = stock;
        }
    } //loadTables

    /**
     * The 26 yearly arrivals, two a year from 301 (the game starts in 300): hero 203 + i joins
     * the city holding hero arrivalHosts[i].
     */
    public static final void loadScripts() {
        events = new HeroArrival[26];
        // i / 2 gives two arrivals a year: i = 0 and 1 come in 301, i = 25 in 313.
        for (byte i = 0; i < 26; ++i) events[i] = new HeroArrival(301 + i / 2, 203 + i, arrivalHosts[i]);
    } //loadScripts

    /** Neighbour city ids in cityIds[0..count); an id outside 1..36 gets an empty list. */
    public static final Route routeOf(byte cityId) {
        // Ids are bytes, so negative ids also fall to routes[0], the empty list.
        return routes[cityId > 0 && cityId < 37 ? cityId : 0];
    } //routeOf

    public static final boolean isConnected(City a, City b) {
        Route route = routeOf(a.cityId);
        for (byte i = 0; i < route.count; ++i)
            if (route.cityIds[i] == b.cityId) return true;
        return false;
    } //isConnected

    /** Ordered hero ids preferred as the next ruler of lord side (1..7). */
    public static final SuccessorList stockFor(byte side) {
        return stocks[side];
    } //stockFor

    /** An id outside the table gives item 0 (none). */
    public static final ItemInfo getItemInfo(byte id) {
        return items[id > 0 && id < items.length ? id : 0];
    } //getItemInfo

    public static final ItemTable findItemTable(byte cityId) {
        // An id outside 1..36 gets city 1's shop, never null.
        return shops[cityId > 0 && cityId < 37 ? cityId : 1];
    } //findItemTable

    public static final ItemTable loadItemTable(byte cityId) {
        return findItemTable(cityId);
    } //loadItemTable
    //==================== end of world tables ====================
}
