/*
 * Holds a spawn-placed object whose animation follows one GameData.chestOpened flag. parseData
 * reads its slot, item type, level, count and optional mirror flag, and update sets the direction
 * from that slot each frame.
 */
import javax.microedition.lcdui.Image;

public final class Enemy extends SpriteBase {

    public byte itemType;
    public byte level;
    public short count;
    public boolean mirror = false;

    public Enemy(Image image, byte[][] pieceData, byte[][][] frameParts, byte[][] frames) {
        super(image, pieceData, frameParts, frames);
        loopCount = 5;
    }

    public final void parseData(byte[] data) {
        // data[2] indexes GameData.chestOpened here and in update. Bytes up to index 5 are
        // required, and index 6 is optional.
        spawnType = data[2];
        itemType = data[3];
        level = data[4];
        // Masked so the byte reads as unsigned, 0 to 255.
        count = (short) (data[5] & 0xFF);

        sequence = GameData.chestOpened[spawnType] ? 1 : 0;

        collisionBottom = 5;
        collisionLeft = -12;
        collisionRight = 12;
        collisionTop = -12;

        attackBottom = 0;
        attackLeft = -7;
        attackRight = 7;
        attackTop = -7;

        boundBottom = 5;
        boundLeft = -12;
        boundRight = 12;
        boundTop = -12;

        type = 128;
        
        if (data.length < 7)
            return;
        
        mirror = data[6] == 1;
    }

    public final void update() {
        if (GameData.chestOpened[spawnType]) {
            setDirection(1);
            return;
        }
        
        setDirection(0);
    }
    
    public final void init() {
        tick();
    }
}
