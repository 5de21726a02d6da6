/*
 * Holds the tiles of one zoom level and hands them out one at a time through a forward-only
 * cursor. The bounding-box constructor fills the list with every tile in the rectangle the box
 * covers. The other constructor starts empty and relies on addTile.
 */
package sollerix.lib.download;

import sollerix.lib.gps.simplify.GeoMath;

import java.util.ArrayList;

public class TileGrid {
    private int zoom;
    private ArrayList<TileId> tiles;
    private int minTileX;
    private int minTileY;
    private int maxTileX;
    private int maxTileY;
    private double minLatitude;
    private double maxLatitude;
    private double minLongitude;
    private double maxLongitude;
    private int cursor = -1;

    public TileGrid(int zoom) {

        this.zoom = zoom;
        tiles = new ArrayList<>();
    }

    public TileGrid(int zoom, double minLaltitude, double minLongitude, double maxLatitude, double maxLongitude) {

        this.zoom = zoom;
        this.minLatitude = minLaltitude;
        this.maxLatitude = maxLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
        // Casting truncates the fractional tile coordinates. normalizeBounds then swaps any pair
        // whose min end maps to the larger tile number, for example Y 12..10 becomes 10..12.
        minTileX = (int)GeoMath.lonToTileX(zoom, minLongitude);
        minTileY = (int)GeoMath.latToTileY(zoom, minLaltitude);
        maxTileX = (int)GeoMath.lonToTileX(zoom, maxLongitude);
        maxTileY = (int)GeoMath.latToTileY(zoom, maxLatitude);
        normalizeBounds();
        tiles = new ArrayList<>();
        // Both ranges are inclusive and filled column by column. For example, x 3..4 and y 10..12
        // give 2 × 3 = 6 tiles.
        for (int i=minTileX; i<maxTileX+1; i++)
            for (int j=minTileY; j<maxTileY+1; j++)
                tiles.add(new TileId(zoom, i, j));
    }

    private void normalizeBounds() {

        int minX = minTileX, maxX = maxTileX;
        if (minX > maxX) {
            int t = minX;
            minX = maxX;
            maxX = t;
        }
        minTileX = minX;
        maxTileX = maxX;

        int minY = minTileY, maxY = maxTileY;
        if (minY > maxY) {
            int t = minY;
            minY = maxY;
            maxY = t;
        }
        minTileY = minY;
        maxTileY = maxY;
    }

    /**
     * Duplicates are found by a linear scan that compares only x and y, since every tile shares
     * this grid's zoom.
     */
    public void addTile(int x, int y) {
        for (TileId t: tiles) {
            if (t.getX() == x && t.getY() == y)
                return;
        }
        tiles.add(new TileId(zoom, x, y));
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * The cursor starts at -1, so the first call returns index 0. Once past the end it returns
     * null, and it has no reset.
     */
    public TileId next() {
        cursor++;
        if (cursor < tiles.size())
            return tiles.get(cursor);
        else
            return null;
    }

    public int getTileCount() {
        return tiles.size();
    }
}
