/*
 * Keeps one shared dialog box that shows paged, typewriter-style text in several layouts, plus a
 * separate timed title banner. setText, setIndexedText or setTwoLineText picks the layout in mode,
 * resets the paging state and raises GameScreen's dialogShown flag. Each render call steps the
 * reveal state machine by one visible character and then draws the current layout. advance reacts
 * to key 144 by finishing the page or turning to the next one. showTitle and renderTitle work the
 * same way for the banner: they count titleTimer down and clear titleShown when it runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogBox {
    /**
     * Created lazily by getInstance; the private constructor leaves every field at its declared
     * default until a setter runs.
     */
    private static DialogBox instance;

    // Text buffers and state
    private char[] text;         // Dialog text content
    private char[] subText;      // Secondary (subtitle) text buffer
    private short[] glyphIndices; // Glyph index array for style 7
    private String message;           // Optional simple message string
    private int pageIndex;       // Current line/page scroll index
    private int readPos;         // Character read position in 'text'
    private int charsPerPage;    // Characters per page (two lines)
    private int columns;         // Text columns for alignment
    private int marginX;         // Horizontal margin offset for text

    /**
     * 0 means the page is still being revealed, one visible character per render call; 1 means the
     * page is full or the text has ended, and the box waits for advance.
     */
    private int state = 0;
    // Animation and timing
    private int blinkTimer = 0;   // Cursor/caret blink animation timer
    private int defaultColor = 0xFFFFFF; // Default text color (white)
    private int textColor = 0xFFFFFF;    // Active text color
    private int accentColor = 0xFFFFFF;  // Secondary / accent color (used in style 7)
    private int currentColor = 0xFFFFFF; // Current rendering color state
    /**
     * Counts only visible characters, not escape pairs, so a page holds charsPerPage glyphs
     * whatever colour codes it contains.
     */
    private int charCounter;      // Global character counter for paging logic
    private int lineStart ;   // Buffer offset for start of displayed page
    private int titleColor;
    private int titleTimer = 0;
    /**
     * Each row is read as a speaker index at [0], a number appended to the portrait path at [1]
     * and a portrait side at [2]; lookupSpeaker scans rows in order and the first match wins.
     */
    public static byte[][] speakerTable;
    /**
     * 0 draws the portrait anchored at the left edge and 1 at the right edge; other values draw no
     * portrait.
     */
    private static byte portraitPos = 0;

    /**
     * Selects the layout in render: -1 adds a portrait to the paged box, 0, 2 and 3 are the paged
     * box, and 1, 4, 5, 6 and 7 draw their text whole.
     */
    private byte mode = 0;

    private DialogBox() {
    }

    public static DialogBox getInstance() {
        if (instance == null) {
            instance = new DialogBox();
        }
        return instance;
    }

    public final void render(Graphics graphics) {
        // --- State Logic ---
        switch (state) {
            case 0: // Typing/animating text
                // A backslash starts a two-character colour escape, so skipping two and then
                // stepping once reveals the character after the code in the same call.
                if (text[readPos] == '\\') {
                    readPos += 2; // skip color escape
                }
                readPos++;
                charCounter++;

                // Example: with 17 columns charsPerPage is 34, so the reveal pauses after the
                // 34th, 68th and so on visible character, or at the end of the text.
                if (charCounter % charsPerPage == 0 || readPos == text.length) {
                    state = 1; // Wait for player input
                }
                break;

            case 1: // Waiting for input
                // Cycles through 0 to 10, with 11 wrapping to 0; the arrow below shows on values 6
                // to 10, so it is on for five of every eleven frames.
                blinkTimer = ++blinkTimer > 10 ? 0 : blinkTimer;
                break;
        }

        // --- Dialog Rendering Logic ---
        byte style = mode;
        int charPos;

        switch (style) {
            // The portrait's bottom sits at y 260, at x 0 for the left side or x 240 for the
            // right; with no portrait loaded only the text box is drawn.
            case -1: { // Portrait speaker box
                if (MenuScreen.portrait != null) {
                    switch (portraitPos) {
                        case 0:
                            Painter.drawImage(graphics, MenuScreen.portrait, 0, 0, 260, Graphics.LEFT | Graphics.BOTTOM);
                            break;
                        case 1:
                            Painter.drawImage(graphics, MenuScreen.portrait, 0, 240, 260, Graphics.RIGHT | Graphics.BOTTOM);
                            break;
                    }
                }
                // falls through: the portrait is shown together with the dialog text
            }

            case 0:
            case 2:
            case 3: {
                MenuScreen.getInstance().drawUiBox(graphics, 10, 0, 260, 240, 60);
                charPos = lineStart;
                graphics.setColor(textColor);

                // Redraws the whole page from lineStart each frame. charPos counts visible glyphs
                // only, so offset 17 with 17 columns lands at column 0 of the second row, 25
                // pixels below the first.
                for (int i = lineStart; i < readPos; i++) {
                     if (text[i] == '\\') {
                        // currentColor keeps its value after the loop; advance copies it into
                        // textColor, so a colour set on one page carries over to the next.
                        currentColor  = UiConstants.colorForCode(text[i + 1], defaultColor);
                        graphics.setColor(currentColor );
                        i += 2;
                    }
                    graphics.drawChar(text[i], 15 + marginX + (charPos - lineStart) % columns * UiConstants.charWidth, 277 - UiConstants.halfFontHeight + (charPos - lineStart) / columns * 25, Graphics.TOP | Graphics.LEFT);
                    charPos++;
                }

                if (state == 1 && blinkTimer > 5) {
                    graphics.setColor(0x00FF00);
                    graphics.fillTriangle(120, 315, 115, 312, 125, 312);
                }
                break;
            }

            case 4: { // Two-line text
                MenuScreen.getInstance().drawUiBox(graphics, 10, 0, 132, 240, 56);
                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 120, 148 - UiConstants.halfFontHeight, Graphics.HCENTER | Graphics.TOP);
                graphics.drawChars(subText, 0, subText.length, 120, 172 - UiConstants.halfFontHeight, Graphics.HCENTER | Graphics.TOP);
                break;
            }

            case 1: { // Simple single-line text
                MenuScreen.getInstance().drawUiBox(graphics, 10, 0, 145, 240, 30);
                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 120, 160 - UiConstants.halfFontHeight, Graphics.HCENTER | Graphics.TOP);
                break;
            }

            case 5: // Single-line text in a narrower box
            {
                MenuScreen.getInstance().drawUiBox(graphics, 10, 33, 145, 174, 30);
                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 120, 160 - UiConstants.halfFontHeight, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            // Shown whole at once because setText for mode 6 sets state 1 and readPos to the text
            // length; rows are fontHeight apart and columns come from a 160-pixel width.
            case 6: {
                MenuScreen.getInstance().drawUiBox(graphics, 10, 33, 113, 174, 94);
                graphics.setColor(textColor);
                for (short s = 0; s < text.length; ++s) {
                    graphics.drawChar(text[s], 40 + marginX + s % columns * UiConstants.charWidth, 120 + s / columns * UiConstants.fontHeight, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }

            case 7: { // Special style requiring glyph indices buffers
                MenuScreen.getInstance().drawUiBox(graphics, 10, 0, 132, 240, 56);

                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 120, 148 - UiConstants.halfFontHeight, Graphics.HCENTER | Graphics.TOP);

                graphics.setColor(accentColor);
                // The indices go to MenuScreen.drawGlyphs rather than drawChars, centred under the
                // first line in accentColor.
                MenuScreen.getInstance().drawGlyphs(graphics, glyphIndices, 120, 172, 2);
                break;
            }
        }
    }

    public final void advance() {
        // Without that key this call changes nothing, so the state holds until input arrives.
        if (!GameCanvas.consumeKey(144)) return;
        switch (state) {
            case 0:
                // Runs the same step as render until a page boundary or the end of the text, so
                // one key press completes the page at once; it always steps at least once.
                do {
                    if (text[readPos] == '\\') readPos += 2;
                    readPos++;
                    charCounter++;
                } while (charCounter % charsPerPage != 0 && readPos != text.length);
                state = 1;
                break;
            case 1:
                // Only the last page clears dialogShown; the fields below are updated either way.
                if (readPos == text.length) {
                    GameScreen.getInstance().dialogShown = false;
                }
                // The next page starts at the first character not yet revealed, and state 0
                // restarts the reveal from there.
                lineStart = readPos;
                pageIndex++;
                textColor = currentColor ;
                state = 0;
                break;
        }
    }

    /**
     * Returns the mode for the speaker. A table match loads a portrait from "/u/" plus the row's
     * number in decimal and returns -1. The values -5 to -7 give 1 to 3, so -6 gives 2; anything
     * else gives 0.
     */
    public static byte lookupSpeaker(byte speakerIndex) {
        for (int i = 0; i < speakerTable.length; i++) {
            if (speakerTable[i][0] == speakerIndex) {
                MenuScreen.portrait = ImageLoader.loadImage(new StringBuffer().append("/u/").append(speakerTable[i][1]).toString()) ;
                portraitPos = speakerTable[i][2];
                return (byte) -1;
            }
        }
        if (speakerIndex < -4) {
            switch (speakerIndex) {
                case -5:
                case -6:
                case -7: {
                    return (byte) (-speakerIndex - 4);
                }
            }
        }
        return (byte) 0;
    }

    public final void setText(int newMode, char[] text) {
        this.mode = (byte) newMode;
        switch (newMode) {
            // Modes 2 and 3 only change the starting colour and then share the paged setup below;
            // every mode other than 2, 3 and 6 starts white.
            case 2: {
                textColor = 0xFF0000;
                break;
            }
            case 3: {
                textColor = 0xFFFF00;
                break;
            }
            // Mode 6 skips the reveal: the full text is already marked as read and the box waits
            // in state 1.
            case 6: {
                this.textColor = 0xffffff;
                this.text = text;
                state = 1;
                pageIndex = 0;
                readPos = text.length;
                blinkTimer = 0;
                charCounter = 0;
                columns = 160 / UiConstants.charWidth;
                // The leftover width becomes the left margin; shift binds looser than minus, so
                // this is (160 - used) / 2, and charWidth 12 gives 13 columns and margin 2.
                marginX = 160 - UiConstants.charWidth * columns >> 1;
                charsPerPage = columns << 1;
                GameScreen.getInstance().dialogShown = true;
                return;
            }
            default:
                textColor = 0xFFFFFF;
                break;
        }

        this.text = text;
        // defaultColor is what colorForCode falls back to for an escape, and currentColor restarts
        // from the mode colour.
        currentColor  = this.textColor;
        defaultColor = this.textColor;
        charCounter = 0;
        pageIndex = 0;
        readPos = 0;
        lineStart = 0;
        state = 0;
        blinkTimer = 0;
        int boxWidth = 210;
        columns = boxWidth / UiConstants.charWidth;
        // Example: charWidth 12 gives 17 columns using 204 pixels, a margin of 3 and 34 characters
        // per two-line page.
        marginX = boxWidth - UiConstants.charWidth * columns >> 1;
        charsPerPage = columns << 1;
        GameScreen.getInstance().dialogShown = true;
    }

    /**
     * Sets up layout 7: one white line of text plus glyph indices drawn in the given accent
     * colour.
     */
    public final void setIndexedText(char[] text, short[] indices, int accent) {
        mode = 7;
        pageIndex = 0;
        readPos = 0;
        state = 0;
        blinkTimer = 0;
        this.text = text;
        this.glyphIndices = indices;
        textColor = 0xFFFFFF;
        accentColor = accent;
        int boxWidth = 210;
        columns = boxWidth / UiConstants.charWidth;
        charsPerPage = columns << 1;
        GameScreen.getInstance().dialogShown = true;
    }

    /**
     * Sets up layout 4, which shows text and subText as two centred white lines.
     */
    public final void setTwoLineText(char[] text, char[] subText) {
        mode = 4;
        pageIndex = 0;
        readPos = 0;
        state = 0;
        blinkTimer = 0;
        this.text = text;
        this.subText = subText;
        textColor = 0xFFFFFF;
        int boxWidth = 210;
        columns = boxWidth / UiConstants.charWidth;
        charsPerPage = columns << 1;

        GameScreen.getInstance().dialogShown = true;
    }


    public final void showTitle(String text, int duration) {
        titleColor = 0xFFFFFF;
        message = text;
        // duration counts renderTitle calls, not time; 30 keeps the banner for 30 calls.
        titleTimer = duration;
        GameScreen.getInstance().titleShown = true;
    }
    public final void renderTitle(Graphics graphics)
    {
        // The x argument, 120 minus four character widths, and the width of eight character widths
        // are symmetric about x 120, where the message is centred.
        MenuScreen.getInstance().drawUiBox(graphics, 11, 120 - (UiConstants.charWidth << 2), 10, UiConstants.charWidth << 3, 30);
        graphics.setColor(titleColor);
        graphics.drawString(message, 120, 25 - UiConstants.halfFontHeight, Graphics.HCENTER | Graphics.TOP);
        titleTimer--;
        // A duration of zero or less still draws the banner once before titleShown is cleared.
        if (titleTimer <= 0) {
            titleTimer = 0;
            GameScreen.getInstance().titleShown = false;
        }
    }


}
