/*
 * Holds one tile map with two tile layers and a flag byte per cell, and draws it through a
 * scrolling off-screen buffer. load calls setup, which loads both tilesets when mapId is nonzero
 * and creates the buffer once. load then reads the column and row counts, two layer bytes per cell
 * and one flag byte per cell from "/m/<mapId>.hy". The buffer works as a wrap-around ring:
 * scrollTo draws only the tile columns and rows newly needed as scrollX and scrollY move, or calls
 * redrawAt after a large jump or a setup. paint copies the ring to the screen in up to four pieces
 * split at the scroll position.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap2 {
    public byte mapId;
    /**
     * Cell (row, col) uses byte 2*(row*cols+col) for layer A and the next byte for layer B; the
     * low 6 bits are the tile number and bits 7 and 6 choose the transform.
     */
    private byte[] tiles;     // two bytes per cell: layer A, then layer B
    private byte[] tileFlags; // per-cell attribute byte
    private int cols;       // number of map columns
    private int rows;       // number of map rows
    private int tilesPerRowA; // tiles per row in tileset A
    private int tilesPerRowB; // tiles per row in tileset B
    /**
     * Static and shared by every caller; the constructor and load both set it to 16.
     */
    public static byte tileWidth;    // tile width (usually 16)
    private static byte tileHeight;   // tile height (usually 16)
    public int pixelWidth;       // total map width in pixels
    public int pixelHeight;      // total map height in pixels

    // Image assets
    public String imageNameA;
    public String imageNameB;
    public Image tilesetA;
    private Image tilesetB;

    private static TileMap2 instance;

    // Scroll state and wrap-around buffer geometry
    private int originX;      // map pixel X of the first buffered tile column
    private int originY;      // map pixel Y of the first buffered tile row
    private int viewWidth;
    private int viewHeight;
    private int bufferWidth;
    private int bufferHeight;
    private int tilesAcross;
    private int tilesDown;
    private int scrollX;
    private int scrollY;
    private int marginX;
    private int marginY;
    private Graphics bufferGraphics;
    private Image bufferImage;
    /**
     * Set by setup so that the next scrollTo repaints the whole buffer instead of drawing strips.
     */
    private boolean needsRedraw = true;

    public final void releaseResources() {
        tiles = null;
        tileFlags = null;
        tilesetA = null;
        tilesetB = null;
        // With the buffer released, the next setup finds null and creates a new one.
        bufferImage = null;
        bufferGraphics = null;
    }

    private static int decodeFlip(int packedTileData) {
        if ((packedTileData & 0x80) != 0) {
            // 0x80 and 0x40 together give 3, 0x80 alone gives 1, 0x40 alone gives 2 and neither
            // gives 0; the value is passed to Painter.drawRegion as its transform.
            return (packedTileData & 0x40) != 0 ? 3 : 1;
        }
        return (packedTileData & 0x40) != 0 ? 2 : 0;
    }

    public final void scrollTo(int targetX, int targetY) {
        // Compares the strip area a move would need with the whole buffer. Moving 272 pixels right
        // gives exactly 272 × 352, so it is still drawn in strips, while 273 forces a full redraw.
        int pixelDelta = Math.abs(targetX - scrollX) * bufferHeight + Math.abs(targetY - scrollY) * bufferWidth;
        if (pixelDelta > bufferHeight * bufferWidth) needsRedraw = true;

        int nextTileCol;
        int startRow;
        if (needsRedraw) {
            redrawAt(targetX, targetY);
            needsRedraw = false;
            return;
        }
        this.scrollX = targetX;
        this.scrollY = targetY;

        if (targetX > originX + marginX) {
            // Each step draws the map column just past the buffered range into the slot of the
            // leftmost one, then slides originX by one tile. Example: originX 0 and target 40 draw
            // column 17 at buffer x 0 and make originX 16; 40 is not past 48, so it stops.
            while (this.scrollX > originX + marginX) {
                nextTileCol = (originX + bufferWidth) / tileWidth;
                startRow = tileRow();
                int rowsToDraw = rowsLeft();
                int sx = offsetX();
                int sy = offsetY();
                drawColumns(nextTileCol, startRow, rowsToDraw, sx, sy);
                originX += tileWidth;
            }
        } else if (targetX < originX) {
            // Moving left first shifts originX, then draws the new leftmost column at its wrapped
            // slot; the do-while draws at least one column.
            do {
                originX -= tileWidth;
                nextTileCol = tileColumn();
                startRow = tileRow();
                int rowsToDraw = rowsLeft();
                int sx = offsetX();
                int sy = offsetY();
                drawColumns(nextTileCol, startRow, rowsToDraw, sx, sy);
            } while (this.scrollX < originX);
        }

        // The same scheme for rows keeps scrollY within marginY of originY.
        if (targetY > originY + marginY) {
            while (this.scrollY > originY + marginY) {
                nextTileCol = tileColumn();
                startRow = (originY + bufferHeight) / tileHeight;
                int colsToDraw = columnsLeft();
                int sx = offsetX();
                int sy = offsetY();
                drawRows(nextTileCol, startRow, colsToDraw, sx, sy) ;
                originY += tileHeight;
            }
        } else if (targetY < originY) {
            do {
                originY -= tileHeight;
                nextTileCol = tileColumn();
                startRow = tileRow();
                int colsToDraw = columnsLeft();
                int sx = offsetX();
                int sy = offsetY();
                drawRows(nextTileCol, startRow, colsToDraw, sx, sy);
            } while (originY > this.scrollY);
        }
    }

    private void drawColumns(int startColumn, int baseRow, int count, int startPixelX, int startPixelY) {
        for (int i = 0; i < count; i++) {
            int destY = startPixelY + i * tileHeight;
            drawTile(bufferGraphics, 0, baseRow + i, startColumn, startPixelX, destY);
            drawTile(bufferGraphics, 1, baseRow + i, startColumn, startPixelX, destY);
        }

        // Tiles that no longer fit below the slot wrap to the top of the buffer. Example: offsetY
        // 320 with bufferHeight 352 leaves 2 rows at y 320 and 336, and the other 20 start from y
        // 0.
        for (int i = count; i < tilesDown; i++) {
            int destY = (i - count) * tileHeight;
            drawTile(bufferGraphics, 0, baseRow + i, startColumn, startPixelX, destY);
            drawTile(bufferGraphics, 1, baseRow + i, startColumn, startPixelX, destY);
        }
    }

    private void drawRows(int startColumn, int baseRow, int count, int startPixelX, int startPixelY) {
        for (int i = 0; i < count; i++) {
            int destX = startPixelX + i * tileWidth;
            drawTile(bufferGraphics, 0, baseRow, startColumn + i, destX, startPixelY);
            drawTile(bufferGraphics, 1, baseRow, startColumn + i, destX, startPixelY);
        }

        // Tiles past the right edge wrap to buffer x 0, as in drawColumns.
        for (int i = count; i < tilesAcross; i++) {
            int destX = (i - count) * tileWidth;
            drawTile(bufferGraphics, 0, baseRow, startColumn + i, destX, startPixelY);
            drawTile(bufferGraphics, 1, baseRow, startColumn + i, destX, startPixelY);
        }
    }

    private int tileColumn() {
        return originX / tileWidth;
    }

    private int tileRow() {
        return originY / tileHeight;
    }

    private int offsetX() {
        return originX % bufferWidth;
    }

    private int offsetY() {
        return originY % bufferHeight;
    }

    private int columnsLeft() {
        // Counts the whole tiles that fit between the current slot and the buffer's right edge.
        return (bufferWidth - offsetX()) / tileWidth;
    }

    private int rowsLeft() {
        return (bufferHeight - offsetY()) / tileHeight;
    }

    // Rendering
    public final void paint(Graphics graphics, int viewX, int viewY) {
        // The screen's top-left pixel sits at (splitX, splitY) in the ring. With scrollX 300,
        // splitX is 28 and widthA is 244: the first piece is capped at 240 and the right-hand
        // piece, width -4, is skipped. scrollX 500 gives splitX 228, a 44-pixel left piece and 196
        // pixels from buffer x 0 beside it.
        int splitX = scrollX % bufferWidth;
        int splitY = scrollY % bufferHeight;
        int widthA = bufferWidth - splitX;
        int heightB = bufferHeight - splitY;

        // Top-left copy
        drawClipped(graphics, bufferImage, splitX, splitY, widthA, heightB, 0, 0, 0);
        // Top-right copy
        drawClipped(graphics, bufferImage, 0, splitY, viewWidth - widthA, heightB, 0, widthA, 0);
        // Bottom-left copy
        drawClipped(graphics, bufferImage, splitX, 0, widthA, viewHeight - heightB, 0, 0, heightB);
        // Bottom-right copy
        drawClipped(graphics, bufferImage, 0, 0, viewWidth - widthA, viewHeight - heightB, 0, widthA, heightB);
    }

    public final void clearBuffer() {
        Painter.fillRect(bufferGraphics, 0, 0, 0, bufferWidth, bufferHeight);
    }

    public final void redrawAt(int targetX, int targetY) {
        // Draws tilesAcross × tilesDown tiles from the tile containing the target, each at its map
        // pixel position mod the buffer size, the same placement scrollTo uses.
        int startTileY = targetY / tileHeight;
        int startTileX = targetX / tileWidth;
        int endTileY = startTileY + tilesDown;
        int endTileX = startTileX + tilesAcross;

        for (int y = startTileY; y < endTileY; y++) {
            int screenY = tileHeight * y % bufferHeight;
            for (int x = startTileX; x < endTileX; x++) {
                int screenX = tileWidth * x % bufferWidth;

                drawTile(bufferGraphics, 0, y, x, screenX, screenY);
                drawTile(bufferGraphics, 1, y, x, screenX, screenY);
            }
        }

        // Snapped down to a tile edge: targetX 37 gives originX 32.
        originX = targetX / tileWidth * tileWidth;
        originY = targetY / tileHeight * tileHeight;
        scrollX = targetX;
        scrollY = targetY;
    }

    private void drawClipped(Graphics graphics, Image image, int srcX, int srcY,
                             int copyWidth, int copyHeight, int transform, int destX, int destY) {
        // Pieces with no area are skipped, and sizes are capped so no piece exceeds the 240 × 320
        // view.
        if (copyWidth <= 0 || copyHeight <= 0) return;
        if (copyWidth > viewWidth) copyWidth = viewWidth;
        if (copyHeight > viewHeight) copyHeight = viewHeight;
        Painter.drawRegion(graphics, image, srcX, srcY, copyWidth, copyHeight, 0, destX, destY);
    }

    private TileMap2() {
        tileWidth = 16;
        tileHeight = 16;
    }

    public static TileMap2 getInstance() {
        if(instance == null){
            instance = new TileMap2();
        }
        return instance;
    }

    private byte getTileData(int layer, int row, int col) {
        if (col >= 0 && row >= 0 && col < cols && row < rows) {
            switch (layer) {
                case 0:
                    // Shift binds looser than plus, so this is (row * cols + col) * 2.
                    return tiles[row * cols + col << 1];
                case 1:
                    return tiles[(row * cols + col << 1) + 1];
                default:
                    return 0;
            }
        }
        return 0;
    }

    private void drawTile(Graphics graphics, int layer, int row, int col, int screenX, int screenY) {
        // Cells outside the map are skipped, leaving whatever was already in that buffer slot.
        if (row < 0 || row >= rows || col < 0 || col >= cols) return;
        byte tileData = getTileData(layer, row, col);
        byte tileIndex = (byte) (tileData & 63); // tile ID stored in lower 6 bits

        switch (layer) {
            case 0: { // Layer A - background tiles
                if (tileIndex == 63) { // empty tile, filled black
                    graphics.setColor(0);
                    Painter.fillRect(graphics, 0, screenX, screenY, tileWidth, tileHeight);
                    return;
                }
                // Example: 8 tiles per row and index 19 take the source tile at x 48, y 32.
                int sx2 = tileIndex % tilesPerRowA * tileWidth;
                int sy2 = tileIndex / tilesPerRowA * tileHeight;
                Painter.drawRegion(graphics, tilesetA, sx2, sy2, tileWidth, tileHeight, decodeFlip(tileData), screenX, screenY);
                break;
            }
            case 1: { // Layer B - foreground overlay
                // Every caller draws layer B after layer A, so its tiles overlay the background;
                // index 63 leaves the background showing.
                if (tileIndex == 63) break;
                int sx = tileIndex % tilesPerRowB * tileWidth;
                int sy = tileIndex / tilesPerRowB * tileHeight;
                Painter.drawRegion(graphics, tilesetB, sx, sy, tileWidth, tileHeight, decodeFlip(tileData), screenX, screenY);
                break;
            }
        }
    }

    public final void load()
    {
        setup() ;
        String str = new StringBuffer().append("/m/").append(mapId).append(".hy").toString();
        try
        {
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(str));
            // Both counts are read as unsigned bytes, so a map is at most 255 tiles each way.
            cols = inputStream.readByte() & 0xff;
            rows = inputStream.readByte() & 0xff;
            tileWidth = 16 ;
            tileHeight = 16;
            pixelWidth = tileWidth * cols;
            pixelHeight = tileHeight * rows;
            tiles = new byte[(cols * rows) << 1];
            tileFlags = new byte[cols * rows];

            inputStream.readFully(tiles);
            inputStream.readFully(tileFlags);
            inputStream.close();
        }
        catch (Exception exception){}
        // Tiles per row assume 16-pixel tiles, whatever tileWidth holds.
        this.tilesPerRowA = tilesetA.getWidth() / 16;
        tilesPerRowB = tilesetB.getWidth() / 16;

    }

    // Initialization
    public final void setup() {
        // With mapId 0 the tilesets are not reloaded and keep their previous images.
        if(mapId != 0)
        {
            this.tilesetA = ImageLoader.loadImage(new StringBuffer().append("/m/").append(imageNameA).toString()) ;
            this.tilesetB = ImageLoader.loadImage(new StringBuffer().append("/m/").append(imageNameB).toString());
        }

        // Only create once
        if (bufferImage == null) {
            int edges = 2;
            this.viewWidth = 240;
            viewHeight = 320;
            // With 16-pixel tiles: (240 + 8) / 16 + 2 gives 17 columns, 272 pixels wide, and (320
            // + 8) / 16 + 2 gives 22 rows, 352 pixels high; each margin is 32 pixels.
            tilesAcross = (viewWidth + (tileWidth >> 1)) / tileWidth + edges;
            tilesDown = ((viewHeight + (tileHeight >> 1)) / tileHeight + edges);
            bufferWidth = tilesAcross * tileWidth;
            bufferHeight = tilesDown * tileHeight;
            marginX = edges * tileWidth;
            marginY = edges * tileHeight;

            // Create buffer image
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        }

        needsRedraw = true;
    }

    // ---------------------
    // Utility
    // ---------------------
    public final byte getTileAt(int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows)
            return (byte) -2;
        return tileFlags[row * cols + col];
    }

}
