/*
 * Shows a badge with the number of available adventures and, when tapped, hands them to the map
 * activity. Both setAdventures and setState go through refreshState. refreshState hides the view
 * when the list is empty or the button is disabled. It also vibrates and plays a sound, as set in
 * preferences, when the count changes while enabled. setAdventures also opens the list at once.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.SoundPlayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AvailableAdventuresButton extends FrameLayout {
	private TextView countView;
	private ArrayList<Adventure> adventures;
	/**
	 * Count seen by the previous refreshState; it starts at 0, so the first non-empty list
	 * triggers the alert.
	 */
	private int lastCount;
	private boolean enabled = true;

	public AvailableAdventuresButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public AvailableAdventuresButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	
	private void initView(Context context) {
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.control_available_activities, this);
        
        // custom layout is really a single text view
        countView = (TextView)view.findViewById(R.id.txt);
        countView.setShadowLayer(200, 0, 0, Color.WHITE);
        
        // hide until adventures are ready
        refreshState();
        
        // setup event handler
	    super.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
                openAdventures();
	        }
		});
	}

	private void refreshState() {
		int count = (adventures != null) ? adventures.size() : 0; 
		// INVISIBLE keeps the button's layout space while hidden.
		if (count == 0 || !enabled)
			super.setVisibility(View.INVISIBLE);
		else {
	        super.setVisibility(View.VISIBLE);
	        countView.setText(Integer.toString(count));
		}

		//notify user if the count changed
		if ((lastCount != count) && enabled) {
			Activity activity = ActivityMap.getInstance();
			if (activity != null) {
				Preferences prefs = Preferences.getInstance();
				
				if (prefs.isGpsNavigationVibrate()) {
	            Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
					// Pattern: no delay, 250 ms of vibration, no repeat.
					v.vibrate(new long[] { 0, 250 }, -1);
	            }

				if (prefs.isGpsNavigationSound())
					SoundPlayer.playSound(activity, SoundPlayer.RawType.Arpeggio);
			}
		}
		
		lastCount = count;
	}
	
	private void openAdventures() {
		// Does nothing without adventures or a live map activity.
		if (adventures == null || adventures.size() == 0) return;
		ActivityMap activity = ActivityMap.getInstance();
		if (activity == null) return;
		activity.loadAdventures(adventures);
	}
	
	
	/* Public methods */
	
	public void setAdventures(ArrayList<Adventure> adventures) {
		this.adventures = adventures;
		refreshState();
		// Setting a list also opens it straight away.
		openAdventures();
	}
	
	public void setState(boolean active) {
		enabled = active;
		refreshState();
	}
}
