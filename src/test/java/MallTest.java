/*
 * Drives the SMS mall through the emulated canvas with key codes, reading GameCanvas, GameEngine
 * and PlayerData state after each press. bootOntoTheMap must run first in each test: it boots to
 * state 2 and then places the hero on a one-NPC map in state 7. There the right soft key (-7)
 * opens the mall in mode 59, down (-2) moves rows and -6 opens or accepts an entry's confirmation
 * page. SmsBilling's paid flag decides whether confirming grants anything, and @After clears it so
 * a paid test cannot leak into the next one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// Job: the SMS mall (PlayerData): the map's right soft key opens it (state 59), each entry's confirmation
// (state 99) asks the billing stand-in; unpaid grants nothing, paid grants the entry and keeps it in record 3.
public class MallTest {
    private final GameCanvas canvas = EmulatorSupport.startGame();

    // Boots to the main menu, then stands the hero on a map (the real scenes are written elsewhere).
    private void bootOntoTheMap() {
        // Setting state -1 restarts the boot, and runUntil waits up to 60 frames for the main menu
        // (state 2) before the map fields are overwritten.
        GameCanvas.setState((byte) -1);
        EmulatorSupport.runUntil(canvas, 2, 60);
        GameEngine.npcs = new Sprite[] {new Sprite(GameEngine.instance, 0)};
        GameEngine.npcs[0].atCell = true;
        GameEngine.currentNpc = 0;
        GameCanvas.setState((byte) 7);
    }

    @After
    public void unpaidAgain() {
        // Resets the static billing flag that paidEachEntry… sets, since GameCanvas and SmsBilling
        // state outlives each test instance.
        SmsBilling.setPaid(false);
    }

    // Keys are held back while a popup or the skill point banner shows.
    private void settle() {
        // Gives up after 100 frames, so a popup that never closes fails the assert below instead
        // of hanging the test.
        for (int i = 0; i < 100 && (GameCanvas.popupShown || GameCanvas.pendingMessageFlag); i++) {
            EmulatorSupport.frame(canvas);
        }
        assertFalse(GameCanvas.popupShown || GameCanvas.pendingMessageFlag);
    }

    /**
     * Counts rows from wherever the cursor sits, so callers rely on the mall showing row 0 when it
     * is entered or returned to.
     */
    private void pick(int row) {
        for (int i = 0; i < row; i++) {
            EmulatorSupport.press(canvas, -2);
        }
        EmulatorSupport.press(canvas, -6);
    }

    private int titleRows() {
        EmulatorSupport.frame(canvas);
        int sum = 0;
        // Folds the 136×20 pixel band that holds the confirmation title into a base-31 hash, so
        // two pages with different titles almost surely give different numbers.
        for (int y = 20; y < 40; y++) {
            for (int x = 20; x < 156; x++) {
                sum = sum * 31 + EmulatorSupport.pixel(x, y);
            }
        }
        return sum;
    }

    @Test
    public void unpaidEachEntryConfirmsThenFailsGrantingNothingAndCancelReturns() {
        bootOntoTheMap();
        PlayerData.smsData[0] = 1;
        // With smsData[0] = 1 the right soft key leaves the map open, and setting it to 0 lets the
        // same key open the mall.
        EmulatorSupport.press(canvas, -7);
        assertEquals("billing off: no mall", 7, GameCanvas.menuMode);
        PlayerData.smsData[0] = 0;
        EmulatorSupport.press(canvas, -7);
        assertEquals(59, GameCanvas.menuMode);
        // Up from row 0 wraps to the last row, so frameCount reads 2 with three entries and 3 once
        // event 151 adds the fourth.
        EmulatorSupport.press(canvas, -1);
        assertEquals("without event[151] 踏雪无痕 is not offered", 2, GameCanvas.frameCount);
        EmulatorSupport.press(canvas, -7);
        SceneLoader.tempBuffer[151] = 1;
        EmulatorSupport.press(canvas, -7);
        EmulatorSupport.press(canvas, -1);
        assertEquals(3, GameCanvas.frameCount);
        // Down wraps from the last row back to row 0, so the loop's pick(row) starts counting from
        // the top.
        EmulatorSupport.press(canvas, -2);

        int money = GameEngine.money;
        short points = GameEngine.skillPoints;
        byte level = GameEngine.party[0].level;
        byte[] record = (byte[]) PlayerData.smsData.clone();
        int[] titles = new int[4];
        for (int row = 0; row < 4; row++) {
            pick(row);
            assertEquals(99, GameCanvas.menuMode);
            titles[row] = titleRows();
            // Each row is first confirmed unpaid, which returns with the failure popup, and then
            // reopened and cancelled with -7, which returns without a popup.
            EmulatorSupport.press(canvas, -6);
            assertEquals("unpaid: back to the mall", 59, GameCanvas.menuMode);
            assertTrue("购买失败 shows", GameCanvas.popupShown);
            settle();
            pick(row);
            EmulatorSupport.press(canvas, -7);
            assertEquals("cancel: back to the mall", 59, GameCanvas.menuMode);
            assertFalse(GameCanvas.popupShown);
        }
        for (int row = 1; row < 4; row++) {
            assertNotEquals("each entry has its own page", titles[row - 1], titles[row]);
        }
        assertEquals(money, GameEngine.money);
        assertEquals(points, GameEngine.skillPoints);
        assertEquals(level, GameEngine.party[0].level);
        assertArrayEquals(record, PlayerData.smsData);

        // With both members at 70, row 2 gets a popup and stays in mode 59 without reaching the
        // confirmation page.
        GameEngine.party[0].level = 70;
        GameEngine.party[1].level = 70;
        pick(2);
        assertEquals("at the level cap three levels are refused", 59, GameCanvas.menuMode);
        assertTrue(GameCanvas.popupShown);
        settle();
        EmulatorSupport.press(canvas, -7);
        assertEquals(7, GameCanvas.menuMode);
    }

    @Test
    public void paidEachEntryIsGrantedAndKeptInRecord3AcrossARestart() {
        bootOntoTheMap();
        SceneLoader.tempBuffer[151] = 1;
        SmsBilling.setPaid(true);
        EmulatorSupport.press(canvas, -7);

        int money = GameEngine.money;
        pick(0);
        EmulatorSupport.press(canvas, -6);
        assertEquals(59, GameCanvas.menuMode);
        assertEquals(money + 10000, GameEngine.money);
        settle();

        short points = GameEngine.skillPoints;
        pick(1);
        EmulatorSupport.press(canvas, -6);
        assertEquals(points + 10, GameEngine.skillPoints);
        settle();
        assertEquals(59, GameCanvas.menuMode);

        Unit hero = GameEngine.party[0];
        byte level = hero.level;
        int maxHp = hero.maxHp;
        // Leaves party[1] one level below 70, so the three-level grant must stop at the cap.
        GameEngine.party[1].level = 69;
        pick(2);
        EmulatorSupport.press(canvas, -6);
        assertEquals(level + 3, hero.level);
        assertTrue(hero.maxHp > maxHp);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals("no level past the cap", 70, GameEngine.party[1].level);
        settle();

        pick(3);
        EmulatorSupport.press(canvas, -6);
        assertFalse(PlayerData.isUnlocked(4));
        assertEquals("canJump reads it", 0, PlayerData.smsData[4]);
        settle();
        // Once bought, row 3 is refused straight from the mall with a popup, as the level cap was.
        pick(3);
        assertEquals("功能已开通: not offered again", 59, GameCanvas.menuMode);
        settle();

        // the revive offer after a lost battle
        Unit enemy = new Unit(GameEngine.instance);
        enemy.hp = 50;
        GameEngine.instance.actionController.allies = new Unit[] {hero, GameEngine.party[1]};
        GameEngine.instance.actionController.enemies = new Unit[] {enemy};
        hero.hp = 0;
        // With the hero at 0 HP, state 24 offers revival through the same confirmation page, and
        // paying returns to battle mode 19. The hero ends at level + 4, and the enemy is left at 1
        // HP.
        GameCanvas.setState((byte) 24);
        EmulatorSupport.press(canvas, -6);
        assertEquals(99, GameCanvas.menuMode);
        EmulatorSupport.press(canvas, -6);
        assertEquals("back into the battle", 19, GameCanvas.menuMode);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(level + 4, hero.level);
        assertEquals(1, enemy.hp);

        // a new boot reads record 3 into a fresh array
        PlayerData.smsData = new byte[51];
        // Filling the new array with 9 shows that every asserted byte comes from reading record 3
        // at boot, not from leftover memory.
        java.util.Arrays.fill(PlayerData.smsData, (byte) 9);
        GameCanvas.setState((byte) -1);
        EmulatorSupport.runUntil(canvas, 2, 60);
        assertEquals("billing still on", 0, PlayerData.smsData[0]);
        assertEquals(0, PlayerData.smsData[4]);
        assertEquals(1, PlayerData.smsData[6]);
        assertEquals(1, PlayerData.smsData[50]);
        assertEquals(1, PlayerData.smsData[5]);
        assertEquals(1, PlayerData.smsData[2]);
    }
}
