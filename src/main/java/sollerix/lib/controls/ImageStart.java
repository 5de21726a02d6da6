/*
 * ImageView that draws a bitmap taken from its backgroundImage attribute, scaled to the view
 * height with its aspect ratio kept and anchored at the top-left. loadAttributes captures the
 * bitmap and its full source rectangle, onSizeChanged derives the destination rectangle, and
 * onDraw paints only when both exist.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageStart extends ImageView {

	private Bitmap bitmap;
	private Rect srcRect;
	private RectF dstRect;
	
	public ImageStart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs);
	}

	public ImageStart(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}
	
	/**
	 * Only a BitmapDrawable is used; any other drawable type leaves bitmap and srcRect null, so
	 * nothing is drawn.
	 */
	private void loadAttributes(Context context, AttributeSet attrs)
	{
		if (attrs == null) return ;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageStart);
		Drawable bck = a.getDrawable(R.styleable.ImageStart_backgroundImage);
		a.recycle();
		
		if (bck == null) {
			return;
		}
		
		if (bck instanceof BitmapDrawable)
		{
			BitmapDrawable bmpDrawable = (BitmapDrawable) bck;
			bitmap = bmpDrawable.getBitmap();
			srcRect = new Rect();
			srcRect.right = bitmap.getWidth();
			srcRect.bottom = bitmap.getHeight();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (bitmap == null) return ;
		if (dstRect == null) return ;
		
		//draw the whole source bitmap scaled into the destination rectangle
		
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (srcRect == null) return;
		
		dstRect = new RectF();
		
		//scale *horizontally* the bitmap according to the height
		//srcRect.bottom => h
		//srcRect.width => x = (srcRect.width * h) / srcRect.bottom
		//top and left are always 0
		dstRect.right = ((float) srcRect.right * (float) h) / (float) srcRect.bottom;
		dstRect.bottom = h;
		
		super.invalidate();
	}
	
	

}
