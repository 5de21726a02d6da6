/*
 * Draws a track's altitude profile into a cached bitmap that onDraw copies onto the view. setTrack
 * loads the altitude range and distance from the track and drops the cache. onSizeChanged records
 * the new size, drops the cache and reloads the altitude range. renderGraph then sizes the plot
 * area, lets computeScale round and widen minValue and maxValue in place and pick grid steps, and
 * draws the filled area, grid, axis labels, line and min/max markers in that order. Because
 * computeScale changes minValue and maxValue, both cache-clearing paths reload them from the track
 * before the next render.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class TrackGragh extends View
{
	private static final Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	/**
	 * Cached rendering. Null means renderGraph must draw again; setTrack and onSizeChanged set it
	 * to null.
	 */
	private Bitmap graphBitmap;
	private Paint backgroundPaint;
	private Paint gridPaint;
	private Paint verticalGridPaint;
	private Paint textPaint;
	private Paint linePaint;
	private Paint markerPaint;
	private Paint markerOutlinePaint;
	private Track track;
	/**
	 * Area that holds the curve: left leaves room for the y labels, bottom leaves a strip for the
	 * x labels, and top stays 0.
	 */
	private RectF plotRect;
	/**
	 * Vertical range of the plot. Both start as the track's altitude extremes and are then rounded
	 * and widened by computeScale.
	 */
	private double maxValue, minValue;
	private int width, height;
	private double totalDistance;
	private Path areaPath;
	private Path linePath;
	private double xStep, yStep;
	private int textSize;
	private final int padding = 5;

	private final int lineColor = 0xff4a0f00;
	private final int gradientStartColor = 0xfa8b4513;
	private final int gradientEndColor = 0xb222a622;

	public TrackGragh(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		minValue = Double.MAX_VALUE;
		maxValue = Double.MIN_VALUE;
		this.initPaints(context);
	}

	public TrackGragh(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		minValue = Double.MAX_VALUE;
		maxValue = Double.MIN_VALUE;
		this.initPaints(context);
	}

	/**
	 * Picks yStep as the first table entry smaller than a quarter of the altitude range, and xStep
	 * as the first smaller than a tenth of totalDistance, then snaps and pads the range. Example:
	 * altitudes 850..1350 give 500 / 4 = 125, so yStep = 100; a distance of 3000 gives 300, so
	 * xStep = 200.
	 */
	private void computeScale()
	{
		if (track == null || track.getPoints().size() == 0)
			return;
		double yRange = (maxValue - minValue) / 4.0;
		// If no entry is smaller than the range, the step keeps its previous value, which is 0
		// until one has been picked.
		int[] yValuesSteps = { 5000, 4000, 3000, 2000, 1000, 750, 500, 400, 300, 200, 100, 50, 25, 10, 5, 2, 1 };
		for (int id = 0; id < yValuesSteps.length; id++)
		{
			int st = yValuesSteps[id];
			if (yRange > st)
			{
				yStep = st;
				break;
			}
		}
		double xRange = totalDistance / 10.0;
		for (int id = 0; id < yValuesSteps.length; id++)
		{
			int st = yValuesSteps[id];
			if (xRange > st)
			{
				xStep = st;
				break;
			}
		}

		// Snaps both ends to a multiple of yStep toward zero, since Java's % keeps the dividend's
		// sign: 850 becomes 800, 1350 becomes 1300, and -130 with step 100 becomes -100.
		minValue -= (minValue % yStep);
		maxValue -= (maxValue % yStep);

		// A yStep of 0 makes the remainder NaN, which would carry into both values, so they are
		// reset to 0.
		if (Double.isNaN(minValue))
			minValue = 0;
		if (Double.isNaN(maxValue))
			maxValue = 0;

		// Adds two steps of headroom above and one below: 800..1300 becomes 700..1500.
		maxValue += yStep * 2;
		minValue -= yStep;

		// to avoid division by 0
		if (maxValue == 0 && minValue == 0)
		{
			// Keeps maxValue - minValue nonzero for valueToY and the grid spacing.
			maxValue = 1;
			minValue = -1;
		}
	}

	/**
	 * Renders a graph to image.
	 * 
	 * @return
	 * 		raw graph image
	 */
	private Bitmap renderGraph()
	{
		if (graphBitmap != null)
			return graphBitmap;
		// Bitmap.createBitmap needs positive sizes, so nothing is rendered before the first
		// layout.
		if (this.width == 0 || this.height == 0)
			return null;

		graphBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(graphBitmap);

		updatePlotRect();
		computeScale();

		// plot frame
		canvas.drawRect(this.plotRect.left, 0, this.width - 1, this.plotRect.bottom - 1, backgroundPaint);

		if (track == null)
			return null;

		areaPath.reset();
		linePath.reset();
		ArrayList<TrackPoint> points = track.getPoints();

		// An empty track yields just the frame.
		if (points.size() == 0)
			return graphBitmap;

		boolean isFirstPoint = true;
		PointF minPoint = new PointF();
		PointF maxPoint = new PointF();
		double cummDist = 0;
		// Holds the smallest y, which is the highest point of the curve on screen; it is used to
		// place the gradient.
		float topBoundValue = Integer.MAX_VALUE;
		for (TrackPoint point : points)
		{
			// x advances in proportion to the running sum of getHeading() values over
			// totalDistance.
			cummDist += point.getHeading();
			float x = (float) (plotRect.width() * cummDist / totalDistance) + this.plotRect.left;
			float y = valueToY(this.plotRect.bottom, point.getAltitude(), maxValue, minValue);
			// Matching the track's extremes by equality picks the marker points. A later equal
			// point overwrites an earlier one, and a point that never matches stays at (0, 0).
			if (point.getAltitude() == track.getMinAltitude())
			{
				minPoint.x = x;
				minPoint.y = y;
			}
			if (point.getAltitude() == track.getMaxAltitude())
			{
				maxPoint.x = x;
				maxPoint.y = y;
			}

			if (y < topBoundValue)
			{
				topBoundValue = y;
			}
			if (isFirstPoint)
			{
				areaPath.moveTo(x, y);
				linePath.moveTo(x, y);
				isFirstPoint = false;
			}
			else
			{
				areaPath.lineTo(x, y);
				linePath.lineTo(x, y);
			}
		}

		// add final point to the area path
		areaPath.lineTo(this.width - 1, plotRect.bottom - 1);
		// Runs the area down to the bottom right and bottom left, so the fill covers everything
		// under the curve.
		areaPath.lineTo(plotRect.left, plotRect.bottom - 1);
		areaPath.close();

		// draw area gradient
		float linearGradientTopOffset = (topBoundValue + this.height) / 12;
		// Starts the gradient a twelfth of (top + height) below the highest point. Example: top 40
		// and height 200 give 20, so the gradient runs from y 60 to 200.
		Paint gradientPaint = createGradientPaint(topBoundValue + linearGradientTopOffset);

		drawPathSafely(canvas, areaPath, gradientPaint);

		// draw grid
		float yGridSpacing = (float) (plotRect.bottom * yStep / (maxValue - minValue));
		// Pixels per yStep, computed as bottom * yStep / (maxValue - minValue); for example, 200 *
		// 100 / 800 = 25.
		if (Double.isNaN(yGridSpacing))
			yGridSpacing = 0;

		float textOffset = textSize / 2;
		// Labels count up from minValue, so the first line above the bottom shows minValue +
		// yStep.
		int yValue = (int) minValue;
		int backgroundToggle = 1;

		if (yGridSpacing != 0)
		{
			for (float y = plotRect.bottom - yGridSpacing; y >= 0; y -= yGridSpacing)
			{
				yValue = (int) (yValue + yStep);
				canvas.drawLine(plotRect.left, y, this.width, y, gridPaint);
				// Only every second line gets a label, because backgroundToggle flips between 1
				// and -1, and only when the label's top stays inside the view. The text ends
				// padding pixels left of plotRect.left.
				if (backgroundToggle == 1 && y - textOffset > 0)
				{
					String text = Integer.toString(yValue);
					float textWidth = textPaint.measureText(text);
					canvas.drawText(text, plotRect.left - textWidth - padding, y + textOffset - padding, textPaint);
				}
				backgroundToggle *= -1;
			}
		}

		// Pixels per xStep across plotRect.width(). A zero totalDistance gives an infinite or NaN
		// spacing, which either breaks on the first pass or skips the loop.
		float xGridSpacing = (float) (xStep * plotRect.width() / totalDistance);
		double xValue = 0;
		// The unit is added only to the first label actually drawn.
		boolean isFirstXTicker = true;

		// Below 1200 the axis uses the short-distance formatters; otherwise it uses the
		// long-distance ones.
		boolean isShortDistance = totalDistance < 1200.0;

		// a spacing that is not positive would never reach the right edge
		if (xGridSpacing > 0)
		{
			for (float x = plotRect.left + xGridSpacing; ; x += xGridSpacing)
			{
				// backgroundToggle keeps its state from the horizontal grid, so which vertical
				// line gets the first label depends on how many horizontal lines were drawn.
				xValue += xStep;

				if (x > this.width)
				{
					break;
				}
				canvas.drawLine(x, 0, x, plotRect.bottom, verticalGridPaint);
				if (backgroundToggle == 1)
				{
					String text;
					if (isFirstXTicker)
					{
						if (isShortDistance)
							text = TrackingData.formatAltitude(xValue);
						else
							text = TrackingData.formatLongDistanceWithUnit(xValue, false);
					}
					else
					{
						if (isShortDistance)
							text = TrackingData.formatShortDistanceValue(xValue);
						else
							text = TrackingData.formatLongDistanceValue(xValue);
					}
					// Half the label width, used to center the label on its line. A label that
					// would pass the right edge is skipped and doesn't clear isFirstXTicker.
					float strWidth = textPaint.measureText(text) / 2;
					if (x + strWidth < this.width)
					{
						canvas.drawText(text, x - strWidth, this.height - padding, textPaint);
						isFirstXTicker = false;
					}
				}
				backgroundToggle *= -1;
			}
		}

		// draw line over background and area fill
		drawPathSafely(canvas, linePath, linePaint);

		// Altitudes are truncated to int before formatting.
		drawMarker(canvas, minPoint, (int) track.getMinAltitude());
		drawMarker(canvas, maxPoint, (int) track.getMaxAltitude());

		return graphBitmap;
	}

	/**
	 * Draws a dot on the point with a 100 px stem downward and the value at its end; if the stem
	 * and text would reach the label strip, the stem points up instead. Each part is drawn first
	 * with the wider, light outline paint and then with the marker paint on top.
	 */
	private void drawMarker(Canvas canvas, PointF point, double value)
	{
		String label = TrackingData.formatShortDistanceValue(value);
		final int MIN_PAD = 100;
		int yWidth = MIN_PAD;
		int text_pad = 25;
		// Example: with bottom 180 and textSize 20, a point at y 70 needs 190, so the stem flips
		// upward.
		if (point.y + yWidth + textSize >= this.plotRect.bottom)
		{// top
			yWidth = -MIN_PAD;
			text_pad = -padding;
		}
		float strWidth = markerPaint.measureText(label) / 2;
		canvas.drawLine(point.x, point.y, point.x, point.y + yWidth + 2, markerOutlinePaint);
		canvas.drawCircle(point.x, point.y, 4, markerOutlinePaint);
		canvas.drawCircle(point.x, point.y, 4, markerPaint);
		canvas.drawLine(point.x, point.y, point.x, point.y + yWidth, markerPaint);

		// Centers the label on the point but clamps it to plotRect's horizontal span.
		float lx = point.x - strWidth;
		if (lx < this.plotRect.left)
			lx = plotRect.left;
		if (lx > this.plotRect.right - strWidth * 2)
			lx = plotRect.right - strWidth * 2;

		canvas.drawText(label, lx, point.y + yWidth + text_pad, markerOutlinePaint);
		canvas.drawText(label, lx, point.y + yWidth + text_pad, markerPaint);
	}

	/**
	 * Skips drawing when paint is null, and prints any exception from drawPath instead of passing
	 * it on.
	 */
	private void drawPathSafely(Canvas canvas, Path path, Paint paint)
	{
		if (paint == null)
			return;
		try
		{
			canvas.drawPath(path, paint);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private Paint createDefaultPaint()
	{
		return createTextPaint(Color.BLACK, 1, true);
	}

	/**
	 * Unlike createStrokePaint, sets the text size and typeface, so this.textSize must already be
	 * loaded.
	 */
	private Paint createTextPaint(int col, int strokeWidth, boolean fill)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(col);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setTextSize(this.textSize);
		paint.setTypeface(typeface);
		paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		return paint;
	}

	private Paint createStrokePaint(int col, int strokeWidth, boolean fill)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(col);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		return paint;
	}

	private Paint createGradientPaint(float topOffset)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);

		LinearGradient lg = new LinearGradient(0, topOffset, 0, this.height, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);

		paint.setShader(lg);

		return paint;
	}

	private void initPaints(Context context)
	{
		this.plotRect = new RectF();
		// Loaded before the text paints are created, since createTextPaint copies this.textSize.
		textSize = context.getResources().getDimensionPixelSize(R.dimen.adventure_graph_text_size);
		final int gridColor = Color.argb(100, 000, 000, 000);

		textPaint = createDefaultPaint();
		backgroundPaint = createStrokePaint(gridColor, 1, false);
		gridPaint = createStrokePaint(gridColor, 1, false);
		verticalGridPaint = createStrokePaint(gridColor, 1, false);
		linePaint = createStrokePaint(lineColor, 2, false);
		linePaint.setStyle(Paint.Style.STROKE);
		areaPath = new Path();
		linePath = new Path();
		this.markerPaint = createTextPaint(0xff0076a4, 2, true);
		this.markerOutlinePaint = createTextPaint(0xffe4e4e4, 6, false);

	}

	/**
	 * The left margin is the width of a sample label in textPaint, so the y labels fit; bottom
	 * loses textSize + padding for the x labels.
	 */
	private void updatePlotRect()
	{
		plotRect.left = 0;
		plotRect.right = this.width;
		plotRect.bottom = this.height;

		String sampleLabel = "0000.";
		plotRect.left = textPaint.measureText(sampleLabel);
		plotRect.bottom -= textSize + padding;
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (graphBitmap != null)
		{
			graphBitmap.recycle();
			graphBitmap = null;
		}
		super.finalize();
	}

	public Track getTrack()
	{
		return track;
	}

	/**
	 * Linear map with minValue at graphHeight and maxValue at 0. Example: height 200 and range
	 * 700..1500 map value 1100 to 200 * 400 / 800 = 100, which gives y 100.
	 */
	protected float valueToY(float graphHeight, double value, double maxValue, double minValue)
	{
		float y_val = (float) (graphHeight * (value - minValue) / (maxValue - minValue));
		return -y_val + graphHeight;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Bitmap bitmap = renderGraph();
		if (bitmap == null)
			return;
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// A size change invalidates the cache, and the range is reloaded because computeScale
		// altered it.
		graphBitmap = null;
		if (track != null)
		{
			maxValue = track.getMaxAltitude();
			minValue = track.getMinAltitude();
		}
	}

	/**
	 * Sets track object that will be used to draw a graph.
	 * 
	 * @param track
	 * 		track reference
	 */
	public void setTrack(Track track)
	{
		// track must be non-null, because computeStatistics is called on it before its extremes
		// and distance are read.
		this.track = track;
		track.computeStatistics(Tracker.speedLimit);
		maxValue = this.track.getMaxAltitude();
		minValue = this.track.getMinAltitude();
		totalDistance = this.track.getDistance();
		graphBitmap = null;
		super.invalidate();
	}
}
