import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static sprite that can play a one-shot effect animation above itself.
 *
 * <h3>Spawn data</h3>
 * <pre>
 *   [2]     spawnType
 *   [3]     bounds preset (0, 1, 2, 4; anything else behaves like 1)
 * </pre>
 */
public final class FrameEffect extends SpriteBase {

    /** Currently playing animation. */
    private byte animId    = 0;

    /** Current frame within the animation. */
    private byte frame     = 0;

    /** True while the animation is playing. */
    private boolean playing  = false;

    /** Loop-counter for frame-advance timing. */
    private byte tickCount  = 0;

    /**
     * Type 0x20 is set again in parseData as 32, the same value.
     */
    public FrameEffect(Image image, byte[][] pieceData, byte[][][] frameParts, byte[][] frames) {
        super(image, pieceData, frameParts, frames);
        type = 0x20;
    }

    /**
     * Reads the spawn data: byte 2 is the spawn type,
     * byte 3 selects the bounds preset.
     */
    public final void parseData(byte[] data) {
        // Bytes 2 and 3 must exist; a shorter array throws ArrayIndexOutOfBoundsException.
        spawnType = data[2];

        switch (data[3]) {

            case 1:
                boundBottom = 8;
                boundLeft = -16;
                boundRight = 16;
                boundTop = -16;
                super.attackBottom = 0;
                attackLeft = -8;
                attackRight = 8;
                attackTop = -8;
                break;
            case 2:
                super.attackBottom = 0;
                attackLeft = -13;
                attackRight = 13;
                attackTop = -15;
                boundBottom = 8;
                boundLeft = -23;
                boundRight = 23;
                boundTop = -23;
                break;
            case 4:
                super.attackBottom = 0;
                attackLeft = -14;
                attackRight = 14;
                attackTop = -30;
                boundBottom = 8;
                boundLeft = -23;
                boundRight = 23;
                boundTop = -35;
                break;
            case 0:
        
                super.attackBottom = 0;
                // Left exceeds right, so preset 0 gets an inverted attack box with no width.
                attackLeft = 10000;
                attackRight = -10000;
                attackTop = 0;
                boundBottom = 8;
                boundLeft = -12;
                boundRight = 12;
                boundTop = -24;
                break;
            // Preset 3 and every unlisted value take these numbers.
            default:
                // Same as preset 1
                boundBottom = 8;
                boundLeft = -16;
                boundRight = 16;
                boundTop = -16;
                super.attackBottom = 0;
                attackLeft = -8;
                attackRight = 8;
                attackTop = -8;
                break;
        }

        // collision box 
        collisionBottom = 4;
        super.collisionLeft   = -12;
        super.collisionRight  =  12;
        super.collisionTop = -12;

        type = 32;
        loopCount = 2;
    }

    // update()

    public final void update() {
        // Static sprite: no per-frame logic
    }

    // init()

    public final void init() {
        // Called each frame only while the sprite is on screen, so the base animation pauses off
        // screen.
        tick();
    }

    /**
     * Starts playing the given effect animation from frame 0.
     * The second argument is not used.
     */
    public final void onFrameEvent(int eventType, int eventParam) {
        // The event type is truncated to a byte, and a new call restarts any effect already
        // playing.
        animId   = (byte) eventType;
        frame    = 0;
        tickCount   = 0;
        playing   = true;
    }

    // draw()

    public final void draw(Graphics g) {
        // The base sprite is drawn first so the effect, offset 10 left and 27 up, sits over it.
        super.draw(g);
        if (!playing) return;

        // Stop once the last frame has been shown
        if (frame >= GameData.animation.getFrameCount(animId)) {
            playing = false;
            return;
        }

        // Draw one frame of the one-shot animation
        GameData.animation.drawAt(g, animId, frame, posX - 10, posY - 27);

        // Advance sub-frame ticks
        tickCount = (byte)(++tickCount > GameData.animation.loopCount ? 0 : tickCount);

        // tickCount cycles 0..loopCount and a frame advances on reaching loopCount. With loopCount
        // 2 the first frame shows for 2 draws and later ones for 3.
        if (tickCount == GameData.animation.loopCount) {
            frame++;
        }
    }

}
