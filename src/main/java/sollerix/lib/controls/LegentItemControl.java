/*
 * Legend row showing a swatch and a name for either a surface or a corine ground type, plus area
 * and percent text for surfaces. The swatch is drawn into a bitmap sized to the measured image
 * view, so before layout refresh only sets the text. onSizeChanged keeps calling refresh until a
 * bitmap has been produced, which sets rendered. The surface is used in preference to the corine
 * when both are set.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Surface;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LegentItemControl extends RelativeLayout {
	
	private Paint paint;
	private Corine corine;
	private Surface surface;
	private ImageView legendImage;
	private TextView nameText;
	private boolean rendered;
	private double area;
	private double percent;
	private TextView statsText;

	public LegentItemControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public LegentItemControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public LegentItemControl(Context context) {
		super(context);
		init(context);
	}
	
	private void drawSeparator(Canvas c, Paint p, int w, int y)
	{
		if (p == null) return ;
		
		c.drawLine(0, y, w, y, p);
		
	}
	
	private void init(Context context)
	{
		paint = new Paint();
		paint.setColor(Color.WHITE);
		
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View childView = mInflater.inflate(R.layout.control_legend_item, this);
		legendImage = (ImageView) childView.findViewById(R.id.imgLegend);
		nameText = (TextView) childView.findViewById(R.id.txtlegend);
		statsText = (TextView) childView.findViewById(R.id.txtStatistics);
		
		// rendered is always false here, so refresh runs with no surface or corine yet and changes
		// nothing.
		if (rendered) return;
		
		refresh();
	}

	/**
	 * Measured sizes stay 0 until layout, and a bitmap cannot be created with zero size.
	 */
	private boolean isImageMeasured()
	{
		if (legendImage == null) return false;
		
		if (legendImage.getMeasuredWidth() <= 0 || legendImage.getMeasuredHeight() <= 0) return false;
		
		return true;
	}
	
	private void refresh()
	{
		
		Bitmap bitmap;
		Canvas c;
		int h;
		int w;
		
		boolean renderedSurface = false;
		boolean renderedCorine = false;
		
		if (surface != null)
		{
			if (isImageMeasured())
			{
				try {
					bitmap = Bitmap.createBitmap(legendImage.getMeasuredWidth(), legendImage.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
					c = new Canvas(bitmap);
					w = bitmap.getWidth();
					h = bitmap.getHeight();
					// Both paints draw the same horizontal line across the middle row; the outline
					// is drawn second, on top of the line.
					h = h / 2;
					drawSeparator(c, surface.getLinePaint(), w, h);
					drawSeparator(c, surface.getOutlinePaint(), w, h);
					
					legendImage.setImageBitmap(bitmap);				
					renderedSurface = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			if (nameText != null)
			{
				nameText.setText(surface.getTitleRes());
				
				// Stats are shown only when both values are non-zero; areas under 1000 use the
				// altitude format and larger ones the long distance format, e.g. percent 12.34
				// gives "12.3% (...)".
				if (area != 0 && percent != 0)
				{
					String value;
					if (area < 1000)
					{
						 value = TrackingData.formatAltitude(area);
					}
					else
					{
						value = TrackingData.formatLongDistanceWithUnit(area, false);
					}
					
					value = String.format(LocaleSupport.getDefaultLocale(), "%.1f%% (%s)", percent, value);
					
					statsText.setText(value);
					statsText.setVisibility(View.VISIBLE);
					
				}
			}
			
		}
		else if (corine != null)
		{
			if (isImageMeasured())
			{
				// A corine without an icon shows only its colour, and rendered stays false, so
				// every later size change refreshes again.
				if (corine.getIconRes() == 0)
				{
					//we will not load an image use solid color
					//set as background the color ...
					legendImage.setBackgroundColor(corine.getColor());
					
				}
				else
				{
					//before using an image set the background to 0
					legendImage.setBackgroundColor(0);
					
					try {
						bitmap = Bitmap.createBitmap(legendImage.getMeasuredWidth(), legendImage.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
						c = new Canvas(bitmap);
						Bitmap picBmp = BitmapFactory.decodeResource(super.getResources(), corine.getIconRes());
						Shader tileShader = new BitmapShader(picBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
						// The icon is repeated in both directions across the whole swatch
						// rectangle through the shared paint's shader.
						paint.setShader(tileShader);
						c.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
						legendImage.setImageBitmap(bitmap);				
						renderedCorine = true;
					} catch (Exception ex) {
						
						//reset the background color to corine color was 0 before
						legendImage.setBackgroundColor(corine.getColor());
						
						ex.printStackTrace();
					}
				}
			}
			
			if (nameText != null)
			{
				nameText.setText(corine.getNameRes());
				statsText.setVisibility(View.GONE);
			}
			
		}
		
		if (renderedCorine || renderedSurface)
		{
			rendered = true;
		}
		
	
	}

	/**
	 * Only stores the values; they are shown on the next refresh.
	 */
	public void setStatistics(double area, double percent)
	{
		this.area = area;
		this.percent = percent;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);

		if (rendered) return;

		refresh();
	}

	/**
	 * A corine with the same code as the current one is ignored, which skips a redundant redraw.
	 */
	public void setCorine(Corine corine) {
		if (this.corine != null)
		{
			if (this.corine.getCode() == corine.getCode())
			{
				return;
			}
		}
		
		this.corine = corine;
		refresh();
	}

	public void setSurface(Surface surface) {
		if (this.surface != null)
		{
			if (this.surface.getCode() == surface.getCode())
			{
				return;
			}
		}
		
		this.surface = surface;
		refresh();
	}
	
	
	

}
