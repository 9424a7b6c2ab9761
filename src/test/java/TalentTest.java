import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job: learn a talent (in-game menu 29, 法术 40 → 41 → OK spends a point; key 0 shows the detail page 42).
public class TalentTest {
    /**
     * Static and started once. Every test then rebuilds the world and party itself, so test order
     * does not matter.
     */
    static GameCanvas canvas;

    // A new game's party in the in-game menu (29), reached through the "请稍候" loader (28) as from the map.
    static void newGameMenu() {
        if (canvas == null) {
            canvas = EmulatorSupport.startGame();
            EmulatorSupport.runUntil(canvas, 2, 200);
        }
        GameEngine.resetWorld();
        GameEngine.instance.initParty();
        // Set before entering the loader (28), which goes on to the state named here.
        GameCanvas.nextState = 29;
        GameCanvas.setState((byte) 28);
        EmulatorSupport.runUntil(canvas, 29, 20);
        try {  // the menu cursor on 状态 again, as after leaving the menu
            // menuCursor is private and survives between tests, so reflection puts it back on 状态
            // (0). The three down presses in openTree count from that entry.
            java.lang.reflect.Field cursor = GameCanvas.class.getDeclaredField("menuCursor");
            cursor.setAccessible(true);
            cursor.setByte(canvas, (byte) 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            EmulatorSupport.press(canvas, codes[i]);
            EmulatorSupport.frame(canvas);
        }
    }

    // The text of the sliding popup; lets it slide out so that keys are taken again.
    static String popup() {
        StringBuffer text = new StringBuffer();
        // Reads every line, and returns "" if no popup has been set.
        for (int i = 0; GameCanvas.textLines != null && i < GameCanvas.textLines.length; i++) {
            for (int k = 0; k < GameCanvas.textLines[i].length; k++) {
                text.append(GameCanvas.textLines[i][k]);
            }
        }
        // Takes 21 frames to slide out. Clearing textLines makes a later call without a new popup
        // return "".
        EmulatorSupport.frames(canvas, 21);
        GameCanvas.textLines = null;
        return text.toString();
    }

    // Skill points as a level-up or the mall gives them; the "获得技能点" banner (keys locked) returns to the state.
    static void grant(int points, int state) {
        GameEngine.addSkillPoints(points, (byte) state);
        // At most 40 frames while the banner is pending; the assert below fails if it is still up.
        for (int i = 0; i < 40 && GameCanvas.pendingMessageFlag; i++) {
            EmulatorSupport.frame(canvas);
        }
        assertEquals(state, GameCanvas.menuMode);
    }

    // Opens the tree of the first member (骆云天) with the cursor on slot 0 (talent 0 破风斩, rank 1 of 3).
    static void openTree(int points) {
        newGameMenu();
        grant(points, 29);
        // Three downs from 状态 reach 法术, and OK opens it (40).
        keys(-2, -2, -2, -5);
        assertEquals(40, GameCanvas.menuMode);
        keys(-5);
        assertEquals(41, GameCanvas.menuMode);
    }

    @Test
    public void aPointSpentOnAnActiveTalentLearnsItAndTeachesItsBattleSkill() {
        openTree(1);
        assertEquals(1, GameEngine.skillPoints);
        Unit hero = GameEngine.party[0];
        keys(-2);  // slot 1 is empty: the cursor goes on to slot 2, talent 3 回风剑 (needs talent 0)
        // colCount holds the tree slot the cursor is on.
        assertEquals(2, canvas.colCount);
        keys(-5);
        assertEquals(0, GameEngine.skillPoints);
        // Each talents row is {talent id, rank}, in the order the talents were learned.
        assertArrayEquals(new byte[] {0, 1}, hero.talents[0]);
        assertArrayEquals(new byte[] {3, 1}, hero.talents[1]);
        assertArrayEquals("skill 0 回风剑 joins the battle skills", new byte[] {1, 0}, hero.learnedSkills);
        assertEquals("学会回风剑", popup());
        assertEquals(1, canvas.collisionData[2][0]);

        keys(48);
        assertEquals(42, GameCanvas.menuMode);
        keys(-4, -4, -4);
        keys(-7, -7, -7);
        assertEquals(29, GameCanvas.menuMode);
        assertEquals(2, hero.talents.length);
    }

    @Test
    public void refusesWithoutPointsBeforeThePrerequisiteBelowTheLevelAndAtTheHighestRank() {
        openTree(0);
        keys(-5);
        assertEquals("技能点不足！", popup());
        assertEquals(1, GameEngine.party[0].talents.length);

        // Granted inside the tree, so the banner returns to 41 with the cursor where it was.
        grant(3, 41);
        Unit hero = GameEngine.party[0];
        keys(-2, -2, -5);  // slot 3: talent 5 回风剑·精 needs talent 3, not learned
        assertEquals("前置技能未激活!", popup());
        keys(-2, -5);      // slot 4: talent 1 强筋骨 needs level 2
        assertEquals("需要等级2级!", popup());
        // None of the refusals cost a point.
        assertEquals(3, GameEngine.skillPoints);

        int maxHp = hero.maxHp;
        hero.level = 2;
        keys(-5);          // a passive talent: its bonus (生命 +5%), no battle skill
        popup();
        assertArrayEquals(new byte[] {1, 1}, hero.talents[1]);
        // Integer percentage, rounded down: for example, maxHp 200 becomes 210.
        assertEquals(maxHp * 105 / 100, hero.maxHp);
        assertArrayEquals(new byte[] {1}, hero.learnedSkills);

        // From slot 4, three ups reach slot 0 because the empty slot 1 is skipped: 4 → 3 → 2 → 0.
        keys(-1, -1, -1);  // back to slot 0: talent 0 破风斩 from rank 1 to its highest, 3
        assertEquals(0, canvas.colCount);
        keys(-5);
        keys(-5);
        // Talent 1 took one of the 3 points, and ranks 2 and 3 took the other two.
        assertEquals(0, GameEngine.skillPoints);
        assertArrayEquals(new byte[] {0, 3}, hero.talents[0]);
        // A point is given back so that the refusal can only come from the rank, and it is not
        // spent.
        GameEngine.skillPoints = 1;
        keys(-5);
        assertEquals("已达最高级别!", popup());
        assertEquals(1, GameEngine.skillPoints);
    }
}
