/*
 * Splits a range given as start and end values into consecutive flagged arc segments. The
 * constructor sets the inner boundaries and the flags. extendStart and extendEnd fill the outer
 * boundaries from a neighbouring range shifted by 24. toArcs then pairs each boundary with the
 * next into ArcSegment objects. Both extend calls must come first, since the outer slots stay 0
 * until set.
 */
package sollerix.lib.utils.astro;

/**
 * Class providing support for constructing arcs, usually consisting of
 * segments oriented differently to one another
 */
public class ArcSplitter {
  
  private boolean startUnbounded;
  
  private boolean endUnbounded;
  
  private boolean[] flags;
  
  private double[] values;
  
  /**
   * Only the two infinities count as unbounded; NaN counts as finite.
   */
  private boolean isFinite(double value) {
    if (value == Double.POSITIVE_INFINITY)
      return false;
    if (value == Double.NEGATIVE_INFINITY)
      return false;
    return true;
  }
  
  private void sortBounds(double[] bounds) {
    double start = bounds[0];
    double end = bounds[1];
    if (isFinite(start) && isFinite(end))
      if (start > end) {
        bounds[0] = end;
        bounds[1] = start;
      }
  }
  
  public ArcSplitter(double[] bounds) {
    double start = bounds[0];
    double end = bounds[1];
    if (isFinite(start)) {
      if (isFinite(end)) {
        int count = 4;
        values = new double[count];
        flags = new boolean[count - 1];
        // A start after the end means the range wraps. For example, {20, 6} gives boundaries 6 and
        // 20 with flags true, false, true, so the flagged spans lie outside 6 to 20.
        if (start > end) {
          flags[0] = true;
          flags[1] = false;
          flags[2] = true;
          values[1] = end;
          values[2] = start;
        } else {
          flags[0] = false;
          flags[1] = true;
          flags[2] = false;
          values[1] = start;
          values[2] = end;
        }
      }
      else {
        endUnbounded = true;
        flags = new boolean[] { false, true };
        values = new double[3];
        values[1] = start;
      }
    }
    else {
      // With an infinite start, end becomes the only inner boundary, whatever it holds.
      startUnbounded = true;
      flags = new boolean[] { true, false };
      values = new double[3];
      values[1] = end;
    }
  }
  
  public void extendEnd(double[] bounds) {
    sortBounds(bounds);
    double start = bounds[0];
    double end = bounds[1];
    // After sorting, the last slot takes the lower bound, or end if that is infinite, plus 24.
    int index = values.length - 1;
    if (isFinite(start))
      values[index] = start + 24.0;
    else
      values[index] = end + 24.0;
  }
  
  public void extendStart(double[] bounds) {
    sortBounds(bounds);
    double start = bounds[0];
    double end = bounds[1];
    if (isFinite(end))
      values[0] = end - 24.0;
    else
      values[0] = start - 24.0;
  }
  
  public ArcSegment[] toArcs() {
    ArcSegment[] result = new ArcSegment[flags.length];
    for (int i = 0; i < flags.length; ++i)
      result[i] = new ArcSegment(values[i], values[i + 1], flags[i]);
    return result;
  }

}
