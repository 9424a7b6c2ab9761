import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Job: launch to the main menu (logos, loading, main menu; left/right step through its seven entries).
public class StartTest {

    @Test
    public void startsThroughLogosAndLoadingToTheMainMenuWithTheTablesLoaded() {
        GameCanvas canvas = EmulatorSupport.startGame();
        assertEquals(-4, GameCanvas.menuMode);
        EmulatorSupport.runUntil(canvas, -3, 40);
        EmulatorSupport.runUntil(canvas, -1, 60);
        EmulatorSupport.runUntil(canvas, 2, 60);

        assertNotNull(GameEngine.equipments);
        assertNotNull(GameEngine.items);
        assertNotNull(GameEngine.skills);
        assertNotNull(GameTables.labels);
        assertNull("talents are freed once the party is built", GameEngine.talents);
        assertEquals(4, GameEngine.party.length);
        assertEquals(GameEngine.party[0].maxHp, GameEngine.party[0].hp);
        assertNotNull(GameCanvas.inputHandler);

        EmulatorSupport.frame(canvas);
        int first = EmulatorSupport.pixel(88, 206);
        EmulatorSupport.press(canvas, -4);
        EmulatorSupport.frame(canvas);
        assertEquals(1, GameCanvas.frameCount);
        assertNotEquals("the entry's label changes", first, EmulatorSupport.pixel(88, 206));
        EmulatorSupport.press(canvas, -3);
        EmulatorSupport.press(canvas, -3);
        assertEquals("left from the first entry wraps to the last", 6, GameCanvas.frameCount);
    }
}
