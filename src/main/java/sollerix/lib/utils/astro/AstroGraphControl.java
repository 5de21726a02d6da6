package sollerix.lib.utils.astro;

import sollerix.lib.utils.DateTime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Draws a 24-hour strip with hours mapped linearly onto the width (x = hour * width / 24): sky
 * gradients, a horizon at half height, the daylight band, the moon's arcs and a line for the
 * current time.
 */
public class AstroGraphControl extends View{

	private Rect bounds;
	private Path arcPath;
	private Path fillPath;
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	private Paint backgroundPaint;
	private Paint borderPaint;
	private Paint gridPaint;
	private Paint horizonPaint;
	private Paint markerPaint;
	private Paint arcFillPaint;
	private Paint arcPaint;
	private Paint sunArcPaint;
	private Paint skyTopPaint;
	private Paint skyBottomPaint;
	private Paint shadePaint;
	private Paint nowPaint;

	private Calendar calendar;
	private long dateOffset, noonOffset;
	private DateTime dateTime;
	private double latitude, longitude, sunriseHour, sunsetHour;

	private SunTimeCalculator sunCalculator;
	private ArcSplitter moonArcs;

	private int[] gradientColors;
	private float[] gradientPositions;

	public AstroGraphControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public AstroGraphControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	/*
	 * Apply a horizontal gradient to the paint of the sun's arc
	 */
	private void applyArcGradient(float x1, float x2, float y) {
		LinearGradient gradient;
		gradient = new LinearGradient(x1, y, x2, y, gradientColors,
				gradientPositions, Shader.TileMode.CLAMP);
		sunArcPaint.setShader(gradient);
	}

	/*
	 * Add days to the date using the calendar (rather than n * 24 hours).
	 */
	private Date shiftDays(Date date, int days) {
		// Uses the shared calendar and overwrites whatever it held. Calendar.DATE keeps the
		// wall-clock time across a daylight-saving change, where adding 24 hours would not.
		calendar.setTime(date);
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
	}

	/*
	 * Create a new paint
	 */
	private Paint createPaint(int color, int weight, Boolean fill){
		// Weight is the stroke width in pixels. fill gives FILL_AND_STROKE, otherwise only the
		// outline is drawn.
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setAntiAlias(true);
		p.setDither(true);
		p.setStrokeWidth(weight);
		p.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		return p;
	}

	/*
	 * Draw the moon's arcs, high ones towards the top and the others towards the bottom
	 */
	private void drawArcs(Canvas canvas, float baseline, float mid, float peak){
		float avgX;
		for (ArcSegment arc : moonArcs.toArcs()){
			// With viewWidth 480, hour 6 lands at x 120. Hours outside 0..24 land outside the
			// view.
			float startX = (float)(arc.startHour * viewWidth / 24);
			float endX = (float)(arc.endHour * viewWidth / 24);
			// A quadratic curve peaks halfway between the baseline and its control point. With
			// baseline 150, peak is -50 and the apex is at 50, above the horizon. mid is 350, so
			// the apex is at 250, below it.
			float y = arc.highArc ? peak : mid;
			avgX = (startX + endX) / 2.0F;
			arcPath.reset();
			arcPath.moveTo(startX, baseline);
			arcPath.quadTo(avgX, y, endX, baseline);
			canvas.drawPath(arcPath, arcPaint);			
		}
	}
	
	/*
	 * Draw a curve representing the sun's altitude throughout the day
	 */
	private void drawDayCurve(Canvas canvas, float baseline, Date date, float peak, float mid) {
		float sunrise = (float)(sunriseHour * viewWidth / 24);
		float sunset = (float)(sunsetHour * viewWidth / 24);
		canvas.drawRect(sunrise, 0, sunset, baseline, shadePaint);
		canvas.drawLine(sunrise, 0, sunrise, baseline, markerPaint);
		canvas.drawLine(sunset, 0, sunset, baseline, markerPaint);

		//Plot the hump of the sun
		arcPath.reset();
		fillPath.reset();
		// The ends are raised 2 px, half the 4 px horizon stroke drawn last, so they sit on its
		// upper edge.
		arcPath.moveTo(sunrise, baseline - 2);
		fillPath.moveTo(sunrise, baseline - 2);

		//Draw the hump only
		float avgX = (sunrise + sunset) / 2.0F;
		arcPath.quadTo(avgX, peak, sunset, baseline - 2);
		fillPath.quadTo(avgX, peak, sunset, baseline - 2);
		// Only arcPath is closed, giving the filled hump a straight bottom. fillPath stays open,
		// so its stroke outlines the curve alone.
		arcPath.close();
		
		//Apply a gradient to the paths
		applyArcGradient(sunrise, sunset, baseline);
		canvas.drawPath(arcPath, sunArcPaint);

		// Drawing order matters: the gradient hump first, then the moon arcs over it, then the
		// outline and the horizon on top.
		drawArcs(canvas, baseline, mid, peak);
		
		canvas.drawPath(fillPath, arcFillPaint);
		canvas.drawLine(sunrise, baseline, sunset, baseline, horizonPaint);
	}

	/*
	 * Initialize the paints, paths and the reference time zone offset
	 */
	private void initPaints(Context context){
		//Initialize rects and paths
		bounds = new Rect();
		arcPath = new Path();
		fillPath = new Path();

		//Initialize the paints
		backgroundPaint = createPaint(Color.argb(0xFF, 0xF5, 0xF5, 0xF5), 1, true);
		borderPaint = createPaint(Color.argb(0xFF, 0xA9, 0xA9, 0xA9), 1, false);
		gridPaint = createPaint(Color.argb(0xFF, 0x67, 0x67, 0x67), 2, true);
		horizonPaint = createPaint(Color.argb(0xFF, 0x3A, 0xC1, 0xEA), 4, true);
		markerPaint = createPaint(Color.argb(0xFF, 0x2F, 0x90, 0x90), 1, true);
		arcFillPaint = createPaint(AstroColors.accentColor, 4, false);
		arcPaint = createPaint(Color.argb(0xFF, 0x88, 0x95, 0x9C), 4, false);
		sunArcPaint = createPaint(Color.argb(0xFF, 0xFF, 0xC8, 0x00), 1, true);
		skyBottomPaint = createPaint(Color.argb(0xFF, 0xA9, 0xA9, 0xA9), 1, true);
		skyTopPaint = createPaint(Color.argb(0xFF, 0xA9, 0xA9, 0xA9), 1, true);
		shadePaint = createPaint(Color.argb(0xFF, 0x62, 0xCA, 0xEC), 1, true);
		nowPaint = createPaint(Color.argb(0xFF, 0xD2, 0x00, 0x00), 1, false );

		//Set a reference date so we can compare timezone offsets. 
		calendar = Calendar.getInstance(Locale.getDefault());
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 12, 0, 0);
		Date noon = calendar.getTime();
		// Zone offset in milliseconds at today's noon. getHours compares it with the offset of the
		// date that was set.
		noonOffset = calendar.getTimeZone().getOffset(noon.getTime());

		// Must follow the calendar setup, because setData reads the calendar's time zone.
		// Coordinates of 0 leave getHasData false, so no day curve is drawn until real ones are
		// set.
		setData(new DateTime(), 0, 0);
	}

	/*
	 * Create the size dependent gradients and the colours of the sun's arc
	 */
	private void initGradients(){
		// Integer division happens before the conversion to float: a height of 301 gives 150.
		float unitHeight = viewHeight / 2;
		float skyMarginHeight = unitHeight / 5;

		//Apply a simple gradient to the sky
		LinearGradient skyBottomGradient = new LinearGradient(0, unitHeight, 0, viewHeight - skyMarginHeight, Color.argb(0xFF, 0xC8, 0xC8, 0xC8), Color.argb(0x00, 0xC8, 0xC8, 0xC8), Shader.TileMode.CLAMP);
		skyBottomPaint.setShader(skyBottomGradient);

		//Apply a simple gradient to the sky
		LinearGradient skyTopGradient = new LinearGradient(0, unitHeight, 0, skyMarginHeight, Color.argb(0xFF, 0xD3, 0xD3, 0xD3), Color.argb(0x00, 0xD3, 0xD3, 0xD3), Shader.TileMode.CLAMP);
		skyTopPaint.setShader(skyTopGradient);

		//Gradient for the daylight area between sunrise and sunset
		LinearGradient shadeGradient = new LinearGradient(0, unitHeight, 0, 0, Color.argb(0xFF, 0x54, 0xAC, 0xCA), Color.argb(0x00, 0x48, 0x94, 0xAD), Shader.TileMode.CLAMP);
		shadePaint.setShader(shadeGradient);

		//Colours and stops of the sun's arc, symmetric around the middle
		gradientColors = new int[] { AstroColors.gradientColors[0], AstroColors.gradientColors[1], AstroColors.gradientColors[2], AstroColors.gradientColors[3], AstroColors.gradientColors[4], AstroColors.gradientColors[3], AstroColors.gradientColors[2], AstroColors.gradientColors[1], AstroColors.gradientColors[0] };
		// Nine stops for nine colours, mirrored around the 0.5 centre. Both arrays must stay the
		// same length.
		gradientPositions = new float[] { 0, 0.075f, 0.15f, 0.3f, 0.5f, 0.7f, 0.85f, 0.925f, 1 };
	}

	/*
	 * Current time in hours, shifted by the difference between the reference and the date's time zone offsets
	 */
	public double getHours(){
		// The value is in milliseconds. With a noon offset of +1 h and a date offset of +2 h it is
		// -3,600,000, and the clock is moved forward 3600 s.
		long offsetMillis = noonOffset - dateOffset;
		DateTime dt = new DateTime();
		dt.addSeconds((int)-(offsetMillis / 1000));
		// Minute resolution, in [0, 24): 14:45 gives 14.75.
		return (dt.getHour() * 60 + dt.getMinute()) / 60.0;
	}
	
	/*
	 * Update the date/time data for drawing
	 */
	public void setData(DateTime dateTime, double latitude, double longitude){

		this.dateTime = dateTime;
		this.latitude = latitude;
		this.longitude = longitude;
		// The offset is taken at the date's own instant, so a date across a daylight-saving change
		// gets its own offset.
		this.dateOffset = calendar.getTimeZone().getOffset(this.dateTime.getMillis());
		// Runs after the fields are assigned, because updateSunTimes reads latitude, longitude and
		// dateOffset.
		updateSunTimes(dateTime.getDate());
		invalidate();
	}
	/*
	 * Whether a date and a location have been set
	 */
	private boolean getHasData(){
		if (dateTime == null) return false;
		// A coordinate of exactly 0 counts as unset.
		return (latitude != 0 && longitude != 0);
	}
	/*
	 * Draw the control
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The sizes stay 0 until onSizeChanged runs, and a 1-pixel view also yields 0.
		if (viewWidth == 0 || viewHeight == 0)
			return;

		//Clear the background
		canvas.drawRect(bounds, backgroundPaint);

		float baseline = viewHeight / 2;
		float peak = 0 - (baseline / 3);
		float mid = (2 * baseline) + (baseline / 3);

		boolean hasData = getHasData();
		Date dt = dateTime.getDate();

		//Draw the sky background
		canvas.drawRect(0, baseline, viewWidth, viewHeight - baseline / 5, skyBottomPaint);
		canvas.drawRect(0, 0, viewWidth, baseline, skyTopPaint);

		//draw the horizon line
		canvas.drawLine(0, baseline, viewWidth, baseline, gridPaint);

		//draw border
		canvas.drawRect(bounds, borderPaint);

		if (hasData)
			drawDayCurve(canvas, baseline, dt, peak, mid);
		
		// The current-time line is drawn even when no location is set.
		float now = (float)(getHours() * viewWidth / 24);
		canvas.drawLine(now, 0, now, baseline, nowPaint);
	}

	/*
	 * Update the graph size
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		// Minus one so that the border stroke on the right and bottom edges stays inside the view.
		viewWidth = w - 1;
		viewHeight =  h - 1;
		bounds.right = viewWidth;
		bounds.bottom = viewHeight;

		//Gradients must be recreated when the size changes
		initGradients();
	}

	/*
	 * Update the moon arcs for the date and the days around it, and the sun times for the date
	 */
	private void updateSunTimes(Date date) {
		if (sunCalculator == null) {
			// Created on the first call only; the date, longitude and zone offset are set below on
			// every call.
			sunCalculator = new SunTimeCalculator(date, longitude, dateOffset);
		}

		sunCalculator.setDate(date);
		sunCalculator.setLongitude(longitude);
		sunCalculator.setZoneOffset(dateOffset);
		double[] times = Moon.moonRiseSet(date, dateOffset, latitude, longitude);
		moonArcs = new ArcSplitter(times);

		//Do the same for a day earlier and later
		double[] prevTimes = Moon.moonRiseSet(shiftDays(date, -1), dateOffset, latitude, longitude);
		moonArcs.extendStart(prevTimes);
		
		double[] nextTimes = Moon.moonRiseSet(shiftDays(date, 1), dateOffset, latitude, longitude);
		moonArcs.extendEnd(nextTimes);

		//Sunrise and sunset at an altitude of -50 arcminutes
		double[] sunTimes = sunCalculator.findRiseAndSetAt(latitude, -0.8333333333333334);
		sunriseHour = sunTimes[0];
		sunsetHour = sunTimes[1];
	}
}
