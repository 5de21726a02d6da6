/*
 * Builds a RelativeLayout that inflates control_map, takes its MapView and fills the map with
 * layers for the tile source saved in Preferences. Construction runs init, which inflates the
 * layout and then calls initLayers. That step does nothing while AppBase is not ready, which
 * leaves map null; this is why addLayer, loadMap and setTheme check it. When the app is ready,
 * setupMap restores or animates the position, loadMap inserts the base layers at the bottom of the
 * layer list, and the adventure and POI layers are appended above them. The gesture callbacks and
 * the inner listeners report nothing as handled, except the adventure long press, which returns
 * true.
 */
package sollerix.lib.controls;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AdventureTouchLayer;
import sollerix.lib.maps.layers.MapTouchLayer;
import sollerix.lib.maps.layers.PoiLayer2;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.VectorMapSource;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.SqliteTileCache;
import sollerix.lib.maps.providers.StoredTileSource;
import sollerix.lib.maps.providers.TileDiskCache;
import sollerix.lib.settings.Preferences;
import sollerix.lib.theme.Themes;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import org.oscim.layers.Layer;
import org.oscim.layers.TileGridLayer;

import java.io.File;

import org.oscim.android.MapView;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

@SuppressWarnings("FieldCanBeLocal")
public class MiniMap extends RelativeLayout implements GestureListener {

    /**
     * Assigned only in setupMap. It stays null, as does what getMap returns, when initLayers
     * returned early because the app was not ready.
     */
    private org.oscim.map.Map map;

    public org.oscim.map.Map getMap() {
        return map;
    }

    private MapView mapView;

    public MapView getMapView() {
        return mapView;
    }

    /**
     * Map base layers and rendering theme
     */
    private AdventureTouchLayer rasterLayer;
    private StoredTileSource rasterTileSource;
    private TileDiskCache tileCache;
    /**
     * vectorLayer is set for every vector source, while mapFileLayer is set only when loadMap
     * finds an adc companion file for a local vector map.
     */
    private MapTouchLayer vectorLayer, mapFileLayer;
    private org.oscim.layers.tile.buildings.BuildingLayer buildingLayer;
    private org.oscim.layers.tile.vector.labeling.LabelLayer labelLayer;
    private TileGridLayer backgroundLayer;

    private MarkerSymbol locationMarker, startMarker, stopMarker;

    /**
     * Adventure markers
     */
    private AdventureLayer adventureLayer;
    private PoiLayer2 adventureMarkerLayer;

    private AdventureTapListener itemListener = new AdventureTapListener();
    private AdventureListener layerListener = new AdventureListener();

    private int maxAnimationDuration = 3000;

    public void setMaxAnimationDuration(int maxAnimationDuration) {
        this.maxAnimationDuration = maxAnimationDuration;
    }

    private final int defaultAnimationDuration = 3000;

    public MiniMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MiniMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inserts at an explicit index so that base layers stack from index 0 upward, below any layer
     * already in the list; it does nothing while map is null.
     */
    private void addLayer(int pos, Layer layer) {
        if (map == null) {
            return;
        }

        map.layers().add(pos, layer);
    }

    /**
     * Builds the layer stack for the named source: a grid background plus a touch-aware raster
     * layer for raster sources, otherwise a vector tile layer with an optional overlay, buildings,
     * labels and a theme. When map is null or the app is not ready it returns without change, and
     * the source name is not saved.
     */
    private void loadMap(String sourceName) {

        if (map == null) {
            return;
        }

        if (!AppBase.getInstance().isReady()) {
            return;
        }

        Preferences.setCurrentTileSource(sourceName);
        // Next insertion index, raised by each addLayer call; a vector source with an overlay ends
        // up with vector 0, overlay 1, buildings 2 and labels 3.
        int mappos = 0;

        MapInfo mapSource = MapSourceRegistry.getInstance().getSource(sourceName);

        // In the raster branch a TileDiskCache backs a StoredTileSource, which is attached to the
        // MapInfo so that the raster layer reads its tiles through it.
        if (mapSource.getMapType() == Shared.MapType.Raster) {
            org.oscim.renderer.MapRenderer.setBackgroundColor(0xffc1c1be);
            tileCache = new TileDiskCache();
            rasterTileSource = new StoredTileSource(tileCache, mapSource);
            rasterTileSource.setCacheSize(16384L);
            mapSource.setTileSource(rasterTileSource);

            backgroundLayer = new TileGridLayer(map, 0xffb6b6b3,
                    2.4f, 12);
            rasterLayer = new AdventureTouchLayer(map, mapSource, 4);
            // Routes gestures from the raster layer to this class's GestureListener methods.
            rasterLayer.setListener(this);

            addLayer(mappos++, backgroundLayer);
            addLayer(mappos++, rasterLayer);
        } else {
            // Switching to a vector source drops the references to the raster source and its disk
            // cache.
            if (rasterTileSource != null) {
                rasterTileSource = null;
            }

            if (tileCache != null) {
                tileCache = null;
            }

            org.oscim.renderer.MapRenderer.setBackgroundColor(0xfff3f3ef);

            // Tile source
            TileSource tileSource;

            // Handle online map
            if (mapSource.getMapType() == Shared.MapType.VectorVtm) {
                tileSource = new org.oscim.tiling.source.oscimap4.OSciMap4TileSource();
                // This local shadows the tileCache field, so the field stays null for online
                // vector maps. The SQLite cache file name is the active tag from AppConfig
                // followed by .map.
                SqliteTileCache tileCache = new SqliteTileCache(getContext(), "osm", Shared.AppConfig.getActiveTag() + ".map");
                tileCache.setCacheSize(4096L);
                tileSource.setCache(tileCache);
            }
            // Handle local map
            else {
                MapFileTileSource mapFileSource = new MapFileTileSource();
                // Labels in the map file are requested in the language of the device's default
                // locale.
                mapFileSource.setPreferredLanguage(LocaleSupport.getDefaultLocale().getLanguage());
                mapFileSource.setMapFile(mapSource.getFileName());
                tileSource = mapFileSource;

                // Handle adc file companion
                File file = VectorMapSource.getAdcFile(mapSource.getFileName());

                if (file != null) {
                    MapFileTileSource overlaySource = new MapFileTileSource();
                    overlaySource.setMapFile(file.getAbsolutePath());
                    mapFileLayer = new MapTouchLayer(map, overlaySource);
                }
            }

            vectorLayer = new MapTouchLayer(map, tileSource);
            vectorLayer.setProvider(this);
            // The building and label layers are derived from vectorLayer, so they must be created
            // after it and added above it.
            buildingLayer = new org.oscim.layers.tile.buildings.BuildingLayer(map, vectorLayer);
            labelLayer = new org.oscim.layers.tile.vector.labeling.LabelLayer(map, vectorLayer);

            addLayer(mappos++, vectorLayer);
            if (mapFileLayer != null) {
                addLayer(mappos++, mapFileLayer);
            }
            addLayer(mappos++, buildingLayer);
            addLayer(mappos++, labelLayer);

            setTheme(mapSource);
        }

        // Guard on max zoom
        org.oscim.core.MapPosition currentPos = map.getMapPosition();

        // When the current position's zoom level exceeds the source's max zoom, it is set to that maximum
        // and applied again.
        if (currentPos.zoomLevel > mapSource.getMaxZoom()) {
            currentPos.setZoomLevel(mapSource.getMaxZoom());
            map.setMapPosition(currentPos);
        }

        // Drops what was rendered through the previous layers, then forces an update so that tiles
        // are requested through the new ones.
        map.clearMap();
        map.updateMap(true);
    }

    /**
     * The order matters: markers first, then the MapView lookup, which needs the layout that init
     * has already inflated. Next, setupMap obtains map, loadMap adds the base layers, and finally
     * the adventure layers are appended on top. Returns at once if the app is not ready.
     */
    private void initLayers() {
        if (!AppBase.getInstance().isReady()) {
            return;
        }

        // startMarker and stopMarker are null when createMarker cannot build the SVG bitmap.
        locationMarker = SvgBitmap.markerSymbol(null, SvgBitmap.ViewType.Map);
        startMarker = createMarker("adventures/flag_start", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
        stopMarker = createMarker("adventures/flag_stop", MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);

        mapView = (MapView) super.findViewById(R.id.mapView);
        setupMap(mapView);
        // Passes the saved source name, so loadMap writes the same value back to Preferences.
        loadMap(Preferences.getCurrentTileSource());

        // These are added with add rather than addLayer, so they go to the end of the list, above
        // every base layer.
        adventureLayer = new AdventureLayer(map);
        map.layers().add(adventureLayer);

        adventureMarkerLayer = new PoiLayer2(mapView, layerListener);
        map.layers().add(adventureMarkerLayer);
    }

    /**
     * Create marker based upon a SVG image.
     *
     * @param resourceName  SVG image resource name
     * @param hotspotPlace  Position marker
     * @return Marker
     */
    private MarkerSymbol createMarker(String resourceName, MarkerSymbol.HotspotPlace hotspotPlace) {
        // A missing bitmap yields a null marker rather than an exception.
        org.oscim.android.canvas.AndroidBitmap bitmap = SvgBitmap.tileBitmapForType(resourceName, SvgBitmap.ViewType.Medium);
        if (bitmap == null) {
            return null;
        }

        return new MarkerSymbol(bitmap, hotspotPlace);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.control_map, this, true);
        initLayers();
    }

    /**
     * A stored position is used only when both its latitude and longitude are nonzero. Otherwise, if
     * an adventure boundary exists, map.animator().animateTo is called with it 1000 ms later. new Handler() binds to the
     * calling thread's looper, so this must run on a looper thread.
     */
    private final void setupMap(final MapView mapView) {
        // The map field is taken from the view here, and every later step in initLayers depends on
        // it.
        map = mapView.map();
        org.oscim.core.MapPosition currentMapPos = Preferences.getCurrentMapPosition();

        if ((currentMapPos.getLatitude() != 0) && (currentMapPos.getLongitude() != 0)) {
            map.setMapPosition(currentMapPos);
        } else {
            final GeoBounds bounds = Preferences.getInstance().getAdventureBoundary();

            if (bounds != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The animation itself runs for 1000 ms and fits the view to the adventure
                        // boundary.
                        map.animator().animateTo(1000L, bounds);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Loads Themes.DEFAULT, scales its text by the vector map font size from Preferences, then
     * applies it. Does nothing when map is null or the source is raster.
     */
    private void setTheme(MapInfo mapSource) {
        if (map == null) {
            return;
        }

        if (mapSource.getMapType() == Shared.MapType.Raster) {
            return;
        }

        org.oscim.theme.IRenderTheme theme = org.oscim.theme.ThemeLoader.load(Themes.DEFAULT);
        theme.scaleTextSize(Preferences.getInstance().getVectorMapFontSize());
        map.setTheme(theme, true);
    }

    /**
     * All four GestureListener callbacks return false, so MiniMap reports none of these gestures
     * as handled.
     */
    @Override
    public boolean onTap(double latitude, double longitude, org.oscim.event.MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTap(double latitude, double longitude, org.oscim.event.MotionEvent event) {
        return false;
    }

    @Override
    public boolean onLongPress(double latitude, double longitude, org.oscim.event.MotionEvent event) {
        return false;
    }

    @Override
    public boolean onPress(double latitude, double longitude, org.oscim.event.MotionEvent event) {
        return false;
    }

    /**
     * Item callbacks in which a tap returns false and a long press returns true; itemListener
     * holds an instance.
     */
    private class AdventureTapListener implements AdventureMarkerLayer2.ItemCallbacks<AdventureMarker> {
        @Override
        public boolean onTap(int index, int tapType, AdventureMarker item) {
            return false;
        }

        @Override
        public boolean onLongPress(int item, int index, AdventureMarker tappedItem) {
            return true;
        }
    }

    /**
     * Passed to PoiLayer2 in initLayers; both of its callbacks return false.
     */
    private class AdventureListener implements PoiLayer2.PoiListener<PoiItem> {
        @Override
        public boolean onItemTap(int i, PoiItem poiItem) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int i, PoiItem poiItem) {
            return false;
        }
    }
}
