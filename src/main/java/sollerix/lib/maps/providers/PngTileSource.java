package sollerix.lib.maps.providers;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic tile source for usage with png bitmaps
 */
@SuppressWarnings("unchecked")
public class PngTileSource extends org.oscim.tiling.g.f {
	static final Logger log = LoggerFactory.getLogger(org.oscim.tiling.g.c.class);

	/**
	 * The placeholders are filled per tile with its zoom, x and y.
	 */
	private final static String PATH = "/{Z}/{X}/{Y}.png";

	public static class Builder<T extends Builder<T>> extends org.oscim.tiling.g.f.b_2<T>{
		public Builder() {
			// Defaults are no URL and a zoom range of 0 to 17.
			super(null, PATH, 0, 17);
		}
	}
	
	public PngTileSource(String url, String path, int minZoom, int maxZoom) {
		// The raw casts let the generic builder chain run; the arguments are applied in the order
		// url, path, minZoom, maxZoom.
		super((org.oscim.tiling.g.f.b_2) ((Builder) ((Builder) ((Builder) builder().i(url)).h(path)).d(minZoom)).c(maxZoom));
	}
	
    /**
     * Creates a new builder instance.
     */
    public static Builder<?> builder() {
            return new Builder<>();
    }

	
	public class BitmapDecoder implements org.oscim.tiling.g.b_2 {
    	
		@Override
		public boolean a(org.oscim.core.j tile, org.oscim.tiling.b_2 hook, InputStream is) {
			org.oscim.backend.canvas.a_2 bitmap = org.oscim.backend.b_2.b(is);
			// When this check fails, nothing reaches the hook and false is returned.
			if (!bitmap.a()) {
				log.l("{} invalid bitmap", tile);
				return false;
			}
			hook.i(bitmap);
			return true;
		}
		
	}
	
}
