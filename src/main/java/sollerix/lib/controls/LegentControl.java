/*
 * Vertical legend that fills itself with one item row per distinct ground code in an adventure, or
 * one row per surface statistic. Each setter clears the existing rows first, then builds new
 * LegentItemControl children through addItem, skipping entries whose code is 0.
 */
package sollerix.lib.controls;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Corine;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.data.adventures.SurfaceProgress;
import sollerix.lib.maps.data.adventures.Surface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class LegentControl extends LinearLayout {

	private Context context;
	
	public LegentControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public LegentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Each item fills the width and wraps its height, and is appended below the rows already
	 * present.
	 */
	private LegentItemControl addItem()
	{
		LegentItemControl itemControl = new LegentItemControl(context);
		
		LinearLayout.LayoutParams lpm = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		itemControl.setLayoutParams(lpm);
		
		super.addView(itemControl);
		
		return itemControl;
		
	}

	private void init(Context context)
	{
		this.context = context;
	}
	
	public void addCorine(Corine corine)
	{
		
		if (corine.getCode() == 0) return ;
		
		addItem().setCorine(corine);
		
	}
	
	public LegentItemControl addSurface(Surface surface)
	{
		LegentItemControl itemControl = addItem();
		
		itemControl.setSurface(surface);
		
		return itemControl;
		
	}

	public void setCorine(Adventure adventure) {
		
		int code;
		boolean found;
		
		super.removeAllViews();
		
		// Codes already shown, so each code gets one row in order of first appearance along the
		// route.
		ArrayList<Integer> codes = new ArrayList<Integer>();
		
		
		for(Iterator<Point> i = adventure.getPoints().iterator(); i.hasNext();) {
			
			code = i.next().getCorine();
			
			if (code == 0) continue;
			
			found = false;
			for (int j = 0; j < codes.size(); j++)
			{
				// The Integer from the list is unboxed for the comparison with the int code, so
				// values are compared rather than references.
				if (codes.get(j) == code)
				{
					found = true;
					break;
				}	
			}
			if (found == false)
			{
				//we do not have the code in the array list
				codes.add(code);
				
				//add item with code
				addCorine(Corine.fromCode(code));
			}
		}

		
		
		
	}
	
	public void setSurface(Adventure adventure)
	{
		super.removeAllViews();
		
		LegentItemControl item;
		
		// The statistics are stored after setSurface has already refreshed the item; they reach
		// the text on a later refresh, such as the one onSizeChanged runs while the item is not
		// yet rendered.
		for(SurfaceProgress progress : adventure.getStatistics()) {
			if (progress.getSurface().getCode() == 0) continue;
			item = addSurface(progress.getSurface());
			item.setStatistics(progress.getCompleted(), progress.getPercent());
		}
	}
	
	
	
	

}
