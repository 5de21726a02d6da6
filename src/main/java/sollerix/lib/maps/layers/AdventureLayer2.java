/*
 * Shows an adventure on the map: start and end markers, point-of-interest markers and photo
 * markers held in this layer's own item list, plus kilometre labels kept in a separate
 * ItemizedLayer that the constructor adds to the map. loadAdventure runs an AdventureLoader on a
 * one-thread executor; it loads the adventure and posts two messages to the main thread, first for
 * loadPoints and then for loadPhotos. That order matters, because loadPoints clears the item list
 * and loadPhotos only appends to it. Taps and long presses go from onGesture to dispatchTap, which
 * picks a marker and runs tapAction or longPressAction; those offer the event to the listener
 * before showing a bubble.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotoBubble;
import sollerix.lib.maps.data.adventures.AdventurePhotoMarker;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.state.TrackRecorder;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdventureLayer2 extends MarkerLayer implements GestureListener {

    final static Logger LOG = LoggerFactory.getLogger(AdventureLayer2.class);
    /**
     * With no listener the tap is not consumed at all. Photo and point-of-interest taps go to the
     * listener first, and a bubble opens only when the listener returns false. PointMarker taps
     * always go to the milestone bubble without asking the listener.
     */
    private final IndexAction tapAction = new IndexAction() {

        @Override
        public boolean run(int index) {
            if (listener == null) {
                return false;
            }

            // first of all check if this is a photo..
            // in that case display the photo bubble, unless the listener handles the tap.
            MarkerItem markerItem = items.get(index);
            if (markerItem instanceof AdventurePhotoMarker) {
                if (handleTap(index, markerItem)) {
                    return true;
                }
                ((AdventurePhotoMarker) markerItem).showInBubble(photoProvider, mapView);
                return true;
            } else if (markerItem instanceof PointMarker) {
                ((PointMarker) markerItem).dispatchTo(milestoneProvider, mapView);
                return true;
            } else if (markerItem instanceof PoiItem) {
                if (handleTap(index, markerItem)) {
                    return true;
                }
                // A point of interest whose photo file exists on disk gets the photo bubble. One
                // with no file, or a missing one, gets the placeholder bubble.
                File photoFile = ((PoiItem) markerItem).getPoi().getPhotoFile();
                ((PoiItem) markerItem).activate(photoFile != null && photoFile.exists() ? photoProvider : placeholderProvider, mapView);
                return true;
            }
            // Start and end markers land here, and handleTap returns false for them, so the tap
            // passes on.
            return handleTap(index, markerItem);
        }
    };
    private final IndexAction longPressAction = new IndexAction() {

        @Override
        public boolean run(int index) {
            if (listener == null) {
                return false;
            }
            return handleLongPress(index, items.get(index));
        }
    };
    /**
     * Pixel radius for the nearest-item fallback in dispatchTap. It is compared squared, so the
     * limit is 50 * 50 = 2500.
     */
    private final static int MAX_SEARCH_DIST = 50;
    /**
     * Scratch point reused for each item's screen position, so dispatchTap allocates no point per
     * item.
     */
    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();
    private final int bulletSize;
    private final MapView mapView;
    /**
     * Holds only the kilometre labels, apart from items. It is shown or hidden by onZoomChanged
     * and setEnabled.
     */
    private final ItemizedLayer itemLayer;
    private final MarkerSymbol startSymbol;
    private final MarkerSymbol endSymbol;
    /**
     * Backs createItem and size. The index of an entry here is the index passed to the listener.
     */
    private final List<MarkerItem> items;
    private final Paint labelPaint, backgroundPaint;
    private ItemActionListener<AdventurePhotoMarker> listener;
    /**
     * Most recent loader. Its handler compares itself with this field, so results from older
     * loaders are dropped.
     */
    private AdventureLoader currentLoader;
    private final BalloonOverlay photoProvider, placeholderProvider, milestoneProvider;

    /**
     * The constructor adds the label layer to the map itself, but not this layer. Bullet and label
     * text sizes come from integer resources. The background paint is a translucent white in ARGB
     * form.
     */
    public AdventureLayer2(MapView mapView, MarkerSymbol startSymbol, MarkerSymbol endSymbol, ItemActionListener<AdventurePhotoMarker> listener) {
        super(mapView.map(), startSymbol);
        bulletSize = mapView.getContext().getResources().getInteger(R.integer.milestone_bullet);
        int textSize = mapView.getContext().getResources().getInteger(R.integer.milestone_text);
        this.mapView = mapView;
        itemLayer = new ItemizedLayer(mapView.map(), (MarkerSymbol) null);
        mapView.map().layers().add(itemLayer);
        this.startSymbol = startSymbol;
        this.endSymbol = endSymbol;
        this.items = new ArrayList<MarkerItem>();
        this.listener = listener;
        this.labelPaint = CanvasAdapter.newPaint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTypeface(Paint.FontFamily.BLACK, Paint.FontStyle.BOLD);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(textSize);
        backgroundPaint = CanvasAdapter.newPaint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0xb4ffffff);
        photoProvider = new AdventurePhotoBubble(mapView);
        placeholderProvider = new AdventureBubble(mapView);
        milestoneProvider = new MilestoneBubble(mapView);
    }

    /**
     * Labels show only from zoom 15 up; at zoom 14 they are hidden.
     */
    public void onZoomChanged(int zoom) {
        itemLayer.setEnabled(zoom > 14);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap) {
            return dispatchTap(e, tapAction);
        } else if (g instanceof Gesture.LongPress) {
            return dispatchTap(e, longPressAction);
        }
        return false;
    }

    /**
     * Returns true only when a marker was chosen and the action accepted it. In that case the
     * marker renderer is refreshed and the map redrawn.
     */
    protected boolean dispatchTap(MotionEvent e, IndexAction action) {
        // While a track is recording, every gesture is left to other layers.
        if (TrackRecorder.isRecording()) {
            return false;
        }

        if (!super.isEnabled()) {
            return false;
        }
        int numItems = items.size();
        if (numItems == 0) {
            return false;
        }

        // Moves the touch into the same center-based frame as the item positions compared below.
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        double mx = eventX;
        double my = eventY;

        BoundingBox bounds = mMap.getBoundingBox(128);

        int selected = -1;
        int closest = -1;
        // Starts at 2500, so the fallback only takes items within 50 pixels.
        double minDist = MAX_SEARCH_DIST * MAX_SEARCH_DIST;
        double maxY = -Double.MAX_VALUE;

        for (int i = 0; i < numItems; i++) {
            MarkerItem item = items.get(i);
            // Start and end markers are skipped, so they can never be chosen.
            if (!(item instanceof AdventurePhotoMarker || item instanceof PoiItem || item instanceof PointMarker)) {
                continue;
            }
            if (bounds.contains(item.geoPoint)) {
                mMap.viewport().toScreenPoint(item.getPoint(), tmpPoint);

                float dx = (float) (tmpPoint.x - mx);
                float dy = (float) (tmpPoint.y - my);
                // Among markers whose symbol contains the point, the one with the largest
                // tmpPoint.y wins.
                if (item.getMarker().isInside(dx, dy)) {
                    if (tmpPoint.y > maxY) {
                        maxY = tmpPoint.y;
                        selected = i;
                    }
                }

                // The distance fallback is tracked only until some symbol contains the touch. For
                // example, an item at dx 30, dy 40 gives d = 2500 and still qualifies.
                if (selected < 0) {
                    double d = dx * dx + dy * dy;
                    if (d <= minDist) {
                        minDist = d;
                        closest = i;
                    }
                }
            }
        }

        if (selected < 0) {
            selected = closest;
        }

        if (selected < 0 || !action.run(selected)) {
            return false;
        }

        mMarkerRenderer.update();
        mMap.render();

        return true;
    }

    @Override
    public MarkerItem createItem(int index) {
        return items.get(index);
    }

    /**
     * Returns null when the item has neither title nor description. Width is the widest of text,
     * description and icon. Height is the text height plus the icon width, used as its height too,
     * plus the gap. Example: bullet 30 gives gap 42; text measuring 34 by 14 becomes 40 by 20;
     * with a 30 icon the bitmap is 40 by 92 and the icon is drawn at y = 46 - 15 = 31.
     */
    private MarkerSymbol createLabelSymbol(MarkerItem item, Bitmap icon) {
        boolean hasTitle = item.title != null && item.title.length() > 0;
        boolean hasDescription = item.description != null && item.description.length() > 0;

        if (!hasTitle && !hasDescription) {
            return null;
        }
        int paddingX = 6;
        // room for the bullet below the label
        int lineGap = bulletSize + 12;

        String text = hasTitle ? item.title : item.description;
        int textW = (int) labelPaint.getTextWidth(text) + paddingX;
        int textH = (int) labelPaint.getTextHeight(text) + paddingX;

        int imageW = icon.getWidth();

        String desc = "";
        int descW = 0;
        int descH = 0;
        if (hasDescription) {
            desc = item.description;
            descW = (int) labelPaint.getTextWidth(desc) + paddingX;
            descH = (int) labelPaint.getTextHeight(desc) + paddingX;
        }

        int width = Math.max(Math.max(textW, descW), imageW);
        int height = textH + imageW + lineGap;

        Bitmap bmp =
                CanvasAdapter.newBitmap(width, height, 0);

        Canvas c = CanvasAdapter.newCanvas();
        c.setBitmap(bmp);

        // From here on the halved padding, 3 for the initial 6, is used as the inset around the
        // text.
        paddingX /= 2;

        Bitmap textBmp =
                CanvasAdapter.newBitmap(textW + paddingX, textH + paddingX, 0);

        Canvas tc = CanvasAdapter.newCanvas();
        tc.setBitmap(textBmp);

        if (hasTitle) {
            // A circle of radius twice the width, centered at the corner, covers the whole small
            // bitmap and fills it with the translucent background.
            tc.drawCircle(0, 0, width * 2f, backgroundPaint);
            tc.drawText(item.title, paddingX, textH - paddingX, labelPaint);
        }
        if (hasDescription) {
            int descBmpH = descH + paddingX;

            Bitmap descBmp =
                    CanvasAdapter.newBitmap(descW + paddingX, descBmpH, 0);

            Canvas sc = CanvasAdapter.newCanvas();
            sc.setBitmap(descBmp);

            sc.drawCircle(0, 0, width * 2f, backgroundPaint);
            sc.drawText(desc, paddingX, textH - paddingX, labelPaint);
            // The description bitmap sits at the bottom center, below the icon. The title bitmap
            // goes at the top center.
            c.drawBitmap(descBmp, width * 0.5f - descW * 0.5f, height - descBmpH);
        }
        c.drawBitmap(textBmp, width * 0.5f - textW * 0.5f, 0);

        c.drawBitmap(icon, width * 0.5f - imageW * 0.5f, height * 0.5f - imageW * 0.5f);

        // The icon is drawn at the bitmap's vertical center, so the centered hotspot puts the
        // bullet on the geographic point.
        return new MarkerSymbol(bmp, MarkerSymbol.HotspotPlace.CENTER, true);

    }

    /**
     * Clears the old labels, draws one bullet shared by all labels, and adds a label for each
     * milestone except the first and the last. Labels have a null title and "i km" as their
     * description, so createLabelSymbol draws them at the bottom.
     */
    private void buildMilestones(Adventure adventure) {
        itemLayer.removeAllItems();

        int bsize = bulletSize;
        Bitmap icon = CanvasAdapter.newBitmap(bsize, bsize, 0);
        Canvas bullet = CanvasAdapter.newCanvas();
        bullet.setBitmap(icon);

        Paint bg = CanvasAdapter.newPaint();
        bg.setStyle(Paint.Style.FILL);
        bg.setColor(adventure.getPreviewColor());
        bullet.drawCircle(bsize * 0.5f, bsize * 0.5f, bsize * 0.5f, bg);

        bg = CanvasAdapter.newPaint();
        bg.setStyle(Paint.Style.FILL);
        bg.setColor(Color.WHITE);
        // The inner white circle is inset by 6. With bsize 30 it is centered at 15 with radius 9,
        // which leaves a 6-pixel ring in the preview color.
        bullet.drawCircle((bsize - 12) * 0.5f + 6, (bsize - 12) * 0.5f + 6, (bsize - 12) * 0.5f, bg);

        List<MarkerItem> markerItems = new ArrayList<MarkerItem>();

        List<Point> mstones = adventure.getMilleStones();
        if (mstones.size() > 0) {
            // With 5 milestones, indices 1 to 3 become "1 km" to "3 km".
            for (int i = 1, n = mstones.size() - 1; i < n; i++) {
                Point p = mstones.get(i);
                markerItems.add(new MarkerItem(null, i + " km", p.getPoint()));
            }
        }

        for (MarkerItem item : markerItems) {
            item.setMarker(createLabelSymbol(item, icon));
        }

        for (MarkerItem item : markerItems) {
            itemLayer.addItem(item);
        }
    }

    private void repopulate() {
        super.populate();
        mMap.render();
    }

    /**
     * Clears items before adding anything, which is why it must run before loadPhotos. Points
     * store the longitude in X and the latitude in Y. An end marker is added only for OneWay
     * adventures; other loop types get only the start marker.
     */
    private void loadPoints(Adventure value) {
        items.clear();
        buildMilestones(value);
        ArrayList<Point> points = value.getPoints();
        if (points.size() > 0) {
            Point p = points.get(0);
            MarkerItem item;
            items.add(item = new MarkerItem("", "", new GeoPoint(p.getY(), p.getX())));
            item.setMarker(startSymbol);
            if (value.getLoop() == Adventure.LoopType.OneWay) {
                p = points.get(points.size() - 1);
                items.add(item = new MarkerItem("", "", new GeoPoint(p.getY(), p.getX())));
                item.setMarker(endSymbol);
            }

        }
        Resources res = AppBase.getContext().getResources();
        for (PoiActivity pa : value.getActivities()) {
            for (Poi poi : pa.getPois()) {
                MarkerItem item;
                items.add(item = new PoiItem(poi));
                // Each point of interest gets its own symbol, built from the drawable resource id
                // that poi.getImage returns.
                MarkerSymbol markerSymbol = new MarkerSymbol(AndroidGraphics.drawableToBitmap(res.getDrawable(poi.getImage())), MarkerSymbol.HotspotPlace.CENTER);
                item.setMarker(markerSymbol);
            }
        }
        repopulate();
    }

    /**
     * Appends to items without clearing. A photo is skipped when either coordinate is exactly 0 or
     * getPhoto returns null.
     */
    private void loadPhotos(Adventure value) {
        for (AdventurePhoto ap : value.getPhotos()) {
            double longitude = ap.getX();
            double latitude = ap.getY();
            if (longitude == 0 || latitude == 0) {
                continue;
            }
            BitmapDrawable image = value.getPhoto(ap, true);
            if (image != null) {
                AdventurePhotoMarker item = new AdventurePhotoMarker(value, ap);
                items.add(item);
                MarkerSymbol markerSymbol = new MarkerSymbol(AndroidGraphics.drawableToBitmap(image),
                        MarkerSymbol.HotspotPlace.CENTER);
                item.setMarker(markerSymbol);

            }
        }
        super.populate();
        mMap.render();

    }

    /**
     * Disabling empties the label layer. Enabling again does not restore the labels; they come
     * back only when loadPoints calls buildMilestones.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        itemLayer.setEnabled(enabled);
        if (!enabled) {
            itemLayer.removeAllItems(true);
        }
        super.populate();
        mMap.render();
    }

    @Override
    public int size() {
        return Math.min(items.size(), Integer.MAX_VALUE);
    }

    /**
     * Callers check that listener is not null before calling this. Only photo and
     * point-of-interest items reach the listener.
     */
    protected boolean handleLongPress(int index, MarkerItem item) {
        if (item instanceof AdventurePhotoMarker) {
            return listener.onPhotoLongPress(index, (AdventurePhotoMarker) item);
        } else if (item instanceof PoiItem) {
            return listener.onPoiLongPress(index, (PoiItem) item);
        }
        return false;
    }

    protected boolean handleTap(int index, MarkerItem item) {
        if (item instanceof AdventurePhotoMarker) {
            return listener.onPhotoTap(index, (AdventurePhotoMarker) item);
        } else if (item instanceof PoiItem) {
            return listener.onPoiTap(index, (PoiItem) item);
        }
        return false;
    }

    /**
     * Starting a new loader leaves an older one running, but its messages are ignored once
     * currentLoader changes.
     */
    public void loadAdventure(final Adventure value) {
        currentLoader = new AdventureLoader(this, value);
        currentLoader.start();

    }


    /**
     * Messages of a loader reach the layer that constructed it, on the main thread.
     */
    private static class AdventureLoader implements Runnable {
        private AdventureLayer2 owner;
        private final Adventure adventure;
        /**
         * Each loader makes its own one-thread executor and shuts it down at the end of run.
         */
        private ExecutorService executor;

        @SuppressLint("HandlerLeak")
        private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Results of a load that has since been superseded are dropped.
                if (owner.currentLoader != AdventureLoader.this) {
                    return;
                }
                // -1 carries the loaded points and 1 carries the photos. Both go through one
                // main-looper handler, so points are handled before photos.
                if (message.what == -1) {
                    owner.loadPoints((Adventure) message.obj);
                } else {
                    owner.loadPhotos((Adventure) message.obj);
                }
            }
        };

        AdventureLoader(AdventureLayer2 owner, Adventure adventure) {
            this.owner = owner;
            this.adventure = adventure;
        }

        private void start() {
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        /**
         * If loadInfo throws, no message is sent. If refreshFilenames throws, only the points are
         * shown. Either way the error is logged and the executor is shut down.
         */
        @Override
        public void run() {
            try {
                adventure.loadInfo(false);
                mainHandler.sendMessage(mainHandler.obtainMessage(-1, adventure));
                adventure.getPhotos().refreshFilenames();
                mainHandler.sendMessage(mainHandler.obtainMessage(1, adventure));

            } catch (Exception ex) {
                LOG.error("Failed to load adventure", ex);
            }
            executor.shutdown();
            executor = null;
        }
    }

    public interface ItemActionListener<T> {

		/* return true if action is handled, i.e. no bubble will be shown */

        boolean onPoiTap(int index, PoiItem markerItem);


        boolean onPhotoTap(int index, AdventurePhotoMarker markerItem);

        /**
         * The return value becomes the result of the long-press gesture.
         */
        boolean onPhotoLongPress(int index, AdventurePhotoMarker markerItem);

        boolean onPoiLongPress(int index, PoiItem markerItem);
    }

}
