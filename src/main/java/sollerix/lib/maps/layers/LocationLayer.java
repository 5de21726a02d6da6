/*
 * Draws the current location as a bitmap on the map through its own LayerRenderer. updatePosition
 * stores the location as a Mercator point and starts a redraw loop; a null location disables the
 * layer, which stops the loop. On the render thread, update rebuilds a BitmapBucket whenever the
 * outer updating flag is false, compiles it, then clamps the position into the view. From there it
 * computes the origin for setMatrix and marks the renderer ready only when the point is inside the
 * screen on both axes. render then draws the buckets with the matching matrices.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.tracking.TrackPoint;

import android.opengl.GLES20;
import android.os.SystemClock;

import org.oscim.layers.Layer;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.Box;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.map.Map;
import org.oscim.renderer.GLMatrix;
import org.oscim.renderer.GLShader;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.MapRenderer;
import org.oscim.renderer.bucket.BitmapBucket;
import org.oscim.renderer.bucket.LineBucket;
import org.oscim.renderer.bucket.LineTexBucket;
import org.oscim.renderer.bucket.PolygonBucket;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.renderer.bucket.TextureBucket;
import org.oscim.utils.FastMath;

public class LocationLayer extends Layer {

    private final Point position = new Point();
    private Bitmap bitmap;
    private int scaledWidth;
    private int scaledHeight;
    private boolean dirty;
    /**
     * Cleared by updateBitmap and set by the renderer's update, so a new bitmap makes the next
     * update rebuild the bucket.
     */
    private boolean updating;
    protected boolean tilted = true;

    public LocationLayer(ActivityMap mapActivity, Bitmap loc) {
        super(mapActivity.getMap());
        mRenderer = new LocationRenderer(mapActivity.getMap());
        setBitmap(loc);
    }

    /**
     * Scales by a factor of 6; a 96-pixel bitmap is drawn at 16 pixels.
     */
    private synchronized void setBitmap(Bitmap bitmap) {
        updateBitmap(bitmap, 6);
    }

    private synchronized void updateBitmap(Bitmap bitmap, int factor) {
        if (bitmap == null) {
            return;
        }

        this.scaledWidth = bitmap.getWidth() / factor;
        this.scaledHeight = bitmap.getHeight() / factor;
        this.bitmap = bitmap;
        updating = false;

    }

    /**
     * The redraw loop is stopped before the renderer reference is dropped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((LocationRenderer) mRenderer).setUpdating(false);
        // release reference -> gc
        mRenderer = null;
    }

    /**
     * Enabling does not restart the redraw loop; only setLocation does.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled == isEnabled()) {
            return;
        }
        super.setEnabled(enabled);

        if (!enabled) {
            ((LocationRenderer) mRenderer).setUpdating(false);
        }
    }

    /**
     * A null location disables the layer and leaves the last position unchanged.
     */
    public void updatePosition(TrackPoint location) {
        boolean enabled = location != null;
        if (location != null) {
            setLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
        setEnabled(enabled);
    }

    /**
     * Stores the position in Mercator units from 0 to 1 and makes sure the redraw loop is running.
     */
    public void setLocation(double latitude, double longitude, double accuracy) {
        position.x = MercatorProjection.longitudeToX(longitude);
        position.y = MercatorProjection.latitudeToY(latitude);

        ((LocationRenderer) mRenderer).setUpdating(true);
    }

    public class LocationRenderer extends org.oscim.renderer.LayerRenderer {

        private final Point origin = new Point();
        private final Point cameraPosition = new Point();
        private int mvpLocation;
        private int programHandle;

        private boolean compiling;
        private boolean ready;
        private final Box viewBounds = new Box();
        public final RenderBuckets bucketRenderer = new RenderBuckets();

        public LocationRenderer(Map map) {

        }

        /**
         * compiling stops a second runnable from starting. While it stays true, the runnable
         * passes itself back to mMap.postDelayed with a value capped at 50; once it is false, the next run
         * returns without doing so.
         */
        private void setUpdating(boolean updating) {
            if (compiling == updating) {
                return;
            }
            compiling = updating;

            if (!updating) {
                return;
            }

            Runnable runnable = new Runnable() {
                private long lastTime;

                @Override
                public void run() {
                    if (!compiling) {
                        return;
                    }

                    // On the first run lastTime is 0, so the elapsed time is large and the delay
                    // caps at 50. Later runs wait at most 50 as well.
                    long elapsed = SystemClock.elapsedRealtime() - lastTime;

                    mMap.postDelayed(this, Math.min(50, elapsed));
                    mMap.render();
                    lastTime = SystemClock.elapsedRealtime();
                }
            };
            mMap.postDelayed(runnable, 50);
        }

        /**
         * Returns false and leaves programHandle unchanged when GLShader.createProgram returns 0. In the
         * fragment shader, a zero u_dir draws a plain radial fade.
         */
        private boolean loadShader() {
            final String VERTEX = "precision mediump float;"
                    + "uniform mat4 u_mvp;"
                    + "uniform float u_phase;"
                    + "uniform float u_scale;"
                    + "attribute vec2 a_pos;"
                    + "varying vec2 v_tex;"
                    + "void main() {"
                    + "  gl_Position = u_mvp * vec4(a_pos * u_scale * u_phase, 0.0, 1.0);"
                    + "  v_tex = a_pos;"
                    + "}";

            final String FRAGMENT = "precision mediump float;"
                    + "varying vec2 v_tex;"
                    + "uniform float u_scale;"
                    + "uniform float u_phase;"
                    + "uniform vec2 u_dir;"
                    + "void main() {"
                    + "  float len = 1.0 - length(v_tex);"
                    + "  if (u_dir.x == 0.0 && u_dir.y == 0.0){"
                    + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * len;"
                    + "  } else {"
                    + "  float a = smoothstep(0.0, 2.0 / u_scale, len);"
                    + "  float b = 0.5 * smoothstep(4.0 / u_scale, 5.0 / u_scale, len);"
                    + "  float c = 0.5 * (1.0 - smoothstep(14.0 / u_scale, 16.0 / u_scale, 1.0 - len));"
                    + "  vec2 dir = normalize(v_tex);"
                    + "  float d = 1.0 - dot(dir, u_dir); "
                    + "  d = clamp(step(0.5, d), 0.4, 0.7);"
                    + "  a = d * (a - (b + c)) + c;"
                    + "  gl_FragColor = vec4(0.2, 0.2, 0.8, 1.0) * a;"
                    + "}}";

            int program = GLShader.createProgram(VERTEX, FRAGMENT);
            if (program == 0) {
                return false;
            }
            programHandle = program;
            mvpLocation = GLES20.glGetUniformLocation(program, "u_mvp");
            return true;
        }

        /**
         * Locks on the bitmap while the buckets compile, and sets ready from the compile result.
         */
        protected synchronized void compile() {
            if (bitmap == null) {
                return;
            }

            synchronized (bitmap) {
                setReady(bucketRenderer.compile(true));
            }
        }

        @Override
        public void render(GLViewport v) {
            // This ready is the renderer's own field, set by update only when the location is
            // fully on screen.
            if (!ready) {
                return;
            }

            MapPosition pos = mMap.getMapPosition();

            GLState.useProgram(programHandle);
            GLState.blend(true);

            GLState.test(false, false);
            setMatrix(v, true);

            // Ratio of the viewport's scale to the map position's scale, passed to the line and
            // symbol drawers.
            float scale = (float) (v.pos.scale / pos.scale);

            RenderBucket bucket = this.bucketRenderer.get();
            boolean project = true;
            while (bucket != null) {
                this.bucketRenderer.bind();

                // texture buckets (type 6) are drawn with the unprojected matrix
                if (!project && bucket.type != RenderBucket.SYMBOL) {
                    setMatrix(v, true);
                    project = true;
                }

                switch (bucket.type) {
                    case RenderBucket.LINE:
                        bucket = LineBucket.Renderer.draw(bucket, v, scale, this.bucketRenderer);
                        break;
                    case RenderBucket.POLYGON:
                        bucket = PolygonBucket.Renderer.draw(bucket, v, 1, true);
                        break;
                    case RenderBucket.HAIRLINE:
                        bucket = org.oscim.renderer.bucket.HairLineBucket.Renderer.draw(bucket, v);
                        break;
                    case RenderBucket.TEXLINE:
                        bucket = LineTexBucket.Renderer.draw(bucket, v, scale, this.bucketRenderer);
                        break;
                    case RenderBucket.BITMAP:
                        bucket = BitmapBucket.Renderer.draw(bucket, v, 1, 1);
                        break;
                    case RenderBucket.MESH:
                        bucket = org.oscim.renderer.bucket.MeshBucket.Renderer.draw(bucket, v);
                        break;
                    case RenderBucket.SYMBOL:
                        // Symbol buckets use the untilted view matrix. The first bucket after them
                        // switches back to the projected matrix.
                        if (project) {
                            setMatrix(v, false);
                            project = false;
                        }
                        bucket = TextureBucket.Renderer.draw(bucket, v, scale);
                        break;
                    default:
                        // Unknown bucket types are skipped by following the next link.
                        bucket = bucket.next;
                        break;
                }
            }
        }

        /**
         * Places the bucket at origin relative to the view center, scaled by tile size times map
         * scale. The shift of 4 times the scaled size is 64 pixels for a 16-pixel bitmap.
         */
        protected void setMatrix(GLMatrix mvp, GLViewport v, boolean tilted, float shift) {
            double x = origin.x - v.pos.x;
            double y = origin.y - v.pos.y;

            double scale = Tile.SIZE * v.pos.scale;
            float dx = (float) (x * scale - scaledWidth * 4);
            float dy = (float) (y * scale - scaledHeight * 4);
            v.mvp.setTransScale(dx, dy, 1);

            v.mvp.multiplyLhs(tilted ? v.viewproj : v.view);
            v.mvp.setAsUniform(mvpLocation);
        }

        protected void setMatrix(GLViewport v, boolean tilted) {
            setMatrix(v, tilted, MapRenderer.COORD_SCALE);
        }

        protected void setMatrix(GLViewport v, boolean tilted, float shift) {
            setMatrix(v.mvp, v, tilted, shift);
        }

        /**
         * The shader is reloaded and the bucket rebuilt only when the outer updating flag is
         * false, and the bucket is compiled only after such a rebuild.
         */
        @Override
        public void update(GLViewport v) {
            if (!updating) {
                updating = true;
                loadShader();
                bucketRenderer.clear();
                if (bitmap != null) {
                    BitmapBucket b = new BitmapBucket(true);
                    b.setBitmap(bitmap, scaledWidth, scaledHeight);
                    bucketRenderer.set(b);
                    dirty = true;
                }
            }
            if (dirty) {

                dirty = false;
                compile();
            }
            if (!isEnabled()) {
                setReady(false);
                return;
            }
            setReady(true);
            int mapWidthPixels = mMap.getWidth();
            int mapHeightPixels = mMap.getHeight();
            v.getBBox(viewBounds, 0);
            // A position outside the view is pulled onto the view's edge, so the checks below find
            // it on the border.
            double px = position.x;
            double py = position.y;
            if (!viewBounds.contains(position)) {
                px = FastMath.clamp(px, viewBounds.xmin, viewBounds.xmax);
                py = FastMath.clamp(py, viewBounds.ymin, viewBounds.ymax);
            }
            // Adding half the map size turns the center-based screen point into pixel coordinates.
            v.toScreenPoint(px, py, cameraPosition);
            double x = cameraPosition.x + mapWidthPixels / 2;
            double y = cameraPosition.y + mapHeightPixels / 2;

            // count the axes on which the position lies inside the screen
            int visible = 0;
            // An axis counts as visible only strictly inside the screen. With width 1080, x =
            // 1079.5 truncates to 1079 and is snapped to 1080, so it does not count.
            if ((int) x >= mapWidthPixels - 1) {
                x = mapWidthPixels;
            } else if ((int) x > 0) {
                visible++;
            } else {
                x = 0;
            }

            if ((int) y >= mapHeightPixels - 1) {
                y = mapHeightPixels;
            } else if ((int) y <= 0) {
                y = 0;
            } else {
                visible++;
            }

            // A marker clamped onto an edge is therefore not drawn, even though origin is still
            // set from the snapped point.
            ready = visible == 2;

            v.fromScreenPoint(x, y, origin);
        }
    }
}
