import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    private static Font smallFont = Font.getFont(0, 0, 8);
    public static int lineHeight;
    static byte menuMode;
    static byte backCode;
    static byte materialType;
    static int frameCount;
    public static int animTick;
    public static short scrollOffset;
    static byte cooldown2;
    private GameEngine game;
    static GameCanvas instance;
    static PlayerData inputHandler;
    static byte mapIndex2;
    private static String caption;
    private static byte linesPerColumn;
    static int gold;
    static String hintText;
    static boolean paused;
    static String[] messages;
    static byte flashTimer;
    byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16},
            {96, 0, 16, 16}};
    private byte selectedIndex;
    private byte itemCount;
    static short lastKey;
    static byte colorShift;
    private byte menuCursor;
    short cursor2;
    short itemCount2;
    private byte listMode;
    byte iconIndex;
    private byte scrollSpeed;
    private byte menuLength;
    private byte cursor;
    private byte listCursor;
    byte scrollOffset2;
    byte colCount;
    boolean dirty;
    boolean saving;
    private byte activeMember;
    boolean confirmPending;
    static int damagePercent;
    byte amount;
    private byte[][] potionEntries;
    public static boolean popupShown;
    static String extraText;
    static byte mapIndex;
    static boolean pendingMessageFlag;
    private int frameTime = 0;
    private Vector entityList;
    private Vector bagList;
    byte[][] equipSlots;
    byte[][] collisionData;
    private byte saveSlot;
    private boolean keyLocked = false;

    // Advances timers, then draws the screen of the current state and any overlays.
    protected final void paint(Graphics graphics) {
        if (cooldown2 > 0) {
            cooldown2--;
        }
        graphics.setFont(smallFont);
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (scrollOffset > 0 && menuMode == 7) {
            if (SceneLoader.spawnIndex == -1 && scrollOffset == 1) {
                showMessage(new String[]{"驱魔香用完了"});
            }
            scrollOffset--;
        }
        animTick++;
        if (popupShown) {
            drawMessageBox();
        }
        GameEngine.drawShake();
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
            case -2:
                {
                    Graphics gfx = graphics;
                    GameCanvas self = this;
                    clearScreen(gfx, 0);
                    SpriteQueue.addText((byte) 4, (new String[]{"要打开声音吗？"})[0], GameMap.cameraX + 88, GameMap.cameraY + 110,
                            33, 16777215, 50);
                    drawSoftKeyLabels("确定", "取消");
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
            case 2:
                {
                    clearScreen(graphics, 0);
                    GameCanvas self = this;
                    GameMap.resetCamera(0, 0);
                    GameCanvas self1 = self;
                    GameEngine.drawCaption(0, 0);
                    SpriteQueue.addImage(203, GameMap.cameraX, GameMap.cameraY, 20, (byte) 0, 0);
                    byte[] levels = {0, 1, 3, 4, 5, 6, 7, 8};
                    SpriteQueue.addImage(276, 38, 220, 36, (byte) 0, 1);
                    SpriteQueue.addImage(276, 70, 220, 36, (byte) 1, 1);
                    SpriteQueue.addImageRegion(192, 43, 216, 0, levels[frameCount] * 19, 93, 19, 36, (byte) 0, 10);
                    drawSideArrow(15, 199, 3, 1);
                    drawSideArrow(142, 199, 1, 1);
                    scrollOffset = 0;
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
                game.update();
                game.render(graphics);
                break;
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
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(animTick % 3 == 0 ? 16711680 : 16777215);
                graphics.drawString("暂 停", 88, 110, 17);
                graphics.drawString("按任意键返回", 88, 130, 17);
                keyLocked = false;
                break;
            case 10:
                GameEngine.updateNpcs();
                game.render(graphics);
                drawDialogText(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            case 11:
                GameEngine.updateNpcs();
                game.render(graphics);
                drawMenuList(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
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
                        if (frameCount <= 60) {
                            if (self.saving && self.doSaveStep(0)) {
                                self.saveSlot = 0;
                                showText(new String[]{"保存成功"});
                                frameCount = 60;
                            }
                            break;
                        }
                        setState(backCode);
                        self.saving = false;
                    }
                    break;
                }
            case 13:
                {
                    GameEngine.updateNpcs();
                    game.render(graphics);
                    GameCanvas self = this;
                    if (playWipe()) {
                        SpriteQueue.unloadImagesExcept(new int[0]);
                        setState((byte) 15);
                        self.game.phase = 0;
                    }
                    break;
                }
            case 14:
                drawTransition();
                break;
            case 15:
                {
                    GameCanvas self = this;
                    setState((byte) 7);
                    flashTimer = 3;
                    self.game.animFrame = 0;
                    game.render(graphics);
                    break;
                }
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
                    if (++frameCount > 10) {
                        GameMIDlet.quit();
                    }
                    break;
                }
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
            case 19:
                SceneLoader.tickActive();
                game.battle.update();
                game.battle.render();
                break;
            case 20:
                {
                    GameCanvas self = this;
                    if (frameCount == 1) {
                        GameEngine.startShake(2, 16777215);
                    }
                    if (frameCount >= 3) {
                        GameMap.resetCamera(0, 0);
                        GameEngine.drawCaption(0, 9000);
                        SpriteQueue.addText((byte) 4, "请稍候", GameMap.cameraX + 88, GameMap.cameraY + 220 - 50, 33, 16777215, 9000);
                        SpriteQueue.addText((byte) 4, "0号键自动战斗", GameMap.cameraX + 88, GameMap.cameraY + 220 - 30, 33, 16777215,
                                9000);
                        if (frameCount == 3) {
                            SpriteQueue.unloadImagesExcept(new int[0]);
                            SpriteQueue.unloadTilesExcept(new int[0]);
                            self.game.battle.reset();
                            GameEngine.running = true;
                            GameEngine.screen.clear();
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
                            GameTables.labels = null;
                            GameTables.flags = null;
                            SpriteQueue.reset(150);
                            System.gc();
                        }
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
                        if (frameCount == 12) {
                            setState((byte) 22);
                        }
                    }
                    frameCount++;
                    break;
                }
            case 21:
                game.battle.render();
                drawDialogText(GameMap.cameraX, GameMap.cameraY, 5000);
                break;
            case 22:
                {
                    game.battle.update();
                    game.battle.render();
                    GameCanvas self = this;
                    if (playWipe()) {
                        setState((byte) 19);
                        self.game.battle.start((byte) 0);
                    }
                    break;
                }
            case 23:
                runLoadingStep();
                break;
            case 24:
            case 99:
                inputHandler.draw(GameMap.cameraX, GameMap.cameraY);
                break;
            case 25:
                drawInfoPage(GameMap.cameraX, GameMap.cameraY);
                break;
            case 26:
                if (GameEngine.paused) {
                    game.battle.render();
                } else {
                    game.render(graphics);
                }
                drawMessageBox();
                break;
            case 28:
                {
                    GameCanvas self = this;
                    GameEngine.drawCaption(0, 10);
                    SpriteQueue.addText((byte) 4, "请稍候", GameMap.cameraX + 88, GameMap.cameraY + 110, 33, 16777215, 10);
                    SpriteQueue.addRect((byte) 1, GameMap.cameraX, GameMap.cameraY + 220 - 30, frameCount * 176 / 9, 3, true, 20, 16711680, 9999);
                    if (frameCount == 2) {
                        SpriteQueue.unloadImagesExcept(new int[0]);
                        if (backCode == 7) {
                            SpriteQueue.unloadTilesExcept(new int[0]);
                            GameEngine.screen.clear();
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
                            if (mapIndex2 == 52) {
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
                        if (mapIndex2 == 30) {
                            GameEngine.skills = null;
                            GameEngine.talents = null;
                            System.gc();
                        }
                    }
                    if (frameCount == 3) {
                        if (backCode == 7 && mapIndex2 != 30 && mapIndex2 != 52) {
                            self.game.loadSkills();
                            System.gc();
                        }
                        if (mapIndex2 == 7) {
                            SpriteQueue.reset(100);
                            self.game.loadRoomSprites();
                            GameEngine.screen.init();
                            System.gc();
                        }
                    }
                    if (frameCount == 4) {
                        if (mapIndex2 == 30) {
                            GameEngine.loadTasks();
                            System.gc();
                        } else if (mapIndex2 == 29) {
                            if (GameEngine.skills == null) {
                                self.game.loadSkills();
                            }
                            System.gc();
                        }
                    }
                    if (frameCount == 5) {
                        if (backCode == 7 && mapIndex2 != 30 && mapIndex2 != 52) {
                            self.game.loadTalents();
                            GameEngine.updatePartyMembers();
                        }
                        System.gc();
                    }
                    if (frameCount == 7 && mapIndex2 == 7) {
                        self.game.loadRoomExtras();
                        System.gc();
                    }
                    if (frameCount == 9 && mapIndex2 == 29 && GameEngine.talents == null) {
                        self.game.loadTalents();
                        GameEngine.updatePartyMembers();
                    }
                    System.gc();
                    if (++frameCount >= 10) {
                        setState(mapIndex2);
                    }
                    break;
                }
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
                    byte[] levels = {0, 1, 2, 3, 4, 7, 6};
                    String[] labels = {"状态", "背包", "装备", "法术", "炼制",
                            "存档", "系统", "任务", "商店"};
                    for (int i = 0; i < levels.length; i++) {
                        SpriteQueue.addText((byte) 4, labels[levels[i]], x + 14 + 53, y + i * 26, 20, 0, 1);
                    }
                    drawTab(x + 14 + 53, y + 26 * self.menuCursor, levels[self.menuCursor], 1);
                    self.drawHudFrame(x + 88 - 44, y + 220 - 18, 1);
                    drawButtons(0, 1, false);
                    break;
                }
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
                    SpriteQueue.addNumber(hero1.level, 265, 0, left + 128, top + 6 + 12, 11, 12, 0, 3, 1);
                    drawStatBars(hero1, left + 91, top + 27, 1);
                    if (menuMode == 29 || menuMode == 31) {
                        self2.drawVitalBars(left + 1, top + 78, hero1, 1);
                    }
                    drawTopIcons(x + 7, y + 150, 1);
                    drawSkillIcons(x + 7, y + 150, hero, 1);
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
            case 33:
                {
                    drawPanel(GameMap.cameraX, GameMap.cameraY, 0, 1);
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int x = baseX;
                    GameCanvas self = this;
                    int y = 110 - (14 + 17 * (self.menuLength + 1));
                    drawFrame((short) 257, self.frameRects, x + 69, baseY + y, 39, 14 + 17 * (self.menuLength + 1), 4352884, 1);
                    for (int i = 0; i < self.menuLength + 1; i++) {
                        drawSpriteRow(1, x + 69 + 6, baseY + y + 7 + i * 17, 27, 16, 0, i == self.scrollSpeed ? 78654 : 19294, 1);
                        SpriteQueue.addImageRegion(263, x + 69 + 8, baseY + y + 9 + i * 17, i == self.scrollSpeed ? 23 : 0,
                                (self.menuLength == 1 ? 12 : 0) + i * 12, 23, 12, 20, (byte) 0, 1);
                    }
                    break;
                }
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
                    byte[] entry = (byte[]) GameEngine.itemBag.elementAt(self.cursor2);
                    byte target;
                    if ((target = GameEngine.items[entry[1]].target) == 1) {
                        drawSideArrow(x + 38, y + 29 + self.activeMember * 63, 1, 1);
                    } else if (target == 3 || target == 0) {
                        for (int i = 0; i < GameEngine.partySlots.length; i++) {
                            drawSideArrow(x + 38, y + 29 + i * 63, 1, 1);
                        }
                    }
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
                            self.applyEffect(GameEngine.party[GameEngine.partySlots[0]], GameEngine.items[entry[1]]);
                            showText(new String[]{"使用了驱魔香"});
                        }
                        byte count;
                        if ((count = entry[0]) > 1) {
                            GameEngine.reduceStack(1, (byte) 1, self.cursor2);
                            break;
                        }
                        GameEngine.removeAt(self.cursor2, (byte) 1);
                        setState((byte) 32);
                        self.onItemRemoved();
                    }
                    break;
                }
            case 35:
                {
                    int baseX = GameMap.cameraX;
                    int baseY = GameMap.cameraY;
                    int layer = 10;
                    int y = baseY;
                    int x = baseX;
                    GameCanvas self = this;
                    damagePercent = 50;
                    byte count = self.getItemId(self.cursor2);
                    byte itemId = self.getItemValue(self.cursor2);
                    byte category = self.getItemLevel(self.cursor2);
                    if (count != 0) {
                        short price = 0;
                        if (category == 0) {
                            price = (short) (GameEngine.equipments[itemId].price * damagePercent / 100);
                            count = 1;
                        } else if (category == 1) {
                            price = (short) (GameEngine.items[itemId].price * damagePercent / 100);
                        } else if (category == 2) {
                            price = (short) (GameTables.flags[itemId] * damagePercent / 100);
                        } else if (category == 3) {
                            setState(backCode);
                            break;
                        }
                        self.drawSellPanel(x, y, 38, 110, price, true, 10);
                        if (self.confirmPending) {
                            GameEngine.money += Math.max(1, price * self.amount);
                            if (self.amount == count) {
                                GameEngine.removeAt(self.cursor2, category);
                                self.onItemRemoved();
                            } else if (self.amount < count) {
                                GameEngine.reduceStack(self.amount, category, self.cursor2);
                            }
                            setState((byte) 32);
                            self.confirmPending = false;
                        }
                        damagePercent = 100;
                    }
                    break;
                }
            case 36:
            case 37:
            case 38:
            case 39:
                drawHeroDetail(GameMap.cameraX, GameMap.cameraY, GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                break;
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
                    for (int i = 0; i < self3.equipSlots[hero3.index].length; i++) {
                        if (self3.equipSlots[hero3.index][i] != -1) {
                            byte icon;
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
                            int iconX = (column = (byte) (icon - icon / 10 * 10)) * 23;
                            int cellX = 8 + i / 4 % 2 * 56 / 2 + i / 8 * 56;
                            int cellY = 16 + i % 4 * 152 / 4;
                            byte talentId = self3.equipSlots[hero3.index][i];
                            byte talent = talentId;
                            Unit hero4 = hero3;
                            GameCanvas self4 = self3;
                            byte parent;
                            int ok;
                            if ((parent = GameEngine.talents[talent].parent) != 100) {
                                if (!self4.game.hasLevel(hero4, parent)) {
                                    ok = 0;
                                } else if (!GameEngine.hasPrerequisite(hero4, GameEngine.talents[talent].requirement)) {
                                    ok = 0;
                                } else {
                                    ok = 1;
                                }
                            } else if (!GameEngine.hasPrerequisite(hero4, GameEngine.talents[talent].requirement)) {
                                ok = 0;
                            } else {
                                ok = 1;
                            }
                            int ok2 = ok;
                            SpriteQueue.addImageRegion(zero, left3 + cellX, top3 + cellY, ok2 != 0 ? 0 : 23, iconX, 23, 23, 20, (byte) 0, 1);
                            int one2 = 1;
                            int idx = i;
                            Unit hero5 = hero3;
                            int cy = top3 + cellY;
                            int cx = left3 + cellX;
                            GameCanvas self5 = self3;
                            byte slotTalent = self3.equipSlots[hero5.index][idx];
                            byte parent2;
                            if ((parent2 = GameEngine.talents[slotTalent].parent) != 100) {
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
                                if (idx - parentSlot2 == 1) {
                                    SpriteQueue.addImageRegion(278, cx + 7, cy - 1, 9, 0, 9, 13, 36, (byte) 0, one2);
                                } else if (idx - parentSlot2 == 2) {
                                    SpriteQueue.addImageRegion(278, cx + 7, cy - 1, 0, 0, 9, 51, 36, (byte) 0, one2);
                                } else if (idx - parentSlot2 == 4) {
                                    SpriteQueue.addImageRegion(278, cx - 1 - 13, cy + 7, 9, 13, 13, 9, 20, (byte) 0, one2);
                                }
                            }
                            self3.drawCursor(left3 + cellX, top3 + cellY, i == self3.colCount, 1);
                            if (ok2 != 0) {
                                int one3 = 1;
                                Unit hero7 = hero3;
                                byte ownTalent = talentId;
                                int idx2 = i;
                                int cy2 = top3 + cellY + 23;
                                int cx2 = left3 + cellX + 23;
                                GameCanvas self7 = self3;
                                byte shownLevel = self3.collisionData[idx2][0];
                                byte maxLevel = self7.collisionData[idx2][1];
                                if (shownLevel != -1) {
                                    byte required = getRequirement(hero7, ownTalent);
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
                    SpriteQueue.addNumber(shown, 274, 0, left4 + 7 + (3 - SpriteQueue.digitCount(shown) << 3), top4 + 9 + 4, 8, 7, 0, 3, 1);
                    if (menuMode == 30) {
                        SpriteQueue.addImageRegion(274, left4 + 7 + 24, top4 + 9 + 4, 80, 0, 8, 7, 36, (byte) 0, 1);
                    }
                    int one5 = 1;
                    int bottom = baseY + 220 - 18;
                    int centerX = x + 88;
                    GameCanvas self9 = self;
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
                    byte stock = potionEntries[self.cursor2][0];
                    byte itemId = self.potionEntries[self.cursor2][1];
                    if (stock == 0) {
                        setState(backCode);
                        break;
                    }
                    short price = (short) (GameTables.flags[itemId] * damagePercent / 100);
                    self.drawSellPanel(x, y, 38, 85, price, false, 10);
                    if (self.confirmPending) {
                        setState((byte) 50);
                        if (GameEngine.money >= price * self.amount) {
                            GameEngine.money -= price * self.amount;
                            GameEngine.addItem(self.amount, itemId, (byte) 2);
                            showText(new String[]{new StringBuffer().append("买入 #B").append(GameTables.labels[itemId]).append("#AX")
                                    .append(self.amount).toString()});
                        } else {
                            showText(new String[]{"钱不够了"});
                            if (PlayerData.options[0] == 0) {
                                playSound(6);
                            }
                        }
                        self.confirmPending = false;
                    }
                    break;
                }
            case 52:
                game.updateCooking();
                game.drawCookingPanel(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            case 53:
                game.drawPanelBackground(GameMap.cameraX, GameMap.cameraY, 10);
                game.drawHud(GameMap.cameraX + 5, GameMap.cameraY + 5, 10);
                game.drawResultPanel(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            case 54:
                game.drawCookingScreen(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            case 55:
                game.updateMemoryGame(GameMap.cameraX, GameMap.cameraY, 10);
                break;
            case 56:
                game.updateMemoryGame(GameMap.cameraX, GameMap.cameraY, 10);
                game.drawMemoryScreen(GameMap.cameraX, GameMap.cameraY, 10);
                break;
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
                    String equipName = GameEngine.equipments[GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]].equipment[self.cursor][0]].name;
                    byte[] entry = (byte[]) self.bagList.elementAt(self.listCursor);
                    String enchantName = GameEngine.items[entry[1]].name;
                    SpriteQueue.addText((byte) 4, new StringBuffer().append("确定要为").append(equipName).toString(), cx,
                            cy - 35 + 12, 33, 13238271, 2000);
                    SpriteQueue.addText((byte) 4, "附魔:", cx - 30, cy - 35 + 12 + 20, 33, 13238271, 2000);
                    SpriteQueue.addText((byte) 4, enchantName, cx + 30, cy - 35 + 12 + 20, 33, 16777104, 2000);
                    break;
                }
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
                    Unit hero = GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]];
                    byte listCursor = self.listCursor;
                    Unit hero1 = hero;
                    GameCanvas self1 = self;
                    byte[] entry = (byte[]) self.bagList.elementAt(listCursor);
                    if (GameEngine.items[entry[1]].kind == 6) {
                        short shortValue = ((Integer) self1.entityList.elementAt(listCursor)).shortValue();
                        byte enchantId = entry[1];
                        hero1.equipment[self1.cursor][1] = enchantId;
                        if (entry[0] > 1) {
                            GameEngine.reduceStack(1, (byte) 1, shortValue);
                        } else if (entry[0] == 1) {
                            GameEngine.removeAt(shortValue, (byte) 1);
                        }
                        hero1.refreshStats();
                    }
                    setState((byte) 36);
                    self.listCursor = 0;
                    self.scrollOffset2 = 0;
                    break;
                }
            case 59:
                drawSubMenu(GameMap.cameraX, GameMap.cameraY);
                break;
            case 115:
                drawPage(graphics, GameMap.cameraX, GameMap.cameraY);
                break;
            default:
                break;
        }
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
            if (lastKey != -1 && self3.listMode == 0 || !GameEngine.taskList.isEmpty() && self3.listMode == 1) {
                drawSpriteRow(1, left3, top3 + self3.scrollOffset2 * 21, 147, 20, 21, 78654, 1);
            }
            int one2 = 1;
            int top4 = top3;
            int rowX = left3 + 20;
            GameCanvas self4 = self3;
            int first = self3.selectedIndex - self4.scrollOffset2;
            if (self4.listMode == 0) {
                int min = Math.min(first + 3, lastKey + 1);
                for (int i = first; lastKey != -1 && i < min; i++) {
                    SpriteQueue.addText((byte) 4, GameTables.textA[i][0], rowX, top4 + 10 + lineHeight / 2 + (i - first) * 21, 36,
                            i == self4.selectedIndex ? 13107198 : 6859682, one2);
                    if (i != lastKey) {
                        SpriteQueue.addImageRegion(255, rowX + 88 - 10, top4 - 3 + (i - first) * 21, 19, 0, 45, 28, 20, (byte) 0, one2);
                    }
                }
            } else if (self4.listMode == 1) {
                int min = Math.min(first + 3, GameEngine.taskList.size());
                for (int i = first; !GameEngine.taskList.isEmpty() && i < min; i++) {
                    byte byteValue = ((Integer) GameEngine.taskList.elementAt(i)).byteValue();
                    SpriteQueue.addText((byte) 4, GameTables.textB[byteValue][0], rowX, top4 + 10 + lineHeight / 2 + (i - first) * 21, 36,
                            i == self4.selectedIndex ? 13107198 : 6859682, one2);
                }
            }
            drawSlider(left3 + 147 + 5, top3 + 6, self3.selectedIndex, self3.itemCount, 6, 50, 1);
        }
        drawScrollingText2(graphics);
        flushPendingDraws(graphics);
        if (menuMode == 30) {
            drawTaskOverlay(graphics);
        }
    }
}
