import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/**
 * Test host: runs the game on MicroEmulator's MIDP implementation, headless. A test class says
 * {@code @RunWith(Host.Runner.class)}; the runner sets up what org.microemu.app.Headless does (a Common
 * emulator on a no-UI 240x320 J2SE device) with record stores in a temporary folder and the URLs given
 * to platformRequest kept in {@link Runner#urls}, then loads the test class and the game through a new
 * MIDletClassLoader, as MicroEmulator loads a MIDlet (it makes any X.class.getResourceAsStream read the
 * MIDlet's resources), so each test class starts with fresh game statics. start() builds the Midlet and
 * the GameCanvas as Midlet.startApp does, without the game thread; step() plays a frame of GameCanvas.run.
 */
public final class Host {
    /**
     * The emulator and the record-store folder are built once per JVM and shared by every test
     * class; each class still gets its own class loader and so its own game statics.
     */
    public static final class Runner extends BlockJUnit4ClassRunner {
        public static final List<String> urls = new ArrayList<String>();
        public static File rms;
        private static Common emulator;

        public Runner(Class<?> test) throws Exception {
            super(load(test.getName()));
        }

        private static Class<?> load(String test) throws Exception {
            if (emulator == null) {
                // Set before the J2SE device and font classes are created, as AWT reads this
                // property when it first starts up.
                System.setProperty("java.awt.headless", "true");
                emulator = new Common(new EmulatorContext() {
                    final DisplayComponent component = new NoUiDisplayComponent();
                    final InputMethod input = new J2SEInputMethod();
                    final DeviceDisplay display = new J2SEDeviceDisplay(this);
                    final FontManager fonts = new J2SEFontManager();
                    public DisplayComponent getDisplayComponent() { return component; }
                    public InputMethod getDeviceInputMethod() { return input; }
                    public DeviceDisplay getDeviceDisplay() { return display; }
                    public FontManager getDeviceFontManager() { return fonts; }
                    public InputStream getResourceAsStream(String name) {
                        return MIDletResourceLoader.getResourceAsStream(Runner.class, name);
                    }
                    // URLs are only recorded, and nothing is opened; tests compare this list in
                    // order.
                    public boolean platformRequest(String url) { urls.add(url); return false; }
                });
                rms = Files.createTempDirectory("rms").toFile();
                rms.deleteOnExit();
                emulator.setRecordStoreManager(new FileRecordStoreManager() {
                    // Every test class writes its record stores into this one shared folder.
                    protected File getSuiteFolder() { return rms; }
                });
                // "--quiet" silences MicroEmulator's log (and the game's System.out, which goes to it)
                emulator.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--resizableDevice", "240", "320")),
                        null, J2SEDevice.class);
            }
            MIDletClassLoader loader = new MIDletClassLoader(Runner.class.getClassLoader()) {
                // Names starting with "org." or with Host$Runner come from the parent, so JUnit,
                // MicroEmulator, urls and rms are shared. Host itself and the game are defined
                // anew, so Host.canvas starts null in each test class.
                public boolean classLoadByParent(String name) { // JUnit, MicroEmulator and this runner
                    return name.startsWith("org.") || name.startsWith(Runner.class.getName())
                            || super.classLoadByParent(name);
                }
            };
            loader.addClassURL("Midlet");
            loader.addClassURL(test);
            // Game classes look up their resources through this loader, so they read the resources
            // of the classes it just defined.
            MIDletResourceLoader.classLoader = loader;
            // The list is cleared once per test class, not per test.
            urls.clear();
            return loader.loadClass(test);
        }
    }

    /**
     * Frames are painted into this off-screen image, so no real display is needed.
     */
    static final Image screen = Image.createImage(240, 320);
    static GameCanvas canvas;

    /** Builds the Midlet and the GameCanvas as Midlet.startApp does, without starting its thread; no record stores. */
    static void start() throws InterruptedException {
        // Record stores are wiped before every test. In-memory game state is not, because the
        // canvas below is built only once per test class.
        for (File store : Runner.rms.listFiles()) {
            store.delete();
        }
        if (canvas == null) {
            Midlet midlet = new Midlet();
            canvas = GameCanvas.getInstance();
            Display display = Display.getDisplay(midlet);
            display.setCurrent(canvas);
            // callSerially runs after the event thread has handled setCurrent, so the await
            // returns once the canvas is current.
            final CountDownLatch shown = new CountDownLatch(1); // let the event thread show and paint it
            display.callSerially(new Runnable() {
                public void run() { shown.countDown(); }
            });
            shown.await();
            canvas.serviceRepaints();
        }
    }

    /** One frame of GameCanvas.run: switches to the reserved scene, updates the scene, paints it, starts a changed track. */
    static Scene step() throws Exception {
        // The steps follow GameCanvas.run in order: release the old scene, install the new one,
        // then init it. pendingScene is cleared before init, so a scene that init reserves
        // survives until the next step.
        Scene next = (Scene) get(canvas, "pendingScene");
        if (next != null) {
            ((Scene) get(canvas, "scene")).release();
            field(canvas, "scene").set(canvas, next);
            field(canvas, "pendingScene").set(canvas, null);
            next.init();
        }
        Scene scene = (Scene) get(canvas, "scene");
        scene.update();
        // This paints directly on the test thread, so the frame is drawn before step returns.
        canvas.paint(screen.getGraphics());
        if (MusicPlayer.trackChanged) {
            MusicPlayer.playMusic();
            MusicPlayer.trackChanged = false;
        }
        // Returns the scene this frame updated, which is the new one when a switch happened.
        return scene;
    }

    /** GameScreen's mode: 0 loading, 1 field, 2 menu, 3 battle, 6 script, 7 SMS shop. */
    static int mode() throws Exception {
        return (Byte) get(GameScreen.getInstance(), "mode");
    }

    /** The message box's text while one is shown, else null. */
    static String dialog() throws Exception {
        return GameScreen.getInstance().dialogShown ? new String((char[]) get(DialogBox.getInstance(), "text")) : null;
    }

    /** Opens the main menu's selected entry (New game, or a save slot), then plays until the party walks on the field. */
    static void play() throws Exception {
        press(key(Canvas.FIRE));
        step();
        Assert.assertEquals(0, mode()); // the stage loads
        // Each pass plays one frame, because press also steps. The loop ends only on the field
        // with no dialog open, after at most 400 frames.
        for (int i = 0; mode() != 1 || GameScreen.getInstance().dialogShown; i++) {
            Assert.assertTrue("the field never came", i < 400);
            if (GameScreen.getInstance().dialogShown) {
                press(key(Canvas.FIRE)); // pages the dialogs of the entry script
            } else {
                step();
            }
        }
    }

    /** Presses a key for one frame: a device key code, e.g. key(Canvas.FIRE), '5', -6 (F1) or -7 (F2). */
    static void press(int keyCode) throws Exception {
        // The key is held for exactly one update, since the release comes after the step.
        canvas.keyPressed(keyCode);
        step();
        canvas.keyReleased(keyCode);
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** The value of a private field of owner, or of a static one when owner is a Class. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones. For
        // a static field the owner given to get is ignored.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
