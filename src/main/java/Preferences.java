/*
 * Runs the startup sequence as a singleton scene: two timed splash frames, then a timed
 * background, then a prompt asking whether to turn music on, then a blinking "press to continue"
 * banner that hands control to the main menu. The static state selects what draw and update do.
 * update advances the state and frees each stage's images once that stage ends. init loads only
 * the frame images for stages still ahead, so the starting stage must be set before init runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Preferences implements Scene {

    private static Preferences instance;
    private Image imageFrame0;
    private Image imageFrame1;
    private Image imageBackground;
    private Image imageSelect;
    public static Image imageBanner;

    private Preferences() {
    }

    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    /**
     * Drops the four stage images; the static banner stays set.
     */
    public final void release() {
        imageFrame0 = null;
        imageFrame1 = null;
        imageBackground = null;
        imageSelect = null;
    }

    /**
     * Frame images are loaded only for stages still ahead, so setState should run first; stage -1
     * needs both frames, stage 0 only the second.
     */
    public final void init() {
        if (state < 0) {
            imageFrame0 = ImageLoader.loadImage("/l/l0");
        }
        if (state < 1) {
            imageFrame1 = ImageLoader.loadImage("/l/l1");
        }
        imageBackground = ImageLoader.loadImage("/l/l");
        imageSelect = ImageLoader.loadImage("/l/c");
        imageBanner = ImageLoader.loadImage("/l/cv");
        MenuScreen.getInstance().loadResources();
    }
    /**
     * Shared across instances and read by both draw and update; update moves it forward, and
     * setState can set it to any value.
     */
    private static int state;
    private int timer = 0;

    public static void setState(int state) {
        Preferences.state = state;
    }

    public final void draw(Graphics g) {
        switch (state) {
            case -1:
                Painter.fillRect(g, 16777215, 0, 0, 240, 320);
                Painter.drawImage(g, imageFrame0, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 0:
                Painter.fillRect(g, SmsShop.highlightColor, 0, 0, 240, 320);
                Painter.drawImage(g, imageFrame1, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 1:
                Painter.fillRect(g, 0, 0, 0, 240, 320);
                Painter.drawImage(g, imageBackground, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                Painter.drawImage(g, imageSelect, 0, 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            case 2:
                Painter.fillRect(g, 0, 0, 0, 240, 320);
                Painter.drawText(g, "是否开启音乐", 120, 160, Graphics.HCENTER | Graphics.BASELINE, 16439945);
                Painter.drawChoiceLabels(g);
                return;
            case 3:
                Painter.drawImage(g, imageBanner, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 4:
                Painter.fillRect(g, 0, 0, 0, 240, 320);
                Painter.drawImage(g, imageBanner, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                // In this stage timer runs from 0 to 31, so the prompt shows for 16 updates and
                // hides for 16.
                if ((this.timer >> 4) % 2 == 0) {
                    Painter.drawOutlinedText(g, "按中键/5键继续", 120, 313, Graphics.HCENTER | Graphics.BASELINE, 16711680, 16777215);
                }
            default:
                return;
        }
    }

    public final void update() {
        switch (state) {
            case -1:
                // Each update adds 40, so the 2000 threshold ends the stage after 50 updates, and
                // the finished stage's image is released.
                this.timer += 40;
                if (this.timer >= 2000) {
                    this.timer = 0;
                    this.imageFrame0 = null;
                    state = 0;
                }
                return;
            case 0:
                this.timer += 40;
                if (this.timer >= 2000) {
                    this.timer = 0;
                    this.imageFrame1 = null;
                    state = 1;
                }
                return;
            case 1:
                this.timer += 40;
                if (this.timer >= 2000) {
                    this.timer = 0;
                    state = 2;
                    this.imageBackground = null;
                    this.imageSelect = null;
                }
                return;
            case 2:
                // Either of the first two keys turns music on at volume 2 and the third sets
                // volume 0; both choices start track 2 and jump to the final stage.
                if ((GameCanvas.consumeKey(16)) || (GameCanvas.consumeKey(128))) {
                    MusicPlayer.volume = 2;
                    MusicPlayer.setTrack((byte) 2);
                    state = 4;
                } else if (GameCanvas.consumeKey(256)) {
                    MusicPlayer.volume = 0;
                    MusicPlayer.setTrack((byte) 2);
                    state = 4;
                }
                return;
            case 3:
                this.timer += 40;
                // The strict comparison makes this stage last 51 updates instead of 50.
                if (this.timer > 2000) {
                    this.timer = 0;
                    state = 4;
                }
                return;
            case 4:
                // Pre-increment, then wrap: 31 becomes 32, which resets to 0.
                this.timer = (++this.timer > 31) ? 0 : this.timer;
                if (GameCanvas.consumeKey(16)) {
                    // Key state is cleared before switching scenes so the same press does not also
                    // reach the main menu.
                    GameCanvas.pressedKeys = 0;
                    GameCanvas.getInstance().setScene(MainMenu.getInstance());
                }
                return;
            default:
        }
    }
}
