import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: the task list (menu → 任务, 29 → 28 → 30) with the village elder's tasks (scene 1, /mainTask.txt,
// /subTask.txt): two tabs, the rows, the finished mark, the selected task's description and its scrolling.
public class TaskTest {
    static GameCanvas canvas;

    // the text is antialiased: #A (0x27FFFF) and #B (0xFFFF00) by their bright channels
    static final int TEXT = 0x00C0C0;
    static final int MARKED = 0xC0C000;
    static final int ROW = 78654; // the highlighted row
    static final int FINISHED = 0xE6C83C; // ui_arrow.png, the mark of a finished main task

    static void talkThrough() {
        EmulatorSupport.talkThrough(canvas);
    }

    static void walk(int key, int cells) {
        EmulatorSupport.walk(canvas, key, cells);
    }

    // OK held while the frames run (talking fires only while it is down)
    static void talk() {
        EmulatorSupport.talk(canvas);
    }

    // map → LSK → 28 → menu (29) → 任务 (entry 5) → 28 → tasks (30)
    static void openTasks() {
        EmulatorSupport.press(canvas, -6);
        EmulatorSupport.runUntil(canvas, 29, 20);
        EmulatorSupport.frame(canvas);
        for (int i = 0; i < 5; i++) {
            EmulatorSupport.press(canvas, -2);
        }
        EmulatorSupport.press(canvas, -5);
        EmulatorSupport.runUntil(canvas, 30, 20);
        EmulatorSupport.frame(canvas);
    }

    // tasks → RSK → 28 → menu → RSK → 28 → map
    static void closeTasks() {
        EmulatorSupport.press(canvas, -7);
        EmulatorSupport.runUntil(canvas, 29, 20);
        EmulatorSupport.press(canvas, -7);
        EmulatorSupport.runUntil(canvas, 7, 20);
        EmulatorSupport.frames(canvas, 4);
    }

    // top of the first pixel of the colour in the description box (10, 90, 158, 80); -1 if none
    static int top(int colour) {
        for (int y = 90; y < 170; y++) {
            for (int x = 10; x < 168; x++) {
                int p = EmulatorSupport.pixel(x, y);
                // Both sides have their low six bits per channel set to 1, so antialiased shades
                // of the text colour still match.
                if (((p & 0xC0C0C0) | 0x3F3F3F) == (colour | 0x3F3F3F)) {
                    return y;
                }
            }
        }
        return -1;
    }

    // the list's rows start at y 30, 21 apart
    static boolean highlighted(int row) {
        // Samples the middle of a row: row 1 is at y 30 + 21 + 10 = 61.
        return EmulatorSupport.pixel(12, 30 + row * 21 + 10) == ROW;
    }

    static boolean finished(int row) {
        // Same row middle as highlighted(), further right, where the mark is drawn.
        return EmulatorSupport.pixel(120, 30 + row * 21 + 10) == FINISHED;
    }

    @Test
    public void theEldersTasksShowInBothTabsWithTheirDescriptionsAndTheFinishedSideTaskLeavesTheList() {
        // A fresh game: this class runs a single test, so nothing carries over.
        canvas = EmulatorSupport.startGame();
        EmulatorSupport.runUntil(canvas, 2, 200);
        EmulatorSupport.press(canvas, -4);
        EmulatorSupport.press(canvas, 53);
        EmulatorSupport.runUntil(canvas, 10, 200);
        talkThrough();
        EmulatorSupport.runUntil(canvas, 1, 20);
        EmulatorSupport.runUntil(canvas, 7, 120);
        // saveSlot holds the loaded scene; 1 is the village.
        assertEquals(1, GameEngine.saveSlot);
        EmulatorSupport.frames(canvas, 4);

        // after a new game: main task 0 only, no side task
        openTasks();
        assertTrue(highlighted(0));
        assertFalse("the current main task is not finished", finished(0));
        assertTrue("its description", top(TEXT) > 0);
        closeTasks();

        // the elder (14,4): main task 1 and side task 0
        walk(-1, 9);
        walk(-4, 4);
        walk(-1, 1);
        talk();
        // lastKey holds the main task step, which the elder raises to 1.
        assertEquals(1, GameCanvas.lastKey);
        openTasks();
        assertTrue("the cursor starts on the current main task", highlighted(1) && !highlighted(0));
        assertTrue("main task 0 is finished", finished(0));
        assertFalse(finished(1));
        int current = top(MARKED);
        EmulatorSupport.press(canvas, -1);
        EmulatorSupport.frame(canvas);
        assertTrue(highlighted(0) && !highlighted(1));
        int first = top(MARKED);
        assertTrue("the description follows the cursor: the marked word on line 3, not 5", first < current);
        // Twenty frames would be enough to show scrolling if a three-line text scrolled.
        EmulatorSupport.frames(canvas, 20);
        assertEquals("three lines do not scroll", first, top(MARKED));
        EmulatorSupport.press(canvas, -2);
        EmulatorSupport.frames(canvas, 20);
        // Back on task 1, whose six lines scroll, so its marked word rises above where it was
        // first drawn.
        assertTrue("six lines scroll", top(MARKED) < current);

        // Right switches to the side tab and left back to the main tab.
        EmulatorSupport.press(canvas, -4);
        EmulatorSupport.frame(canvas);
        assertTrue("side tab: one row", highlighted(0) && !highlighted(1));
        int side = top(MARKED);
        assertTrue("side task 0's description: the marked word on line 2", side > 0 && side < first);
        closeTasks();

        // a later talk finishes side task 0: it leaves the side tab
        talk();
        // The second talk with the elder is what finishes side task 0.
        assertEquals(1, GameCanvas.colorShift);
        openTasks();
        EmulatorSupport.press(canvas, -4);
        EmulatorSupport.frame(canvas);
        assertFalse("no row", highlighted(0));
        // -1 means no text pixel anywhere in the description box.
        assertEquals("no description", -1, top(TEXT));
        EmulatorSupport.press(canvas, -3);
        EmulatorSupport.frame(canvas);
        assertTrue("the main tab again", highlighted(1) && finished(0));
    }
}
