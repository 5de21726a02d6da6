/*
 * Draws a ring of tappable wedges around a centre disc, marks the wedges that hold items, and
 * reports taps to a listener as bearing values. initSegments sizes the per-slot arrays and loads
 * the icons. onSizeChanged builds each wedge's Path and hit Region from the view width, and onDraw
 * paints them from the hasItems flags and pressedIndex. onTouchEvent tests each touch against the
 * regions. Icons, bearings, flags, paths and regions share one slot index; with photo support an
 * extra last slot is the centre disc. After any call that reruns initSegments, paths and regions
 * stay empty until onSizeChanged runs again.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.signs.Sign;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignControl extends View
{
	/**
	 * A wedge tap passes the bearing stored in angles for that wedge; a tap on the centre disc
	 * calls onCameraClick instead.
	 */
	public interface OnSignControlClickListener {
		/**
		 * Happens when a segment of a rose is clicked.
		 * 
		 * @param seg	0, 45, 90, .., 315 
		 */
		public void onSegmentClick(int seg);
		
		/**
		 * Happens when the photo of the rose control is clicked.
		 * This is applicable only when photo support is on.
		 */
		public void onCameraClick();
	}

	/**
	 * Upper bound for a sweep in buildSegmentPath, kept just below a full turn so no arc of 360
	 * degrees or more reaches arcTo.
	 */
	private final float maxAngle = 359.9999f;
	
	private OnSignControlClickListener clickListener;

	private Bitmap photo;
	/**
	 * Theme colour darkened by 0.7; it fills wedges that have items and is multiplied into every
	 * tinted disabled icon.
	 */
	private int baseColor;
	private Paint ringPaint;
	private Paint borderPaint;
	private Paint normalPaint;
	private Paint activePaint;
	private Paint pressedPaint;
	private Paint pressedActivePaint;
	private RectF photoRect;	

	private float outerRadius;
	private float innerRadius;
	private float segmentAngle;
		
	/**
	 * Bearing reported for each slot: the wedge's screen angle plus 90, wrapped into 0..359. Once
	 * onSizeChanged has run, the photo slot holds cameraValue instead.
	 */
	private int[] angles;
	private Path[] paths;
	private Region[] regions;
	/**
	 * Per-slot flag that makes onDraw choose the active paint and enabled icon over the normal
	 * paint and disabled icon.
	 */
	private boolean[] hasItems;

	private Bitmap[] disabledIcons;
	private Bitmap[] enabledIcons;
	

	/**
	 * Slot drawn with a pressed paint; -1 when none.
	 */
	private int pressedIndex = -1;

	private int segmentCount = 4;
	private boolean supportsPhoto;
	/**
	 * Marker stored in angles for the photo slot; notifySegmentClick compares against it to tell a
	 * camera tap from a bearing.
	 */
	private final int cameraValue = 2003;
	private int borderColor;
	private int fillColor;
	private int accentColor;
	private int pressedFillColor;
	private Sign.Type signType = Sign.Type.Simple;
	
	public SignControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initColors(context);
	}

	public SignControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initColors(context);
	}

	public Sign.Type getType() {
		return signType;
	}

	/**
	 * initSegments reallocates every per-slot array, so hasItems is cleared here and paths and
	 * regions stay empty until the next onSizeChanged.
	 */
	public void setType(Sign.Type type) {
		this.signType = type;
		initSegments();
	}

	private void initColors(Context context) {
		// In the layout editor the border paint is black instead of white, and the icons are not
		// tinted.
		boolean isInEditor = super.isInEditMode();
		
		this.baseColor = ColorUtils.darken(ColorUtils.getColor(context, R.color.appthemelight_color), 0.7f);
		this.borderColor = isInEditor ? Color.BLACK : Color.WHITE;
		this.fillColor = this.baseColor;
		this.accentColor = ColorUtils.getColor(context, R.color.appthemelight_color);
		// The pressed fill is the accent colour at alpha 165 of 255.
		this.pressedFillColor = ColorUtils.withAlpha(this.accentColor, 165);
		
		// The ring behind the wedges is baseColor darkened again by half, at alpha 80.
		this.ringPaint = createPaint( 
				ColorUtils.withAlpha (ColorUtils.darken(this.baseColor, 0.5f), 80),
				true);

		this.borderPaint = createPaint(0xFFE2E2E2, true);
		this.normalPaint = createPaint(this.borderColor, true);		
		this.activePaint = createPaint(this.fillColor, true);
		this.pressedPaint = createPaint(this.pressedFillColor, true);
		this.pressedActivePaint = createPaint(this.accentColor, true);

		initSegments();
	}
	
	/**
	 * Arrays have segmentCount slots, plus one for the photo when supportsPhoto is already true.
	 * setSupportsPhoto runs this again when the value changes, as does setType.
	 */
	private void initSegments() {
		this.segmentCount = this.signType.getSize();
		// The division is done in integers before the float store: 4 slots give 90 degrees and 8
		// give 45.
		this.segmentAngle = 360 / this.segmentCount;

		// When present, the photo slot is the last index, equal to segmentCount.
		int adjustedSegmentCount = this.supportsPhoto ? this.segmentCount+1 : this.segmentCount;
		disabledIcons = 	new Bitmap[adjustedSegmentCount];
		enabledIcons = 		new Bitmap[adjustedSegmentCount];
		angles = 		new int[adjustedSegmentCount];
		hasItems = 		new boolean[adjustedSegmentCount];
		paths = 		new Path[adjustedSegmentCount];
		regions = 		new Region[adjustedSegmentCount];
		Resources res = super.getResources();

		/* Load images of rose segments (4 or 8). */
		for (int i = 0; i < this.segmentCount; i++) {
			/* The icon of a segment is chosen by its azimuth angle. */
			int azimuth = (int) (i * segmentAngle);
			loadSegmentIcon(res, i, azimuth, this.baseColor);
			/* Shift the azimuth angle by 90 degrees into the range 0..359. */
			int stdAngle = azimuth + 90;
			if(stdAngle >= 360) {
				stdAngle = stdAngle - 360;
			}
			// Worked: with 4 slots, azimuths 0, 90, 180 and 270 become 90, 180, 270 and 0. Screen
			// angle 0 points right and grows clockwise, so the right wedge reports 90 and the top
			// one reports 0.
			angles[i] = stdAngle;
		}

		/* With complex signs configured but a simple sign shown, the third
		 * segment gets neither a disabled icon nor a region. */
		if (Shared.AppConfig.getSignType() == Sign.Type.Complex && this.signType == Sign.Type.Simple) {
			// regions[2] is already null in the fresh array; the matching check in storeSegment is
			// what keeps it null after layout.
			disabledIcons[2] = null;
			regions[2] = null;
		}
		
		if(this.supportsPhoto) {			
			int segmentAngleIndex = adjustedSegmentCount - 1;
			Bitmap cameraIcon = BitmapFactory.decodeResource(res, R.drawable.ic_button_camera_big);
			enabledIcons[segmentAngleIndex] = cameraIcon;
			if(super.isInEditMode()) {
				disabledIcons[segmentAngleIndex] = cameraIcon;
			} else {
				// The tinted copy comes from a LightingColorFilter that multiplies each channel by
				// baseColor and adds 1.
				Bitmap grayCameraIcon = Bitmap.createBitmap(cameraIcon.getWidth() - 1, cameraIcon.getHeight() - 1, Bitmap.Config.ARGB_8888);
				Paint paint = new Paint();
				paint.setColorFilter(new LightingColorFilter(this.baseColor, 1));
				Canvas c = new Canvas(grayCameraIcon);
				c.drawBitmap(cameraIcon, 0, 0, paint);
				disabledIcons[segmentAngleIndex] = grayCameraIcon;
			}
		}
	}

	/** 
	 * Loads from resources the image of the specified segment.
	 * @param res The resources instance to access drawables.
	 * @param index The index of segment in the list 0, 1, .. 3 (segmentCount).
	 * @param angle The azimuth angle of the image 0, 45, .., 315.
	 * @param hueColor Tint color to be applied on the disabled image.
	 */
	private void loadSegmentIcon(Resources res, int index, int angle, int hueColor)
	{
		// The complex type uses the direction's letter icon; any other type uses its next icon.
		Sign.Direction direction = Sign.Direction.fromAngle(angle);
		int nextIconRes = signType == Sign.Type.Complex ? direction.getLetterIcon() : direction.getNextIcon();
		Bitmap icon = BitmapFactory.decodeResource(res, nextIconRes);
		enabledIcons[index] = icon;

		if(super.isInEditMode()) {
			disabledIcons[index] = icon;
		} else {
			Bitmap grayIcon =  Bitmap.createBitmap(icon.getWidth() - 1, icon.getHeight() - 1, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setColorFilter(new LightingColorFilter(hueColor, 1));		
			Canvas c = new Canvas(grayIcon);
			c.drawBitmap(icon, 0, 0, paint);
			disabledIcons[index] = grayIcon;
		}
	}
		
	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Cleared on every event, so a wedge stays marked as pressed only after a DOWN lands
		// inside a region.
		this.pressedIndex = -1;
		int x = (int) event.getX();
		int y = (int) event.getY();		

		switch (action)
		{
		// Returning false for a DOWN outside every region means the rest of that gesture is not
		// delivered to this view.
		case MotionEvent.ACTION_DOWN:
			boolean inSegment = false;
			for(int i=0;i<this.regions.length;i++ ) {
				// Null regions are never hit: slot 2 in the simple-over-complex case, and every
				// slot before layout.
				if(this.regions[i] == null) {
					continue;
				}
				
				if(this.regions[i].contains(x, y)) {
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
			
			// The click fires for whatever region the finger is lifted over, which need not be the
			// one pressed on DOWN, unless a move left every region first.
			for(int i=0;i<this.regions.length;i++ ) {
				if(this.regions[i] == null) {
					continue;
				}

				if(this.trackingIndex >= 0 && this.regions[i].contains(x, y)) {
					isValidPress = true;
					this.trackingIndex = -1;
					notifySegmentClick(i);
					break;
				}
			}
			
			if(!isValidPress) {
				return false;
			}
			
			invalidate();
			return true;

		// Cancel drops tracking, so a later UP fires nothing.
		case MotionEvent.ACTION_CANCEL:
			this.trackingIndex = -1;
			invalidate();
			return true;

		case MotionEvent.ACTION_OUTSIDE:
			invalidate();
			return true;

		// Leaving every region ends tracking, so lifting later over any wedge fires nothing.
		// Staying inside returns true without a redraw.
		case MotionEvent.ACTION_MOVE:
			if(this.trackingIndex >= 0) {
				for(int i=0;i<this.regions.length;i++ ) {
					if(this.regions[i] == null) {
						continue;
					}
					
					if(this.regions[i].contains(x, y)) {
						/* The touch is still on a segment. */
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
	 * The stroke width matters only when fill is false; every caller here passes true.
	 */
	private Paint createPaint(int color, boolean fill)
	{
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setAntiAlias(true);
		p.setStyle((fill ? Paint.Style.FILL : Paint.Style.STROKE));
		p.setColor(color);
		p.setStrokeWidth(1);
		return p;
	}

	/**
	 * Builds one wedge outline: a radial edge from the inner to the outer radius, the outer arc, a
	 * radial edge back in, then the inner arc reversed. Angles are in degrees, with 0 pointing
	 * right and growing clockwise, as both arcTo and the cos/sin points use with y downward.
	 * Worked for a 90-degree wedge at startAngle 0: the shift gives -44.25, so the outer arc spans
	 * -44.25 to 45.75, and the radial edges sit 1.5 degrees inside, at -42.75 and 44.25.
	 */
	private Path buildSegmentPath(float x, float y, float inRadius, float outRadius, float startAngle, float sweepAngle ){
		if( sweepAngle > maxAngle) {
			sweepAngle = maxAngle;
		}
		if( sweepAngle < -maxAngle) {
			sweepAngle = -maxAngle;
		}
		
		final float angleLargeEnough = 1.5f;
		/* Shift the start so that the segment is centered around startAngle. */
		startAngle = startAngle - (segmentAngle / 2 - 0.75f);		
		
		RectF mainRing 		= new RectF(x - outRadius, y - outRadius, x + outRadius, y + outRadius);
		RectF interiorRing 	= new RectF(x - inRadius, y - inRadius, x + inRadius, y + inRadius); 

		Path result = new Path();
		double startAngleRadians = Math.toRadians(startAngle + angleLargeEnough);
		result.moveTo((float)(x + inRadius*Math.cos(startAngleRadians)), (float)(y + inRadius*Math.sin(startAngleRadians)));
		result.lineTo((float)(x + outRadius*Math.cos(startAngleRadians)), (float)(y + outRadius*Math.sin(startAngleRadians)));
		result.arcTo(mainRing, startAngle, sweepAngle);

		double endAngleRadians = Math.toRadians(startAngle + sweepAngle - angleLargeEnough);
		result.lineTo((float)(x + inRadius*Math.cos(endAngleRadians)), (float)(y + inRadius*Math.sin(endAngleRadians)));
		/* Assure that we go in the reversed direction. */
		result.arcTo(interiorRing, startAngle + sweepAngle, -sweepAngle);			

		return result;
	}

	/**
	 * Returns a square of half-side side, centred at radius r1 and angle halfAngle minus
	 * segmentAngle/2. onDraw passes segmentAngle/2 + i*segmentAngle, so the icon sits at
	 * i*segmentAngle, the middle line of wedge i.
	 */
	private RectF computeIconRect(float halfAngle, float x, float y, float r1, float side)
	{
		float startAngle = halfAngle - segmentAngle/2;
		
		float x1 = (float)(x + r1*Math.cos(Math.toRadians(startAngle)));
		float y1 = (float)(y + r1*Math.sin(Math.toRadians(startAngle)));
		return new RectF(x1 - side, y1 - side, x1 + side,y1 + side);
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{		
		// Nothing is built for a zero width or height.
		if(w == 0 || h == 0)
			return;

		int centerX = w/2;
		int centerY = h/2;

		// The radii follow the width only, so the rose assumes a view about as tall as it is wide.
		// Worked: w=200 gives a centre at 100, an outer radius of 92 and an inner radius of 40.
		outerRadius 	= -8 + centerX;
		innerRadius 	= centerX / 2.5f;

		float startAngle 	= 0;
		float endAngle 		= startAngle + segmentAngle;

		/* Create paths for segments */
		for(int i=0; i < this.segmentCount; i++)
		{
			// Wedge i starts at screen angle i*segmentAngle, before buildSegmentPath applies its
			// half-wedge shift.
			Path path = buildSegmentPath(centerX, centerY, innerRadius, outerRadius, startAngle, endAngle - startAngle);
			this.storeSegment(path, i);

			startAngle += segmentAngle;
			endAngle = startAngle + segmentAngle;
		}

		if(!this.supportsPhoto) {
			return;
		}

		int segmentAngleIndex = this.segmentCount;
		Path path = new Path();
		// The centre disc sits 4 pixels inside the inner radius. photoRect is a square of
		// half-side innerRadius/1.5, for example 26.67 for an inner radius of 40.
		path.addCircle(centerX, centerY, innerRadius - 4, Path.Direction.CCW);
		this.storeSegment(path, segmentAngleIndex);
		angles [segmentAngleIndex] = cameraValue;
		float camRad = innerRadius / 1.5f;
		photoRect = new RectF(centerX - camRad, centerY - camRad, centerX + camRad, centerY + camRad);
	}

	private void storeSegment(Path path, int index)
	{
		// Indexes past the end of the arrays are ignored.
		if(index >= this.paths.length) {
			return;
		}

		this.paths[index] = path;

		/* With complex signs configured but a simple sign shown, the third segment gets no region. */
		if(index == 2 && Shared.AppConfig.getSignType() == Sign.Type.Complex && this.signType == Sign.Type.Simple) {
			return;
		}

		RectF bounds = new RectF();

		path.computeBounds(bounds, true);

		Region newRegion = new Region();
		// The clip is the path bounds truncated to ints, so the hit area follows the path shape
		// within that box.
		newRegion.setPath(path, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));

		this.regions [index] = newRegion;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();		
		int centerX = w/2;
		int centerY = h/2;
		
		// Icons sit on a circle of radius centerX/1.5 + 8. With w=200 that is 74.67, and
		// iconRadius is (92-40)/3 = 17.33, giving icons about 34.67 pixels wide.
		float ringR = (centerX / 1.5f + 8);
		float startAngle = segmentAngle/2;
		/* Half of the side of an icon rectangle. */
		float iconRadius = (outerRadius -  innerRadius)/3;

		canvas.drawCircle(centerX, centerY, 4 + outerRadius, this.ringPaint);
		
		// Without a photo slot the centre is a plain light disc.
		if(!this.supportsPhoto) {
			canvas.drawCircle( centerX, centerY, innerRadius - 4, this.borderPaint);
		}
		/* The segments of the rose. */
		for(int i=0; i < this.segmentCount; i++)
		{
			if(this.paths[i] != null) {
				if(this.hasItems[i]) {
					canvas.drawPath(this.paths[i], this.pressedIndex == i ? this.pressedActivePaint : this.activePaint);				
					if(!super.isInEditMode()) {
						canvas.drawBitmap(
							this.enabledIcons[i],
							null, 
							computeIconRect(startAngle, centerX, centerY, ringR, iconRadius),
							null);
					}
				} else {
					canvas.drawPath(this.paths[i], this.pressedIndex == i ? this.pressedPaint : this.normalPaint);				
					// disabledIcons[2] can be null in the simple-over-complex case, and then no
					// icon is drawn for it.
					if(!super.isInEditMode() && this.disabledIcons[i] != null) {
						canvas.drawBitmap(
							this.disabledIcons[i],
							null, 
							computeIconRect(startAngle, centerX, centerY, ringR, iconRadius),
							null);
					}
				}
			}
			
			startAngle += segmentAngle;
		}


		if(!this.supportsPhoto) {
			return;
		}
		
		/* Draw photo segment. */
		int segmentAngleIndex = this.segmentCount;

		// The photo slot follows the same paint rules as the wedges; in the editor no bitmap is
		// drawn over it.
		if(this.hasItems[segmentAngleIndex]) {
			canvas.drawPath(this.paths [segmentAngleIndex], this.pressedIndex == segmentAngleIndex ? this.pressedActivePaint : this.activePaint);
			if(super.isInEditMode()) {
				return;
			}
			canvas.drawBitmap(this.enabledIcons[segmentAngleIndex], null, this.photoRect, null);
		} else {
			canvas.drawPath(this.paths [segmentAngleIndex], this.pressedIndex == segmentAngleIndex ? this.pressedPaint : this.normalPaint);
			if(super.isInEditMode()) {
				return;
			}
			// A photo replaces the tinted camera icon, but only while the slot has no items.
			if(this.photo != null) {
				drawPhoto(canvas);
			} else {
				canvas.drawBitmap(this.disabledIcons [segmentAngleIndex], null, this.photoRect, null);
			}
		}	
	}

	/**
	 * Draws a photo in the center of the control.
	 * 
	 * @param canvas canvas
	 */
	private void drawPhoto(Canvas canvas) {
		if(this.photo == null) {
			return;
		}
		
		// Shrinks the square photoRect along the short axis of a non-square photo, by a quarter of
		// the gap on each side.
		int rectW = (int) this.photoRect.width();
		// Works on a copy, so the shared photoRect stays square for the next draw.
		RectF photoRect = new RectF(this.photoRect);
		int bitmapW = this.photo.getWidth();
		int bitmapH = this.photo.getHeight();
		/* If the image is a square, then don't adjust the top
		 * and the bottom of the clipping region. */
		if(bitmapW != bitmapH) {
			// Worked: a 400x300 photo in a 53-pixel rect gives newH = 300*53/400 = 39 and dif =
			// 14. dif/4 is integer division, so the top and bottom each move in by 3.
			if (bitmapW > bitmapH) {
				int newH = bitmapH * rectW;
				newH = newH / bitmapW;
				int dif = rectW - newH;
				float secondMargin = dif / 4;
				photoRect.top = photoRect.top + secondMargin;
				photoRect.bottom = photoRect.bottom - secondMargin;

			} else {
				int newW = bitmapW * rectW;
				newW = newW / bitmapH;

				int dif = rectW - newW;
				float secondMargin = dif / 4;
				photoRect.left = photoRect.left + secondMargin;
				photoRect.right = photoRect.right - secondMargin;
			}
		} 	
		
		canvas.drawBitmap(photo, null, photoRect, null);
	}

	public void applySignHeader(Sign sign) {
		// Sets the flag only on the first slot whose bearing equals the sign's direction in
		// degrees. With no match nothing changes and no redraw is requested.
		int direction = sign.getDirection().getDegrees();		
		for(int i=0; i<this.segmentCount; i++)
		{
			if(direction != this.angles[i]) {
				continue;
			}
			
			this.hasItems [i] = sign.getItems().size() > 0;
			/* "Refresh" UI - draw the control again. */
			invalidate();
			break;
		}
	}
	
	public void applyDirectionFlags(Sign sign) {
		if(sign == null){
			return;
		}

		// Every wedge flag is recomputed; the photo slot's flag is never touched here.
		for(int i=0; i < this.segmentCount; i++)
		{
			// angles holds bearings, so fromAngle receives the shifted value here, not the azimuth
			// used to choose the icons.
			Sign.Direction d = Sign.Direction.fromAngle(this.angles[i]);
			this.hasItems[i] = false;
			/* Check if there are items for current direction. */
			if(sign.getItems().filterByDirection(d).size() > 0) {
				this.hasItems[i] = sign.getItems().filterByDirection(d).size() > 0;
			}
		}
		
		/* "Refresh" UI - draw the control again. */
		super.invalidate();
	}
	
	private void notifySegmentClick(int index) {
		if(this.clickListener == null) {
			return;
		}
		if(index < 0 || index >= this.angles.length) {
			return;
		}

		// Camera taps are told apart by the marker value, not by their index.
		if(this.angles [index] == this.cameraValue) {
			this.clickListener.onCameraClick();
		} else {
			this.clickListener.onSegmentClick(this.angles [index]);
		}
	}
	
	/**
	 * Slot where the current gesture went down, or -1 when no gesture is tracked. An UP fires a
	 * click only while this is 0 or more.
	 */
	private int trackingIndex = -1;

	public void setOnSignControlOnClickListener(
			OnSignControlClickListener onSignControlOnClickListener) {
		this.clickListener = onSignControlOnClickListener;
	}
	
	public void setPhoto(Bitmap photo) {
		// Ignored unless photo support is already on, so setSupportsPhoto(true) must come first.
		if(!this.supportsPhoto) {
			return;
		}
		
		this.photo = photo;
		invalidate();
	}

	public void setSupportsPhoto(boolean supportsPhoto) {
		// The same value returns at once and leaves the paths in place.
		if(this.supportsPhoto == supportsPhoto) {
			return;
		}
		this.supportsPhoto = supportsPhoto;
		initSegments();
		// initSegments emptied paths and regions, so they are rebuilt here at the current size.
		// Before layout the width is 0 and onSizeChanged builds nothing.
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}
}
