/*
 * Boots the game to the main menu and checks the boot states, the loaded tables and the wrapping
 * menu cursor. The second test runs two full boots in separate Phone loaders, one of which caps
 * every stream read at 3 bytes. Both boots then start a new game, and the tables are compared
 * field by field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

// Job: launch to the main menu (logos, loading, main menu; left/right step through its seven entries).
public class StartTest {

    @Test
    public void startsThroughLogosAndLoadingToTheMainMenuWithTheTablesLoaded() {
        GameCanvas canvas = EmulatorSupport.startGame();
        // Right after startGame the canvas is in state -4; the next runs wait for -3, then -1,
        // then the main menu's 2.
        assertEquals(-4, GameCanvas.menuMode);
        EmulatorSupport.runUntil(canvas, -3, 40);
        EmulatorSupport.runUntil(canvas, -1, 60);
        EmulatorSupport.runUntil(canvas, 2, 60);

        assertNotNull(GameEngine.equipments);
        assertNotNull(GameEngine.items);
        assertNotNull(GameEngine.skills);
        assertNotNull(GameTables.materialNames);
        assertNull("talents are freed once the party is built", GameEngine.talents);
        assertEquals(4, GameEngine.party.length);
        assertEquals(GameEngine.party[0].maxHp, GameEngine.party[0].hp);
        assertNotNull(GameCanvas.inputHandler);

        EmulatorSupport.frame(canvas);
        // Pixel (88,206) is sampled before and after the key to show that the entry label was
        // redrawn.
        int first = EmulatorSupport.pixel(88, 206);
        EmulatorSupport.press(canvas, -4);
        EmulatorSupport.frame(canvas);
        // Right moves the entry index from 0 to 1; two lefts then go 1 → 0 → 6, the last of seven
        // entries.
        assertEquals(1, GameCanvas.frameCount);
        assertNotEquals("the entry's label changes", first, EmulatorSupport.pixel(88, 206));
        EmulatorSupport.press(canvas, -3);
        EmulatorSupport.press(canvas, -3);
        assertEquals("left from the first entry wraps to the last", 6, GameCanvas.frameCount);
    }

    // Packed in a jar, the game reads its resources through streams that may hand over fewer bytes than a read
    // asks for: the tables, the first scene and its map come out the same as from the class directory.
    @Test
    public void resourcesReadAFewBytesAtATimeLoadTheSame() throws Exception {
        // The reference boot reads directly from target/classes.
        SaveTest.Phone files = new SaveTest.Phone();
        files.runUntil(2, 200);
        files.press(-4);
        files.press(53);
        files.runUntil(10, 200);
        // Each game class this loader defines gets its resources through the wrapped stream, so
        // every read returns at most 3 bytes; a missing resource stays null.
        SaveTest.Phone jar = new SaveTest.Phone() {
            public InputStream getResourceAsStream(String name) {
                InputStream in = super.getResourceAsStream(name);
                return in == null ? null : new FilterInputStream(in) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 3));
                    }
                };
            }
        };
        jar.runUntil(2, 200);
        jar.press(-4);
        jar.press(53);
        jar.runUntil(10, 200);
        String[] tables = {"GameTables", "materialNames", "EventScript", "stringTable", "GameMap", "layers"};
        // The array holds owner and field pairs, so the loop steps by 2 and compares owner.field
        // from both boots.
        for (int i = 0; i < tables.length; i += 2) {
            assertArrayEquals(tables[i + 1], (Object[]) files.get(tables[i], tables[i + 1]), (Object[]) jar.get(tables[i], tables[i + 1]));
        }
    }
}
