import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

// Sets MicroEmulator up headless (default 176x220 device, record stores in memory, the JAD's properties)
// and drives the game's canvas frame by frame. Each test class runs in its own JVM (pom: reuseForks false),
// because the game keeps its state in static fields.
public final class EmulatorSupport {
    /**
     * Collects every platformRequest URL; returning false tells the MIDlet it does not have to
     * exit to let the request run.
     */
    static final Vector urls = new Vector();
    static Common common;
    static final Image screen;

    public static final class Anchor extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    static {
        try {
            EmulatorContext context = new EmulatorContext() {
                // No window: the display component draws nowhere, and frames paint into screen
                // instead.
                final DisplayComponent display = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    // Game resources come from the test class path.
                    return EmulatorSupport.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    urls.addElement(url);
                    return false;
                }
            };
            common = new Common(context) {
                {
                    jad = new JadProperties();
                    // Read relative to the working directory, so tests must run from the folder
                    // that holds game.jad.
                    InputStream in = new FileInputStream("game.jad");
                    jad.read(in);
                    in.close();
                }
            };
            // Record stores live in memory, so each JVM starts with none.
            common.setRecordStoreManager(new MemoryRecordStoreManager());
            common.setDevice(DeviceImpl.create(context, EmulatorSupport.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            // An empty MIDlet is made current before the game's own MIDlet starts.
            MIDletBridge.setCurrentMIDlet(new Anchor());
            MIDletBridge.setThreadMIDletContext(null);
            // The same size as the default device, so pixel coordinates match the game's screen.
            screen = Image.createImage(176, 220);
        } catch (Exception e) {
            // A failed setup fails loading of the class, and with it every test that uses it.
            throw new ExceptionInInitializerError(e);
        }
    }

    private EmulatorSupport() {
    }

    // Starts the game as the phone does: GameMIDlet creates the canvas; startApp shows it. The display shows it
    // (showNotify) on its event thread: wait for that, so that it cannot pause the game later at random.
    static GameCanvas startGame() {
        GameMIDlet midlet = new GameMIDlet();
        midlet.startApp();
        final Object shown = new Object();
        // The lock is taken before callSerially, so notifyAll cannot come before wait; after 5
        // seconds the test goes on anyway.
        synchronized (shown) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (shown) {
                        shown.notifyAll();
                    }
                }
            });
            try {
                shown.wait(5000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return GameCanvas.instance;
    }

    // One frame: the canvas paints into the off-screen 176x220 screen.
    static Graphics frame(GameCanvas canvas) {
        Graphics g = screen.getGraphics();
        g.setClip(0, 0, 176, 220);
        canvas.paint(g);
        return g;
    }

    static void frames(GameCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            frame(canvas);
        }
    }

    // Paints frames until the canvas is in the given state; fails after maxFrames.
    static void runUntil(GameCanvas canvas, int state, int maxFrames) {
        for (int i = 0; i < maxFrames && GameCanvas.menuMode != state; i++) {
            frame(canvas);
        }
        if (GameCanvas.menuMode != state) {
            throw new AssertionError("state " + GameCanvas.menuMode + " after " + maxFrames + " frames, wanted " + state);
        }
    }

    static void press(GameCanvas canvas, int key) {
        // Pressed and released within one call, so the key is never down during a frame; talk()
        // holds it instead.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    // Pages through the dialogues of the running script until it gives the hero back (or leaves the map),
    // letting its notices slide out.
    static void talkThrough(GameCanvas canvas) {
        // At most 400 frames: state 10 is a dialogue, and state 7 counts while the scene is not
        // ready or a popup shows.
        for (int i = 0; i < 400 && (GameCanvas.menuMode == 10 || GameCanvas.menuMode == 7 && (!SceneLoader.ready || GameCanvas.popupShown)); i++) {
            if (GameCanvas.menuMode == 10) {
                // Key 53 (5) pages the dialogue.
                press(canvas, 53);
            }
            frame(canvas);
        }
    }

    // OK held for two frames (talking fires only while it is down), then the dialogue paged through.
    static void talk(GameCanvas canvas) {
        canvas.keyPressed(53);
        frames(canvas, 2);
        canvas.keyReleased(53);
        if (GameCanvas.menuMode != 10) {
            throw new AssertionError("no dialogue: state " + GameCanvas.menuMode);
        }
        talkThrough(canvas);
    }

    static void walk(GameCanvas canvas, int key, int cells) {
        for (int i = 0; i < cells; i++) {
            press(canvas, key);
            // Six frames for each cell walked.
            frames(canvas, 6);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
