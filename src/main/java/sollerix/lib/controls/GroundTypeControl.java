/*
 * Draws a horizontal strip of ground-type tiles for an adventure, one band per run of consecutive
 * points sharing a corine code, with band widths proportional to distance travelled. setAdventure
 * stores each point's segment length and the total, then renderTiles paints the strip into an
 * off-screen bitmap that onDraw copies to the screen. onSizeChanged supplies the view size that
 * rendering needs and re-renders when the size changes. Tile images are loaded from assets on
 * demand and kept in a per-view cache, including failed lookups.
 */
package sollerix.lib.controls;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class GroundTypeControl extends View {
	
	/**
	 * Linear list of loaded tiles keyed by corine code; findTile returns the first entry with a
	 * matching code, or null when none was ever loaded.
	 */
	private class TileCache extends ArrayList<TileEntry>
	{
		public TileCache() {
			super();
		}
		
		public TileEntry findTile(int corine)
		{
			for (TileEntry t : this)
			{
				if (t.getCorine() == corine) return t;
			}
			return null;
		}
		
	}
	
	/**
	 * Pairs a corine code with its tiled drawable; the drawable is null when no asset could be
	 * opened for that code.
	 */
	private class TileEntry {
		private int corine;
		private BitmapDrawable drawable;
		
		
		
		public TileEntry(int corine, BitmapDrawable drawable) {
			super();
			this.corine = corine;
			this.drawable = drawable;
		}
		
		public BitmapDrawable getDrawable() {
			return drawable;
		}
		public int getCorine() {
			return corine;
		}
	}
	
	private TileCache tileCache;
	private Adventure adventure;
	private Context context;
	private Paint paint;
	private Bitmap cacheBitmap;
	private int viewWidth;
	private int viewHeight;
	private AssetManager assets;
	private boolean rendered;
	/**
	 * Sum of all segment distances set by setAdventure; it is the divisor in toPixels.
	 */
	private double totalDistance;

	public GroundTypeControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	public GroundTypeControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	/**
	 * Needs a non-zero size, so calls before onSizeChanged only return; rendered stays false until
	 * a full pass with points completes.
	 */
	private void renderTiles()
	{
		if (viewWidth == 0 || viewHeight == 0) return ;
		Canvas c;
		int x, prevCorine;
		double dist, prevDist;
		Point pt;
		BitmapDrawable drawable;
		
		
		// The old bitmap is recycled before a new one sized to the current view replaces it, so a
		// resize never draws into a stale bitmap.
		if (cacheBitmap != null)
		{
			if (!cacheBitmap.isRecycled())
			{
				cacheBitmap.recycle();
			}
			cacheBitmap = null;
		}
		cacheBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		
		c = new Canvas(cacheBitmap);
		
		// Fills the background with the dark grey paint from init, so an empty adventure still
		// shows a plain strip.
		c.drawRect(0, 0, viewWidth, viewHeight, paint);
		
		//if no adventure dont render
		if (adventure == null || adventure.getPoints().size()==0) return;
		
		dist = 0;
		prevDist = 0;
		
		prevCorine = adventure.getPoints().get(0).getCorine();
		
		// Starts at 1 because point 0 only seeds prevCorine; dist gathers the distances stored on
		// each following point until the code changes.
		for(int i=1; i < adventure.getPoints().size(); i++)
		{
			pt = adventure.getPoints().get(i);
			dist +=  pt.getDistance();
			if (pt.getCorine() != prevCorine)
			{
				//new corine index
				drawable = loadTile(prevCorine);
				// When the exact code has no image, code - 1 is tried and then code + 1;
				// prevCorine is reset from the next point right after.
				if (drawable == null) {
					//no drawable for corine, try the neighbouring codes
					//could happen there is no image for code
					drawable = loadTile(prevCorine - 1);
					if (drawable == null)
					{
						prevCorine += 1;
						drawable = loadTile(prevCorine);
					}
				}
				
				if (drawable != null)
				{
					x = toPixels(prevDist);
					// Band spans from the pixel offset of prevDist for toPixels(dist) pixels; e.g.
					// prevDist 300, dist 200, total 1000, width 500 gives bounds 150 to 250.
					drawable.setBounds(x, 0, toPixels(dist) + x, viewHeight);
					drawable.draw(c);
				}
				prevCorine = pt.getCorine();
				prevDist += dist;
				dist = 0;
			}
		}
		
		// The last run has no closing code change, so it is drawn from its start offset to the
		// right edge of the view.
		drawable = loadTile(prevCorine);
		
		if (drawable != null)
		{
			x = toPixels(prevDist);
			drawable.setBounds(x, 0, viewWidth, viewHeight);
			drawable.draw(c);
		}
		
		rendered = true;
		
	}
	
	/**
	 * Maps a distance to pixels along the width, e.g. 250 of 1000 on a 400 px view gives 100; a
	 * zero total yields NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
	 */
	private int toPixels(double dist)
	{
		return (int)((dist * viewWidth) / totalDistance);
	}
	
	private void init(Context context)
	{
		tileCache = new TileCache();
		
		this.context = context;
		
		assets = context.getAssets();
		
		paint = new Paint();
		paint.setColor(Color.argb(255, 51, 51, 51));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	/**
	 * Looks in the cache first; otherwise opens corine/<code>.png, wraps it in a drawable that
	 * repeats in both directions and caches the result.
	 */
	public BitmapDrawable loadTile(int corine)
	{
		
		TileEntry tileEntry;
		BitmapDrawable drawable;
		Bitmap bmp;
		InputStream stream;
		
		tileEntry = tileCache.findTile(corine);
		
		if (tileEntry != null)
		{
			return tileEntry.getDrawable();
		}
		
		drawable = null;
		
		try {
			
			stream = assets.open("corine/" + corine + ".png");
			try
			{
				bmp  = BitmapFactory.decodeStream(stream);
				drawable = new BitmapDrawable(context.getResources(), bmp);
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			finally
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			
		} catch (IOException ioe) {
			// missing tile images are cached as null
		}
		
		// The entry is added even when drawable is null, so later lookups of a missing code return
		// null from the cache without opening the asset again.
		tileCache.add(new TileEntry(corine, drawable));
		return drawable;
	}

	public Adventure getAdventure() {
		return adventure;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);

		if (viewWidth == 0 || viewHeight == 0) return;
		if (cacheBitmap == null) return;
		
		canvas.drawBitmap(cacheBitmap, 0, 0, null);
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewWidth = w;
		viewHeight = h;
		
		// Size changes re-render at the new size; setAdventure always re-renders.
		if (!rendered || w != oldw || h != oldh)
		{
			renderTiles();
		}
	}

	/**
	 * adventure must be non-null, as its points are iterated at once; each point after the first
	 * is given its distance from the previous point.
	 */
	public void setAdventure(Adventure adventure) {
		Point pt;
		Point prevPoint;
		double dist;
		this.adventure = adventure;
		
		prevPoint = null;
		
		totalDistance = 0;
		
		for(Iterator<Point> i = adventure.getPoints().iterator(); i.hasNext();) {
			pt = i.next();
			if (prevPoint != null)
			{
				dist = prevPoint.distanceTo(pt);
				//store the segment distance in the point
				if (Double.isNaN(dist)) dist = 0.0; 
				pt.setDistance(dist);
				totalDistance +=  pt.getDistance();
			}
			prevPoint = pt;
		}
		
		renderTiles();
		invalidate();
	}
	
	
}
