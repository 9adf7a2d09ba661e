import javax.microedition.lcdui.Graphics;

/**
 * The four tile layers of a level. Layer 0 holds the collision codes; layers 1 to 3 are drawn.
 * layers[l] = {originX, originY, widthCells, heightCells, 0, 0}, the origin being the pixel of the
 * layer shown at the viewport's top-left corner.
 */
public final class TileMap {
    public static int[][] layers = new int[4][6];
    private static final byte[][] cells = new byte[4][];
    private static final byte[][] cellFlags = new byte[4][];
    private static final Sprite[] tileSets = new Sprite[4];
    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;

    /** The tile of cell (cx, cy), 0..254, or 255 for an empty cell, a cell outside the map or no data. */
    public static int getTile(int layer, int cx, int cy) {
        int[] size = layers[layer];
        if (cells[layer] == null || cx < 0 || cy < 0 || cx >= size[2] || cy >= size[3]) {
            return 255;
        }
        return cells[layer][cy * size[2] + cx] & 0xff;
    }

    /** The flags of cell (cx, cy): bit0 mirror X, bit1 mirror Y; 0 outside the map or without flags. */
    public static int getTileFlags(int layer, int cx, int cy) {
        int[] size = layers[layer];
        if (cellFlags[layer] == null || cx < 0 || cy < 0 || cx >= size[2] || cy >= size[3]) {
            return 0;
        }
        return cellFlags[layer][cy * size[2] + cx] & 0xff;
    }

    public static void setViewport(int w, int h, int tw, int th) {
        viewWidth = w;
        viewHeight = h;
        tileWidth = tw;
        tileHeight = th;
    }

    /**
     * Takes a layer from its resources: header holds u16 width, u16 height in cells, cellTiles the
     * tile of each cell row by row, flags the flags of each cell or null. tiles is the tile set drawn
     * for this layer.
     */
    public static void loadLayer(int layer, byte[] cellTiles, byte[] header, byte[] flags, Sprite tiles, int mode, int p16, int p0, int p0b) {
        int[] size = layers[layer];
        size[2] = (header[0] & 0xff) << 8 | header[1] & 0xff;
        size[3] = (header[2] & 0xff) << 8 | header[3] & 0xff;
        size[4] = 0;
        size[5] = 0;
        cells[layer] = cellTiles;
        cellFlags[layer] = flags;
        tileSets[layer] = tiles;
    }

    public static void setLayerOffset(int layer, int x, int y) {
        layers[layer][0] = x;
        layers[layer][1] = y;
    }

    /**
     * Draws the cells of the layer that fall in the viewport, with the viewport's top-left corner
     * at screen (x, y). Flips follow the tile set's draw mode as in GameEngine.drawTile.
     */
    public static void drawLayer(Graphics g, int x, int y, int layer) {
        Sprite tiles = tileSets[layer];
        if (tiles == null) {
            return;
        }
        int originX = layers[layer][0];
        int originY = layers[layer][1];
        boolean transformed = tiles.getDrawMode() == 0;
        for (int cy = originY / tileHeight; cy <= (originY + viewHeight - 1) / tileHeight; cy++) {
            for (int cx = originX / tileWidth; cx <= (originX + viewWidth - 1) / tileWidth; cx++) {
                int tile = getTile(layer, cx, cy);
                if (tile == 255) {
                    continue;
                }
                int flags = getTileFlags(layer, cx, cy);
                int px = x + cx * tileWidth - originX;
                int py = y + cy * tileHeight - originY;
                if (transformed) {
                    tiles.drawFrameTransformed(g, tile, px, py, flags);
                } else {
                    if ((flags & 1) != 0) {
                        px += tileWidth;
                    }
                    if ((flags & 2) != 0) {
                        py += tileHeight;
                    }
                    tiles.drawFrame(g, tile, px, py, flags);
                }
            }
        }
    }

    /** Frees the layer's data and zeroes its size; layers[layer] itself stays. */
    public static void clearLayer(int layer, boolean free) {
        cells[layer] = null;
        cellFlags[layer] = null;
        tileSets[layer] = null;
        layers[layer][2] = 0;
        layers[layer][3] = 0;
    }
}
