/*
 * Compound view for one calendar cell: it inflates the control_moon layout into itself and keeps
 * its image and text children. setMoon fills these with a phase bitmap, a day number and a
 * background colour. MoonMonthControl finds 42 of these cells by id and binds each day through
 * setMoon.
 */
package sollerix.lib.utils.astro;

import sollerix.lib.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MoonControl extends LinearLayout {

	private ImageView moonImage;
	private TextView dayLabel;

	public MoonControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public MoonControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root's layout params are replaced to fill this layout
		// before it is added.
		RelativeLayout cell = (RelativeLayout)inflater.inflate(R.layout.control_moon, null, true);
		cell.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		addView(cell);
		
		moonImage = (ImageView)cell.findViewById(R.id.img);
		dayLabel = (TextView)cell.findViewById(R.id.txt); 

		if (this.isInEditMode()) {
			return;
		}
		
	}
	
	/**
	 * The views found in initViews must exist, because setMoon writes to both without checks.
	 */
	public void setMoon(Bitmap image, int dateNumber, int backColor){
		moonImage.setImageBitmap(image);
		dayLabel.setText(Integer.toString(dateNumber));
		setBackgroundColor(backColor);
	}
	
}
