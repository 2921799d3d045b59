/*
 * Screen lifecycle: set up, advance one frame, paint, free resources.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    void init();

    void update();

    void draw(Graphics g);

    void release();
}
