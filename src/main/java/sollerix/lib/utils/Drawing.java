/*
 * Mirrors a bitmap on one or both axes by scaling a Matrix by -1; any real flip recycles the
 * source, so callers must keep only the returned bitmap.
 */
package sollerix.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Drawing {
	public enum FlipType {
		None, Vertical, Horizontal, Both
	}

	public static Bitmap flip(Bitmap d, FlipType type) {

		if (type == FlipType.None) {
			// The input is returned as is and is not recycled.
			return d;
		} else {
			Matrix m = new Matrix();
			switch (type) {
			case Horizontal:
				m.preScale(-1, 1);
				break;
			case Vertical:
				m.preScale(1, -1);
				break;
			case Both:
				m.preScale(-1, -1);
				break;
			default:
				return null;
			}

			Bitmap dst = Bitmap.createBitmap(d, 0, 0, d.getWidth(), d.getHeight(), m, true);
			d.recycle();
			return dst;
		}
	}
}
