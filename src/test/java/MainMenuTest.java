/*
 * Drives the main menu's entries in the emulator and checks the state, the page and the requested
 * URLs. GameCanvas.frameCount serves as the selected entry on the menu and as the page number
 * inside help, about and the download page. One canvas serves the whole class. Each test starts
 * back at state 2 with the recorded requests cleared, so it sees only its own platformRequest
 * calls.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

// Jobs from the main menu: help and about pages, "more games", the download page (the JAD's Term is N73).
public class MainMenuTest {
    private static GameCanvas canvas;

    @Before
    public void toTheMainMenu() {
        // startGame runs only for the first test; later tests reuse the canvas from wherever the
        // previous test left it.
        if (canvas == null) {
            canvas = EmulatorSupport.startGame();
        }
        EmulatorSupport.runUntil(canvas, 2, 200);
        EmulatorSupport.urls.removeAllElements();
    }

    /**
     * Each key is followed by one frame, so the state is updated before the next key.
     */
    private void keys(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            EmulatorSupport.press(canvas, keys[i]);
            EmulatorSupport.frame(canvas);
        }
    }

    // Steps right to the entry, then selects it with OK.
    private void select(int entry) {
        while (GameCanvas.frameCount != entry) {
            keys(new int[]{-4});
        }
        keys(new int[]{-5});
    }

    @Test
    public void helpAndAboutTurnTheirPagesWithinTheirRangeAndGoBack() {
        select(2);
        assertEquals(5, GameCanvas.menuMode);
        // -3 on page 0 keeps page 0; seven steps right stop at the last page, 5.
        keys(new int[]{-3, -4, -4, -4, -4, -4, -4, -4});
        assertEquals("help has 6 pages", 5, GameCanvas.frameCount);
        keys(new int[]{-3});
        assertEquals(4, GameCanvas.frameCount);
        keys(new int[]{-7});
        assertEquals(2, GameCanvas.menuMode);

        select(3);
        assertEquals(6, GameCanvas.menuMode);
        keys(new int[]{-4, -4});
        assertEquals("about has 2 pages", 1, GameCanvas.frameCount);
        keys(new int[]{-7});
        assertEquals(2, GameCanvas.menuMode);
    }

    @Test
    public void moreGamesRequestsThePortalWithBrandAndSeries() {
        select(5);
        assertEquals(2, GameCanvas.menuMode);
        assertEquals(1, EmulatorSupport.urls.size());
        assertEquals("http://g.3g.qq.com/g/s?aid=g_cp_adver&brand=Nokia&series=N73", EmulatorSupport.urls.elementAt(0));
    }

    @Test
    public void downloadPageTurnsByItselfAndByKeysAndRequestsTheGameShown() {
        select(6);
        assertEquals(115, GameCanvas.menuMode);
        assertEquals(0, GameCanvas.frameCount);
        EmulatorSupport.frames(canvas, 51);
        assertEquals("the page turns after 50 frames", 1, GameCanvas.frameCount);
        keys(new int[]{-4, -4});
        assertEquals(2, GameCanvas.frameCount);
        // -6 on page 2 requests the game that page shows.
        keys(new int[]{-6});
        assertEquals("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=RESOURCE_ID_3"
                + "&chargeMethod=S&feeType=F&brand=Nokia&series=N73", EmulatorSupport.urls.elementAt(0));
        EmulatorSupport.frames(canvas, 50);
        // From page 2, 50 frames wrap to page 0, so the download page has three pages.
        assertEquals("from the last page it turns to the first", 0, GameCanvas.frameCount);
        keys(new int[]{-3, -7});
        assertEquals(2, GameCanvas.menuMode);
    }
}
