import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {
    private static Font smallFont = Font.getFont(0, 0, 8);

    public static int lineHeight;

    static byte menuMode;

    // state that was active before the last setState call
    static byte backCode;

    static byte materialType;

    static int frameCount;

    public static int animTick;

    public static short scrollOffset;

    static byte subState;

    private GameWorld game;

    static GameCanvas instance;

    static InputHandler inputHandler;

    static byte sceneType;

    // dialog text, one character per entry
    private static String[] lines;

    // colour code ('A', 'B', 'C') of each dialog character
    private static char[] lineColors;

    // whether the dialog uses the full-screen panel
    static boolean dirty2;

    private static boolean textDone;

    private static String caption;

    private static byte linesPerColumn;

    private static byte columnCount;

    private static int pageStart;

    private static int pageEnd;

    private static boolean pageChanged;

    static int menuCursor;

    static String hintText;

    static String[] menuItems;

    static boolean menuActive;

    private byte[] helpColorIndex = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0,
            2, 0, 2, 0, 2, 0, 2, 0};

    private int maxLevel;

    private int itemsPerPage = 9;

    private String[] pageTitles = {"篮球高手-大灌篮", "武状元苏乞儿", "拳王2009-南拳北腿"};

    private String[] taglines = {"大灌篮，给您球场上从未有过的体验！", "爆笑喜剧，梦幻人生尽在风流苏乞儿", "豪情万丈，南北功夫尽在雷霆之间"};

    private byte selectedMode;

    private short[] iconIds = {199, 200, 201};

    // 提示信息
    static String[] tips;

    private String info;

    private static byte stageLimit;

    private static byte level2;

    static byte flashTimer;

    byte[][] iconRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16},
            {80, 0, 16, 16}, {96, 0, 16, 16}};

    private String[] detailLines;

    private byte lineCount;

    private boolean hasLink;

    private byte selectedIndex;

    private byte itemCount;

    private int charSpacing = 0;

    private int frameTime = 0;

    private static byte stage;

    static short timer;

    static byte timerStep;

    private byte pageIndex;

    short scrollX;

    short scrollY;

    private byte scrollStep;

    byte cursorX;

    private byte cursorY;

    private byte cursorCol;

    private byte cursorRow;

    private byte tabIndex;

    private byte subTabIndex;

    byte rowCount;

    byte colCount;

    boolean confirmShown;

    boolean editing;

    private byte optionIndex;

    boolean optionShown;

    static int maxValue;

    byte itemType;

    byte[][] itemGrid;

    private byte[][] slotGrid;

    private byte[][] equipGrid;

    private int cellSize = 16;

    private static byte saveSlot;

    public static String[][] textLines;

    private static char[][] textColors;

    // 是否显示对话框
    public static boolean popupShown;

    static String popupText;

    static byte popupType;

    static boolean popupActive;

    private int popupTimer = 0;

    private short popupValue;

    private byte popupWidth = 20;

    private Vector entityList;

    private Vector itemList;

    private Vector effectList;

    byte[][] mapTiles;

    byte[][] mapFlags;

    private byte mapIndex;

    private static RecordStore recordStore;

    private static byte saveSlotCount;

    private static byte[][] saveData;

    private static byte[][] saveHeaders;

    private byte saveCursor;

    private byte[][] saveSummaries;

    private static boolean saveLoaded;

    public static boolean inputLocked;

    private boolean confirmExit = false;

    private byte shopCursor;

    private byte shopColumns = 3;

    private byte shopPage;

    private int[] shopLayout = {6, 50, 5, 4};

    static {
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        lineHeight = smallFont.getHeight();
        menuMode = -4;
        backCode = -4;
        materialType = -4;
        frameCount = 0;
        animTick = 0;
        scrollOffset = 0;
        linesPerColumn = 9;
        columnCount = 2;
        tips = new String[]{
                "当医术等级高的时候，炼制道具会有额外奖励哦。",
                "在游戏过程中别放过任何一个宝箱，尤其是贵重的宝箱。"
        };
        stageLimit = 15;
        flashTimer = 0;
        maxValue = 100;
        popupText = "";
        popupType = 0;
        popupActive = false;
        saveSlotCount = 2;
        saveData = new byte[2][];
        saveHeaders = new byte[saveSlotCount][];
        inputLocked = false;
    }

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        game = new GameWorld();
    }

    public static void setState(byte newState) {
        frameCount = 0;
        if (menuMode != 28) {
            backCode = menuMode;
        }
        menuMode = newState;
        inputLocked = false;
        stage = 0;
    }

    private static void drawCredits(int xOffset, int yOffset) {
        Renderer.addRect((byte) 1, xOffset, yOffset, 176, 220, true, 20, 0, 0);
        Renderer.addRect((byte) 1, xOffset, yOffset, 176, 30, true, 20, 0, 10);
        Renderer.addRect((byte) 1, xOffset, yOffset + 220 - 30, 176, 30, true, 20, 0, 10);
        int scrollEnd = (getTextLines((String) null, 11).length * 19 + 220 + 20) / 2;
        for (int k = 0; k < getTextLines((String) null, 11).length; k++) {
            Renderer.addText((byte) 4, getTextLines((String) null, 11)[k], Scene.cameraX + 88,
                    Scene.cameraY + 220 + 20 + k * 19 - (frameCount << 1), 33, 16775337, 2);
        }
        if (++frameCount >= scrollEnd) {
            setState((byte) 7);
        }
        Renderer.addText((byte) 4, "跳过", xOffset + 12, yOffset + 220 - 10 + lineHeight / 2, 36, 16777215, 20);
    }

    private static void drawPanel(int xOffset, int yOffset, int layer) {
        if (dirty2) {
            Renderer.addRect((byte) 1, xOffset, yOffset, 176, 220, true, 36, 0, layer);
            return;
        }
        Renderer.addRect((byte) 1, xOffset, yOffset - 66, Scene.viewWidth, 66, true, 20, 809327, layer);
    }

    private static int getRankColor(char rank) {
        switch (rank) {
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

    public static void showDialog(int xOffset, int yOffset, String title, String content, boolean hasTitle,
                                  boolean useFill) {
        pageStart = 0;
        pageEnd = 0;
        caption = title;
        if (!title.equals("null")) {
            caption = caption + "：";
        }
        splitText(content);
        setState(hasTitle ? (byte) 21 : (byte) 10);
        dirty2 = useFill;
        textDone = false;
        if (dirty2) {
            linesPerColumn = 9;
            columnCount = 9;
            return;
        }
        linesPerColumn = 9;
        columnCount = 2;
    }

    private static void drawDialogText(int xOffset, int yOffset, int layer) {
        int length = lines.length;
        textDone = false;
        if (pageChanged) {
            pageChanged = false;
            if (pageEnd >= length) {
                setState(GameWorld.paused ? (byte) 19 : (byte) 7);
                return;
            }
            if (pageEnd < pageStart + linesPerColumn * columnCount) {
                pageEnd = Math.min(pageStart + linesPerColumn * columnCount, length);
            } else {
                pageStart = pageEnd;
            }
        }
        drawPanel(xOffset, yOffset + 220, 5000);
        int textX = xOffset + (dirty2 ? 10 : 6);
        int textY = yOffset + (dirty2 ? 70 : 186 + lineHeight / 2);
        if (!caption.equals("null")) {
            if (dirty2) {
                Renderer.addText((byte) 4, caption, textX, textY - 20, 36, 16777215, 5000 + 1);
            } else {
                Renderer.addOutlinedText((byte) 4, caption, textX, textY - 20, 36, 3091200,
                        dirty2 ? 16777104 : 16777215, 5000 + 1);
            }
        }
        int lineStart = pageStart;
        int row = 0;
        int lineEnd;
        do {
            lineEnd = Math.min(lineStart + linesPerColumn, pageEnd);
            for (int k = lineStart; k < lineEnd; k++) {
                int color = lineColors[k] != 'A' ? getRankColor(lineColors[k])
                        : (dirty2 ? 16777215 : getRankColor('A'));
                Renderer.addText((byte) 4, lines[k], textX + (k - lineStart) * lineHeight, textY + row * 20, 36,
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
        textDone = true;
        if (dirty2) {
            // blinking "确认键继续" prompt
            int[] colors = {12303291, 14540253, 16777215, 14540253, 12303291, 10066329, 7829367, 10066329};
            Renderer.addText((byte) 4, "确认键继续", xOffset + 88, yOffset + 220 - 20, 33,
                    colors[animTick % colors.length], 5000);
        }
    }

    private static void drawMenuList(int xOffset, int yOffset, int layer) {
        int listWidth = 7 * lineHeight + 4;
        int listHeight = menuItems.length * lineHeight + 4;
        int listX = xOffset + (176 - listWidth) / 2;
        int listY = yOffset + (220 - listHeight) / 2;

        Renderer.addRect((byte) 1, listX, listY, listWidth, listHeight, true, 20, 4352884, 5000);
        Renderer.addRect((byte) 1, listX + 2, listY + 2 + menuCursor * lineHeight, listWidth - 4, lineHeight, true,
                20, 150095, 5000);
        for (int k = 0; k < menuItems.length; k++) {
            Renderer.addText((byte) 4, menuItems[k], listX + listWidth / 2, listY + 2 + lineHeight / 2 + k * lineHeight,
                    33, k == menuCursor ? 16760832 : 7208956, 5000);
        }
        if (!hintText.equals("null")) {
            drawPanel(xOffset, yOffset + 220, 5000);
            int textX = xOffset + 10;
            int textY = yOffset + 220 - 54 + lineHeight / 2;
            String text = hintText;
            int startIdx = 0;
            int lineIdx = 0;
            int endIdx;
            do {
                endIdx = Math.min(startIdx + linesPerColumn, text.length());
                Renderer.addText((byte) 4, text.substring(startIdx, endIdx), textX, textY + lineIdx * 22, 36,
                        16777104, 5000);
                startIdx = endIdx;
                lineIdx++;
            } while (endIdx < text.length());
        }
    }

    private void drawStage(Graphics graphics, int state) {
        switch (state) {
            case -4:
                clearScreen(graphics, 0);
                if (++frameCount < 20) {
                    graphics.drawImage(Renderer.getImage(0xfd), 88, 110, 3);
                    return;
                }
                keyPressed(48);
                return;

            case -3:
                if (++frameCount < 30) {
                    clearScreen(graphics, 0);
                    graphics.drawImage(Renderer.getImage(0x27), 88, 110, 3);
                    return;
                }
                keyPressed(48);
                return;

            case -1:
                switch (frameCount) {
                    case 1:
                        game.loadImages();
                        break;
                    case 2:
                        game.loadMaps();
                        break;
                    case 3:
                        game.loadScripts();
                        break;
                    case 4:
                        game.loadItems();
                        break;
                    case 5:
                        game.loadSkills();
                        break;
                    case 6:
                        GameWorld.initTables();
                        break;
                    case 7:
                        GameWorld.talents = null;
                        break;
                    case 8:
                        inputHandler = new InputHandler(game);
                        break;
                    case 9:
                        openStore();
                        try {
                            if (recordStore.getNumRecords() < 1) {
                                byte emptyRecord[] = new byte[4];
                                recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                                recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                                recordStore.addRecord(InputHandler.smsData, 0, InputHandler.smsData.length);
                                recordStore.closeRecordStore();
                            }
                        } catch (Exception exception) {
                        }
                        break;
                    case 10:
                        loadState(0, false);
                        openStore();
                        try {
                            DataInputStream stream;
                            (stream = new DataInputStream(
                                    new ByteArrayInputStream(recordStore.getRecord(3)))).read(InputHandler.smsData);
                            stream.close();
                        } catch (InvalidRecordIDException missingRecord) {
                            try {
                                recordStore.addRecord(InputHandler.smsData, 0, InputHandler.smsData.length);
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
                if (++frameCount <= 20) {
                    clearScreen(graphics, 0);
                    Renderer.addText((byte) 4, "加载中", 88, 110, 33, 0xffffff, 10);
                    Renderer.addText((byte) 4, frameCount * 100 / 20 + "%", 88, 160, 33, 0xffffff, 10);
                    return;
                }
                setState((byte) 2);
                break;

            default:
                break;
        }
    }

    private void drawAbout(int xOffset, int yOffset) {
        String aboutText[] =
                {"开发商：", "示例软件", "开发有限公司", "发行商:示例发行", "客服电话:", "000-00000000", "10000000000", "客服邮箱:",
                        "service@", "mail.example"};
        GameWorld.drawCaption(0, 0);
        fillScreen(xOffset, yOffset, 1);
        Renderer.addText((byte) 4, "关于", xOffset + 88, yOffset + 10 + 16, 33, 13172735, 1);
        itemsPerPage = 6;
        maxLevel = (aboutText.length - 1) / itemsPerPage + 1;
        frameCount = frameCount < maxLevel && frameCount >= 0 ? frameCount
                : (frameCount + maxLevel) % maxLevel;
        int startIdx = frameCount * itemsPerPage;
        for (int i1 = 0; i1 < itemsPerPage && startIdx + i1 < aboutText.length; i1++) {
            Renderer.addText((byte) 4, aboutText[startIdx + i1], xOffset + 18, Scene.cameraY + 75 + i1 * 19, 36,
                    13172735, 9000);
        }

        if (frameCount != 0) {
            Renderer.addText((byte) 4, "<<", Scene.cameraX + 88 - 4, Scene.cameraY + 220 - 4, 40,
                    animTick % 3 == 0 ? 16777215 : 16711680, 9000);
        }
        if (frameCount != maxLevel - 1) {
            Renderer.addText((byte) 4, ">>", Scene.cameraX + 88 + 4, Scene.cameraY + 220 - 4, 36,
                    animTick % 3 == 0 ? 16777215 : 16711680, 9000);
        }

        drawButtons(-1, 1, false);
    }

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
        GameWorld.drawCaption(0, 0);
        fillScreen(xOffset, yOffset, 1);
        itemsPerPage = 6;
        maxLevel = (helpText.length - 1) / itemsPerPage + 1;
        frameCount = frameCount < maxLevel && frameCount >= 0 ? frameCount
                : (frameCount + maxLevel) % maxLevel;
        int startIdx = frameCount * itemsPerPage;

        Renderer.addText((byte) 4, "帮助", xOffset + 88, yOffset + 10 + 16, 33, 13172735, 1);

        for (int i1 = 0; i1 < itemsPerPage && startIdx + i1 < helpText.length; i1++) {
            int textColor = new int[]{13172735, 15566945, 7208956}[helpColorIndex[i1
                    + frameCount * itemsPerPage]];
            Renderer.addText((byte) 4, helpText[startIdx + i1], xOffset + 8, Scene.cameraY + 50 + 22 + i1 * 19, 36,
                    textColor, 1);
        }

        if (frameCount != 0) {
            Renderer.addText((byte) 4, "<<", Scene.cameraX + 88 - 4, Scene.cameraY + 220 - 2, 40,
                    animTick % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (frameCount != maxLevel - 1) {
            Renderer.addText((byte) 4, ">>", Scene.cameraX + 88 + 4, Scene.cameraY + 220 - 2, 36,
                    animTick % 3 == 0 ? 16777215 : 16711680, 9100);
        }

        drawButtons(-1, 1, false);
    }
}
