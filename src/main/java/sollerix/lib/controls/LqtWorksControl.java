/*
 * Panel of eight toggle buttons, each bound to a lane number and mirroring that lane's path flag
 * in Tracker. A click flips the flag for the clicked lane, then every button is re-synced from
 * Tracker, so the flags stay the source of truth. Lanes 51 and 52 stay disabled until one of lanes
 * 1, 2 or 3 is checked. The layout must contain all eight button ids, since init and the click
 * handler use every field.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.Tracker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class LqtWorksControl extends LinearLayout {
	private StateButton lane1Button;
	private StateButton lane2Button;
	private StateButton lane3Button;
	private StateButton lane4Button;
	private StateButton lane51Button;
	private StateButton lane52Button;
	private StateButton lane6Button;
	private StateButton lane7Button;

	public LqtWorksControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	public LqtWorksControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	private void init(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.control_path_lqt, this, true);
		
		lane1Button = bindButton(R.id.btnA1, 1);
		lane2Button = bindButton(R.id.btnA2, 2);
		lane3Button = bindButton(R.id.btnA3, 3);
		lane4Button = bindButton(R.id.btnA4, 4);
		lane51Button = bindButton(R.id.btnA51, 51);
		lane52Button = bindButton(R.id.btnA52, 52);
		lane6Button = bindButton(R.id.btnA6, 6);
		lane7Button = bindButton(R.id.btnA7, 7);
		
		//initially roads of lane 5 must be disabled until user choose some of
		//lane 1, 2 or 3
		lane51Button.setEnabled(false);
		lane52Button.setEnabled(false);
		
	}
	
	private void onLaneClicked(StateButton button, int lane)
	{
		boolean bIsChecked;
		
		bIsChecked = button.isChecked();
		
		// Sets the flag to the opposite of the button's checked state as read when the click is
		// handled.
		Tracker.setPathFlag(lane, !bIsChecked);
		
		lane1Button.setChecked(Tracker.isPathFlagged(1));
		lane2Button.setChecked(Tracker.isPathFlagged(2));
		lane3Button.setChecked(Tracker.isPathFlagged(3));
		lane4Button.setChecked(Tracker.isPathFlagged(4));
		lane51Button.setChecked(Tracker.isPathFlagged(51));
		lane52Button.setChecked(Tracker.isPathFlagged(52));
		lane6Button.setChecked(Tracker.isPathFlagged(6));
		lane7Button.setChecked(Tracker.isPathFlagged(7));
		
		// Enables lanes 51 and 52 only while lane 1, 2 or 3 is flagged, re-checking this after
		// every click.
		bIsChecked = lane1Button.isChecked();
		
		bIsChecked = bIsChecked || lane2Button.isChecked();
		bIsChecked = bIsChecked || lane3Button.isChecked();
		
		lane51Button.setEnabled(bIsChecked);
		lane52Button.setEnabled(bIsChecked);
		
	}
	
	/**
	 * Returns null without binding a listener when the id is not in the inflated layout.
	 */
	private StateButton bindButton(int resId, final int lane)
	{
		final StateButton button = (StateButton)super.findViewById(resId);
		if (button != null)
		{
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onLaneClicked(button, lane);
					
				}
			});
			
		}
		
		return button;
		
	}

	/**
	 * Unchecks every button but changes neither the Tracker flags nor the enabled state of lanes
	 * 51 and 52.
	 */
	public void resetAll() {
		lane1Button.setChecked(false);
		lane2Button.setChecked(false);
		lane3Button.setChecked(false);
		lane4Button.setChecked(false);
		lane51Button.setChecked(false);
		lane52Button.setChecked(false);
		lane6Button.setChecked(false);
		lane7Button.setChecked(false);
		
	}

}
