/*
 * Draws an elevation profile of an adventure as a custom view, with altitude on the vertical axis
 * and cumulative distance on the horizontal one. applyAdventure drops the cached image and calls
 * computeScale, which derives the altitude bounds and the grid and label spacing. onDraw then
 * renders once into an off-screen bitmap through renderBitmap and reuses that bitmap until the
 * next adventure is applied. Outside simple mode, the area under the curve is filled per
 * land-cover code and the outline is stroked with a paint for each surface. Horizontal drags are
 * reported to a TouchListener as a percentage of the view width.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.data.adventures.Surface;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.ColorUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

public class AdventureGraph extends View {
	
	/**
	 * Receives the drag position as a whole percentage of the view width, and a release call only
	 * for presses that were not dragged.
	 */
	public interface TouchListener {
		void onProgress(int pc);
		void onRelease();
	}
	
	private final static Typeface labelTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	private final int tickCount = 5;
	private Adventure adventure;
	private RectF graphRect;
	/**
	 * renderBitmap returns this image unchanged while it is non-null, so it must be recycled and
	 * nulled before any new content can be drawn.
	 */
	private Bitmap cachedBitmap;
	private int viewWidth, viewHeight;
	private double totalDistance;
	private double minZ = Double.MAX_VALUE;
	private double maxZ = Double.MIN_VALUE;
	/**
	 * Altitude spacing between horizontal grid rows, in the same units as point Z; minZ and maxZ
	 * are rounded to multiples of it.
	 */
	private double gridStep;
	/**
	 * Distance between vertical ticks, in the same units as point distance; labels go on every
	 * other tick.
	 */
	private double labelStep;
	private Path areaPath, linePath;
	private Paint fillPaint;
	private Paint borderPaint;
	private Paint labelPaint;
	private int labelTextSize;
	private Paint gridPaint, tickPaint;
	private Paint simplePaint;
    private Paint areaPaint;
    private Paint shadePaint;
    private Paint simpleStrokePaint;
	/**
	 * Time of the last redraw that isRedrawAllowed permitted; zero means none yet.
	 */
	private long lastRedrawTime;
	private TouchListener touchListener;
	/**
	 * When set, margins are reserved for axis labels and the grid, ticks and labels are drawn.
	 */
	private boolean drawAll;
	/**
	 * Simple mode fills with one plain gradient, strokes a single white outline and ignores
	 * touches.
	 */
	private boolean simple = false;

    boolean touching = false;
    boolean dragged = false;
	/**
	 * A value of -1 means no press has been recorded yet, so ACTION_MOVE is ignored.
	 */
	float downX = -1;
	
	
	public AdventureGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	public AdventureGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	
	/**
	 * With no points it returns before changing anything, so the previous scale stays in place.
	 */
	private void computeScale() {		
		if (adventure.getPoints().size() == 0) return;

		totalDistance = 0;
		minZ = Double.MAX_VALUE;
		// Starting from -MAX_VALUE lets any altitude, including a negative one, replace it.
		maxZ = -Double.MAX_VALUE;
		
		for(Point p : adventure.getPoints()) {
			if (p.getZ() < minZ) minZ = p.getZ();
			if (p.getZ() > maxZ) maxZ = p.getZ(); 
			
			totalDistance += p.getDistance();
		}

		// compute relative alt/distance to total frame dimensions

		double visibleHeight = maxZ - minZ;
		double delta = visibleHeight / 4; //(at least 4 ticks)
		// The candidates are in descending order and the first one strictly below delta wins.
		// Example: altitudes 312 to 580 give delta 67, so gridStep is 50; a total of 8000 gives
		// delta 800, so labelStep is 750.
		int[] steps = {5000, 4000, 3000, 2000, 1000, 750, 500, 400, 300, 200, 100, 50, 25, 10, 5, 2, 1 };
		
		for(int s : steps)
			if (delta > s) {
				gridStep = s;
				break;
			}
		
		// label interval
		delta = totalDistance / 10;
		for(int s : steps)
			if (delta > s) {
				labelStep = s;
				break;
			}
    	
		// Rounds both bounds to a multiple of gridStep, toward zero because % keeps the dividend's
		// sign: 312 becomes 300 and 580 becomes 550.
		minZ = minZ - (minZ % gridStep);
		maxZ = maxZ - (maxZ % gridStep);

		// If no step matched (delta of 1 or less), gridStep can still be 0, and x % 0 on doubles
		// yields NaN; such bounds fall back to 0.
		if (Double.isNaN(minZ)) minZ = 0.0;
		if (Double.isNaN(maxZ)) maxZ = 0.0;


		if (minZ == 0) minZ = minZ - gridStep;
		// Adds two grid rows of headroom above the curve, so the earlier example ends with maxZ
		// 650.
		maxZ = maxZ + 2 * gridStep;


		// A flat track at altitude 0 with gridStep 0 leaves both bounds at 0, which would divide
		// by zero in toPixelY, so a range of -1 to 1 is used instead.
		if (maxZ == 0 && minZ == 0) {
			maxZ = 1;
			minZ = -1;
		}

		// areaPaint is created here, so areaPaintFor relies on computeScale having run at least
		// once; areaPaintFor later replaces this shader with a gradient per land cover.
		areaPaint = createPaint(0xFFAA5500, 1, true);
        areaPaint.setShader(new LinearGradient(0, 0, 0, viewHeight,
                Color.argb(250, Color.red(0xFF873B00), Color.green(0xFF873B00), Color.blue(0xFF873B00)),
                Color.argb(180, Color.red(0xFF873B00), Color.green(0xFF873B00), Color.blue(0xFF873B00)),
                Shader.TileMode.CLAMP));
	}
	
	
	/**
	 * Permits at most one redraw per second and records the time only when a redraw is permitted.
	 */
	private boolean isRedrawAllowed() {
		long t = Calendar.getInstance().getTimeInMillis();
		boolean result = lastRedrawTime <= 0 || (t - lastRedrawTime >= 1000);
		if (result)
			lastRedrawTime = t;
		return result;
	}
	
	private Bitmap renderBitmap() {
		if (cachedBitmap != null) return cachedBitmap;
		// Returns null before layout, so onDraw draws nothing until the view has a size.
		if (viewWidth == 0 || viewHeight == 0) return null;
		
		cachedBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cachedBitmap);
		
		// area and border
		updateGraphRect();
		
		canvas.drawRect(graphRect.left, 0, viewWidth, graphRect.bottom, fillPaint);
		canvas.drawRect(graphRect.left, 0, viewWidth - 1, graphRect.bottom - 1, borderPaint);
		
		// diagram
		if (adventure == null) return null;
		
		areaPath.reset();
		linePath.reset();

		if (adventure.getPoints().size() == 0) return cachedBitmap;
				
		boolean isWalking = false, isRunning = false;
		
		if (adventure != null) {
			isWalking = adventure.getType().isWalking(); 
			isRunning = adventure.getType().isRunning();
	        
	        boolean isValid = (adventure.getPoints().size() > 0);
	        
	        if (isValid) {
		        // prevX is the left edge of the current land-cover segment, used to close its area
		        // down to the baseline.
		        float prevX = graphRect.left, lastX, alt;
		        
		        ArrayList<Point> pts = adventure.getPoints();
		
		    	// X is the cumulative distance up to and including the point, as a share of the
		    	// plot width. Example: vw 400, left 40, 2500 of 10000 gives x 140.
		    	float vw = viewWidth - graphRect.left;
		    	int coCode = pts.get(0).getCorine();
		    	int surfCode = pts.get(0).getCategory();
		    	
				// Walking adventures group surfaces by base code and running ones by render code,
				// so codes in the same group do not split the outline.
				if (isWalking) surfCode = Surface.fromCode(surfCode).getBaseCode();
				else if (isRunning) surfCode = Surface.fromCode(surfCode).getRenderCode();
	    		
		    	int p = 0;
	
		    	double dist = 0;
		    	for(Point pt : pts) {
					dist += pt.getDistance();
					lastX = (float)(vw * dist / totalDistance) + graphRect.left;
			    	alt = toPixelY(graphRect.bottom, pt.getZ(), maxZ, minZ);
	
			    	if (p == 0) {
			    		areaPath.moveTo(lastX, alt);
			    		p++;
			    	}
			    	else
			    		areaPath.lineTo(lastX, alt);
	
			    	if (!simple) {
				    	// When the land-cover code changes, the area so far is closed down to the
				    	// baseline between prevX and lastX and painted, and a new area starts at
				    	// this point.
				    	if (pt.getCorine() != coCode) {
				    		areaPath.lineTo(lastX, graphRect.bottom - 1);
				    		areaPath.lineTo(prevX, graphRect.bottom - 1);
				    		areaPath.close();
				    		
							if (!simple) {
								Corine corine = Corine.fromCode(coCode);
								// Land covers with an icon resource get a tiled icon pattern; the
								// others get a colour gradient.
								if (simple || corine.getIconRes() != 0)
									fillArea(canvas, coCode, areaPath); //icons
								else
									canvas.drawPath(areaPath, areaPaintFor(coCode)); //colors
							}
				    		
				    		areaPath.reset();
				    		areaPath.moveTo(lastX, alt);
				    		prevX = lastX;
				    		coCode = pt.getCorine();
				    	}
				    	
					}
		    	}
		    	
		    	// The last segment is closed down to the view's right edge, not to the last point.
		    	areaPath.lineTo(viewWidth - 1, graphRect.bottom - 1);
	    		areaPath.lineTo(prevX, graphRect.bottom - 1);
	    		areaPath.close();
	    		
				Corine corine = Corine.fromCode(coCode);
				
				if (simple || corine.getIconRes() != 0)
					fillArea(canvas, coCode, areaPath); //icons
				else
					canvas.drawPath(areaPath, areaPaintFor(coCode)); //colors
				
				// draw outline, switching paints for various surface types
				
		    	p = 0;
		    	dist = 0;		    	
		    	// A second pass builds the outline separately, so it is drawn over every filled
		    	// area.
		    	for(Point pt : pts) {
					dist += pt.getDistance();
					lastX = (float)(vw * dist / totalDistance + graphRect.left);
			    	alt = toPixelY(graphRect.bottom, pt.getZ(), maxZ, minZ);
	
			    	if (p == 0) {
			    		linePath.moveTo(lastX, alt);
			    		p++;
			    	}
			    	else
			    		linePath.lineTo(lastX, alt);
	
		    		int surface = pt.getCategory();
					if (isWalking) surface = Surface.fromCode(surface).getBaseCode();
					else if (isRunning) surface = Surface.fromCode(surface).getRenderCode();
					
					if (!simple)
						if (surface != surfCode) {			
							Paint currentPaint = Surface.fromCode(surfCode).getLinePaint();
							
						    // draw current 
							drawPathSafely(canvas, linePath, currentPaint);
							drawPathSafely(canvas, linePath, Surface.fromCode(surfCode).getOutlinePaint());
								
						    // prepare for new
							linePath.reset();
				    		linePath.moveTo(lastX, alt);
				    		surfCode = surface;				    		
				    	}	
		    	}
		    
		    	// final surface
			    if (simple)
			    {
					canvas.drawPath(linePath, simpleStrokePaint);
					canvas.drawPath(linePath, simpleStrokePaint);
			    }
			    else
			    {
					Paint currentPaint = Surface.fromCode(surfCode).getLinePaint();
					drawPathSafely(canvas, linePath, currentPaint);
					drawPathSafely(canvas, linePath, Surface.fromCode(surfCode).getOutlinePaint());
			    }
	        }
		}
		
		// grid, ticks & labels
		if (drawAll) {
				
			// altitude grid lines every gridStep meters, only the first row that fits gets a label
			float dy = (float)(gridStep * graphRect.bottom / (maxZ - minZ));  //altitude interval
			if (Double.isNaN(dy)) dy = 0;
			float height = graphRect.bottom;
			boolean rowLabelPending = true;
			// Rows are walked bottom up from minZ, so a row's label reads minZ plus its row count
			// times gridStep.
			int alt = (int)minZ;
			int th2 = labelTextSize / 2;
			
			if (dy != 0)
				while((height -= dy) >= 0) {
					alt += gridStep;
					canvas.drawLine(graphRect.left, height, viewWidth, height, gridPaint);
						
					// Only the lowest row whose label clears the top edge gets a label.
					if (rowLabelPending && (height - th2 > 0)) {
						rowLabelPending = false;
						String s = Integer.toString(alt);
						// The label is right-aligned 5 px left of the plot area.
						canvas.drawText(s, graphRect.left - labelPaint.measureText(s) - 5, height + th2 - 5, labelPaint);
					}
				}
				
			// Traces of under 1200 use the short formatter; the first label uses a format with its
			// unit, and later labels alternate with unlabelled ticks.
			boolean labelThisTick = true, isFirst = true, isShort = (totalDistance < 1200);
			// Pixel width of one labelStep. Example: labelStep 750, plot width 360 and total 8000
			// give 33.75.
			float dx = (float)(labelStep * graphRect.width() / totalDistance); //distance interval in px
			float left = graphRect.left;
			double dist = 0;
	
			if (dx > 0)
			while((left += dx) <= viewWidth) {
				dist += labelStep; //distance interval in m
	
				canvas.drawLine(left, 0, left, graphRect.bottom, tickPaint);
					
				if (labelThisTick) {
					labelThisTick = false;
					String s = isShort ? TrackingData.formatShortDistanceValue(dist) : TrackingData.formatLongDistance(dist);
					if (isFirst) { isFirst = false; s = isShort ? TrackingData.formatWholeDistance(dist) : TrackingData.formatLongDistanceWithUnit(dist, false); }
					float halfWidth = labelPaint.measureText(s) / 2.0f;
					// A label that would run past the right edge is skipped, but its tick is still
					// drawn.
					if (left + halfWidth < viewWidth) canvas.drawText(s, left - halfWidth, viewHeight - 5, labelPaint);
				}
				else labelThisTick = true;
			}
		}

		return cachedBitmap;
	}

	private Paint createPaint(int color, int width, boolean fill) {
		Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		brush.setColor(color);

		brush.setAntiAlias(true);
		brush.setDither(true);

		brush.setStrokeWidth(width);
		brush.setStrokeJoin(Paint.Join.ROUND);
		brush.setStrokeCap(Paint.Cap.ROUND);
		// Filled paints use FILL_AND_STROKE, so the stroke width also widens the filled shape.
		brush.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		
		return brush;
	}

	private Paint createLabelPaint() {
		Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		brush.setColor(Color.BLACK);

		brush.setAntiAlias(true);
		brush.setDither(true);

		brush.setStrokeWidth(1);
		brush.setTextSize(labelTextSize);
		brush.setTypeface(labelTypeface);
		brush.setStyle(Paint.Style.FILL_AND_STROKE);
		return brush;
	}
	
	/**
	 * A null paint is skipped, and drawing exceptions are printed rather than thrown, so one bad
	 * surface paint does not stop rendering.
	 */
	private void drawPathSafely(Canvas canvas, Path path, Paint paint)
	{
		if (paint == null) return;
		try {
			canvas.drawPath(path, paint);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Callers pass areaPath itself, so the parameter and the field are the same object. The icon
	 * is decoded on each call, and a decoding failure falls back to the colour gradient.
	 */
	private void fillArea(Canvas canvas, int coCode, Path path)
	{
		if (simple) {
			canvas.drawPath(areaPath, simplePaint);
		}
		else {
			Paint brush;
			Corine corine = Corine.fromCode(coCode);
			if (corine.getIconRes() != 0)
				try {
					Bitmap bitmap = BitmapFactory.decodeResource(super.getResources(), corine.getIconRes());
					Shader iconShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					shadePaint.setShader(iconShader);
					brush = shadePaint;
					
					canvas.drawPath(path, brush);
					return;
				}
				catch(Exception ex) { ex.printStackTrace(); }
			
			canvas.drawPath(areaPath, areaPaintFor(coCode));
		}
	}
	
	/**
	 * Every land cover shares the single areaPaint and its shader is replaced on each call, so the
	 * returned paint is valid only until the next call.
	 */
	private Paint areaPaintFor(int coCode)
	{
		int color = Corine.fromCode(coCode).getColor();
		areaPaint.setShader(new LinearGradient(0, 0, 0, viewHeight, 
             		   ColorUtils.withAlpha(color, 250), 
     		   ColorUtils.withAlpha(color, 150), 
     		   Shader.TileMode.CLAMP));
		
		return areaPaint;
	}

	
	/**
	 * Maps minZ to height (the bottom) and maxZ to 0 (the top). Example: height 300, range 300 to
	 * 650, altitude 475 gives y 150.
	 */
	protected float toPixelY(float height, double alt, double maxZ, double minZ) {
		return -((float)(height * (alt - minZ) / (maxZ - minZ)) - height);
	}

	private void initPaints(Context context) {
		// Surface paints are set up before any Surface line or outline paint is looked up during
		// rendering.
		Surface.initPaints();
		
		graphRect = new RectF();
		
		labelTextSize = context.getResources().getDimensionPixelSize(R.dimen.adventure_graph_text_size);
		
		labelPaint = createLabelPaint();

		fillPaint = createPaint(Color.argb(50, 0, 0, 0), 1, true);
		borderPaint = createPaint(Color.argb(100, 0, 0, 0), 1, false);
		gridPaint = createPaint(0xFF6D4736, 1, false);
		tickPaint = createPaint(0xFF36546D, 1, false);
		
		simpleStrokePaint = createPaint(Color.WHITE, 2, false);
		
		simplePaint = new Paint();
        shadePaint = new Paint();
        shadePaint.setColor(Color.WHITE);
        shadePaint.setStyle(Paint.Style.FILL);

        areaPath = new Path();
        linePath = new Path();
	}
	
	
	private void notifyTouchEnd() {
		if (touchListener == null) return;
		touchListener.onRelease();
	}
	
	private void notifyProgress(float x) {
		if (touchListener == null) return;
		// Measured against the full view width, not the plot area: x 240 of width 480 gives 50.
		int pc = (int)(100 * x) / viewWidth;
		touchListener.onProgress(pc);
	}
	
	private void updateGraphRect()
	{
		graphRect.left = 0;
		graphRect.right = viewWidth;
		graphRect.bottom = viewHeight;
		
		if (drawAll) {
			// The left margin fits four digits and a dot in the label font; the bottom margin fits
			// one text row plus 5 px.
			graphRect.left = labelPaint.measureText("0000.");
			graphRect.bottom = viewHeight - labelTextSize - 5;
		}
	}

	
	/* Public methods */
	
	public void applyAdventure(Adventure adventure, boolean redraw) {
		//kill old image
		if (cachedBitmap != null) {
			// The old image is dropped first, even on a throttled call. With redraw false,
			// computeScale and invalidate run only if a second has passed since the last permitted
			// redraw; otherwise the previous scale stays.
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		this.adventure = adventure;

		if (!redraw) if (!isRedrawAllowed()) return;
		
		computeScale();
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Rendering happens lazily here; later frames only copy the cached bitmap.
		Bitmap bitmap = renderBitmap();
		if (bitmap == null) return;
		canvas.drawBitmap(bitmap, 0, 0, null);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;

		// The plain fill gradient for simple mode spans the new height.
		simplePaint.setShader(new LinearGradient(0, 0, 0, viewHeight, 
         		   ColorUtils.withAlpha(0xFF964202, 250), 
 		   ColorUtils.withAlpha(0xFF964202, 100), 
 		   Shader.TileMode.CLAMP));
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		super.finalize();
	}

	
	public boolean getDrawAll() {
		return drawAll;
	}

	public boolean getSimple() {
		return simple;
	}

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false in simple mode or without a listener leaves the events unconsumed.
		if (simple || touchListener == null) return false;
		
		float x = event.getX();
		
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN: //press
	        	downX = x;
	        	touching = true;
	            break;
	        case MotionEvent.ACTION_MOVE: //drag
	        	if (downX < 0) return false;
	    		// Moves of under 5 px from the press point are not treated as drags, so a tap
	    		// stays a tap.
	    		if (Math.abs(downX - x) < 5) return false; 
	    		touching = true;
	    		dragged = true;
	    		notifyProgress(event.getX());
	            return true;
	        case MotionEvent.ACTION_UP: //release
	    		// ACTION_UP falls through to the cancel cases; release is reported only for
	    		// presses that were not dragged.
	    		if (!dragged) notifyTouchEnd();
	        case MotionEvent.ACTION_CANCEL: //cancel
	        case MotionEvent.ACTION_OUTSIDE: //cancel
	        	touching = false;
	            break;
	        default:
	        	// Other actions are consumed without clearing dragged.
	        	return true;
	    }
	    
	    // Reached after DOWN, UP, CANCEL and OUTSIDE, so a new press always starts undragged.
	    dragged = false;
	    return true;
	}

    public void setAdventure(Adventure adventure) {
		// Always recomputes, bypassing the once-per-second limit.
		applyAdventure(adventure, true);
	}
	
	public void setDrawAll(boolean drawAll) {
		// Takes effect only at the next render, since the cached bitmap is not dropped here.
		this.drawAll = drawAll;
	}
	
	public void setOnTouchListener(TouchListener listener) {
		touchListener = listener;
	}

	public void setSimple(boolean simple) {
		this.simple = simple;
	}	
}
