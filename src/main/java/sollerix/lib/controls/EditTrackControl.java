/*
 * Compound control that inflates its layout into itself and shows a distance text with stop and
 * convert buttons. Clicks on either button are forwarded to one OnStopListener, and setDistance
 * updates both the text and the convert button's visibility.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class EditTrackControl extends FrameLayout {
	
	private OnStopListener stopListener;
	
	TextView distanceText;
	TextView convertButton;
	
	public interface OnStopListener {
		public void onStop();
		public void onConvert();		
	}
	
	public EditTrackControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public EditTrackControl(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		init(context);
	}
	
	
	private void init(Context context) {
	
		LayoutInflater li		= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's views directly under this control, so
		// findViewById on the result finds them.
		View view				= li.inflate(R.layout.control_edit_line,this);
		
		distanceText			= (TextView) view.findViewById(R.id.txtDistance);
		
		View btnStop			= view.findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onStopClicked();
			}
		});
		
		
		convertButton			= (TextView) view.findViewById(R.id.btnConvert);
		convertButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onConvertClicked();
			}
		});		
		
	}	
	
	private void onConvertClicked() {
		// Button clicks do nothing until a listener is set.
		if (stopListener==null) return;
		stopListener.onConvert();		
	}

	private void onStopClicked() {
		if (stopListener==null) return;
		stopListener.onStop();
	}
	
	
	
	// /////////////////////////////////////////////////////////////////////////////////////////
	//	public
	// /////////////////////////////////////////////////////////////////////////////////////////

	public void setDistance(double distance) {
		
		// Convert is hidden only when the distance is exactly zero. Above 1000 the long-distance
		// formatter is used, otherwise formatAltitude; e.g. 1500 takes the first branch and 1000
		// the second.
		convertButton.setVisibility(distance==0 ? View.GONE : View.VISIBLE);
		distanceText.setText(distance>1000 ? TrackingData.formatLongDistanceWithUnit(distance,false) : TrackingData.formatAltitude(distance));
		
	}
	
	public void setOnStopListener(OnStopListener listener) {
		this.stopListener = listener;
		
	}
	
}
