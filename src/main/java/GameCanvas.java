/*
 * Runs the whole user interface as a state machine keyed on the static menuMode byte. Each paint
 * call ticks shared timers, draws the current state's screen by queuing sprites, text and
 * rectangles into SpriteQueue, sorts and renders that queue, and then draws description text
 * straight onto the Graphics. keyPressed switches on the same byte, moves cursors and calls
 * setState, which remembers the previous state in backCode and zeroes frameCount, the counter most
 * screens use as a timer or cursor. Loading, saving and battle setup run one step per frame, keyed
 * on frameCount. Saves live in a RecordStore: record 1 holds the game and record 3 holds
 * PlayerData.smsData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {
    /**
     * Value stored in unit.equipment[slot][0] when the slot is empty; the hero screens test for it
     * before they index GameEngine.equipments, and then skip the comparison against an old piece.
     */
    private static final byte NO_EQUIPMENT = -1;

    /**
     * Image id handed to drawFrame as its style argument by the hero screens; the frame tiles are
     * read from the same image id 257 inside drawFrame and drawEdgeFrame.
     */
    private static final short FRAME_IMAGE = 257;

    /**
     * Image holding the 8x7 digit glyphs that drawNumber uses for prices, counts and gold.
     */
    private static final short DIGITS_IMAGE = 274;

    /**
     * Width of the list frames: the 176-pixel screen less a 2-pixel margin on each side.
     */
    private final static short FRAME_WIDTH = 172;

    /**
     * Rows shown at once in the bag lists and in the equipment candidate lists; the visible window
     * runs from cursor minus scrollOffset2 for this many rows.
     */
    final static byte scrollCapacity = 3;

    /**
     * Set on the Graphics at the start of every paint; its height becomes lineHeight, the unit for
     * all text spacing.
     */
    private static Font smallFont = Font.getFont(0, 0, 8);

    /**
     * Pixel height of the small font. The dialog and scrolling text store one character per entry,
     * so this value is used both as row spacing and as the horizontal step between characters.
     */
    public static int lineHeight;

    /**
     * Current screen state. paint and keyPressed both switch on it, so a new screen needs a case
     * in each. setState is the normal way to change it; the pause screen (state 9) writes it
     * directly so that backCode and frameCount are kept.
     */
    static byte menuMode;

    // state that was active before the last setState call
    static byte backCode;

    /**
     * Receives the state that was active when switchScene was last called.
     */
    static byte materialType;

    /**
     * Zeroed by every setState. Loading, saving, wipe and transition screens use it as a frame
     * timer; the title, pause, help, about, shop and promo screens use it as their cursor or page
     * index, so any key handler that edits it also moves that cursor.
     */
    static int frameCount;

    /**
     * Incremented once per paint; blinking colours and bobbing arrows take it modulo a small
     * period.
     */
    public static int animTick;

    /**
     * Remaining steps of the item effect of kind 8, which sets it to 2000. paint lowers it by one
     * per frame, but only while the map state 7 is active.
     */
    public static short repelSteps;

    /**
     * While positive, keyPressed ignores every key; paint lowers it by one per frame.
     */
    static byte cooldown2;

    /**
     * Engine created in the constructor; the map, battle, fishing and puzzle states delegate their
     * update and drawing to it.
     */
    private GameEngine game;

    /**
     * Set to the canvas in the constructor, so static code can reach the last created canvas.
     */
    static GameCanvas instance;

    /**
     * Created during the start-up loading sequence (step 8). States 24 and 99 draw through it and
     * pass keys to it, and switchScene hands it an entry.
     */
    static PlayerData inputHandler;

    /**
     * State entered when the loader state 28 finishes. It also chooses which resources the loader
     * frees and loads, so set it before or right after setState(28), always before the next paint.
     */
    static byte nextState;

    // dialog text, one character per entry
    private static String[] lines;

    // colour code ('A', 'B', 'C') of each dialog character
    private static char[] lineColors;

    // whether the dialog uses the full-screen panel
    static boolean fullScreenDialog;

    /**
     * Set once drawDialogText has revealed the whole page; full-screen dialogs accept the confirm
     * key only after that.
     */
    private static boolean textDone;

    /**
     * Dialog title. The literal text "null" means no title; showDialog then appends nothing and
     * drawDialogText draws nothing.
     */
    private static String caption;

    /**
     * Characters per dialog row; drawMenuList also wraps its hint text at this width.
     */
    private static byte linesPerColumn;

    /**
     * Rows per dialog page: 2 for the bottom panel, 9 for the full-screen dialog, so a page holds
     * 18 or 81 characters.
     */
    private static byte columnCount;

    /**
     * Index of the first character on the current dialog page.
     */
    private static int pageStart;

    /**
     * One past the last character revealed so far; drawDialogText grows it by one per frame up to
     * the end of the page.
     */
    private static int pageEnd;

    /**
     * Set by the confirm key in states 10 and 21; the next drawDialogText consumes it to fill,
     * turn or close the page.
     */
    private static boolean pageChanged;

    /**
     * Highlighted row of the menu list in state 11; becomes -1 when the list is cancelled with the
     * paused flag set.
     */
    static int choice;

    /**
     * Text drawn in the bottom panel under the menu list; the literal "null" hides the panel.
     */
    static String hintText;

    /**
     * Rows of the menu list in state 11; drawMenuList sizes the box from their count.
     */
    static String[] menuItems;

    /**
     * When true, the cancel key in state 11 leaves the list and marks the choice as -1.
     */
    static boolean paused;

    private byte[] helpColorIndex = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
            2, 0, 2, 0, 2, 0, 2, 0};

    /**
     * Number of help or about pages, recomputed each frame; the upgrade panel reuses it for the
     * talent's maximum rank. The key handlers of states 5, 6 and 42 bound their cursors with it.
     */
    private int maxLevel;

    /**
     * Lines per help or about page; both screens set it to 6 before using it.
     */
    private int itemsPerPage = 9;

    /**
     * One title per promo page in state 115; its length bounds the page index held in frameCount.
     */
    private String[] pageTitles = {"篮球高手-大灌篮", "武状元苏乞儿", "拳王2009-南拳北腿"};

    /**
     * Tagline per promo page, cut into 10-character rows when drawn.
     */
    private String[] taglines = {"大灌篮，给您球场上从未有过的体验！", "爆笑喜剧，梦幻人生尽在风流苏乞儿", "豪情万丈，南北功夫尽在雷霆之间"};

    /**
     * Frames spent on the current promo page; the red progress bar is twice this wide.
     */
    private byte pageTimer;

    /**
     * Image id drawn at the top of each promo page.
     */
    private short[] iconIds = {199, 200, 201};

    // 提示信息
    static String[] messages;

    /**
     * Tip shown on the loading screen of state 1: picked at random while the engine phase is 1 and
     * drawn in 11-character rows on every other phase.
     */
    private String currentText;

    /**
     * Strip width in pixels for playWipe and half the cell size for drawTransition.
     */
    private static byte charWidth2;

    /**
     * Step counter of playWipe; reset to 0 when the wipe finishes so the next wipe starts fresh.
     */
    private static byte spacing;

    /**
     * While positive, keyPressed ignores input; state 15 sets it to 3 so a held key cannot act
     * during the first frames on the map.
     */
    static byte flashTimer;

    /**
     * Seven 16x16 source rectangles from frame image 257: drawFrame uses 0 for corners, 1 for
     * horizontal edges and 6 for vertical edges, and drawEdgeFrame uses 2 to 5 for its dividers.
     */
    byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16},
            {96, 0, 16, 16}};

    /**
     * Description of the current selection. Screens fill it while queuing their drawing and
     * drawDetailText sets it back to null after drawing, so a screen must set it again on every
     * frame to keep it shown.
     */
    private String[] detailLines;

    /**
     * Visible rows of the description box: 3 places the box at y 120 with a 60-pixel clip, any
     * other value at y 142 with a 40-pixel clip.
     */
    private byte lineCount;

    /**
     * When set, drawDetailText draws the last description line in the highlight colour and clears
     * the flag.
     */
    private boolean hasLink;

    /**
     * Selected row in the list of state 30.
     */
    private byte selectedIndex;

    /**
     * Number of rows in the list of state 30, taken from getTypeCount.
     */
    private byte itemCount;

    /**
     * Pixels the text of drawScrollingText has scrolled up.
     */
    private int lineIndex = 0;

    /**
     * Frames waited before drawScrollingText starts to scroll; scrolling begins once it passes 10.
     */
    private int charIndex = 0;

    /**
     * Rank shown by the upgrade panel, zero-based; setState resets it to 0.
     */
    private static byte level2;

    /**
     * Saved and loaded with the game; in state 30 the first tab lists entries 0 to this value, and
     * -1 means the tab is empty.
     */
    static short lastKey;

    /**
     * Only written to and read back from the save record here.
     */
    static byte colorShift;

    /**
     * Cursor of the party menu in state 29; wraps over 0 to 6.
     */
    private byte menuCursor;

    /**
     * Selected index in the bag, crafting and shop lists; the drawing code indexes the current
     * list with it, so it must stay below itemCount2 whenever that list is non-empty.
     */
    short cursor2;

    /**
     * Number of entries in the list cursor2 walks; 0 disables selection and cursor movement.
     */
    short itemCount2;

    /**
     * Selected tab. Bag: 0 items, 1 equipment, 2 materials, 3 herbs. Crafting: 0 dishes, 1
     * formulas. State 30 uses tabs 0 and 1.
     */
    private byte listMode;

    /**
     * Number of tabs drawn by drawSlotRow; moving right never takes listMode past this value minus
     * one.
     */
    byte iconIndex;

    /**
     * Row selected in the action popup of state 33.
     */
    private byte optionCursor;

    /**
     * Index of the last row of the action popup (so the popup has this plus one rows), from
     * getItemKind.
     */
    private byte menuLength;

    /**
     * Equipment slot 0 to 3 selected in the hero screens.
     */
    private byte cursor;

    /**
     * Row in the candidate lists: in state 38 row 0 is the unequip entry and row n is itemList
     * element n-1; in state 39 rows match bagList directly.
     */
    private byte listCursor;

    /**
     * Rows in the option menu of state 37, from getEquipOptionCount.
     */
    private byte listCount;

    /**
     * Position of the highlighted row inside the visible window, so the first visible index is the
     * cursor minus this value.
     */
    byte scrollOffset2;

    /**
     * Selected cell 0 to 23 of the talent grid.
     */
    byte colCount;

    boolean dirty;

    /**
     * True while state 12 saves; the save path clears it on success and on failure.
     */
    boolean saving;

    /**
     * Party member the item will be used on in state 34.
     */
    private byte activeMember;

    /**
     * Set by the confirm key; the next paint of the confirming screen (use, sell, buy, forge)
     * performs the action and clears it, so the action happens once per press.
     */
    boolean confirmPending;

    /**
     * Percentage applied to every shown price: 100 normally, lowered to 50 only while the sell
     * panel of state 35 is drawn.
     */
    static int pricePercent;

    /**
     * Quantity for selling, buying and forging; the shop and forge handlers keep it between 1 and
     * 99.
     */
    byte amount;

    // Shop rows of {type flag, id, category}
    byte[][] entries;

    /**
     * Rows {-1, equipment id, 0} for the equipment shop; the -1 is non-zero, so setDetailText
     * still shows a description, and category 0 selects the equipment text.
     */
    private byte[][] equipEntries;

    /**
     * Rows {1, material id, 2} for the material shop; state 51 leaves at once if the first byte is
     * 0.
     */
    private byte[][] potionEntries;

    /**
     * Horizontal pixels per character in the message box.
     */
    private int charWidth = 16;

    /**
     * Animation step 0 to 19 of the message box.
     */
    private static byte popupStep;

    /**
     * Message box text: one array of single characters per line.
     */
    public static String[][] textLines;

    /**
     * Colour code per character of textLines, same shape.
     */
    private static char[][] charTable;

    // 是否显示对话框
    public static boolean popupShown;

    /**
     * Text of the banner shown after a popup closes, while pendingMessageFlag is set.
     */
    static String extraText;

    /**
     * State entered when the banner ends.
     */
    static byte mapIndex;

    /**
     * Banner active; keyPressed ignores every key while it is set.
     */
    static boolean pendingMessageFlag;

    /**
     * Frames the banner has been shown; it ends after 25.
     */
    private int frameTime = 0;

    /**
     * Pixels the description text has scrolled.
     */
    private short detailScroll;

    /**
     * Frames left before the description starts to scroll; reset to 20 while a key is held, so
     * reading restarts after each press.
     */
    private byte scrollDelay = 20;

    /**
     * Bag indexes matching itemList or bagList element by element, so the chosen entry can be
     * removed from the GameEngine bag it came from.
     */
    private Vector entityList;

    /**
     * Equipment bag entries whose category fits the selected slot.
     */
    private Vector itemList;

    /**
     * Item bag entries of kind 6, the enchant items listed in state 39.
     */
    private Vector bagList;

    /**
     * Talent grid per hero index: 24 cells of talent ids, -1 for an empty cell.
     */
    byte[][] equipSlots;

    /**
     * Per grid cell {current rank, maximum rank}, or -1 twice for an empty cell.
     */
    byte[][] collisionData;

    /**
     * Points spent since the grid was last built; the cancel key of state 41 gives them back.
     */
    private byte pointsSpent;

    /**
     * Opened by openStore for each operation and closed again afterwards.
     */
    private static RecordStore recordStore;

    /**
     * Length of the save slot arrays.
     */
    private static byte saveSlotCount;

    /**
     * Element 0 holds the levels of the party members in slot order; a loaded first level of 0
     * means no real save exists.
     */
    private static byte[][] saveBuffers;

    /**
     * Element 0 holds the party slot indexes written at the head of the save record.
     */
    private static byte[][] saveSlots;

    /**
     * Stage of the multi-frame save run by doSave.
     */
    private byte saveStage;

    /**
     * Scratch buffer for turning the vectors into bytes while saving and loading.
     */
    private byte[][] savedStates;

    /**
     * True from a key press until its release; drawDetailText restarts the description scroll
     * while it is set.
     */
    private static boolean keyHeld;

    /**
     * Set by the confirm and soft keys; cleared by keyReleased and by setState.
     */
    public static boolean confirmHeld;

    private boolean keyLocked = false;

    /**
     * State to return to when any key is pressed on the pause screen.
     */
    private byte stateBeforePause;

    /**
     * Number of rows in the shop menu of state 59: 3, or 4 when the map opens the shop with a flag
     * byte set.
     */
    private byte lives = 3;

    private byte shopPage;

    // Shop entries opened by the items of the shop menu
    private int[] statValues = {6, 50, 5, 4};

    /**
     * Only written to and read back from the save record here.
     */
    private byte selectedSlot;

    boolean inputReady;

    static {
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        // Font height is fixed after creation, so computing it once here serves every frame.
        lineHeight = smallFont.getHeight();
        // Start on state -4, the splash, with nothing remembered as the previous state.
        menuMode = -4;
        backCode = -4;
        materialType = -4;
        frameCount = 0;
        animTick = 0;
        repelSteps = 0;
        // Panel-sized dialog layout by default: 9 characters per row, 2 rows per page.
        linesPerColumn = 9;
        columnCount = 2;
        // Loading-screen tips; drawStatus picks one at random.
        messages = new String[]{
                "当医术等级高的时候，炼制道具会有额外奖励哦。",
                "在游戏过程中别放过任何一个宝箱，尤其是贵重的宝箱。"
        };
        charWidth2 = 15;
        flashTimer = 0;
        pricePercent = 100;
        extraText = "";
        mapIndex = 0;
        pendingMessageFlag = false;
        // Room for two save slots, though only slot 0 is read or written.
        saveSlotCount = 2;
        saveBuffers = new byte[2][];
        saveSlots = new byte[saveSlotCount][];
        confirmHeld = false;
    }

    /**
     * The canvas covers the whole display; the 176x220 layout assumed everywhere depends on it.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        // Registered before the engine is built, so code the engine constructor runs can reach the
        // canvas through instance.
        instance = this;
        game = new GameEngine();
    }

    /**
     * Every state change goes through here. Leaving the loader state 28 does not overwrite
     * backCode, so after 7 → 28 → 29 backCode still reads 7 rather than 28, and cancel keys that
     * use backCode skip the loader.
     */
    public static void setState(byte newState) {
        frameCount = 0;
        if (menuMode != 28) {
            backCode = menuMode;
        }
        menuMode = newState;
        confirmHeld = false;
        // A new screen starts with no pending confirm and with the upgrade panel at rank 1.
        level2 = 0;
    }

    /**
     * Scrolls text upward over a black screen with black top and bottom bars, 2 pixels per frame,
     * then returns to the map; the skip label sits in the bottom bar.
     */
    private static void drawCredits(int xOffset, int yOffset) {
        SpriteQueue.addRect((byte) 1, xOffset, yOffset, 176, 220, true, 20, 0, 0);
        SpriteQueue.addRect((byte) 1, xOffset, yOffset, 176, 30, true, 20, 0, 10);
        SpriteQueue.addRect((byte) 1, xOffset, yOffset + 220 - 30, 176, 30, true, 20, 0, 10);
        // The state ends once the last line has left the top: with n lines the run lasts (n*19 +
        // 240)/2 frames, 120 frames when there are no lines.
        int scrollEnd = (getTextLines((String) null, 11).length * 19 + 220 + 20) / 2;
        for (int k = 0; k < getTextLines((String) null, 11).length; k++) {
            // Each line starts 20 pixels below the screen and 19 pixels below the previous one,
            // moving up twice the frame count.
            SpriteQueue.addText((byte) 4, getTextLines((String) null, 11)[k], GameMap.cameraX + 88,
                    GameMap.cameraY + 220 + 20 + k * 19 - (frameCount << 1), 33, 16775337, 2);
        }
        if (++frameCount >= scrollEnd) {
            setState((byte) 7);
        }
        SpriteQueue.addText((byte) 4, "跳过", xOffset + 12, yOffset + 220 - 10 + lineHeight / 2, 36, 16777215, 20);
    }

    // lines of the scrolling story text, width characters each; the story text itself was lost (null: no lines)
    static String[] getTextLines(String text, int width) {
        // No text yields an empty array, so callers can loop and measure without a null check.
        if (text == null) {
            return new String[0];
        }
        return splitText(text, width);
    }

    /**
     * Draws the dialog background: a full-screen rectangle, or a 66-pixel strip whose bottom edge
     * is at yOffset, which callers pass as the screen bottom.
     */
    private static void drawPanel(int xOffset, int yOffset, int layer) {
        if (fullScreenDialog) {
            SpriteQueue.addRect((byte) 1, xOffset, yOffset, 176, 220, true, 36, 0, layer);
            return;
        }
        SpriteQueue.addRect((byte) 1, xOffset, yOffset - 66, GameMap.tileWidth, 66, true, 20, 809327, layer);
    }

    private static int getTextColor(char code) {
        switch (code) {
            case 'A':
                return 2621439;
            case 'B':
                return 16776960;
            case 'C':
                return 16758527;
            default:
                return 2621439;
        }
    }

    // splits the text into single characters; "#X" switches the colour code to X
    private static void splitText(String whole) {
        // Two passes: the first counts visible characters, the second fills them. Each '#' removes
        // two from the count because both the marker and the code letter after it are dropped. For
        // "ab#Bcd" the count is 6-2=4, giving a, b, c, d with colours A, A, B, B; a '#' must never
        // be the last character.
        int length = whole.length();
        int count = length;
        for (int ii = 0; ii < length; ii++) {
            if (whole.charAt(ii) == '#') {
                count -= 2;
            }
        }
        lines = new String[count];
        lineColors = new char[count];
        int l = 0;
        // Text starts in colour A until a marker changes it.
        char ch = 'A';
        for (int i1 = 0; i1 < length; i1++) {
            char ch1 = whole.charAt(i1);
            if (ch1 == '#') {
                ch = whole.charAt(++i1);
            } else {
                lines[l] = ch1 + "";
                lineColors[l] = ch;
                l++;
            }
        }
    }

    /**
     * Prepares a typewriter dialog. The flag picks state 21, which draws the battle view behind
     * the text, or state 10, which draws the map; the last flag picks the full-screen 9x9 layout
     * or the bottom panel's 9x2 layout.
     */
    public static void showDialog(int xOffset, int yOffset, String title, String content, boolean hasTitle,
                                  boolean useFill) {
        pageStart = 0;
        pageEnd = 0;
        caption = title;
        // A real title gets a colon appended; the placeholder "null" stays as it is so
        // drawDialogText can still detect it.
        if (!title.equals("null")) {
            caption = caption + "：";
        }
        splitText(content);
        setState(hasTitle ? (byte) 21 : (byte) 10);
        fullScreenDialog = useFill;
        textDone = false;
        if (fullScreenDialog) {
            linesPerColumn = 9;
            columnCount = 9;
            return;
        }
        linesPerColumn = 9;
        columnCount = 2;
    }

    /**
     * Draws the page from pageStart to pageEnd and reveals one more character per frame. A confirm
     * either finishes the page at once or turns it; a confirm on the last page closes the dialog
     * to state 19 or 7.
     */
    private static void drawDialogText(int xOffset, int yOffset, int layer) {
        int length = lines.length;
        textDone = false;
        // A confirm arrived since the last frame. Panel example with 25 characters: the first page
        // fills to 18; a confirm starts the next page at 18, which fills to 25; the next confirm
        // finds pageEnd at 25 = length and closes.
        if (pageChanged) {
            pageChanged = false;
            if (pageEnd >= length) {
                setState(GameEngine.paused ? (byte) 19 : (byte) 7);
                return;
            }
            // The page is not fully shown yet, so the confirm only completes it instead of
            // turning.
            if (pageEnd < pageStart + linesPerColumn * columnCount) {
                pageEnd = Math.min(pageStart + linesPerColumn * columnCount, length);
            } else {
                pageStart = pageEnd;
            }
        }
        // The panel is anchored at the screen bottom.
        drawPanel(xOffset, yOffset + 220, 5000);
        int textX = xOffset + (fullScreenDialog ? 10 : 6);
        int textY = yOffset + (fullScreenDialog ? 70 : 186 + lineHeight / 2);
        if (!caption.equals("null")) {
            if (fullScreenDialog) {
                SpriteQueue.addText((byte) 4, caption, textX, textY - 20, 36, 16777215, 5000 + 1);
            } else {
                SpriteQueue.addOutlinedText((byte) 4, caption, textX, textY - 20, 36, 3091200,
                        fullScreenDialog ? 16777104 : 16777215, 5000 + 1);
            }
        }
        int lineStart = pageStart;
        int row = 0;
        int lineEnd;
        // Draws the revealed characters linesPerColumn per row, rows 20 pixels apart; the do-while
        // keeps one pass even when nothing is revealed.
        do {
            lineEnd = Math.min(lineStart + linesPerColumn, pageEnd);
            for (int k = lineStart; k < lineEnd; k++) {
                // Default-coloured characters are white in the full-screen dialog and cyan in the
                // panel; coloured codes look the same in both.
                int color = lineColors[k] != 'A' ? getTextColor(lineColors[k])
                        : (fullScreenDialog ? 16777215 : getTextColor('A'));
                SpriteQueue.addText((byte) 4, lines[k], textX + (k - lineStart) * lineHeight, textY + row * 20, 36,
                        color, 5000);
            }
            lineStart = lineEnd;
            row++;
        } while (lineEnd < pageEnd);

        // reveal one more character per frame until the page is full
        if (pageEnd < Math.min(pageStart + linesPerColumn * columnCount, length)) {
            pageEnd++;
            return;
        }
        // Whole page visible: the confirm may now turn it even in the full-screen layout.
        textDone = true;
        if (fullScreenDialog) {
            // blinking "确认键继续" prompt
            int[] colors = {12303291, 14540253, 16777215, 14540253, 12303291, 10066329, 7829367, 10066329};
            SpriteQueue.addText((byte) 4, "确认键继续", xOffset + 88, yOffset + 220 - 20, 33,
                    colors[animTick % colors.length], 5000);
        }
    }

    /**
     * Draws a centred box sized to the menu rows, highlights the chosen row, and, unless the hint
     * is the placeholder "null", wraps the hint text in the bottom panel.
     */
    private static void drawMenuList(int xOffset, int yOffset, int layer) {
        // Box width fits 7 characters plus a 2-pixel border each side; height fits one row per
        // item.
        int listWidth = 7 * lineHeight + 4;
        int listHeight = menuItems.length * lineHeight + 4;
        int listX = xOffset + (176 - listWidth) / 2;
        int listY = yOffset + (220 - listHeight) / 2;

        SpriteQueue.addRect((byte) 1, listX, listY, listWidth, listHeight, true, 20, 4352884, 5000);
        // Highlight bar behind the row at index choice.
        SpriteQueue.addRect((byte) 1, listX + 2, listY + 2 + choice * lineHeight, listWidth - 4, lineHeight, true,
                20, 150095, 5000);
        for (int k = 0; k < menuItems.length; k++) {
            SpriteQueue.addText((byte) 4, menuItems[k], listX + listWidth / 2, listY + 2 + lineHeight / 2 + k * lineHeight,
                    33, k == choice ? 16760832 : 7208956, 5000);
        }
        if (!hintText.equals("null")) {
            drawPanel(xOffset, yOffset + 220, 5000);
            int textX = xOffset + 10;
            int textY = yOffset + 220 - 54 + lineHeight / 2;
            String text = hintText;
            int startIdx = 0;
            int lineIdx = 0;
            int endIdx;
            // Same wrapping as the dialog: rows of linesPerColumn characters, 22 pixels apart, at
            // least one row.
            do {
                endIdx = Math.min(startIdx + linesPerColumn, text.length());
                SpriteQueue.addText((byte) 4, text.substring(startIdx, endIdx), textX, textY + lineIdx * 22, 36,
                        16777104, 5000);
                startIdx = endIdx;
                lineIdx++;
            } while (endIdx < text.length());
        }
    }

    /**
     * Handles the start-up states: the two splash screens and the resource loader. Each draws
     * directly on the Graphics, not through the queue.
     */
    private void drawStage(Graphics graphics, int state) {
        switch (state) {
            case -4:
                clearScreen(graphics, 0);
                // The first splash stays for 20 frames, then a simulated key 48 runs the key
                // handler, which moves to state -3 and unloads the splash image.
                if (++frameCount < 20) {
                    graphics.drawImage(SpriteQueue.getImage(0xfd), 88, 110, 3);
                    return;
                }
                keyPressed(48);
                return;

            // The second splash stays 30 frames before the same simulated key moves on.
            case -3:
                if (++frameCount < 30) {
                    clearScreen(graphics, 0);
                    graphics.drawImage(SpriteQueue.getImage(0x27), 88, 110, 3);
                    return;
                }
                keyPressed(48);
                return;

            case -1:
                // One loading step per frame, chosen before frameCount is incremented: step k runs
                // on the frame where frameCount equals k. The order matters: talents are loaded
                // before initParty and freed right after it.
                switch (frameCount) {
                    case 1:
                        game.loadEquipment();
                        break;
                    case 2:
                        game.loadRawStrings();
                        break;
                    case 3:
                        game.loadTalents();
                        break;
                    case 4:
                        game.loadItems();
                        break;
                    case 5:
                        game.loadSkills();
                        break;
                    case 6:
                        game.initParty();
                        break;
                    case 7:
                        GameEngine.talents = null;
                        break;
                    case 8:
                        inputHandler = new PlayerData(game);
                        break;
                    // Opens the store, and on first start seeds it with two empty 4-byte records
                    // and the smsData record, so in a fresh store they get record ids 1, 2 and 3,
                    // the ids the save and load code read.
                    case 9:
                        openStore();
                        try {
                            if (recordStore.getNumRecords() < 1) {
                                byte emptyRecord[] = new byte[4];
                                recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                                recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                                recordStore.addRecord(PlayerData.smsData, 0, PlayerData.smsData.length);
                            }
                            recordStore.closeRecordStore();
                        } catch (Exception exception) {
                        }
                        break;
                    // Reads only the save header (loadState with false), then copies record 3 into
                    // PlayerData.smsData; if that record is missing it is added from the current
                    // array.
                    case 10:
                        loadState(0, false);
                        openStore();
                        try {
                            DataInputStream stream;
                            (stream = new DataInputStream(
                                    new ByteArrayInputStream(recordStore.getRecord(3)))).read(PlayerData.smsData);
                            stream.close();
                        } catch (InvalidRecordIDException missingRecord) {
                            try {
                                recordStore.addRecord(PlayerData.smsData, 0, PlayerData.smsData.length);
                            } catch (RecordStoreException addError) {
                                System.out.println("readSmsDB addRecord error!");
                            }
                        } catch (Exception exception) {
                        } finally {
                            closeStore();
                        }
                        break;
                    default:
                        break;
                }
                // Progress runs 5% per frame; after frame 20 the title screen takes over. On the
                // frame step 9 runs, frameCount becomes 10 and 50% is shown.
                if (++frameCount <= 20) {
                    clearScreen(graphics, 0);
                    SpriteQueue.addText((byte) 4, "加载中", 88, 110, 33, 0xffffff, 10);
                    SpriteQueue.addText((byte) 4, frameCount * 100 / 20 + "%", 88, 160, 33, 0xffffff, 10);
                    return;
                }
                setState((byte) 2);
                break;

            default:
                break;
        }
    }

    /**
     * Shows the credits text six lines per page with page arrows; the key handler of state 6 turns
     * pages.
     */
    private void drawAbout(int xOffset, int yOffset) {
        String aboutText[] =
                {"开发商：", "示例软件", "开发有限公司", "发行商:示例发行", "客服电话:", "000-00000000", "10000000000", "客服邮箱:",
                        "service@", "mail.example"};
        GameEngine.drawCaption(0, 0);
        fillScreen(xOffset, yOffset, 1);
        SpriteQueue.addText((byte) 4, "关于", xOffset + 88, yOffset + 10 + 16, 33, 13172735, 1);
        itemsPerPage = 6;
        // Page count rounds up: 10 lines over 6 per page gives (10-1)/6+1 = 2.
        maxLevel = (aboutText.length - 1) / itemsPerPage + 1;
        // Keeps the page index inside 0 to maxLevel-1: -1 becomes (-1+2)%2 = 1 with two pages.
        frameCount = frameCount < maxLevel && frameCount >= 0 ? frameCount
                : (frameCount + maxLevel) % maxLevel;
        int startIdx = frameCount * itemsPerPage;
        for (int i1 = 0; i1 < itemsPerPage && startIdx + i1 < aboutText.length; i1++) {
            SpriteQueue.addText((byte) 4, aboutText[startIdx + i1], xOffset + 18, GameMap.cameraY + 75 + i1 * 19, 36,
                    13172735, 9000);
        }

        // Each arrow is shown only when a page exists in its direction, blinking every third
        // frame.
        if (frameCount != 0) {
            SpriteQueue.addText((byte) 4, "<<", GameMap.cameraX + 88 - 4, GameMap.cameraY + 220 - 4, 40,
                    animTick % 3 == 0 ? 16777215 : 16711680, 9000);
        }
        if (frameCount != maxLevel - 1) {
            SpriteQueue.addText((byte) 4, ">>", GameMap.cameraX + 88 + 4, GameMap.cameraY + 220 - 4, 36,
                    animTick % 3 == 0 ? 16777215 : 16711680, 9000);
        }

        drawButtons(-1, 1, false);
    }

    /**
     * Shows the story and control help six lines per page, coloured per line through
     * helpColorIndex.
     */
    private void drawHelp(int xOffset, int yOffset) {
        String helpText[] =
                {"[故事背景]", "   天宝年间，安史之", "乱爆发，大唐陷入合久",
                        "必分的混乱局面…乱世", "之中出英雄，善良的水", "乡少年骆云天，机缘巧",
                        "合下，救下了暮春堂女", "弟子段芸，从此平淡的", "人生开始得到转变…陷",
                        "阱？背叛？历经险阻才", "发现一切的密谋都只为", "了一个虚无缥缈的月境",
                        "传说。月境，难道达到", "月境，就真能实现梦想", "吗？还是那只是月境之", "神带领人们共同毁灭的",
                        "祭场？", "", "[操作介绍]", "方向上键（数字2键）：",
                        "-控制角色或光标上移", "方向下键（数字8键）：",
                        "-控制角色或光标下移", "方向左键（数字4键）：",
                        "-控制角色或光标左移", "方向右键（数字6键）：",
                        "-控制角色或光标右移", "确定键（数字5键）：",
                        "-角色对话或确定选择", "左软键：",
                        "-角色属性菜单", "右软键：",
                        "-返回或取消选择", "战斗中0号键：",
                        "-自动战斗快捷键"};
        GameEngine.drawCaption(0, 0);
        fillScreen(xOffset, yOffset, 1);
        itemsPerPage = 6;
        // 35 lines over 6 per page gives (35-1)/6+1 = 6 pages.
        maxLevel = (helpText.length - 1) / itemsPerPage + 1;
        frameCount = frameCount < maxLevel && frameCount >= 0 ? frameCount
                : (frameCount + maxLevel) % maxLevel;
        int startIdx = frameCount * itemsPerPage;

        SpriteQueue.addText((byte) 4, "帮助", xOffset + 88, yOffset + 10 + 16, 33, 13172735, 1);

        for (int i1 = 0; i1 < itemsPerPage && startIdx + i1 < helpText.length; i1++) {
            // The colour index uses the absolute line number, page times 6 plus row, so the colour
            // follows the line across pages.
            int textColor = new int[]{13172735, 15566945, 7208956}[helpColorIndex[i1
                    + frameCount * itemsPerPage]];
            SpriteQueue.addText((byte) 4, helpText[startIdx + i1], xOffset + 8, GameMap.cameraY + 50 + 22 + i1 * 19, 36,
                    textColor, 1);
        }

        if (frameCount != 0) {
            SpriteQueue.addText((byte) 4, "<<", GameMap.cameraX + 88 - 4, GameMap.cameraY + 220 - 2, 40,
                    animTick % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (frameCount != maxLevel - 1) {
            SpriteQueue.addText((byte) 4, ">>", GameMap.cameraX + 88 + 4, GameMap.cameraY + 220 - 2, 36,
                    animTick % 3 == 0 ? 16777215 : 16711680, 9100);
        }

        drawButtons(-1, 1, false);
    }

    /**
     * Draws one promo page chosen by frameCount, with a timer bar and page arrows; it turns the
     * page by itself on a timer.
     */
    private void drawPage(final Graphics g, final int x, final int y) {
        clearScreen(g, 0);
        SpriteQueue.addImage(this.iconIds[GameCanvas.frameCount], x, y + 30, 20, (byte) 0, 1);
        SpriteQueue.addText((byte) 4, this.pageTitles[GameCanvas.frameCount], x + 88, y + 90, 17, 16777215, 1);
        // Taglines are cut every 10 characters, rows 20 pixels apart.
        final String[] parts = splitText(this.taglines[GameCanvas.frameCount], 10);
        for (int n = 0; n < parts.length; ++n) {
            SpriteQueue.addText((byte) 4, parts[n], x + 88, y + 110 + n * 20, 17, 16777215, 1);
        }
        SpriteQueue.addText((byte) 4, "免费下载(不含通信费)", x + 88, y + 150, 17, 16777215, 1);
        // Timer bar grows 2 pixels per frame, up to 102 pixels before the page turns.
        SpriteQueue.addRect((byte) 1, x + 38, y + 258, this.pageTimer << 1, 3, true, 20, 16711680, 1);
        if (GameCanvas.frameCount != this.pageTitles.length - 1) {
            SpriteQueue.addText((byte) 4, ">>", x + 176 - 20, y, 17, 16777215, 1);
        }
        if (GameCanvas.frameCount != 0) {
            SpriteQueue.addText((byte) 4, "<<", x + 20, y, 17, 16777215, 1);
        }
        // advance to the next page after 50 frames, wrapping around
        if (++this.pageTimer > 50) {
            // The page turns when the timer passes 50, after 51 frames, and the last page wraps to
            // the first.
            this.pageTimer = 0;
            GameCanvas.frameCount = ((GameCanvas.frameCount == this.pageTitles.length - 1) ? 0 : (GameCanvas.frameCount + 1));
        }
        drawFooterLabels("免费下载", "返回菜单");
    }

    /**
     * Loading screen of state 1. When the engine reports the phase sequence done, it switches to
     * the wipe state and centres the camera on the player or tower; otherwise it draws the tip and
     * a progress bar.
     */
    private void drawStatus() {
        if (this.game.stepPhase()) {
            setState((byte) 13);
            // Map 80 centres on the selected tower instead of the current character.
            if (GameEngine.screen.mapId == 80) {
                GameMap.cameraX = GameEngine.screen.clampCameraX(GameMap.towerTable[GameMap.selectedTower][0]);
                GameMap.cameraY = GameEngine.screen.clampCameraY(GameMap.towerTable[GameMap.selectedTower][1]);
            }
            else {
                GameMap.cameraX = GameEngine.screen.clampCameraX(GameEngine.npcs[GameEngine.currentNpc].posX + 8);
                GameMap.cameraY = GameEngine.screen.clampCameraY(GameEngine.npcs[GameEngine.currentNpc].posY - 8);
            }
            return;
        }
        GameMap.resetCamera(0, 0);
        // Phase 1 picks a new tip; later phases draw the tip picked then.
        if (this.game.phase == 1) {
            this.currentText = GameCanvas.messages[GameEngine.randomInt(GameCanvas.messages.length - 1)];
        }
        else {
            final String[] parts = splitText(this.currentText, 11);
            for (int n = 0; n < parts.length; ++n) {
                SpriteQueue.addText((byte) 4, parts[n], 88, 30 + n * 20, 33, 16775337, 3);
            }
        }
        // Bar width is phase*120/40, so phase 20 gives 60 pixels and phase 40 the full 120.
        SpriteQueue.addRect((byte) 1, 28, 152, this.game.phase * 120 / 40, 2, true, 20, 65280, 3);
    }

    // Draws one step of the strip wipe; returns true once the wipe is finished.
    static boolean playWipe() {
        // 176/15+1 = 12 strips cover the screen width. Strip s stays fully black until the step
        // counter reaches s, then narrows by 3 pixels and shifts right by 3 each step, so the wipe
        // opens from left to right.
        final byte stripCount = (byte)(176 / GameCanvas.charWidth2 + 1);
        // Runs for steps 0 to 12+5 = 17; the extra steps let the last strips finish narrowing.
        if (GameCanvas.spacing <= stripCount + GameCanvas.charWidth2 / 3) {
            for (int spacer = 0; spacer < stripCount; ++spacer) {
                // Strip 2 at step 4 is 12-(4-2)*3 = 6 pixels wide, starting 6 pixels right of its
                // slot.
                if (GameCanvas.spacing >= spacer) {
                    SpriteQueue.addRect((byte) 1, GameMap.cameraX + 3 * (GameCanvas.spacing - spacer) + spacer * GameCanvas.charWidth2, GameMap.cameraY, Math.max(0, 12 - (GameCanvas.spacing - spacer) * 3), 220, true, 20, 0, 9999);
                }
                else {
                    SpriteQueue.addRect((byte) 1, GameMap.cameraX + spacer * GameCanvas.charWidth2, GameMap.cameraY, GameCanvas.charWidth2, 220, true, 20, 0, 9999);
                }
            }
            ++GameCanvas.spacing;
            return false;
        }
        // Resetting the step lets the next wipe start from the beginning; the engine's refresh
        // request is cleared at the same time.
        GameCanvas.spacing = 0;
        GameEngine.refreshRequested = false;
        return true;
    }

    /**
     * Closes the screen with growing black squares over 9 frames, then, with the screen black,
     * chooses the next state.
     */
    private void drawTransition() {
        // Squares are frameCount*4 pixels, centred in 30-pixel cells; at frame 8 they are 32
        // pixels and cover their cells.
        if (GameCanvas.frameCount <= 8) {
            final int cellSize = GameCanvas.charWidth2 << 1;
            for (int row = 0; row < 220 / cellSize + 1; ++row) {
                for (int col = 0; col < 176 / cellSize + 1; ++col) {
                    SpriteQueue.addRect((byte) 1, GameMap.cameraX + col * cellSize + cellSize / 2 - (GameCanvas.frameCount << 1), GameMap.cameraY + row * cellSize + cellSize / 2 - (GameCanvas.frameCount << 1), GameCanvas.frameCount << 2, GameCanvas.frameCount << 2, true, 20, 0, 9999);
                }
            }
        }
        else {
            // Black from frame 9 on. Order of checks: an exit request goes to state 16, a battle
            // (engine paused) goes to 23 or to the game-over state 8, otherwise to the loading
            // screen 1.
            SpriteQueue.addRect((byte) 1, GameMap.cameraX, GameMap.cameraY, 176, 220, true, 20, 0, 9999);
            if (GameEngine.exitRequested) {
                setState((byte) 16);
            }
            else if (GameEngine.paused) {
                // A locked battle refreshes the party units before loading back.
                if (BattleScene.battleLocked) {
                    GameEngine.refreshUnits(GameEngine.partySlots);
                    setState((byte) 23);
                }
                else if (this.game.actionController.isBusy()) {
                    setState((byte) 8);
                }
                else {
                    setState((byte) 23);
                }
            }
            else {
                setState((byte) 1);
            }
        }
        ++GameCanvas.frameCount;
    }

    /**
     * Shows the closing lines for 30 frames, then returns to the title through state 18.
     */
    private void drawCredits() {
        GameMap.resetCamera(0, 0);
        this.refresh();
        final String[] creditLines = { "辛苦了", "敬请期待下一部", "感谢使用！" };
        for (int n = 0; n < creditLines.length; ++n) {
            SpriteQueue.addText((byte) 4, creditLines[n], 88, 80 + n * 20, 33, 16777215, 20);
        }
        if (++GameCanvas.frameCount < 30) {
            return;
        }
        setState((byte) 18);
    }

    // Spreads the loading work over several frames while drawing a progress bar.
    private void runLoadingStep() {
        // Frame 1 frees every image and tile and the effect list before anything is reloaded.
        if (GameCanvas.frameCount == 1) {
            SpriteQueue.unloadImagesExcept(new int[0]);
            SpriteQueue.unloadTilesExcept(new int[0]);
            EffectTable.effects.removeAllElements();
            System.gc();
        }
        // Frame 3 drops the battle tables and resets the engine flags for normal play; the sprite
        // queue is reset after the collection.
        if (GameCanvas.frameCount == 3) {
            GameEngine.skills = null;
            this.game.actionController.reset();
            GameTables.sheetA = null;
            GameTables.sheetB = null;
            GameTables.sheetC = null;
            GameEngine.paused = false;
            GameEngine.npcsFrozen = false;
            GameEngine.running = true;
            GameTables.layerC = null;
            GameTables.layerD = null;
            GameTables.scriptTable = null;
            GameTables.fighterStats = null;
            GameTables.fighterSkills = null;
            System.gc();
            SpriteQueue.reset(150);
        }
        // Talents load on frame 4 so updatePartyMembers can use them on frame 5; frame 6 frees
        // them again.
        if (GameCanvas.frameCount == 4) {
            this.game.loadTalents();
        }
        if (GameCanvas.frameCount == 5) {
            GameEngine.updatePartyMembers();
        }
        if (GameCanvas.frameCount == 6) {
            GameEngine.talents = null;
        }
        // Frame 10 centres the camera on the current character.
        if (GameCanvas.frameCount == 10) {
            GameEngine.paused = false;
            GameMap.cameraX = GameEngine.screen.clampCameraX(GameEngine.npcs[GameEngine.currentNpc].posX + 8);
            GameMap.cameraY = GameEngine.screen.clampCameraY(GameEngine.npcs[GameEngine.currentNpc].posY - 8);
        }
        if (GameCanvas.frameCount == 12) {
            // Scene maps load on frame 12, before the screen data on frame 13.
            this.game.loadSceneMaps();
        }
        if (GameCanvas.frameCount == 13) {
            GameEngine.screen.load();
        }
        if (GameCanvas.frameCount == 15) {
            this.game.loadRoomSprites();
            // Any party member left at 0 hp or less returns with 1 hp.
            for (int n = 0; n < GameEngine.party.length; ++n) {
                if (GameEngine.party[n].hp <= 0) {
                    GameEngine.party[n].hp = 1;
                }
            }
        }
        if (GameCanvas.frameCount == 16) {
            this.game.loadRawStrings();
        }
        // The bar grows 9 pixels per frame, 180 pixels at frame 20; frame 21 starts the wipe state
        // 13.
        if (GameCanvas.frameCount <= 20) {
            SpriteQueue.addText((byte) 4, "加载中", GameMap.cameraX + 88, GameMap.cameraY + 110, 33, 16777215, 10);
            SpriteQueue.addRect((byte) 1, GameMap.cameraX, GameMap.cameraY + 220 - 30, 9 * GameCanvas.frameCount, 2, true, 36, 903181, 10);
        }
        else {
            setState((byte) 13);
        }
        ++GameCanvas.frameCount;
    }

    /**
     * Paints black straight onto the Graphics. Queued drawing is rendered later in paint, so this
     * must run before anything is queued for the frame.
     */
    private static void clearScreen(final Graphics graphics, final int layer) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
    }

    public final void refresh() {
        GameEngine.drawCaption(0, 0);
    }

    /**
     * Queues the two soft-key buttons at the bottom corners. The left button's source rectangle is
     * chosen by its argument, -1 omitting it; the right button always uses rectangle 1.
     */
    public static void drawButtons(final int leftButton, final int rightButton, final boolean pressed) {
        final byte[][] buttonRects = { { 0, 0, 37, 19 }, { 37, 0, 37, 19 } };
        final int[][] buttonPositions = { { 0, 220, 139, 220 }, { 0, 212, 139, 212 } };
        if (leftButton != -1) {
            SpriteQueue.addTiledImage(256, GameMap.cameraX + buttonPositions[0][0], GameMap.cameraY + buttonPositions[0][1], buttonRects[leftButton], 36, (byte) 0, 9999);
        }
        SpriteQueue.addTiledImage(256, GameMap.cameraX + buttonPositions[0][2], GameMap.cameraY + buttonPositions[0][3], buttonRects[1], 36, (byte) 0, 9999);
    }

    /**
     * Queues the label of menu tab tab; valid values are 0 to 8.
     */
    private static void drawTab(final int x, final int y, final int tab, final int layer) {
        SpriteQueue.addText((byte) 4, new String[]{"状态", "背包", "装备", "法术", "炼制", "存档", "系统", "任务", "商店"}[tab], x, y, 20, 16777215, layer);
    }

    /**
     * Nine-slice frame: a fill inset by 3 pixels, edge tiles along each side and a corner tile
     * drawn with transforms 0 to 3.
     */
    public static void drawFrame(final short style, final byte[][] rects, final int x, final int y, final int width, final int height, final int color, final int layer) {
        SpriteQueue.addRect((byte) 1, x + 3, y + 3, width - 6, height - 6, true, 20, color, layer);
        // Edge tiles between the corners: width/16 - 2, plus one when the width is not a multiple
        // of 16. Width 172 gives 10-2 = 8, then 9 because 172%16 = 12, covering the gap up to the
        // right corner.
        byte columns = (byte)(width / rects[0][2] - 2);
        byte rows = (byte)(height / rects[0][3] - 2);
        if (width % rects[0][2] != 0) {
            ++columns;
        }
        if (height % rects[0][3] != 0) {
            ++rows;
        }
        // Top and bottom edges use source rectangle 1, the bottom one with transform 2.
        for (int i = 0; i < columns; ++i) {
            SpriteQueue.addTiledImage(257, x + rects[0][2] + i * rects[0][2], y, rects[1], 20, (byte) 0, layer);
            SpriteQueue.addTiledImage(257, x + rects[0][2] + i * rects[0][2], y + height - rects[0][3], rects[1], 20, (byte) 2, layer);
        }
        // Left and right edges use source rectangle 6, the right one with transform 1.
        for (int j = 0; j < rows; ++j) {
            SpriteQueue.addTiledImage(257, x, y + rects[0][3] + j * rects[0][3], rects[6], 20, (byte) 0, layer);
            SpriteQueue.addTiledImage(257, x + width - rects[0][2], y + rects[0][3] + j * rects[0][3], rects[6], 20, (byte) 1, layer);
        }
        SpriteQueue.addTiledImage(257, x, y, rects[0], 20, (byte) 0, layer);
        SpriteQueue.addTiledImage(257, x + width - rects[0][2], y, rects[0], 20, (byte) 1, layer);
        SpriteQueue.addTiledImage(257, x, y + height - rects[0][3], rects[0], 20, (byte) 2, layer);
        SpriteQueue.addTiledImage(257, x + width - rects[0][2], y + height - rects[0][3], rects[0], 20, (byte) 3, layer);
    }

    /**
     * Draws a single divider line: a run of tiles between two end caps, horizontal or vertical.
     */
    private void drawEdgeFrame(final int x, final int y, final int length, final boolean vertical, final int layer) {
        // Number of middle tiles is length/16 - 2; the check below tests that number itself
        // against the tile size, so for length 172 it goes from 8 to 9.
        byte tiles = (byte)(length / this.frameRects[0][2] - 2);
        // Vertical dividers use caps from rectangle 2 and middle tiles from 3; horizontal ones use
        // 4 and 5.
        if (vertical) {
            if (tiles % this.frameRects[0][3] != 0) {
                ++tiles;
            }
            for (int i = 0; i < tiles; ++i) {
                SpriteQueue.addTiledImage(257, x, y + this.frameRects[0][3] + i * this.frameRects[0][3], this.frameRects[3], 20, (byte) 0, layer);
            }
            SpriteQueue.addTiledImage(257, x, y, this.frameRects[2], 20, (byte) 0, layer);
            SpriteQueue.addTiledImage(257, x, y + length - this.frameRects[0][3], this.frameRects[2], 20, (byte) 2, layer);
        }
        else {
            if (tiles % this.frameRects[0][2] != 0) {
                ++tiles;
            }
            for (int j = 0; j < tiles; ++j) {
                SpriteQueue.addTiledImage(257, x + this.frameRects[0][2] + j * this.frameRects[0][2], y, this.frameRects[5], 20, (byte) 0, layer);
            }
            SpriteQueue.addTiledImage(257, x, y, this.frameRects[4], 20, (byte) 0, layer);
            SpriteQueue.addTiledImage(257, x + length - this.frameRects[0][2], y, this.frameRects[4], 20, (byte) 1, layer);
        }
    }

    /**
     * Only directions 3 and 1 draw anything; the arrow bobs one pixel outward on 2 of every 4
     * frames, and direction 1 uses transform 1 of the same image region.
     */
    private static void drawSideArrow(final int x, final int y, final int direction, final int layer) {
        if (direction == 3 || direction == 1) {
            SpriteQueue.addImageRegion(255, x + ((GameCanvas.animTick % 4 < 2) ? ((direction == 3) ? -1 : 1) : 0), y + 16, 0, 0, 19, 16, 36, (direction == 3) ? ((byte) 0) : ((byte) 1), layer);
        }
    }

    /**
     * Queues count rounded bars, each gap pixels below the previous; many screens use it for list
     * rows and highlights.
     */
    public static void drawSpriteRow(final int count, final int x, final int y, final int width, final int height, final int gap, final int color, final int layer) {
        for (int n = 0; n < count; ++n) {
            SpriteQueue.addRoundRect((byte) 0, x, y + gap * n, width, height, 2, 2, true, 20, color, layer);
        }
    }

    /**
     * Fills detailLines for the selected thing. kind 0: equipment description and bonus, plus a
     * highlighted enchant line when linkedIndex is not -1. kind 1: item effect. kind 2: a material
     * category line. kind 3: a fixed description indexed by index.
     */
    public final void setDetailText(final byte linkedIndex, final byte index, final byte kind) {
        final String[] array = { "解毒上佳药引", "清热解毒上佳药材", "配制炸药的必须品", "配制炸药的必须品", "配制炸药的必须品", "神奇的丹药", "医书", "医书", "医书", "提神醒脑之良药", "神兽岩蛇身上的鳞片", "配制月境秘药的必须品", "持者可以自由进出京都雅园", "罗隐赠送给云雀的第一把琵琶", "罕见的翡翠", "叶宽芎", "镇定安神，用于焦虑症者", "乌鱼为主的滋补汤" };
        // Callers pass the stack count as linkedIndex for the other kinds, so an empty stack shows
        // no description.
        if (kind != 0 && linkedIndex == 0) {
            return;
        }
        // An empty equipment slot (-1) shows no description.
        if (kind == 0 && index == -1) {
            return;
        }
        switch (kind) {
            case 0: {
                final String equipmentText = GameEngine.describeEquipment(index);
                final String bonusText = GameEngine.describeBonus(GameEngine.equipments[index].bonusType, GameEngine.equipments[index].bonusValue);
                // Equipment entries keep the enchant item id in linkedIndex; its bonus is worded
                // through that item's width and height fields.
                final String linkText = (linkedIndex == -1) ? null : GameEngine.describeBonus(GameEngine.items[linkedIndex].width, GameEngine.items[linkedIndex].height);
                this.hasLink = (linkedIndex != -1);
                final byte textWidth = 9;
                // Joins description and bonus with a comma when both exist; at least one of them
                // must be non-null for the length below.
                final String combined = (equipmentText != null) ? ((bonusText == null) ? equipmentText : (String.valueOf(equipmentText) + ',' + bonusText)) : ((bonusText == null) ? null : bonusText);
                // Rows of 9 characters, rounded up: 20 characters give 3 rows of 9, 9 and 2.
                final byte lineCount = (byte)(combined.length() / textWidth + ((combined.length() % textWidth == 0) ? 0 : 1));
                final String[] detailLines = new String[lineCount + ((linkText == null) ? 0 : 1)];
                for (int i = 0; i < lineCount; ++i) {
                    detailLines[i] = combined.substring(i * textWidth, Math.min(i * textWidth + textWidth, combined.length()));
                }
                // The enchant line goes last, the position that hasLink highlights.
                if (linkText != null) {
                    detailLines[lineCount] = linkText;
                }
                this.detailLines = detailLines;
                return;
            }
            case 1: {
                this.detailLines = splitText(this.game.describeItemEffect(GameEngine.items[index]), 9);
                return;
            }
            // Material ids up to 5 get the herb category text, higher ids the fish text.
            case 2: {
                this.detailLines = splitText(String.valueOf((index <= 5) ? "草药类" : "鱼类") + ",用于炼制", 9);
                return;
            }
            case 3: {
                this.detailLines = splitText(array[index], 9);
                return;
            }
            default: {
                return;
            }
        }
    }

    // Cuts the text into consecutive pieces of at most chunkLength characters.
    public static String[] splitText(final String s, final int chunkLength) {
        // Piece count is the length divided by chunkLength, rounded up: "abcdefghij" with 9 gives
        // 2 pieces, "abcdefghi" and "j"; an empty string gives none. The count is kept in a byte,
        // so it must stay below 128 pieces.
        final byte length = (byte)(s.length() / chunkLength + (((s.length() % chunkLength == 0) ? 0 : 1)));
        final String[] array = new String[length];
        for (int i = 0; i < length; ++i) {
            array[i] = s.substring(i * chunkLength, Math.min(i * chunkLength + chunkLength, s.length()));
        }
        return array;
    }

    /**
     * Draws a 6-pixel scroll track with a 9-pixel thumb and end caps from image 275. The thumb
     * position is computed in tenths of a pixel to keep precision.
     */
    public static void drawSlider(final int x, final int y, final int index, final int count, final int width, final int height, final int layer) {
        int step = 0;
        if (count != 1) {
            // Example: height 70 and 5 entries give step (70-8)*10/4 = 155; entry 2 then sits at
            // min(56, 155*2/10) = 31.
            step = (height - 8) * 10 / (count - 1);
        }
        int thumbOffset = 0;
        // The last entry pins the thumb to height-13, 57 for height 70, so it reaches the bottom
        // despite rounding; a single entry keeps it at the top.
        if (index == count - 1) {
            thumbOffset = height - 13;
            if (count == 1) {
                thumbOffset = 0;
            }
        }
        else {
            thumbOffset = Math.min(height - 14, step * index / 10);
        }
        SpriteQueue.addRect((byte) 1, x, y, 6, height, true, 20, 13118, layer);
        SpriteQueue.addRect((byte) 1, x + 1, y + 2 + thumbOffset, 4, 9, true, 20, 5081242, layer);
        SpriteQueue.addImage(275, x, y - 1, 36, (byte) 0, layer);
        SpriteQueue.addImage(275, x, y + height + 1, 20, (byte) 2, layer);
    }

    /**
     * Draws the selected record's text in state 30 directly on the Graphics, 9 characters per row
     * inside a clip, and scrolls it upward when it is taller than four rows.
     */
    private void drawScrollingText(final Graphics graphics) {
        String[] parts = null;
        // Tab 0 reads the description column of textA for the selected row and is skipped while
        // lastKey is -1 (empty list); tab 1 reads textB through the learned skill id.
        if (this.listMode == 0) {
            if (GameCanvas.lastKey == -1) {
                return;
            }
            parts = splitText(GameTables.textA[this.selectedIndex][1], 9);
        }
        else if (this.listMode == 1) {
            if (GameEngine.learnedSkills.isEmpty()) {
                return;
            }
            final byte skillId = ((Integer) GameEngine.learnedSkills.elementAt(this.selectedIndex)).byteValue();
            parts = splitText(GameTables.textB[skillId][1], 9);
        }
        // The 9-character pieces are joined back into the whole text, so the template expansion
        // sees the full string.
        final StringBuffer sb = new StringBuffer();
        for (int n = 0; n < parts.length; ++n) {
            sb.append(parts[n]);
        }
        // Expanding the template and parsing the colour markers fills the shared lines and
        // lineColors arrays, the same arrays the dialog uses.
        splitText(EventScript.expandTemplate(sb.toString()));
        // Text height counts rows of 9 characters, rounded up.
        final int textHeight = GameCanvas.lineHeight * (GameCanvas.lines.length / 9 + ((GameCanvas.lines.length % 9 == 0) ? 0 : 1));
        // The clip keeps scrolled rows inside the description area.
        graphics.setClip(10, 90, 158, 80);
        for (int i = 0; i < GameCanvas.lines.length; ++i) {
            graphics.setColor(getTextColor(GameCanvas.lineColors[i]));
            // Character i goes to column i%9 and row i/9, shifted up by the scroll offset.
            graphics.drawString(GameCanvas.lines[i], 10 + i % 9 * GameCanvas.lineHeight, 90 + GameCanvas.lineHeight / 2 + i / 9 * GameCanvas.lineHeight - this.lineIndex, 20);
        }
        // scroll slowly when the text is taller than four lines, restarting at the end
        if (textHeight > 4 * GameCanvas.lineHeight && ++this.charIndex > 10 && ++this.lineIndex > textHeight) {
            this.lineIndex = 0;
            this.charIndex = 0;
        }
    }

    /**
     * Queues the full-screen menu background at the given layer.
     */
    static void fillScreen(final int x, final int y, final int layer) {
        SpriteQueue.addRect((byte) 1, x, y, 176, 220, true, 20, 2636612, layer);
    }

    /**
     * Queues hp, mp and experience bars 17 pixels apart with their current and maximum numbers on
     * either side of a slash glyph.
     */
    private static void drawStatBars(final Unit unit, final int x, final int y, final int layer) {
        for (int i = 0; i < 3; ++i) {
            SpriteQueue.addImageRegion(266, x, y + i * 17, 0, i * 13, 64, 13, 20, (byte) 0, layer);
            SpriteQueue.addImageRegion(267, x + 28, y - 2 + i * 17, 60, 0, 6, 7, 20, (byte) 0, layer + 1);
        }
        // Fill width is value*50/max; hp 30 of 120 gives 12 pixels. hp is drawn at least 1 pixel
        // wide even at 0; mp and experience show nothing at 0. The maximums must be non-zero.
        SpriteQueue.addImageRegion(266, x + 7, y + 3, 0, 39, Math.max(1, unit.hp * 50 / unit.maxHp), 7, 20, (byte) 0, layer);
        SpriteQueue.addImageRegion(266, x + 7, y + 3 + 17, 0, 46, (unit.mp == 0) ? 0 : Math.max(1, unit.mp * 50 / unit.maxMp), 7, 20, (byte) 0, layer);
        SpriteQueue.addImageRegion(266, x + 7, y + 3 + 17 + 17, 0, 53, (unit.exp == 0) ? 0 : Math.max(1, unit.exp * 50 / unit.maxExp), 7, 20, (byte) 0, layer);
        // Current values are drawn with one drawNumber alignment mode and maximums with another,
        // on the two sides of the slash.
        SpriteQueue.drawNumber(unit.hp, 267, 0, x + 23, y - 2 + 7, 6, 7, -1, 1, layer);
        SpriteQueue.drawNumber(unit.maxHp, 267, 0, x + 23 + 10, y - 2 + 7, 6, 7, -1, 3, layer);
        SpriteQueue.drawNumber(unit.mp, 267, 0, x + 23, y - 2 + 7 + 17, 6, 7, -1, 1, layer);
        SpriteQueue.drawNumber(unit.maxMp, 267, 0, x + 23 + 10, y - 2 + 7 + 17, 6, 7, -1, 3, layer);
        SpriteQueue.drawNumber(unit.exp, 267, 0, x + 23, y - 2 + 7 + 17 + 17, 6, 7, -1, 1, layer);
        SpriteQueue.drawNumber(unit.maxExp, 267, 0, x + 23 + 10, y - 2 + 7 + 17 + 17, 6, 7, -1, 3, layer);
    }

    /**
     * Queues the energy bar and its numbers, offset 46 pixels right of x.
     */
    private void drawVitalBars(final int x, final int y, final Unit unit, final int layer) {
        drawProgressBar(x, y, unit.energy, unit.maxEnergy, layer);
        SpriteQueue.drawNumber(unit.energy, 267, 0, x + 46 + 23, y - 2 + 7, 6, 7, -1, 1, layer);
        SpriteQueue.addImageRegion(267, x + 46 + 28, y - 2, 60, 0, 6, 7, 20, (byte) 0, layer + 1);
        SpriteQueue.drawNumber(unit.maxEnergy, 267, 0, x + 46 + 23 + 10, y - 2 + 7, 6, 7, -1, 3, layer);
    }

    /**
     * Queues a green bar value*140/maxValue wide; the save progress at frame 15 of 30 gives 70
     * pixels. maxValue must be non-zero.
     */
    public static void drawProgressBar(final int x, final int y, final int value, final int maxValue, final int layer) {
        SpriteQueue.addRect((byte) 1, x + 7, y + 3, value * 140 / maxValue, 7, true, 20, 65280, layer);
    }

    /**
     * Queues the five stats 32 pixels apart, in the same columns drawStatIcons uses.
     */
    private static void drawStatValues(final int x, final int y, final Unit unit, final int layer) {
        SpriteQueue.drawNumber(unit.statA, 274, 0, x + 25, y + 28, 8, 7, 0, 1, 1);
        SpriteQueue.drawNumber(unit.statB, 274, 0, x + 25 + 32, y + 28, 8, 7, 0, 1, 1);
        SpriteQueue.drawNumber(unit.statC, 274, 0, x + 25 + 64, y + 28, 8, 7, 0, 1, 1);
        SpriteQueue.drawNumber(unit.statD, 274, 0, x + 25 + 96, y + 28, 8, 7, 0, 1, 1);
        SpriteQueue.drawNumber(unit.statE, 274, 0, x + 25 + 128, y + 28, 8, 7, 0, 1, 1);
    }

    /**
     * Queues the five stat icons and their frames, 32 pixels apart.
     */
    private static void drawStatIcons(final int x, final int y, final int layer) {
        for (int i = 0; i < 5; ++i) {
            SpriteQueue.addImage(288, x + i * 32 + 27, y + 5, 20, (byte) 0, 1);
            SpriteQueue.addImageRegion(287, x + 6 + i * 32, y + 6, i * 20, 0, 20, 13, 20, (byte) 0, 1);
        }
    }

	/**
	 * Picks a 23x23 icon from a grid of images: the tens digit picks image 280 to 283, the ones
	 * digit the row, the flag the column. 27 gives image 282, row 7; a tens digit above 3 leaves
	 * the image id 0.
	 */
	static void drawDigitIcon(int x, int y, int digit, boolean isBright, int anchor) {
		int iconImageId = 0;
		byte level = (byte) (digit / 10);
		switch (level) {
		case 0:
			iconImageId = 280;
			break;
		case 1:
			iconImageId = 281;
			break;
		case 2:
			iconImageId = 282;
			break;
		case 3:
			iconImageId = 283;
			break;
		}
		int iconWidth = 23;
		int iconHeight = 23;
		// Reuses the variable for the ones digit: 27 - 2*10 = 7.
		level = (byte) (digit - level * 10);
		SpriteQueue.addImageRegion(iconImageId, x, y, isBright ? 0 : iconWidth, level * iconHeight, iconWidth, iconHeight, 20, (byte) 0, anchor);
	}

	/**
	 * Queues text in the bright or grey colour.
	 */
	static void drawLabel(int x, int y, String text, boolean isBright, int anchor) {
		SpriteQueue
				.addText(
						(byte) 4,
						text,
						x, y, 20,
						isBright ? 0xc5fffc : 0x999999, anchor);
	}

	// Draws the tab headers to the left of fromX; the selected tab is raised.
	private void drawSlotRow(int fromX, int y, int srcX, int srcY, int slotCount, int anchor) {
		// Tabs are 38 pixels apart and the row ends at fromX, so it starts slotCount*38 pixels to
		// the left.
		int x = 0 - slotCount * 38;
		for (int i = 0; i < slotCount; ++i) {
			// The tab at listMode uses the raised 26-pixel-high source; the others use the
			// 23-pixel one.
			SpriteQueue.addImageRegion(286, fromX + x + i * 38, y,
					listMode == i ? 0 : 37,
					0, 37,
					listMode == i ? 26 : 23,
					20, (byte) 0, anchor);
			// The selected tab's label is taken 46 pixels further right in the label image.
			SpriteQueue
					.addImageRegion(
							285,
							fromX + x + i * 38 + 7,
							y + 7,
							srcX + (listMode == i ? 46 : 0),
							srcY + i * 12,
							23, 12, 20, (byte) 0,
							anchor);
		}
	}

	/**
	 * Draws the bag screen: tabs and frame, a header row, three list rows and, for contentMode 0,
	 * the description of the selected entry; contentMode 1 lets the battle controller draw the
	 * list and its extra panel instead.
	 */
	final void drawPanel(int x, int y, int contentMode, int anchor) {
		GameEngine.drawCaption(0, 0);
		fillScreen(x, y, anchor);

		// drawListFrame also draws the tabs, so iconIndex must be set before this screen shows.
		drawListFrame(x + 2, y + 23, anchor);
		int listX = x + 3 + 7;
		int listY = y + 23 + 7;
		drawSpriteRow(1, listX, listY, 147, 20, 21, 78654, anchor);

		SpriteQueue.addImageRegion(263, listX + 24 - 12, listY + 4, 46, 0, 23, 12, 20, (byte) 0, anchor);
		SpriteQueue.addImageRegion(263, listX + 91 - 12, listY + 4, 46, 12, 23, 12, 20, (byte) 0, anchor);
		SpriteQueue.addImageRegion(263, listX + 128 - 12, listY + 4, 46, 24, 23, 12, 20, (byte) 0, anchor);

		// The list rows sit one 21-pixel row below the header.
		drawItemList(listX, listY + 21, 3, 147, contentMode, anchor);

		if (contentMode == 0) {
			// An empty tab has no entry to describe; the getters below would fail on index
			// cursor2.
			boolean emptyTab = (listMode == 0 && GameEngine.itemBag.isEmpty()) || (listMode == 1 && GameEngine.equipmentBag.isEmpty()) || (listMode == 2 && GameEngine.materialBag.isEmpty()) || (listMode == 3 && GameEngine.herbBag.isEmpty());
			if (!emptyTab) {
				byte id = getEntryCount(cursor2);
				byte itemId = getEntryId(cursor2);
				byte category = getEntryCategory(cursor2);
				// A zero count means no stack, so no description.
				if (id != 0) {
					// Equipment does not stack: its count is reported as 1, and the entry's first
					// byte, the enchant id or -1, is passed instead so the enchant line can be
					// shown.
					if (listMode == 1)
						id = ((byte[]) GameEngine.equipmentBag
								.elementAt(cursor2))[0];
					setDetailText(id, itemId, category);
					lineCount = 3;
				}
			}
		} else if (contentMode == 1) {
			// In battle the controller draws its own extra panel below the list.
			game.actionController.draw(listX, y + 23 + 182, anchor);
		}
		drawGoldInfo(x + 88 - 44, y + 220 - 18, anchor);

		drawButtons(
				0,
				1,
				false);
	}

	/**
	 * Draws the list frame, a divider, and the tab row above it; in battle substate 10 the frame
	 * is 15 pixels taller.
	 */
	final void drawListFrame(int x, int y, int anchor) {
		if (menuMode == 19
				&& game.actionController.state == 10) {
			drawFrame(FRAME_IMAGE, frameRects, x, y, FRAME_WIDTH, 180, 0x426b74, anchor);
		} else {
			drawFrame(FRAME_IMAGE, frameRects, x, y, FRAME_WIDTH,
					165, 0x426b74, anchor);
		}
		drawEdgeFrame(x,
				y + 186 - 98, FRAME_WIDTH,
				false, anchor);
		// The tab row ends 13 pixels inside the right screen edge, 23 pixels above the frame.
		drawSlotRow(x + 176 - 13, y - 23, 0, 0, iconIndex, anchor);
	}

	/**
	 * Draws rows background, highlight, slider and the visible entries of the current list.
	 * contentMode 0 lists the bag tab, 1 lets the battle controller list, 10 lists learned
	 * recipes.
	 */
	private void drawItemList(int x, int y, int rows, int width, int contentMode, int anchor) {
		drawSpriteRow(rows, x, y, width, 20, 21, 19294, anchor);
		// The highlight bar is at the window position scrollOffset2, not at the absolute index.
		if (itemCount2 != 0) {
			drawSpriteRow(1, x, y + scrollOffset2 * 21, width, 20, 21, 78654, anchor);
		}
		drawSlider(x + width + 5, y + 6, cursor2, itemCount2, 6, rows * 21 - 14, anchor);
		if (contentMode == 0) {
			// First visible entry; rows are drawn from it for scrollCapacity entries or until the
			// list ends.
			int begin = cursor2 - scrollOffset2;
			if (listMode == 0 && !GameEngine.itemBag.isEmpty()) {
				int end = Math.min(begin + scrollCapacity, GameEngine.itemBag.size());
				for (int i = begin; i < end; i++) {
					byte[] vitem = (byte[]) GameEngine.itemBag.elementAt(i);
					byte count = vitem[0];
					SpriteInfo item = GameEngine.items[vitem[1]];
					// Shown prices follow pricePercent, so the same row shows half price while the
					// sell panel is open.
					short price = (short) (item.price * pricePercent / 100);
					drawStatRow(x, y + (i - begin) * 21, width, item.name, price, count, i == cursor2, anchor);
				}
			}
			if (listMode == 1 && !GameEngine.equipmentBag.isEmpty()) {
				int end = Math.min(begin + scrollCapacity, GameEngine.equipmentBag.size());
				for (int i = begin; i < end; i++) {
					byte[] vitem = (byte[]) GameEngine.equipmentBag.elementAt(i);
					SpriteData equipment = GameEngine.equipments[vitem[1]];
					short price = (short) (equipment.price * pricePercent / 100);
					// Equipment rows always show a count of 1.
					drawStatRow(x, y + (i - begin) * 21, width, equipment.name, price, 1, i == cursor2, anchor);
				}
			} else if (listMode == 2 && !GameEngine.materialBag.isEmpty()) {
				int end = Math.min(begin + scrollCapacity, GameEngine.materialBag.size());
				for (int i = begin; i < end; i++) {
					byte[] vitem = (byte[]) GameEngine.materialBag.elementAt(i);
					drawStatRow(x, y + (i - begin) * 21, width, GameTables.materialNames[vitem[1]],
							(short) (GameTables.materialPrices[vitem[1]] * pricePercent / 100), vitem[0], i == cursor2, anchor);
				}
			} else if (listMode == 3 && !GameEngine.herbBag.isEmpty()) {
				int end = Math.min(begin + scrollCapacity, GameEngine.herbBag.size());
				for (int i = begin; i < end; i++) {
					byte[] vitem = (byte[]) GameEngine.herbBag.elementAt(i);
					// Herbs have no price column value.
					drawStatRow(x, y + (i - begin) * 21, width, GameEngine.herbNames[vitem[1]], 0, vitem[0],
							i == cursor2, anchor);
				}
			}
		} else if (contentMode == 1) {
			game.actionController.drawList(x, y, width, 21, anchor);
		} else if (contentMode == 10) {
			// Recipe names are centred and four rows fit in this list.
			int centerX = x + width / 2;
			int top = y + 10;
			int begin = cursor2 - scrollOffset2;
			if (listMode == 0 && !GameEngine.learnedDishes.isEmpty()) {
				int end = Math.min(begin + 4, GameEngine.learnedDishes.size());
				for (int i = begin; i < end; i++) {
					drawItemName(centerX, top + (i - begin) * 21,
							((Integer) GameEngine.learnedDishes.elementAt(i)).byteValue(), i == cursor2, anchor);
				}
			}
			if (listMode == 1 && !GameEngine.learnedFormulas.isEmpty()) {
				int end = Math.min(begin + 4, GameEngine.learnedFormulas.size());
				for (int i = begin; i < end; i++) {
					drawItemName(centerX, top + (i - begin) * 21,
							((Integer) GameEngine.learnedFormulas.elementAt(i)).byteValue(), i == cursor2, anchor);
				}
			}
		}
	}

	/**
	 * Queues one list row: a label, then two numbers centred at five-eighths and seven-eighths of
	 * the width.
	 */
	public static void drawStatRow(int x, int y, int width, String label, int value1, int value2, boolean isBright, int anchor) {
		int margin = 12;

		SpriteQueue.addText(
						(byte) 4,
						label,
						x + (width / 2) / 3 - margin,
						y + 3 + 7 + lineHeight / 2,
						36,
						isBright ? 0xc7fffe : 0x68aba2, anchor);
		// Each digit is 8 pixels wide, so half of digitCount*8 is subtracted to centre: width 147
		// and value 250 give x + 91 - 12.
		SpriteQueue.drawNumber(
						value1,
						DIGITS_IMAGE,
						0,
						x + width * 5
								/ 8
								- (SpriteQueue.digitCount(value1) << 3) / 2, y + 7
								+ 6, 8, 7, 0, 3,
						anchor);
		SpriteQueue
				.drawNumber(
						value2,
						DIGITS_IMAGE,
						0,
						x + width * 7 / 8 - (SpriteQueue.digitCount(value2) << 3) / 2,
						y + 7 + 6, 8, 7, 0, 3,
						anchor);
	}

	/**
	 * Queues the gold box at the bottom of the menus.
	 */
	private void drawGoldInfo(int x, int y, int anchor) {
		drawSpriteRow(1, x, y, 88, 18, 0, 0x436b73, anchor);
		SpriteQueue.addImage(198, x + 12, y + 3, 20, (byte) 0, anchor);
		// right-aligns amounts of up to five digits
		int modelGap = GameEngine.money > 99999 ? 0 : (5 - SpriteQueue.digitCount(GameEngine.money)) << 3;
		SpriteQueue
				.drawNumber(
						GameEngine.money,
						DIGITS_IMAGE,
						0,
						x + 45 - 20 + modelGap,
						y + 9 + 4, 8, 7, 0, 3,
						anchor);
	}

	/**
	 * Draws the equipment screens 36 to 39 for one hero: header, stat icons and values, a frame
	 * with four rows, then the mode's rows and a stat preview.
	 */
	private void drawHeroDetail(int x, int y, Unit unit) {
		GameEngine.drawCaption(0, 0);
		fillScreen(x, y, 1);

		SpriteQueue.addText((byte) 4, unit.name, x + 22, y, 20, 0xffffff, 1);
		SpriteQueue.addImageRegion(263, x + 94, y + 3, 41, 36, 30, 14, 20, (byte) 0, 1);
		SpriteQueue.drawNumber(unit.level, 265, 0, x + 128, y + 4 + 12, 11, 12, 0, 3, 1);

		drawStatIcons(x + 3, y - 100 + 115, 1);

		drawFrame(FRAME_IMAGE, frameRects, x + 2, y - 100 + 143, 172, 144, 0x426b74, 1);

		drawEdgeFrame(x + 2, y - 100 + 230, FRAME_WIDTH, false, 1);
		drawSpriteRow(4, x + 36, y - 100 + 148, 103, 20, 21, 19294, 1);

		// Slot view: one row per equipment slot with its icon, item name and highlight; the
		// description shows the slot's item and its enchant.
		if (menuMode == 36) {
			int carryPage = y - 100 + 148;
			int carryPageX = x + 36;
			// Each slot row is {equipment id, enchant item id}; the icon is column i*18 of image
			// 260.
			for (int i = 0; i < unit.equipment.length; i++) {
				byte index = unit.equipment[i][0];
				if (cursor == i) {
					drawSpriteRow(1, carryPageX, carryPage + i * 21, 103, 20, 21, 78654, 1);
				}
				SpriteQueue
					.addImageRegion(
							260,
							carryPageX + 2,
							carryPage + 1 + i * 21,
							i * 18,
							0,
							18,
							18,
							20, (byte) 0, 1);
				SpriteQueue
						.addText(
								(byte) 4,
								index == NO_EQUIPMENT ? "无"
										: GameEngine.equipments[index].name,
								carryPageX + 20 + 41,
								carryPage + 10 + i * 21,
								33,
								cursor == i ? 0xc8fefe : 0x69ad9e, 1);
			}
			drawStatValues(x + 3, y - 100 + 115, unit, 1);
			drawSlider(x + 225, y - 100 + 165, scrollOffset2, listCount, 6, 70, 1);
			// setDetailText takes the enchant id as the link and the equipment id as the index.
			if (unit.equipment[cursor] != null) {
				setDetailText(
						unit.equipment[cursor][1],
						unit.equipment[cursor][0], (byte) 0);
				lineCount = 2;
			}
			// Arrows to switch heroes appear only with more than one party member.
			if (GameEngine.partySlots.length > 1) {
				drawSideArrow(x, y, 3, 1);
				drawSideArrow(x + 176 - 20, y, 1, 1);
			}
		}

		// Option view: the first row changes equipment, the second enchants; listCount limits it
		// to one row when only changing applies.
		if (menuMode == 37) {
			drawStatValues(x + 3, y - 100 + 115, unit, 1);
			drawSlider(x + 225, y - 100 + 165, scrollOffset2, listCount, 6, 70, 1);

			drawSpriteRow(1, x + 36, y - 100 + 148 + 21 * scrollOffset2, 103, 20, 21, 78654, 1);
			for (int i = 0; i < listCount; i++) {
				SpriteQueue.addText(
								(byte) 4,
								i == 0 ? "更换装备" : "装备附魔",
								x + 36 + 48,
								y - 100 + 148 + i * 21 + 10,
								33,
								scrollOffset2 == i ? 0xc8fefe
										: 0x69ad9e, 1);
			}
		}

		// Candidate view: row 0 removes the current piece, later rows are itemList entries shifted
		// by one.
		if (menuMode == 38) {
			int carryPage = y - 100 + 148;
			int carryPageX = x + 36;
			// Window start from the cursor and its offset in the window.
			int begin = listCursor - scrollOffset2;
			// The loop below includes end, and with the extra unequip row this shows four rows:
			// begin to begin+3.
			int end = Math.min(begin + scrollCapacity, itemList.size());

			if (menuMode == 38)
				drawSpriteRow(1, carryPageX, carryPage + 21 * scrollOffset2, 103, 20, 21, 78654, 1);
			// row 0 is the "unequip" entry, the candidates follow it
			for (int i = begin; i <= end; i++) {
				// The unequip row is highlighted like the others when selected.
				if (i == 0) {
					SpriteQueue
							.addText(
									(byte) 4,
									"卸下装备",
									carryPageX + 48,
									carryPage + (i - begin) * 21 + 10,
									33,
									menuMode == 38 && listCursor == i ? 0xc8fefe
											: 0x69ad9e, 1);
				} else {
					// Candidates needing a higher level than the hero's are shown in red whatever
					// the selection.
					byte[] vitem = (byte[]) itemList.elementAt(i - 1);
					SpriteQueue
					.addText(
							(byte) 4,
							GameEngine.equipments[vitem[1]].name,
							carryPageX + 48,
							carryPage + (i - begin) * 21 + 10,
							33,
							GameEngine.equipments[vitem[1]].requiredLevel > unit.level ? 0xff0000 : menuMode == 38 && listCursor == i ? 0xc8fefe
									: 0x69ad9e, 1);
				}
			}
			// The slider counts the unequip row too, so the list has itemList.size()+1 entries.
			drawSlider(x + 225, y - 100 + 165, listCursor, itemList.size() + 1, 6, 70, 1);
			// Unequip preview: with an empty slot it just shows the current stats; otherwise every
			// stat of the worn piece is shown as lost.
			if (listCursor == 0) {
				if (unit.equipment[cursor][0] == NO_EQUIPMENT)
					drawStatValues(x + 3, y - 100 + 115, unit, 1);
				else {
					byte rowx;
					byte rowy;
					rowx = 31;
					rowy = 121;
					if (unit.equipment[cursor][0] != NO_EQUIPMENT) {
						byte index = unit.equipment[cursor][0];

						// A positive stat on the worn piece is drawn with the direction -1 arrow,
						// a negative one with +1, and 0 draws nothing.
						if (GameEngine.equipments[index].attack == 0) {
							drawArrow(x + rowx, y - 100 + rowy, 0, 1);
						} else if (GameEngine.equipments[index].attack > 0) {
							drawArrow(x + rowx, y - 100 + rowy, -1, 1);
						} else {
							drawArrow(x + rowx, y - 100 + rowy, 1, 1);
						}
						if (GameEngine.equipments[index].defense == 0) {
							drawArrow(x + rowx + 32, y - 100 + rowy, 0, 1);
						} else if (GameEngine.equipments[index].defense > 0) {
							drawArrow(x + rowx + 32, y - 100 + rowy, -1, 1);
						} else {
							drawArrow(x + rowx + 32, y - 100 + rowy, 1, 1);
						}
						if (GameEngine.equipments[index].spirit == 0) {
							drawArrow(x + rowx + 64, y - 100 + rowy, 0, 1);
						} else if (GameEngine.equipments[index].spirit > 0) {
							drawArrow(x + rowx + 64, y - 100 + rowy, -1, 1);
						} else {
							drawArrow(x + rowx + 64, y - 100 + rowy, 1, 1);
						}
						if (GameEngine.equipments[index].speed == 0) {
							drawArrow(x + rowx + 96, y - 100 + rowy, 0, 1);
						} else if (GameEngine.equipments[index].speed > 0) {
							drawArrow(x + rowx + 96, y - 100 + rowy, -1, 1);
						} else {
							drawArrow(x + rowx + 96, y - 100 + rowy, 1, 1);
						}
						if (GameEngine.equipments[index].luck == 0) {
							drawArrow(x + rowx + 128, y - 100 + rowy, 0, 1);
						} else if (GameEngine.equipments[index].luck > 0) {
							drawArrow(x + rowx + 128, y - 100 + rowy, -1, 1);
						} else {
							drawArrow(x + rowx + 128, y - 100 + rowy, 1, 1);
						}

						// Each preview number is the current stat minus the worn piece's value.
						int dif = 0;
						dif = 0 - GameEngine.equipments[index].attack;
						drawDelta(x + rowx - 3, y - 100 + rowy + 22, unit.statA,
								dif);
						dif = 0 - GameEngine.equipments[index].defense;
						drawDelta(x + rowx + 29, y - 100 + rowy + 22, unit.statB,
								dif);
						dif = 0 - GameEngine.equipments[index].spirit;
						drawDelta(x + rowx + 61, y - 100 + rowy + 22, unit.statC,
								dif);
						dif = 0 - GameEngine.equipments[index].speed;
						drawDelta(x + rowx + 93, y - 100 + rowy + 22, unit.statD,
								dif);
						dif = 0 - GameEngine.equipments[index].luck;
						drawDelta(x + rowx + 125, y - 100 + rowy + 22, unit.statE,
								dif);
					}
				}
			} else {
				// A candidate row: its description comes from the entry {enchant id, equipment id,
				// category}.
				byte[] vitem = (byte[]) itemList.elementAt(listCursor - 1);
				setDetailText(vitem[0], vitem[1], vitem[2]);
				lineCount = 2;

				// Slot 3 shows plain stats without comparison.
				if (cursor == 3) {
					drawStatValues(x + 3, y - 100 + 115, unit, 1);
				} else {
					byte[] equip = unit.equipment[cursor];
					byte rowx;
					byte rowy;
					byte[] item = (byte[]) itemList.elementAt(listCursor - 1);
					rowx = 31;
					rowy = 121;
					// Category 6 candidates show no comparison.
					if (GameEngine.equipments[item[1]].category != 6) {
						Unit p = GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]];

						int dif = 0;
						// Change = new value minus the worn value, the worn value being 0 for an
						// empty slot; a worn attack of 4 and a new one of 7 show +3 and attack+3.
						dif = GameEngine.equipments[item[1]].attack
								- (equip[0] == NO_EQUIPMENT ? 0
										: GameEngine.equipments[equip[0]].attack);
						// With an empty slot the arrow follows the new value itself, which has the
						// same sign as the change.
						drawArrow(x + rowx, y - 100 + rowy,
								equip[0] == NO_EQUIPMENT ? GameEngine.equipments[item[1]].attack : dif,
								1);
						drawDelta(x + rowx - 3, y - 100 + rowy + 22, p.statA,
								dif);
						dif = GameEngine.equipments[item[1]].defense
								- (equip[0] == NO_EQUIPMENT ? 0
										: GameEngine.equipments[equip[0]].defense);
						drawArrow(x + rowx + 32, y - 100 + rowy,
								equip[0] == NO_EQUIPMENT ? GameEngine.equipments[item[1]].defense : dif,
								1);
						drawDelta(x + rowx + 29, y - 100 + rowy + 22, p.statB,
								dif);
						dif = GameEngine.equipments[item[1]].spirit
								- (equip[0] == NO_EQUIPMENT ? 0
										: GameEngine.equipments[equip[0]].spirit);
						drawArrow(x + rowx + 64, y - 100 + rowy,
								equip[0] == NO_EQUIPMENT ? GameEngine.equipments[item[1]].spirit : dif,
								1);
						drawDelta(x + rowx + 61, y - 100 + rowy + 22, p.statC,
								dif);
						dif = GameEngine.equipments[item[1]].speed
								- (equip[0] == NO_EQUIPMENT ? 0
										: GameEngine.equipments[equip[0]].speed);
						drawArrow(x + rowx + 96, y - 100 + rowy,
								equip[0] == NO_EQUIPMENT ? GameEngine.equipments[item[1]].speed : dif,
								1);
						drawDelta(x + rowx + 93, y - 100 + rowy + 22, p.statD,
								dif);
						dif = GameEngine.equipments[item[1]].luck
								- (equip[0] == NO_EQUIPMENT ? 0
										: GameEngine.equipments[equip[0]].luck);
						drawArrow(x + rowx + 128, y - 100 + rowy,
								equip[0] == NO_EQUIPMENT ? GameEngine.equipments[item[1]].luck : dif,
								1);
						drawDelta(x + rowx + 125, y - 100 + rowy + 22,
								p.statE, dif);
					}
				}
			}
		}
		// Enchant view: the list of enchant items from bagList with their descriptions.
		if (menuMode == 39) {
			drawStatValues(x + 3, y - 100 + 115, unit, 1);

			int carryPage = y - 100 + 148;
			int carryPageX = x + 36;
			int begin = listCursor - scrollOffset2;
			// Unlike the candidate list this has no extra row, so end is capped at the last index.
			int end = Math.min(begin + scrollCapacity, bagList.size() - 1);

			drawSpriteRow(1, carryPageX, carryPage + 21 * scrollOffset2, 103, 20, 21, 78654, 1);
			for (int i = begin; i <= end; i++) {
				byte[] vitem = (byte[]) bagList.elementAt(i);
				SpriteQueue
						.addText(
								(byte) 4,
								GameEngine.items[vitem[1]].name,
								carryPageX + 48,
								carryPage + (i - begin) * 21 + 10,
								33,
								listCursor == i ? 0xc8fefe : 0x69ad9e, 1);
			}

			drawSlider(x + 225, y - 100 + 165, listCursor, bagList.size(), 6, 70, 1);

			// Describes the selected enchant item when there is one.
			if (!bagList.isEmpty()) {
				byte[] vitem = (byte[]) bagList.elementAt(listCursor);
				setDetailText(vitem[0], vitem[1], vitem[2]);
				lineCount = 2;
			}
		}
		// Every equipment screen shows both soft-key buttons.
		drawButtons(0, 1, false);
	}

	// Up or down marker for a stat change; nothing is drawn when there is no change.
	private static void drawArrow(int x, int y, int direction, int anchor) {
		// Zero change draws nothing.
		if (direction == 0)
			return;
		// Positive and negative directions take different 7x9 source columns from image 255, the
		// negative one drawn 4 pixels lower.
		SpriteQueue
				.addImageRegion(255,
						x,
						y + (direction > 0 ? 0 : 4), direction < 0 ? 0 : 7,
						16, 7, 9, 20, (byte) 0, anchor);
	}

	/**
	 * Queues v1+v2, the stat after the change.
	 */
	private static void drawDelta(int x, int y, int v1, int v2) {
		// The digit set is picked by the sign of the change: 2 for a gain, 1 for a loss, 0 for
		// none.
		int orientation = v2 > 0 ? 2 : v2 < 0 ? 1 : 0;
		SpriteQueue.drawNumber(v1 + v2, DIGITS_IMAGE, orientation, x, y, 8, 7, 0, 1, 5);
	}

	/**
	 * Draws a blinking 21x21 outline around a talent cell when sign is true; in state 40 no cursor
	 * is drawn, so it appears only once the grid is entered.
	 */
	final void drawCursor(int x, int y, boolean sign, int anchor) {
		if (menuMode == 40)
			return;
		// Each colour lasts two frames of the six-frame cycle.
		int[] color = new int[] { 0xffffff, 0xffffff, 0x4cb7f0, 0x4cb7f0,
				0x1e44ac, 0x1e44ac };
		int c = color[animTick % color.length];
		// In battle substate 5 the cursor is drawn black.
		if (menuMode == 19 && game.actionController.state == 5) {
			c = 0;
		}
		if (sign)
			SpriteQueue.addRect((byte) 1, x + 1, y + 1, 21,
					21, false, 20, c, anchor);
	}

        /**
         * Draws the popup describing one talent at rank level2: name, required level,
         * prerequisite, the rank's effect, a rank counter and arrows.
         */
        private void drawUpgradePanel(int x, int y, Unit unit) {
            GameEngine.drawCaption(0, 0);
            // Talent id from the selected grid cell of this hero.
            byte slot = this.equipSlots[unit.index][this.colCount];
            this.maxLevel = GameEngine.talents[slot].maxRank;
            // Wrap the selected level into range
            if (level2 >= this.maxLevel || level2 < 0) {
                level2 = (byte) ((level2 + this.maxLevel) % this.maxLevel);
            }
            // Effect text in rows of 7 characters.
            String[] lines = splitText(this.game.describeTalent(GameEngine.talents[slot], level2), 7);
            // Box height is (4 + rows)*20 + 10, centred vertically: 3 effect rows give 150 and a
            // top offset of 35.
            int offsetY = (220 - (4 + lines.length) * 20 - 10) / 2;
            drawFrame((short) 257, this.frameRects, x, y + offsetY, 176, (4 + lines.length) * 20 + 10, 4352884, 1);
            offsetY += 5;
            SpriteQueue.addText((byte) 4, GameEngine.talents[slot].label, x + 20, y + offsetY, 20, 16777215, 1);
            SpriteQueue.addText((byte) 4, new StringBuffer().append("需等级 ").append(GameEngine.talents[slot].requiredLevel).toString(), x + 20, y + offsetY + 20, 20, 16777215, 1);
            // Prerequisite 100 means none, so that line is left out.
            if (GameEngine.talents[slot].prerequisite != 100) {
                SpriteQueue.addText((byte) 4, new StringBuffer().append("需天赋:").append(GameEngine.talents[GameEngine.talents[slot].prerequisite].label).toString(), x + 20, y + offsetY + 40, 20, 16777215, 1);
            }
            // The rank label sits beside the first effect row, 40 pixels to its left.
            SpriteQueue.addText((byte) 4, new StringBuffer().append(level2 + 1).append("级 ").toString(), x + 20, y + offsetY + 60, 20, 16777215, 1);
            for (int row = 0; row < lines.length; row++) {
                SpriteQueue.addText((byte) 4, lines[row], x + 20 + 40, y + offsetY + 60 + row * 20, 20, 16777215, 1);
            }
            int bottom = y + offsetY + 60 + lines.length * 20;
        // Shows the rank as one-based: level2 2 and maximum 5 give "3 / 5".
        SpriteQueue.addText((byte) 4, new StringBuffer().append(level2 + 1).append(" / ").append(this.maxLevel).toString(), x + 88, bottom + 10, 33, 13238271, 1);
            // Arrows only appear when more than one rank exists, each hidden at its end.
            if (this.maxLevel > 1) {
                if (level2 + 1 != 1) {
                    drawSideArrow(x + 88 - 40, bottom + 2, 3, 1);
                }
                if (level2 + 1 != this.maxLevel) {
                    drawSideArrow(x + 88 + 21, bottom + 2, 1, 1);
                }
            }
            drawButtons(-1, 1, false);
        }

        /**
         * Draws the crafting screen: recipe tabs and list on the left, the materials the selected
         * recipe needs on the right, and its description.
         */
        private void drawMaterials(int x, int y) {
            GameEngine.drawCaption(0, 0);
            fillScreen(x, y, 1);
            int top = y + 23;
            int left = x + 2;
            drawFrame((short) 257, this.frameRects, left, top, 172, 160, 4352884, 1);
            drawEdgeFrame(left, top + 86, 172, false, 1);
            drawEdgeFrame(left + 90, top, 95, true, 1);
            // Tab labels come from a different part of the label image than the bag tabs.
            drawSlotRow(left + 176 - 10, top - 23, 23, 0, this.iconIndex, 1);
            top = y + 23;
            left = x + 3;
            // Left list: four rows, 76 pixels wide, in recipe mode 10.
            drawItemList(left + 6, top + 7, 4, 76, 10, 1);
            int listY = top + 7;
            int listX = left;
            // Only when the current tab has recipes, since cursor2 indexes them below.
            if ((this.listMode != 0 || !GameEngine.learnedDishes.isEmpty()) && (this.listMode != 1 || !GameEngine.learnedFormulas.isEmpty())) {
                byte id = 0;
                if (this.listMode == 0) {
                    id = ((Integer) GameEngine.learnedDishes.elementAt(this.cursor2)).byteValue();
                } else if (this.listMode == 1) {
                    id = ((Integer) GameEngine.learnedFormulas.elementAt(this.cursor2)).byteValue();
                }
                int one = 1;
                int spacing = 21;
                byte id2 = id;
                int rowBase = listY;
                int textX = listX + 90 + 15;
            SpriteQueue.addText((byte) 4, "所需材料", textX, rowBase + 10 + lineHeight / 2, 36, 13238271, one);
                // Each recipe lists {material id, count} rows in its frameData.
                for (int row = 0; row < GameEngine.items[id2].frameData.length; row++) {
                    byte matId = GameEngine.items[id2].frameData[row][0];
                    String name = GameTables.materialNames[matId];
                    byte count = GameEngine.items[id2].frameData[row][1];
                    String label = new StringBuffer().append(name).append("X").append(count).toString();
                    int rowY = rowBase + 10 + lineHeight / 2 + (row + 1) * 21;
                    // Needed amount for the chosen quantity: 3 of a material per item at amount 4
                    // needs 12.
                    int need = this.amount * count;
                    // Red when the owned amount falls short
                    SpriteQueue.addText((byte) 4, label, textX, rowY, 36, (need > sumQuantity(matId) ? 0 : 1) != 0 ? 13238271 : 16711680, one);
                }
                // Shows the crafted item's effect; the 1 passed as link only needs to be non-zero.
                setDetailText((byte) 1, id, (byte) 1);
                this.lineCount = 3;
            }
            drawButtons(0, 1, false);
        }

        /**
         * Red when not even one can be crafted from the owned materials, otherwise bright or dim
         * by selection.
         */
        private void drawItemName(int x, int y, byte id, boolean flag, int anchor) {
            int color = !meetsRequirements(id, 1) ? 16711680 : flag ? 13107198 : 6859682;
            SpriteQueue.addText((byte) 4, GameEngine.items[id].name, x, y, 33, color, anchor);
        }

    /**
     * Draws the quantity picker over the crafting screen. When a confirm is pending it uses the
     * materials, adds the items plus any bonus and reports it.
     */
    private void drawForgePanel(int x, int y) {
        drawFrame((short) 257, this.frameRects, x + 38, y + 60, 100, 40, 4352884, 1);
        SpriteQueue.addImage(275, x + 88 - 3, y + 60 + 5, 20, (byte) 0, 1);
        SpriteQueue.addImage(275, x + 88 - 3, y + 60 + 28, 20, (byte) 2, 1);
        drawSideArrow(x + 38 + 11, y + 60 + 11, 3, 1);
        drawSideArrow(x + 38 + 100 - 30, y + 60 + 11, 1, 1);
        drawSpriteRow(1, x + 38 + 11 + 25, y + 60 + 5 + 6, 27, 16, 0, 78654, 1);
        SpriteQueue.addText((byte) 4, new StringBuffer().append(this.amount).append("").toString(), x + 88, y + 60 + 19, 33, 16777215, 1);
        // The pending flag is set by state 45 when its progress bar ends, not by the key handler
        // of this state.
        if (this.confirmPending) {
            byte id = 0;
            if (this.listMode == 0) {
                id = ((Integer) GameEngine.learnedDishes.elementAt(this.cursor2)).byteValue();
            }
            if (this.listMode == 1) {
                id = ((Integer) GameEngine.learnedFormulas.elementAt(this.cursor2)).byteValue();
            }
            // Takes count*amount of every material from the material bag.
            for (int row = 0; row < GameEngine.items[id].frameData.length; row++) {
                byte mat = GameEngine.items[id].frameData[row][0];
                byte count;
                GameEngine.removeItem((count = GameEngine.items[id].frameData[row][1]) * this.amount, mat, (byte) 2);
            }
            // The bonus from scaleByMode is added to the same stack: 7 made at game speed 5 give 7
            // + 3.
            GameEngine.addItem(this.amount + scaleByMode(this.amount), id, (byte) 1);
            String extra = "";
            String[] msgs;
            // A bonus only occurs at speeds 2 to 5, and then only when the division is at least 1.
            if (GameEngine.gameSpeed > 1 && GameEngine.gameSpeed <= 5) {
                if (scaleByMode(this.amount) > 0) {
                    msgs = new String[]{new StringBuffer().append(GameEngine.items[id].name).append("X").append(this.amount).append("炼制成功").toString()};
                    extra = new StringBuffer().append("额外奖励").append(GameEngine.items[id].name).append("X").append(scaleByMode(this.amount)).toString();
                } else {
                    msgs = new String[]{new StringBuffer().append(GameEngine.items[id].name).append("X").append(this.amount).append("炼制成功").toString()};
                }
            } else {
                msgs = new String[]{new StringBuffer().append(GameEngine.items[id].name).append("X").append(this.amount).append("炼制成功").toString()};
            }
            showText(msgs);
            setState((byte) 43);
            // With a bonus, the banner shows after the popup and then returns to crafting state
            // 43; the quantity goes back to 1.
            if (extra != "") {
                extraText = extra;
                mapIndex = 43;
                pendingMessageFlag = true;
                this.amount = 1;
            }
            this.confirmPending = false;
        }
    }

    /**
     * Loads the full save; on success state 1 loads the map and a save is requested, otherwise a
     * popup says no record exists.
     */
    private void loadRecord() {
        // A store holding only the four zero bytes of first start has no levels, so the full load
        // fails and lands in its catch, returning false.
        if (loadState(0, true)) {
            GameEngine.saveRequested = true;
            setState((byte) 1);
        } else {
            showText(new String[]{"没有记录"});
        }
    }

    /**
     * Draws the pause menu; frameCount is the row.
     */
    private void drawMainMenu(int x, int y) {
        GameEngine.drawCaption(0, 0);
        fillScreen(x, y, 1);
        // Four of the six labels are used; the key handler of state 3 maps rows 0 to 3 to save,
        // resume, help and back to title in that order.
        byte[] keys = new byte[]{0, 1, 3, 5};
        String[] labels = new String[]{"保存游戏", "返回游戏", "游戏读档", "游戏帮助", "游戏设置", "回主菜单"};
        int top = y + 63 - 50;
        for (int row = 0; row < keys.length; row++) {
            SpriteQueue.addText((byte) 4, labels[keys[row]], x + 88, top + 6 + row * 32, 33, row == frameCount ? 16777215 : 6859936, 1);
        }
        drawButtons(0, 1, false);
    }

    /**
     * Opens the target picker for the listed item kinds; other kinds do nothing here.
     */
    private void handleItemUse() {
        byte[] entry = (byte[]) GameEngine.itemBag.elementAt(this.cursor2);
        byte kind;
        switch (kind = GameEngine.items[entry[1]].kind) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
                setState((byte) 34);
                this.activeMember = 0;
                this.confirmPending = false;
                break;
        }

    }

    /**
     * Applies an item effect to one unit, then clamps hp, mp and energy to their maximums.
     */
    private void applyEffect(Unit unit, SpriteInfo effect) {
        switch (effect.kind) {
            case 5:
                short argA = effect.width;
                short argB = effect.height;
                short key = argA;
                Unit target = unit;
                // Kind 5 raises a base stat permanently: width 0 to 2 pick those columns, 3 picks
                // column 4, and height is the amount; recalc then rebuilds the derived stats.
                switch (key) {
                    case 0:
                        GameTables.baseStats[target.index][0] += argB;
                        break;
                    case 1:
                        GameTables.baseStats[target.index][1] += argB;
                        break;
                    case 2:
                        GameTables.baseStats[target.index][2] += argB;
                        break;
                    case 3:
                        GameTables.baseStats[target.index][4] += argB;
                        break;
                    default:
                        break;
                }
                unit.recalc();
                break;
            case 0:
                // Kinds 0 and 1 restore hp or mp by an amount BattleScene.calcDamage computes from
                // the maximum and the item's values.
                unit.hp += BattleScene.calcDamage(effect.width, unit.maxHp, effect.height, unit.growth);
                break;
            case 1:
                unit.mp += BattleScene.calcDamage(effect.width, unit.maxMp, effect.height, unit.growth);
                break;
            case 2:
                unit.hp += BattleScene.calcDamage(0, unit.maxHp, effect.width, unit.growth);
                unit.mp += BattleScene.calcDamage(0, unit.maxMp, effect.height, unit.growth);
                break;
            // Kind 8 starts the step counter that paint lowers on the map.
            case 8:
                repelSteps = 2000;
                break;
        }
        // Clamping after every kind keeps restores from going past the maximum.
        unit.hp = Math.min(unit.hp, unit.maxHp);
        unit.mp = (short) Math.min(unit.mp, unit.maxMp);
        unit.energy = (short) Math.min(unit.energy, unit.maxEnergy);
        this.confirmPending = false;
    }

    /**
     * Queues the quantity panel: optional half-price title, arrows, amount box and the total price
     * with a coin icon.
     */
    private void drawSellPanel(int x, int y, int margin, int offsetY, int price, boolean halfPrice, int anchor) {
        drawFrame((short) 257, this.frameRects, x + 38, y + offsetY, 100, 60 + (halfPrice ? 20 : 0), 4352884, anchor);
        // The half-price title row adds 20 pixels and pushes the rest down.
        if (halfPrice) {
            SpriteQueue.addText((byte) 4, "半价出售", x + 88, y + offsetY + 13, 33, 16777215, anchor);
            offsetY = offsetY + 20;
        }
        SpriteQueue.addImage(275, x + 88 - 3, y + offsetY + 5, 20, (byte) 0, anchor);
        SpriteQueue.addImage(275, x + 88 - 3, y + offsetY + 28, 20, (byte) 2, anchor);
        drawSideArrow(x + 38 + 11, y + offsetY + 11, 3, anchor);
        drawSideArrow(x + 38 + 100 - 30, y + offsetY + 11, 1, anchor);
        drawSpriteRow(1, x + 38 + 11 + 25, y + offsetY + 5 + 6, 27, 16, 0, 78654, anchor);
        SpriteQueue.addText((byte) 4, new StringBuffer().append(this.amount).append("").toString(), x + 88, y + offsetY + 19, 33, 16777215, anchor);
        drawSpriteRow(1, x + 88 - 40, y + offsetY + 34, 81, 16, 0, 78654, anchor);
        SpriteQueue.addImage(198, x + 88 - 38, y + offsetY + 36, 20, (byte) 0, anchor);
        // Total is unit price times amount: 12 each at amount 5 shows 60.
        SpriteQueue.drawNumber(price * this.amount, 274, 0, x + 88 - 11, y + offsetY + 46, 8, 7, 0, 3, anchor);
    }

    /**
     * Keeps the bag cursor valid after an entry was removed: the count is read again and the
     * cursor steps back if it is past the end.
     */
    private void scrollList() {
        this.itemCount2 = getItemCount((int) this.listMode);
        // Example: 5 entries, the last one (4) removed, leaves 4 entries, so the cursor moves to
        // 3.
        if (this.cursor2 > this.itemCount2 - 1) {
            this.cursor2--;
            if (this.itemCount2 - 1 < 6) {
                this.scrollOffset2--;
            }
        } else if (this.cursor2 <= this.itemCount2 - 1 && this.cursor2 > this.scrollOffset2) {
            if (this.cursor2 - this.scrollOffset2 + 6 > this.itemCount2 - 1) {
                this.scrollOffset2 = (byte) Math.min(this.scrollOffset2 + 1, 6);
            }
        }
    }

    /**
     * Fills the item shop with rows {1, item id, 1}: 1 as a non-zero count so a description shows,
     * category 1 for item text. The cursor and window restart at the top.
     */
    public final void setShopItems(byte[] ids) {
        this.entries = new byte[ids.length][3];
        for (int i = 0; i < ids.length; i++) {
            this.entries[i][0] = 1;
            this.entries[i][1] = ids[i];
            this.entries[i][2] = 1;
        }
        this.cursor2 = 0;
        this.scrollOffset2 = 0;
        this.itemCount2 = (short) ids.length;
    }

    /**
     * Equipment rows carry -1, which setDetailText treats as no enchant line, and category 0 for
     * equipment text.
     */
    public final void setEquipItems(byte[] ids) {
        this.equipEntries = new byte[ids.length][3];
        for (int i = 0; i < ids.length; i++) {
            this.equipEntries[i][0] = -1;
            this.equipEntries[i][1] = ids[i];
            this.equipEntries[i][2] = 0;
        }
        this.cursor2 = 0;
        this.scrollOffset2 = 0;
        this.itemCount2 = (short) ids.length;
    }

    /**
     * Material rows carry category 2, the material category text.
     */
    public final void setPotionItems(byte[] ids) {
        this.potionEntries = new byte[ids.length][3];
        for (int i = 0; i < ids.length; i++) {
            this.potionEntries[i][0] = 1;
            this.potionEntries[i][1] = ids[i];
            this.potionEntries[i][2] = 2;
        }
        this.cursor2 = 0;
        this.scrollOffset2 = 0;
        this.itemCount2 = (short) ids.length;
    }

    /**
     * Draws a shop page: header, four rows of names and prices, slider, description of the
     * selected row and gold. tab 0 lists items, 1 equipment, 2 materials, and the matching array
     * must not be empty.
     */
    public final void drawShopPage(int x, int y, int tab, int anchor) {
        GameEngine.drawCaption(0, 0);
        fillScreen(x, y, anchor);
        drawFrame((short) 257, this.frameRects, x + 2, y, 172, 185, 4352884, anchor);
        drawEdgeFrame(x + 2, y + 185 - 74, 172, false, anchor);
        int left = x + 3;
        int headerY = y + 7;
        int listX = left + 7;
        drawSpriteRow(1, listX, headerY, 147, 20, 21, 78654, anchor);
        SpriteQueue.addImageRegion(263, listX + 24 - 12, headerY + 4, 46, 0, 23, 12, 20, (byte) 0, anchor);
        SpriteQueue.addImageRegion(263, listX + 128 - 12, headerY + 4, 46, 12, 23, 12, 20, (byte) 0, anchor);
        int rows = 4;
        int listY = headerY + 21;
        // Four background rows; the highlight bar goes at the window position.
        drawSpriteRow(rows, listX, listY, 147, 20, 21, 19294, anchor);
        if (this.itemCount2 != 0) {
            drawSpriteRow(1, listX, listY + this.scrollOffset2 * 21, 147, 20, 21, 78654, anchor);
        }
        // The slider uses the same 70-pixel track as the hero screens.
        drawSlider(listX + 147 + 5, listY + 6, this.cursor2, this.itemCount2, 6, 70, anchor);
        // Index of the first visible row
        int first = this.cursor2 - this.scrollOffset2;
        // Rows from the window start, at most four, shown at the current price percentage.
        if (tab == 0) {
            int min = Math.min(first + 4, (int) this.itemCount2);
            for (int row = first; row < min; row++) {
                SpriteInfo info;
                short price = (short) ((info = GameEngine.items[this.entries[row][1]]).price * pricePercent / 100);
                drawLabelButton(listX, listY + (row - first) * 21, 147, info.name, price, row == this.cursor2, anchor);
            }
        } else if (tab == 1) {
            int min = Math.min(first + 4, (int) this.itemCount2);
            for (int row = first; row < min; row++) {
                SpriteData data;
                short price = (short) ((data = GameEngine.equipments[this.equipEntries[row][1]]).price * pricePercent / 100);
                drawLabelButton(listX, listY + (row - first) * 21, 147, data.name, price, row == this.cursor2, anchor);
            }
        } else if (tab == 2) {
            int min = Math.min(first + 4, (int) this.itemCount2);
            for (int row = first; row < min; row++) {
                drawLabelButton(listX, listY + (row - first) * 21, 147, GameTables.materialNames[this.potionEntries[row][1]], (short) (GameTables.materialPrices[this.potionEntries[row][1]] * pricePercent / 100), row == this.cursor2, anchor);
            }
        }

        // Description of the selected row from its {count, id, category} triple.
        byte type = 0;
        byte id = 0;
        byte category = 0;
        if (tab == 0) {
            type = this.entries[this.cursor2][0];
            id = this.entries[this.cursor2][1];
            category = this.entries[this.cursor2][2];
        } else if (tab == 1) {
            type = this.equipEntries[this.cursor2][0];
            id = this.equipEntries[this.cursor2][1];
            category = this.equipEntries[this.cursor2][2];
        } else if (tab == 2) {
            type = this.potionEntries[this.cursor2][0];
            id = this.potionEntries[this.cursor2][1];
            category = this.potionEntries[this.cursor2][2];
        }
        setDetailText(type, id, category);
        this.lineCount = 3;
        drawGoldInfo(x + 88 - 44, y + 220 - 18, anchor);
        drawButtons(0, 1, false);
    }

    /**
     * Queues a shop row: name near the left and price centred at seven-eighths of the width.
     */
    private static void drawLabelButton(int x, int y, int w, String label, int level, boolean flag, int anchor) {
        SpriteQueue.addText((byte) 4, label, x + (w / 6) - 12, y + 10 + lineHeight / 2, 36, flag ? 13107198 : 6859682, anchor);
        SpriteQueue.drawNumber(level, 274, 0, x + w * 7 / 8 - (SpriteQueue.digitCount(level) << 3) / 2, y + 7 + 6, 8, 7, 0, 3, anchor);
    }

    /**
     * Draws the item purchase panel. On a pending confirm it first leaves the panel (to the shop
     * state, or through the battle controller in battle), then charges the total and adds the
     * items if the money is enough.
     */
    public final void buyItem(int x, int y, int anchor) {
        byte id = this.entries[this.cursor2][0];
        byte kind = this.entries[this.cursor2][1];
        // A zero first byte means the row is not for sale, so it goes back at once.
        if (id == 0) {
            setState(backCode);
        } else {
            short price = (short) (GameEngine.items[kind].price * pricePercent / 100);
            drawSellPanel(x, y, 38, 30, price, false, anchor);
            if (this.confirmPending) {
                if (GameEngine.paused) {
                    this.game.actionController.handleAction((byte) 12);
                } else {
                    setState((byte) 46);
                }
                // Money is compared with the full total: 120 gold buys 3 at 40 but not 4.
                if (GameEngine.money >= price * this.amount) {
                    GameEngine.money -= price * this.amount;
                    GameEngine.addItem(this.amount, kind, (byte) 1);
                    showText(new String[]{new StringBuffer().append(GameEngine.items[kind].name).append("X").append(this.amount).toString()});
                } else {
                    showText(new String[]{"钱不够了"});
                    // Short of money, and with the flag byte at 0, the same entry as the first
                    // shop-menu row is opened through switchScene.
                    if (PlayerData.smsData[0] == 0) {
                        switchScene(6);
                    }
                }
                this.confirmPending = false;
            }
        }
    }

    /**
     * Equipment purchase panel: on confirm it returns to state 48 and buys if the money is enough.
     */
    private void buyMaterial(int x, int y, int anchor) {
        byte kind = this.equipEntries[this.cursor2][1];
        short price = (short) (GameEngine.equipments[kind].price * pricePercent / 100);
        // Drawn further down than the item panel.
        drawSellPanel(x, y, 38, 85, price, false, 10);
        if (this.confirmPending) {
            setState((byte) 48);
            if (GameEngine.money >= price * this.amount) {
                GameEngine.money -= price * this.amount;
                // Equipment does not stack: each piece is added as its own entry with -1 as its
                // enchant.
                for (int i = 0; i < this.amount; i++) {
                    GameEngine.addItem(-1, kind, (byte) 0);
                }
                // The #B and #A markers colour the name in the popup.
                showText(new String[]{new StringBuffer().append("买入 #B").append(GameEngine.equipments[kind].name).append("#AX").append(this.amount).toString()});
            } else {
                showText(new String[]{"钱不够了"});
                if (PlayerData.smsData[0] == 0) {
                    switchScene(6);
                }
            }
            this.confirmPending = false;
        }
    }

    // Splits lines into single characters; "#X" switches the color code to X for the following characters
    private static void parseText(String[] rawLines) {
        // Example: "买入 #B名#AX3" has 10 characters and two markers, so 6 entries: the name in
        // colour B, the rest in A.
        textLines = new String[rawLines.length][];
        charTable = new char[rawLines.length][];
        for (int line = 0; line < rawLines.length; line++) {
            int length;
            int count = length = rawLines[line].length();
            for (int pos = 0; pos < length; pos++) {
                if (rawLines[line].charAt(pos) == '#') {
                    count -= 2;
                }
            }
            textLines[line] = new String[count];
            charTable[line] = new char[count];
            int out = 0;
            char color = 'A';
            for (int pos = 0; pos < length; pos++) {
                char ch;
                if ((ch = rawLines[line].charAt(pos)) == '#') {
                    // The marker's next character becomes the colour and is skipped; a '#' must
                    // never end a line.
                    pos++;
                    color = rawLines[line].charAt(pos);
                } else {
                    textLines[line][out] = new StringBuffer().append(ch).append("").toString();
                    charTable[line][out] = color;
                    out++;
                }
            }
        }
    }

    /**
     * Shows a sliding popup over whatever state is active; while it shows, keys are ignored until
     * its animation ends.
     */
    public static void showText(String[] lines) {
        popupStep = 0;
        parseText(lines);
        popupShown = true;
    }

    /**
     * Like showText but switches to state 26, where the popup stops at full view until a key is
     * pressed.
     */
    public static void showTextWithMode(String[] lines) {
        popupStep = 0;
        parseText(lines);
        setState((byte) 26);
    }

    /**
     * Draws the message box and advances its slide: in from the right over steps 0 to 3, still
     * from 3 to 15, out to the left from 16 to 19.
     */
    private void drawMessageBox() {
        if (textLines == null) {
            return;
        }
        int length = textLines.length;
        // Box height is 10 plus 20 per line, centred vertically.
        int boxH = 10 + length * 20;
        // Horizontal slide-in / slide-out offsets per animation step
        int[] offsets = {88, 44, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -22, -44, -88, -176};
        SpriteQueue.addRect((byte) 1, GameMap.cameraX + offsets[Math.min(popupStep, 20)], GameMap.cameraY + 110 - boxH / 2, 176, boxH, true, 20, 4352884, 9000);
        for (int line = 0; line < length; line++) {
            // Each line is centred from its own character count times charWidth.
            int lineW = textLines[line].length * this.charWidth;
            for (int pos = 0; pos < textLines[line].length; pos++) {
                SpriteQueue.addText((byte) 4, textLines[line][pos], GameMap.cameraX + 88 - lineW / 2 + pos * this.charWidth + offsets[Math.min(popupStep, 20)], GameMap.cameraY + 110 - boxH / 2 + 12 + line * 20 + lineHeight / 2, 36, getTextColor(charTable[line][pos]), 9000);
            }
        }
        // In mode 26 the box holds at step 4
        if (menuMode == 26) {
            if (popupStep < 4 || popupStep > 4) {
                popupStep = (byte) (popupStep + 1);
            }
        } else {
            popupStep = (byte) (popupStep + 1);
        }
        // After step 19 the box closes; in state 26 the game returns to the battle or the map.
        if (popupStep >= 20) {
            popupStep = 0;
            popupShown = false;
            if (menuMode == 26) {
                setState(GameEngine.paused ? (byte) 19 : (byte) 7);
            }
        }
    }

    // Advances timers, then draws the screen of the current state and any overlays.
    protected final void paint(Graphics graphics) {
        // Timers tick once per frame, before any input or drawing depends on them.
        if (cooldown2 > 0) {
            cooldown2--;
        }
        graphics.setFont(smallFont);
        if (flashTimer > 0) {
            flashTimer--;
        }
        // The repel steps run out only on the map; outside a scene the last step shows a popup.
        if (repelSteps > 0 && menuMode == 7) {
            if (SceneLoader.currentIndex == -1 && repelSteps == 1) {
                showText(new String[]{"驱魔香用完了"});
            }
            repelSteps--;
        }
        // animTick is advanced before drawing, so everything drawn this frame shares one blink
        // phase.
        animTick++;
        // The popup is queued on a high layer, so queuing it before the screen still draws it on
        // top.
        if (popupShown) {
            drawMessageBox();
        }
        GameEngine.drawFlash();
        switch (menuMode) {
            case -5:
                drawStage(graphics, -5);
                break;
            case -4:
                drawStage(graphics, -4);
                break;
            case -3:
                drawStage(graphics, -3);
                break;
            // Sound question: both answers continue to the loader.
            case -2:
                {
                    Graphics gfx = graphics;
                    GameCanvas self = this;
                    clearScreen(gfx, 0);
                    SpriteQueue.addText((byte) 4, (new String[]{"要打开声音吗？"})[0], GameMap.cameraX + 88, GameMap.cameraY + 110,
                            33, 16777215, 50);
                    drawFooterLabels("确定", "取消");
                    break;
                }
            case -1:
                drawStage(graphics, -1);
                break;
            case 0:
                {
                    clearScreen(graphics, 0);
                    Graphics gfx = graphics;
                    GameCanvas self = this;
                    clearScreen(gfx, 0);
                    break;
                }
            case 1:
                clearScreen(graphics, 0);
                drawStatus();
                break;
            // Title screen: the background, and the menu label for the cursor taken from a row of
            // image 192.
            case 2:
                {
                    clearScreen(graphics, 0);
                    GameCanvas self = this;
                    GameMap.resetCamera(0, 0);
                    GameCanvas self1 = self;
                    GameEngine.drawCaption(0, 0);
                    SpriteQueue.addImage(203, GameMap.cameraX, GameMap.cameraY, 20, (byte) 0, 0);
                    // Maps the seven title cursor positions to label rows 0, 1, 3, 4, 5, 6 and 7
                    // of the image.
                    byte[] levels = {0, 1, 3, 4, 5, 6, 7, 8};
                    SpriteQueue.addImage(276, 38, 220, 36, (byte) 0, 1);
                    SpriteQueue.addImage(276, 70, 220, 36, (byte) 1, 1);
                    SpriteQueue.addImageRegion(192, 43, 216, 0, levels[frameCount] * 19, 93, 19, 36, (byte) 0, 10);
                    drawSideArrow(15, 199, 3, 1);
                    drawSideArrow(142, 199, 1, 1);
                    // Back on the title, any repel steps left from the last game are cleared.
                    repelSteps = 0;
                    break;
                }
            case 3:
                drawMainMenu(GameMap.cameraX, GameMap.cameraY);
                break;
            case 4:
                {
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int x = baseX;
                    GameCanvas self = this;
                    GameCanvas self1 = this;
                    GameEngine.drawCaption(0, 0);
                    fillScreen(x, baseY, 1);
                    SpriteQueue.addText((byte) 4, "声音设置", x + 88, baseY + 10 + 16, 33, 13172735, 1);
                    SpriteQueue.addText((byte) 4, "音量", x + 88 - 50, baseY + 4 + 120, 33, 13172735, 1);
                    drawSideArrow(x + 88 + 30 - 35, baseY + 4 + 112, 3, 1);
                    drawSideArrow(x + 88 + 30 + 35, baseY + 4 + 112, 1, 1);
                    drawButtons(-1, 1, false);
                    break;
                }
            case 5:
                drawHelp(GameMap.cameraX, GameMap.cameraY);
                break;
            case 6:
                drawAbout(GameMap.cameraX, GameMap.cameraY);
                break;
            case 7:
                // Map play: the engine updates and draws itself.
                game.update();
                game.render(graphics);
                break;
            // Game-over screen; any key leads to state 18.
            case 8:
                {
                    clearScreen(graphics, 0);
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int x = baseX;
                    GameCanvas self = this;
                    GameCanvas self1 = this;
                    GameEngine.drawCaption(0, 0);
                    drawFrame((short) 257, self.frameRects, x + 48, baseY + 98, 80, 30, 4352884, 1);
                    SpriteQueue.addText((byte) 4, "游戏失败", x + 88, baseY + 98 + 12, 33, 7208956, 2);
                    SpriteQueue.addText((byte) 4, "按任意键回主菜单", x + 88, baseY + 220 - 30, 33,
                            animTick % 3 == 0 ? 16777215 : 12301493, 2);
                    break;
                }
            // Pause screen, drawn straight on the Graphics; any key restores the saved state.
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(animTick % 3 == 0 ? 16711680 : 16777215);
                graphics.drawString("暂 停", 88, 110, 17);
                graphics.drawString("按任意键返回", 88, 130, 17);
                keyLocked = false;
                break;
            // Dialog over the map; NPCs keep moving behind it.
            case 10:
                GameEngine.updateNpcs();
                game.render(graphics);
                drawDialogText(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            // Menu list over the map.
            case 11:
                GameEngine.updateNpcs();
                game.render(graphics);
                drawMenuList(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            // Saving: 30 frames of progress bar, then doSave is called once per frame until it
            // reports done.
            case 12:
                {
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int x = baseX;
                    GameCanvas self = this;
                    if (saving) {
                        if (++frameCount <= 30) {
                            SpriteQueue.addRect((byte) 1, x + 88 - 85, baseY + 110 + 20 - 50, 170, 50, true, 20, 4352884, 1);
                            SpriteQueue.addText((byte) 4, "保存中", x + 88, baseY + 110 + 20 - 50 + 15, 33, 13238271, 1);
                            drawProgressBar(x + 11, baseY + 110, frameCount, 30, 1);
                            break;
                        }
                        // Frames 31 to 60 run the save; doSave returns true on its ninth call, on
                        // frame 39.
                        if (frameCount <= 60) {
                            if (self.saving && self.doSave(0)) {
                                self.saveStage = 0;
                                showText(new String[]{"保存成功"});
                                // Jumping to 60 makes the next frame leave to the saved state.
                                frameCount = 60;
                            }
                            break;
                        }
                        // Also leaves after frame 60 if the save never finished.
                        setState(backCode);
                        self.saving = false;
                    }
                    break;
                }
            // Wipe over the map, then state 15 enters the map.
            case 13:
                {
                    GameEngine.updateNpcs();
                    game.render(graphics);
                    GameCanvas self = this;
                    if (playWipe()) {
                        SpriteQueue.unloadImagesExcept(new int[0]);
                        // Resetting the engine phase lets the next loading screen start from phase
                        // 0.
                        setState((byte) 15);
                        self.game.phase = 0;
                    }
                    break;
                }
            case 14:
                drawTransition();
                break;
            // Sets the map state right away and draws it once.
            case 15:
                {
                    GameCanvas self = this;
                    setState((byte) 7);
                    // The flash timer blocks keys for three frames so a key held from the loader
                    // does nothing.
                    flashTimer = 3;
                    self.game.animFrame = 0;
                    game.render(graphics);
                    break;
                }
            // End screen, then back to the title.
            case 16:
                clearScreen(graphics, 0);
                drawCredits();
                break;
            case 17:
                {
                    clearScreen(graphics, 0);
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int x = baseX;
                    GameCanvas self = this;
                    GameCanvas self1 = this;
                    GameEngine.drawCaption(0, 0);
                    SpriteQueue.addText((byte) 4, "正在退出游戏", x + 18 + 70, baseY + 98 + 12, 33, 13172735, 1);
                    // Exits after 10 frames of the message.
                    if (++frameCount > 10) {
                        GameMIDlet.quit();
                    }
                    break;
                }
            // Returning to the title: frame 1 frees map and menu data, frame 11 enters the title.
            case 18:
                {
                    clearScreen(graphics, 0);
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int x = baseX;
                    GameCanvas self = this;
                    GameCanvas self1 = this;
                    GameEngine.drawCaption(0, 0);
                    SpriteQueue.addRect((byte) 1, x + 18, baseY + 98, 140, 30, true, 20, 4352884, 1);
                    SpriteQueue.addText((byte) 4, "正在返回主界面", x + 18 + 70, baseY + 98 + 12, 33, 7208956,
                            2);
                    if (frameCount == 1) {
                        SpriteQueue.unloadTilesExcept(new int[0]);
                        // The frame image 257 is kept, as the title and menus draw frames with it.
                        SpriteQueue.unloadImagesExcept(new int[]{257});
                        GameEngine.skills = null;
                        GameEngine.talents = null;
                        GameEngine.npcs = null;
                        GameTables.textA = null;
                        GameTables.textB = null;
                        System.gc();
                    }
                    if (++frameCount > 10) {
                        setState((byte) 2);
                    }
                    break;
                }
            // Battle: the scripts run before the controller updates and draws.
            case 19:
                SceneLoader.tickBattleScripts();
                game.actionController.update();
                game.actionController.render();
                break;
            // Battle loading: a white flash on frame 1, then from frame 3 one step per frame, and
            // on frame 12 the wipe state 22.
            case 20:
                {
                    GameCanvas self = this;
                    if (frameCount == 1) {
                        GameEngine.startFlash(2, 16777215);
                    }
                    // The waiting text is drawn on every frame from 3, while the steps below run.
                    if (frameCount >= 3) {
                        GameMap.resetCamera(0, 0);
                        GameEngine.drawCaption(0, 9000);
                        SpriteQueue.addText((byte) 4, "请稍候", GameMap.cameraX + 88, GameMap.cameraY + 220 - 50, 33, 16777215, 9000);
                        SpriteQueue.addText((byte) 4, "0号键自动战斗", GameMap.cameraX + 88, GameMap.cameraY + 220 - 30, 33, 16777215,
                                9000);
                        if (frameCount == 3) {
                            // Frame 3 frees map tables and images before the battle data are
                            // loaded on the next frames.
                            SpriteQueue.unloadImagesExcept(new int[0]);
                            SpriteQueue.unloadTilesExcept(new int[0]);
                            self.game.actionController.reset();
                            GameEngine.running = true;
                            GameEngine.screen.unloadMap();
                            EffectTable.effects.removeAllElements();
                            GameTables.layerA = null;
                            GameTables.layerB = null;
                            GameTables.animFrames = null;
                            GameTables.tableB = null;
                            GameTables.tableA = null;
                            GameTables.tableD = null;
                            GameTables.tableC = null;
                            GameTables.tableE = null;
                            GameTables.layerE = null;
                            GameTables.layerC = null;
                            GameTables.layerD = null;
                            GameTables.scriptTable = null;
                            GameTables.materialNames = null;
                            GameTables.materialPrices = null;
                            SpriteQueue.reset(150);
                            System.gc();
                        }
                        // The order matters: fighters, then enterBattle, then skills, then
                        // talents, which updatePartyMembers needs on frame 9; talents are freed on
                        // frame 10.
                        if (frameCount == 4) {
                            self.game.loadFighters();
                            System.gc();
                        }
                        if (frameCount == 5) {
                            self.game.enterBattle();
                            System.gc();
                        }
                        if (frameCount == 6) {
                            System.gc();
                        }
                        if (frameCount == 7) {
                            self.game.loadSkills();
                            System.gc();
                        }
                        if (frameCount == 8) {
                            self.game.loadTalents();
                            System.gc();
                        }
                        if (frameCount == 9) {
                            GameEngine.updatePartyMembers();
                            GameEngine.refreshPartyStatus();
                            System.gc();
                        }
                        if (frameCount == 10) {
                            GameEngine.talents = null;
                            System.gc();
                        }
                        if (frameCount == 11) {
                            self.game.loadRegionData();
                            System.gc();
                        }
                        // The wipe state 22 starts the battle controller when it ends.
                        if (frameCount == 12) {
                            setState((byte) 22);
                        }
                    }
                    frameCount++;
                    break;
                }
            // Dialog over the battle view.
            case 21:
                game.actionController.render();
                drawDialogText(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            // Wipe over the running battle, then state 19 with the controller started.
            case 22:
                {
                    game.actionController.update();
                    game.actionController.render();
                    GameCanvas self = this;
                    if (playWipe()) {
                        setState((byte) 19);
                        self.game.actionController.start((byte) 0);
                    }
                    break;
                }
            // Loading back from a battle to the map.
            case 23:
                runLoadingStep();
                break;
            case 24:
            case 99:
                inputHandler.draw(GameMap.cameraX, GameMap.cameraY);
                break;
            case 25:
                drawCredits(GameMap.cameraX, GameMap.cameraY);
                break;
            // Popup held at full view until a key.
            case 26:
                if (GameEngine.paused) {
                    game.actionController.render();
                } else {
                    game.render(graphics);
                }
                drawMessageBox();
                break;
            // General loader: over 10 frames it frees what the previous state (backCode) used and
            // loads what nextState needs, then enters nextState.
            case 28:
                {
                    GameCanvas self = this;
                    GameEngine.drawCaption(0, 10);
                    SpriteQueue.addText((byte) 4, "请稍候", GameMap.cameraX + 88, GameMap.cameraY + 110, 33, 16777215, 10);
                    // Bar width is frameCount*176/9, the full width at frame 9.
                    SpriteQueue.addRect((byte) 1, GameMap.cameraX, GameMap.cameraY + 220 - 30, frameCount * 176 / 9, 3, true, 20, 16711680, 9999);
                    // Frame 2 frees: the map data when coming from the map, the menu tables when
                    // coming from the party menu.
                    if (frameCount == 2) {
                        SpriteQueue.unloadImagesExcept(new int[0]);
                        if (backCode == 7) {
                            SpriteQueue.unloadTilesExcept(new int[0]);
                            GameEngine.screen.unloadMap();
                            GameTables.layerA = null;
                            GameTables.layerB = null;
                            GameTables.animFrames = null;
                            GameTables.tableB = null;
                            GameTables.tableA = null;
                            GameTables.tableD = null;
                            GameTables.tableC = null;
                            GameTables.tableE = null;
                            GameTables.layerE = null;
                            GameTables.layerC = null;
                            GameTables.layerD = null;
                            GameTables.scriptTable = null;
                            // The fishing state 52 gets a smaller sprite queue than the others.
                            if (nextState == 52) {
                                SpriteQueue.reset(100);
                            } else {
                                SpriteQueue.reset(150);
                            }
                            System.gc();
                        } else if (backCode == 29) {
                            GameTables.textA = null;
                            GameTables.textB = null;
                            GameEngine.skills = null;
                            GameEngine.talents = null;
                            GameTables.layerC = null;
                            GameTables.layerD = null;
                            GameTables.scriptTable = null;
                            System.gc();
                        }
                        // The record list state 30 does not need skills and talents.
                        if (nextState == 30) {
                            GameEngine.skills = null;
                            GameEngine.talents = null;
                            System.gc();
                        }
                    }
                    // Frame 3 loads skills for states reached from the map other than 30 and 52,
                    // and rebuilds the map when returning to it.
                    if (frameCount == 3) {
                        if (backCode == 7 && nextState != 30 && nextState != 52) {
                            self.game.loadSkills();
                            System.gc();
                        }
                        if (nextState == 7) {
                            SpriteQueue.reset(100);
                            self.game.loadRoomSprites();
                            GameEngine.screen.load();
                            System.gc();
                        }
                    }
                    // Frame 4 loads the task data for the record list, or skills for the party
                    // menu if none are loaded.
                    if (frameCount == 4) {
                        if (nextState == 30) {
                            GameEngine.loadTasks();
                            System.gc();
                        } else if (nextState == 29) {
                            if (GameEngine.skills == null) {
                                self.game.loadSkills();
                            }
                            System.gc();
                        }
                    }
                    // Frame 5 loads talents and updates the party when coming from the map.
                    if (frameCount == 5) {
                        if (backCode == 7 && nextState != 30 && nextState != 52) {
                            self.game.loadTalents();
                            GameEngine.updatePartyMembers();
                        }
                        System.gc();
                    }
                    // The map's scene data load on frame 7, after the screen data of frame 3.
                    if (frameCount == 7 && nextState == 7) {
                        self.game.loadSceneMaps();
                        System.gc();
                    }
                    // The party menu still gets talents if none were loaded before frame 9.
                    if (frameCount == 9 && nextState == 29 && GameEngine.talents == null) {
                        self.game.loadTalents();
                        GameEngine.updatePartyMembers();
                    }
                    System.gc();
                    // Leaving through setState from 28 keeps backCode as the state before the
                    // loader.
                    if (++frameCount >= 10) {
                        setState(nextState);
                    }
                    break;
                }
            // Party menu: seven labels and the selected one drawn again as a highlighted tab.
            case 29:
                {
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int one = 1;
                    int y = baseY;
                    int x = baseX;
                    GameCanvas self = this;
                    GameCanvas self1 = this;
                    GameEngine.drawCaption(0, 0);
                    fillScreen(x, y, 1);
                    // Menu position to label index: 0 to 4 in order, then 7 and 6, so the label
                    // order differs from the table's.
                    byte[] levels = {0, 1, 2, 3, 4, 7, 6};
                    String[] labels = {"状态", "背包", "装备", "法术", "炼制",
                            "存档", "系统", "任务", "商店"};
                    for (int i = 0; i < levels.length; i++) {
                        // All labels are drawn in black first; drawTab draws the selected one over
                        // it in white.
                        SpriteQueue.addText((byte) 4, labels[levels[i]], x + 14 + 53, y + i * 26, 20, 0, 1);
                    }
                    drawTab(x + 14 + 53, y + 26 * self.menuCursor, levels[self.menuCursor], 1);
                    self.drawGoldInfo(x + 88 - 44, y + 220 - 18, 1);
                    drawButtons(0, 1, false);
                    break;
                }
            // Status screen of the hero in party slot sceneId.
            case 31:
                {
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    Unit hero = GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]];
                    int y = baseY;
                    int x = baseX;
                    GameCanvas self = this;
                    GameCanvas self1 = this;
                    GameEngine.drawCaption(0, 0);
                    fillScreen(x, y, 1);
                    drawTab(x + 20, y + 7, 0, 1);
                    int one = 1;
                    Unit hero1 = hero;
                    int top = y + 40;
                    int left = x + 10;
                    GameCanvas self2 = self;
                    int two = 1;
                    Unit hero2 = hero1;
                    int top2 = top;
                    int left2 = left;
                    SpriteQueue.addImage(262, left2, top2, 20, (byte) 0, two);
                    SpriteQueue.addText((byte) 4, hero2.name, left2 + 13, top2 + 10, 20, 16777215, two);
                    SpriteQueue.addImageRegion(263, left + 94, top + 5, 41, 36, 30, 14, 20, (byte) 0, 1);
                    SpriteQueue.drawNumber(hero1.level, 265, 0, left + 128, top + 6 + 12, 11, 12, 0, 3, 1);
                    // Bars sit beside the portrait; the energy bar is drawn below.
                    drawStatBars(hero1, left + 91, top + 27, 1);
                    if (menuMode == 29 || menuMode == 31) {
                        self2.drawVitalBars(left + 1, top + 78, hero1, 1);
                    }
                    drawStatIcons(x + 7, y + 150, 1);
                    drawStatValues(x + 7, y + 150, hero, 1);
                    // Arrows to switch heroes only appear with more than one member.
                    if (GameEngine.partySlots.length > 1) {
                        drawSideArrow(x + 14, y + 137, 3, 1);
                        drawSideArrow(x + 176 - 35, y + 137, 1, 1);
                    }
                    drawButtons(-1, 1, false);
                    break;
                }
            case 32:
                drawPanel(GameMap.cameraX, GameMap.cameraY, 0, 1);
                break;
            // Bag screen with the action popup above the selected entry.
            case 33:
                {
                    drawPanel(GameMap.cameraX, GameMap.cameraY, 0, 1);
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int x = baseX;
                    GameCanvas self = this;
                    // The popup ends at the screen middle and grows upward with its row count: 3
                    // rows give 14+51 = 65 pixels.
                    int y = 110 - (14 + 17 * (self.menuLength + 1));
                    drawFrame((short) 257, self.frameRects, x + 69, baseY + y, 39, 14 + 17 * (self.menuLength + 1), 4352884, 1);
                    for (int i = 0; i < self.menuLength + 1; i++) {
                        drawSpriteRow(1, x + 69 + 6, baseY + y + 7 + i * 17, 27, 16, 0, i == self.optionCursor ? 78654 : 19294, 1);
                        // A two-row popup (menuLength 1) starts one label row later, skipping the
                        // first label.
                        SpriteQueue.addImageRegion(263, x + 69 + 8, baseY + y + 9 + i * 17, i == self.optionCursor ? 23 : 0,
                                (self.menuLength == 1 ? 12 : 0) + i * 12, 23, 12, 20, (byte) 0, 1);
                    }
                    break;
                }
            // Target picker: all party members at 63-pixel spacing, arrows at the targets, and on
            // confirm the item is used.
            case 34:
                {
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int one = 1;
                    int y = baseY;
                    int x = baseX;
                    GameCanvas self = this;
                    GameCanvas self1 = this;
                    GameEngine.drawCaption(0, 0);
                    fillScreen(x, y, 1);
                    // Energy bars are not drawn here, since the state is neither 29 nor 31.
                    for (int i = 0; i < GameEngine.partySlots.length; i++) {
                        Unit hero = GameEngine.party[GameEngine.partySlots[i]];
                        int one2 = 1;
                        Unit hero1 = hero;
                        int top = y + i * 63;
                        int left = x + 8;
                        GameCanvas self2 = self;
                        SpriteQueue.addText((byte) 4, hero1.name, left + 13, top + 10, 20, 16777215, one2);
                        drawStatBars(hero1, left + 91, top + 12, one2);
                        if (menuMode == 29 || menuMode == 31) {
                            self2.drawVitalBars(left + 1, top + 63, hero1, one2);
                        }
                    }
                    drawButtons(0, 1, false);
                    // The entry used is the one selected in the bag, which must exist.
                    byte[] entry = (byte[]) GameEngine.itemBag.elementAt(self.cursor2);
                    byte target;
                    // Target 1 marks one member, targets 3 and 0 mark all members.
                    if ((target = GameEngine.items[entry[1]].target) == 1) {
                        drawSideArrow(x + 38, y + 29 + self.activeMember * 63, 1, 1);
                    } else if (target == 3 || target == 0) {
                        for (int i = 0; i < GameEngine.partySlots.length; i++) {
                            drawSideArrow(x + 38, y + 29 + i * 63, 1, 1);
                        }
                    }
                    // Confirm: the engine first checks the item can be used on the chosen member
                    // or the party; if not, nothing is used.
                    if (self.confirmPending) {
                        if (target == 1) {
                            if (!self.game.canUseItemOn(self.activeMember, GameEngine.items[entry[1]])) {
                                self.confirmPending = false;
                                break;
                            }
                            self.applyEffect(GameEngine.party[GameEngine.partySlots[self.activeMember]], GameEngine.items[entry[1]]);
                        } else if (target == 3) {
                            if (!self.game.useItemOnParty(GameEngine.items[entry[1]])) {
                                self.confirmPending = false;
                                break;
                            }
                            for (int i = 0; i < GameEngine.partySlots.length; i++) {
                                self.applyEffect(GameEngine.party[GameEngine.partySlots[i]], GameEngine.items[entry[1]]);
                            }
                        } else if (target == 0) {
                            // Target 0 applies to the first member only and reports the repel.
                            self.applyEffect(GameEngine.party[GameEngine.partySlots[0]], GameEngine.items[entry[1]]);
                            showText(new String[]{"使用了驱魔香"});
                        }
                        byte count;
                        // One item used: a stack above 1 loses one and the picker stays; the last
                        // one removes the entry and returns to the bag.
                        if ((count = entry[0]) > 1) {
                            GameEngine.reduceStack(1, (byte) 1, self.cursor2);
                            break;
                        }
                        GameEngine.removeAt(self.cursor2, (byte) 1);
                        setState((byte) 32);
                        self.scrollList();
                    }
                    break;
                }
            // Sell panel at half price; on confirm it adds the money and removes or shrinks the
            // stack.
            case 35:
                {
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int layer = 10;
                    int y = baseY;
                    int x = baseX;
                    GameCanvas self = this;
                    // The half percentage lasts only while this frame draws and is set back to 100
                    // below.
                    pricePercent = 50;
                    byte count = self.getEntryCount(self.cursor2);
                    byte itemId = self.getEntryId(self.cursor2);
                    byte category = self.getEntryCategory(self.cursor2);
                    // An empty stack is not sold.
                    if (count != 0) {
                        short price = 0;
                        // Equipment is sold one piece at a time whatever the count.
                        if (category == 0) {
                            price = (short) (GameEngine.equipments[itemId].price * pricePercent / 100);
                            count = 1;
                        } else if (category == 1) {
                            price = (short) (GameEngine.items[itemId].price * pricePercent / 100);
                        } else if (category == 2) {
                            price = (short) (GameTables.materialPrices[itemId] * pricePercent / 100);
                        } else if (category == 3) {
                            // Herbs (category 3) cannot be sold; the panel closes at once.
                            setState(backCode);
                            break;
                        }
                        self.drawSellPanel(x, y, 38, 110, price, true, 10);
                        if (self.confirmPending) {
                            // Gain is at least 1 gold even when the price rounds to 0.
                            GameEngine.money += Math.max(1, price * self.amount);
                            // Selling the whole stack removes the entry and fixes the cursor; a
                            // part lowers the count.
                            if (self.amount == count) {
                                GameEngine.removeAt(self.cursor2, category);
                                self.scrollList();
                            } else if (self.amount < count) {
                                GameEngine.reduceStack(self.amount, category, self.cursor2);
                            }
                            setState((byte) 32);
                            self.confirmPending = false;
                        }
                        pricePercent = 100;
                    }
                    break;
                }
            // Equipment screens all share one drawing method.
            case 36:
            case 37:
            case 38:
            case 39:
                drawHeroDetail(GameMap.cameraX, GameMap.cameraY, GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                break;
            // Talent grid for browsing (40) and for choosing a cell (41).
            case 40:
            case 41:
                {
                    Unit hero = GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]];
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int x = baseX;
                    Unit hero1 = hero;
                    GameCanvas self = this;
                    GameCanvas self1 = this;
                    GameEngine.drawCaption(0, 0);
                    fillScreen(x, baseY, 1);
                    Unit hero2 = hero1;
                    int top = baseY - 14;
                    int left = x;
                    GameCanvas self2 = self;
                    // Switching heroes is only allowed in browse mode.
                    if (GameEngine.partySlots.length > 1 && menuMode == 40) {
                        drawSideArrow(left - 4 + 4, top + 10 + 7, 3, 1);
                        drawSideArrow(left - 4 + 88, top + 10 + 7, 1, 1);
                    }
                    SpriteQueue.addText((byte) 4, hero2.name, left - 4 + 14 + 8, top + 10 + 5, 20, 16777215, 1);
                    int one = 1;
                    Unit hero3 = hero1;
                    int w = 152;
                    int h = 56;
                    int top3 = baseY + 15;
                    int left3 = x - 2;
                    GameCanvas self3 = self;
                    int zero = 0;
                    // One icon per non-empty cell, greyed when its requirements are not met.
                    for (int i = 0; i < self3.equipSlots[hero3.index].length; i++) {
                        if (self3.equipSlots[hero3.index][i] != -1) {
                            byte icon;
                            // The icon id's tens digit picks the image: 280 to 283 for 0 to 3, 279
                            // for 4; other values leave the previous image.
                            switch ((icon = GameEngine.talents[self3.equipSlots[hero3.index][i]].icon) / 10) {
                                case 0:
                                    zero = 280;
                                    break;
                                case 1:
                                    zero = 281;
                                    break;
                                case 2:
                                    zero = 282;
                                    break;
                                case 3:
                                    zero = 283;
                                    break;
                                case 4:
                                    zero = 279;
                                    break;
                                default:
                                    break;
                            }
                            byte column;
                            // The ones digit picks the icon row, 23 pixels each.
                            int iconX = (column = (byte) (icon - icon / 10 * 10)) * 23;
                            // Grid columns hold 4 cells: cell i is in column i/4, 28 pixels apart.
                            // Cell 9 sits at x 8+0+56 = 64, y 16+1*38 = 54.
                            int cellX = 8 + i / 4 % 2 * 56 / 2 + i / 8 * 56;
                            // Rows are 38 pixels apart.
                            int cellY = 16 + i % 4 * 152 / 4;
                            byte talentId = self3.equipSlots[hero3.index][i];
                            byte talent = talentId;
                            Unit hero4 = hero3;
                            GameCanvas self4 = self3;
                            byte parent;
                            int ok;
                            // Met means the parent talent (if any, 100 means none) is learned and
                            // the hero's level is high enough.
                            if ((parent = GameEngine.talents[talent].prerequisite) != 100) {
                                if (!self4.game.hasPrerequisite(hero4, parent)) {
                                    ok = 0;
                                } else if (!GameEngine.hasLevel(hero4, GameEngine.talents[talent].requiredLevel)) {
                                    ok = 0;
                                } else {
                                    ok = 1;
                                }
                            } else if (!GameEngine.hasLevel(hero4, GameEngine.talents[talent].requiredLevel)) {
                                ok = 0;
                            } else {
                                ok = 1;
                            }
                            int ok2 = ok;
                            // Met icons use the left column of the image, unmet ones the right.
                            SpriteQueue.addImageRegion(zero, left3 + cellX, top3 + cellY, ok2 != 0 ? 0 : 23, iconX, 23, 23, 20, (byte) 0, 1);
                            int one2 = 1;
                            int idx = i;
                            Unit hero5 = hero3;
                            int cy = top3 + cellY;
                            int cx = left3 + cellX;
                            GameCanvas self5 = self3;
                            byte slotTalent = self3.equipSlots[hero5.index][idx];
                            byte parent2;
                            // A talent with a parent gets a connector from the parent's cell; a
                            // missing parent gives -1.
                            if ((parent2 = GameEngine.talents[slotTalent].prerequisite) != 100) {
                                byte parentId = parent2;
                                Unit hero6 = hero5;
                                GameCanvas self6 = self5;
                                int k = 0;
                                byte parentSlot;
                                // Finds the slot that holds the parent talent, -1 if none.
                                while (true) {
                                    if (k >= self6.equipSlots[hero6.index].length) {
                                        parentSlot = -1;
                                        break;
                                    }
                                    if (self6.equipSlots[hero6.index][k] == parentId) {
                                        parentSlot = (byte) k;
                                        break;
                                    }
                                    k++;
                                }
                                byte parentSlot2 = parentSlot;
                                // Difference 1 is the cell right above in the column; 2 two cells
                                // above, with a longer connector; 4 the cell to the left.
                                if (idx - parentSlot2 == 1) {
                                    SpriteQueue.addImageRegion(278, cx + 7, cy - 1, 9, 0, 9, 13, 36, (byte) 0, one2);
                                } else if (idx - parentSlot2 == 2) {
                                    SpriteQueue.addImageRegion(278, cx + 7, cy - 1, 0, 0, 9, 51, 36, (byte) 0, one2);
                                } else if (idx - parentSlot2 == 4) {
                                    SpriteQueue.addImageRegion(278, cx - 1 - 13, cy + 7, 9, 13, 13, 9, 20, (byte) 0, one2);
                                }
                            }
                            // Cursor on the selected cell, not drawn in browse mode.
                            self3.drawCursor(left3 + cellX, top3 + cellY, i == self3.colCount, 1);
                            if (ok2 != 0) {
                                int one3 = 1;
                                Unit hero7 = hero3;
                                byte ownTalent = talentId;
                                int idx2 = i;
                                int cy2 = top3 + cellY + 23;
                                int cx2 = left3 + cellX + 23;
                                GameCanvas self7 = self3;
                                // Rank badge: current rank / maximum, only for met cells with a
                                // rank.
                                byte shownLevel = self3.collisionData[idx2][0];
                                byte maxLevel = self7.collisionData[idx2][1];
                                if (shownLevel != -1) {
                                    // The current rank digit uses a second digit row when it
                                    // equals the learned rank, the first row when they differ.
                                    byte required = getLearnedLevel(hero7, ownTalent);
                                    drawSpriteRow(1, cx2 - 12, cy2 - 9, 16, 9, 0, 0, one3);
                                    SpriteQueue.addImageRegion(267, cx2 - 11, cy2 - 1, shownLevel * 6, shownLevel == required ? 0 : 7, 6, 7, 36, (byte) 0, one3);
                                    SpriteQueue.addImageRegion(267, cx2 - 8, cy2 - 1, 60, 0, 6, 7, 36, (byte) 0, one3);
                                    SpriteQueue.addImageRegion(267, cx2 - 3, cy2 - 1, maxLevel * 6, 0, 6, 7, 36, (byte) 0, one3);
                                }
                            }
                        }
                    }
                    short points = GameEngine.skillPoints;
                    int one4 = 1;
                    int zero2 = 0;
                    short shown = points;
                    int zero3 = 0;
                    int top4 = baseY + 2;
                    int left4 = x + 176 - 35;
                    GameCanvas self8 = self;
                    SpriteQueue.addImageRegion(263, left4 - 36, top4 + 3, 0, 36, 41, 12, 20, (byte) 0, 1);
                    // Skill points are right-aligned in three digits.
                    SpriteQueue.drawNumber(shown, 274, 0, left4 + 7 + (3 - SpriteQueue.digitCount(shown) << 3), top4 + 9 + 4, 8, 7, 0, 3, 1);
                    if (menuMode == 30) {
                        SpriteQueue.addImageRegion(274, left4 + 7 + 24, top4 + 9 + 4, 80, 0, 8, 7, 36, (byte) 0, 1);
                    }
                    int one5 = 1;
                    int bottom = baseY + 220 - 18;
                    int centerX = x + 88;
                    GameCanvas self9 = self;
                    // In cell mode a blinking hint alternates two 12-pixel rows of image 264 every
                    // 4 frames.
                    if (menuMode == 41) {
                        drawSpriteRow(1, centerX - 44, bottom, 88, 18, 0, 4418419, 1);
                        if (animTick / 4 % 2 == 1) {
                            SpriteQueue.addImageRegion(264, centerX - 29, bottom + 3, 0, 0, 58, 12, 20, (byte) 0, 1);
                        } else {
                            SpriteQueue.addImageRegion(264, centerX - 29, bottom + 3, 0, 12, 58, 12, 20, (byte) 0, 1);
                        }
                    }
                    drawButtons(0, 1, false);
                    break;
                }
            // Talent rank details.
            case 42:
                drawUpgradePanel(GameMap.cameraX, GameMap.cameraY, GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                break;
            case 43:
                drawMaterials(GameMap.cameraX, GameMap.cameraY);
                break;
            case 44:
                drawMaterials(GameMap.cameraX, GameMap.cameraY);
                drawForgePanel(GameMap.cameraX, GameMap.cameraY);
                break;
            // Forge progress bar: after 30 frames it returns to the forge state with a confirm
            // pending, which drawForgePanel then carries out.
            case 45:
                {
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int one = 1;
                    int y = baseY;
                    int x = baseX;
                    GameCanvas self = this;
                    drawProgressBar(x + 11, y + 110, frameCount, 30, 1);
                    if (++frameCount > 30) {
                        setState(backCode);
                        self.confirmPending = true;
                    }
                    break;
                }
            // Shop pages and their purchase panels; key handling moves between them.
            case 46:
                drawShopPage(GameMap.cameraX, GameMap.cameraY, 0, 10);
                break;
            case 47:
                buyItem(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            case 48:
                drawShopPage(GameMap.cameraX, GameMap.cameraY, 1, 10);
                break;
            case 49:
                buyMaterial(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            case 50:
                drawShopPage(GameMap.cameraX, GameMap.cameraY, 2, 10);
                break;
            case 51:
                {
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int layer = 10;
                    int y = baseY;
                    int x = baseX;
                    GameCanvas self = this;
                    // Material purchase panel, handled here directly.
                    byte stock = potionEntries[self.cursor2][0];
                    byte itemId = self.potionEntries[self.cursor2][1];
                    // A row with a zero first byte is not for sale.
                    if (stock == 0) {
                        setState(backCode);
                        break;
                    }
                    short price = (short) (GameTables.materialPrices[itemId] * pricePercent / 100);
                    self.drawSellPanel(x, y, 38, 85, price, false, 10);
                    if (self.confirmPending) {
                        setState((byte) 50);
                        if (GameEngine.money >= price * self.amount) {
                            GameEngine.money -= price * self.amount;
                            // Materials stack, so they are added as one entry with the whole
                            // amount.
                            GameEngine.addItem(self.amount, itemId, (byte) 2);
                            showText(new String[]{new StringBuffer().append("买入 #B").append(GameTables.materialNames[itemId]).append("#AX")
                                    .append(self.amount).toString()});
                        } else {
                            showText(new String[]{"钱不够了"});
                            if (PlayerData.smsData[0] == 0) {
                                switchScene(6);
                            }
                        }
                        self.confirmPending = false;
                    }
                    break;
                }
            // Fishing and puzzle states are run by the engine.
            case 52:
                game.updateFishing();
                game.drawFishing(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            case 53:
                game.drawBackground(GameMap.cameraX, GameMap.cameraY, 10);
                game.drawStatus(GameMap.cameraX + 5, GameMap.cameraY + 5, 10);
                game.drawResult(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            case 54:
                game.drawPuzzleIntro(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            case 55:
                game.updatePuzzle(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            case 56:
                game.updatePuzzle(GameMap.cameraX, GameMap.cameraY, 10);
                game.drawPuzzleResult(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            // Enchant confirmation: the hero's selected piece and the chosen enchant item.
            case 57:
                {
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int layer = 2000;
                    int y = baseY;
                    int x = baseX;
                    GameCanvas self = this;
                    int cx = x + 88;
                    int cy = y + 110;
                    drawFrame((short) 257, self.frameRects, cx - 85, cy - 35, 170, 70, 4352884, 2000);
                    SpriteQueue.addImageRegion(256, cx - 85 + 3, cy + 35 - 3, 0, 0, 37, 19, 36, (byte) 0, 2000);
                    SpriteQueue.addImageRegion(256, cx + 85 - 3 - 37, cy + 35 - 3, 37, 0, 37, 19, 36, (byte) 0, 2000);
                    // The selected slot must hold a piece; the key handler only reaches this via
                    // the enchant option, which needs a filled slot.
                    String equipName = GameEngine.equipments[GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]].equipment[self.cursor][0]].name;
                    byte[] entry = (byte[]) self.bagList.elementAt(self.listCursor);
                    String enchantName = GameEngine.items[entry[1]].name;
                    SpriteQueue.addText((byte) 4, new StringBuffer().append("确定要为").append(equipName).toString(), cx,
                            cy - 35 + 12, 33, 13238271, 2000);
                    SpriteQueue.addText((byte) 4, "附魔:", cx - 30, cy - 35 + 12 + 20, 33, 13238271, 2000);
                    SpriteQueue.addText((byte) 4, enchantName, cx + 30, cy - 35 + 12 + 20, 33, 16777104, 2000);
                    break;
                }
            // Enchanting: 30 frames of progress, then the enchant is written into the slot and one
            // enchant item is used.
            case 58:
                {
                    drawHeroDetail(GameMap.cameraX, GameMap.cameraY, GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int x = baseX;
                    GameCanvas self = this;
                    if (++frameCount <= 30) {
                        drawFrame((short) 257, self.frameRects, x + 88 - 85, baseY + 110 + 20 - 50, 170, 50, 4352884, 1);
                        SpriteQueue.addText((byte) 4, "附魔中", x + 88, baseY + 110 + 20 - 50 + 15, 33, 16777215, 1);
                        drawProgressBar(x + 11, baseY + 110, frameCount, 30, 1);
                        break;
                    }
                    // bagList and entityList still match from when the enchant list was built.
                    Unit hero = GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]];
                    byte listCursor = self.listCursor;
                    Unit hero1 = hero;
                    GameCanvas self1 = self;
                    byte[] entry = (byte[]) self.bagList.elementAt(listCursor);
                    // Only kind 6 items can enchant.
                    if (GameEngine.items[entry[1]].kind == 6) {
                        short shortValue = ((Integer) self1.entityList.elementAt(listCursor)).shortValue();
                        byte enchantId = entry[1];
                        // The slot's second byte holds the enchant item id.
                        hero1.equipment[self1.cursor][1] = enchantId;
                        // entityList holds the index in the item bag, so the right stack is
                        // reduced or removed.
                        if (entry[0] > 1) {
                            GameEngine.reduceStack(1, (byte) 1, shortValue);
                        } else if (entry[0] == 1) {
                            GameEngine.removeAt(shortValue, (byte) 1);
                        }
                        hero1.recalc();
                    }
                    // Back on the slot view with the list reset.
                    setState((byte) 36);
                    self.listCursor = 0;
                    self.scrollOffset2 = 0;
                    break;
                }
            // Shop menu.
            case 59:
                drawShopMenu(GameMap.cameraX, GameMap.cameraY);
                break;
            // Promo pages.
            case 115:
                drawPage(graphics, GameMap.cameraX, GameMap.cameraY);
                break;
            default:
                break;
        }
        // The banner waits for any popup to close, then shows for 25 frames and enters mapIndex.
        if (pendingMessageFlag && !popupShown) {
            GameCanvas self = this;
            drawFrame((short) 257, self.frameRects, GameMap.cameraX, GameMap.cameraY, 176, 30, 4352884, 9000);
            SpriteQueue.addText((byte) 4, extraText, GameMap.cameraX + 88, GameMap.cameraY + 12, 33, animTick % 3 == 0 ? 8182526 : 16777215, 9000);
            if (!popupShown && ++self.frameTime > 25) {
                self.frameTime = 0;
                pendingMessageFlag = false;
                setState(mapIndex);
            }
        }
        // The record list has no case in the switch and is drawn here: tabs, three rows, markers
        // and a slider.
        if (menuMode == 30) {
            int baseX = GameMap.cameraX;
            int baseY = GameMap.cameraY;
            Graphics gfx = graphics;
            int y = baseY;
            int x = baseX;
            GameCanvas self = this;
            GameCanvas self1 = this;
            GameEngine.drawCaption(0, 0);
            fillScreen(x, y, 1);
            drawButtons(-1, 1, false);
            Graphics gfx2 = gfx;
            int top = y + 23;
            int left = x + 2;
            GameCanvas self2 = self;
            drawFrame((short) 257, self2.frameRects, left, top, 172, 162, 4352884, 1);
            self2.drawEdgeFrame(left, top + 67, 172, false, 1);
            self2.drawSlotRow(left + 176 - 10, top - 23, 23, 24, self2.iconIndex, 1);
            int one = 1;
            int w = 147;
            int top3 = top + 7;
            int left3 = left + 8;
            GameCanvas self3 = self2;
            drawSpriteRow(3, left3, top3, 147, 20, 21, 19294, 1);
            // The highlight shows only when the current tab has entries.
            if (lastKey != -1 && self3.listMode == 0 || !GameEngine.learnedSkills.isEmpty() && self3.listMode == 1) {
                drawSpriteRow(1, left3, top3 + self3.scrollOffset2 * 21, 147, 20, 21, 78654, 1);
            }
            int one2 = 1;
            int top4 = top3;
            int rowX = left3 + 20;
            GameCanvas self4 = self3;
            // First visible row, the cursor minus its offset.
            int first = self3.selectedIndex - self4.scrollOffset2;
            if (self4.listMode == 0) {
                // Tab 0 shows rows 0 to lastKey, at most three at a time.
                int min = Math.min(first + 3, lastKey + 1);
                for (int i = first; lastKey != -1 && i < min; i++) {
                    SpriteQueue.addText((byte) 4, GameTables.textA[i][0], rowX, top4 + 10 + lineHeight / 2 + (i - first) * 21, 36,
                            i == self4.selectedIndex ? 13107198 : 6859682, one2);
                    // Every row but the last gets a marker image.
                    if (i != lastKey) {
                        SpriteQueue.addImageRegion(255, rowX + 88 - 10, top4 - 3 + (i - first) * 21, 19, 0, 45, 28, 20, (byte) 0, one2);
                    }
                }
            } else if (self4.listMode == 1) {
                int min = Math.min(first + 3, GameEngine.learnedSkills.size());
                for (int i = first; !GameEngine.learnedSkills.isEmpty() && i < min; i++) {
                    byte byteValue = ((Integer) GameEngine.learnedSkills.elementAt(i)).byteValue();
                    SpriteQueue.addText((byte) 4, GameTables.textB[byteValue][0], rowX, top4 + 10 + lineHeight / 2 + (i - first) * 21, 36,
                            i == self4.selectedIndex ? 13107198 : 6859682, one2);
                }
            }
            // The slider follows selectedIndex over itemCount rows.
            drawSlider(left3 + 147 + 5, top3 + 6, self3.selectedIndex, self3.itemCount, 6, 50, 1);
        }
        // Everything queued this frame is drawn here; direct Graphics drawing must come after it
        // to appear on top.
        flushPendingDraws(graphics);
        // the description is drawn straight onto the screen: after the queue, whose panels would cover it
        drawDetailText(graphics);
        if (menuMode == 30) {
            drawScrollingText(graphics);
        }
    }

	/**
	 * Renders the queue in layer order, then unloads images the effect table released.
	 */
	private void flushPendingDraws(Graphics g) {
		// 按层级插入排序后依次绘制
		for (int i = 1; i < SpriteQueue.orderCount; i++) {
			// Insertion sort of the index list by layer. The strict comparison keeps equal layers
			// in queue order, so later entries on a layer draw over earlier ones.
			if (SpriteQueue.layer[SpriteQueue.order[i]] < SpriteQueue.layer[SpriteQueue.order[i - 1]]) {
				short s = SpriteQueue.order[i];
				int j = i - 1;
				// Shifts larger layers one place right until the slot for the moved entry is
				// found.
				do {
					SpriteQueue.order[j + 1] = SpriteQueue.order[j];
				} while (--j >= 0
						&& SpriteQueue.layer[s] < SpriteQueue.layer[SpriteQueue.order[j]]);
				SpriteQueue.order[j + 1] = s;
			}
		}
		for (int i = 0; i < SpriteQueue.orderCount; i++)
			SpriteQueue.drawEntry(g, SpriteQueue.order[i]);
		// The queue is empty for the next frame.
		SpriteQueue.orderCount = 0;
		// A zero first id means nothing was released.
		if (EffectTable.removedIds[0] != 0) {
			for (int i = 0; i < EffectTable.removedIds.length; i++) {
				if (EffectTable.removedIds[i] == 0)
					continue;
				// When the first released id is 58, nothing is unloaded.
				if (EffectTable.removedIds[0] != 58)
					SpriteQueue.unloadImage(EffectTable.removedIds[i]);
			}
			// A new list of 10 empty ids and a zero count restart collection.
			EffectTable.removedIds = new short[10];
			EffectTable.removedCount = 0;
		}
	}

	/**
	 * Draws the description straight on the Graphics inside a clip, scrolling it when it is longer
	 * than the box.
	 */
	private void drawDetailText(Graphics g) {
		if (detailLines == null)
			return;
		// Any held key restarts the scroll and its delay.
		if (keyHeld) {
			detailScroll = 0;
			scrollDelay = 20;
		}
		// A three-row box at y 120, otherwise a two-row box at y 142.
		int textY = lineCount == 3 ? 120 : 142;
		g.setClip(10, textY, 220, lineCount == 3 ? 60 : 40);
		g.setColor(0xC9FFFF);
		if (scrollDelay > 0)
			scrollDelay--;
		// Scrolls one pixel per frame once the delay runs out, but only when there are more lines
		// than rows.
		if (detailLines.length > lineCount) {
			if (scrollDelay == 0) {
				detailScroll++;
				// After scrolling past all lines it restarts below the box: 5 lines reach 100,
				// then it jumps to -60 for three rows.
				if (detailScroll == detailLines.length * 20) {
					detailScroll = (short) (lineCount * -20);
				}
			}
		}
		for (int i = 0; i < detailLines.length; i++) {
			// The last line is highlighted for an enchant.
			if (i == detailLines.length - 1 && hasLink) {
				g.setColor(0xFFFF90);
				hasLink = false;
			}
			g.drawString(detailLines[i], 10, textY + 10 - lineHeight / 2 + i
					* 20 - detailScroll, Graphics.TOP | Graphics.LEFT);
		}
		// Cleared so the description vanishes unless the screen sets it again next frame.
		detailLines = null;
	}

	/**
	 * Rows of the record list: tab 0 has lastKey+1 rows, tab 1 one per learned skill.
	 */
	private static byte getTypeCount(int type) {
		byte count = 0;
		if (type == 0)
			count = (byte) (lastKey + 1);
		else if (type == 1)
			count = (byte) GameEngine.learnedSkills.size();
		return count;
	}

	/**
	 * Number of entries of the bag tab mode: 0 items, 1 equipment, 2 materials, 3 herbs.
	 */
	private short getItemCount(int mode) {
		short count = 0;
		if (mode == 0)
			count = (short) GameEngine.itemBag.size();
		else if (mode == 1)
			count = (short) GameEngine.equipmentBag.size();
		else if (mode == 2)
			count = (short) GameEngine.materialBag.size();
		else if (mode == 3)
			count = (short) GameEngine.herbBag.size();
		return (short) Math.max(count, 0);
	}

	/**
	 * Stack count of the entry at index in the current bag tab; equipment is always 1.
	 */
	private byte getEntryCount(int index) {
		byte id = 0;
		// Bag entries are {count or enchant, id, category}.
		if (listMode == 0)
			id = ((byte[]) GameEngine.itemBag.elementAt(index))[0];
		else if (listMode == 1)
			id = (byte) 1;
		else if (listMode == 2)
			id = ((byte[]) GameEngine.materialBag.elementAt(index))[0];
		else if (listMode == 3)
			id = ((byte[]) GameEngine.herbBag.elementAt(index))[0];
		return id;
	}

	/**
	 * Id of the entry at index in the current bag tab.
	 */
	private byte getEntryId(int index) {
		byte val = 0;
		if (listMode == 0)
			val = ((byte[]) GameEngine.itemBag.elementAt(index))[1];
		else if (listMode == 1)
			val = ((byte[]) GameEngine.equipmentBag.elementAt(index))[1];
		else if (listMode == 2)
			val = ((byte[]) GameEngine.materialBag.elementAt(index))[1];
		else if (listMode == 3)
			val = ((byte[]) GameEngine.herbBag.elementAt(index))[1];
		return val;
	}

	/**
	 * Category of the entry; herbs have none and get 3.
	 */
	private byte getEntryCategory(int index) {
		byte level = 0;
		if (listMode == 0)
			level = ((byte[]) GameEngine.itemBag.elementAt(index))[2];
		else if (listMode == 1)
			level = ((byte[]) GameEngine.equipmentBag.elementAt(index))[2];
		else if (listMode == 2)
			level = ((byte[]) GameEngine.materialBag.elementAt(index))[2];
		else if (listMode == 3)
			level = 3;
		return level;
	}

	/**
	 * Index of the last action-popup row for the entry. Herbs and empty entries get 0; equipment
	 * (0) and materials (2) get 1, for two rows; items get 2, three rows, if usable (not kind 6
	 * and flags 1 or 3), else 1.
	 */
	private byte getItemKind(int index) {
		if (listMode == 3)
			return 0;
		byte id = getEntryCount(index);
		byte value = getEntryId(index);
		byte level = getEntryCategory(index);
		if (id == 0)
			return 0;
		byte pid = value;
		byte lvl = level;
		return (byte) ((lvl != 0 && lvl != 2 ? (GameEngine.items[pid].kind != 6
				&& (GameEngine.items[pid].flags == 1 || GameEngine.items[pid].flags == 3) ? 3
				: 2)
				: 2) - 1);
	}

	// rows of the equipment menu: "更换装备", and "装备附魔" for a filled slot other than the fourth
	private static byte getEquipOptionCount(byte member, byte slot) {
		// The fourth slot (3) and empty slots have no enchant row.
		Unit unit = GameEngine.party[GameEngine.partySlots[member]];
		return (byte) (unit.equipment[slot][0] != -1 && slot != 3 ? 2 : 1);
	}

	/**
	 * Carries out the choice in the candidate list: row 0 takes the piece off, another row puts
	 * the candidate on, swapping with the worn piece; then the hero's stats are recalculated.
	 */
	private void applyItem(Unit unit) {
		byte[] itemData = null;
		int itemIndex = 0;
		// Unequip: the worn piece goes back to the bag with its enchant, the slot is cleared, and
		// the candidate list is rebuilt.
		if (listCursor == 0) {
			if (unit.equipment[cursor][0] == -1)
				return;
			GameEngine.addItem(unit.equipment[cursor][1], unit.equipment[cursor][0],
					(byte) 0);
			GameEngine.clearRow(cursor, unit.equipment);
			filterInventory(getCurrentTable());
		} else {
			// The candidate and its bag index, shifted by the unequip row.
			itemData = (byte[]) itemList.elementAt(listCursor - 1);
			itemIndex = ((Integer) entityList.elementAt(listCursor - 1))
					.intValue();
			byte itemType;
			// Equipping needs the hero's level to reach the piece's required level; otherwise a
			// popup refuses.
			if ((itemType = GameEngine.equipments[itemData[1]].requiredLevel) <= unit.level) {
				// An empty slot takes the piece and the bag entry goes.
				if (unit.equipment[cursor][0] == -1) {
					GameEngine.removeAt(itemIndex, (byte) 0);
					entityList.removeElementAt(listCursor - 1);
					unit.equipment[cursor][0] = itemData[1];
					unit.equipment[cursor][1] = itemData[0];
				} else {
					// A filled slot returns the old piece with its enchant to the bag, then takes
					// the new one.
					GameEngine.addItem(unit.equipment[cursor][1],
							unit.equipment[cursor][0], (byte) 0);
					unit.equipment[cursor][0] = itemData[1];
					unit.equipment[cursor][1] = itemData[0];
					GameEngine.removeAt(itemIndex, (byte) 0);
					entityList.removeElementAt(listCursor - 1);
				}
				// Bag indexes change after adding and removing, so the candidate and index lists
				// are rebuilt.
				filterInventory(getCurrentTable());
			} else
				showText(new String[] { "等级不够" });
		}
		unit.recalc();
	}

	/**
	 * Equipment categories that fit the selected slot for the hero's index.
	 */
	private byte[] getCurrentTable() {
		byte job = GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]].index;
		return GameTables.slotCategories[job][cursor];
	}

	/**
	 * Builds the candidate list and its bag indexes from the equipment bag, keeping only fitting
	 * categories.
	 */
	private void filterInventory(byte[] filter) {
		itemList = new Vector();
		entityList = new Vector();
		for (int i = 0; i < GameEngine.equipmentBag.size(); i++) {
			byte[] item = (byte[]) GameEngine.equipmentBag.elementAt(i);
			if (containsByte(filter, GameEngine.equipments[item[1]].category)) {
				itemList.addElement(item);
				entityList.addElement(new Integer(i));
			}
		}
	}

	/**
	 * Linear search for b in a.
	 */
	private static boolean containsByte(byte[] a, byte b) {
		for (int i = 0; i < a.length; i++)
			if (b == a[i])
				return true;
		return false;
	}

	/**
	 * Builds the enchant list and its bag indexes from the item bag, kind 6 only.
	 */
	private void filterByType() {
		bagList = new Vector();
		entityList = new Vector();
		for (int i = 0; i < GameEngine.itemBag.size(); i++) {
			byte[] item = (byte[]) GameEngine.itemBag.elementAt(i);
			if (GameEngine.items[item[1]].kind == 6) {
				bagList.addElement(item);
				entityList.addElement(new Integer(i));
			}
		}
	}

	// 在每行4格、共24格的表中按方向寻找下一个有效格子，找不到则停在原处
	private byte findNextSlot(int dir, byte page, byte cur) {
		// A miss in any direction leaves the cursor where it was.
		byte nxt = cur;
		switch (dir) {
		case -4:
		case 54:
			while (true) {
				// Steps by 4, one column, skipping empty cells: from 9 the next tries are 13, 17,
				// 21.
				nxt += (byte) 4;
				if (nxt >= 24) {
					nxt = cur;
					break;
				}
				// The first non-empty cell ends the search.
				if (equipSlots[page][nxt] != (byte) -1)
					break;
			}
			break;
		case -3:
		case 52:
			while (true) {
				// One column the other way, stopping before index 0 is passed.
				nxt -= (byte) 4;
				if (nxt < 0) {
					nxt = cur;
					break;
				}
				if (equipSlots[page][nxt] != (byte) -1)
					break;
			}
			break;
		case -2:
		case 56:
			while (true) {
				// One cell along the column, and on into the next column, up to 23.
				nxt++;
				if (nxt >= 24) {
					nxt = cur;
					break;
				}
				if (equipSlots[page][nxt] != (byte) -1)
					break;
			}
			break;
		case -1:
		case 50:
			while (true) {
				// One cell back, stopping at -1.
				nxt--;
				if (nxt == (byte) -1) {
					nxt = cur;
					break;
				}
				if (equipSlots[page][nxt] != (byte) -1)
					break;
			}
			break;
		}
		return nxt;
	}

	/**
	 * Sets the talent grid for the four hero indexes, then builds the rank table for the current
	 * hero.
	 */
	private void initSlots() {
		// The last 8 cells hold the same talents for every hero.
		equipSlots = new byte[][] {
				{ 0, -1, 3, 5, 1, 2, 4, -1, 7, 9, 11, 13, 8, 10, 12, 6, 52,
						54, 56, 58, 53, 55, 57, 59 },
				{ 14, 16, 18, 19, 15, 17, -1, -1, 20, 22, 24, -1, 21, 23, 25,
						-1, 52, 54, 56, 58, 53, 55, 57, 59 },
				{ 26, -1, 29, 31, 27, 28, 30, -1, 32, 34, 36, 38, 33, 35, 37,
						-1, 52, 54, 56, 58, 53, 55, 57, 59 },
				{ 40, -1, 43, 45, 41, 42, 39, -1, 46, 48, 50, 44, 47, 49, 51,
						-1, 52, 54, 56, 58, 53, 55, 57, 59 } };

		buildSlotTable(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
	}

	/**
	 * Snapshot of each cell's learned and maximum rank; pending points are forgotten.
	 */
	private void buildSlotTable(Unit unit) {
		collisionData = new byte[24][2];
		for (int i = 0; i < 24; i++) {
			byte slotId = equipSlots[unit.index][i];
			collisionData[i][0] = (byte) (slotId == (byte) -1 ? -1 : getLearnedLevel(
					unit, slotId));
			collisionData[i][1] = (byte) (slotId == (byte) -1 ? -1
					: GameEngine.talents[slotId].maxRank);
		}
		pointsSpent = 0;
	}

	/**
	 * Rank of the talent in the hero's list, 0 if not learned; the last match wins.
	 */
	private static byte getLearnedLevel(Unit unit, int slotId) {
		byte req = 0;
		for (int i = 0; unit.talents != null && i < unit.talents.length; i++)
			if (unit.talents[i][0] == slotId)
				req = unit.talents[i][1];
		return req;
	}

	/**
	 * Raises the cell's pending rank, capped at its maximum, and moves one point from the pool to
	 * the spent count.
	 */
	private void raiseTalent(byte i) {
		byte cur = collisionData[i][0];
		byte max = collisionData[i][1];
		collisionData[i][0] = (byte) Math.min(cur + 1, max);
		pointsSpent++;
		GameEngine.skillPoints--;
	}

	/**
	 * Commits the pending ranks: announces and learns any new kind-0 talents, stores the new list
	 * on the hero and rebuilds the grid.
	 */
	private void applyPending(byte x) {
		if (pointsSpent == (byte) 0)
			return;
		Unit unit = GameEngine.party[GameEngine.partySlots[x]];

		// New kind-0 talents are found by comparing counts before and after.
		byte[][] availSkills = collectAvailable(unit);
		byte total = 0;
		int _ai = 0;
		while (_ai < availSkills.length) {
			if (GameEngine.talents[availSkills[_ai][0]].kind == (byte) 0)
				total++;
			_ai++;
		}
		byte owned = 0;
		int _ui = 0;
		while (unit.talents != null && _ui < unit.talents.length) {
			if (GameEngine.talents[unit.talents[_ui][0]].kind == (byte) 0)
				owned++;
			_ui++;
		}
		// 新学会的技能逐条提示
		int count = total - owned;
		if (count != 0) {
			String[] msg = new String[count];
			byte mi = 0;

			// Collected again to find which ones the hero did not have.
			byte[][] allSkills = collectAvailable(unit);
			int _si = 0;
			while (_si < allSkills.length) {
				if (GameEngine.talents[allSkills[_si][0]].kind == (byte) 0) {
					byte sid = allSkills[_si][0];

					int _x = 0;
					boolean found = false;
					while (true) {
						if (unit.talents == null || _x >= unit.talents.length)
							break;
						if (unit.talents[_x][0] == sid) {
							found = true;
							break;
						}
						_x++;
					}
					// A new talent is announced and its first listed value, a number before the
					// first comma, is passed to learnSkill.
					if (!found) {
						msg[mi++] = "学会#B"
								+ GameEngine.talents[allSkills[_si][0]].label;
						byte sid2 = allSkills[_si][0];

						String[] segs;
						GameEngine.learnSkill(
								unit,
								(byte) EventScript
										.toInt((segs = EventScript
												.splitText(
														GameEngine.talents[sid2].values,
														","))[0]));
					}
				}
				_si++;
			}
			showText(msg);
		}
		// The hero's talent list is replaced by the committed ranks.
		unit.talents = collectAvailable(unit);
		unit.recalc();
		unit.recalc();
		// Rebuilding the grid zeroes pointsSpent, so a later cancel refunds nothing.
		initSlots();
	}

	/**
	 * Two passes: count cells with a rank, then fill {talent id, rank} pairs in cell order.
	 */
	private byte[][] collectAvailable(Unit unit) {
		byte count = 0;

		int _pi = 0;
		while (_pi < collisionData.length) {
			if (collisionData[_pi][0] > 0)
				count++;
			_pi++;
		}
		byte[][] result = new byte[count][2];
		byte ri = 0;

		int _q = 0;
		while (_q < collisionData.length) {
			if (collisionData[_q][0] > 0) {
				result[ri][0] = equipSlots[unit.index][_q];
				result[ri][1] = collisionData[_q][0];
				ri++;
			}
			_q++;
		}
		return result;
	}

	/**
	 * Learned recipes in the crafting tab: 0 dishes, 1 formulas.
	 */
	private static byte getOwnedCount(int type) {
		byte count = 0;
		if (type == 0)
			count = (byte) GameEngine.learnedDishes.size();
		else if (type == 1)
			count = (byte) GameEngine.learnedFormulas.size();
		return count;
	}

	/**
	 * Whether the recipe at idx in the tab can be made count times.
	 */
	private boolean canCraft(byte type, byte idx, int count) {
		byte slotId = 0;

		if (type == (byte) 0)
			slotId = ((Integer) GameEngine.learnedDishes.elementAt(idx))
					.byteValue();
		if (type == (byte) 1)
			slotId = ((Integer) GameEngine.learnedFormulas.elementAt(idx))
					.byteValue();
		return meetsRequirements(slotId, count);
	}

	/**
	 * Each {material, count} row needs count*quantity owned; the first shortfall gives false.
	 */
	private boolean meetsRequirements(byte slotId, int count) {
		byte[][] reqs = GameEngine.items[slotId].frameData;
		int ri = 0;
		while (ri < reqs.length) {
			byte reqId = reqs[ri][0];

			byte reqCount;
			// Example: 2 per item at quantity 5 needs 10 owned.
			if ((reqCount = reqs[ri][1]) * count > sumQuantity(reqId))
				return false;
			ri++;
		}
		return true;
	}

	/**
	 * Sums all stacks of the material id, since a material may be split over several entries.
	 */
	private static short sumQuantity(byte id) {
		byte[] item;
		short total = 0;

		int _mi = 0;
		while (_mi < GameEngine.materialBag.size()) {
			if ((item = (byte[]) GameEngine.materialBag.elementAt(_mi))[1] == id)
				total += (short) item[0];
			_mi++;
		}
		return total;
	}

	/**
	 * Crafting bonus: at speed 2 amount 10 gives 2, at speed 5 amount 7 gives 3; other speeds give
	 * none.
	 */
	private static int scaleByMode(int x) {
		// 根据游戏速度设置缩放数值，其他速度返回0
		switch (GameEngine.gameSpeed) {
		case 2:
			return x / 5;
		case 3:
			return x / 4;
		case 4:
			return x / 3;
		case 5:
			return x / 2;
		default:
			return 0;
		}
	}

	/**
	 * Opens or creates the store; failure leaves the previous reference.
	 */
	private static void openStore() {
		try {
			recordStore = RecordStore.openRecordStore("sg_thcs", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Failure to close is only printed.
	 */
	private static void closeStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes PlayerData.smsData into record 3, adding it if the record is missing.
	 */
	public static void saveData() {
		openStore();
		ByteArrayOutputStream baos;
		DataOutputStream dos = new DataOutputStream(
				baos = new ByteArrayOutputStream());
		try {
			dos.write(PlayerData.smsData);
			byte[] record = baos.toByteArray();
			// Record 3 follows the two records created at first start.
			recordStore.setRecord(3, record, 0, record.length);
			baos.close();
			dos.close();
		} catch (InvalidRecordIDException e) {
			try {
				recordStore.addRecord(PlayerData.smsData, 0,
						PlayerData.smsData.length);
			} catch (RecordStoreException e2) {
				System.out.println("writeSmsDB addRecord error!");
			}
		} catch (Exception e) {
		} finally {
			closeStore();
		}
	}

	// Runs one stage of the save per call; returns true once the last stage is reached
	private boolean doSave(int i) {
		// Stages 0 and 1 do nothing; 2 gathers, 3 opens, 4 writes; 5 to 7 do nothing; 8 reports
		// done. One stage per call, so the ninth call returns true.
		int i2;
		switch (i2 = saveStage) {
		case 2:
			// Records the current character's cell, direction and visibility as the restart point.
			GameEngine.setTarget(GameEngine.npcs[GameEngine.currentNpc].getCellX(),
					GameEngine.npcs[GameEngine.currentNpc].getBottomY(),
					GameEngine.npcs[GameEngine.currentNpc].lastDirection,
					GameEngine.npcs[GameEngine.currentNpc].visible);
			i2 = 0;
			// Slot 0 keeps the party slot array itself and a copy of each member's level.
			saveSlots[i2] = GameEngine.partySlots;
			saveBuffers[i2] = new byte[GameEngine.partySlots.length];
			for (i = 0; i < GameEngine.partySlots.length; i++)
				saveBuffers[i2][i] = GameEngine.party[GameEngine.partySlots[i]].level;
			break;
		// The store is opened a frame before writing.
		case 3:
			openStore();
			break;
		// The record layout below must match loadState field for field and in the same order.
		case 4:
			try {
				ByteArrayOutputStream saveBuffer = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(saveBuffer);
				// Header: slot count, slots, levels; loadState always reads this part.
				dataStream.writeByte(saveSlots[0].length);
				for (int k = 0; k < saveSlots[0].length; k++)
					dataStream.writeByte(saveSlots[0][k]);
				for (int k = 0; k < saveBuffers[0].length; k++)
					dataStream.writeByte(saveBuffers[0][k]);
				// 300 bytes of scene flags.
				for (int k = 0; k < 300; k++)
					dataStream.writeByte(SceneLoader.tempBuffer[k]);
				dataStream.writeShort(GameEngine.targetX);
				dataStream.writeShort(GameEngine.targetY);
				dataStream.writeShort(GameEngine.targetDir);
				dataStream.writeBoolean(GameEngine.targetActive);
				dataStream.writeByte(GameEngine.currentNpc);
				dataStream.writeByte(selectedSlot);
				dataStream.writeByte(GameEngine.saveSlot);
				dataStream.writeShort(lastKey);
				dataStream.writeByte(colorShift);
				// Learned skills: an int count, then one byte each.
				i2 = GameEngine.learnedSkills.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[1][GameEngine.learnedSkills.size()];
					for (int k = 0; k < GameEngine.learnedSkills.size(); k++) {
						byte value = ((Integer) GameEngine.learnedSkills
								.elementAt(k)).byteValue();
						savedStates[0][k] = value;
					}

					for (int k = 0; k < savedStates[0].length; k++)
						dataStream.writeByte(savedStates[0][k]);

				}
				// Counters and settings, then four bags of three-byte entries, each after an int
				// count.
				dataStream.writeByte(GameMap.slotCount);
				dataStream.writeInt(GameEngine.money);
				dataStream.writeShort(GameEngine.skillPoints);
				dataStream.writeByte(GameEngine.difficultyLevel);
				dataStream.writeByte(GameEngine.maxSlots);
				dataStream.writeShort(GameEngine.maxWeight);
				dataStream.writeByte(GameEngine.stepSpeed);
				dataStream.writeByte(GameEngine.recoverSpeed);
				dataStream.writeShort(GameEngine.timeLimit);
				dataStream.writeByte(GameEngine.timeBonusPercent);
				dataStream.writeByte(GameEngine.gameSpeed);
				i2 = GameEngine.equipmentBag.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[GameEngine.equipmentBag.size()][3];
					for (int k = 0; k < GameEngine.equipmentBag.size(); k++) {
						byte entry[] = (byte[]) GameEngine.equipmentBag
								.elementAt(k);
						for (int m = 0; m < entry.length; m++)
							savedStates[k][m] = entry[m];

					}

					for (int k = 0; k < savedStates.length; k++) {
						for (int m = 0; m < savedStates[k].length; m++)
							dataStream.writeByte(savedStates[k][m]);

					}

				}
				i2 = GameEngine.itemBag.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[GameEngine.itemBag.size()][3];
					for (int k = 0; k < GameEngine.itemBag.size(); k++) {
						byte entry[] = (byte[]) GameEngine.itemBag
								.elementAt(k);
						for (int m = 0; m < entry.length; m++)
							savedStates[k][m] = entry[m];

					}

					for (int k = 0; k < savedStates.length; k++) {
						for (int m = 0; m < savedStates[k].length; m++)
							dataStream.writeByte(savedStates[k][m]);

					}

				}
				i2 = GameEngine.materialBag.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[GameEngine.materialBag.size()][3];
					for (int k = 0; k < GameEngine.materialBag.size(); k++) {
						byte entry[] = (byte[]) GameEngine.materialBag
								.elementAt(k);
						for (int m = 0; m < entry.length; m++)
							savedStates[k][m] = entry[m];

					}

					for (int k = 0; k < savedStates.length; k++) {
						for (int m = 0; m < savedStates[k].length; m++)
							dataStream.writeByte(savedStates[k][m]);

					}

				}
				i2 = GameEngine.herbBag.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[GameEngine.herbBag.size()][3];
					for (int k = 0; k < GameEngine.herbBag.size(); k++) {
						byte entry[] = (byte[]) GameEngine.herbBag
								.elementAt(k);
						for (int m = 0; m < entry.length; m++)
							savedStates[k][m] = entry[m];

					}

					for (int k = 0; k < savedStates.length; k++) {
						for (int m = 0; m < savedStates[k].length; m++)
							dataStream.writeByte(savedStates[k][m]);

					}

				}
				i2 = GameEngine.learnedDishes.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[1][GameEngine.learnedDishes.size()];
					for (int k = 0; k < GameEngine.learnedDishes.size(); k++) {
						byte value = ((Integer) GameEngine.learnedDishes
								.elementAt(k)).byteValue();
						savedStates[0][k] = value;
					}

					for (int k = 0; k < savedStates[0].length; k++) {
						dataStream.writeByte(savedStates[0][k]);
					}

				}
				i2 = GameEngine.learnedFormulas.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[1][GameEngine.learnedFormulas.size()];
					for (int k = 0; k < GameEngine.learnedFormulas.size(); k++) {
						byte value = ((Integer) GameEngine.learnedFormulas
								.elementAt(k)).byteValue();
						savedStates[0][k] = value;
					}

					for (int k = 0; k < savedStates[0].length; k++) {
						dataStream.writeByte(savedStates[0][k]);
					}

				}
				i2 = GameEngine.pendingEvents.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					savedStates = new byte[1][GameEngine.pendingEvents.size()];
					for (int k = 0; k < GameEngine.pendingEvents.size(); k++) {
						byte value = ((Integer) GameEngine.pendingEvents
								.elementAt(k)).byteValue();
						savedStates[0][k] = value;
					}

					for (int k = 0; k < savedStates[0].length; k++) {
						dataStream.writeByte(savedStates[0][k]);
					}

				}
				// The message queue: count, then for each entry its length and bytes.
				i2 = GameEngine.messageQueue.size();
				dataStream.writeInt(i2);
				if (i2 != 0) {
					for (int k = 0; k < GameEngine.messageQueue.size(); k++) {
						byte entry[] = (byte[]) GameEngine.messageQueue
								.elementAt(k);
						dataStream.writeInt(entry.length);
						for (int m = 0; m < entry.length; m++)
							dataStream.writeByte(entry[m]);

					}

				}
				// Scratch buffer released.
				savedStates = null;
				dataStream.writeByte(GameEngine.lastMenuOption);
				dataStream.writeInt(GameMap.markedStage);
				dataStream.writeInt(GameMap.markerX);
				dataStream.writeInt(GameMap.markerY);
				// Base stats as shorts, row by row.
				for (int k = 0; k < GameTables.baseStats.length; k++) {
					for (int m = 0; m < GameTables.baseStats[k].length; m++)
						dataStream.writeShort(GameTables.baseStats[k][m]);

				}

				// The party slots, then all four party members in full.
				dataStream.writeByte(GameEngine.partySlots.length);
				for (int k = 0; k < GameEngine.partySlots.length; k++)
					dataStream.writeByte(GameEngine.partySlots[k]);

				for (int k = 0; k < 4; k++) {
					dataStream.writeByte(GameEngine.party[k].level);
					dataStream.writeShort(GameEngine.party[k].hp);
					dataStream.writeShort(GameEngine.party[k].mp);
					dataStream.writeShort(GameEngine.party[k].energy);
					dataStream.writeShort(GameEngine.party[k].exp);
					for (int m = 0; m < GameEngine.party[k].equipment.length; m++) {
						for (int n = 0; n < GameEngine.party[k].equipment[m].length; n++)
							dataStream.writeByte(GameEngine.party[k].equipment[m][n]);

					}

					// Skill and talent lists are written with a zero count when absent.
					dataStream
							.writeByte(GameEngine.party[k].learnedSkills == null ? 0
									: GameEngine.party[k].learnedSkills.length);
					if (GameEngine.party[k].learnedSkills != null) {
						for (int m = 0; m < GameEngine.party[k].learnedSkills.length; m++)
							dataStream
									.writeByte(GameEngine.party[k].learnedSkills[m]);

					}
					dataStream
							.writeByte(GameEngine.party[k].talents == null ? 0
									: GameEngine.party[k].talents.length);
					if (GameEngine.party[k].talents != null) {
						for (int m = 0; m < GameEngine.party[k].talents.length; m++) {
							for (int n = 0; n < GameEngine.party[k].talents[m].length; n++)
								dataStream
										.writeByte(GameEngine.party[k].talents[m][n]);

						}

					}
				}

				// The whole record is built in memory before the store is touched.
				byte data[] = saveBuffer.toByteArray();
				saveBuffer.close();
				dataStream.close();
				// Overwrite the existing save record, or create it if there is none yet
				try {
					recordStore.setRecord(1, data, 0, data.length);
				} catch (Exception exception1) {
					recordStore.addRecord(data, 0, data.length);
				}
				recordStore.closeRecordStore();
				break;
			} catch (Exception exception) {
				// Any failure closes the store, resets the stage, stops the save, returns to the
				// previous state and reports it with a popup.
				exception.printStackTrace();
				closeStore();
				saveStage = 0;
				saving = false;
				setState(backCode);
				showText(new String[] { "\u4fdd\u5b58\u51fa\u9519\uff01" });
				return false;
			}
		// Final stage: nothing more to do, and the stage is not advanced.
		case 8:
			return true;
		default:
			break;
		}
		// The next call runs the next stage.
		saveStage++;
		return false;
	}

	/**
	 * Reads record 1. The header (slots and levels) is always read; with flag set, every field
	 * after it too, in doSave's order. Returns false if the record cannot be read.
	 */
	private boolean loadState(int i, boolean flag) {
		int i2;
		// The store is closed on every path below.
		openStore();
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dataInput = new DataInputStream(input);
			// Slot count from the first byte.
			i2 = dataInput.readByte();
			saveSlots[0] = new byte[i2];
			saveBuffers[0] = new byte[i2];
			for (int k = 0; k < saveSlots[0].length; k++)
				saveSlots[0][k] = dataInput.readByte();

			for (int k = 0; k < saveBuffers[0].length; k++)
				saveBuffers[0][k] = dataInput.readByte();

			// Full load only when asked.
			if (flag) {
				// A first level of 0 means the record is not a real save; the world is reset and
				// false returned.
				if (saveBuffers[0][0] == 0) {
					System.out.println("allInit");
					GameEngine.resetWorld();
					input.close();
					dataInput.close();
					recordStore.closeRecordStore();
					return false;
				}
				// The flag buffer is replaced, with 300 bytes as written.
				SceneLoader.tempBuffer = new byte[300];
				for (int k = 0; k < 300; k++)
					SceneLoader.tempBuffer[k] = dataInput.readByte();

				GameEngine.targetX = dataInput.readShort();
				GameEngine.targetY = dataInput.readShort();
				GameEngine.targetDir = dataInput.readShort();
				GameEngine.targetActive = dataInput.readBoolean();
				GameEngine.currentNpc = dataInput.readByte();
				selectedSlot = dataInput.readByte();
				GameEngine.saveSlot = dataInput.readByte();
				lastKey = dataInput.readShort();
				colorShift = dataInput.readByte();
				// Each vector is replaced before filling, so entries from the running game do not
				// remain.
				GameEngine.learnedSkills = new Vector<Integer>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[1][i2];
					for (int k = 0; k < i2; k++) {
						savedStates[0][k] = dataInput.readByte();
						GameEngine.learnedSkills.addElement(new Integer(
								savedStates[0][k]));
					}

				}
				GameMap.slotCount = dataInput.readByte();
				GameEngine.money = dataInput.readInt();
				GameEngine.skillPoints = dataInput.readShort();
				GameEngine.difficultyLevel = dataInput.readByte();
				GameEngine.maxSlots = dataInput.readByte();
				GameEngine.maxWeight = dataInput.readShort();
				GameEngine.stepSpeed = dataInput.readByte();
				GameEngine.recoverSpeed = dataInput.readByte();
				GameEngine.timeLimit = dataInput.readShort();
				GameEngine.timeBonusPercent = dataInput.readByte();
				GameEngine.gameSpeed = dataInput.readByte();
				// Bags are read as entries of three bytes.
				GameEngine.equipmentBag = new Vector<byte[]>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[i2][3];
					for (int k = 0; k < i2; k++) {
						for (int m = 0; m < 3; m++)
							savedStates[k][m] = dataInput.readByte();

						GameEngine.equipmentBag.addElement(new byte[] {
								savedStates[k][0], savedStates[k][1],
								savedStates[k][2] });
					}

				}
				GameEngine.itemBag = new Vector<byte[]>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[i2][3];
					for (int k = 0; k < i2; k++) {
						for (int m = 0; m < 3; m++)
							savedStates[k][m] = dataInput.readByte();

						GameEngine.itemBag.addElement(new byte[] {
								savedStates[k][0], savedStates[k][1],
								savedStates[k][2] });
					}

				}
				GameEngine.materialBag = new Vector<byte[]>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[i2][3];
					for (int k = 0; k < i2; k++) {
						for (int m = 0; m < 3; m++)
							savedStates[k][m] = dataInput.readByte();

						GameEngine.materialBag.addElement(new byte[] {
								savedStates[k][0], savedStates[k][1],
								savedStates[k][2] });
					}

				}
				GameEngine.herbBag = new Vector<byte[]>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[i2][3];
					for (int k = 0; k < i2; k++) {
						for (int m = 0; m < 3; m++)
							savedStates[k][m] = dataInput.readByte();

						GameEngine.herbBag.addElement(new byte[] {
								savedStates[k][0], savedStates[k][1],
								savedStates[k][2] });
					}

				}
				GameEngine.learnedDishes = new Vector<Integer>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[1][i2];
					for (int k = 0; k < i2; k++) {
						savedStates[0][k] = dataInput.readByte();
						GameEngine.learnedDishes.addElement(new Integer(
								savedStates[0][k]));
					}

				}
				GameEngine.learnedFormulas = new Vector<Integer>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[1][i2];
					for (int k = 0; k < i2; k++) {
						savedStates[0][k] = dataInput.readByte();
						GameEngine.learnedFormulas.addElement(new Integer(
								savedStates[0][k]));
					}

				}
				GameEngine.pendingEvents = new Vector<Integer>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					savedStates = new byte[1][i2];
					for (int k = 0; k < i2; k++) {
						savedStates[0][k] = dataInput.readByte();
						GameEngine.pendingEvents.addElement(new Integer(
								savedStates[0][k]));
					}

				}
				// Queue entries have their own length each.
				GameEngine.messageQueue = new Vector<byte[]>();
				i2 = dataInput.readInt();
				if (i2 != 0) {
					for (int k = 0; k < i2; k++) {
						int length = dataInput.readInt();
						byte entry[] = new byte[length];
						for (int m = 0; m < length; m++)
							entry[m] = dataInput.readByte();

						GameEngine.messageQueue.addElement(entry);
					}

				}
				savedStates = null;
				GameEngine.lastMenuOption = dataInput.readByte();
				GameMap.markedStage = dataInput.readInt();
				GameMap.markerX = dataInput.readInt();
				GameMap.markerY = dataInput.readInt();
				// Base stats are read into the existing table, so its shape must match the one
				// saved.
				for (int k = 0; k < GameTables.baseStats.length; k++) {
					for (int m = 0; m < GameTables.baseStats[k].length; m++)
						GameTables.baseStats[k][m] = dataInput
								.readShort();

				}

				// The slot array is rebuilt with the saved size.
				i2 = dataInput.readByte();
				GameEngine.partySlots = new byte[i2];
				for (int k = 0; k < GameEngine.partySlots.length; k++)
					GameEngine.partySlots[k] = dataInput.readByte();

				// All four members are read, with lists absent when their count is 0.
				for (int k = 0; k < 4; k++) {
					GameEngine.party[k].level = dataInput.readByte();
					GameEngine.party[k].hp = dataInput.readShort();
					GameEngine.party[k].mp = dataInput.readShort();
					GameEngine.party[k].energy = dataInput.readShort();
					GameEngine.party[k].exp = dataInput.readShort();
					for (int m = 0; m < GameEngine.party[k].equipment.length; m++) {
						for (int n = 0; n < GameEngine.party[k].equipment[m].length; n++)
							GameEngine.party[k].equipment[m][n] = dataInput
									.readByte();

					}

					i2 = dataInput.readByte();
					GameEngine.party[k].learnedSkills = null;
					if (i2 != 0) {
						GameEngine.party[k].learnedSkills = new byte[i2];
						for (int m = 0; m < GameEngine.party[k].learnedSkills.length; m++)
							GameEngine.party[k].learnedSkills[m] = dataInput
									.readByte();

					}
					i2 = dataInput.readByte();
					GameEngine.party[k].talents = null;
					if (i2 != 0) {
						GameEngine.party[k].talents = new byte[i2][2];
						for (int m = 0; m < GameEngine.party[k].talents.length; m++) {
							for (int n = 0; n < GameEngine.party[k].talents[m].length; n++)
								GameEngine.party[k].talents[m][n] = dataInput
										.readByte();

						}

					}
				}

				// A loaded game starts without repel steps.
				repelSteps = 0;
			}
			// Reached both after the header only and after a full load.
			input.close();
			dataInput.close();
			recordStore.closeRecordStore();
			return true;
		} catch (Exception exception) {
			// A read error (for example a missing record or a short one) gives false.
			exception.printStackTrace();
			closeStore();
			return false;
		}
	}

   /**
    * Handles a key for the current state. Keys are ignored during the banner, the flash timer, the
    * cooldown and a popup. The digit codes 48 to 57 are paired with negative codes: 50/-1, 56/-2,
    * 52/-3, 54/-4, 53/-5; -6 and -7 act as the two soft keys.
    */
   public final void keyPressed(int keyCode) {
      if (!pendingMessageFlag) {
         if (flashTimer <= 0) {
            if (cooldown2 <= 0) {
               if (!popupShown) {
                  // The confirm key and one soft key mark the confirm as held.
                  if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
                     confirmHeld = true;
                  }

                  // Any key restarts the description scroll.
                  keyHeld = true;
                  switch(menuMode) {
                  case -5:
                     setState((byte)-4);
                     return;
                  // Leaving the first splash frees its image.
                  case -4:
                     setState((byte)-3);
                     SpriteQueue.unloadImage(253);
                     return;
                  case -3:
                     setState((byte)-1);
                     return;
                  case -2:
                     switch(keyCode) {
                     case -7:
                        setState((byte)-1);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        setState((byte)-1);
                        return;
                     default:
                        return;
                     }
                  case 0:
                     switch(keyCode) {
                     case -6:
                        setState((byte)2);
                        return;
                     default:
                        return;
                     }
                  // Title menu: 7 positions moved with the keys paired with 6 and 4, wrapping.
                  case 2:
                     switch(keyCode) {
                     case -6:
                     case -5:
                     case 53:
                        // Confirm acts on the position.
                        switch(frameCount) {
                        case 0:
                           loadRecord();
                           return;
                        // New game: world reset, party set, then loading with a save request.
                        case 1:
                           GameEngine.resetWorld();
                           game.initParty();
                           setState((byte)1);
                           GameEngine.saveRequested = true;
                           return;
                        case 2:
                           setState((byte)5);
                           return;
                        case 3:
                           setState((byte)6);
                           return;
                        case 4:
                           setState((byte)17);
                           return;
                        case 5:
                           GameMIDlet.instance.openAdPage();
                           return;
                        // Position 5 opens a page through the MIDlet, 6 the promo pages after
                        // freeing the title background.
                        case 6:
                           SpriteQueue.unloadImage(203);
                           setState((byte)115);
                           return;
                        default:
                           return;
                        }
                     case -4:
                     case 54:
                        frameCount = frameCount == 6?0:frameCount + 1;
                        return;
                     case -3:
                     case 52:
                        frameCount = frameCount == 0?6:frameCount - 1;
                        return;
                     default:
                        return;
                     }
                  // Pause menu.
                  case 3:
                     switch(keyCode) {
                     // Both cancel codes open the party menu, keeping the menu images.
                     case -11:
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        setState((byte)29);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        switch(frameCount) {
                        case 0:
                           setState((byte)12);
                           saving = true;
                           return;
                        case 1:
                           // Going through 29 first makes it the loader's backCode, so the loader
                           // frees the menu tables before the map comes back.
                           setState((byte)29);
                           setState((byte)28);
                           menuCursor = 0;
                           nextState = 7;
                           return;
                        case 2:
                           setState((byte)5);
                           return;
                        case 3:
                           setState((byte)18);
                           return;
                        default:
                           return;
                        }
                     // Four rows, wrapping.
                     case -2:
                     case 56:
                        frameCount = frameCount == 3?0:frameCount + 1;
                        return;
                     case -1:
                     case 50:
                        frameCount = frameCount == 0?3:frameCount - 1;
                        return;
                     default:
                        return;
                     }
                  // Sound settings: only cancel acts, going back.
                  case 4:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        setState(backCode);
                     case -4:
                     case -3:
                     case 52:
                     case 54:
                        return;
                     default:
                        return;
                     }
                  // Help and about: page turns stop at the first and last pages.
                  case 5:
                  case 6:
                     switch(keyCode) {
                     case -7:
                        setState(backCode);
                        return;
                     case -4:
                     case 54:
                        if(frameCount < maxLevel - 1) {
                           ++frameCount;
                           return;
                        }
                        break;
                     case -3:
                     case 52:
                        if(frameCount > 0) {
                           --frameCount;
                           return;
                        }
                        break;
                     default:
                        return;
                     }
                     return;
                  // Map: movement goes to the tower screen on map 80, otherwise to the engine;
                  // menu keys work only once the scene is ready and the character stands on a
                  // cell.
                  case 7:
                     if(GameEngine.screen.mapId == 80) {
                        GameEngine.screen.onKey(keyCode);
                     } else {
                        GameEngine.dispatchNpcAction(keyCode);
                     }

                     if(SceneLoader.ready) {
                        if(GameEngine.screen.mapId == 80 || GameEngine.npcs[GameEngine.currentNpc].atCell) {
                           switch(keyCode) {
                           // The shop opens only while the flag byte is 0; a set scene flag adds
                           // the fourth row.
                           case -7:
                              if(PlayerData.smsData[0] == 0) {
                                 if(SceneLoader.tempBuffer[151] == 1) {
                                    lives = 4;
                                 }

                                 SpriteQueue.unloadImagesExcept(new int[0]);
                                 SpriteQueue.reset(150);
                                 setState((byte)59);
                              }

                              return;
                           // Opens the party menu through the loader.
                           case -6:
                              setState((byte)28);
                              nextState = 29;
                              return;
                           // Key 0 runs a scheduled event when scene flag 241 is set.
                           case 48:
                              if(SceneLoader.tempBuffer[241] == 1) {
                                 EventScript.schedule(83, 160, 288, 0, true);
                                 GameEngine.resetPlayerState();
                                 EventScript.applyPending();
                              }
                           case 57:
                              return;
                           default:
                              return;
                           }
                        }

                        return;
                     }

                     return;
                  case 8:
                     setState((byte)18);
                     return;
                  // Any key ends the pause without going through setState, so backCode and
                  // frameCount stay as they were.
                  case 9:
                     menuMode = stateBeforePause;
                     return;
                  // Dialog: confirm turns the page; the full-screen dialog waits until the page is
                  // fully shown.
                  case 10:
                  case 21:
                     switch(keyCode) {
                     case -5:
                     case 53:
                        if(!fullScreenDialog) {
                           pageChanged = true;
                           return;
                        } else {
                           if(textDone) {
                              pageChanged = true;
                              return;
                           }

                           return;
                        }
                     default:
                        return;
                     }
                  // Menu list: up and down stop at the ends.
                  case 11:
                     switch(keyCode) {
                     case -7:
                        // Cancel only works when the paused flag allows it.
                        if(paused) {
                           setState((byte)7);
                           choice = -1;
                        }

                        return;
                     case -6:
                     case -5:
                     case 53:
                        setState((byte)7);
                        return;
                     case -2:
                     case 56:
                        choice = Math.min(choice + 1, menuItems.length - 1);
                        return;
                     case -1:
                     case 50:
                        choice = Math.max(choice - 1, 0);
                        return;
                     default:
                        return;
                     }
                  // Battle keys go to the controller.
                  case 19:
                     this.game.actionController.handleKey(keyCode);
                     return;
                  // State 24: cancel to the transition, the other soft key to entry 2.
                  case 24:
                     switch(keyCode) {
                     case -7:
                        setState((byte)14);
                        return;
                     case -6:
                        switchScene(2);
                        return;
                     default:
                        return;
                     }
                  // Credits scroll: up and down change the scroll position.
                  case 25:
                     switch(keyCode) {
                     case -6:
                        setState((byte)7);
                        return;
                     case -2:
                     case 56:
                        --frameCount;
                        return;
                     case -1:
                     case 50:
                        ++frameCount;
                        return;
                     default:
                        return;
                     }
                  case 26:
                     // Skips the held part of the popup: step 4 jumps to 10, and the box leaves by
                     // itself after step 15.
                     if(popupStep == 4) {
                        popupStep = 10;
                        return;
                     }
                     break;
                  // Party menu: the positions follow the labels drawn in paint.
                  case 29:
                     switch(keyCode) {
                     case -7:
                        setState((byte)28);
                        menuCursor = 0;
                        nextState = 7;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        switch(menuCursor) {
                        case 0:
                           setState((byte)31);
                           return;
                        // Bag: first tab, four tabs.
                        case 1:
                           setState((byte)32);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           this.listMode = 0;
                           this.iconIndex = 4;
                           pricePercent = 100;
                           this.itemCount2 = getItemCount(this.listMode);
                           return;
                        case 2:
                           setState((byte)36);
                           // Equipment: option rows for the selected slot.
                           listCount = getEquipOptionCount(GameEngine.sceneId, cursor);
                           return;
                        // Talents: the grid is built before drawing.
                        case 3:
                           setState((byte)40);
                           this.initSlots();
                           return;
                        // Crafting: two tabs, quantity 1.
                        case 4:
                           setState((byte)43);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           this.listMode = 0;
                           this.iconIndex = 2;
                           this.itemCount2 = (short)getOwnedCount(this.listMode);
                           this.amount = 1;
                           return;
                        // Record list through the loader; the cursor starts on the last row, with
                        // at most two rows above it in the window.
                        case 5:
                           setState((byte)28);
                           nextState = 30;
                           this.listMode = 0;
                           this.itemCount = getTypeCount(this.listMode);
                           this.selectedIndex = (byte)(this.itemCount - 1);
                           this.scrollOffset2 = (byte)(this.selectedIndex >= 2?2:this.selectedIndex);
                           this.iconIndex = 2;
                           return;
                        case 6:
                           setState((byte)3);
                           return;
                        default:
                           return;
                        }
                     case -2:
                     case 56:
                        // Seven positions, wrapping.
                        menuCursor = (byte)(menuCursor == 6?0:menuCursor + 1);
                        return;
                     case -1:
                     case 50:
                        menuCursor = (byte)(menuCursor == 0?6:menuCursor - 1);
                        return;
                     default:
                        return;
                     }
                  // Record list keys.
                  case 30:
                     switch(keyCode) {
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        this.lineIndex = 0;
                        this.charIndex = 0;
                        this.listMode = 0;
                        // Returns through the loader to the party menu or the map, whichever the
                        // list was opened from.
                        if(backCode == 29) {
                           nextState = 29;
                           setState((byte)28);
                        } else {
                           nextState = 7;
                           setState((byte)28);
                        }

                        return;
                     case -4:
                     case 54:
                        this.lineIndex = 0;
                        this.charIndex = 0;
                        // The right key goes to the next tab, at most iconIndex-1, with the cursor
                        // on top.
                        this.listMode = (byte)Math.min(this.iconIndex - 1, this.listMode + 1);
                        this.selectedIndex = 0;
                        this.scrollOffset2 = 0;
                        this.itemCount = getTypeCount(this.listMode);
                        return;
                     // The left key always goes back to tab 0 with the cursor on the last row.
                     case -3:
                     case 52:
                        this.lineIndex = 0;
                        this.charIndex = 0;
                        this.listMode = (byte)(this.listMode == 0?0:this.listMode - 1);
                        this.selectedIndex = (byte)(this.itemCount - 1);
                        this.listMode = 0;
                        this.itemCount = getTypeCount(this.listMode);
                        this.selectedIndex = (byte)(this.itemCount - 1);
                        this.scrollOffset2 = (byte)(this.selectedIndex >= 2?2:this.selectedIndex);
                        this.iconIndex = 2;
                        return;
                     case -2:
                     case 56:
                        this.lineIndex = 0;
                        this.charIndex = 0;
                        if(this.itemCount == 0) {
                           return;
                        }

                        // Down stops at the last row; the window offset follows up to 2.
                        this.selectedIndex = (byte)Math.min(this.itemCount - 1, this.selectedIndex + 1);
                        this.scrollOffset2 = (byte)Math.min(this.scrollOffset2 + 1, Math.min(this.itemCount - 1, 2));
                        return;
                     case -1:
                     case 50:
                        this.lineIndex = 0;
                        this.charIndex = 0;
                        this.selectedIndex = (byte)(this.selectedIndex == 0?0:this.selectedIndex - 1);
                        this.scrollOffset2 = (byte)Math.max(this.scrollOffset2 - 1, 0);
                        return;
                     default:
                        return;
                     }
                  // Status screen: switch heroes, wrapping over the party.
                  case 31:
                     switch(keyCode) {
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        GameEngine.sceneId = 0;
                        setState((byte)29);
                        return;
                     case -4:
                     case 54:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == GameEngine.partySlots.length - 1?0:GameEngine.sceneId + 1);
                        return;
                     case -3:
                     case 52:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == 0?GameEngine.partySlots.length - 1:GameEngine.sceneId - 1);
                        return;
                     default:
                        return;
                     }
                  // Bag and list navigation.
                  case 32:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        this.listMode = 0;
                        cursor2 = 0;
                        scrollOffset2 = 0;
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        if(menuMode == 32) {
                           setState((byte)(GameEngine.paused?19:29));
                           return;
                        }

                        if(menuMode == 50) {
                           setState((byte)7);
                           this.potionEntries = null;
                           return;
                        }

                        if(menuMode == 48) {
                           setState((byte)7);
                           this.equipEntries = null;
                           return;
                        }

                        if(menuMode == 46) {
                           setState((byte)(GameEngine.paused?19:7));
                           this.entries = null;
                           return;
                        }

                        return;
                     // Confirm: herbs have no actions, and an empty tab does nothing.
                     case -5:
                     case 53:
                     case -6:
                        if(menuMode == 32 && this.listMode == 3) {
                           return;
                        }

                        if(this.itemCount2 == 0) {
                           return;
                        }

                        // The bag opens the action popup, sized by the entry.
                        if(menuMode == 32) {
                           this.optionCursor = 0;
                           this.menuLength = getItemKind(cursor2);
                           setState((byte)33);
                           return;
                        }

                        if(menuMode == 50) {
                           this.amount = 1;
                           setState((byte)51);
                           return;
                        }

                        if(menuMode == 48) {
                           this.amount = 1;
                           setState((byte)49);
                           return;
                        }

                        if(menuMode == 46) {
                           this.amount = 1;
                           setState((byte)47);
                           return;
                        }

                        return;
                     // Tabs change only in the bag, not in the shops.
                     case -4:
                     case 54:
                        if(menuMode != 48 && menuMode != 46 && menuMode != 50) {
                           this.listMode = (byte)Math.min(this.iconIndex - 1, this.listMode + 1);
                           this.itemCount2 = getItemCount(this.listMode);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }
                        return;
                     case -3:
                     case 52:
                        if(menuMode != 48 && menuMode != 46 && menuMode != 50) {
                           this.listMode = (byte)(this.listMode == 0?0:this.listMode - 1);
                           this.itemCount2 = getItemCount(this.listMode);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }
                        return;
                     // Down wraps to the top; the window offset grows to at most 2 for three rows.
                     case -2:
                     case 56:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == this.itemCount2 - 1) {
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }

                        cursor2 = (short)Math.min(this.itemCount2 - 1, cursor2 + 1);
                        scrollOffset2 = (byte)Math.min(scrollOffset2 + 1, Math.min(this.itemCount2 - 1, 2));
                        return;
                     case -1:
                     case 50:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        // Up from the top wraps to the last entry.
                        if(cursor2 == 0) {
                           cursor2 = (short)(this.itemCount2 - 1);
                           scrollOffset2 = (byte)Math.min(this.itemCount2 - 1, 2);
                           return;
                        }

                        cursor2 = (short)(cursor2 == 0?0:cursor2 - 1);
                        scrollOffset2 = (byte)Math.max(scrollOffset2 - 1, 0);
                     default:
                        return;
                     }
                  // Action popup.
                  case 33:
                     switch(keyCode) {
                     case -7:
                        setState((byte)32);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        // With three rows: use, sell, close; with two rows: sell, close.
                        switch(this.optionCursor) {
                        case 0:
                           if(this.menuLength == 2) {
                              this.handleItemUse();
                              return;
                           }

                           // Selling starts at the whole stack.
                           setState((byte)35);
                           this.amount = getEntryCount(cursor2);
                           return;
                        case 1:
                           if(this.menuLength == 2) {
                              setState((byte)35);
                              this.amount = getEntryCount(cursor2);
                              return;
                           }

                           setState((byte)32);
                           return;
                        case 2:
                           setState((byte)32);
                           return;
                        default:
                           return;
                        }
                     case -2:
                     case 56:
                        // Moving wraps over menuLength+1 rows.
                        this.optionCursor = (byte)(this.optionCursor == this.menuLength?0:this.optionCursor + 1);
                        this.menuLength = getItemKind(cursor2);
                        return;
                     case -1:
                     case 50:
                        this.optionCursor = (byte)(this.optionCursor == 0?this.menuLength:this.optionCursor - 1);
                        this.menuLength = getItemKind(cursor2);
                        return;
                     default:
                        return;
                     }
                  // Target picker.
                  case 34:
                     switch(keyCode) {
                     case -7:
                        setState((byte)32);
                        this.itemCount2 = getItemCount(this.listMode);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        // The next paint uses the item.
                        this.confirmPending = true;
                        return;
                     case -2:
                     case 56:
                        // Members wrap.
                        this.activeMember = (byte)(this.activeMember == GameEngine.partySlots.length - 1?0:this.activeMember + 1);
                        return;
                     case -1:
                     case 50:
                        this.activeMember = (byte)(this.activeMember == 0?GameEngine.partySlots.length - 1:this.activeMember - 1);
                        return;
                     default:
                        return;
                     }
                  // Quantity panels: 35 sell, 47, 49, 51 buy.
                  case 35:
                  case 47:
                  case 49:
                  case 51:
                     switch(keyCode) {
                     // Cancel returns to the popup when selling, otherwise to where the panel was
                     // opened from.
                     case -7:
                        if(menuMode == 35) {
                           setState((byte)33);
                           return;
                        }

                        setState(backCode);
                     default:
                        return;
                     case -6:
                     case -5:
                     case 53:
                        this.confirmPending = true;
                        return;
                     case -4:
                     case 54:
                        // Selling wraps between 1 and the stack size; buying is capped at 99.
                        if(menuMode == 35) {
                           this.amount = (byte)(this.amount == getEntryCount(cursor2)?1:this.amount + 1);
                           return;
                        }

                        this.amount = (byte)Math.min(99, this.amount + 1);
                        return;
                     case -3:
                     case 52:
                        if(menuMode == 35) {
                           this.amount = (byte)(this.amount == 1?getEntryCount(cursor2):this.amount - 1);
                           return;
                        }

                        this.amount = (byte)Math.max(1, this.amount - 1);
                        return;
                     // Down always subtracts 10, down to 1.
                     case -2:
                     case 56:
                        this.amount = (byte)Math.max(1, this.amount - 10);
                        return;
                     // Up adds 10, capped by the stack when selling.
                     case -1:
                     case 50:
                        if(menuMode == 35) {
                           this.amount = (byte)Math.min(getEntryCount(cursor2), this.amount + 10);
                           return;
                        }

                        this.amount = (byte)Math.min(99, this.amount + 10);
                        return;
                     }
                  // Equipment slot view.
                  case 36:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        // Leaving frees the lists and resets the hero.
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        setState((byte)29);
                        this.itemList = null;
                        this.entityList = null;
                        this.bagList = null;
                        this.entityList = null;
                        GameEngine.sceneId = 0;
                        return;
                     // Confirm opens the options for this slot.
                     case -6:
                     case -5:
                     case 53:
                        setState((byte)37);
                        listCursor = 0;
                        scrollOffset2 = 0;
                        return;
                     case -4:
                     case 54:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == GameEngine.partySlots.length - 1?0:GameEngine.sceneId + 1);
                        listCount = getEquipOptionCount(GameEngine.sceneId, cursor);
                        return;
                     case -3:
                     case 52:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == 0?GameEngine.partySlots.length - 1:GameEngine.sceneId - 1);
                        listCount = getEquipOptionCount(GameEngine.sceneId, cursor);
                        return;
                     // Slots wrap over 0 to 3, and the option count follows the slot.
                     case -2:
                     case 56:
                        cursor = (byte)(cursor == 3?0:cursor + 1);
                        listCount = getEquipOptionCount(GameEngine.sceneId, cursor);
                        return;
                     case -1:
                     case 50:
                        cursor = (byte)(cursor == 0?3:cursor - 1);
                        listCount = getEquipOptionCount(GameEngine.sceneId, cursor);
                     default:
                        return;
                     }
                  // Options: change or enchant.
                  case 37:
                     switch(keyCode) {
                     case -7:
                        setState((byte)36);
                        scrollOffset2 = 0;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        // Change opens the candidates that fit the slot.
                        if(scrollOffset2 == 0) {
                           setState((byte)38);
                           this.filterInventory(getCurrentTable());
                           listCursor = 0;
                           scrollOffset2 = 0;
                           return;
                        } else {
                           filterByType();
                           if(!this.bagList.isEmpty()) {
                              setState((byte)39);
                              listCursor = 0;
                              scrollOffset2 = 0;
                              return;
                           }

                           showText(new String[]{"\u6ca1\u6709\u9644\u9b54\u6cb9\uff01"});
                           return;
                        }
                     case -2:
                     case -1:
                     case 50:
                     case 56:
                        // Toggles the two rows, limited to one when only changing applies.
                        scrollOffset2 = (byte)(scrollOffset2 == 0?1:0);
                        scrollOffset2 = (byte)Math.min(listCount - 1, scrollOffset2);
                     default:
                        return;
                     }
                  // Candidate list.
                  case 38:
                     switch(keyCode) {
                     case -7:
                        setState((byte)37);
                        listCursor = 0;
                        scrollOffset2 = 0;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        // Applies the choice and returns to the slot view.
                        applyItem(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                        setState((byte)36);
                        listCount = getEquipOptionCount(GameEngine.sceneId, cursor);
                        listCursor = 0;
                        scrollOffset2 = 0;
                        return;
                     case -2:
                     case 56:
                        if(!this.itemList.isEmpty()) {
                           // The cursor moves up to itemList.size(), the unequip row counted in.
                           listCursor = (byte)Math.min(this.itemList.size(), listCursor + 1);
                           scrollOffset2 = (byte)Math.min(scrollOffset2 + 1, Math.min(this.itemList.size(), 3));
                           return;
                        }
                        break;
                     case -1:
                     case 50:
                        listCursor = (byte)Math.max(0, listCursor - 1);
                        scrollOffset2 = (byte)Math.max(scrollOffset2 - 1, 0);
                     default:
                        return;
                     }

                     return;
                  // Enchant list: confirm asks in state 57.
                  case 39:
                     switch(keyCode) {
                     case -7:
                        setState((byte)37);
                        listCursor = 0;
                        scrollOffset2 = 0;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        setState((byte)57);
                        return;
                     case -2:
                     case 56:
                        if(!this.bagList.isEmpty()) {
                           // Down stops at the last entry.
                           listCursor = (byte)Math.min(this.bagList.size() - 1, listCursor + 1);
                           scrollOffset2 = (byte)Math.min(scrollOffset2 + 1, Math.min(this.bagList.size() - 1, 3));
                           return;
                        }
                        break;
                     case -1:
                     case 50:
                        listCursor = (byte)Math.max(0, listCursor - 1);
                        scrollOffset2 = (byte)Math.max(scrollOffset2 - 1, 0);
                     default:
                        return;
                     }

                     return;
                  // Talent grid browse.
                  case 40:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        GameEngine.sceneId = 0;
                        setState((byte)29);
                        // Leaving drops the grid so it is rebuilt next time.
                        this.equipSlots = null;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        setState((byte)41);
                        this.colCount = 0;
                        return;
                     case -4:
                     case 54:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == GameEngine.partySlots.length - 1?0:GameEngine.sceneId + 1);
                        // Switching heroes rebuilds the rank table.
                        this.buildSlotTable(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                        return;
                     case -3:
                     case 52:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == 0?GameEngine.partySlots.length - 1:GameEngine.sceneId - 1);
                        this.buildSlotTable(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                     default:
                        return;
                     }
                  // Talent cell selection.
                  case 41:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        setState((byte)40);
                        // Cancel gives back spent points and rebuilds the ranks.
                        GameEngine.skillPoints += this.pointsSpent;
                        this.buildSlotTable(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                        return;
                     // Both confirm keys raise the selected talent if there are points and the
                     // engine allows it, then commit at once; with no points a message is shown.
                     case -6:
                        if(GameEngine.skillPoints == 0) {
                           showText(new String[]{"\u6280\u80fd\u70b9\u4e0d\u8db3\uff01"});
                        } else {
                           byte skillId = this.equipSlots[GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]].index][this.colCount];
                           if(this.game.canUpgradeTalent(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]], skillId)) {
                              this.raiseTalent(this.colCount);
                           }
                        }

                        applyPending(GameEngine.sceneId);
                        return;
                     case -5:
                     case 53:
                        if(GameEngine.skillPoints == 0) {
                           showText(new String[]{"\u6280\u80fd\u70b9\u4e0d\u8db3\uff01"});
                        } else {
                           byte skillId = this.equipSlots[GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]].index][this.colCount];
                           if(this.game.canUpgradeTalent(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]], skillId)) {
                              this.raiseTalent(this.colCount);
                           }
                        }

                        applyPending(GameEngine.sceneId);
                        return;
                     case -4:
                     case -3:
                     case -2:
                     case -1:
                     case 50:
                     case 52:
                     case 54:
                     case 56:
                        // Direction keys move over non-empty cells.
                        this.colCount = findNextSlot(keyCode, GameEngine.partySlots[GameEngine.sceneId], this.colCount);
                        return;
                     default:
                        return;
                     // Key 0 opens the details of the selected talent.
                     case 48:
                        setState((byte)42);
                        level2 = 0;
                        return;
                     }
                  // Talent details: ranks stop at both ends.
                  case 42:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        setState((byte)41);
                        return;
                     case -4:
                     case 54:
                        if(level2 < maxLevel - 1) {
                           ++level2;
                           return;
                        }
                        break;
                     case -3:
                     case 52:
                        if(level2 > 0) {
                           --level2;
                           return;
                        }
                        break;
                     default:
                        return;
                     }

                     return;
                  // Crafting list.
                  case 43:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        setState((byte)29);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        // An empty tab does nothing.
                        if(this.listMode == 0 && GameEngine.learnedDishes.isEmpty() || this.listMode == 1 && GameEngine.learnedFormulas.isEmpty()) {
                           return;
                        }

                        // Only with enough materials for the quantity is the forge panel opened;
                        // otherwise a message is shown.
                        if(canCraft(this.listMode, (byte)cursor2, amount)) {
                           setState((byte)44);
                           return;
                        }

                        showText(new String[]{"\u6750\u6599\u4e0d\u8db3\uff01"});
                        return;
                     case -4:
                     case 54:
                        // Tab change resets the list.
                        this.listMode = (byte)Math.min(this.iconIndex - 1, this.listMode + 1);
                        this.itemCount2 = (short)getOwnedCount(this.listMode);
                        cursor2 = 0;
                        scrollOffset2 = 0;
                        return;
                     case -3:
                     case 52:
                        this.listMode = (byte)(this.listMode == 0?0:this.listMode - 1);
                        this.itemCount2 = (short)getOwnedCount(this.listMode);
                        cursor2 = 0;
                        scrollOffset2 = 0;
                        return;
                     case -2:
                     case 56:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == this.itemCount2 - 1) {
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }

                        cursor2 = (short)Math.min(this.itemCount2 - 1, cursor2 + 1);
                        // Four rows in this list, so the window offset goes up to 3.
                        scrollOffset2 = (byte)Math.min(scrollOffset2 + 1, Math.min(this.itemCount2 - 1, 3));
                        return;
                     case -1:
                     case 50:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == 0) {
                           cursor2 = (short)(this.itemCount2 - 1);
                           scrollOffset2 = (byte)Math.min(this.itemCount2 - 1, 3);
                           return;
                        }

                        cursor2 = (short)(cursor2 == 0?0:cursor2 - 1);
                        scrollOffset2 = (byte)Math.max(scrollOffset2 - 1, 0);
                     default:
                        return;
                     }
                  // Forge quantity: confirm checks the materials again and starts the progress
                  // bar.
                  case 44:
                     switch(keyCode) {
                     case -7:
                        setState((byte)43);
                        this.amount = 1;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        if(canCraft(this.listMode, (byte)cursor2, amount)) {
                           setState((byte)45);
                           return;
                        }

                        showText(new String[]{"\u6750\u6599\u4e0d\u8db3\uff01"});
                        return;
                     case -4:
                     case 54:
                        // Left and right wrap between 1 and 99.
                        this.amount = (byte)(this.amount == 99?1:this.amount + 1);
                        return;
                     case -3:
                     case 52:
                        this.amount = (byte)(this.amount == 1?99:this.amount - 1);
                        return;
                     case -2:
                     case 56:
                        // Up and down change by 10, clamped.
                        this.amount = (byte)Math.max(1, this.amount - 10);
                        return;
                     case -1:
                     case 50:
                        this.amount = (byte)Math.min(99, this.amount + 10);
                     default:
                        return;
                     }
                  // Shop pages.
                  case 46:
                  case 48:
                  case 50:
                     // Cancel leaves the shop and drops its rows, to the battle or the map.
                     switch(keyCode) {
                     case -11:
                     case -7:
                        this.listMode = 0;
                        cursor2 = 0;
                        scrollOffset2 = 0;
                        if(menuMode == 32) {
                           setState((byte)(GameEngine.paused?19:29));
                           return;
                        }

                        if(menuMode == 50) {
                           setState((byte)7);
                           this.potionEntries = null;
                           return;
                        }

                        if(menuMode == 48) {
                           setState((byte)7);
                           this.equipEntries = null;
                           return;
                        }

                        if(menuMode == 46) {
                           setState((byte)(GameEngine.paused?19:7));
                           this.entries = null;
                           return;
                        }

                        return;
                     case -6:
                     case -5:
                     case 53:
                        if(menuMode == 32 && this.listMode == 3) {
                           return;
                        }

                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(menuMode == 32) {
                           this.optionCursor = 0;
                           this.menuLength = getItemKind(cursor2);
                           setState((byte)33);
                           return;
                        }

                        if(menuMode == 50) {
                           this.amount = 1;
                           setState((byte)51);
                           return;
                        }

                        if(menuMode == 48) {
                           this.amount = 1;
                           setState((byte)49);
                           return;
                        }

                        if(menuMode == 46) {
                           this.amount = 1;
                           setState((byte)47);
                           return;
                        }

                        return;
                     case -4:
                     case 54:
                        if(menuMode != 48 && menuMode != 46 && menuMode != 50) {
                           this.listMode = (byte)Math.min(this.iconIndex - 1, this.listMode + 1);
                           this.itemCount2 = getItemCount(this.listMode);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }
                        return;
                     case -3:
                     case 52:
                        if(menuMode != 48 && menuMode != 46 && menuMode != 50) {
                           this.listMode = (byte)(this.listMode == 0?0:this.listMode - 1);
                           this.itemCount2 = getItemCount(this.listMode);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }
                        return;
                     case -2:
                     case 56:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == this.itemCount2 - 1) {
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }

                        cursor2 = (short)Math.min(this.itemCount2 - 1, cursor2 + 1);
                        // Four rows here, so the offset goes up to 3.
                        scrollOffset2 = (byte)Math.min(scrollOffset2 + 1, Math.min(this.itemCount2 - 1, 3));
                        return;
                     case -1:
                     case 50:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == 0) {
                           cursor2 = (short)(this.itemCount2 - 1);
                           scrollOffset2 = (byte)Math.min(this.itemCount2 - 1, 3);
                           return;
                        }

                        cursor2 = (short)(cursor2 == 0?0:cursor2 - 1);
                        scrollOffset2 = (byte)Math.max(scrollOffset2 - 1, 0);
                     default:
                        return;
                     }
                  default:
                     return;
                  // Fishing keys go to the engine.
                  case 52:
                     this.game.fishingKeyPressed(keyCode);
                     return;
                  // Fishing result: after 20 frames a key collects and returns to the map through
                  // the loader.
                  case 53:
                     if(frameCount > 20) {
                        setState((byte)28);
                        nextState = 7;
                        this.game.collectRewards();
                        this.game.releaseFishing();
                        return;
                     }
                     break;
                  // Puzzle intro: a key shows the puzzle.
                  case 54:
                     GameEngine.showPuzzle();
                     return;
                  case 55:
                     this.game.puzzleKeyPressed(keyCode);
                     return;
                  // Puzzle result: a key after 20 frames returns to the map.
                  case 56:
                     if(frameCount > 20) {
                        setState((byte)7);
                        this.game.releasePuzzle();
                        return;
                     }
                     break;
                  // Enchant confirmation: back to the list or start enchanting.
                  case 57:
                     switch(keyCode) {
                     case -7:
                        setState((byte)39);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        setState((byte)58);
                        return;
                     default:
                        return;
                     }
                  // Shop menu.
                  case 59:
                     switch(keyCode) {
                     // Leaving frees images and returns to the battle or the map.
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[0]);
                        if(GameEngine.paused) {
                           setState((byte)19);
                           return;
                        }

                        SpriteQueue.reset(150);
                        setState((byte)7);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        // Rows open the entries listed in statValues; rows 2 and 3 first check the
                        // engine or PlayerData and show a message when they may not open.
                        switch(frameCount) {
                        case 2:
                           if(GameEngine.canLevelUp()) {
                              switchScene(this.statValues[frameCount]);
                              return;
                           }

                           showText(new String[]{"\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u9650"});
                           return;
                        case 3:
                           if(PlayerData.isUnlocked(4)) {
                              switchScene(this.statValues[frameCount]);
                              return;
                           }

                           showText(new String[]{"\u529f\u80fd\u5df2\u5f00\u901a"});
                           return;
                        default:
                           switchScene(this.statValues[frameCount]);
                           return;
                        }
                     case -2:
                     case 56:
                        // Rows wrap over lives rows.
                        frameCount = frameCount == this.lives - 1?0:frameCount + 1;
                        return;
                     case -1:
                     case 50:
                        frameCount = frameCount == 0?this.lives - 1:frameCount - 1;
                     default:
                        return;
                     }
                  // State 99 keys go to the input handler.
                  case 99:
                     inputHandler.handleKey(keyCode);
                     return;
                  // Promo pages.
                  case 115:
                     switch(keyCode) {
                     case -7:
                        SpriteQueue.unloadImage(202);
                        setState((byte)2);
                        return;
                     case -6:
                        // The download page opens for the current promo page.
                        GameMIDlet.instance.openDownloadPage(frameCount);
                        return;
                     case -4:
                     case 54:
                        // Page changes stop at both ends and free the page image.
                        if(frameCount < pageTitles.length - 1) {
                           ++frameCount;
                        }

                        SpriteQueue.unloadImage(202);
                        return;
                     case -3:
                     case 52:
                        if(frameCount > 0) {
                           --frameCount;
                        }

                        SpriteQueue.unloadImage(202);
                     default:
                        return;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * A release ends both held flags; the map and fishing also react to it.
    */
   public final void keyReleased(int keyCode) {
      keyHeld = false;
      confirmHeld = false;
      switch(menuMode) {
      case 7:
         GameEngine.updateCurrentNpc();
         return;
      case 52:
         this.game.fishingKeyReleased(keyCode);
         return;
      default:
      }
   }

   /**
    * When the canvas becomes visible again, any running positive state except the pause screen and
    * state 99 is paused and remembered.
    */
   public final void showNotify() {
      if(menuMode > 0 && menuMode != 9 && menuMode != 99) {
         stateBeforePause = menuMode;
         menuMode = 9;
      }

      // Forces a paint so the pause screen appears.
      this.repaint();
   }

   public final void hideNotify() {
      this.repaint();
   }

   /**
    * Queues a 160x25 framed button with its label white when selected.
    */
   private void drawButton(int cx, int cy, int w, int h, int glyph, boolean selected, String label) {
      drawFrame((short)257, this.frameRects, cx, cy, 160, 25, 4352884, 11);
      SpriteQueue.addText((byte)4, label, cx + 80 + 1, cy + 12 - 1, 33, selected?16777215:7208956, 11);
   }

   /**
    * Draws the shop menu: lives rows 27 pixels apart with the cursor from frameCount.
    */
   private void drawShopMenu(int x, int y) {
      SpriteQueue.addRect((byte)1, GameMap.cameraX, GameMap.cameraY, 176, 220, true, 20, 2636612, 0);
      String[] labels = new String[]{"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u6280\u80fd\u70b9", "\u8d2d\u4e70\u4e09\u7ea7", "\u8e0f\u96ea\u65e0\u75d5"};

      for(int idx = 0; idx < this.lives; ++idx) {
         // The fourth row gets a suffix on its label unless PlayerData reports entry 4 unlocked.
         if(idx == 3) {
            if(!PlayerData.isUnlocked(4)) {
               labels[idx] = (new StringBuffer()).append(labels[idx]).append("\u5df2\u5f00\u901a").toString();
            }

            this.drawButton(x + 88 - 80, y + 50 + idx * 27, 160, 25, 11, frameCount == idx, labels[idx]);
         } else {
            this.drawButton(x + 88 - 80, y + 50 + idx * 27, 160, 25, 11, frameCount == idx, labels[idx]);
         }
      }

      SpriteQueue.addText((byte)4, "\u5546   \u57ce", x + 88, y + 10, 33, 16637824, 1);
      drawFooterLabels("\u67e5\u770b", "\u53d6\u6d88");
   }

   /**
    * Queues the soft-key labels in the bottom corners; null leaves one out.
    */
   private static void drawFooterLabels(String leftLabel, String rightLabel) {
      if(leftLabel != null) {
         SpriteQueue.addText((byte)4, leftLabel, GameMap.cameraX + 2, GameMap.cameraY + 220 - 2, 36, 16775337, 500);
      }

      if(rightLabel != null) {
         SpriteQueue.addText((byte)4, rightLabel, GameMap.cameraX + 176 - 2, GameMap.cameraY + 220 - 2, 40, 16775337, 500);
      }
   }

   /**
    * Remembers the current state and hands the numbered entry from PlayerData to the input
    * handler, which must already exist.
    */
   public static void switchScene(int scene) {
      materialType = menuMode;
      inputHandler.applyEntry(PlayerData.getEntry(scene));
   }
}
