/*
 * Renders a two-layer tile map through an off-screen buffer a few tiles larger than the 640x360
 * view, used as a wraparound ring where world pixel p lands at p modulo the buffer size. load
 * reads the map and tilesets and sizes the buffer, updateCamera keeps it current either with a
 * full redrawAt or by drawing only the tile columns and rows that scroll into range, and paint
 * copies the visible part to the screen in up to four pieces. mapId and both tileset names must be
 * set before load, and the needsRedraw flag set by load makes the next updateCamera a full redraw.
 * getCell answers per-cell code lookups from the same map file.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public byte mapId;
    /**
     * Two bytes per cell in row-major order, layer 0 then layer 1, so its length is 2 * mapWidth *
     * mapHeight.
     */
    private byte[] tileData;
    /**
     * One code per cell in row-major order, read by getCell.
     */
    private byte[] cellCodes;
    private int mapWidth;
    private int mapHeight;
    /**
     * Tiles per row of each tileset image, used to turn a tile index into source coordinates.
     */
    private int tilesPerRowA;
    private int tilesPerRowB;
    public static byte tileWidth;
    private static byte tileHeight;
    public int pixelWidth;
    public int pixelHeight;
    public String tileSetNameA;
    public String tileSetNameB;
    private Image tileSetA;
    private Image tileSetB;
    private static TileMap instance;
    /**
     * World pixel of the buffer's left and top edges, kept tile-aligned; incremental updateCamera
     * calls keep the camera between these and these plus the margin.
     */
    private int offsetX;
    private int offsetY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Buffer size in pixels; after load these are 672 by 400, that is 42 by 25 tiles.
     */
    private int bufferWidth;
    private int bufferHeight;
    private int bufferTilesX;
    private int bufferTilesY;
    private int cameraX;
    private int cameraY;
    /**
     * How far the camera may run past offsetX or offsetY before new columns or rows are drawn; 32
     * pixels each.
     */
    private int marginX;
    private int marginY;
    private Graphics bufferGraphics;
    private Image bufferImage;
    /**
     * Forces the next updateCamera to repaint the whole buffer; set at construction and by every
     * load.
     */
    private boolean needsRedraw;
    public boolean scrolling;
    /**
     * Y positions of three rows of background images that paint moves 10 pixels down per call
     * while scrolling is on.
     */
    public int bgOffsetA;
    public int bgOffsetB;
    public int bgOffsetC;
    public boolean wrapB;
    private boolean wrapC;
    private Image background;

    /**
     * With bufferImage null, the next load creates a new buffer.
     */
    public final void releaseBuffers() {
        this.tileData = null;
        this.cellCodes = null;
        if (this.background != null) {
            this.background = null;
        }
        this.tileSetA = null;
        this.tileSetB = null;
        this.bufferImage = null;
        this.bufferGraphics = null;
    }

    /**
     * Bit 7 alone gives 1, bit 6 alone 2 and both 3; for 0xC5 the flags are 3 and the tile index
     * is 5.
     */
    private static int getFlipFlags(int data) {
        if ((data & 0x80) != 0) {
            if ((data & 0x40) != 0) return 3;
            return 1;
        }
        if ((data & 0x40) != 0) return 2;
        return 0;
    }

    public final void updateCamera(int x, int y) {
        // True when |dx| / bufferWidth + |dy| / bufferHeight exceeds 1, written with products to
        // stay in integers; a jump that large gets a full redraw instead of scrolling.
        if (Math.abs(x - this.cameraX) * this.bufferHeight + Math.abs(y - this.cameraY) * this.bufferWidth > this.bufferHeight * this.bufferWidth) {
            this.needsRedraw = true;
        }
        if (this.needsRedraw) {
            this.redrawAt(x, y);
            this.needsRedraw = false;
            return;
        }
        this.cameraX = x;
        this.cameraY = y;
        if (x > this.offsetX + this.marginX) {
            while (this.cameraX > this.offsetX + this.marginX) {
                // The new column lies one buffer width right of offsetX, and its buffer slot
                // offsetX % bufferWidth is the one the leftmost column is leaving, so it is drawn
                // before offsetX moves on by 16.
                this.drawColumn((this.offsetX + this.bufferWidth) / tileWidth, this.getTileY(), this.getRowsLeft(), this.getPixelOffsetX(), this.getPixelOffsetY());
                this.offsetX += tileWidth;
            }
        } else if (x < this.offsetX) {
            // Going left, offsetX moves first so the column drawn is the one now at the left edge.
            do {
                this.offsetX -= tileWidth;
                this.drawColumn(this.getTileX(), this.getTileY(), this.getRowsLeft(), this.getPixelOffsetX(), this.getPixelOffsetY());
            } while (this.cameraX < this.offsetX);
        }
        if (y > this.offsetY + this.marginY) {
            while (this.cameraY > this.offsetY + this.marginY) {
                // Rows follow the same rule, taking their column range from the already updated
                // offsetX.
                this.drawRow(this.getTileX(), (this.offsetY + this.bufferHeight) / tileHeight, this.getColumnsLeft(), this.getPixelOffsetX(), this.getPixelOffsetY());
                this.offsetY += tileHeight;
            }
        } else if (y < this.offsetY) {
            do {
                this.offsetY -= tileHeight;
                this.drawRow(this.getTileX(), this.getTileY(), this.getColumnsLeft(), this.getPixelOffsetX(), this.getPixelOffsetY());
            } while (this.offsetY > this.cameraY);
        }
    }

    /**
     * Draws both layers of one tile column at buffer x pixelX. The first rows cells run from
     * pixelY down to the buffer bottom and the rest wrap to y 0; with offsetY 352, rows is (400 -
     * 352) / 16 = 3, so cells go at 352, 368 and 384 and the other 22 start at 0.
     */
    private void drawColumn(int tileX, int tileY, int rows, int pixelX, int pixelY) {
        for (int i = 0; i < rows; ++i) {
            this.drawCell(this.bufferGraphics, 0, tileY + i, tileX, pixelX, pixelY + i * tileHeight);
            this.drawCell(this.bufferGraphics, 1, tileY + i, tileX, pixelX, pixelY + i * tileHeight);
        }
        for (int i = rows; i < this.bufferTilesY; ++i) {
            this.drawCell(this.bufferGraphics, 0, tileY + i, tileX, pixelX, (i - rows) * tileHeight);
            this.drawCell(this.bufferGraphics, 1, tileY + i, tileX, pixelX, (i - rows) * tileHeight);
        }
    }

    /**
     * Same as drawColumn along a row: cols cells from pixelX to the buffer's right edge, the rest
     * wrapping to x 0.
     */
    private void drawRow(int tileX, int tileY, int cols, int pixelX, int pixelY) {
        for (int i = 0; i < cols; ++i) {
            this.drawCell(this.bufferGraphics, 0, tileY, tileX + i, pixelX + i * tileWidth, pixelY);
            this.drawCell(this.bufferGraphics, 1, tileY, tileX + i, pixelX + i * tileWidth, pixelY);
        }
        for (int i = cols; i < this.bufferTilesX; ++i) {
            this.drawCell(this.bufferGraphics, 0, tileY, tileX + i, (i - cols) * tileWidth, pixelY);
            this.drawCell(this.bufferGraphics, 1, tileY, tileX + i, (i - cols) * tileWidth, pixelY);
        }
    }

    private int getTileX() {
        return this.offsetX / tileWidth;
    }

    private int getTileY() {
        return this.offsetY / tileHeight;
    }

    private int getPixelOffsetX() {
        return this.offsetX % this.bufferWidth;
    }

    private int getPixelOffsetY() {
        return this.offsetY % this.bufferHeight;
    }

    private int getColumnsLeft() {
        return (this.bufferWidth - this.offsetX % this.bufferWidth) / tileWidth;
    }

    private int getRowsLeft() {
        return (this.bufferHeight - this.offsetY % this.bufferHeight) / tileHeight;
    }

    /**
     * Copies the ring buffer to the screen from origin (0, 0). With cameraX 100 the first piece is
     * buffer x 100 to 672, 572 wide, and the second is buffer x 0 to 68 drawn at screen x 572;
     * with cameraX 700, srcX is 28, width 644 is clamped to 640 and the second piece, -4 wide, is
     * skipped.
     */
    public final void paint(Graphics graphics, int x, int y) {
        int srcX = this.cameraX % this.bufferWidth;
        int srcY = this.cameraY % this.bufferHeight;
        int firstWidth = this.bufferWidth - srcX;
        int firstHeight = this.bufferHeight - srcY;
        this.drawClipped(graphics, this.bufferImage, srcX, srcY, firstWidth, firstHeight, 0, 0, 0);
        this.drawClipped(graphics, this.bufferImage, 0, srcY, this.viewWidth - firstWidth, firstHeight, 0, 0 + firstWidth, 0);
        this.drawClipped(graphics, this.bufferImage, srcX, 0, firstWidth, this.viewHeight - firstHeight, 0, 0, 0 + firstHeight);
        this.drawClipped(graphics, this.bufferImage, 0, 0, this.viewWidth - firstWidth, this.viewHeight - firstHeight, 0, 0 + firstWidth, 0 + firstHeight);
        // A row that reaches 640 is moved 320 above another row; wrapB and wrapC record each row's
        // first wrap, and C's first wrap comes at 320 rather than 640.
        if (this.scrolling && this.background != null) {
            this.bgOffsetA += 10;
            this.bgOffsetB += 10;
            this.bgOffsetC += 10;
            if (this.bgOffsetA >= 640) {
                this.bgOffsetA = this.bgOffsetB - 320;
            }
            if (!this.wrapB) {
                if (this.bgOffsetB >= 640) {
                    this.bgOffsetB = this.bgOffsetC - 320;
                    this.wrapB = true;
                }
            } else {
                if (this.bgOffsetB >= 640) {
                    this.bgOffsetB = this.bgOffsetC - 320;
                }
            }
            if (!this.wrapC) {
                if (this.bgOffsetC >= 320) {
                    this.bgOffsetC = this.bgOffsetA - 320;
                    this.wrapC = true;
                }
            } else {
                if (this.bgOffsetC >= 640) {
                    this.bgOffsetC = this.bgOffsetA - 320;
                }
            }
            graphics.setClip(0, 0, 640, 360);
            int i = 0;
            while (i < 3) {
                graphics.drawImage(this.background, i * 240, this.bgOffsetA, 0);
                graphics.drawImage(this.background, i * 240, this.bgOffsetB, 0);
                graphics.drawImage(this.background, i * 240, this.bgOffsetC, 0);
                ++i;
            }
        }
    }

    public final void clearBuffer() {
        Draw.fillRect(this.bufferGraphics, 0, 0, 0, this.bufferWidth, this.bufferHeight);
    }

    /**
     * Paints bufferTilesX by bufferTilesY tiles from the tile holding (x, y), each at its world
     * pixel modulo the buffer size so later scrolling lines up. With x 100 the first column is
     * tile 6 and offsetX becomes 96.
     */
    public final void redrawAt(int x, int y) {
        int startTileY = y / tileHeight;
        int startTileX = x / tileWidth;
        int endTileY = startTileY + this.bufferTilesY;
        int endTileX = startTileX + this.bufferTilesX;
        int row = startTileY;
        while (row < endTileY) {
            int pixelY = row * tileHeight % this.bufferHeight;
            int col = startTileX;
            while (col < endTileX) {
                int pixelX = col * tileWidth % this.bufferWidth;
                this.drawCell(this.bufferGraphics, 0, row, col, pixelX, pixelY);
                this.drawCell(this.bufferGraphics, 1, row, col, pixelX, pixelY);
                ++col;
            }
            ++row;
        }
        this.offsetX = x / tileWidth * tileWidth;
        this.offsetY = y / tileHeight * tileHeight;
        this.cameraX = x;
        this.cameraY = y;
    }

    /**
     * Draws nothing for an empty or negative size and clamps larger sizes to the view.
     */
    private void drawClipped(Graphics g, Image img, int srcX, int srcY, int width, int height, int flip, int dstX, int dstY) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width > this.viewWidth) {
            width = this.viewWidth;
        }
        if (height > this.viewHeight) {
            height = this.viewHeight;
        }
        Draw.drawTile(g, img, srcX, srcY, width, height, 0, dstX, dstY);
    }

    private TileMap() {
        this.needsRedraw = true;
        this.scrolling = false;
        this.bgOffsetA = -320;
        this.bgOffsetB = 0;
        this.bgOffsetC = 320;
        this.wrapB = false;
        tileWidth = 16;
        tileHeight = 16;
    }

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    /**
     * Cells outside the map are not drawn, so the buffer keeps what it held there. The byte pair
     * starts at (row * mapWidth + col) << 1; with mapWidth 30, row 2 and col 3 that is 126 for
     * layer 0 and 127 for layer 1.
     */
    private void drawCell(Graphics g, int layer, int row, int col, int x, int y) {
        if (row < 0 || row >= this.mapHeight) return;
        if (col < 0 || col >= this.mapWidth) return;
        // two bytes per cell, one per layer: low six bits pick the tile, top two bits flip it
        byte tileInfo;
        switch (layer) {
            case 0:
                tileInfo = this.tileData[row * this.mapWidth + col << 1];
                break;
            case 1:
                tileInfo = this.tileData[(row * this.mapWidth + col << 1) + 1];
                break;
            default:
                tileInfo = 0;
                break;
        }
        byte tileIndex = (byte)(tileInfo & 0x3F);
        switch (layer) {
            case 0: {
                // When a background is loaded it is tiled under every layer-0 cell first; index 63
                // then leaves only that, or without a background fills the cell black.
                if (this.background != null) {
                    int srcX = col * tileWidth % this.background.getWidth();
                    int srcY = row * tileHeight % this.background.getHeight();
                    Draw.drawTile(g, this.background, srcX, srcY, tileWidth, tileHeight, 0, x, y);
                }
                if (tileIndex == 63 && this.background == null) {
                    g.setColor(0);
                    Draw.fillRect(g, 0, x, y, tileWidth, tileHeight);
                    return;
                }
                if (tileIndex == 63 && this.background != null) return;
                // Source is column index % tilesPerRow and row index / tilesPerRow; with 8 per
                // row, index 13 comes from (80, 16).
                Draw.drawTile(g, this.tileSetA, tileIndex % this.tilesPerRowA * tileWidth, tileIndex / this.tilesPerRowA * tileHeight, tileWidth, tileHeight, TileMap.getFlipFlags(tileInfo), x, y);
                return;
            }
            case 1: {
                if (tileIndex == 63) return;
                Draw.drawTile(g, this.tileSetB, tileIndex % this.tilesPerRowB * tileWidth, tileIndex / this.tilesPerRowB * tileHeight, tileWidth, tileHeight, TileMap.getFlipFlags(tileInfo), x, y);
                return;
            }
        }
    }

    public final void load() {
        // Only tileset "28m" brings a background image; any other name clears it.
        if (this.tileSetNameA.equals("28m")) {
            this.background = Assets.loadImage("/m/0");
        } else {
            this.background = null;
        }
        this.tileSetA = Assets.loadImage("/m/" + this.tileSetNameA);
        this.tileSetB = Assets.loadImage("/m/" + this.tileSetNameB);
        if (this.bufferImage == null) {
            this.viewWidth = 640;
            this.viewHeight = 360;
            // Sizes are computed once while bufferImage is null: (640 + 8) / 16 + 2 = 42 tiles
            // across and (360 + 8) / 16 + 2 = 25 down.
            this.bufferTilesX = (this.viewWidth + (tileWidth >> 1)) / tileWidth + 2;
            this.bufferTilesY = (this.viewHeight + (tileHeight >> 1)) / tileHeight + 2;
            this.bufferWidth = this.bufferTilesX * tileWidth;
            this.bufferHeight = this.bufferTilesY * tileHeight;
            this.marginX = 2 * tileWidth;
            this.marginY = 2 * tileHeight;
            this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.bufferGraphics = this.bufferImage.getGraphics();
        }
        this.needsRedraw = true;
        String mapPath = "/m/" + this.mapId + ".hy";
        try {
            // Map file layout: width byte, height byte (each 0 to 255), 2 * w * h tile bytes, then
            // w * h cell codes. Any exception is swallowed, keeping whatever fields were already
            // set.
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(mapPath));
            this.mapWidth = dis.readByte() & 0xFF;
            this.mapHeight = dis.readByte() & 0xFF;
            tileWidth = 16;
            tileHeight = 16;
            this.pixelWidth = tileWidth * this.mapWidth;
            this.pixelHeight = tileHeight * this.mapHeight;
            this.tileData = new byte[(this.mapWidth * this.mapHeight << 1)];
            this.cellCodes = new byte[this.mapWidth * this.mapHeight];
            dis.readFully(this.tileData);
            dis.readFully(this.cellCodes);
            dis.close();
        }
        catch (Exception ex) {
        }
        // Divides by the tile width to count tiles per tileset row.
        this.tilesPerRowA = this.tileSetA.getWidth() / tileWidth;
        this.tilesPerRowB = this.tileSetB.getWidth() / tileWidth;
    }

    /**
     * Returns -2 for any coordinate outside the map, otherwise the code of the cell at column x,
     * row y.
     */
    public final byte getCell(int x, int y) {
        if (x < 0 || y < 0) {
            return -2;
        }
        if (x >= this.mapWidth || y >= this.mapHeight) {
            return -2;
        }
        return this.cellCodes[this.mapWidth * y + x];
    }
}
