/*
 * Shared drawing values: a color palette, the system font in plain style at small size with its
 * sizes measured once when the class loads, and colors for single-character codes.
 */
import javax.microedition.lcdui.Font;

/***
 * 界面常量
 * 界面绘制色 字体 
 */

public final class UiConstants
{
  public static final int[] colorPalette = { 16743546, 10223616, 5764607, 10201285, 16763564, 14382848 };

  /** Gold per point of HP, of MP and of condition x level restored by the party's full rest. */
  public static final byte[] restCostRates = { 4, 2, 4 };

  public static final Font font = Font.getFont(0, 0, 8);
  public static final byte fontHeight = (byte)font.getHeight();
  public static final byte charWidth = (byte)font.charWidth('我');
  public static final byte halfFontHeight = (byte)(fontHeight >> 1);

  /**
   * Characters of that width that fit across 240 pixels; e.g. width 12 gives 20.
   */
  private static byte charsPerRow = (byte)(240 / charWidth);

  public static byte[] bytesBuffer;

  /**
   * The characters '0' to '7' map to fixed colors, while 'd' and any other character return
   * fallback.
   */
  public static final int colorForCode(char code, int fallback)
  {
    switch (code) {
    case '0':
      return 16777215;
    case '1':
      return 16711680;
    case '2':
      return 16776960;
    case '3':
      return 1113706;
    case '4':
      return 11710458;
    case '5':
      return 65280;
    case '6':
      return 9304575;
    case '7':
      return 16770841;
    case 'd':
      return fallback;
    }
    return fallback;
  }
}
