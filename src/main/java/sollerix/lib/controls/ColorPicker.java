/*
 * Draws a ring-shaped hue picker and picks a colour from the angle of a touch around the view
 * centre. onSizeChanged sets the centre and disc radius that both onDraw and onTouchEvent use.
 * Each down or move maps the angle through interpolateColor over the same stops the ring's
 * gradient uses, recolours the centre disc and notifies the listener. The value getColor returns
 * changes only on finger up or through setColor.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

	/**
	 * Committed colour: updated by setColor or on ACTION_UP from the indicator paint, never while
	 * dragging.
	 */
	private int color;
	
	private int	centerX = 150;
	private int	centerY = 150;
	private int	radius	= 32;
	
	private Paint arcPaint		= null;
	private Paint indicatorPaint= null;	
	private OnColorChangeListener onColorChangeListener;
	
	// @formatter:off
	private final int[] sweepColors = new int[] { 
			0xFFFF0000, 
			0xFFFF00FF, 
			0xFF0000FF, 
			0xFF00FFFF, 
			0xFF00FF00, 
			0xFFFFFF00, 
			0xFFFF0000 };
	// @formatter:on	
	
	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}
	
	public interface OnColorChangeListener {
		void onColorChanged(int iColor);
	}
	
	/**
	 * Linear step between two channel values; e.g. 255 to 0 at fraction 0.5 gives 255 +
	 * round(-127.5) = 255 - 127 = 128.
	 */
	private int interpolateChannel(int startChannel, int endChannel, float fraction) {
		return startChannel + Math.round(fraction * (endChannel - startChannel));
	}
	
	private void initPaints() {
		
		// The gradient is centred at the origin because onDraw translates the canvas to the view
		// centre before drawing the ring.
		Shader colorShader = new SweepGradient(0, 0, sweepColors, null);

		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setShader(colorShader);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(36);
		
		indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		indicatorPaint.setColor(color);
		indicatorPaint.setStrokeWidth(5);
	}
	
	private int interpolateColor(int[] colors, float position) {
		
		if (position <= 0) 	return colors[0];
		if (position >= 1) 	return colors[colors.length - 1];

		// Spreads the position over the six gaps between the seven stops and blends the two
		// neighbours; e.g. 0.25 gives p = 1.5, stops 1 and 2 at f = 0.5, which yields 0xFF8000FF.
		float p					= position*(colors.length-1);
		int ip					= (int) p;
		float f					= p-ip;

		int c0					= colors[ip];
		int c1					= colors[ip+1];
		int a					= interpolateChannel(Color.alpha(c0),	Color.alpha(c1),	f);
		int r					= interpolateChannel(Color.red(c0),		Color.red(c1),		f);
		int g					= interpolateChannel(Color.green(c0),	Color.green(c1),	f);
		int b					= interpolateChannel(Color.blue(c0),	Color.blue(c1),		f);

		return Color.argb(a, r, g, b);
	}
	
	private void notifyColorChanged(int color) {
		if (onColorChangeListener==null) return;
		onColorChangeListener.onColorChanged(color);
	}
	
	
	// /////////////////////////////////////////////////////////////////////////////////////////
	// public
	// /////////////////////////////////////////////////////////////////////////////////////////
	public int getColor() {
		return color;
	}
	

	@SuppressLint("DrawAllocation") 
	@Override  
	protected void onDraw(Canvas canvas) { 
		// Inset by half the stroke so the thick ring stays inside the view. The smaller of centerX
		// and centerY is used, for both axes.
		float rx = Math.min(centerX, centerY)-arcPaint.getStrokeWidth()*0.5f;
		canvas.translate(centerX, centerY);
		canvas.drawOval(new RectF(-rx, -rx, rx, rx), arcPaint);
		canvas.drawCircle(0, 0, radius, indicatorPaint);			
		
		// A half-transparent outline is drawn just outside the disc. Restoring the saved colour
		// also restores its alpha, and FILL is put back for the next draw.
		int color = indicatorPaint.getColor();
		indicatorPaint.setStyle(Paint.Style.STROKE);
		indicatorPaint.setAlpha(128);
		canvas.drawCircle(0, 0, radius+indicatorPaint.getStrokeWidth(), indicatorPaint);
		indicatorPaint.setStyle(Paint.Style.FILL);
		indicatorPaint.setColor(color);
	} 
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		centerX					= w / 2;
		centerY					= h / 2;
		
		// The disc radius is a tenth of the shorter side; e.g. 300 x 400 gives centre (150, 200)
		// and radius 30.
		int edge				= h > w ? w : h;
		radius					= edge/10;
	}

	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float x					= event.getX() - centerX;
		float y					= event.getY() - centerY;
		int action				= event.getAction();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// atan2 over 2π gives a fraction in (-0.5, 0.5], shifted to [0, 1). With y
				// pointing down it grows clockwise from the positive x axis, as the sweep gradient
				// does, so a touch straight below the centre gives 0.25.
				float a			= (float) ((float) Math.atan2(y, x) / (Math.PI*2));
				if (a < 0)		a += 1;
				int iColor			= interpolateColor(sweepColors, a);
				indicatorPaint.setColor(iColor);
				invalidate();
				notifyColorChanged(iColor);
				break;
			case MotionEvent.ACTION_UP:
				color			= indicatorPaint.getColor();
				break;
		}
		return true;
	}

	public void setColor(int color) {
		this.color = color;
		indicatorPaint.setColor(color);
		invalidate();
	}
	
	public void setOnColorChange(OnColorChangeListener onColorChangeListener) {
		this.onColorChangeListener = onColorChangeListener;
	}
	

}
