import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    
    private boolean running = true;
    private long gcTimer;
    private Scene scene;
    private Scene reserverdScene;
    private boolean pause = false;
    public static int pressedKible;
    public static byte framePeriod;
    public boolean earthShake = false;
    private int[] earthBuff = new int[5];
    
    private static GameCanvas ins;
    public static boolean slowDevice = true;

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
        if (ins == null) {
            ins = new GameCanvas();
        }
        return ins;
    }

    public final void setHidden(boolean hide) {
        this.pause = hide;
    }

    protected final void hideNotify() {
        pressedKible = 0;
    }

    protected final void showNotify() {
        pressedKible = 0;
    }

    public final void openUrl(String url) {
        try {
            if (Midlet.instance.platformRequest(url)) {
                quit();
            } else {
                pressedKible = 0;
           }
        } catch (Exception e) {
        }
    }

    public final void quit() {
        MusicPlayer.refreshMusic();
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
    
    public final void setScene(Scene scene) {
        reserverdScene = scene;
        pressedKible = 0;
    }
    
    public final void init() {
        System.gc();
        gcTimer = 0;
    }    

    public final void startShake(int direction) {
        earthBuff[0] = 30;
        earthBuff[1] = 319 / earthBuff[0] + 1;
        earthBuff[2] = direction;
        earthBuff[3] = ImageLoader.randomInRange(0, 7);
        earthBuff[4] = 0;
        earthShake = true;
    }
    
    // Maps a normalized key to its bit in pressedKible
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
        
        pressedKible |= toKeyFlag(key);
    }

    public final void keyReleased(int key) {
        key = normalizeKey(key);
        
        pressedKible &= ~toKeyFlag(key);
    }

    public static boolean isKeyHeld(int key) {
        if ((pressedKible & key) != 0) {
            return true;
        }
        return false;
    }

    public static boolean consumeKey(int key) {
        if (isKeyHeld(key)) {
            pressedKible &= ~key;
            return true;
        }
        return false;
    }

    public final void run() {
        long frameTime = System.currentTimeMillis();
        
        while (running) {
            frameTime = System.currentTimeMillis();
            framePeriod = ++framePeriod > 31 ? (byte) 0 : framePeriod;

            if (reserverdScene != null) {
                if (scene != null) {
                    scene.release();
                    scene = null;
                }
                
                scene = reserverdScene;
                reserverdScene = null;
                scene.init();
                reserverdScene = null;
            }

            scene.update();
            
            repaint();
            serviceRepaints();

            if (MusicPlayer.trackChanged) {
                MusicPlayer.playMusic();
                
                MusicPlayer.trackChanged = false;
            }

            if (!pause) {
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

        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }
    
    protected final void paint(Graphics g) {
        int k = 0;
        
        g.setFont(UiConstants.font);
        scene.draw(g);

        if (earthShake) {
            g.setColor(0);

            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < earthBuff[1]; j++) {
                    switch (earthBuff[2]) {
                        case -1:
                            k = 0;
                            break;
                        case 1:
                            k = earthBuff[0];
                        case 0:
                    }

                    switch (earthBuff[3]) {
                        case 0:
                            k += (j - earthBuff[4]) * earthBuff[2];
                            k = k < 0 ? 0 : (k > earthBuff[0] ? earthBuff[0] : k);
                            break;
                        case 1:
                            k += (earthBuff[1] - j - earthBuff[4]) * earthBuff[2];
                            k = k < 0 ? 0 : (k > earthBuff[0] ? earthBuff[0] : k);
                            break;
                        case 2:
                            k += (i - earthBuff[4]) * earthBuff[2];
                            k = k < 0 ? 0 : (k > earthBuff[0] ? earthBuff[0] : k);
                            break;
                        case 3:
                            k += (8 - i - earthBuff[4]) * earthBuff[2];
                            k = k < 0 ? 0 : (k > earthBuff[0] ? earthBuff[0] : k);
                            break;
                        case 4:
                            k += ((i + j >> 1) - earthBuff[4]) * earthBuff[2];
                            k = k < 0 ? 0 : (k > earthBuff[0] ? earthBuff[0] : k);
                            break;
                        case 5:
                            k += ((8 - i + j >> 1) - earthBuff[4]) * earthBuff[2];
                            k = k < 0 ? 0 : (k > earthBuff[0] ? earthBuff[0] : k);
                            break;
                        case 6:
                            k += ((i + earthBuff[1] - j >> 1) - earthBuff[4]) * earthBuff[2];
                            k = k < 0 ? 0 : (k > earthBuff[0] ? earthBuff[0] : k);
                            break;
                        case 7:
                            k += ((8 - i + earthBuff[1] - j >> 1) - earthBuff[4]) * earthBuff[2];
                            k = k < 0 ? 0 : (k > earthBuff[0] ? earthBuff[0] : k);
                            break;
                    }

                    g.fillRect(earthBuff[0] * i + (earthBuff[0] - k >> 1), earthBuff[0] * j + (earthBuff[0] - k >> 1), k, k);
                }
            }

            earthBuff[4] += 2;

            if (earthBuff[4] > 40) {
                earthShake = false;
            }
        }
    }
}
