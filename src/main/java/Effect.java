import javax.microedition.lcdui.Image;

public final class Effect extends SpriteBase {

    public Effect(Image image, byte[][] pieceData, byte[][][] frameParts, byte[][] frames) {
        super(image, pieceData, frameParts, frames);
        loopCount = 3;
    }

    public final void parseData(byte[] data) {
        collisionTop = 0;
        collisionLeft = 0;
        collisionRight = 0;
        collisionBottom = 0;
        
        switch (data[2]) {
            case 0:
                attackTop = 0;
                attackLeft = 10000;
                attackRight = -10000;
                attackBottom = 0;
                
                boundMaxY = 0;
                boundMinX = -12;
                boundMinY = 12;
                boundMaxX = -24;
                break;
            case 1:
                attackTop = 0;
                attackLeft = -7;
                attackRight = 7;
                attackBottom = -7;
                
                boundMaxY = 0;
                boundMinX = -12;
                boundMinY = 12;
                boundMaxX = -24;
                break;
                
            case 2:
                attackTop = 0;
                attackLeft = -13;
                attackRight = 13;
                attackBottom = -15;
                
                boundMaxY = 0;
                boundMinX = -23;
                boundMinY = 23;
                boundMaxX = -70;
                break;
                
            case 4:
                attackTop = 0;
                attackLeft = -14;
                attackRight = 14;
                attackBottom = -30;
                
                boundMaxY = 0;
                boundMinX = -23;
                boundMinY = 23;
                boundMaxX = -72;
                break;
                
            default:
                attackTop = 0;
                attackLeft = 0;
                attackRight = 0;
                attackBottom = 0;
                
                boundMaxY = 0;
                boundMinX = -12;
                boundMinY = 12;
                boundMaxX = -24;
            
        }
        
        spawnType = data[3];
        type = 8;
        
        if (data.length < 6) 
            return;
        
        if (data[4] == 0 && data[5] == 0) {
            boundMaxY = 0;
            boundMinX = -12;
            boundMinY = 12;
            boundMaxX = -24;
            return;
        }        
        
        boundMaxY = 0;
        boundMinX = (short)-data[4];
        boundMinY = data[4];
        boundMaxX = data[5]; 
    }

    public final void update() {
    }
    
    public final void init() {
        tick();
    }    
}
