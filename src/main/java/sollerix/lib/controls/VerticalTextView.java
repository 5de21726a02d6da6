/*
 * Shows a string rotated to read bottom to top, drawn in a fill color with a stroke outline over
 * it. Both constructors go through readAttributes, which builds the paints and then applies the
 * styleable text, colors, size and bold flag. onMeasure measures the text with the stroke paint
 * and swaps its bounds, so the view's width comes from the text height and its height from the
 * text width. onDraw rotates the canvas by -90 degrees and uses the ascent saved during measuring.
 */
package sollerix.lib.controls;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class VerticalTextView extends View
{
	private TextPaint textPaint;
	private TextPaint strokePaint;
	private String text;
	private Rect textBounds = new Rect();
	/**
	 * Paint.ascent() as an int, which is negative; measureHeight sets it and onDraw reads it.
	 */
	private int ascent;

	public VerticalTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		readAttributes(context, attrs);
	}

	public VerticalTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Sets a default size of 15 with black fill and white stroke. setTextSize ignores 0, so these
	 * defaults remain when no size attribute is given.
	 */
	private final void initPaints()
	{
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(15);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.LEFT);

		strokePaint = new TextPaint();
		strokePaint.setAntiAlias(true);
		strokePaint.setTextSize(15);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setTextAlign(Paint.Align.LEFT);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
	}

	private int measureHeight(int measureSpec)
	{
		int result;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		int padding = 10;

		// Refreshed on every measure, so onDraw uses the ascent of the current text size and
		// typeface.
		ascent = (int) textPaint.ascent();

		if (mode == MeasureSpec.EXACTLY)
		{
			result = size;
		}
		else
		{
			// Height comes from the text's horizontal extent, because the text is drawn rotated.
			result = this.textBounds.width() + super.getPaddingTop() + super.getPaddingBottom();
			// The extra 10 px is added before the AT_MOST clamp, so the result never exceeds the
			// offered size.
			result += padding;
			if (mode == MeasureSpec.AT_MOST) {
				result = Math.min(result, size);
			}
		}
		return result;
	}

	private int measureWidth(int measureSpec)
	{
		int result;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		if (mode == MeasureSpec.EXACTLY)
		{
			result = size;
		}
		else
		{
			// Width comes from the text's vertical extent plus the left and right padding.
			result = this.textBounds.height() + super.getPaddingLeft() + super.getPaddingRight();
			if (mode == MeasureSpec.AT_MOST) {
				result = Math.min(result, size);
			}
		}

		return result;
	}

	private void setStrokeColor(int col)
	{
		strokePaint.setColor(col);
		super.invalidate();
	}

	/////////////////////////////////////////////////////////////////

	public void readAttributes(Context context, AttributeSet attrs)
	{
		// Builds fresh paints on each call, so earlier setter calls are discarded; with null attrs
		// the defaults remain.
		initPaints();

		if (attrs == null)
		{
			return;
		}

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VerticalTextView);

		CharSequence s = typedArray.getString(R.styleable.VerticalTextView_text);
		if (s != null)
		{
			setText(s.toString());
		}

		int textColor = typedArray.getColor(R.styleable.VerticalTextView_textColor, Color.BLACK);
		setTextColor(textColor);
		textColor = typedArray.getColor(R.styleable.VerticalTextView_strokeColor, Color.WHITE);
		setStrokeColor(textColor);

		// Defaults to 0, which setTextSize skips.
		int textSize = typedArray.getDimensionPixelOffset(R.styleable.VerticalTextView_textSize, 0);
		setTextSize(textSize);

		boolean bold = typedArray.getBoolean(R.styleable.VerticalTextView_bold, false);
		setTextBold(bold);

		typedArray.recycle();
	}

	/////////////////////////////////////////////////////////////////

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (text == null)
		{
			return;
		}

		// Draw the text.
		int xOffset = this.textBounds.width() + super.getPaddingTop() + 10;
		// Shifts right by paddingLeft minus the negative ascent, so the glyphs, which extend left
		// of the baseline after rotation, stay inside the padding. Moving down by the text width
		// plus the top padding plus 10 starts the baseline at the bottom, so the text runs upward
		// and ends 10 px below the top padding, matching the 10 px added in measureHeight.
		canvas.translate(super.getPaddingLeft() - ascent, xOffset);
		canvas.rotate(-90);
		canvas.drawText(text, 0, 0, textPaint);
		// The stroke is drawn after the fill, so the outline lies over the glyph edges.
		canvas.drawText(text, 0, 0, strokePaint);
	}

	/////////////////////////////////////////////////////////////////

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// With no text, the bounds keep their last value (empty at first), so the size comes from
		// padding alone.
		if (text != null)
		{
			// Get the bounds of the text, this can extend outside of the
			// rectangle bound due to kerning and such.
			strokePaint.getTextBounds(text, 0, text.length(), textBounds);
		}

		// Get the required bounds for the control
		int requiredWidth = this.measureWidth(widthMeasureSpec);
		int requiredHeight = this.measureHeight(heightMeasureSpec);

		super.setMeasuredDimension(requiredWidth, requiredHeight);
	}

	/////////////////////////////////////////////////////////////////
	// Accessors
	/////////////////////////////////////////////////////////////////

	/**
	 * Sets text to be displayed.
	 * @param text
	 * 		text to be rendered
	 */
	public void setText(String text)
	{
		// Requests layout because the measured size depends on the text.
		this.text = text;
		super.requestLayout();
		super.invalidate();
	}

	/**
	 * Sets text as bold or regular.
	 */
	public void setTextBold(boolean isBold)
	{
		// Typeface.create derives the style from the current typeface. Layout is requested because
		// bold text changes the bounds.
		textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), isBold ? Typeface.BOLD : Typeface.NORMAL));
		strokePaint.setTypeface(Typeface.create(strokePaint.getTypeface(), isBold ? Typeface.BOLD : Typeface.NORMAL));
		super.requestLayout();
		super.invalidate();
	}

	/**
	 * Sets text color.
	 */
	public void setTextColor(int col)
	{
		// Only the color changes, so no new layout is needed.
		textPaint.setColor(col);
		super.invalidate();
	}

	/**
	 * Sets text size.
	 */
	public void setTextSize(int size)
	{
		// Zero arrives from readAttributes when no size attribute was given, and is ignored.
		if (size == 0)
			return;
		textPaint.setTextSize(size);
		strokePaint.setTextSize(size);
		super.requestLayout();
		super.invalidate();
	}
}
