import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's canvas: drawing routines for the promo page, status, transition, credits and loading
// screens, along with the frame, panel, bar and text helpers that those screens share.
public final class GameCanvas extends Canvas {
    public static int lineHeight;
    public static int animTick;
    public static short scrollOffset;
    static int gold;
    static int frameCount;
    static byte backCode;
    static byte menuMode;
    static String[] messages;
    static short lastKey;
    private static byte charWidth2;
    private static byte spacing;
    private static String[] lines;
    private static char[] lineColors;
    private GameEngine game;
    byte[][] frameRects = { {0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16}, {96, 0, 16, 16}};
    private String[] pageTitles = {"篮球高手-大灌篮", "武状元苏乞儿", "拳王2009-南拳北腿"};
    private byte pageTimer;
    private short[] iconIds = {199, 200, 201};
    private String currentText;
    private String[] detailLines;
    private boolean hasLink;
    private byte selectedIndex;
    private byte listMode;
    private int lineIndex = 0;
    private int charIndex = 0;

    private void drawPage(final Graphics g, final int x, final int y) {
        clearScreen(g, 0);
        SpriteQueue.addImage(this.iconIds[GameCanvas.frameCount], x, y + 30, 20, (byte) 0, 1);
        SpriteQueue.addText((byte) 4, this.pageTitles[GameCanvas.frameCount], x + 88, y + 90, 17, 16777215, 1);
        final String[] parts = splitText(this.taglines[GameCanvas.frameCount], 10);
        for (int n = 0; n < parts.length; ++n) {
            SpriteQueue.addText((byte) 4, parts[n], x + 88, y + 110 + n * 20, 17, 16777215, 1);
        }
        SpriteQueue.addText((byte) 4, "免费下载(不含通信费)", x + 88, y + 150, 17, 16777215, 1);
        SpriteQueue.addRect((byte) 1, x + 38, y + 258, this.pageTimer << 1, 3, true, 20, 16711680, 1);
        if (GameCanvas.frameCount != this.pageTitles.length - 1) {
            SpriteQueue.addText((byte) 4, ">>", x + 176 - 20, y, 17, 16777215, 1);
        }
        if (GameCanvas.frameCount != 0) {
            SpriteQueue.addText((byte) 4, "<<", x + 20, y, 17, 16777215, 1);
        }
        // advance to the next page after 50 frames, wrapping around
        if (++this.pageTimer > 50) {
            this.pageTimer = 0;
            GameCanvas.frameCount = ((GameCanvas.frameCount == this.pageTitles.length - 1) ? 0 : (GameCanvas.frameCount + 1));
        }
        showActions("免费下载", "返回菜单");
    }

    private void drawStatus() {
        if (this.game.stepPhase()) {
            setState((byte) 13);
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
        if (this.game.phase == 1) {
            this.currentText = GameCanvas.messages[GameEngine.randomInt(GameCanvas.messages.length - 1)];
        }
        else {
            final String[] parts = splitText(this.currentText, 11);
            for (int n = 0; n < parts.length; ++n) {
                SpriteQueue.addText((byte) 4, parts[n], 88, 30 + n * 20, 33, 16775337, 3);
            }
        }
        SpriteQueue.addRect((byte) 1, 28, 152, this.game.phase * 120 / 40, 2, true, 20, 65280, 3);
    }

    // Draws one step of the strip wipe; returns true once the wipe is finished.
    static boolean playWipe() {
        final byte stripCount = (byte)(176 / GameCanvas.charWidth2 + 1);
        if (GameCanvas.spacing <= stripCount + GameCanvas.charWidth2 / 3) {
            for (int spacer = 0; spacer < stripCount; ++spacer) {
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
        GameCanvas.spacing = 0;
        GameEngine.refreshRequested = false;
        return true;
    }

    private void drawTransition() {
        if (GameCanvas.frameCount <= 8) {
            final int cellSize = GameCanvas.charWidth2 << 1;
            for (int row = 0; row < 220 / cellSize + 1; ++row) {
                for (int col = 0; col < 176 / cellSize + 1; ++col) {
                    SpriteQueue.addRect((byte) 1, GameMap.cameraX + col * cellSize + cellSize / 2 - (GameCanvas.frameCount << 1), GameMap.cameraY + row * cellSize + cellSize / 2 - (GameCanvas.frameCount << 1), GameCanvas.frameCount << 2, GameCanvas.frameCount << 2, true, 20, 0, 9999);
                }
            }
        }
        else {
            SpriteQueue.addRect((byte) 1, GameMap.cameraX, GameMap.cameraY, 176, 220, true, 20, 0, 9999);
            if (GameEngine.exitRequested) {
                setState((byte) 16);
            }
            else if (GameEngine.paused) {
                if (BattleScene.battleLocked) {
                    GameEngine.refreshMembers(GameEngine.partySlots);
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
        if (GameCanvas.frameCount == 1) {
            SpriteQueue.unloadImagesExcept(new int[0]);
            SpriteQueue.unloadTilesExcept(new int[0]);
            EffectTable.effects.removeAllElements();
            System.gc();
        }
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
            GameTables.rewardTable = null;
            GameTables.moveTable = null;
            System.gc();
            SpriteQueue.reset(150);
        }
        if (GameCanvas.frameCount == 4) {
            this.game.loadTalents();
        }
        if (GameCanvas.frameCount == 5) {
            GameEngine.updatePartyMembers();
        }
        if (GameCanvas.frameCount == 6) {
            GameEngine.talents = null;
        }
        if (GameCanvas.frameCount == 10) {
            GameEngine.paused = false;
            GameMap.cameraX = GameEngine.screen.clampCameraX(GameEngine.npcs[GameEngine.currentNpc].posX + 8);
            GameMap.cameraY = GameEngine.screen.clampCameraY(GameEngine.npcs[GameEngine.currentNpc].posY - 8);
        }
        if (GameCanvas.frameCount == 12) {
            this.game.loadSceneMaps();
        }
        if (GameCanvas.frameCount == 13) {
            GameEngine.screen.load();
        }
        if (GameCanvas.frameCount == 15) {
            this.game.loadRoomSprites();
            for (int n = 0; n < GameEngine.party.length; ++n) {
                if (GameEngine.party[n].hp <= 0) {
                    GameEngine.party[n].hp = 1;
                }
            }
        }
        if (GameCanvas.frameCount == 16) {
            this.game.loadRawStrings();
        }
        if (GameCanvas.frameCount <= 20) {
            SpriteQueue.addText((byte) 4, "加载中", GameMap.cameraX + 88, GameMap.cameraY + 110, 33, 16777215, 10);
            SpriteQueue.addRect((byte) 1, GameMap.cameraX, GameMap.cameraY + 220 - 30, 9 * GameCanvas.frameCount, 2, true, 36, 903181, 10);
        }
        else {
            setState((byte) 13);
        }
        ++GameCanvas.frameCount;
    }

    private static void clearScreen(final Graphics graphics, final int layer) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
    }

    public final void refresh() {
        GameEngine.drawCaption(0, 0);
    }

    public static void drawButtons(final int leftButton, final int rightButton, final boolean pressed) {
        final byte[][] buttonRects = { { 0, 0, 37, 19 }, { 37, 0, 37, 19 } };
        final int[][] buttonPositions = { { 0, 220, 139, 220 }, { 0, 212, 139, 212 } };
        if (leftButton != -1) {
            SpriteQueue.addTiledImage(256, GameMap.cameraX + buttonPositions[0][0], GameMap.cameraY + buttonPositions[0][1], buttonRects[leftButton], 36, (byte) 0, 9999);
        }
        SpriteQueue.addTiledImage(256, GameMap.cameraX + buttonPositions[0][2], GameMap.cameraY + buttonPositions[0][3], buttonRects[1], 36, (byte) 0, 9999);
    }

    private static void drawTab(final int x, final int y, final int tab, final int layer) {
        SpriteQueue.addText((byte) 4, new String[]{"状态", "背包", "装备", "法术", "炼制", "存档", "系统", "任务", "商店"}[tab], x, y, 20, 16777215, layer);
    }

    public static void drawFrame(final short style, final byte[][] rects, final int x, final int y, final int width, final int height, final int color, final int layer) {
        SpriteQueue.addRect((byte) 1, x + 3, y + 3, width - 6, height - 6, true, 20, color, layer);
        byte columns = (byte)(width / rects[0][2] - 2);
        byte rows = (byte)(height / rects[0][3] - 2);
        if (width % rects[0][2] != 0) {
            ++columns;
        }
        if (height % rects[0][3] != 0) {
            ++rows;
        }
        for (int i = 0; i < columns; ++i) {
            SpriteQueue.addTiledImage(257, x + rects[0][2] + i * rects[0][2], y, rects[1], 20, (byte) 0, layer);
            SpriteQueue.addTiledImage(257, x + rects[0][2] + i * rects[0][2], y + height - rects[0][3], rects[1], 20, (byte) 2, layer);
        }
        for (int j = 0; j < rows; ++j) {
            SpriteQueue.addTiledImage(257, x, y + rects[0][3] + j * rects[0][3], rects[6], 20, (byte) 0, layer);
            SpriteQueue.addTiledImage(257, x + width - rects[0][2], y + rects[0][3] + j * rects[0][3], rects[6], 20, (byte) 1, layer);
        }
        SpriteQueue.addTiledImage(257, x, y, rects[0], 20, (byte) 0, layer);
        SpriteQueue.addTiledImage(257, x + width - rects[0][2], y, rects[0], 20, (byte) 1, layer);
        SpriteQueue.addTiledImage(257, x, y + height - rects[0][3], rects[0], 20, (byte) 2, layer);
        SpriteQueue.addTiledImage(257, x + width - rects[0][2], y + height - rects[0][3], rects[0], 20, (byte) 3, layer);
    }

    private void drawEdgeFrame(final int x, final int y, final int length, final boolean vertical, final int layer) {
        byte tiles = (byte)(length / this.frameRects[0][2] - 2);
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

    private static void drawSideArrow(final int x, final int y, final int direction, final int layer) {
        if (direction == 3 || direction == 1) {
            SpriteQueue.addImageRegion(255, x + ((GameCanvas.animTick % 4 < 2) ? ((direction == 3) ? -1 : 1) : 0), y + 16, 0, 0, 19, 16, 36, (direction == 3) ? ((byte) 0) : ((byte) 1), layer);
        }
    }

    public static void drawSpriteRow(final int count, final int x, final int y, final int width, final int height, final int gap, final int color, final int layer) {
        for (int n = 0; n < count; ++n) {
            SpriteQueue.addRoundRect((byte) 0, x, y + gap * n, width, height, 2, 2, true, 20, color, layer);
        }
    }

    public final void setDetailText(final byte linkedIndex, final byte index, final byte kind) {
        final String[] array = { "解毒上佳药引", "清热解毒上佳药材", "配制炸药的必须品", "配制炸药的必须品", "配制炸药的必须品", "神奇的丹药", "医书", "医书", "医书", "提神醒脑之良药", "神兽岩蛇身上的鳞片", "配制月境秘药的必须品", "持者可以自由进出京都雅园", "罗隐赠送给云雀的第一把琵琶", "罕见的翡翠", "叶宽芎", "镇定安神，用于焦虑症者", "乌鱼为主的滋补汤" };
        if (kind != 0 && linkedIndex == 0) {
            return;
        }
        if (kind == 0 && index == -1) {
            return;
        }
        switch (kind) {
            case 0: {
                final String equipmentText = GameEngine.describeEquipment(index);
                final String bonusText = GameEngine.describeBonus(GameEngine.equipments[index].width, GameEngine.equipments[index].flags);
                final String linkText = (linkedIndex == -1) ? null : GameEngine.describeBonus(GameEngine.items[linkedIndex].width, GameEngine.items[linkedIndex].height);
                this.hasLink = (linkedIndex != -1);
                final byte textWidth = 9;
                final String combined = (equipmentText != null) ? ((bonusText == null) ? equipmentText : (String.valueOf(equipmentText) + ',' + bonusText)) : ((bonusText == null) ? null : bonusText);
                final byte lineCount = (byte)(combined.length() / textWidth + ((combined.length() % textWidth == 0) ? 0 : 1));
                final String[] detailLines = new String[lineCount + ((linkText == null) ? 0 : 1)];
                for (int i = 0; i < lineCount; ++i) {
                    detailLines[i] = combined.substring(i * textWidth, Math.min(i * textWidth + textWidth, combined.length()));
                }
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
        final byte length = (byte)(s.length() / chunkLength + (((s.length() % chunkLength == 0) ? 0 : 1)));
        final String[] array = new String[length];
        for (int i = 0; i < length; ++i) {
            array[i] = s.substring(i * chunkLength, Math.min(i * chunkLength + chunkLength, s.length()));
        }
        return array;
    }

    public static void drawSlider(final int x, final int y, final int index, final int count, final int width, final int height, final int layer) {
        int step = 0;
        if (count != 1) {
            step = (height - 8) * 10 / (count - 1);
        }
        int thumbOffset = 0;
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

    private void drawScrollingText(final Graphics graphics) {
        String[] parts = null;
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
        final StringBuffer sb = new StringBuffer();
        for (int n = 0; n < parts.length; ++n) {
            sb.append(parts[n]);
        }
        parseColoredText(EventScript.expandTemplate(sb.toString()));
        final int textHeight = GameCanvas.lineHeight * (GameCanvas.lines.length / 9 + ((GameCanvas.lines.length % 9 == 0) ? 0 : 1));
        graphics.setClip(10, 90, 158, 80);
        for (int i = 0; i < GameCanvas.lines.length; ++i) {
            graphics.setColor(getRankColor(GameCanvas.lineColors[i]));
            graphics.drawString(GameCanvas.lines[i], 10 + i % 9 * GameCanvas.lineHeight, 90 + GameCanvas.lineHeight / 2 + i / 9 * GameCanvas.lineHeight - this.lineIndex, 20);
        }
        // scroll slowly when the text is taller than four lines, restarting at the end
        if (textHeight > 4 * GameCanvas.lineHeight && ++this.charIndex > 10 && ++this.lineIndex > textHeight) {
            this.lineIndex = 0;
            this.charIndex = 0;
        }
    }

    static void fillScreen(final int x, final int y, final int layer) {
        SpriteQueue.addRect((byte) 1, x, y, 176, 220, true, 20, 2636612, layer);
    }

    private static void drawStatBars(final Unit unit, final int x, final int y, final int layer) {
        for (int i = 0; i < 3; ++i) {
            SpriteQueue.addImageRegion(266, x, y + i * 17, 0, i * 13, 64, 13, 20, (byte) 0, layer);
            SpriteQueue.addImageRegion(267, x + 28, y - 2 + i * 17, 60, 0, 6, 7, 20, (byte) 0, layer + 1);
        }
        SpriteQueue.addImageRegion(266, x + 7, y + 3, 0, 39, Math.max(1, unit.hp * 50 / unit.maxHp), 7, 20, (byte) 0, layer);
        SpriteQueue.addImageRegion(266, x + 7, y + 3 + 17, 0, 46, (unit.mp == 0) ? 0 : Math.max(1, unit.mp * 50 / unit.maxMp), 7, 20, (byte) 0, layer);
        SpriteQueue.addImageRegion(266, x + 7, y + 3 + 17 + 17, 0, 53, (unit.exp == 0) ? 0 : Math.max(1, unit.exp * 50 / unit.maxExp), 7, 20, (byte) 0, layer);
        SpriteQueue.drawNumber(unit.hp, 267, 0, x + 23, y - 2 + 7, 6, 7, -1, 1, layer);
        SpriteQueue.drawNumber(unit.maxHp, 267, 0, x + 23 + 10, y - 2 + 7, 6, 7, -1, 3, layer);
        SpriteQueue.drawNumber(unit.mp, 267, 0, x + 23, y - 2 + 7 + 17, 6, 7, -1, 1, layer);
        SpriteQueue.drawNumber(unit.maxMp, 267, 0, x + 23 + 10, y - 2 + 7 + 17, 6, 7, -1, 3, layer);
        SpriteQueue.drawNumber(unit.exp, 267, 0, x + 23, y - 2 + 7 + 17 + 17, 6, 7, -1, 1, layer);
        SpriteQueue.drawNumber(unit.maxExp, 267, 0, x + 23 + 10, y - 2 + 7 + 17 + 17, 6, 7, -1, 3, layer);
    }

    private void drawVitalBars(final int x, final int y, final Unit unit, final int layer) {
        drawProgressBar(x, y, unit.stamina, unit.maxStamina, layer);
        SpriteQueue.drawNumber(unit.stamina, 267, 0, x + 46 + 23, y - 2 + 7, 6, 7, -1, 1, layer);
        SpriteQueue.addImageRegion(267, x + 46 + 28, y - 2, 60, 0, 6, 7, 20, (byte) 0, layer + 1);
        SpriteQueue.drawNumber(unit.maxStamina, 267, 0, x + 46 + 23 + 10, y - 2 + 7, 6, 7, -1, 3, layer);
    }

    public static void drawProgressBar(final int x, final int y, final int value, final int maxValue, final int layer) {
        SpriteQueue.addRect((byte) 1, x + 7, y + 3, value * 140 / maxValue, 7, true, 20, 65280, layer);
    }

    private static void drawSkillIcons(final int x, final int y, final Unit unit, final int layer) {
        SpriteQueue.drawNumber(unit.slot1, 274, 0, x + 25, y + 28, 8, 7, 0, 1, 1);
        SpriteQueue.drawNumber(unit.slot2, 274, 0, x + 25 + 32, y + 28, 8, 7, 0, 1, 1);
        SpriteQueue.drawNumber(unit.slot3, 274, 0, x + 25 + 64, y + 28, 8, 7, 0, 1, 1);
        SpriteQueue.drawNumber(unit.slot4, 274, 0, x + 25 + 96, y + 28, 8, 7, 0, 1, 1);
        SpriteQueue.drawNumber(unit.slot5, 274, 0, x + 25 + 128, y + 28, 8, 7, 0, 1, 1);
    }

    private static void drawTopIcons(final int x, final int y, final int layer) {
        for (int i = 0; i < 5; ++i) {
            SpriteQueue.addImage(288, x + i * 32 + 27, y + 5, 20, (byte) 0, 1);
            SpriteQueue.addImageRegion(287, x + 6 + i * 32, y + 6, i * 20, 0, 20, 13, 20, (byte) 0, 1);
        }
    }
}
