/*
 * Records a drawn or tracked path as a list of GeoPoints and keeps two map layers in step with it.
 * The route layer shows the whole line, and the edit layer shows one marker per point. Points
 * arrive through the add methods, or as midpoints inserted by the edit layer. Each change resends
 * the list to the route layer and recomputes the total length for the RecorderListener. A
 * long-pressed marker becomes the selection, which updateSelected moves and onTouchUp releases.
 * stop hands the finished TrackPointList to the listener and then clears both layers. The
 * recording flag and selected index are static, so all instances share them and they can be read
 * without an instance.
 */
package sollerix.lib.state;

import sollerix.lib.maps.data.adventures.MarkedPoint;
import sollerix.lib.maps.layers.PathEditLayer;
import sollerix.lib.maps.layers.RoutePathLayer;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

import java.util.ArrayList;

import org.oscim.core.GeoPoint;

//=================================================================================//
//==  CLASS: TrackRecorder                                                       ==//
//=================================================================================//
/**
 * Manages editing points with marker layer.
 */
//=================================================================================//
public class TrackRecorder implements PathEditLayer.PathEditListener {
//=================================================================================//

   //-----------------  FIELDS  -----------------//
   private ArrayList<GeoPoint> points;
   /**
    * Points are kept in path order, and the route line and the edit layer's markers use the same
    * indices.
    */
   private PathEditLayer mapLayer;
   private RoutePathLayer trackLayer;
   private RecorderListener listener;

   /**
    * -1 means no point is selected; being static, the value is shared by all recorders.
    */
   private static int selectedIndex = -1;
   private static boolean recording = false;

   //---------------  INTERFACE  ----------------//
   public interface RecorderListener {
      void onRecordingStarted();
      void onTrackCleared();
      void onDistanceUpdated(double dist);
      void onSelectionChanged();
      void onSelectionCleared();
      void onTrackReady(TrackPointList trackPoints);
   }

   //--------------  CONSTRUCTOR  ---------------//
   public TrackRecorder(RoutePathLayer trackLayer, PathEditLayer mapLayer, RecorderListener listener) {
      this.trackLayer = trackLayer;
      this.mapLayer = mapLayer;
      this.listener = listener;
      points = new ArrayList<>();

      // Registers this recorder for marker callbacks, so the layer calls onMidpointAdded,
      // onPointLongPressed and onPointTapped here.
      mapLayer.setListener(this);
   }
   //-------------------------------------------//

   //================  GETTERS & SETTERS  ================//
   //-----------------------------------------------//
   public static boolean isRecording() {
      return recording;
   }

   //-----------------------------------------------//
   public static boolean hasSelection() {
      return selectedIndex >= 0;
   }
   //================  PRIVATE METHODS  ================//

   //-----------------------------------------------//
   private void finishTrack() {
      // The track is built before clear() empties the point list, so this order must stay.
      if (listener != null)
         listener.onTrackReady(buildTrack());

      clear();
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   private void updateDistance() {
      if (listener == null)
         return;
      double dist = 0d;
      // Sums the distance over each consecutive pair. No points or one point gives 0; three points
      // give leg 0–1 plus leg 1–2.
      for (int i = 1; i < points.size(); i++) {
         GeoPoint gpoint = points.get(i - 1);
         dist += new TrackPoint(gpoint).
                 distanceToPoint(points.get(i));
      }
      listener.onDistanceUpdated(dist);
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   private void notifyStarted() {
      if (listener == null)
         return;
      listener.onRecordingStarted();
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   private void notifyCleared() {
      if (listener == null)
         return;
      listener.onTrackCleared();
   }
   //-----------------------------------------------//

   //================  OVERRIDES  ================//
   @Override
   //-----------------------------------------------//
   public boolean onMidpointAdded(int index, MarkedPoint midpoint) {
      // The point is inserted at the edit layer's index, which keeps the list in the same order as
      // the markers.
      points.add(index, midpoint.geoPoint);
      trackLayer.setPoints(points);
      updateDistance();
      return false;
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   @Override
   public boolean onPointLongPressed(int index, MarkedPoint point) {
      // Only the index is kept; updateSelected uses it to replace that point.
      selectedIndex = index;

      if (listener != null)
         listener.onSelectionChanged();
      return true;
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   @Override
   public boolean onPointTapped(int index, MarkedPoint point) {
      return false;
   }
   //-----------------------------------------------//

   //================  PUBLIC METHODS  ================//

   //-----------------------------------------------//
   public void addCoordinate(double latitude, double longitude) {
      addTrackPoint(new TrackPoint(latitude, longitude));
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   public void addTrackPoint(TrackPoint tpoint) {
      addGeoPoint(tpoint.toGeoPoint());
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   public void addGeoPoint(GeoPoint gpoint) {
      // A null point is ignored, with no change to the layers or the flag.
      if (gpoint == null)
         return;

      points.add(gpoint);
      trackLayer.setPoints(points);
      mapLayer.appendPoint(gpoint);
      updateDistance();

      // Adding any point sets recording to true, even without a call to start().
      recording = true;
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   public void stop() {
      finishTrack();
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   public void clearSelection() {
      selectedIndex = -1;
      if (listener != null)
         listener.onSelectionCleared();
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   public TrackPointList buildTrack() {
      TrackPointList list = new TrackPointList();
      for (GeoPoint gpoint : points)
         list.add(new TrackPoint(gpoint));
      return list;
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   public void clear() {
      // Empties the list and both layers, notifies the listener, then resets the flag;
      // selectedIndex is not reset here.
      points.clear();
      trackLayer.clearRoute();
      mapLayer.clearPoints();
      notifyCleared();
      recording = false;
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   public void updateSelected(GeoPoint newLoc) {
      // Call this only while hasSelection() is true; with an index of -1, ArrayList.set throws
      // IndexOutOfBoundsException.
      points.set(selectedIndex, newLoc);
      trackLayer.setPoints(points);
      mapLayer.movePoint(selectedIndex, newLoc);
      updateDistance();
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   /**
    * The finger left the map while drawing: a point picked by a long press is let go.
    */
   public void onTouchUp() {
      if (hasSelection())
         clearSelection();
   }
   //-----------------------------------------------//

   //-----------------------------------------------//
   public void start() {
      // The flag is set first, so the listener receives the current distance (0 for an empty list)
      // and then onRecordingStarted while isRecording() already returns true.
      recording = true;
      updateDistance();
      notifyStarted();
   }
   //-----------------------------------------------//

//=================================================================================//
}
//=================================================================================//
