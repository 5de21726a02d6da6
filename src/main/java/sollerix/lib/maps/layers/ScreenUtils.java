package sollerix.lib.maps.layers;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;

/**
 * Density-independent sizes and the round cluster icon of ClusterMarkerRenderer.
 */
class ScreenUtils {

	static int getPixels(float dp) {
		return (int) (dp * CanvasAdapter.getScale());
	}

	/**
	 * A filled circle with a border and the text in its middle, border and text in the foreground
	 * colour.
	 */
	static class ClusterDrawable {
		private final Bitmap bitmap;

		ClusterDrawable(int sizeDp, int foregroundColor, int backgroundColor, String text) {
			int size = getPixels(sizeDp);
			float half = size * 0.5f;
			bitmap = CanvasAdapter.newBitmap(size, size, 0);
			Canvas canvas = CanvasAdapter.newCanvas();
			canvas.setBitmap(bitmap);

			Paint paint = CanvasAdapter.newPaint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(foregroundColor);
			canvas.drawCircle(half, half, half, paint);
			paint.setColor(backgroundColor);
			canvas.drawCircle(half, half, half * 0.85f, paint);

			paint.setColor(foregroundColor);
			paint.setTextSize(half);
			canvas.drawText(text, half - paint.getTextWidth(text) * 0.5f, half + paint.getTextHeight(text) * 0.5f, paint);
		}

		Bitmap getBitmap() {
			return bitmap;
		}
	}
}
