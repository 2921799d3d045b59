/*
 * Invisible sprite that only holds a bounding box: parseData hides it and reads the spawn byte and
 * four edges (bottom, left, right, top), each combined from a byte pair in instance bytes 3 to 10,
 * while update, init and draw do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class BoundsSprite extends SpriteBase {
    public BoundsSprite() {
        type = 2;
    }

    public final void parseData(byte[] instanceData) {
        hidden = true;
        spawnType = instanceData[2];
        boundBottom = (short) ImageLoader.combineBytes(instanceData[3], instanceData[4]);
        boundLeft = (short) ImageLoader.combineBytes(instanceData[5], instanceData[6]);
        boundRight = (short) ImageLoader.combineBytes(instanceData[7], instanceData[8]);
        boundTop = (short) ImageLoader.combineBytes(instanceData[9], instanceData[10]);
    }

    public final void update() {
    }

    public final void init() {
    }

    public final void draw(Graphics graphics) {
    }
}
