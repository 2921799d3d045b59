import javax.microedition.lcdui.Image;

public final class Enemy extends SpriteBase {

    public byte id;
    public byte level;
    public short enemyType;
    public boolean mirror = false;

    public Enemy(Image image, byte[][] pieceData, byte[][][] frameParts, byte[][] frames) {
        super(image, pieceData, frameParts, frames);
        loopCount = 5;
    }

    public final void parseData(byte[] data) {
        spawnType = data[2];
        id = data[3];
        level = data[4];
        enemyType = (short) (data[5] & 0xFF);

        sequence = GameData.chestOpened[spawnType] ? 1 : 0;

        collisionTop = 5;
        collisionLeft = -12;
        collisionRight = 12;
        collisionBottom = -12;

        attackTop = 0;
        attackLeft = -7;
        attackRight = 7;
        attackBottom = -7;

        boundMaxY = 5;
        boundMinX = -12;
        boundMinY = 12;
        boundMaxX = -12;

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
