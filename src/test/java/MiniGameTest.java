import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs: fishing (op 123 -> 28 -> 52 -> 53 -> 28 -> map) and the herb puzzle (op 124 -> 54 -> 55 -> 56 -> map),
// started with the calls the two ops make and played through the canvas with keys, reading the screen:
// the hook's line is white, fish, the cloud and the puzzle cells have their own placeholder colours and
// mixg_num draws each digit in its own colour, so numbers on the fishing status can be read.
public class MiniGameTest {
    /**
     * A pixel counts as fish when it matches any of these six.
     */
    static final int[] FISH = {0xF0962C, 0xE6DC3C, 0xE66EAA, 0x5AC85A, 0x965AC8, 0xDC3232};
    static final int CLOUD = 0xEBEBEB, LIT = 0xFAF078, SUCCESS = 0x3CC83C, FAILURE = 0xDC3C3C;
    static GameCanvas canvas;
    /**
     * Set by hookX and read by hookEnd, so hookEnd must follow hookX in the same frame.
     */
    static int lineRow;

    @BeforeClass
    public static void start() {
        canvas = EmulatorSupport.startGame();
        EmulatorSupport.runUntil(canvas, 2, 200);
    }

    static int pixel(int x, int y) {
        return EmulatorSupport.pixel(x, y);
    }

    static boolean isFish(int x, int y) {
        for (int i = 0; i < FISH.length; i++) {
            if (pixel(x, y) == FISH[i]) {
                return true;
            }
        }
        return false;
    }

    // a digit of mixg_num: cell k is drawn in (250, 20k, 250-20k)
    static int digit(int x, int y) {
        for (int k = 0; k < 12; k++) {
            // Worked for k = 3: 0xFA << 16 | 0x3C << 8 | 0xBE, that is 0xFA3CBE. Any other colour
            // gives -1.
            if (pixel(x, y) == (250 << 16 | 20 * k << 8 | 250 - 20 * k)) {
                return k;
            }
        }
        return -1;
    }

    // the status "fish on the hook / hook capacity": a one-digit count is drawn at x 20..29, y 19..28
    static int onHook() {
        // -1 when no digit is there; fish() keeps its maximum, so -1 never lowers the count.
        return digit(24, 24);
    }

    // the fishing line hangs from y 49 at the hook's x (a banked "xN" may hide part of it)
    static int hookX() {
        // Rows are scanned from 68 up to 49, so the line is still found below a banked "xN". With
        // no line, -1 comes back and lineRow ends at 48.
        for (lineRow = 68; lineRow >= 49; lineRow--) {
            for (int x = 0; x < 176; x++) {
                if (pixel(x, lineRow) == 0xFFFFFF) {
                    return x;
                }
            }
        }
        return -1;
    }

    // the line ends just above the hook, whose catch box is the 13 rows above that end
    static int hookEnd(int x) {
        int y = lineRow;
        // Stops at 219, the screen's last row.
        while (y < 219 && pixel(x, y + 1) == 0xFFFFFF) {
            y++;
        }
        return y + 1;
    }

    static int cloudX() {
        for (int x = 0; x < 176; x++) {
            if (pixel(x, 32) == CLOUD) {
                return x;
            }
        }
        return -1;
    }

    // what the fisherman script's op 123 does, from the map
    static void op123(boolean keep) {
        GameCanvas.setState((byte) 7);
        GameEngine.instance.initFishing(keep);
        GameCanvas.setState((byte) 28);
        GameCanvas.nextState = 52;
        EmulatorSupport.runUntil(canvas, 52, 20);
        EmulatorSupport.frame(canvas);
    }

    // Sweeps the boat from side to side (so the cloud never settles over it) and fishes: lowers the hook, lets
    // it up when a fish is in front of it or at the bottom, lowers it again until `wanted` fish hang on it, then
    // reels them in. Returns the number banked; quits with the right soft key ("再接再厉").
    static int fish(int wanted) {
        // -4 is right and -3 left. The boat turns within 20 pixels of either edge of the 176-wide
        // screen.
        int dir = -4;
        int hooked = 0;
        boolean holding = false;
        canvas.keyPressed(dir);
        while (GameCanvas.menuMode == 52) {
            int x = hookX();
            int end = hookEnd(x);
            if (x > 150 && dir == -4 || x < 20 && dir == -3) {
                canvas.keyReleased(dir);
                dir = dir == -4 ? -3 : -4;
                canvas.keyPressed(dir);
            }
            if (!holding) {
                // The hook is back up (the line ends by row 69). With something on it, the right
                // soft key banks the catch.
                if (end <= 69 && hooked > 0) {
                    canvas.keyReleased(dir);
                    EmulatorSupport.press(canvas, -7);
                    return hooked;
                }
                // Lowers again only while more fish are wanted and the hook is still above row
                // 130.
                if (end <= 69 || hooked < wanted && end <= 130) {
                    canvas.keyPressed(-5);
                    holding = true;
                }
            } else {
                // Row 197 counts as the bottom. Otherwise a fish colour within the 12 rows above
                // the hook's end, at x + 3, stops the hook.
                boolean fishThere = end >= 197;
                for (int y = end - 14; y <= end - 3; y++) {
                    fishThere |= isFish(x + 3, y);
                }
                if (fishThere) {
                    canvas.keyReleased(-5);
                    holding = false;
                }
            }
            EmulatorSupport.frame(canvas);
            hooked = Math.max(hooked, onHook());
        }
        // 0 means the round ended before anything was banked.
        return 0;
    }

    // the result screen takes a key only after 20 frames; then the catch is kept and the loader returns to the map
    static void leaveResult() {
        EmulatorSupport.runUntil(canvas, 53, 5);
        // Pressed before 20 frames, so the screen must stay at 53.
        EmulatorSupport.press(canvas, -5);
        assertEquals(53, GameCanvas.menuMode);
        EmulatorSupport.frames(canvas, 21);
        EmulatorSupport.press(canvas, -5);
        assertEquals(28, GameCanvas.menuMode);
        assertEquals(7, GameCanvas.nextState);
    }

    static int[] fishInBag() {
        int[] counts = new int[12];
        for (int i = 0; i < GameEngine.materialBag.size(); i++) {
            byte[] entry = (byte[]) GameEngine.materialBag.elementAt(i);
            // Entry {count, id}; ids 6..11 are the fish, and anything else in the bag is left
            // unchanged.
            counts[entry[1]] += entry[0];
        }
        return counts;
    }

    @Test
    public void fishingCatchIsListedAndGoesToTheMaterialsBag() {
        int[] before = fishInBag();
        op123(true);
        int banked = fish(1);
        assertTrue(banked > 0);
        leaveResult();
        assertTrue("isSuccess after a catch", GameEngine.puzzleSolved);
        int[] after = fishInBag();
        int caught = 0;
        int value = 0;
        for (int id = 0; id < 12; id++) {
            assertTrue(id >= 6 || after[id] == before[id]);
            caught += after[id] - before[id];
            value += (after[id] - before[id]) * GameTables.materialPrices[id];
        }
        // The catch is doubled only when all fish are of one kind.
        assertTrue("the catch, doubled if all of one kind", caught == banked || caught == 2 * banked);
        assertEquals("the result's total (op 125) is the bag's worth", value, GameEngine.catchValue);
    }

    @Test
    public void identicalFishScoreDoubleAndTheCatchIsKeptOnlyWhenAsked() {
        int[] before = fishInBag();
        GameEngine.difficultyLevel = 0; // a script's "fishLevel = 0": only the first kind of fish swims
        op123(false);
        int banked = fish(2);
        // Set back before the assertions, so a failing one leaves later tests at level 1.
        GameEngine.difficultyLevel = 1;
        assertTrue(banked >= 2);
        EmulatorSupport.runUntil(canvas, 53, 5);
        EmulatorSupport.frames(canvas, 21);
        // Every fish is kind 6, so the value doubles: 2 × banked × price[6].
        assertEquals(2 * banked * GameTables.materialPrices[6], GameEngine.catchValue);
        EmulatorSupport.press(canvas, -5);
        assertEquals(28, GameCanvas.menuMode);
        // op123(false) scores the catch but leaves the bag unchanged.
        assertEquals(before[6], fishInBag()[6]);
    }

    @Test
    public void fishingTimesOutWithNothingCaught() {
        int[] before = fishInBag();
        op123(true);
        // 360 frames cover the whole round with no key pressed.
        EmulatorSupport.runUntil(canvas, 53, 360);
        EmulatorSupport.frames(canvas, 12);
        assertEquals("failure banner", FAILURE, pixel(88, 110));
        assertFalse(GameEngine.puzzleSolved);
        leaveResult();
        assertEquals(0, GameEngine.catchValue);
        int[] after = fishInBag();
        for (int id = 0; id < 12; id++) {
            assertEquals(before[id], after[id]);
        }
    }

    // the cloud that settles over the boat rains: the round's time runs on by the rain's share of it
    @Test
    public void rainOverTheBoatCostsItsShareOfTheTime() throws Exception {
        op123(true);
        Field boat = GameEngine.class.getDeclaredField("offsetX");
        Field cloud = GameEngine.class.getDeclaredField("pointerX");
        boat.setAccessible(true);
        cloud.setAccessible(true);
        cloud.setShort(GameEngine.instance, (short) (boat.getShort(GameEngine.instance) + 16)); // it starts over the boat
        int before;
        // Normally one frame adds 1 to frameCount; the loop stops at the frame where the rain
        // makes it jump further.
        do {
            before = GameCanvas.frameCount;
            EmulatorSupport.frame(canvas);
        } while (GameCanvas.frameCount == before + 1 && GameCanvas.menuMode == 52);
        int share = GameEngine.timeLimit * GameEngine.timeBonusPercent / 100;
        assertTrue("early in the round", before + share < GameEngine.timeLimit);
        // frameCount goes from before to before + share + 1 in that single frame.
        assertEquals(before + share + 1, GameCanvas.frameCount);
        // The round is finished, so the next test starts from the map.
        EmulatorSupport.runUntil(canvas, 53, 400);
        leaveResult();
    }

    // what the herbalist script's op 124 does (level 1: three herbs, a sequence of three), then the intro's key
    static void op124() {
        GameCanvas.setState((byte) 7);
        GameEngine.instance.initPuzzle(1);
        GameCanvas.setState((byte) 54);
        EmulatorSupport.frames(canvas, 3);
        EmulatorSupport.press(canvas, -5);
        assertEquals(55, GameCanvas.menuMode);
    }

    static int litCell() {
        for (int i = 0; i < 3; i++) {
            // The three herbs are at x 15, 69 and 123, on row 60.
            if (pixel(15 + i * 54, 60) == LIT) {
                return i;
            }
        }
        return -1;
    }

    // Watches the herbs light up one by one until the cursor (mg_sel, over the black caption at 9,14) appears.
    static int[] watchSequence() {
        // Room for 8 herbs; a longer sequence would overflow the array.
        int[] sequence = new int[8];
        int length = 0;
        int last = -1;
        while (pixel(9, 14) == 0) {
            EmulatorSupport.frame(canvas);
            int lit = litCell();
            // Counted only when a herb lights after an unlit frame, so a light held over several
            // frames counts once.
            if (lit >= 0 && last < 0) {
                sequence[length++] = lit;
            }
            last = lit;
        }
        int[] seen = new int[length];
        System.arraycopy(sequence, 0, seen, 0, length);
        return seen;
    }

    static void pick(int from, int to) {
        for (int i = from; i < to; i++) {
            EmulatorSupport.press(canvas, -4);
        }
        for (int i = to; i < from; i++) {
            EmulatorSupport.press(canvas, -3);
        }
        EmulatorSupport.press(canvas, -5);
    }

    @Test
    public void puzzleAnsweredInOrderSucceeds() {
        op124();
        int[] sequence = watchSequence();
        assertEquals(3, sequence.length);
        int at = 0;
        for (int i = 0; i < sequence.length; i++) {
            EmulatorSupport.frames(canvas, 51);
            pick(at, sequence[i]);
            at = sequence[i];
        }
        EmulatorSupport.frames(canvas, 13);
        assertEquals(56, GameCanvas.menuMode);
        assertEquals("success banner", SUCCESS, pixel(88, 110));
        EmulatorSupport.press(canvas, -5);
        assertEquals("a key only after 20 frames", 56, GameCanvas.menuMode);
        EmulatorSupport.frames(canvas, 10);
        EmulatorSupport.press(canvas, -5);
        assertEquals(7, GameCanvas.menuMode);
        assertTrue("the script's isSuccess", GameEngine.puzzleSolved);
    }

    @Test
    public void puzzleFailsOnAWrongPickAndOnTimeOut() {
        op124();
        int[] sequence = watchSequence();
        // Always another of the three herbs: 2 gives 0, 0 gives 1.
        pick(0, (sequence[0] + 1) % 3);
        EmulatorSupport.frames(canvas, 13);
        assertEquals(56, GameCanvas.menuMode);
        assertEquals("failure banner", FAILURE, pixel(88, 110));
        assertFalse(GameEngine.puzzleSolved);
        EmulatorSupport.frames(canvas, 9);
        EmulatorSupport.press(canvas, -5);
        assertEquals(7, GameCanvas.menuMode);

        op124();
        watchSequence();
        // 440 frames with no pick: still on 55, then it times out to 56 within 20 frames.
        EmulatorSupport.frames(canvas, 440);
        assertEquals(55, GameCanvas.menuMode);
        EmulatorSupport.runUntil(canvas, 56, 20);
        assertFalse(GameEngine.puzzleSolved);
    }

    // The cloud rests over the still boat (the fishing's idle count runs) when the player quits; the puzzle that
    // follows must still show its first herb (it shares that count).
    @Test
    public void puzzleAfterFishingShowsItsFirstHerb() {
        op123(true);
        // The test waits until the cloud rests over the still boat, then runs 26 more frames so
        // the idle count has moved before it quits.
        while (cloudX() != hookX() - 14) {
            EmulatorSupport.frame(canvas);
        }
        EmulatorSupport.frames(canvas, 26);
        EmulatorSupport.press(canvas, -7);
        leaveResult();

        op124();
        assertEquals(3, watchSequence().length);
    }
}
