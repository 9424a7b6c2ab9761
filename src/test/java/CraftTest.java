import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: craft (in-game menu 29, 炼制 43 → 44 amount → 45 bar → 44 crafts → 43).
public class CraftTest {

    static int count(java.util.Vector bag, int id) {
        int total = 0;
        for (int i = 0; i < bag.size(); i++) {
            byte[] entry = (byte[]) bag.elementAt(i);
            if (entry[1] == id) {
                total += entry[0];
            }
        }
        return total;
    }

    // True when red (a material row short of its count, or a recipe that can't be made) is on screen in the rectangle.
    static boolean red(int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int rgb = EmulatorSupport.pixel(x, y);
                // Counts as red when red is above 0xC0 and green and blue are below 0x40; pixel()
                // drops alpha, so rgb >> 16 is the red byte alone.
                if (rgb >> 16 > 0xC0 && (rgb >> 8 & 0xFF) < 0x40 && (rgb & 0xFF) < 0x40) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void craftsALearnedRecipeFromTheBagsMaterials() {
        TalentTest.newGameMenu();
        GameCanvas canvas = TalentTest.canvas;
        GameEngine.learnDish(14);            // 鲜鱼汤: 鲫鱼 X2, 鲤鱼 X1 (what the teacher's op 109 calls)
        GameEngine.learnDish(15);            // 乌鱼滋补汤: no 乌鱼 in the bag
        GameEngine.gainMaterial(6, 3);
        GameEngine.gainMaterial(7, 1);
        GameEngine.gainMaterial(7, 1);
        TalentTest.popup();
        // Four rows down to 炼制, then OK.
        TalentTest.keys(-2, -2, -2, -2, -5);
        assertEquals(43, GameCanvas.menuMode);
        assertTrue("two rows of materials, none short", !red(100, 30, 176, 140));
        assertTrue("the list names the recipes, red the one that can't be made", red(10, 45, 85, 70));
        TalentTest.keys(-5);
        assertEquals(44, GameCanvas.menuMode);
        // -4 raises the amount to 2.
        TalentTest.keys(-4);                 // 2 soups need 鲫鱼 X4: only 3 in the bag
        assertTrue("the short material is red", red(100, 30, 176, 140));
        TalentTest.keys(-5);
        assertEquals("材料不足！", TalentTest.popup());
        assertEquals(44, GameCanvas.menuMode);
        // Back to 1, then OK starts the bar.
        TalentTest.keys(-3, -5);
        assertEquals(45, GameCanvas.menuMode);
        EmulatorSupport.runUntil(canvas, 43, 40);

        assertEquals("鲜鱼汤X1炼制成功", TalentTest.popup());
        assertEquals(1, count(GameEngine.itemBag, 14));
        assertEquals(1, count(GameEngine.materialBag, 6));
        assertEquals(1, count(GameEngine.materialBag, 7));
        TalentTest.keys(-7);
        assertEquals(29, GameCanvas.menuMode);
    }

    @Test
    public void aFormulaUsesEveryStackOfItsMaterialsAndAHigherMixLevelGivesAnExtraReward() {
        TalentTest.newGameMenu();
        GameCanvas canvas = TalentTest.canvas;
        GameEngine.learnFormula(1);          // 金创药: 金银花 X2, 甘草 X1 (what the teacher's op 110 calls)
        GameEngine.gainMaterial(0, 120);     // two stacks: 99 and 21
        GameEngine.gainMaterial(1, 60);
        // A quarter of 60 is 15 extra, so the bag holds 60 + 15 = 75.
        GameEngine.gameSpeed = 3;            // mix level 3: a quarter more
        TalentTest.popup();
        TalentTest.keys(-2, -2, -2, -2, -5);
        TalentTest.keys(-5);
        assertEquals("no recipe learned: nothing to pick", 43, GameCanvas.menuMode);
        TalentTest.keys(-4, -5);             // tab 配方
        assertEquals(44, GameCanvas.menuMode);
        // Left keys first, then right keys, bring the amount to the 60 that the next check names.
        TalentTest.keys(-1, -1, -1, -1, -1, -4, -4, -4, -4, -4, -4, -4, -4, -4);
        assertTrue("60 need 金银花 X120 and 甘草 X60: enough", !red(100, 30, 176, 140));
        TalentTest.keys(-4);
        assertTrue("61 are too many", red(100, 30, 176, 140));
        TalentTest.keys(-3, -5);
        EmulatorSupport.runUntil(canvas, 43, 40);

        assertEquals("金创药X60炼制成功", TalentTest.popup());
        assertEquals(75, count(GameEngine.itemBag, 1));
        // All 120 金银花 in both stacks and all 60 甘草 are used, so no material entry is left.
        assertEquals(0, GameEngine.materialBag.size());
        assertTrue(GameCanvas.pendingMessageFlag);
        assertEquals("额外奖励金创药X15", GameCanvas.extraText);
    }
}
