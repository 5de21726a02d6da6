/*
 * Defines a URL tile source whose tiles are image files addressed by zoom, x and y, and decodes
 * each download into a bitmap. The nested builder or the four-argument constructor fixes the base
 * URL, path template and zoom range. getDataSource then joins this source, a new BitmapDecoder and
 * the source's HTTP engine in a ConfigurableTileSource, which fetches tiles and hands each stream
 * to decode.
 */
package sollerix.lib.maps.providers;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic tile source for usage with png bitmaps
 */
@SuppressWarnings("unchecked")
public class PngTileSource extends org.oscim.tiling.source.UrlTileSource {
	static final Logger log = LoggerFactory.getLogger(org.oscim.tiling.source.LwHttp.class);

	private final static String PATH = "/{Z}/{X}/{Y}.png";

	public static class Builder<T extends Builder<T>> extends org.oscim.tiling.source.UrlTileSource.Builder<T>{
		public Builder() {
			// The base URL starts as null, so url() has to supply it; the default path template
			// fills in zoom, x and y, and zoom runs from 0 to 17.
			super(null, PATH, 0, 17);
		}

		@Override
		public PngTileSource build() {
			return new PngTileSource(this);
		}
	}
	
	protected PngTileSource(Builder<?> builder) {
		super(builder);
	}

	public PngTileSource(String url, String path, int minZoom, int maxZoom) {
		// builder() returns Builder<?>, so each chained setter yields a wildcard type; the raw
		// casts let the chain continue and match the superclass constructor.
		super((org.oscim.tiling.source.UrlTileSource.Builder) ((Builder) ((Builder) ((Builder) builder().url(url)).tilePath(path)).zoomMin(minZoom)).zoomMax(maxZoom));
	}
	
    /**
     * Creates a new builder instance.
     */
    public static Builder<?> builder() {
            return new Builder<>();
    }

	@Override
	public org.oscim.tiling.ITileDataSource getDataSource() {
		// A new decoder and data source are made on every call.
		return new ConfigurableTileSource(this, new BitmapDecoder(), getHttpEngine());
	}

	
	public class BitmapDecoder implements org.oscim.tiling.source.ITileDecoder {
    	
		@Override
		public boolean decode(org.oscim.core.Tile tile, org.oscim.tiling.ITileDataSink hook, InputStream is) throws java.io.IOException {
			org.oscim.backend.canvas.Bitmap bitmap = org.oscim.backend.CanvasAdapter.decodeBitmap(is);
			// An undecodable stream returns false and the tile gets no image; a valid bitmap is
			// handed to the sink.
			if (!bitmap.isValid()) {
				log.debug("{} invalid bitmap", tile);
				return false;
			}
			hook.setTileImage(bitmap);
			return true;
		}
		
	}
	
}
