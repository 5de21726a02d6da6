/*
 * Tracks distance covered on one surface against a total fixed at construction, recomputing the
 * percentage on each addDistance.
 */
package sollerix.lib.maps.data.adventures;

public class SurfaceProgress {
    private Surface surface;
    private double completed;
    private double total;
    private double percent;

    public SurfaceProgress(Surface entry, double delta) {
        this.surface = entry;
        // The total starts at 0, so this sets it to delta.
        this.total += delta;
    }

    public void addDistance(double delta) {
        this.completed += delta;
        // For example, a total of 200 and two calls of 50 give 50. Percent stays 0 until the first
        // call. A total of 0 gives Infinity, or NaN when completed is also 0.
        this.percent = (this.completed * 100) / this.total;
    }

    public double getCompleted() {
        return this.completed;
    }

    public double getPercent() {
        return this.percent;
    }

    public Surface getSurface() {
        return this.surface;
    }
}
