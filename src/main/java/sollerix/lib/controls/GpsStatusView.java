/*
 * Draws a satellite sky plot. A square background of rings, a horizontal line and north and south
 * pointers is rendered once and cached; each onDraw copies it, plots the current satellites on the
 * copy and draws it centred. setDimensions must come first: it sets the radius and text size and
 * builds the paints, and until then no satellite is drawn. Colour follows signal strength, filled
 * when used in the fix, and listed satellites use the colour from setEgnosColor.
 */
package sollerix.lib.controls;

import sollerix.lib.gps.SatelliteInfo;
import sollerix.lib.gps.SatelliteList;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class GpsStatusView extends View {
	
	// @formatter:off
	public static final int colorRed		= Color.argb(255, 255, 0, 	0	);	// SNR up to 10
	public static final int colorOrange		= Color.argb(255, 255, 166, 0	);	// SNR 11-20
	public static final int colorYellow 	= Color.argb(255, 255, 255, 0	);	// SNR 21-30
	public static final int colorLightGreen	= Color.argb(255, 166, 225, 0	);	// SNR 31-40
	public static final int colorGreen 		= Color.argb(255, 0, 	255, 0	);	// SNR above 40
	public static final int colorBlack		= Color.argb(255, 0, 	0, 	0	);
	// @formatter:on	

	private static final Typeface monospaceTypeface = Typeface.create(Typeface.MONOSPACE,Typeface.NORMAL);

	private Paint strokeRed;
	private Paint strokeOrange;
	private Paint strokeYellow;
	private Paint strokeLightGreen;
	private Paint strokeGreen;
	private Paint fillRed;
	private Paint fillOrange;
	private Paint fillYellow;
	private Paint fillLightGreen;
	private Paint fillGreen;
	private Paint labelPaint;
	private Paint egnosFillPaint;
	private Paint egnosStrokePaint;
	private Bitmap cachedBitmap;					//	Pre-rendered satellite map
	

	private int	satelliteRadius		= 0;

	private float textSize			= 0;
	private int	lineWidth			= 0;

	private boolean paintsReady 	= false;		//	Status of graphical objects

	private Matrix matrix;							//	Transformation matrix

	private SatelliteList satellites;
	
	private RectF bounds = new RectF();
	private float gpsRotation = 0f;
	PaintFlagsDrawFilter drawFilter;
	
	private boolean egnosEnabled = true;
	private int egnosColor;
	
	private boolean paintAntialias = true;

	
	public GpsStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GpsStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	
	private Bitmap createSatelliteBitmap() {
	
		if (cachedBitmap==null) {
		
			// The plot side is the view height, or the width when the height is unknown; e.g.
			// height 400 with satellite radius 16 gives centre 200, outer ring 184 and inner rings
			// near 122.7 and 61.
			int size			= (int) bounds.bottom;
			if (size<=0) bounds.bottom = size = (int) bounds.right;
			// Nothing is cached until a positive size is known, and onDraw then draws nothing.
			if (size<=0) return null;
			
			int center			= size>>1;
			int radius			= center-satelliteRadius;
			
			int circleColor		= Color.argb(120, 168,162,131); //168,162,131	
			
			Bitmap bmp			= Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	
			Canvas canvas		= new Canvas(bmp); 
			canvas.drawCircle(center, center, radius, createPaint(circleColor,3,false));
			Paint paint			= createPaint(circleColor,2, false);
			canvas.drawCircle(center, center, (float)(radius/1.5), paint);
			canvas.drawCircle(center, center, radius/3, paint);
			canvas.drawLine(center-radius, center, center+radius, center, paint);
			
			Path path			= new Path();

			path.reset();
			path.moveTo(center, satelliteRadius/2);
			path.lineTo(center-6, center);
			path.lineTo(center+6, center);
			path.lineTo(center, satelliteRadius/2);
			path.close();

			canvas.drawPath(path, createPaint(Color.argb(255, 150, 0, 0),1,true));
			
			path.reset();
			path.moveTo(center, bounds.bottom-satelliteRadius/2);
			path.lineTo(center-6, center-1);
			path.lineTo(center+6, center-1);
			path.lineTo(center, bounds.bottom-satelliteRadius/2);
			path.close();
			
			canvas.drawPath(path, createPaint(Color.argb(255, 0, 0, 255),1,true));
			
			// Built once; later size changes keep this bitmap.
			cachedBitmap	= bmp;
		}
		
		if (cachedBitmap==null) return null;
		// A mutable copy is returned so that satellites drawn each frame never land on the cached
		// background.
		return cachedBitmap.copy(cachedBitmap.getConfig(), true);
		
	}


	/**
	 * Text size and dither come from textSize and paintAntialias at creation time, so paints made
	 * before setDimensions have text size 0.
	 */
	private Paint createPaint(int iColor, int iStrokeWidth, boolean fill) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(iColor);
		paint.setAntiAlias(true);
		if (this.paintAntialias) paint.setDither(true);
		paint.setStrokeWidth(iStrokeWidth);
		paint.setTextSize(textSize * 2);
		paint.setTypeface(monospaceTypeface);
		paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE	: Paint.Style.STROKE);
		return paint;
	}

	
	private void drawSatellite(Canvas canvas, SatelliteInfo satellite, float center, float scale) {

		if (!this.paintsReady)
			return;
		
		// Listed satellites are skipped when EGNOS display is off; their paints exist only after
		// setEgnosColor.
		boolean isEgnosSatellite = satellite.isListed();
		if (isEgnosSatellite && !egnosEnabled) return;
		
		boolean isUsedInFix		= satellite.isUsedInFix();	
		
		int iSNR				= satellite.getSnr();
		// Red is the default, so SNR up to 10 stays red; e.g. SNR 25 gives yellow, filled when
		// used in the fix.
		Paint paint				= isUsedInFix ? fillRed : strokeRed;

		
		if (isEgnosSatellite) {
			paint				= isUsedInFix ? egnosFillPaint : egnosStrokePaint;
		} else {

			if (iSNR > 10 && iSNR < 21)		paint =  isUsedInFix ? fillOrange : strokeOrange;
			if (iSNR > 20 && iSNR < 31)		paint =  isUsedInFix ? fillYellow : strokeYellow;
			if (iSNR > 30 && iSNR < 41)		paint =  isUsedInFix ? fillLightGreen : strokeLightGreen;
			if (iSNR > 40)					paint =  isUsedInFix ? fillGreen : strokeGreen;
			
		}
		
		float fAngle			= satellite.getElevation();
		float fRotation			= satellite.getAzimuth();
		// Distance from the centre grows with elevation and reaches the outer ring at 90; the
		// azimuth goes to cos and sin unchanged, as radians.
		float translation		= fAngle * scale;
	
		float posX				= (float) (center + Math.cos(fRotation) * translation);		
		float posY				= (float) (center + Math.sin(fRotation) * translation);
		
		canvas.drawCircle(posX, posY, satelliteRadius, paint);
		
		//	Draw satellite number
		String sNumber			= String.valueOf(satellite.getPrn());										
		// Satellites in the fix get black label text over their filled disc; others use their own
		// paint.
		int width				= (int) (isUsedInFix ? labelPaint.measureText(sNumber) : paint.measureText(sNumber));		

		// The cast binds before the multiplication: textSize 8.89 gives a label height of 8 * 2 =
		// 16 pixels.
		Bitmap labelBmp			= Bitmap.createBitmap(width, (int) textSize*2, Bitmap.Config.ARGB_8888);
		Canvas labelCv			= new Canvas(labelBmp);
		labelCv.drawText(sNumber, 0	, labelBmp.getHeight() - 2 , isUsedInFix ? labelPaint : paint);
		
		matrix.reset();
		// The label is rotated by gpsRotation, and the rotated bounding bitmap is centred on the
		// satellite.
		matrix.postRotate(gpsRotation);

		Bitmap rotatedLabel		= null;
		try {
		
			rotatedLabel		= Bitmap.createBitmap( labelBmp, 0, 0, width, (int)textSize*2, matrix, true);
			
		} catch (Exception ex) {}	
		if (rotatedLabel == null)	return;
		canvas.drawBitmap(rotatedLabel, posX - rotatedLabel.getWidth() / 2, posY - rotatedLabel.getHeight() / 2, null);

	}
	
	
	private void drawSatellites(Bitmap bitmap) {
		
		if (bitmap==null) return;
		if (satellites==null) return;
		
		int size				= (int) bounds.bottom;
		if (size<=0) bounds.bottom = size = (int) bounds.right;
		if (size<=0) return;
		
		float center			= size/2;
		
		Canvas canvas			= new Canvas(bitmap);
		
		// Pixels per degree of elevation; e.g. (200 - 16) / 90 ≈ 2.04 for a 400-pixel plot.
		float scale				= (center-satelliteRadius)/90f;
		for (SatelliteInfo satellite:satellites)	drawSatellite(canvas, satellite, center, scale);
	}
	
	
	
	
	private void initPaints() {
	
		// Paints are built once, only after setDimensions has given a non-zero text size;
		// setPaintAntialias clears paintsReady to rebuild them.
		if (textSize==0) return;
		if (paintsReady) return;
		
		paintsReady			= true;
		
		if (paintAntialias) {
			drawFilter      = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		}

		// Stroke widths are capped: a lineWidth below 2 gives 1, anything else gives 2.
		int iLineWidth		= lineWidth<2 ? 1 : 2;
		
		matrix 				= new Matrix();
		
		strokeRed			= createPaint(colorRed, iLineWidth, false);
		strokeOrange		= createPaint(colorOrange, iLineWidth, false);
		strokeYellow		= createPaint(colorYellow, iLineWidth, false);
		strokeLightGreen	= createPaint(colorLightGreen, iLineWidth, false);
		strokeGreen			= createPaint(colorGreen, iLineWidth, false);

		fillRed				= createPaint(colorRed, 1, true);
		fillOrange			= createPaint(colorOrange, 1, true);
		fillYellow			= createPaint(colorYellow, 1, true);
		fillLightGreen		= createPaint(colorLightGreen, 1, true);
		fillGreen			= createPaint(colorGreen, 1, true);

		labelPaint			= createPaint(colorBlack, iLineWidth, true);
		
	}
	
	public void setDimensions(int iSatelliteRadius, int iLineWidth) {
		this.satelliteRadius = iSatelliteRadius;
		// E.g. a radius of 16 gives a text size of about 8.89; paints draw text at twice that.
		this.textSize = iSatelliteRadius / 1.8f;
		this.lineWidth = iLineWidth;
		initPaints();
	}

	
	public boolean getEgnos() {
		return this.egnosEnabled;
	}
	
	public int getEgnosColor() {
		return this.egnosColor;
	}
	
	public boolean getPaintAntialias() {
		return this.paintAntialias;
	}
	
	@Override
	public float getRotation() {
		// gpsRotation holds the negated orientation, so this returns the value last passed to
		// setGpsRotation.
		return -this.gpsRotation;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (this.paintAntialias) canvas.setDrawFilter(drawFilter);
		
		Bitmap bmp = createSatelliteBitmap();
		if (bmp==null) return;
		
		drawSatellites(bmp);
		// The square plot is centred in the view; e.g. 600 x 400 gives a 400-pixel bitmap drawn at
		// x = 100, y = 0.
		canvas.drawBitmap(bmp,	(int)((bounds.right-bmp.getWidth()) / 2f),
								(int)((bounds.bottom-bmp.getHeight()) / 2f), null);
		
	}

	
	
	@SuppressLint("DrawAllocation") 
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hSize				= MeasureSpec.getSize(widthMeasureSpec);
		int vSize				= MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(hSize,vSize);
		
		try {
		FrameLayout.LayoutParams lp	= new FrameLayout.LayoutParams(hSize,vSize);
		setLayoutParams(lp);
		} catch (Exception ex) {}
		
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // bounds takes the offered spec sizes so createSatelliteBitmap and drawSatellites can size
        // the plot.
        bounds.right	= hSize;
        bounds.bottom	= vSize;

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		bounds.right	= w;
		bounds.bottom	= h;		
		super.onSizeChanged(w, h, oldw, oldh);
	}


	public void setEgnos(boolean visible) {
		this.egnosEnabled = visible;
	}


	public void setEgnosColor(int color) {
		this.egnosColor = color;
		// Same width rule as initPaints; these two paints are built only here.
		this.egnosStrokePaint	= createPaint(color,lineWidth<2 ? 1 : 2, false);
		this.egnosFillPaint		= createPaint(color,1, true);		
	}
	


	public void setGpsRotation(float orientation) {
		this.gpsRotation = -orientation;
		invalidate();
	}
	
	public void setPaintAntialias(boolean paintAntiAlias) {
		this.paintAntialias = paintAntiAlias;
		paintsReady=false;
		initPaints();
		invalidate();
	}
	
	public void setSatellites(SatelliteList satellites) {
		this.satellites = satellites;
		invalidate();
	}
	
	
	

}
