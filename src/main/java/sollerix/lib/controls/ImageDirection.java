/*
 * ImageView that remembers the resource id it shows and only reloads the image when a different
 * non-zero id is set.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageDirection extends ImageView {

	private int imageResId = 0;

	public ImageDirection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public ImageDirection(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public int getImageResId() {
		return imageResId;
	}

	public void setImageResId(int drawableId) {
		
		if (imageResId == drawableId) return ;
		
		imageResId = drawableId;

		// An id of 0 is recorded but leaves the current image in place.
		if (imageResId == 0) return ;
		
		super.setImageResource(drawableId);
		
	}

	
	
	

}
