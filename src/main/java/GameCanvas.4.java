import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {

    public static int lineHeight;

    static byte menuMode;
    static byte backCode;
    static byte materialType;
    static int frameCount;
    public static int animTick;
    public static short scrollOffset;
    private GameEngine game;
    static boolean dirty2;
    static int gold;
    static boolean paused;
    private int maxLevel;
    byte[][] frameRects = {new byte[]{0, 0, 16, 16}, new byte[]{16, 0, 16, 16}, new byte[]{32, 0, 16, 16}, new byte[]{48, 0, 16, 16}, new byte[]{64, 0, 16, 16}, new byte[]{80, 0, 16, 16}, new byte[]{96, 0, 16, 16}};
    private byte lineCount;
    private static byte level2;
    static short lastKey;
    static byte colorShift;

    short cursor2;

    short itemCount2;

    private byte listMode;
    byte iconIndex;
    byte scrollOffset2;
    byte colCount;
    boolean dirty;
    private byte activeMember;

    boolean confirmPending;
    static int damagePercent;
    byte amount;
    // Shop rows of {type flag, id, category}
    byte[][] entries;
    private byte[][] equipEntries;
    private byte[][] potionEntries;
    private int charWidth = 16;
    private static byte direction;
    public static String[][] textLines;
    private static char[][] charTable;
    public static boolean popupShown;

    static String extraText;
    static byte mapIndex;
    static boolean pendingMessageFlag;
    byte[][] equipSlots;

        private void drawUpgradePanel(int x, int y, Unit unit) {
            GameEngine.drawCaption(0, 0);
            byte slot = this.equipSlots[unit.id][this.colCount];
            this.maxLevel = GameEngine.talents[slot].attack;
            // Wrap the selected level into range
            if (level2 >= this.maxLevel || level2 < 0) {
                level2 = (byte) ((level2 + this.maxLevel) % this.maxLevel);
            }
            String[] lines = splitText(this.game.describeLevel(GameEngine.talents[slot], level2), 7);
            int offsetY = (220 - (4 + lines.length) * 20 - 10) / 2;
            drawFrame((short) 257, this.frameRects, x, y + offsetY, 176, (4 + lines.length) * 20 + 10, 4352884, 1);
            offsetY += 5;
            SpriteQueue.addText((byte) 4, GameEngine.talents[slot].name, x + 20, y + offsetY, 20, 16777215, 1);
            SpriteQueue.addText((byte) 4, new StringBuffer().append("需等级 ").append(GameEngine.talents[slot].level).toString(), x + 20, y + offsetY + 20, 20, 16777215, 1);
            if (GameEngine.talents[slot].frameCount != 100) {
                SpriteQueue.addText((byte) 4, new StringBuffer().append("需天赋:").append(GameEngine.talents[GameEngine.talents[slot].frameCount].name).toString(), x + 20, y + offsetY + 40, 20, 16777215, 1);
            }
            SpriteQueue.addText((byte) 4, new StringBuffer().append(level2 + 1).append("级 ").toString(), x + 20, y + offsetY + 60, 20, 16777215, 1);
            for (int row = 0; row < lines.length; row++) {
                SpriteQueue.addText((byte) 4, lines[row], x + 20 + 40, y + offsetY + 60 + row * 20, 20, 16777215, 1);
            }
            int bottom = y + offsetY + 60 + lines.length * 20;
        SpriteQueue.addText((byte) 4, new StringBuffer().append(level2 + 1).append(" / ").append(this.maxLevel).toString(), x + 88, bottom + 10, 33, 13238271, 1);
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

        private void drawMaterials(int x, int y) {
            GameEngine.drawCaption(0, 0);
            fillScreen(x, y, 1);
            int top = y + 23;
            int left = x + 2;
            drawFrame((short) 257, this.frameRects, left, top, 172, 160, 4352884, 1);
            drawEdgeFrame(left, top + 86, 172, false, 1);
            drawEdgeFrame(left + 90, top, 95, true, 1);
            drawSlotRow(left + 176 - 10, top - 23, 23, 0, this.iconIndex, 1);
            top = y + 23;
            left = x + 3;
            drawItemList(left + 6, top + 7, 4, 76, 10, 1);
            int listY = top + 7;
            int listX = left;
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
                for (int row = 0; row < GameEngine.items[id2].frameData.length; row++) {
                    byte matId = GameEngine.items[id2].frameData[row][0];
                    String name = GameTables.labels[matId];
                    byte count = GameEngine.items[id2].frameData[row][1];
                    String label = new StringBuffer().append(name).append("X").append(count).toString();
                    int rowY = rowBase + 10 + lineHeight / 2 + (row + 1) * 21;
                    int need = this.amount * count;
                    // Red when the owned amount falls short
                    SpriteQueue.addText((byte) 4, label, textX, rowY, 36, (need > getItemId(matId) ? 0 : 1) != 0 ? 13238271 : 16711680, one);
                }
                setDetailText((byte) 1, id, (byte) 1);
                this.lineCount = 3;
            }
            drawButtons(0, 1, false);
        }

        private void drawItemName(int x, int y, byte id, boolean flag, int anchor) {
            int color = !meetsRequirements(id, 1) ? 16711680 : flag ? 13107198 : 6859682;
            SpriteQueue.addText((byte) 4, GameEngine.items[id].name, x, y, 33, color, anchor);
        }


    private void drawForgePanel(int x, int y) {
        drawFrame((short) 257, this.frameRects, x + 38, y + 60, 100, 40, 4352884, 1);
        SpriteQueue.addImage(275, x + 88 - 3, y + 60 + 5, 20, (byte) 0, 1);
        SpriteQueue.addImage(275, x + 88 - 3, y + 60 + 28, 20, (byte) 2, 1);
        drawSideArrow(x + 38 + 11, y + 60 + 11, 3, 1);
        drawSideArrow(x + 38 + 100 - 30, y + 60 + 11, 1, 1);
        drawSpriteRow(1, x + 38 + 11 + 25, y + 60 + 5 + 6, 27, 16, 0, 78654, 1);
        SpriteQueue.addText((byte) 4, new StringBuffer().append(this.amount).append("").toString(), x + 88, y + 60 + 19, 33, 16777215, 1);
        if (this.confirmPending) {
            byte id = 0;
            if (this.listMode == 0) {
                id = ((Integer) GameEngine.learnedDishes.elementAt(this.cursor2)).byteValue();
            }
            if (this.listMode == 1) {
                id = ((Integer) GameEngine.learnedFormulas.elementAt(this.cursor2)).byteValue();
            }
            for (int row = 0; row < GameEngine.items[id].frameData.length; row++) {
                byte mat = GameEngine.items[id].frameData[row][0];
                byte count;
                GameEngine.removeItem((count = GameEngine.items[id].frameData[row][1]) * this.amount, mat, (byte) 2);
            }
            GameEngine.addItem(this.amount + scaleByMode(this.amount), id, (byte) 1);
            String extra = "";
            String[] msgs;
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
            if (extra != "") {
                extraText = extra;
                mapIndex = 43;
                pendingMessageFlag = true;
                this.amount = 1;
            }
            this.confirmPending = false;
        }
    }


    private void loadRecord() {
        if (loadState(0, true)) {
            GameEngine.saveRequested = true;
            setState((byte) 1);
        } else {
            showText(new String[]{"没有记录"});
        }
    }

    private void drawMainMenu(int x, int y) {
        GameEngine.drawCaption(0, 0);
        fillScreen(x, y, 1);
        byte[] keys = new byte[]{0, 1, 3, 5};
        String[] labels = new String[]{"保存游戏", "返回游戏", "游戏读档", "游戏帮助", "游戏设置", "回主菜单"};
        int top = y + 63 - 50;
        for (int row = 0; row < keys.length; row++) {
            SpriteQueue.addText((byte) 4, labels[keys[row]], x + 88, top + 6 + row * 32, 33, row == frameCount ? 16777215 : 6859936, 1);
        }
        drawButtons(0, 1, false);
    }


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


    private void applyEffect(Unit unit, SpriteInfo effect) {
        switch (effect.kind) {
            case 5:
                short argA = effect.width;
                short argB = effect.height;
                short key = argA;
                Unit target = unit;
                switch (key) {
                    case 0:
                        GameTables.itemCosts[target.id][0] += argB;
                        break;
                    case 1:
                        GameTables.itemCosts[target.id][1] += argB;
                        break;
                    case 2:
                        GameTables.itemCosts[target.id][2] += argB;
                        break;
                    case 3:
                        GameTables.itemCosts[target.id][4] += argB;
                        break;
                    default:
                        break;
                }
                unit.recalc();
                break;
            case 0:
                unit.hp += BattleScene.calcDamage(effect.width, unit.maxHp, effect.height, unit.growth);
                break;
            case 1:
                unit.mp += BattleScene.calcDamage(effect.width, unit.maxMp, effect.height, unit.growth);
                break;
            case 2:
                unit.hp += BattleScene.calcDamage(0, unit.maxHp, effect.width, unit.growth);
                unit.mp += BattleScene.calcDamage(0, unit.maxMp, effect.height, unit.growth);
                break;
            case 8:
                scrollOffset = 2000;
                break;
        }
        unit.hp = Math.min(unit.hp, unit.maxHp);
        unit.mp = (short) Math.min(unit.mp, unit.maxMp);
        unit.energy = (short) Math.min(unit.energy, unit.maxEnergy);
        this.confirmPending = false;
    }


    private void drawSellPanel(int x, int y, int margin, int offsetY, int price, boolean halfPrice, int anchor) {
        drawFrame((short) 257, this.frameRects, x + 38, y + offsetY, 100, 60 + (halfPrice ? 20 : 0), 4352884, anchor);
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
        SpriteQueue.drawNumber(price * this.amount, 274, 0, x + 88 - 11, y + offsetY + 46, 8, 7, 0, 3, anchor);
    }

    private void scrollList() {
        this.itemCount2 = getItemCount((int) this.listMode);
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
        drawSpriteRow(rows, listX, listY, 147, 20, 21, 19294, anchor);
        if (this.itemCount2 != 0) {
            drawSpriteRow(1, listX, listY + this.scrollOffset2 * 21, 147, 20, 21, 78654, anchor);
        }
        drawSlider(listX + 147 + 5, listY + 6, this.cursor2, this.itemCount2, 6, 70, anchor);
        // Index of the first visible row
        int first = this.cursor2 - this.scrollOffset2;
        if (tab == 0) {
            int min = Math.min(first + 4, (int) this.itemCount2);
            for (int row = first; row < min; row++) {
                SpriteInfo info;
                short price = (short) ((info = GameEngine.items[this.entries[row][1]]).duration * damagePercent / 100);
                drawLabelButton(listX, listY + (row - first) * 21, 147, info.name, price, row == this.cursor2, anchor);
            }
        } else if (tab == 1) {
            int min = Math.min(first + 4, (int) this.itemCount2);
            for (int row = first; row < min; row++) {
                SpriteData data;
                short price = (short) ((data = GameEngine.equipments[this.equipEntries[row][1]]).hp * damagePercent / 100);
                drawLabelButton(listX, listY + (row - first) * 21, 147, data.name, price, row == this.cursor2, anchor);
            }
        } else if (tab == 2) {
            int min = Math.min(first + 4, (int) this.itemCount2);
            for (int row = first; row < min; row++) {
                drawLabelButton(listX, listY + (row - first) * 21, 147, GameTables.labels[this.potionEntries[row][1]], (short) (GameTables.flags[this.potionEntries[row][1]] * damagePercent / 100), row == this.cursor2, anchor);
            }
        }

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

    private static void drawLabelButton(int x, int y, int w, String label, int level, boolean flag, int anchor) {
        SpriteQueue.addText((byte) 4, label, x + (w / 6) - 12, y + 10 + lineHeight / 2, 36, flag ? 13107198 : 6859682, anchor);
        SpriteQueue.drawNumber(level, 274, 0, x + w * 7 / 8 - (SpriteQueue.digitCount(level) << 3) / 2, y + 7 + 6, 8, 7, 0, 3, anchor);
    }


    public final void buyItem(int x, int y, int anchor) {
        byte id = this.entries[this.cursor2][0];
        byte kind = this.entries[this.cursor2][1];
        if (id == 0) {
            setState(backCode);
        } else {
            short price = (short) (GameEngine.items[kind].duration * damagePercent / 100);
            drawSellPanel(x, y, 38, 30, price, false, anchor);
            if (this.confirmPending) {
                if (GameEngine.paused) {
                    this.game.actionController.handleAction((byte) 12);
                } else {
                    setState((byte) 46);
                }
                if (GameEngine.gold >= price * this.amount) {
                    GameEngine.gold -= price * this.amount;
                    GameEngine.addItem(this.amount, kind, (byte) 1);
                    showText(new String[]{new StringBuffer().append(GameEngine.items[kind].name).append("X").append(this.amount).toString()});
                } else {
                    showText(new String[]{"钱不够了"});
                    if (PlayerData.playerFlags[0] == 0) {
                        setState(6);
                    }
                }
                this.confirmPending = false;
            }
        }
    }


    private void buyMaterial(int x, int y, int anchor) {
        byte kind = this.equipEntries[this.cursor2][1];
        short price = (short) (GameEngine.equipments[kind].hp * damagePercent / 100);
        drawSellPanel(x, y, 38, 85, price, false, 10);
        if (this.confirmPending) {
            setState((byte) 48);
            if (GameEngine.gold >= price * this.amount) {
                GameEngine.gold -= price * this.amount;
                for (int i = 0; i < this.amount; i++) {
                    GameEngine.addItem(-1, kind, (byte) 0);
                }
                showText(new String[]{new StringBuffer().append("买入 #B").append(GameEngine.equipments[kind].name).append("#AX").append(this.amount).toString()});
            } else {
                showText(new String[]{"钱不够了"});
                if (PlayerData.playerFlags[0] == 0) {
                    setState(6);
                }
            }
            this.confirmPending = false;
        }
    }


    // Splits lines into single characters; "#X" switches the color code to X for the following characters
    private static void parseText(String[] rawLines) {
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


    public static void showText(String[] lines) {
        direction = 0;
        parseText(lines);
        popupShown = true;
    }

    public static void showTextWithMode(String[] lines) {
        direction = 0;
        parseText(lines);
        setState((byte) 26);
    }


    private void drawMessageBox() {
        if (textLines == null) {
            return;
        }
        int length = textLines.length;
        int boxH = 10 + length * 20;
        // Horizontal slide-in / slide-out offsets per animation step
        int[] offsets = {88, 44, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -22, -44, -88, -176};
        SpriteQueue.addRect((byte) 1, GameMap.x + offsets[Math.min((int) direction, 20)], GameMap.y + 110 - boxH / 2, 176, boxH, true, 20, 4352884, 9000);
        for (int line = 0; line < length; line++) {
            int lineW = textLines[line].length * this.charWidth;
            for (int pos = 0; pos < textLines[line].length; pos++) {
                SpriteQueue.addText((byte) 4, textLines[line][pos], GameMap.x + 88 - lineW / 2 + pos * this.charWidth + offsets[Math.min((int) direction, 20)], GameMap.y + 110 - boxH / 2 + 12 + line * 20 + lineHeight / 2, 36, getRankColor(charTable[line][pos]), 9000);
            }
        }
        // In mode 26 the box holds at step 4
        if (menuMode == 26) {
            if (direction < 4 || direction > 4) {
                direction = (byte) (direction + 1);
            }
        } else {
            direction = (byte) (direction + 1);
        }
        if (direction >= 20) {
            direction = 0;
            popupShown = false;
            if (menuMode == 26) {
                setState(GameEngine.paused ? (byte) 19 : (byte) 7);
            }
        }
    }
}
