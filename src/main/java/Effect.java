/*
 * Holds a non-interactive sprite whose boxes come from a spawn record. parseData reads a preset
 * selector and a spawn type, and may override the bounding box from two trailing bytes. update
 * does nothing, and init advances the animation by one tick.
 */
import javax.microedition.lcdui.Image;

public final class Effect extends SpriteBase {

    public Effect(Image image, byte[][] pieceData, byte[][][] frameParts, byte[][] frames) {
        super(image, pieceData, frameParts, frames);
        loopCount = 3;
    }

    /**
     * Reads data[2] and data[3], so the record needs at least four bytes; bytes 4 and 5 are
     * optional. The collision box is cleared first, so it is empty for every preset.
     */
    public final void parseData(byte[] data) {
        collisionBottom = 0;
        collisionLeft = 0;
        collisionRight = 0;
        collisionTop = 0;
        
        // data[2] picks a preset. Selector 3 and any unlisted value fall to default, which gives a
        // zero attack box and the standard 24-high bound box.
        switch (data[2]) {
            case 0:
                attackBottom = 0;
                // Preset 0 sets attackLeft far above attackRight, so its attack box has negative
                // width.
                attackLeft = 10000;
                attackRight = -10000;
                attackTop = 0;
                
                boundBottom = 0;
                boundLeft = -12;
                boundRight = 12;
                boundTop = -24;
                break;
            case 1:
                attackBottom = 0;
                attackLeft = -7;
                attackRight = 7;
                attackTop = -7;
                
                boundBottom = 0;
                boundLeft = -12;
                boundRight = 12;
                boundTop = -24;
                break;
                
            case 2:
                attackBottom = 0;
                attackLeft = -13;
                attackRight = 13;
                attackTop = -15;
                
                boundBottom = 0;
                boundLeft = -23;
                boundRight = 23;
                boundTop = -70;
                break;
                
            case 4:
                attackBottom = 0;
                attackLeft = -14;
                attackRight = 14;
                attackTop = -30;
                
                boundBottom = 0;
                boundLeft = -23;
                boundRight = 23;
                boundTop = -72;
                break;
                
            default:
                attackBottom = 0;
                attackLeft = 0;
                attackRight = 0;
                attackTop = 0;
                
                boundBottom = 0;
                boundLeft = -12;
                boundRight = 12;
                boundTop = -24;
            
        }
        
        spawnType = data[3];
        type = 8;
        
        if (data.length < 6) 
            return;
        
        // Both bytes zero restore the standard bound box, replacing the preset chosen above.
        if (data[4] == 0 && data[5] == 0) {
            boundBottom = 0;
            boundLeft = -12;
            boundRight = 12;
            boundTop = -24;
            return;
        }        
        
        // Otherwise the box is symmetric about x and data[5] keeps its sign. For example,
        // data[4]=20 and data[5]=-40 give left -20, right 20, top -40, with bottom 0.
        boundBottom = 0;
        boundLeft = (short)-data[4];
        boundRight = data[4];
        boundTop = data[5]; 
    }

    public final void update() {
    }
    
    public final void init() {
        tick();
    }    
}
