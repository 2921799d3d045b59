/*
 * Builds a sprite from a resource file that holds box data, frame parts and run-length-coded
 * tiles, together with a matching image. The sprite ignores instance data and never updates, and
 * it counts as on screen exactly when it is not hidden.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FixedSprite extends SpriteBase {
    public FixedSprite(Image image, byte[][] pieceData, byte[][][] frameParts, byte[][] frames) {
        super(image, pieceData, frameParts, frames);
        loopCount = 2;
    }

    public final void init() {
        tick();
    }

    /**
     * 固定精灵不使用实例数据。
     */
    public final void parseData(byte[] instanceData) {
    }

    /**
     * 固定精灵不需要更新。
     */
    public final void update() {
    }

    public final boolean isOnScreen() {
        return !hidden;
    }

    /**
     * Reads "/n/<name>.hy" as three count-prefixed tables, then loads the image "/n/<name>"; any
     * IOException makes the method return null.
     */
    public static FixedSprite load(String name) {
        try {
            DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream(
                    new StringBuffer().append("/n/").append(name).append(".hy").toString()));

            // One unsigned count byte, then four signed bytes per entry.
            byte[][] bbox = new byte[dis.readUnsignedByte()][4];
            for (int i = 0; i < bbox.length; i++) {
                for (int j = 0; j < 4; j++) {
                    bbox[i][j] = dis.readByte();
                }
            }

            byte[][][] frameData = new byte[dis.readUnsignedByte()][][];
            for (int i = 0; i < frameData.length; i++) {
                // Each frame has its own unsigned part count, and each part is four signed bytes.
                frameData[i] = new byte[dis.readUnsignedByte()][4];
                for (int j = 0; j < frameData[i].length; j++) {
                    for (int k = 0; k < 4; k++) {
                        frameData[i][j][k] = dis.readByte();
                    }
                }
            }

            // 行程编码：前半为重复次数，后半为对应的值
            byte[][] tiles = new byte[dis.readUnsignedByte()][];
            int pixelIndex;
            for (int i = 0; i < tiles.length; i++) {
                byte[] raw = new byte[dis.readUnsignedByte()];
                pixelIndex = 0;
                for (int j = 0; j < raw.length; j++) {
                    raw[j] = dis.readByte();
                    // The first pass sums the counts in the first half to size the decoded tile;
                    // for raw = {2, 1, 5, 7} the counts total 3 and the tile decodes to {5, 5, 7}.
                    if (j < raw.length >> 1) {
                        pixelIndex += raw[j];
                    }
                }
                tiles[i] = new byte[pixelIndex];
                pixelIndex = 0;
                for (int j = 0; j < raw.length >> 1; j++) {
                    for (int k = 0; k < raw[j]; k++) {
                        tiles[i][pixelIndex++] = raw[(raw.length >> 1) + j];
                    }
                }
            }

            dis.close();
            Image image = ImageLoader.loadImage(new StringBuffer().append("/n/").append(name).toString());
            return new FixedSprite(image, bbox, frameData, tiles);

        } catch (IOException e) {
            return null;
        }
    }
}
