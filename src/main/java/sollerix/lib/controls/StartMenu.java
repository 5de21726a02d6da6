/*
 * Draws four wedge-shaped menu items fanned out from the view's right edge, and turns a tap on one
 * into its action id for a listener. Colours come from resources, then from XML attributes, and
 * the icons of the second and fourth items can come from the running application. onSizeChanged
 * builds each wedge's Path and hit Region, onDraw fills them and places the icons, and
 * onTouchEvent tracks a press from DOWN to UP. Paths, regions, icons and menuIds share the same
 * four indexes.
 */
package sollerix.lib.controls;

import sollerix.lib.AppBase;
import sollerix.lib.HelpFeature;
import sollerix.lib.R;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StartMenu extends View
{
	public interface OnStartMenuOnClickListener {
		public void onItemClick(int id);
	}

	/**
	 * Sweeps in buildItemPath are clamped to just under a full turn.
	 */
	private final float maxAngle = 359.9999f;

	private int normalColor;
	private int pressColor;

	private Paint normalPaint;
	private Paint pressPaint;

	private float outerRadius;
	private float innerRadius;

	private Path[] paths;
	private Region[] regions;

	/**
	 * Item drawn with pressPaint, or -1 for none; it is cleared at the start of every touch event.
	 */
	private int pressedIndex = -1;

	private Bitmap[] icons;

	/**
	 * Action ids handed to the listener for each item index, in the same order as the icons.
	 */
	private int[] menuIds;

	public StartMenu(Context context, AttributeSet attrs) {
		super( context, attrs);
		this.initColors(context, attrs);
	}

	public StartMenu(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle);
		this.initColors(context, attrs);
	}

	private void initColors(Context context, AttributeSet attrs) {
		Resources res = context.getResources();
		this.normalColor = ColorUtils.getColor(context, R.color.start_menu);
		this.pressColor = ColorUtils.getColor(context, R.color.appthemelight_color);
		
		// Attributes are read after the resource defaults, so menuColor and menuPressColor set in
		// XML override them.
		this.readAttributes(context, attrs);
		
		/* The icon of the last item may be provided by the application. */
		int appInfoIconRes = 0;
		// The second item's icon is ic_start_info in the editor or when there is no application
		// instance; otherwise it is whatever getStartIcon returns.
		int startIconRes = R.drawable.ic_start_info;
		if(!super.isInEditMode()) {
			AppBase app = AppBase.getInstance();
			if(app != null) {
				startIconRes = app.getStartIcon();
				HelpFeature notificator = app.getNotificationHelper();
				if(notificator != null) {
					appInfoIconRes = notificator.getIconRes();
				}
			}
		}
		// 0 means no icon was supplied, so the info icon is used instead.
		if(appInfoIconRes == 0) {
			appInfoIconRes = R.drawable.ic_start_info;
		}
		
		this.icons = new Bitmap[4];
		this.icons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_start_adventures);
		this.icons[1] = BitmapFactory.decodeResource(res, startIconRes);
		this.icons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_start_map);
		this.icons[3] = BitmapFactory.decodeResource(res, appInfoIconRes);
		
		this.menuIds = new int[] { 
				R.id.action_adventures,
				R.id.action_pois,
				R.id.action_maps,
				R.id.action_app_info	 
				};

		this.paths 		= new Path[4];
		this.regions 	= new Region[4];
		
		this.normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.normalPaint.setStyle(Paint.Style.FILL);
		this.normalPaint.setColor(this.normalColor);
		this.normalPaint.setStrokeWidth(1);
		
		this.pressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.pressPaint.setStyle(Paint.Style.FILL);
		this.pressPaint.setColor(this.pressColor);
		this.pressPaint.setStrokeWidth(1);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if(attrs == null) {
			return;
		}
		
		TypedArray a = context.obtainStyledAttributes(
			attrs, R.styleable.StartMenu);
		
		// Only attributes actually set in XML appear in the index list, so the others keep their
		// defaults.
		for(int i = 0; i < a.getIndexCount(); i++ ) {
			int attr = a.getIndex(i);
			if(attr == R.styleable.StartMenu_menuColor  ) {
				this.normalColor = a.getColor(attr, this.normalColor);
			}
			if(attr == R.styleable.StartMenu_menuPressColor  ) {
				this.pressColor = a.getColor(attr, this.pressColor);
			}
		}
		
		// The TypedArray must be recycled after use.
		a.recycle();
	}

	/**
	 * Builds the same wedge outline as a rose segment, but shifts startAngle by only 0.75 degrees.
	 * Worked: an item at angle 90 with sweep 45 has an outer arc from 89.25 to 134.25, with radial
	 * edges at 90.75 and 132.75.
	 */
	private Path buildItemPath(float x, float y, float inRadius, float outRadius, float startAngle, float sweepAngle ){
		if( sweepAngle > this.maxAngle) {
			sweepAngle = this.maxAngle;
		}
		if( sweepAngle < -this.maxAngle) {
			sweepAngle = -this.maxAngle;
		}
		final float moveAngle = 1.5f;
		startAngle = startAngle - 0.75f;		

		RectF mainRing 		= new RectF(x - outRadius, y - outRadius, x + outRadius, y + outRadius);
		RectF interiorRing 	= new RectF(x - inRadius, y - inRadius, x + inRadius, y + inRadius);

		Path result = new Path();
		double startAngleRadians = Math.toRadians(startAngle + moveAngle);
		result.moveTo((float)(x + inRadius*Math.cos(startAngleRadians)), (float)(y + inRadius*Math.sin(startAngleRadians)));
		result.lineTo((float)(x + outRadius*Math.cos(startAngleRadians)), (float)(y + outRadius*Math.sin(startAngleRadians)));
		result.arcTo(mainRing, startAngle, sweepAngle);

		double endAngleRadians = Math.toRadians(startAngle + sweepAngle - moveAngle);
		result.lineTo((float)(x + inRadius*Math.cos(endAngleRadians)), (float)(y + inRadius*Math.sin(endAngleRadians)));
		result.arcTo(interiorRing, startAngle + sweepAngle, -sweepAngle);

		return result;
	}

	private void storeItemPath(Path path, int index) {
		this.paths[index] = path;

		RectF bounds = new RectF();
		path.computeBounds(bounds, true);

		Region newRegion = new Region();
		// The hit region is the path clipped to its integer bounds.
		newRegion.setPath(path, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));

		this.regions [index] = newRegion;
	}

	/**
	 * Returns a square of half-side side, centred at radius r and angle startAngle from (x, y).
	 */
	private RectF computeIconRect(float startAngle, float x, float y, float r, float side)
	{
		float x1 = (float)(x + r * Math.cos(Math.toRadians(startAngle)));
		float y1 = (float)(y + r * Math.sin(Math.toRadians(startAngle)));
		return new RectF(x1 - side, y1 - side, x1 + side,y1 + side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The centre x is the right edge minus 2, matching actW in onSizeChanged. Vertically the
		// centre is h/2, while the paths use h/2 - 2.
		int w = getMeasuredWidth() -2;
		int h = getMeasuredHeight();
		int centerX = w;
		int centerY = h / 2;


		// Icons sit midway between the radii. Worked with w=302: radii 120 and 300 give an icon
		// radius of 210 and a half-side of 60.
		float iconRadius = (this.outerRadius + this.innerRadius) / 2;
		// 112.5 is the middle of the first item's 90..135 span; each 45-degree step moves to the
		// middle of the next item.
		float startAngle = 112.5f;
		/* Each item spans 45 degrees; the icon side is a third of the radius's gap. */
		float segmentAngle = 45f;
		float iconSide = (this.outerRadius - this.innerRadius)/3;
		/* Draw segments. */
		for(int i=0; i < this.paths.length; i++)
		{
			canvas.drawPath(this.paths [i], 
					this.pressedIndex == i ?  this.pressPaint : this.normalPaint);

			Bitmap icon = this.icons [i];
			canvas.drawBitmap(icon, 
					null, 
					computeIconRect(startAngle, centerX, centerY, iconRadius, iconSide),
					null);

			startAngle += segmentAngle;
		}
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		if(w == 0 || h == 0)
			return;

		// The outer radius and the centre x both equal actW, so the fan reaches from the right
		// edge to the left edge.
		int actW = w - 2;
		int actH = h / 2 - 2;

		this.outerRadius = actW;
		this.innerRadius = actW / 2.5f;

		// Screen angles grow clockwise from the right. Item 0 spans 90..135, below the centre;
		// item 1 spans 135..180; item 2 spans 180..225; item 3 spans 225..270, above the centre.
		float angle = 90f;
		float angleSize = 45f;

		Path path = buildItemPath(actW, actH, this.innerRadius, actW, angle, angleSize);
		this.storeItemPath(path, 0);

		path = buildItemPath(actW, actH, this.innerRadius, this.outerRadius, angle + angleSize, angleSize);
		this.storeItemPath(path, 1);

		angle += angleSize * 2;
		path = buildItemPath(actW, actH, this.innerRadius, this.outerRadius, angle, angleSize);
		this.storeItemPath(path, 2);

		angle += angleSize;
		path = buildItemPath(actW, actH, this.innerRadius, this.outerRadius, angle, angleSize);
		this.storeItemPath(path, 3);
	}

	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		this.pressedIndex = -1;
		int x = (int) event.getX();
		int y = (int) event.getY();		

		switch (action)
		{
		// Returning false for a DOWN outside every item means the rest of that gesture is not
		// delivered to this view.
		case MotionEvent.ACTION_DOWN:
			boolean inSegment = false;
			for(int i=0;i<this.regions.length;i++ ){
				if(this.regions[i].contains(x, y)){
					this.pressedIndex = i;
					this.trackingIndex = i;
					inSegment = true;
					break;
				}
			}

			if(!inSegment) {
				return false;
			}
			invalidate();
			return true;

		case MotionEvent.ACTION_UP:
			boolean isValidPress = false;	

			for(int i=0;i<this.regions.length;i++ ){
				// The click goes to whichever item the finger is lifted over, as long as no move
				// left every item first.
				if(this.trackingIndex >= 0 && this.regions[i].contains(x, y)){
					isValidPress = true;
					this.trackingIndex = -1;
					this.notifyItemClick(i);
					break;
				}
			}

			if(!isValidPress) {
				return false;
			}

			invalidate();
			return true;

		case MotionEvent.ACTION_CANCEL:
			this.trackingIndex = -1;
			invalidate();
			return true;

		case MotionEvent.ACTION_OUTSIDE:
			invalidate();
			return true;

		// Moving outside every item ends tracking; staying inside returns true without a redraw.
		case MotionEvent.ACTION_MOVE:
			if( this.trackingIndex >= 0) {
				for(int i=0; i< this.regions.length; i++ ) {
					if( this.regions[i].contains(x, y)) {
						/* The touch is still on an item. */
						return true;
					}
				}
				this.pressedIndex = -1;
				this.trackingIndex = -1;
			}
			
			invalidate();
			return false;
		}
		return false;
	}

	
	/**
	 * Item where the current press started, or -1 for none. Cancel, a completed click and leaving
	 * every item all reset it.
	 */
	private int trackingIndex = -1;
	
	private OnStartMenuOnClickListener clickListener;
	
	private void notifyItemClick(int index) {
		if(this.clickListener == null) {
			return;
		}
		if(index < 0 || index >= this.menuIds.length) {
			return;
		}
		// The listener receives the menu action id, not the index.
		this.clickListener.onItemClick(this.menuIds [index]);
	}
	
	public void setOnStartMenuOnClickListener(OnStartMenuOnClickListener onStartMenuOnClickListener) {
		this.clickListener = onStartMenuOnClickListener;
	}

}
