import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs: new game, walking, talking, changing scene, world map, going home, gathering herbs, pause, ending.
// The game's state is static: every test starts a new game from the main menu (state 2) and ends anywhere;
// the next test first goes back to the main menu through state 18, as the system menu's "回主菜单" does.
public class WorldTest {
    static GameCanvas canvas;

    /**
     * Started once per class. Each test returns to the main menu itself in newGame().
     */
    @BeforeClass
    public static void start() {
        canvas = EmulatorSupport.startGame();
        EmulatorSupport.runUntil(canvas, 2, 200);
    }

    // main menu → "new game" → loading → wipe → the opening (scene 0) → its dialogue → the village (scene 1)
    static void newGame() {
        if (GameCanvas.menuMode != 2) {
            // State 18 is the way back to the main menu that a test ending anywhere else must
            // take.
            GameCanvas.setState((byte) 18);
            EmulatorSupport.runUntil(canvas, 2, 30);
        }
        for (int i = 0; i < 30 && GameCanvas.popupShown; i++) {
            EmulatorSupport.frame(canvas); // keys wait for a notice to slide out
        }
        // Right, then OK on the main menu starts a new game, as in StartTest.
        EmulatorSupport.press(canvas, -4);
        EmulatorSupport.press(canvas, 53);
        assertEquals(1, GameCanvas.menuMode);
        EmulatorSupport.runUntil(canvas, 13, 60);
        EmulatorSupport.runUntil(canvas, 7, 60);
        // saveSlot 0 is the opening scene.
        assertEquals(0, GameEngine.saveSlot);
        // The opening dialogue (10) must come within 5 frames.
        EmulatorSupport.runUntil(canvas, 10, 5);
        talkThrough();
        arrive(1);
    }

    // the loading path of a scene change: 14 → 1 → 13 → 15 → 7 with the given scene
    static void arrive(int scene) {
        EmulatorSupport.runUntil(canvas, 1, 20);
        EmulatorSupport.runUntil(canvas, 7, 120);
        assertEquals(scene, GameEngine.saveSlot);
        EmulatorSupport.frames(canvas, 4); // keys are ignored while flashTimer counts down
    }

    // pages through the dialogues of the running script until it gives the hero back (or leaves the map)
    static void talkThrough() {
        EmulatorSupport.talkThrough(canvas);
    }

    // OK held for the given frames (talking and gathering fire only while it is down)
    static void hold(int frames) {
        // keyPressed and keyReleased are called directly so that OK stays down through every
        // frame.
        canvas.keyPressed(53);
        EmulatorSupport.frames(canvas, frames);
        canvas.keyReleased(53);
    }

    static void walk(int key, int cells) {
        EmulatorSupport.walk(canvas, key, cells);
    }

    static Sprite hero() {
        return GameEngine.npcs[GameEngine.currentNpc];
    }

    static void at(int col, int row) {
        // Cells are 16 pixels and posY is one cell lower: cell (10,14) is posX 160, posY 240.
        assertEquals("column", col * 16, hero().posX);
        assertEquals("row", (row + 1) * 16, hero().posY);
    }

    // puts the hero on cell (col,row) facing dir, without walking there
    static void stand(int col, int row, int dir) {
        hero().place(col * 16, (row + 1) * 16, dir);
    }

    @Test
    public void newGameReachesTheVillageWhereTheElderGivesTasksAndKeyZeroGoesHome() {
        // Values that a new party does not have, so that newGame() can be seen to reset them.
        GameEngine.party[0].level = 9; // as left by a game played before this one in the same session
        GameEngine.party[0].equipment[0][0] = 2;
        newGame();
        assertEquals("a new game starts a new party", 1, GameEngine.party[0].level);
        assertEquals(0, GameEngine.party[0].equipment[0][0]);
        assertEquals("江南小村", GameEngine.screen.title);
        EmulatorSupport.frames(canvas, 8);
        assertEquals("the title banner", 0x426B74, EmulatorSupport.pixel(4, 12));
        at(10, 14);
        walk(-1, 9);
        at(10, 5);
        walk(-4, 4);
        at(14, 5);
        walk(-1, 1); // the elder stands in the way: the hero only turns
        at(14, 5);
        hold(2);
        assertEquals(10, GameCanvas.menuMode);
        talkThrough();
        assertEquals("main task step", 1, GameCanvas.lastKey);
        assertEquals("side task 0", new Integer(0), GameEngine.learnedSkills.elementAt(0));
        // Script flags in tempBuffer that the elder's talk sets.
        assertEquals(1, SceneLoader.tempBuffer[241]);
        assertEquals("the mall offers 踏雪无痕 from now on", 1, SceneLoader.tempBuffer[151]);
        hold(2);
        talkThrough();
        assertEquals("side task 0 finished", 0, GameEngine.learnedSkills.size());
        // Key 0 (48) takes the hero home, scene 83.
        EmulatorSupport.press(canvas, 48);
        arrive(83);
        at(10, 17);
        walk(-2, 1); // the door leads back to the village
        arrive(1);
    }

    @Test
    public void wallsStopTheHeroAndPauseHoldsTheMapUntilAKey() {
        newGame();
        walk(-2, 4);
        at(10, 16); // row 17 is the wall
        // showNotify on the map switches to the pause state 9.
        canvas.showNotify();
        assertEquals(9, GameCanvas.menuMode);
        EmulatorSupport.frame(canvas);
        EmulatorSupport.press(canvas, -1);
        assertEquals(7, GameCanvas.menuMode);
        EmulatorSupport.frames(canvas, 6);
        // Six frames later the hero has not moved, so the up key was spent on resuming.
        at(10, 16); // the key only resumed
    }

    @Test
    public void exitsLeadToTheFieldWithItsMonstersAndToTheWorldMapWhoseNodesLoadTheirScenes() {
        newGame();
        // Placed next to the east exit; one step right crosses it.
        stand(18, 9, 1);
        walk(-4, 1);
        arrive(2);
        at(1, 9);
        stand(13, 3, 1); // next to the monster that waits on (14,3)
        EmulatorSupport.runUntil(canvas, 20, 30);
        assertTrue("an encounter with a field monster", "野狼,山贼".indexOf(GameEngine.enemyNames[0]) >= 0);
        // Leaves the battle for the map without playing it.
        GameCanvas.setState((byte) 7); // the battle is another job
        stand(22, 9, 1);
        walk(-4, 1);
        arrive(80);
        // Scene 80 is the world map, with 18 node slots.
        assertEquals(18, GameMap.slotCount);
        assertEquals(0, GameMap.selectedTower);
        EmulatorSupport.press(canvas, 53);
        arrive(7);
        at(18, 3);
        walk(-4, 1);
        arrive(80);
        // Right moves the selection from node 0 to node 1.
        EmulatorSupport.press(canvas, -4);
        assertEquals(1, GameMap.selectedTower);
    }

    @Test
    public void theFarewellChoiceBranchesAndYesEndsWithTheCreditsBackToTheMainMenu() {
        newGame();
        stand(14, 11, 0);
        hold(2);
        assertEquals(11, GameCanvas.menuMode);
        EmulatorSupport.press(canvas, -2);
        assertEquals(1, GameCanvas.choice);
        EmulatorSupport.frame(canvas);
        int h = GameCanvas.lineHeight;
        // The dialogue box is centred on the 176 × 220 screen. With h 16, for example: x = (176 −
        // 112 − 4) / 2 + 4 = 34, and y = (220 − 32 − 4) / 2 + 2 + 8 = 102.
        int x = (176 - 7 * h - 4) / 2 + 4;
        int y = (220 - 2 * h - 4) / 2 + 2 + h / 2;
        assertEquals("the cursor is drawn on the moved row", 0x024A4F, EmulatorSupport.pixel(x, y + h));
        // The first row no longer shows the cursor colour.
        assertEquals(0x426B74, EmulatorSupport.pixel(x, y));
        EmulatorSupport.press(canvas, 53);
        // Choice 1 ("no") takes the else branch, which starts a dialogue.
        EmulatorSupport.runUntil(canvas, 10, 3); // "no": the else branch talks
        talkThrough();
        assertEquals(7, GameCanvas.menuMode);
        hold(2);
        EmulatorSupport.press(canvas, 53); // "yes"
        EmulatorSupport.runUntil(canvas, 16, 20);
        EmulatorSupport.runUntil(canvas, 18, 40);
        EmulatorSupport.runUntil(canvas, 2, 20);
    }

    @Test
    public void holdingOkOnTheHerbSpotGathersHerbsIntoTheMaterialsBag() {
        newGame();
        stand(8, 13, 0);
        hold(30);
        assertEquals("not yet", 0, GameEngine.materialBag.size());
        // Gathering needs more than 30 frames of holding: 85 frames in all yields one stack.
        hold(55);
        assertEquals(1, GameEngine.materialBag.size());
        byte[] stack = (byte[]) GameEngine.materialBag.elementAt(0);
        assertEquals("金银花", 0, stack[1]);
        // A gather yields 2 or 3 herbs.
        assertTrue(stack[0] >= 2 && stack[0] <= 3);
        hold(60);
        // A third hold yields nothing more.
        assertEquals("the spot is empty now", 1, GameEngine.materialBag.size());
    }

    // every village NPC's script opens its job (the screens themselves belong to other jobs: the test puts
    // the map back as soon as the state is reached)
    @Test
    public void everyVillageNpcOpensItsJob() {
        newGame();
        assertEquals(46, talkTo(2, 4));
        // The item shop's list: entry 0 holds item 0 and entry 7 holds item 13.
        assertEquals(0, canvas.entries[0][1]);
        assertEquals(13, canvas.entries[7][1]);
        backToMap();
        assertEquals(48, talkTo(4, 4));
        backToMap();
        assertEquals(50, talkTo(6, 4));
        backToMap();
        assertEquals(20, talkTo(8, 4));
        assertTrue("a defeat returns to the map", BattleScene.battleLocked);
        backToMap();
        assertEquals(28, talkTo(10, 4));
        assertEquals("fishing", 52, GameCanvas.nextState);
        backToMap();
        assertEquals("herb puzzle", 54, talkTo(12, 4));
        backToMap();
        assertEquals("saving", 12, talkTo(4, 10));
        assertTrue(canvas.saving);
        // Cleared so the map does not carry on into the save.
        canvas.saving = false;
        backToMap();
        talkTo(16, 4); // the teacher
        assertEquals(7, GameCanvas.menuMode);
        assertEquals(new Integer(14), GameEngine.learnedDishes.elementAt(0));
        assertEquals(new Integer(1), GameEngine.learnedFormulas.elementAt(0));
        assertTrue(GameEngine.hasItem(0, 3) && GameEngine.hasItem(3, 2) && GameEngine.hasItem(10, 1) && GameEngine.hasItem(8, 1));
        assertEquals(500, GameEngine.money);
    }

    // a script's op 57 gives a villager a route: it walks to each of its points in turn
    @Test
    public void aVillagerGivenARouteWalksToItsPointsInTurn() {
        newGame();
        Sprite villager = GameEngine.npcs[10];
        assertEquals(224, villager.posX);
        assertEquals(176, villager.posY);
        // Points are x,y pairs: (224,208), then (256,208). From (224,176) the villager first goes
        // 32 pixels down, then 32 pixels right.
        villager.setPath(new short[] {224, 208, 256, 208});
        int reached = 0;
        for (int i = 0; i < 300 && reached < 2; i++) {
            EmulatorSupport.frame(canvas);
            // The second point only counts once the first has been reached, so the order is
            // checked.
            if (villager.posX == (reached == 0 ? 224 : 256) && villager.posY == 208) {
                reached++;
            }
        }
        assertEquals("both points, in order", 2, reached);
    }

    // talks to the NPC on (col,row) from the cell below it; returns the state its script leads to
    static int talkTo(int col, int row) {
        // Stands on the cell below the NPC, facing it with dir 0, so the talk reaches it.
        stand(col, row + 1, 0);
        hold(1);
        talkThrough();
        return GameCanvas.menuMode;
    }

    static void backToMap() {
        GameCanvas.setState((byte) 7);
        // Plays out whatever dialogue the script still has, so the map is left with the scene
        // ready.
        talkThrough();
        assertTrue(SceneLoader.ready);
    }
}
