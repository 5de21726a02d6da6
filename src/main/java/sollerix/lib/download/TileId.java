package sollerix.lib.download;

/**
 * One map tile by zoom level and tile column/row, as handed out by TileGrid and TileLevels.
 */
public class TileId {
    private final int zoom;
    private final int x;
    private final int y;

    public TileId(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    public int getZoom() {
        return zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
