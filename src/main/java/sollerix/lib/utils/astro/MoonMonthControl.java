/*
 * Lays out a month calendar of moon phases on a grid of 42 MoonControl cells found by generated
 * ids. initViews records today's date and time, inflates the month layout and collects the cells.
 * setMonth fills the chosen month, spills into the following days, back-fills the preceding days
 * and shows the sixth row only when it is reached. bindDay computes each date's phase and loads
 * its bitmap for the stored hemisphere. setMonth needs the cells, so it must not run after
 * release.
 */
package sollerix.lib.utils.astro;

import sollerix.lib.R;
import sollerix.lib.utils.DateTime;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MoonMonthControl extends LinearLayout {

	private View monthView;
	private ArrayList<MoonControl> cells;
	private Resources resources;
	private String packageName;
	
	private int currentYear;
	/**
	 * Captured once at construction. setMonth uses them to highlight today and as the time of the
	 * first day's date.
	 */
	private int currentMonth, today, hourOfDay, minuteOfHour;
	private int selectedMonth = -1;
	private int emptyColor = Color.argb(0, 0, 0, 0);
	private int dayColor = Color.argb(255, 30, 30, 30);
	private int todayColor = Color.argb(255, 75, 75, 51);
	
	private Moon.HemispereType hemisphere = Moon.HemispereType.Northern;
	
	public MoonMonthControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public MoonMonthControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public void release(){
		if (monthView != null){
			monthView.destroyDrawingCache();
			monthView = null;
		}
		if (cells != null) {
			cells.clear();
			cells = null;
		}
		resources = null;
	}
	
	public void setMonth(int year, int month, Moon.HemispereType hemisphere){

		//Skip if the month has not changed
		if (selectedMonth == month) return;
		// selectedMonth starts at -1, so the first call always fills the grid. Later calls return
		// early while the month number is unchanged, whatever the year or hemisphere.
		selectedMonth = month;
		this.hemisphere = hemisphere;
		
		//Select the current date if required
		final Boolean hilightToday = currentYear == year && currentMonth == month;

		//Fill in the days of the selected month
		DateTime dt = new DateTime(year, month, 1, hourOfDay, minuteOfHour);
		// firstPos is the 1-based cell of day 1. Example: a day-of-week value of 3 gives cell 2,
		// while a value of 1 gives 0, which is moved on to 7.
		int firstPos = dt.getDayOfWeek() - 1;
		//wrap around to the end of the week
		if (firstPos < 1) firstPos += 7;
		int pos = firstPos;
		
		int rowDays = 0;
		int otherDays = 0;

		// The year test ends December, whose next month has a smaller number. The loop also stops
		// once all cells are used.
		while (dt.getMonth() <= month && dt.getYear() == year){
			bindDay(cells.get(pos - 1), dt, true, (hilightToday && dt.getDayOfMonth() == today));
			dt.addDays(1);
			pos += 1;
			rowDays += 1;
			if (pos > cells.size()) break;
		}
		
		while (pos <= cells.size()){
			bindDay(cells.get(pos - 1), dt, false, false);
			dt.addDays(1);
			pos += 1;
		}
		
		// firstPos - 2 is the 0-based index just before day 1. Example: firstPos 4 fills indices
		// 2, 1 and 0 with the last three days of the previous month.
		firstPos -= 2;
		dt = new DateTime(year, month, 1, 12, 0);
		
		//Add days from the previous month to fill the preceding week
		while (firstPos >= 0) {
			dt.addDays(-1);
			bindDay(cells.get(firstPos), dt, false, false);
			firstPos--;
			otherDays++;
		}
		
		//Hide the sixth row if empty
		int gridVisibility = ((rowDays + otherDays >= 36) ? View.VISIBLE : View.GONE);
		monthView.findViewById(R.id.row6).setVisibility(gridVisibility);
		
	}
	
	private void bindDay(MoonControl cell, DateTime dateTime, Boolean isInMonth, Boolean isSelected){
		if (cell == null) return;
		
		MoonPhase phase = new MoonPhase(dateTime.getDate());
		Bitmap bmp = MoonBitmaps.loadPhaseBitmap(resources, packageName, phase.getPhase(), hemisphere);
	
		// Out-of-month cells get dayColor. In-month cells are transparent unless selected, which
		// uses todayColor.
		int backColor = dayColor;
		if (isInMonth){
			backColor = isSelected ? todayColor : emptyColor;
		}
		
		cell.setMoon(bmp, dateTime.getDayOfMonth(), backColor);
	}

	private void initViews(Context context) {

		//Get the current date & time
		DateTime dt = new DateTime();
		this.currentYear = dt.getYear();
		this.currentMonth = dt.getMonth();
		this.today = dt.getDayOfMonth();
		this.hourOfDay = dt.getHour();
		this.minuteOfHour = dt.getMinute();	
		
		monthView = LayoutInflater.from(context).inflate(R.layout.control_moon_month, null, true);
		monthView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(monthView);

		packageName = context.getPackageName();
		resources = getResources();

		cells = new ArrayList<MoonControl>();
		// In the layout editor the list stays empty and no ids are looked up.
		if (this.isInEditMode()) return;
		
		int viewId;
		
		// Ids are looked up by name, MoonControl01 to MoonControl42. A cell that is not found is
		// stored as null, which bindDay skips.
		for (int i = 1; i < 43; i++){
			String cellName = Integer.toString(i);
			if (cellName.length() < 2) cellName = "0" + cellName;
			viewId = resources.getIdentifier("MoonControl" + cellName, "id", packageName);
			MoonControl cell = (MoonControl)monthView.findViewById(viewId);
			cells.add(cell);
		}
		
	}
	
}
