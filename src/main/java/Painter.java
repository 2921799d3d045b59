/*
 * Collects static drawing helpers over MIDP Graphics: clipped image regions with flips, digit
 * strings cut from per-font glyph strips in GameData.numberImages, outlined and plain text, filled
 * rectangles, and two bottom-corner labels. Digits and unflipped regions are drawn by narrowing
 * the clip to one glyph or part and shifting the whole image beneath it, then widening the clip
 * again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    
    /**
     * Per font: [0] glyph width, used both for the clip and the strip offset; [1] glyph height;
     * [2] step between digits.
     */
    private static final byte[][] NUMBER_DATA = new byte[][] {
        {11, 14, 10},
        {7, 8, 7},
        {6, 7, 5}};
    
    public static void drawChoiceLabels(Graphics g) {
        // Both labels sit at y = 314 minus the font height, in green. One is left-aligned at x 0
        // and the other right-aligned at x 240.
        drawText(g, "\u662f", 0, 314 - UiConstants.fontHeight, Graphics.TOP | Graphics.LEFT, 0xFF00);
        drawText(g, "\u5426", 240, 314 - UiConstants.fontHeight, Graphics.TOP | Graphics.RIGHT, 0xFF00);
    }
    
    public static void drawImage(Graphics g, Image image, int dst, int dstX, int dstY, int anchor) {
        g.drawImage(image, dstX, dstY, anchor);
    }
    
    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int flip, int dstX, int dstY) {
        if (width <= 0 || height <= 0)
            return;
        
        // With no flip, the part is drawn by clipping to the destination rectangle and offsetting
        // the whole image by the source corner, then widening the clip.
        if (flip == 0) {
            g.setClip(dstX, dstY, width, height);
            g.drawImage(image, dstX - srcX, dstY - srcY, 0);
            g.setClip(0, 0, 1000, 1000);
            return;
        }
        int transform = 0;
        // Maps the flip codes to MIDP Sprite transforms: 1 mirror, 2 mirror rotated 180 (a
        // vertical flip), 3 rotate 180, 4 rotate 90, 5 mirror rotated 90, 6 mirror rotated 270, 7
        // rotate 270. Any other value draws untransformed.
        switch (flip) {
            case 1:
                transform = 2;
                break;
            case 2:
                transform = 1;
                break;
            case 3:
                transform = 3;
                break;
            case 4:
                transform = 5;
                break;
            case 5:
                transform = 7;
                break;
            case 6:
                transform = 4;
                break;
            case 7:
                transform = 6;
                break;
        }
        
        g.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY, 0);
    }
    
    /**
     * Draws glyph 13 from font 1's strip with its right edge at x, centred vertically on y.
     */
    public static void drawDigitIcon(Graphics g, int type, int x, int y, int level, int nextLevel) {
        y -= NUMBER_DATA[1][1] >> 1;
        x -= NUMBER_DATA[1][2];
        g.setClip(x, y, NUMBER_DATA[1][0], NUMBER_DATA[1][1]);
        g.drawImage(GameData.numberImages[1], x - 13 * NUMBER_DATA[1][0], y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }
    
    public static void drawNumber(Graphics g, int num, int x, int y, int font, int anchor) {
        int temp = num;
        
        // Moves x to the right edge of the number: a full step per digit for left anchors, half a
        // step for centred ones, and none for right ones. y moves up by the full height for bottom
        // anchors or half of it for vertical centre. Anchor 0 behaves as TOP|LEFT, and any
        // unlisted anchor draws right- and top-aligned at (x, y).
        switch (anchor) {
            case 0:
            case Graphics.TOP | Graphics.LEFT:
            {
                do {
                    x += NUMBER_DATA[font][2];
                } while ((temp /= 10) != 0);
            }
            break;
            case Graphics.HCENTER | Graphics.VCENTER:
            {
                do {
                    x += NUMBER_DATA[font][2] >> 1;
                } while ((temp /= 10) != 0);
                
                y -= NUMBER_DATA[font][1] >> 1;
            }
            break;
            case Graphics.LEFT | Graphics.VCENTER:
            {
                do {
                    x += NUMBER_DATA[font][2];
                } while ((temp /= 10) != 0);
                
                y -= NUMBER_DATA[font][1] >> 1;
            }
            break;
            case Graphics.RIGHT | Graphics.VCENTER:
                y -= NUMBER_DATA[font][1] >> 1;
                break;
            case Graphics.HCENTER | Graphics.TOP:
            {
                do {
                    x += NUMBER_DATA[font][2] >> 1;
                } while ((temp /= 10) != 0);
            }
            break;
            case Graphics.HCENTER | Graphics.BOTTOM:
            {
                do {
                    x += NUMBER_DATA[font][2] >> 1;
                } while ((temp /= 10) != 0);
                
                y -= NUMBER_DATA[font][1];
            }
            break;
            case Graphics.LEFT | Graphics.BOTTOM:
            {
                do {
                    x += NUMBER_DATA[font][2];
                } while ((temp /= 10) != 0);
                
                y -= NUMBER_DATA[font][1];
            }
            break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                y -= NUMBER_DATA[font][1];
                break;
        }
        
        // Digits are drawn last to first, each one step further left. Each is drawn by clipping to
        // one glyph and shifting the strip so digit d lands in the clip. Example: font 0, 305 at
        // x=50, TOP|LEFT moves x to 80, then draws 5 at 70, 0 at 60 and 3 at 50. Zero still draws
        // one digit because both loops run at least once.
        do {
            x -= NUMBER_DATA[font][2];
            g.setClip(x, y, NUMBER_DATA[font][0], NUMBER_DATA[font][1]);
            g.drawImage(GameData.numberImages[font], x - (num % 10) * NUMBER_DATA[font][0], y, Graphics.TOP | Graphics.LEFT);
        } while ((num /= 10) != 0);
        
        g.setClip(0, 0, 240, 320);
    }
    
    public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
    
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * Draws eight one-pixel-offset copies in the background colour, then the text in the
     * foreground colour on top, which gives a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int background, int foreground) {
        g.setFont(UiConstants.font);
        g.setColor(background);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(foreground);
        g.drawString(text, x, y, anchor);
    }
}
