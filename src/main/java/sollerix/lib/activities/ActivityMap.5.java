package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.LqtWorksControl;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.menu.InfoPanel;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.exchange.ImportProgressDialog;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.AdventureSite;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.MapDataLayer;
import sollerix.lib.maps.layers.PathLayer;
import sollerix.lib.maps.layers.RasterMapLayer;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.VectorTileLayer;
import sollerix.lib.maps.map.CurrentMap;
import sollerix.lib.maps.map.MapFileManager;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.info.ExtendedMapInfo;
import sollerix.lib.maps.map.info.MapSettings;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.maps.providers.FileTileProvider;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.RasterTileSource;
import sollerix.lib.maps.providers.TileLoader;
import sollerix.lib.maps.providers.TileProviders;
import sollerix.lib.maps.providers.VtmTileProvider;
import sollerix.lib.messages.MessageItem;
import sollerix.lib.messages.MessageList;
import sollerix.lib.search.FavoriteLayer;
import sollerix.lib.search.SearchMarkerLayer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.LocaleSupport;
import sollerix.lib.utils.TimeReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityMap extends FragmentActivity implements
        TrackerListener,
        GestureListener,
        AdventurePlayer.PlaybackListener,
        org.oscim.map.c.d,
        AdventureDownloader.AdventureListener,
        Tracker.TrackingListener,
        DownloadDialog.Callback,
        PointEditDialog.PointEditListener,
        TimeReceiver.TimeListener,
        ResourceStack.Resource,
        org.oscim.map.c.e,
        ProjectPickerDialog.PickerListener,
        ProjectDialog.ProjectCreatedListener,
        AdventureGraph.TouchListener,
        AvailableUpdatesButton.Host,
        TrackRecorder.RecorderListener,
        LocationShareHelper.ShareHost,
        TrackDialog.TrackDialogListener {

    /**
     * The static helpers below use this reference and do nothing when it is null.
     */
    public static ActivityMap instance;

    private MapSettings mapSettings;
    private boolean simulationActive;
    private org.oscim.map.c map;                 // The used map
    private org.oscim.layers.tile.vector.labeling.b_2 labelLayer;
    private org.oscim.layers.tile.vector.labeling.b_2 secondaryLabelLayer;
    private RasterMapLayer rasterLayer;
    private org.oscim.layers.tile.vector.labeling.b_2 overlayLabelLayer;
    private RasterTileSource rasterTileSource;
    private org.oscim.layers.tile.buildings.a_2 buildingLayer;
    private TileLoader tileLoader;
    private VectorTileLayer vectorLayer;
    private VectorTileLayer secondaryVectorLayer;
    private VectorTileLayer overlayVectorLayer;
    private org.oscim.layers.tile.i.a_2 rasterOverlayLayer;
    private RelativeLayout activePanel;
    private MapDataLayer mapDataLayer;
    private MapDataLayer secondaryDataLayer;
    private InfoPanel actionMenu;                   // Action menu on top right
    private boolean messagesSeen;
    private long lastMessageTime;
    private long lastPhotoTime;
    private Rect visibleRect;
    private StateButton photoButton;
    private b.b.a.g gridLayer;
    private StateButton poiButton;
    private PathWorksControl pathWorksControl;
    private StateButton poiImageView;
    private LqtWorksControl lqtWorksControl;
    private Poi selectedPoi;
    private AvailableAdventuresButton availableAdventuresButton;
    private PathLayer pathLayer;
    private Tracker tracker;
    private AdventurePhoto currentPhoto;
    private MessageList messages;
    private RelativeLayout bottomPanel2;
    private StatusGpsInfo gpsInfo;
    private StatusStatistics statistics;
    private Thread workerThread;
    private TextView distanceText;
    private SignLayer adventureHelper;
    private SiteLayer trackLayer;
    private AdventureMarkerLayer adventureMarkers;
    private AdventureLayer adventureLayer;
    private AppVariant appVariant;
    private long adventureId;
    private Adventure currentAdventure;
    private boolean adventureActive;
    private MapMode mode;
    private Shared.StatisticsType statisticsType;      // Type of statistics shown
    private boolean lockedToTrack;
    // Timer to hide the controls
    private final Handler hideHandler;
    private final Runnable hideRunnable;
    private TrackingDirections.TrackingTypeEnum navigationType; // Type of showing next sign post (Arrow, icons etc.)
    private final Handler photoHandler;
    private final Runnable hidePhotoRunnable;
    private final Handler poiHandler;
    private final Runnable hidePoiRunnable;

    /**
     * Holds the adventure, index and path type that belong together in one request.
     */
    private static class PathRequest {
        Adventure adventure;
        int index;
        PathWorks.PathType pathType;

        PathRequest(Adventure adventure, int index, PathWorks.PathType pathType) {
            this.adventure = adventure;
            this.index = index;
            this.pathType = pathType;
        }
    }

    private class AdventureMarkerListener implements AdventureMarkerLayer.OnItemGestureListener<AdventureMarker> {
        /**
         * Long presses are not consumed. A single tap selects the marker's adventure and consumes
         * the event.
         */
        @Override
        public boolean onItemLongPress(int index, AdventureMarker marker) {
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(int index, AdventureMarker marker) {
            ActivityMap.this.selectAdventure(marker.getAdventure());
            return true;
        }
    }

    private enum MapMode {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }

    private void loadMap(String mapName) {
        // Before the app is initialized this returns without touching the current layers or the
        // saved map name.
        if (!AppBase.getInstance().isReady()) {
            return;
        }
        // Old layers are released before CurrentMap and the tile providers switch to the new
        // settings, so nothing built for the previous map survives into the new one.
        releaseMapLayers();
        CurrentMap.set(mapSettings = MapSourceRegistry.getInstance().get(mapName));
        TileProviders.configure(mapSettings.getProviderConfig());
        Preferences.setMapName(mapName);
        initMapLayers();
        updateMapControls();
        if (mapSettings.getMapType() == Shared.MapType.Raster) {
            org.oscim.renderer.h.k(-4079170);
            TileLoader loader = tileLoader = new TileLoader();
            (rasterTileSource = new RasterTileSource(loader, mapSettings)).setCacheSize(16384L);
            mapSettings.setTileSource(rasterTileSource);
            gridLayer = new b.b.a.g(map, -4802893, 2.4F, 12);
            (rasterLayer = new RasterMapLayer(map, mapSettings, 4)).setListener(this);
            // The grid takes index 0 and the raster layer index 1, so both sit before any layers
            // added later and the grid stays beneath the raster tiles.
            insertLayer(0, gridLayer);
            insertLayer(1, rasterLayer);
        }
        else {
            org.oscim.tiling.source.mapfile.e secondarySource = null;
            if (rasterTileSource != null) {
                rasterTileSource = null;
            }
            if (tileLoader != null) {
                tileLoader = null;
            }
            org.oscim.renderer.h.k(-789521);
            if (mapSettings.getMapType() == Shared.MapType.VectorVtm) {
                // The VTM tile file is named from Shared.AppConfig.getDefaultMap(), not from the
                // mapName argument, so every VTM map setting reads the same file.
                org.oscim.tiling.f tileSource = new org.oscim.tiling.g.g.a_2();
                VtmTileProvider provider = new VtmTileProvider(this, "osm",
                        Shared.AppConfig.getDefaultMap() + ".map");
                provider.setCacheSize(16384L);
                tileSource.h(provider);
                (vectorLayer = new VectorTileLayer(map, tileSource)).setTileListener(this);
                buildingLayer = new org.oscim.layers.tile.buildings.a_2(map, vectorLayer);
                labelLayer = new org.oscim.layers.tile.vector.labeling.b_2(map, vectorLayer);
                addLayer(vectorLayer);
                addLayer(buildingLayer);
                addLayer(labelLayer);
            }
            else {
                String mapPath = mapSettings.getFilePath();
                org.oscim.tiling.source.mapfile.e mapSource = mapSettings.createTileSource();
                mapSource.m(LocaleSupport.getDefaultLocale().getLanguage());
                mapSource.l(mapPath);
                mapSource.g();
                org.oscim.tiling.source.mapfile.f mapInfo = mapSource.k();
                File secondaryFile;
                // A secondary map is used only when the map info is an ExtendedMapInfo with
                // hasSecondaryMap set. Any other info type means no secondary map, even if the
                // file exists.
                if (mapInfo instanceof ExtendedMapInfo && ((ExtendedMapInfo) mapInfo).hasSecondaryMap) {
                    secondaryFile = MapFileManager.getSecondaryMapFile(mapPath);
                }
                else {
                    secondaryFile = null;
                }
                if (secondaryFile != null) {
                    // The secondary source gets the same locale language as the main source, so
                    // labels from both maps match.
                    secondarySource = mapSettings.createTileSource();
                    secondarySource.m(LocaleSupport.getDefaultLocale().getLanguage());
                    secondarySource.l(secondaryFile.getAbsolutePath());
                    secondarySource.g();
                }
                File overlayFile = MapFileManager.getOverlayMapFile(mapPath);
                if (overlayFile != null) {
                    // The overlay source is built directly rather than through
                    // mapSettings.createTileSource().
                    org.oscim.tiling.source.mapfile.e overlaySource = new org.oscim.tiling.source.mapfile.e();
                    overlaySource.l(overlayFile.getAbsolutePath());
                    overlayVectorLayer = new VectorTileLayer(map, overlaySource);
                    overlayLabelLayer = new org.oscim.layers.tile.vector.labeling.b_2(map, overlayVectorLayer);
                }
                File rasterFile = MapFileManager.getRasterOverlayFile(mapSettings.getFilePath());
                if (rasterFile != null) {
                    org.oscim.tiling.f rasterSource = new org.oscim.tiling.g.g.a_2();
                    FileTileProvider fileProvider = new FileTileProvider(rasterFile);
                    fileProvider.setCacheSize(4096L);
                    rasterSource.h(fileProvider);
                    rasterOverlayLayer = new org.oscim.layers.tile.i.a_2(map, rasterSource);
                }
                if (secondarySource != null) {
                    // The secondary vector layer is added ahead of vectorLayer, so it sits beneath
                    // the main map. Its data and label layers are added further down the order.
                    addLayer(secondaryVectorLayer = new VectorTileLayer(map, secondarySource));
                    secondaryDataLayer = new MapDataLayer(map, secondarySource);
                    secondaryLabelLayer = new org.oscim.layers.tile.vector.labeling.b_2(map, secondaryVectorLayer);
                }
                (vectorLayer = new VectorTileLayer(map, mapSource)).setTileListener(this);
                mapDataLayer = new MapDataLayer(map, mapSource);
                buildingLayer = new org.oscim.layers.tile.buildings.a_2(map, vectorLayer);
                labelLayer = new org.oscim.layers.tile.vector.labeling.b_2(map, vectorLayer);
                // Layer order: base map, overlays, data, labels, buildings, main labels
                addLayer(vectorLayer);
                if (overlayVectorLayer != null) {
                    addLayer(overlayVectorLayer);
                }
                if (rasterOverlayLayer != null) {
                    addLayer(rasterOverlayLayer);
                }
                addLayer(mapDataLayer);
                if (secondaryDataLayer != null) {
                    addLayer(secondaryDataLayer);
                }
                if (overlayLabelLayer != null) {
                    addLayer(overlayLabelLayer);
                }
                if (secondaryLabelLayer != null) {
                    addLayer(secondaryLabelLayer);
                }
                addLayer(buildingLayer);
                addLayer(labelLayer);
                org.oscim.core.e startPosition = map.l();
                // No position yet: show the whole map
                if (startPosition.d() == 0.0 || startPosition.e() == 0.0) {
                    animateToBounds(1000L, new GeoBounds(mapSource.k().a));
                }
            }
            loadMapTheme();
        }
        org.oscim.core.e position = map.l();
        // Limit to the zoom level supported by the map
        if (position.g > mapSettings.getMaxZoom()) {
            position.p(mapSettings.getMaxZoom());
            map.w(position);
        }
        map.f();
        map.y(true);
        onMapLoaded();
    }

    private void restartHideTimer() {
        hideHandler.removeCallbacks(hideRunnable);
        // Removing the pending hide first means each call pushes the hide to 5 seconds from now
        // instead of stacking runnables.
        hideHandler.postDelayed(hideRunnable, 5000L);
    }

    private void clearTrack() {
        if (trackLayer == null) {
            return;
        }
        // The track layer is kept and reloaded, not removed. When there is no layer this does
        // nothing.
        trackLayer.reloadSites();
    }

    private void updateVisibleRect() {
        visibleRect = getMapRect();
    }

    public static void reloadActiveMap() {
        if (instance == null) {
            return;
        }
        instance.reloadMap();
    }

    private void hideAdventurePhoto() {
        photoButton.setVisibility(View.GONE);
    }

    public static void refreshActivePathLayer() {
        if (instance == null) {
            return;
        }
        instance.refreshPathLayer();
    }

    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets the private sHasPermanentMenuKey field by reflection. If the field cannot be
            // read or set, the exception is ignored and the setting stays as it was.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ex) {}
    }

    private void reloadMap() {
        // The map name is read on the calling thread and loadMap is posted to the UI thread. A
        // null name means nothing to load.
        final String mapName = new MapFileManager(this).getMapToLoad();
        if (mapName == null) {
            return;
        }
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.loadMap(mapName);
            }
        });
    }

    private void hidePoiPhotos() {
        poiButton.setVisibility(View.GONE);
        poiImageView.setVisibility(View.GONE);
    }

    private void refreshPathLayer() {
        if (pathLayer == null) {
            return;
        }
        pathLayer.refresh();
    }

    private void showWorksControls(boolean visible, PathWorks.PathType type) {
        if (pathWorksControl != null) {
            pathWorksControl.reset();
            if (visible) {
                // Both shows both controls. Each control is reset whether it ends up visible or
                // not, and a null control is skipped.
                boolean showPath = type == PathWorks.PathType.Normal || type == PathWorks.PathType.Both;
                pathWorksControl.setVisibility(showPath ? View.VISIBLE : View.GONE);
            }
            else {
                pathWorksControl.setVisibility(View.GONE);
            }
        }
        if (lqtWorksControl != null) {
            lqtWorksControl.reset();
            if (visible) {
                boolean showLqt = type == PathWorks.PathType.Lqt || type == PathWorks.PathType.Both;
                lqtWorksControl.setVisibility(showLqt ? View.VISIBLE : View.GONE);
            }
            else {
                lqtWorksControl.setVisibility(View.GONE);
            }
        }
    }

    private boolean showNearFavorites() {
        Intent intent = new Intent(this, ActivityFavorites.class);
        intent.putExtra("is_near", true);
        super.startActivity(intent);
        return true;
    }

    private void checkAdventures(boolean locationOnly) {
        // Any false result clears the list, whether nothing was found or the search was skipped
        // (adventure chosen, no tracker, recording, no position, no boundary).
        if (!findNearbyAdventures(locationOnly, null)) {
            clearAvailableAdventures();
        }
    }

    private void hideAdventureLayers() {
        // Markers are removed as well as disabled, so re-enabling the layer shows no stale
        // markers.
        adventureLayer.setEnabled(false);
        adventureMarkers.removeAllItems();
        adventureMarkers.setEnabled(false);
    }

    /**
     * Returns false only when no activity exists. True does not mean the message was shown:
     * queueFcmMessage still drops it when push is off or the content is not displayable.
     */
    public static boolean onFcmMessage(FcmMessage fcmMessage) {
        if (instance == null) {
            return false;
        }
        instance.queueFcmMessage(fcmMessage);
        return true;
    }

    // Switch to search mode
    private void setSearchMode(boolean searching) {
        BalloonOverlay.hideAll();
        boolean adventureTrack = false;
        // Only the layers above the first b.b.a.e layer are switched
        for (b.b.a.d layer : map.s()) {
            if (!adventureTrack) {
                if (layer instanceof b.b.a.e) {
                    adventureTrack = true;
                }
            }
            else if (layer instanceof SearchMarkerLayer) {
                layer.setEnabled(searching);
                if (!searching) {
                    ((SearchMarkerLayer) layer).reload();
                }
            }
            else if (layer instanceof FavoriteLayer) {
                layer.setEnabled(searching);
                if (!searching) {
                    ((FavoriteLayer) layer).reset();
                }
            }
            else {
                layer.setEnabled(!searching);
            }
        }
        setViewVisible(R.id.frameControlsBottom, !searching);
        setViewVisible(R.id.frameControlsTop, !searching);
        setViewVisible(R.id.stopSearch, searching);
    }

    private void openCurrentPhoto() {
        resetControls();
        // While recording, the photo is resolved against the tracker's adventure rather than
        // currentAdventure.
        showPhoto(tracker != null && tracker.isRecording() ? tracker.getAdventure() : currentAdventure, currentPhoto);
    }

    private boolean findNearbyAdventures(boolean locationOnly, TrackPoint location) {
        // The start-on-UI flag is cleared before every search, including searches that return
        // early.
        setAdventureStartOnUi(false);
        return searchNearbyAdventures(locationOnly, location);
    }

    private void leaveAdventureMode() {
        if (simulationActive) {
            stopSimulation();
        }
        if (!adventureActive && !simulationActive) {
            // Track mode is kept when leaving adventure mode. The adventure and controls are reset
            // only from the other modes.
            if (mode == MapMode.Track) {
                return;
            }
            setMode(MapMode.None);
            setCurrentAdventure(null);
            refreshControls();
        }
    }

    private void queueFcmMessage(FcmMessage message) {
        if (!Shared.AppConfig.isFcmMessaging()) {
            return;
        }
        if (message != null && message.getContent().isDisplayable()) {
            // Stored in whole seconds, for example 12,345 ms becomes 12.
            lastMessageTime = Calendar.getInstance().getTimeInMillis() / 1000L;
            messagesSeen = false;
            final MessageItem item = new MessageItem(message);
            messages.add(item);
            // The message is added to the list on the calling thread, but it is shown on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.showMessage(item);
                }
            });
        }
    }

    private void enableShareLocation() {
        int shareItem = R.id.action_share_location;
        // The menu is refreshed only when the item actually changes from unchecked to checked.
        if (actionMenu.isChecked(shareItem)) {
            return;
        }
        actionMenu.setChecked(shareItem, true);
        actionMenu.refresh();
    }

    private void showPreview(Adventure adventure, AdventurePhoto photo, Poi poi) {
        // Without an adventure a photo cannot be loaded, because adventure.getPhoto needs it, so
        // only the poi can still be previewed.
        if (adventure == null) {
            photo = null;
        }
        if ((photo == null) && (poi == null)) {
            return;
        }
        boolean samePhoto = photo != null && currentPhoto != null
                && currentPhoto.getAddress().equals(photo.getAddress());
        // When a poi is given, the poi id comparison replaces the photo comparison entirely.
        if (poi != null) {
            samePhoto = selectedPoi != null
                    && selectedPoi.getId() == poi.getId();
        }
        // A photo wins over a poi when both are present, and the poi views are hidden.
        if (photo != null) {
            hidePoiPhotos();
            // For the same photo the image is not reloaded. Only the 2 second hide timer restarts.
            if (!samePhoto) {
                BitmapDrawable drawable = adventure.getPhoto(photo, false);
                photoButton.setImageDrawable(drawable);
                photoButton.setVisibility(View.VISIBLE);
            }
            // Hide the photo after 2 seconds
            photoHandler.removeCallbacks(hidePhotoRunnable);
            photoHandler.postDelayed(hidePhotoRunnable, 2000L);
            currentPhoto = photo;
        }
        else {
            hideAdventurePhoto();
            if (!samePhoto) {
                BitmapDrawable drawable = poi.getPhotoBitmap();
                ImageView hiddenView;
                // With no bitmap, the poi's resource image goes into poiButton. Exactly one of the
                // two poi views stays visible.
                if (drawable == null) {
                    Drawable bitmap = super.getResources().getDrawable(poi.getImage());
                    poiButton.setImageDrawable(bitmap);
                    poiButton.setVisibility(View.VISIBLE);
                    hiddenView = poiImageView;
                }
                else {
                    poiImageView.setImageDrawable(drawable);
                    poiImageView.setVisibility(View.VISIBLE);
                    hiddenView = poiButton;
                }
                hiddenView.setVisibility(View.GONE);
            }
            // Removing the pending hide first keeps a single timer, so repeated previews extend it
            // to 2 seconds from the latest call.
            poiHandler.removeCallbacks(hidePoiRunnable);
            poiHandler.postDelayed(hidePoiRunnable, 2000L);
            selectedPoi = poi;
        }
    }

    private void setAdventures(ArrayList<Adventure> adventures) {
        availableAdventuresButton.setAdventures(adventures);
    }

    private void importData(String fileName) {
        Intent intent = new Intent();
        // The file is passed as a URI from FileUtils, and the import result is forwarded to
        // applyDownload.
        intent.setData(FileUtils.getFileUri(this, new File(fileName)));
        ImportProgressDialog downloadFragment = new ImportProgressDialog();
        downloadFragment.setImport(intent, new ImportProgressDialog.ImportResultListener() {
            @Override
            public void onResult(boolean result, GeoBounds bounds) {
                ActivityMap.this.applyDownload(result, bounds);
            }
        });
        downloadFragment.show(super.getFragmentManager(), "IMPORTDATA");
    }

    private boolean setStatisticsType(Shared.StatisticsType value) {
        this.statisticsType = value;
        Preferences.getInstance().setStatisticsType(value);
        // All three panels are hidden first, then at most one is shown. A value other than TypeA,
        // TypeB or TypeC leaves all three hidden.
        bottomPanel2.setVisibility(View.INVISIBLE);
        gpsInfo.setVisibility(View.INVISIBLE);
        statistics.setVisibility(View.INVISIBLE);
        if (value == Shared.StatisticsType.TypeA) {
            bottomPanel2.setVisibility(View.VISIBLE);
        }
        else if (value == Shared.StatisticsType.TypeB) {
            gpsInfo.setVisibility(View.VISIBLE);
        }
        else if (value == Shared.StatisticsType.TypeC) {
            statistics.setVisibility(View.VISIBLE);
        }
        // Always returns true.
        return true;
    }

    private void openSelectedPoi() {
        resetControls();
        // resetControls runs even when no poi is selected.
        if (selectedPoi == null) {
            return;
        }
        AdventureSite site = new AdventureSite(selectedPoi.getLatitude(),
                selectedPoi.getLongitude(),
                selectedPoi.getTnId());
        if (site.isLinked()) {
            Intent intent = new Intent(this, ActivityLinkPoi.class);
            intent.putExtra("poi_id", site.getPoiId());
            intent.putExtra("args_lat", site.getLatitude());
            intent.putExtra("args_lng", site.getLongitude());
            intent.putExtra("args_hide_menu", true);
            super.startActivity(intent);
        }
        else {
            MapPoiDialog dialog = new MapPoiDialog();
            dialog.setPoi(selectedPoi.getImage(), selectedPoi.getName());
            dialog.I1(super.m1(), "MapPoi");
        }
    }

    private boolean searchNearbyAdventures(boolean locationOnly, TrackPoint point) {
        // A non-zero adventureId means an adventure is already chosen, so no search is run.
        if (adventureId != 0L) {
            return false;
        }
        // No adventure if tracker off
        if (tracker == null) {
            return false;
        }
        // No adventure if recording
        if (tracker.isRecording()) {
            return false;
        }
        // Get current position
        if (point == null) {
            point = tracker.getLastPoint();
        }
        if (point == null) {
            return false;
        }
        // Check if inside the adventure bounding box
        org.oscim.core.a_2 boundary = Preferences.getInstance().getAdventureBoundary();
        if (boundary == null) {
            return false;
        }
        // The overall boundary check comes first, which avoids loading info for every adventure
        // when the point is far from all of them.
        if (!boundary.b(250).a(point.toGeoPoint())) {
            return false;
        }
        ArrayList<Adventure> adventures = new AdventureList(false);
        final ArrayList<Adventure> nearby = new ArrayList<Adventure>();
        for (Adventure adventure : adventures) {
            org.oscim.core.a_2 adventureBounds = adventure.getBoundary();
            if (adventureBounds != null && adventureBounds.b(250).a(point.toGeoPoint())) {
                // Info is loaded only for adventures whose own boundary check passes.
                adventure.loadInfo(false);
                // isNear returns -1 or less when the point is not near enough.
                if (adventure.isNear(point, 250.0, Adventure.NearType.Search) > -1) {
                    nearby.add(adventure);
                }
            }
        }
        if (nearby.size() == 0) {
            return false;
        }
        // nearby is not changed after this point, so handing it to the UI thread is consistent.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityMap.this.setAdventures(nearby);
                }
                catch (Exception ex) {}
            }
        });
        workerThread = null;
        return true;
    }

    private void scheduleTrackUpdate(long time) {
        playAlerts(time, true, true, false);
    }

    private void scheduleHelperStart() {
        if (adventureHelper != null) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. After 250 ms the reload is still forced onto the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityMap.this.adventureHelper.reload();
                        }
                    });
                }
            }, 250L);
        }
    }

    private boolean setSearchEnabled(boolean searching) {
        lockedToTrack = searching;
        boolean recording = tracker != null && tracker.isRecording();
        if (recording) {
            // The panel changes only while recording, but lockedToTrack is updated either way.
            activePanel.setVisibility(searching ? View.VISIBLE : View.GONE);
        }
        refreshAdventureInfo();
        return true;
    }

    private void handleBoundaryCommand(Bundle extras) {
        GeoBounds bounds = GeoBounds.parse(extras.getString("BOUNDARY_COMMAND", ""));
        // A null or invalid bounds result is ignored and the map view stays where it is.
        if (bounds != null && bounds.isValid()) {
            map.d().l(bounds);
        }
    }

    private void updateTrackingType(long journeyDistance, TrackingDirections.TrackingTypeEnum trackingType) {
        // Nothing happens when the type is unchanged, or when journeyDistance equals the value
        // stored on the last update.
        if (navigationType == trackingType) {
            return;
        }
        if (lastPhotoTime == journeyDistance) {
            return;
        }
        lastPhotoTime = journeyDistance;
        navigationType = trackingType;
        scheduleTrackUpdate(journeyDistance);
    }

    public static void updateTrackTime(long elapsedTime) {
        if (instance == null) {
            return;
        }
        instance.setElapsedTime(elapsedTime);
    }

    private void setStatusBarHeight(int height) {
        View view = super.findViewById(R.id.viewStatusBar);
        // New full-width RelativeLayout params replace the old ones, so any rules set on the
        // previous params are dropped.
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        view.setVisibility(View.VISIBLE);
    }
}
