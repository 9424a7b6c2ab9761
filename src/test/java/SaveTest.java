import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

// Jobs: save (system menu 3 → 12, the saver's script op 45) into record 1 of sg_thcs, "保存出错！" when storage
// is full, and "continue" from the main menu after a restart, and "没有记录" with no save.
// A restart is a new boot in a fresh copy of the game's classes (the game keeps its state in static fields);
// MicroEmulator, with its record stores in memory, stays, as the phone's storage does.
public class SaveTest {
    static GameCanvas canvas;

    // The phone started again: the game's classes (default package) loaded anew from target/classes.
    static class Phone extends URLClassLoader {
        Object canvas;

        Phone() throws Exception {
            // The parent is the test's loader: java, javax and MicroEmulator classes come from it,
            // shared with this JVM's emulator, so the record stores carry over.
            super(new URL[]{new File("target/classes").toURI().toURL()}, SaveTest.class.getClassLoader());
            Object midlet = loadClass("GameMIDlet").newInstance();
            midlet.getClass().getMethod("startApp").invoke(midlet);
            canvas = get("GameCanvas", "instance");
        }

        protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // A class is defined only once per Phone; defining it again would throw a
            // LinkageError.
            Class c = findLoadedClass(name);
            // Names without a '.' are the game's default-package classes, loaded here first so
            // their static fields start fresh.
            if (c == null && name.indexOf('.') < 0) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    c = null;
                }
            }
            return c != null ? c : super.loadClass(name, resolve);
        }

        Object get(String owner, String name) throws Exception {
            // Static fields, so there is no instance.
            return field(loadClass(owner), name).get(null);
        }

        static Field field(Class owner, String name) throws Exception {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }

        int number(String owner, String name) throws Exception {
            return ((Number) get(owner, name)).intValue();
        }

        void call(String method, Class type, Object arg) throws Exception {
            // getDeclaredMethod finds only methods declared on the canvas's own class;
            // setAccessible allows non-public ones.
            Method m = canvas.getClass().getDeclaredMethod(method, type);
            m.setAccessible(true);
            m.invoke(canvas, arg);
        }

        void frames(int count) throws Exception {
            for (int i = 0; i < count; i++) {
                Graphics g = EmulatorSupport.screen.getGraphics();
                // Paints into the shared screen image, clipped to the 176×220 display.
                g.setClip(0, 0, 176, 220);
                call("paint", Graphics.class, g);
            }
        }

        void press(int key) throws Exception {
            call("keyPressed", int.class, Integer.valueOf(key));
            call("keyReleased", int.class, Integer.valueOf(key));
        }

        void runUntil(int state, int max) throws Exception {
            for (int i = 0; i < max && number("GameCanvas", "menuMode") != state; i++) {
                frames(1);
            }
            assertEquals(state, number("GameCanvas", "menuMode"));
        }

        int hero(String name) throws Exception {
            Object hero = Array.get(get("GameEngine", "npcs"), number("GameEngine", "currentNpc"));
            return field(hero.getClass(), name).getInt(hero);
        }
    }

    static String popup(String[][] lines) {
        StringBuffer text = new StringBuffer();
        // Only the popup's first line is read.
        for (int i = 0; i < lines[0].length; i++) {
            text.append(lines[0][i]);
        }
        return text.toString();
    }

    static byte[] saved() throws Exception {
        // With false, a missing store throws instead of being created.
        RecordStore store = RecordStore.openRecordStore("sg_thcs", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    // targetX, targetY, targetDir of a record: after the party (n, n slots, n levels) and the 300 event flags
    static int target(byte[] record, int k) {
        // Worked for one member (record[0] = 1): 1 + 2 + 300 = 303, so x is at 303, y at 305, dir
        // at 307.
        int at = 1 + 2 * record[0] + 300 + 2 * k;
        // Big-endian short. The low byte is masked so its sign does not spread, and the cast keeps
        // negative values.
        return (short) ((record[at] << 8) | (record[at + 1] & 0xFF));
    }

    static void talkThrough() {
        EmulatorSupport.talkThrough(canvas);
    }

    static void walk(int key, int cells) {
        EmulatorSupport.walk(canvas, key, cells);
    }

    static void talk() {
        EmulatorSupport.talk(canvas);
    }

    @Test
    public void continueWithoutASaveSaysSoAndASavedGameContinuesAfterARestartWithEverythingBack() throws Exception {
        assertTrue("MicroEmulator set up", EmulatorSupport.screen != null);
        // a new phone: the boot writes the empty save; "continue" finds no record
        Phone first = new Phone();
        first.runUntil(2, 200);
        // On the main menu's first row, OK is "continue".
        first.press(-5);
        first.frames(1);
        assertEquals("没有记录", popup((String[][]) first.get("GameCanvas", "textLines")));
        assertEquals(2, first.number("GameCanvas", "menuMode"));

        // started again: new game, changes, saves
        canvas = EmulatorSupport.startGame();
        EmulatorSupport.runUntil(canvas, 2, 200);
        EmulatorSupport.press(canvas, -4);
        // 53 is KEY_NUM5.
        EmulatorSupport.press(canvas, 53);
        EmulatorSupport.runUntil(canvas, 10, 200);
        talkThrough();
        EmulatorSupport.runUntil(canvas, 1, 20);
        EmulatorSupport.runUntil(canvas, 7, 120);
        EmulatorSupport.frames(canvas, 4);
        walk(-1, 9);
        walk(-4, 6);
        walk(-1, 1);
        talk(); // the teacher (16,4): recipe, formula, items, 500 money, event[11] = 1
        walk(-3, 2);
        walk(-1, 1);
        talk(); // the elder (14,4): main task 1, side task 0, event[10] = 1, event[241] = 1
        walk(-3, 11);
        walk(-2, 6);
        walk(-4, 1);
        walk(-1, 1);
        talk(); // the saver (4,10): op 45
        // State 12 is saving; it is reached within one frame of the talk.
        EmulatorSupport.runUntil(canvas, 12, 1);
        EmulatorSupport.runUntil(canvas, 7, 80);
        assertEquals("保存成功", popup(GameCanvas.textLines));
        talkThrough();
        assertEquals("op 45 saved the hero's cell", 64, target(saved(), 0));
        assertEquals(192, target(saved(), 1));

        // two cells on, the system menu saves: map → menu (29) → 系统 (entry 6) → 3 → 保存游戏 → 12 → 3
        walk(-2, 1);
        walk(-4, 2);
        EmulatorSupport.press(canvas, -6);
        EmulatorSupport.runUntil(canvas, 29, 20);
        EmulatorSupport.press(canvas, -1);
        EmulatorSupport.press(canvas, -5);
        assertEquals(3, GameCanvas.menuMode);
        EmulatorSupport.press(canvas, -5);
        EmulatorSupport.runUntil(canvas, 12, 1);
        EmulatorSupport.runUntil(canvas, 3, 80);
        assertEquals("保存成功", popup(GameCanvas.textLines));
        byte[] record = saved();
        // One cell is 16 pixels: two cells right adds 32 (64 to 96), one down adds 16 (192 to
        // 208).
        assertEquals(96, target(record, 0));
        assertEquals(208, target(record, 1));
        assertEquals(1, target(record, 2));

        // storage full: the same save says so and gives the system menu back
        RecordStoreManager storage = EmulatorSupport.common.getRecordStoreManager();
        // The replacement reports no free space, so the save is refused.
        EmulatorSupport.common.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        try {
            // The popup from the last save must close first, or it would take the OK.
            for (int i = 0; i < 30 && GameCanvas.popupShown; i++) {
                EmulatorSupport.frame(canvas);
            }
            EmulatorSupport.press(canvas, -5);
            EmulatorSupport.runUntil(canvas, 12, 1);
            EmulatorSupport.runUntil(canvas, 3, 80);
            assertEquals("保存出错！", popup(GameCanvas.textLines));
        } finally {
            // The original manager is restored so the continue below reads the record written
            // earlier.
            EmulatorSupport.common.setRecordStoreManager(storage);
        }

        // started again: continue
        Phone second = new Phone();
        second.runUntil(2, 200);
        // This JVM's own GameEngine holds 500, so 0 shows the second phone's classes started
        // fresh.
        assertEquals("a new boot", 0, second.number("GameEngine", "money"));
        second.press(-5);
        second.runUntil(1, 1);
        second.runUntil(7, 200);
        assertEquals(1, second.number("GameEngine", "saveSlot"));
        assertEquals(96, second.hero("posX"));
        assertEquals(208, second.hero("posY"));
        assertEquals(1, second.hero("direction"));
        assertEquals(500, second.number("GameEngine", "money"));
        assertEquals(1, second.number("GameCanvas", "lastKey"));
        assertEquals(1, ((Vector) second.get("GameEngine", "learnedSkills")).size());
        assertEquals(4, ((Vector) second.get("GameEngine", "itemBag")).size());
        byte[] flags = (byte[]) second.get("SceneLoader", "tempBuffer");
        assertEquals(1, flags[10]);
        assertEquals(1, flags[11]);
        assertEquals(1, flags[241]);

        // saved again after the continue: the same record, so every saved value came back
        second.frames(4);
        second.press(-6);
        second.runUntil(29, 20);
        second.press(-1);
        second.press(-5);
        // Two OKs: 系统, then 保存游戏.
        second.press(-5);
        second.runUntil(3, 80);
        // Byte for byte the same record, so every saved value came back through the continue.
        assertArrayEquals(record, saved());
    }
}
