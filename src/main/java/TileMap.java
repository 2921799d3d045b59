/*
 * Holds an animated composite sprite read from a resource pair. load parses part rectangles,
 * frames built from placed parts, and run-length-encoded sequences from /n/<name>.hy, plus the
 * image from /n/<name>. drawWorld looks up the frame for the current sequence and frame index and
 * draws each of its parts with its flip; tick and nextFrame advance frameIndex, wrapping at the
 * end of the sequence. The copy constructor shares the parsed arrays and image with its source,
 * and release drops only the references of the instance it is called on.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends SpriteBase {
    
    /**
     * Each part holds [0] height, [1] width, [2] source x and [3] source y in the image.
     */
    private short[][] partData;
    /**
     * Per frame, a list of placed parts: [0] part index, [1] flip code, [2] x offset and [3] y
     * offset from posX/posY.
     */
    private short[][][] spriteFrameData;
    /**
     * Per sequence, the expanded list of frame numbers, one entry per animation step.
     */
    private short[][] sequenceData;

    private TileMap(Image image, short[][] partData, short[][][] spriteFrameData, short[][] sequenceData) {
        super(image);
        this.partData = partData;
        this.spriteFrameData = spriteFrameData;
        this.sequenceData = sequenceData;
        
        type = 512;
        
        loopCount = 2;
    }
    
    public TileMap(TileMap source) {
        super(source.image);
        this.partData = source.partData;
        this.spriteFrameData = source.spriteFrameData;
        this.sequenceData = source.sequenceData;
        
        type = 512;
        
        loopCount = 2;
    }
    
    public final void init() {
        tick();
    }
    
    public final void parseData(byte[] data) {}

    public final void update() {}

    public final boolean isOnScreen() {
        return !hidden;
    }
    
    public static TileMap load(String mapName) {
        TileMap tileMap = null;
        int pindex = 0;

        try {
            DataInputStream dataInputStream =
                    new DataInputStream(GameCanvas.getInstance().getClass().getResourceAsStream("/n/" + mapName + ".hy"));
            
            //Load part data
            short[][] partData = new short[dataInputStream.readShort()][4];
            for (int i = 0, count = partData.length; i < count; i++) {
                for (int j = 0; j < 4; j++) {
                    partData[i][j] = dataInputStream.readShort();
                }
            }

            //Load sprite frame data
            short[][][] spriteFrameData = new short[dataInputStream.readShort()][][];
            for (int i = 0, count = spriteFrameData.length; i < count; i++) {
                spriteFrameData[i] = new short[dataInputStream.readShort()][4];
                for (int j = 0, jCount = spriteFrameData[i].length; j < jCount; j++) {
                    for (int k = 0; k < 4; k++) {
                        spriteFrameData[i][j][k] = dataInputStream.readShort();
                    }
                }
            }

            //Load sequence data
            short[][] sequenceData = new short[dataInputStream.readShort()][];
            // Each sequence is stored as n shorts: the first n/2 are repeat counts and the next
            // n/2 are frame numbers. They are expanded, so {2, 3, 7, 9} becomes {7, 7, 9, 9, 9}.
            for (int i = 0, count = sequenceData.length; i < count; i++) {
                short[] temp = new short[dataInputStream.readShort()];
                int total = 0;

                for (int j = 0; j < temp.length; j++) {
                    temp[j] = dataInputStream.readShort();
                    if (j < temp.length >> 1) {
                        total += temp[j];
                    }
                }

                sequenceData[i] = new short[total];
                
                pindex = 0;

                for (int j = 0; j < temp.length >> 1; j++) {
                    for (int k = 0; k < temp[j]; k++) {
                        sequenceData[i][pindex++] = temp[(temp.length >> 1) + j];
                    }
                }
            } 

            dataInputStream.close();
            
            //Load image
            Image image = ImageLoader.loadImage("/n/" + mapName);

            //Init tileMap instance
            tileMap = new TileMap(image, partData, spriteFrameData, sequenceData);
            
        } catch (IOException ex) {
        }
        
        // Null when reading the data file throws an IOException.
        return tileMap;
    }
    
    public final void drawWorld(Graphics g) {
        if (hidden)
            return;
        
        // Only the low 8 bits of the stored entry are used as the frame number.
        int frame = sequenceData[sequence][frameIndex] & 0xFF;
        int slice = 0;
        int drawX;
        int drawY;
        
        //Vẽ hình ảnh
        for (int i = 0; i < spriteFrameData[frame].length; i++) {
            slice = spriteFrameData[frame][i][0];
            drawX = posX + spriteFrameData[frame][i][2];
            drawY = posY + spriteFrameData[frame][i][3];
            
            //Xoay ảnh
            if (spriteFrameData[frame][i][1] > 3) {
                // Flips above 3 are the rotated transforms. Their x shift uses the part's height
                // [0] and their y shift uses its width [1].
                drawX -= partData[slice][0];
                if ((spriteFrameData[frame][i][1] & 2) != 0) {
                    drawX += partData[slice][0];
                }
                if ((spriteFrameData[frame][i][1] & 1) != 0) {
                    drawY -= partData[slice][1];
                }
            } else {
                // For flips 0 to 3, x shifts by the width and y by the height. Flip 1 on a 16-wide
                // part, for example, moves it 16 pixels left.
                if ((spriteFrameData[frame][i][1] & 1) != 0) {
                    drawX -= partData[slice][1];
                }
                if ((spriteFrameData[frame][i][1] & 2) != 0) {
                    drawY -= partData[slice][0];
                }
            }
            
            Painter.drawRegion(g, image, partData[slice][2], partData[slice][3], partData[slice][1], partData[slice][0], spriteFrameData[frame][i][1], drawX, drawY);
        }
    }

    public final int getFrameCount(int action) {
        // Returns the expanded length, so a repeated frame counts once per repeat.
        return sequenceData[action].length;
    }

    public final void tick() {
        ++frameTick;
        
        // If frameIndex is past the end, for example after switching to a shorter sequence, the
        // advance is forced on this tick so the index wraps to 0 at once.
        if (frameIndex >= sequenceData[sequence].length)
            frameTick = loopCount;

        // With loopCount 2, the frame advances on every second tick.
        if (frameTick >= loopCount) {
            frameTick = 0;
            nextFrame();
        }
    }

    public final void nextFrame() {
        frameIndex = ++frameIndex >= sequenceData[sequence].length ? 0 : frameIndex;
    }
    
    /**
     * Clears only this instance's references; copies made with the copy constructor keep theirs.
     */
    public final void release() {
        partData = null;
        spriteFrameData = null;
        sequenceData = null;
        
        image = null;
    }
}
