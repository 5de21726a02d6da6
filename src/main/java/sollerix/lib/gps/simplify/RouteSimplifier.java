/*
 * Thins a GPS track by repeated splitting: each span between two kept points is searched for its
 * farthest interior point, then either collapsed to its endpoints or split at that point.
 * simplifyTrack seeds a RangeStack with the whole track and runs simplifyRange, which fills a
 * boolean array of dropped indexes. Points are then copied unless dropped, but any point whose
 * parameters differ from the point before it is marked selected and always survives. The selection
 * is stored on the TrackPoint objects themselves, so the points of the input list are changed.
 */
package sollerix.lib.gps.simplify;

import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

public class RouteSimplifier {

  /**
   * Array-backed last-in-first-out store of index pairs that stands in for recursion; top indexes
   * the newest pair and the stack counts as empty once top falls to bottom.
   */
  private static class RangeStack {

    public int[] starts;
    public int[] ends;
    public int top;
    public int bottom;

    /**
     * Increments before writing, so top always names the newest pair and the arrays must hold one
     * slot per pushed range.
     */
    public void push(int a, int b) {
      top++;
      starts[top] = a;
      ends[top] = b;
    }

    public Range pop() {
      Range r = new Range();
      r.start = starts[top];
      r.end = ends[top];
      top--;
      return r;
    }

    public boolean isEmpty() {
      return top <= bottom;
    }

    public class Range {
      public int start;
      public int end;
    }
  }

  private static void simplifyRange(boolean[] trackImp, TrackPointList trackCrds,
      RangeStack stack, float tolerance, boolean isSpherical) {
    int curStartIx, curEndIx, indexMax, n;
    int curStart, curEnd, ix;
    double ux, uy, vx, vy;
    double maxDist;
    double det;
    double wx, wy, z;
    double lon1 = 0, lat1 = 0, lon2 = 0, lat2 = 0;
    double dist;
    TrackPoint trackPointI1;
    TrackPoint trackPointI;

    while (!stack.isEmpty()) {
      RangeStack.Range range = stack.pop();
      curStartIx = range.start;
      curEndIx = range.end;

      // n is the number of steps between the endpoints; with n of 1 or less there are no interior
      // points and the range is simply discarded.
      n = curEndIx - curStartIx;

      if (n > 1) {
        curStart = curStartIx;
        curEnd = curEndIx;

        indexMax = 0;
        maxDist = 0;

        lon1 = trackCrds.get(curStart).getLongitude();
        lat1 = trackCrds.get(curStart).getLatitude();
        lon2 = trackCrds.get(curEnd).getLongitude();
        lat2 = trackCrds.get(curEnd).getLatitude();

        ux = lon2 - lon1;
        uy = lat2 - lat1;

        // Start and end share coordinates, so the chord has no direction; the end is flagged as
        // dropped and the range is retried one point shorter.
        if (ux == 0 && uy == 0) {
          trackImp[curEnd] = true;
          curEndIx--;
          stack.push(curStartIx, curEndIx);
          continue;
        }

        // Inverse squared chord length, used to scale the projection so that z runs from 0 at the
        // start to 1 at the end.
        det = 1 / (ux * ux + uy * uy);
        trackPointI1 = null;

        for (ix = (curStart + 1); ix <= (curEndIx - 1); ix++) {
          vx = trackCrds.get(ix).getLongitude();
          vy = trackCrds.get(ix).getLatitude();

          // mark points whose parameters differ from the previous point
          trackPointI = trackCrds.get(ix);
          // The previous-point reference is reset for each range, so the first interior point of a
          // range is never compared.
          if (trackPointI1 != null && !trackPointI.hasSameParams(trackPointI1)) {
            trackPointI.setSelected(true);
          }
          trackPointI1 = trackPointI;

          // start of inline code for dist
          wx = vx - lon1;
          wy = vy - lat1;
          // Example: start (0,0), end (2,0) and v (1,1) give u (2,0), det 0.25, w (1,1) and z 0.5,
          // so the distance is measured from v to the foot point (1,0).
          z = (wx * ux + wy * uy) * det;

          // distance between v and the nearest point of the segment
          if (z < 0) { // before 1
            dist = GeoMath.distance(isSpherical, vy, vx, lat1, lon1);
          } else if (z > 1) { // after 2
            dist = GeoMath.distance(isSpherical, lat2, lon2, vy, vx);
          } else {
            dist = GeoMath.distance(isSpherical, vy, vx, lat1 + z * uy, lon1 + z * ux);
          }

          if (dist > maxDist) {
            maxDist = dist;
            indexMax = ix;
          }
          // end of inline code for dist
        } // next ix

        if (tolerance == 0) {
          // automatic generalization
          tolerance = (float) (maxDist / 10);
        }

        // If no interior point reaches the tolerance only the endpoints stay; otherwise indexMax
        // becomes a shared endpoint of two new ranges.
        if (maxDist < tolerance) { // use line 1,2
          // mark all i : (curStartIx < i < curEndIx) to be deleted
          for (ix = (curStartIx + 1); ix <= (curEndIx - 1); ix++) {
            trackImp[ix] = true;
          }
        } else { // break line
          // The right half is pushed last and so popped first; the order does not change which
          // indexes end up flagged.
          stack.push(curStartIx, indexMax);
          stack.push(indexMax, curEndIx);
        }
      }
    }
  }

  /**
   * Always uses the spherical distance mode.
   */
  public static TrackPointList simplify(float tolerance, TrackPointList tracks) {
    return simplifyTrack(tolerance, tracks, true);
  }

  public static TrackPointList simplifyTrack(float tolerance, TrackPointList tracks,
      boolean isSpherical) {
    boolean[] trackImp;
    RangeStack rangeStack;
    TrackPointList trackCrds;
    TrackPoint trackPoint;
    int curStartIx, n;

    // A zero tolerance returns the very same list object, untouched.
    if (tolerance == 0) {
      return tracks;
    }

    rangeStack = new RangeStack();
    curStartIx = 0;
    n = tracks.size();

    curStartIx = 0;
    // n becomes the last index, so the size check below needs at least three points.
    n = n - 1;
    trackCrds = new TrackPointList();

    if ((n + curStartIx) > 1) {
      trackImp = new boolean[n + curStartIx + 1];
      rangeStack.starts = new int[n + curStartIx + 1];
      rangeStack.ends = new int[n + curStartIx + 1];
      // bottom sits one below the seeded slot, so the single starting range (0, n) is not yet
      // empty.
      rangeStack.top = curStartIx;
      rangeStack.bottom = curStartIx - 1;
      rangeStack.starts[curStartIx] = curStartIx;
      rangeStack.ends[curStartIx] = n;

      // In spherical mode the tolerance is squared before being compared with the distances.
      simplifyRange(trackImp, tracks,
          rangeStack, (isSpherical ? tolerance * tolerance : tolerance), isSpherical);

      // copy kept points to trackCrds
      for (int i = curStartIx; i <= n; i++) {
        trackPoint = tracks.get(i);
        // A selected point is kept even when it is flagged for removal.
        if (trackPoint.isSelected() || !trackImp[i]) {
          trackCrds.add(trackPoint);
        }
      }
    } else {
      // fewer than three points: nothing to simplify
      trackCrds = tracks;
    }
    return trackCrds;
  }

  public static TrackPointList simplifyWithPreference(TrackPointList tracks) {
    // A zero preference value makes simplifyTrack return the input list unchanged.
    float tolerance = Preferences.getInstance().getGpsTrackGeneralization();
    return simplifyTrack(tolerance, tracks, true);
  }
}
