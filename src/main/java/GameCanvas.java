/*
 * Runs the game loop on its own thread and owns the single full-screen canvas. Each pass of run
 * swaps in any pending scene, updates and synchronously repaints the current scene, restarts music
 * if the track changed, then sleeps so a frame lasts at least 40 ms. Key events are folded into
 * the static pressedKeys bit mask, which is read through isKeyHeld and consumeKey. paint draws the
 * scene and, while wiping is set, overlays a grid of black squares that grow or shrink over 21
 * paints. getInstance builds the instance lazily, and its constructor loads config and saved data
 * and initialises the first scene.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    
    private boolean running = true;
    private long gcTimer;
    private Scene scene;
    private Scene pendingScene;
    private boolean pause = false;
    /**
     * Bit mask of held keys built by toKeyFlag: right 1, left 2, down 4, up 8, fire 16, key 0 32,
     * key 9 64, soft keys 128 and 256.
     */
    public static int pressedKeys;
    /**
     * Counts 0 to 31 and wraps, one step per loop pass.
     */
    public static byte frameCounter;
    public boolean wiping = false;
    /**
     * Wipe state: [0] cell size in pixels, [1] row count, [2] direction, [3] pattern 0 to 7, and
     * [4] progress, which rises by 2 each paint.
     */
    private int[] wipeState = new int[5];
    
    private static GameCanvas instance;
    public static boolean slowDevice = true;

    /**
     * Config and saved data are loaded before the first scene (Preferences) is initialised.
     * GameData.init is called only after slowDevice has been settled.
     */
    private GameCanvas() {
        setFullScreenMode(true);
        
        SmsShop.loadConfig();
        GameData.getInstance().load();
        scene = Preferences.getInstance();
        scene.init();
            
        if (SmsShop.canSendSms()) 
            slowDevice = false;        
        
        GameData.init();
    }

    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    public final void setHidden(boolean hide) {
        this.pause = hide;
    }

    /**
     * Clearing keys on hide and on show stops a key whose release arrived while hidden from
     * staying held.
     */
    protected final void hideNotify() {
        pressedKeys = 0;
    }

    protected final void showNotify() {
        pressedKeys = 0;
    }

    /**
     * If platformRequest returns true, the request waits for the MIDlet to exit, so the loop is
     * stopped. If it returns false, only the keys are cleared, and exceptions are ignored.
     */
    public final void openUrl(String url) {
        try {
            if (Midlet.instance.platformRequest(url)) {
                quit();
            } else {
                pressedKeys = 0;
           }
        } catch (Exception e) {
        }
    }

    public final void quit() {
        MusicPlayer.stopMusicIfOn();
        running = false;
    }
    
    // Digits, soft keys (-6, -7), '#' and '*' are kept as raw key codes; everything else becomes a game action
    private int normalizeKey(int keyCode) {
            if ((keyCode >= '0' && keyCode <= '9') ||
                (Math.abs(keyCode) == Math.abs(-6)) ||
                (Math.abs(keyCode) == Math.abs(-7)) ||
                (keyCode == '#') || (keyCode == '*')) {
                return keyCode;
            } else {
                return getGameAction(keyCode);
            }
        }
    
    /**
     * The switch is deferred to the next pass of run. The old scene is released and the new one
     * initialised on the loop thread between frames, not inside update or paint.
     */
    public final void setScene(Scene scene) {
        pendingScene = scene;
        pressedKeys = 0;
    }
    
    public final void init() {
        System.gc();
        gcTimer = 0;
    }    

    public final void startWipe(int direction) {
        wipeState[0] = 30;
        // Cells are 30 pixels, so there are 319/30+1 = 11 rows. paint uses 8 columns, so the grid
        // spans 240 by 330 pixels.
        wipeState[1] = 319 / wipeState[0] + 1;
        wipeState[2] = direction;
        wipeState[3] = ImageLoader.randomInRange(0, 7);
        wipeState[4] = 0;
        wiping = true;
    }
    
    // Maps a normalized key to its bit in pressedKeys
    private static int toKeyFlag(int key) {
        switch (key) {
            case -7:
                return 256;
            case -6:
                return 128;
            case UP:
            case KEY_NUM2:
                return 8;
            case LEFT:
            case KEY_NUM4:
                return 2;
            case RIGHT:
            case KEY_NUM6:
                return 1;
            case DOWN:
            case KEY_NUM8:
                return 4;
            case FIRE:
            case KEY_NUM5:
                return 16;
            case KEY_NUM0:
                return 32;
            case KEY_NUM9:
                return 64;
            default:
                if (Math.abs(key) == Math.abs(-6))
                    return 128;
                else if (Math.abs(key) == Math.abs(-7))
                    return 256;
                return 0;
        }
    }

    public final void keyPressed(int key) {
        key = normalizeKey(key);
        
        // Unmapped keys give 0 and leave the mask unchanged.
        pressedKeys |= toKeyFlag(key);
    }

    public final void keyReleased(int key) {
        key = normalizeKey(key);
        
        pressedKeys &= ~toKeyFlag(key);
    }

    /**
     * True when any bit of the mask is set, so several keys can be tested in one call.
     */
    public static boolean isKeyHeld(int key) {
        if ((pressedKeys & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears every bit of the mask. A held key therefore reports true once until it is pressed
     * again, because keyPressed is the only place bits are set.
     */
    public static boolean consumeKey(int key) {
        if (isKeyHeld(key)) {
            pressedKeys &= ~key;
            return true;
        }
        return false;
    }

    public final void run() {
        long frameTime = System.currentTimeMillis();
        
        while (running) {
            frameTime = System.currentTimeMillis();
            // Pre-increments and then wraps, so after 31 the next value is 0.
            frameCounter = ++frameCounter > 31 ? (byte) 0 : frameCounter;

            if (pendingScene != null) {
                if (scene != null) {
                    scene.release();
                    scene = null;
                }
                
                scene = pendingScene;
                pendingScene = null;
                scene.init();
                pendingScene = null;
            }

            scene.update();
            
            repaint();
            // serviceRepaints blocks until paint has run, so the frame's drawing is included in
            // the measured frame time.
            serviceRepaints();

            if (MusicPlayer.trackChanged) {
                MusicPlayer.playMusic();
                
                MusicPlayer.trackChanged = false;
            }

            // While paused, there is neither the sleep nor any gc counting.
            if (!pause) {
                // At least 40 ms is added to gcTimer per frame, and garbage collection runs once
                // the total passes 7000. For example, a 25 ms frame adds 40 to gcTimer and then
                // sleeps 15 ms.
                frameTime = System.currentTimeMillis() - frameTime;
                gcTimer += frameTime > 40 ? frameTime : 40;

                if (gcTimer > 7000) {
                    System.gc();
                    gcTimer = 0;
                }

                if (frameTime < 40) {
                    try {
                        Thread.sleep(40 - frameTime);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        // Reached only after quit has set running to false.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }
    
    protected final void paint(Graphics g) {
        int k = 0;
        
        g.setFont(UiConstants.font);
        scene.draw(g);

        if (wiping) {
            g.setColor(0);

            // Covers 8 columns by wipeState[1] rows. k is the side of the black square in cell (i,
            // j), centred by the (30 - k) >> 1 offset.
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < wipeState[1]; j++) {
                    // Direction -1 starts k at 0, so squares grow as progress rises. Direction 1
                    // starts k at 30, so they shrink.
                    switch (wipeState[2]) {
                        case -1:
                            k = 0;
                            break;
                        case 1:
                            k = wipeState[0];
                        case 0:
                    }

                    // The pattern sets the order of the sweep: 0 is rows top-down, 1 rows
                    // bottom-up, 2 columns left to right, 3 columns right to left, and 4 to 7 the
                    // four diagonals at half speed. Example: pattern 0, direction -1, row 3,
                    // progress 10 gives k = 10 - 3 = 7, a 7-pixel square; direction 1 gives 30 - 7
                    // = 23. k is always clamped to 0..30.
                    switch (wipeState[3]) {
                        case 0:
                            k += (j - wipeState[4]) * wipeState[2];
                            k = k < 0 ? 0 : (k > wipeState[0] ? wipeState[0] : k);
                            break;
                        case 1:
                            k += (wipeState[1] - j - wipeState[4]) * wipeState[2];
                            k = k < 0 ? 0 : (k > wipeState[0] ? wipeState[0] : k);
                            break;
                        case 2:
                            k += (i - wipeState[4]) * wipeState[2];
                            k = k < 0 ? 0 : (k > wipeState[0] ? wipeState[0] : k);
                            break;
                        case 3:
                            k += (8 - i - wipeState[4]) * wipeState[2];
                            k = k < 0 ? 0 : (k > wipeState[0] ? wipeState[0] : k);
                            break;
                        case 4:
                            k += ((i + j >> 1) - wipeState[4]) * wipeState[2];
                            k = k < 0 ? 0 : (k > wipeState[0] ? wipeState[0] : k);
                            break;
                        case 5:
                            k += ((8 - i + j >> 1) - wipeState[4]) * wipeState[2];
                            k = k < 0 ? 0 : (k > wipeState[0] ? wipeState[0] : k);
                            break;
                        case 6:
                            k += ((i + wipeState[1] - j >> 1) - wipeState[4]) * wipeState[2];
                            k = k < 0 ? 0 : (k > wipeState[0] ? wipeState[0] : k);
                            break;
                        case 7:
                            k += ((8 - i + wipeState[1] - j >> 1) - wipeState[4]) * wipeState[2];
                            k = k < 0 ? 0 : (k > wipeState[0] ? wipeState[0] : k);
                            break;
                    }

                    g.fillRect(wipeState[0] * i + (wipeState[0] - k >> 1), wipeState[0] * j + (wipeState[0] - k >> 1), k, k);
                }
            }

            wipeState[4] += 2;

            // Each index term is at most 11. By progress 40, every cell is therefore fully black
            // for direction -1 or empty for direction 1 on the last paint.
            if (wipeState[4] > 40) {
                wiping = false;
            }
        }
    }
}
