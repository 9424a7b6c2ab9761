/*
 * Drives the shop screens: runOp feeds one shop op through EventScript as a village script would,
 * then keys() presses keys and runs a frame after each, and the tests check menuMode, money, the
 * bags and the popup text. The game, money, the bags and the price percentage are static, so each
 * test sets money first and @Before resets the percentage. popup() waits for the popup to slide
 * out, because keys pressed while it shows are ignored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Job: buy in a shop. The shop ops run through EventScript as a village script runs them (op 41 items,
// op 40 equipment, op 108 materials; op 101 the price percentage), then the shop screens take the keys.
public class ShopTest {
    private static GameCanvas canvas;

    // The game starts once per JVM; every test opens its shop from there with the boot's 100 %.
    @Before
    public void toTheMainMenu() {
        // Only the first test boots the game; later tests reuse the same canvas and its static
        // state.
        if (canvas == null) {
            canvas = EmulatorSupport.startGame();
            EmulatorSupport.runUntil(canvas, 2, 200);
            // the player sprite the shop ops reset (GameEngine.resetPlayerState); no scene is loaded
            GameEngine.npcs = new Sprite[]{new Sprite(GameEngine.instance, 0)};
        }
        // Reset on every test because the material shop test sets the percentage to 50 through op
        // 101, which would halve later prices.
        GameCanvas.pricePercent = 100;
    }

    // One script command with one argument: an array (tag 0, index 0) or a literal (tag 5).
    private static void runOp(int op, int arg, short[] list) {
        // The op's argument 0 (tag 0, index 0) selects this list, so the table holds just the one
        // list the test passes in.
        EventScript.arrayTable = new short[][]{list};
        EventScript script = new EventScript();
        script.load(new short[][]{{(short) op, (short) arg}});
        script.advance();
    }

    /**
     * Runs a frame after each press so the screen takes the key before the next one arrives.
     */
    private void keys(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            EmulatorSupport.press(canvas, keys[i]);
            EmulatorSupport.frame(canvas);
        }
    }

    // The popup's text; waits until it has slid out (keys are ignored while it shows).
    private String popup() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameCanvas.textLines[0].length; i++) {
            text.append(GameCanvas.textLines[0][i]);
        }
        // At most 30 frames; the text is read before this loop so it is captured while the popup
        // still shows.
        for (int i = 0; i < 30 && GameCanvas.popupShown; i++) {
            EmulatorSupport.frame(canvas);
        }
        return text.toString();
    }

    /**
     * Scans the half-open box x0..x1-1, y0..y1-1 and stops at the first pixel of exactly that
     * colour.
     */
    private static boolean shows(int color, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (EmulatorSupport.pixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void itemShopSellsTheListedItemIntoTheItemBagWithTheAmountPicked() {
        GameEngine.money = 2000;
        runOp(41, 0, new short[]{0, 1, 3});
        assertEquals(46, GameCanvas.menuMode);
        EmulatorSupport.frame(canvas);
        assertTrue("the goods' description shows over the panel", shows(0xC9FFFF, 10, 120, 176, 180));
        keys(new int[]{-2, -5});
        assertEquals(47, GameCanvas.menuMode);
        keys(new int[]{-3, -2});
        // Pressing -3 then -2 from 1 leaves the amount at 1, which is the lower bound of 1..99.
        assertEquals("the amount stays within 1..99", 1, canvas.amount);
        keys(new int[]{-1, -4, -2, -1});
        assertEquals(12, canvas.amount);
        keys(new int[]{-5});
        assertEquals(46, GameCanvas.menuMode);
        // 2000 - 12 * 60 = 1280.
        assertEquals("12 x 金创药 at 60", 2000 - 12 * 60, GameEngine.money);
        assertEquals("金创药X12", popup());
        assertEquals(1, GameEngine.itemBag.size());
        assertEquals("[12, 1, 1]", java.util.Arrays.toString((byte[]) GameEngine.itemBag.elementAt(0)));

        // With paused set, -7 leaves the shop for state 19 and clears entries rather than
        // returning to the map.
        GameEngine.paused = true;
        EmulatorSupport.press(canvas, -7);
        assertEquals("opened over a battle, the shop returns to it", 19, GameCanvas.menuMode);
        assertNull(canvas.entries);
        GameEngine.paused = false;
    }

    @Test
    public void equipmentShopAddsOnePiecePerAmountAndRefusesBeyondTheMoney() {
        GameEngine.money = 500;
        runOp(40, 0, new short[]{1, 7});
        assertEquals(48, GameCanvas.menuMode);
        keys(new int[]{-5, -4, -5});
        assertEquals(48, GameCanvas.menuMode);
        // 500 - 2 * 150 = 200.
        assertEquals("2 x 铁剑 at 150", 200, GameEngine.money);
        assertEquals("买入 铁剑X2", popup());
        assertEquals(2, GameEngine.equipmentBag.size());
        assertEquals("[-1, 1, 0]", java.util.Arrays.toString((byte[]) GameEngine.equipmentBag.elementAt(1)));

        // The same two-piece buy would cost 300, more than the 200 left, so money and the bag stay
        // unchanged.
        keys(new int[]{-5, -4, -5});
        assertEquals("钱不够了", popup());
        assertEquals(200, GameEngine.money);
        assertEquals(2, GameEngine.equipmentBag.size());
        assertNotEquals("the mall offer after it is not the About page", 6, GameCanvas.menuMode);
        assertEquals("the mall offer returns to the shop", 48, GameCanvas.materialType);

        runOp(40, 0, new short[]{1, 7});
        EmulatorSupport.press(canvas, -7);
        assertEquals(7, GameCanvas.menuMode);
    }

    @Test
    public void materialShopSellsAtTheScriptsPricePercentIntoTheMaterialBag() {
        GameEngine.money = 1000;
        // Tag 5 sits above bit 13 and the literal 50 in the low bits: 5 << 13 | 50 = 41010, which
        // sets the percentage to 50.
        runOp(101, 5 << 13 | 50, null);
        runOp(108, 0, new short[]{0, 1, 2, 3, 4, 5});
        assertEquals(50, GameCanvas.menuMode);
        keys(new int[]{-1, -5});
        assertEquals("up from the first row wraps to 人参", 51, GameCanvas.menuMode);
        keys(new int[]{-1, -5});
        assertEquals(50, GameCanvas.menuMode);
        // 60 at 50 % is 30 per piece, so 11 cost 330 and 670 remains.
        assertEquals("11 x 人参 at 60 * 50%", 1000 - 11 * 30, GameEngine.money);
        assertEquals("买入 人参X11", popup());
        assertEquals("[11, 5, 2]", java.util.Arrays.toString((byte[]) GameEngine.materialBag.elementAt(0)));
        EmulatorSupport.press(canvas, -7);
        assertEquals(7, GameCanvas.menuMode);
    }
}
