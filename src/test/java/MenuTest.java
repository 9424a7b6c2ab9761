import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs: the in-game menu (29): status (31), bag use and sell (32 -> 33 -> 34 / 35), equipment change and
// enchant (36 -> 37 -> 38 / 39 -> 57 -> 58), and the member figures (Unit) these screens show.
public class MenuTest {
    /**
     * Booted once for the whole class, so each test starts from whatever screen and fields the
     * previous one left; openMenu resets what matters.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void boot() {
        canvas = EmulatorSupport.startGame();
        EmulatorSupport.runUntil(canvas, 2, 200);
    }

    // A new game (新游戏's resetWorld: 骆云天 alone) with the party the boot builds (initParty), then the map's
    // left soft key (7: setState(28), mapIndex2 = 29). The tests fill the bag as the village NPCs' scripts do.
    @Before
    public void openMenu() {
        // A popup left open by the previous test would hold back the keys that follow, so it is
        // let go first.
        settle();
        GameEngine.resetWorld();
        GameEngine.instance.initParty();
        // State 28 is the loader that moves on to nextState, the same way as the map's left soft
        // key.
        GameCanvas.setState((byte) 28);
        GameCanvas.nextState = 29;
        EmulatorSupport.runUntil(canvas, 29, 20);
        // the canvas keeps the menu row and the equipment slot between tests
        try {
            // Private byte fields. Every key sequence below counts rows and slots from 0, so both
            // go back to 0 before each test.
            String[] cursors = {"menuCursor", "cursor"};
            for (int i = 0; i < cursors.length; i++) {
                java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(cursors[i]);
                field.setAccessible(true);
                field.setByte(canvas, (byte) 0);
            }
        } catch (Exception e) {
            // A missing field fails the setup instead of letting a test run from a stale cursor.
            throw new RuntimeException(e);
        }
    }

    static Unit hero() {
        // The same Unit object is updated in place, so a reference taken before the keys sees the
        // changes.
        return GameEngine.party[0];
    }

    // Presses the keys in turn; after each, paints until the popup it may have opened has gone.
    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            EmulatorSupport.press(canvas, codes[i]);
            EmulatorSupport.frame(canvas);
            settle();
        }
    }

    // Paints until the popup and the top banner (which hold the keys back) have gone.
    static void settle() {
        // Capped at 60 frames so a popup that never closes can't hang the test; the next assertion
        // then sees it.
        for (int f = 0; f < 60 && (GameCanvas.popupShown || GameCanvas.pendingMessageFlag); f++) {
            EmulatorSupport.frame(canvas);
        }
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;

    // What the scripts call (ops 24-26 and the shops): the popup "得到…" is let go.
    static void gain(int id, int count, boolean equipment) {
        if (equipment) {
            GameEngine.gainEquipment(id, count);
        } else {
            GameEngine.gainItem(id, count);
        }
        settle();
    }

    // The text of the last popup (GameCanvas.showText).
    static String popup() {
        StringBuffer sb = new StringBuffer();
        // textLines is null before any popup, which gives the empty string.
        for (int i = 0; GameCanvas.textLines != null && i < GameCanvas.textLines.length; i++) {
            for (int k = 0; k < GameCanvas.textLines[i].length; k++) {
                sb.append(GameCanvas.textLines[i][k]);
            }
        }
        return sb.toString();
    }

    // Whether the description's colour (drawScrollingText2) shows below the list.
    static boolean described() {
        // The first pixel of that colour in x 10..169, y 120..179 is enough.
        for (int y = 120; y < 180; y++) {
            for (int x = 10; x < 170; x++) {
                if (EmulatorSupport.pixel(x, y) == 0xC9FFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void statusShowsTheNewPartysFiguresAndEquippingChangesThem() {
        keys(OK);
        assertEquals(31, GameCanvas.menuMode);
        Unit hero = hero();
        // base row {160, 40, 武28, 防24, 灵20, 速24, 运26} and the starting 青锋剑 (武+8)
        assertEquals(160, hero.maxHp);
        assertEquals(160, hero.hp);
        assertEquals(40, hero.maxMp);
        assertEquals(100, hero.maxEnergy);
        assertEquals(36, hero.statA);
        assertEquals(24, hero.statB);
        assertEquals(20, hero.statC);
        assertEquals(24, hero.statD);
        assertEquals(26, hero.statE);
        assertEquals(GameEngine.instance.levelExp(1), hero.maxExp);
        keys(RIGHT);
        assertEquals("one member: right stays on 骆云天", 0, GameEngine.sceneId);

        gain(1, 1, true);   // 铁剑 (slot type 0)
        gain(2, 1, true);   // 寒光剑 (slot type 0, level 8)
        gain(7, 1, true);   // 软金鞭 (slot type 1: 段芸's weapon)
        gain(29, 1, true);  // 皮甲 (slot type 4)
        // Menu rows: 0 status (31), 1 bag (32), 2 equipment (36).
        keys(BACK, DOWN, DOWN, OK);
        assertEquals(36, GameCanvas.menuMode);
        keys(OK, OK);
        assertEquals(38, GameCanvas.menuMode);
        keys(DOWN, DOWN, OK);  // 寒光剑
        assertEquals("等级不够", popup());
        // The refused sword leaves the starting 青锋剑 (id 0) in slot 0.
        assertEquals(0, hero.equipment[0][0]);
        keys(OK, OK, DOWN, OK);  // 铁剑
        assertEquals(36, GameCanvas.menuMode);
        assertEquals(1, hero.equipment[0][0]);
        keys(DOWN, OK, OK, DOWN, OK);  // slot 1: 皮甲
        assertEquals(29, hero.equipment[1][0]);
        // 4 gained; 铁剑 swaps with 青锋剑 (still 4), and 皮甲 goes into an empty slot (3).
        assertEquals(3, GameEngine.equipmentBag.size());

        keys(BACK, UP, UP, OK);
        assertEquals(31, GameCanvas.menuMode);
        // 38 is 28 + 10: the 青锋剑's 8 no longer counts.
        assertEquals("武 28 + 铁剑 10", 38, hero.statA);
        assertEquals("防 24 + 皮甲 8", 32, hero.statB);
        assertEquals("速 24 + 铁剑 1", 25, hero.statD);

        keys(BACK, DOWN, DOWN, OK, OK, OK, OK);  // slot 1 (the cursor stays): 卸下装备
        assertEquals(-1, hero.equipment[1][0]);
        assertEquals(24, hero.statB);
        // 卸下装备 puts 皮甲 back: 3 + 1 = 4.
        assertEquals(4, GameEngine.equipmentBag.size());
    }

    @Test
    public void enchantingUsesUpTheOilAndRecalculates() {
        Unit hero = hero();
        gain(10, 1, false);  // 烈焰油 (kind 6: 所有攻击提高5%)
        gain(8, 1, false);   // 大力丸 (not an oil)
        keys(DOWN, DOWN, OK, OK, DOWN, OK);
        assertEquals(39, GameCanvas.menuMode);
        keys(OK);
        assertEquals(57, GameCanvas.menuMode);
        keys(OK);
        EmulatorSupport.runUntil(canvas, 36, 40);
        // The slot's second byte holds the oil's id (10), and its 5% is bonuses[8].
        assertEquals(10, hero.equipment[0][1]);
        assertEquals(5, hero.bonuses[8]);
        assertEquals("the oil is used up", 1, GameEngine.itemBag.size());
        // Item bag entries are {count, id}.
        assertEquals(8, ((byte[]) GameEngine.itemBag.elementAt(0))[1]);

        keys(OK, DOWN, OK);
        assertEquals("没有附魔油！", popup());
        // With no oil left, the enchant is refused and the slot screen (37) stays.
        assertEquals(37, GameCanvas.menuMode);
        keys(UP, OK, OK);  // 卸下装备: the sword keeps its enchantment in the bag
        assertEquals(0, hero.bonuses[8]);
        byte[] sword = (byte[]) GameEngine.equipmentBag.elementAt(0);
        assertEquals(10, sword[0]);
        // In the equipment bag the entry keeps the oil (10) in [0] and the sword's id (0) in [1].
        assertEquals(0, sword[1]);
    }

    @Test
    public void usingItemsRestoresRaisesAndShrinksTheStack() {
        // Two party members, so the target list has two rows.
        GameEngine.partySlots = new byte[] {0, 1};
        Unit hero = hero();
        Unit second = GameEngine.party[1];
        gain(0, 3, false);  // 止血散: one member, 20% + 30 HP
        gain(8, 1, false);  // 大力丸: 武 +2 for good
        keys(DOWN, OK, OK);
        assertEquals(33, GameCanvas.menuMode);
        keys(OK);
        assertEquals(34, GameCanvas.menuMode);
        keys(OK);
        assertEquals("生命已满", popup());
        // A refused use leaves the stack at 3.
        assertEquals(3, ((byte[]) GameEngine.itemBag.elementAt(0))[0]);

        hero.hp = 50;
        second.hp = 50;
        keys(DOWN, OK);  // the second member
        assertEquals(50, hero.hp);
        assertEquals(50 + second.maxHp * 20 / 100 + 30, second.hp);
        assertEquals(2, ((byte[]) GameEngine.itemBag.elementAt(0))[0]);
        keys(UP, OK);
        // 50 + 160 * 20 / 100 + 30 = 112, with integer division.
        assertEquals(50 + 160 * 20 / 100 + 30, hero.hp);
        assertEquals(34, GameCanvas.menuMode);

        keys(BACK, DOWN, OK, OK, OK);  // 大力丸 on 骆云天: the last one, back to the bag
        assertEquals(32, GameCanvas.menuMode);
        // The pill raises the base row (28 to 30), so the +2 survives every recalculation; 38 = 30
        // + the 青锋剑's 8.
        assertEquals(30, GameTables.baseStats[0][2]);
        assertEquals(38, hero.statA);
        // The empty 大力丸 entry is removed and only 止血散 (2 left) remains.
        assertEquals(1, GameEngine.itemBag.size());
    }

    // Items for the whole party (useItemOnParty) and for the field (the repel incense, target 0).
    @Test
    public void partyAndFieldItems() {
        gain(2, 1, false);   // 回春散: the whole party, 30% HP
        gain(12, 1, false);  // 驱魔香
        keys(DOWN, OK, OK, OK, OK);
        assertEquals("状态已满", popup());
        // Refused, so both items are still in the bag.
        assertEquals(2, GameEngine.itemBag.size());
        hero().hp = 100;
        keys(OK);
        // 100 + 160 * 30 / 100 = 148.
        assertEquals(148, hero().hp);
        assertEquals(32, GameCanvas.menuMode);

        keys(OK, OK, OK, OK);
        assertEquals("使用了驱魔香", popup());
        assertEquals(2000, GameCanvas.repelSteps);
        assertTrue(GameEngine.itemBag.isEmpty());
    }

    @Test
    public void sellingAtHalfPriceRaisesTheMoney() {
        gain(0, 5, false);  // 止血散, price 20
        gain(1, 1, true);   // 铁剑, price 150
        keys(DOWN, OK);
        assertTrue("the description is drawn over the bag's panels", described());
        keys(OK, DOWN, OK);
        assertEquals(35, GameCanvas.menuMode);
        // Selling 2 at half of 20 brings 20.
        assertEquals("the whole stack first", 5, canvas.amount);
        keys(RIGHT);
        assertEquals("right past the stack wraps to 1", 1, canvas.amount);
        keys(LEFT, DOWN, RIGHT);
        assertEquals(2, canvas.amount);
        keys(OK);
        assertEquals(32, GameCanvas.menuMode);
        assertEquals(20, GameEngine.money);
        assertEquals(3, ((byte[]) GameEngine.itemBag.elementAt(0))[0]);

        keys(RIGHT, OK);  // the equipment tab: 出售 / 取消
        assertEquals(33, GameCanvas.menuMode);
        keys(OK, OK);
        // Half of 铁剑's 150 is 75.
        assertEquals(20 + 75, GameEngine.money);
        assertTrue(GameEngine.equipmentBag.isEmpty());
    }

    // Level-up (GameEngine.reviveAndLevelUp): the growth row is added to the base row and the figures follow.
    @Test
    public void levelUpAddsTheGrowthRow() {
        Unit hero = hero();
        // reviveAndLevelUp works on the action controller's sides, so the hero alone and no
        // enemies.
        GameEngine.instance.actionController.allies = new Unit[] {hero};
        GameEngine.instance.actionController.enemies = new Unit[0];
        hero.hp = 1;
        GameEngine.instance.reviveAndLevelUp();
        assertEquals(2, hero.level);
        // Growth row: HP +42, MP +14, 武 +10, 运 +4; statA = 28 + 10 + the 青锋剑's 8 = 46, and HP is
        // refilled to the new maximum.
        assertEquals(160 + 42, hero.maxHp);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(40 + 14, hero.maxMp);
        assertEquals(28 + 10 + 8, hero.statA);
        assertEquals(26 + 4, hero.statE);
        assertEquals(GameEngine.instance.levelExp(2), hero.maxExp);
    }

    // resetStats (GameEngine.updatePartyMembers, talents loaded): passive talents and innate equipment bonuses;
    // recalc without the talents keeps the talent part; a lowered maximum lowers the current value.
    @Test
    public void figuresFollowPassiveTalentsAndEquipmentBonuses() {
        Unit hero = hero();
        hero.talents = new byte[][] {{0, 1}, {1, 2}};  // 强筋骨 rank 2: 生命上限 +10%
        hero.equipment[3][0] = 34;                      // 玉佩: 内力上限 +5%, 灵 +2, 运 +3
        GameEngine.updatePartyMembers();
        // 160 * 110 / 100 = 176 and 40 * 105 / 100 = 42; 灵 20 + 2, 运 26 + 3.
        assertEquals(176, hero.maxHp);
        assertEquals(42, hero.maxMp);
        assertEquals(22, hero.statC);
        assertEquals(29, hero.statE);
        hero.mp = 42;

        GameEngine.talents = null;
        hero.equipment[3][0] = -1;
        GameEngine.refreshUnits(GameEngine.partySlots);
        assertEquals(176, hero.maxHp);
        assertEquals(40, hero.maxMp);
        // mp was 42; the maximum falls back to 40, and mp follows it down.
        assertEquals(40, hero.mp);
    }
}
