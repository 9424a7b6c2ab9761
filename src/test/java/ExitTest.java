/*
 * Runs the game in the emulator and checks that leaving from the main menu shows a notice before
 * the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Job: exit from the main menu (entry 4 → 17 "正在退出游戏" → GameMIDlet.quit after 10 frames).
public class ExitTest {

    @Test
    public void exitShowsTheNoticeThenEndsTheMIDlet() {
        GameCanvas canvas = EmulatorSupport.startGame();
        EmulatorSupport.runUntil(canvas, 2, 200);
        // Four steps right select entry 4; OK then opens state 17.
        for (int i = 0; i < 4; i++) {
            EmulatorSupport.press(canvas, -4);
        }
        EmulatorSupport.press(canvas, -5);
        assertEquals(17, GameCanvas.menuMode);
        EmulatorSupport.frames(canvas, 10);
        // Ten frames still leave the instance in place; the eleventh frame runs quit(), which
        // clears GameMIDlet.instance.
        assertNotNull("still showing the notice", GameMIDlet.instance);
        EmulatorSupport.frame(canvas);
        assertNull("quit() ran: destroyApp, notifyDestroyed", GameMIDlet.instance);
    }
}
