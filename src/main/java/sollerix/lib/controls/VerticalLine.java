/*
 * Draws one semi-transparent white vertical line over the view's height, placed horizontally in
 * proportion to a value over its maximum. setPosition stores both values and redraws, and
 * onSizeChanged keeps the size that onDraw scales by.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VerticalLine extends View
{
	private double position;
	private double maxValue;
	private Paint linePaint;
	private int viewWidth, viewHeight;

	public VerticalLine(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initPaint();
	}

	public VerticalLine(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.initPaint();
	}

	private void initPaint()
	{
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.argb(200, 255, 255, 255));
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setStrokeWidth(6);
		linePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Sets line position.
	 * @param value
	 * 		current value
	 * @param maxValue
	 * 		maximum value (100%)
	 */
	public void setPosition(double value, double maxValue)
	{
		this.position = value;
		this.maxValue = maxValue;
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Nothing is drawn until a size is known.
		if (viewWidth == 0 || viewHeight == 0)
			return;
		// Example: x = position * width / maxValue, so 30 of 120 on a 400 px view gives x 100.
		// Values above maxValue land past the right edge.
		float x = (float) (this.position * viewWidth / this.maxValue);
		int padding = 2;
		canvas.drawLine(x, padding, x, viewHeight - padding, linePaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
	}
}
