/*
 * Lists track distances by kind of work: two summary rows, then a header row, then one row per
 * visible TrackWorkType. Distances come from the TrackDistanceCalculator given to setTracking,
 * which also refreshes the list; until one is set, rows show labels without values. The kind of
 * row is derived from the position alone. A recycled view is reused only for the position it was
 * built for, so each row keeps the layout it was inflated with.
 */
package sollerix.lib.signs.data;

import sollerix.lib.R;
import sollerix.lib.signs.TrackDistanceCalculator;
import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.TrackingData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TrackWorkAdapter extends BaseAdapter {

	//region Private members
	
	private TrackWorkType[] workTypes;
	private LayoutInflater inflater;
	private TrackDistanceCalculator tracking;
	private String[] headers;
	
	//endregion
	
	//region Private classes
	
	private class TrackWorkViewHolder {
		
		public int position;
		public TextView header;
		public ImageView image;
		public TextView value;
		public ProgressBar progress;
	}
	
	//endregion
	
	//region Constructor

	public TrackWorkAdapter(Context context) {
		
		// The visible types are fetched once here, which fixes the row count from construction on.
		this.workTypes = TrackWorkType.getVisibleTypes();
		this.inflater = LayoutInflater.from(context);
		// Only indexes 0 and 1 are read, by the two summary rows at those positions.
		this.headers = new String[3];
		this.headers[0] = context.getString(R.string.track_work_1);
		this.headers[1] = context.getString(R.string.track_work_2);
	}
	
	//endregion
	
	//region Public methods
	
	public void setTracking(TrackDistanceCalculator tracking) {
		
		this.tracking = tracking;
		
		super.notifyDataSetChanged();
	}
	
	//endregion
	
	//region Overridden methods
	
	@Override
	public int getCount() {
		
		// Three fixed rows come before the work types; with 4 visible types the list has 7 rows.
		return workTypes.length + 3;
	}

	@Override
	public Object getItem(int position) {

		// The position itself is the item, boxed as an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		// Rows 0 to 2 are the summaries and the header; work type rows start at 3.
		return position < 3 ? -1 : workTypes[position - 3].getCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TrackWorkType wt = null;
		boolean isHeader = false;
		boolean isDetail = false;
				
		// Position 2 is the header. Positions 0 and 1 leave both flags false and become summary
		// rows.
		if (position == 2)
			
			isHeader = true;
		else if (position > 2) {
			wt = workTypes[position - 3];
			isHeader = false;
			isDetail = true;
		}
		
		TrackWorkViewHolder data = null;
		
		if (convertView != null) {
			
			data = (TrackWorkViewHolder) convertView.getTag();
			
			// Both the holder and the view are dropped so that a fresh holder with the right
			// fields is built below.
			if (data.position != position) {
				
				data = null;
				convertView = null;
			}
		}
			
		if (convertView == null){
			
			data = new TrackWorkViewHolder();
			data.position = position;
				
			if (isHeader) {
				
				convertView = inflater.inflate(R.layout.list_item_header, null);
				
				data.header = (TextView) convertView.findViewById(R.id.txtName);
			} else {
				
				// Only detail rows have an image view; summary rows use the simple layout and
				// leave image null.
				if (isDetail) {
					
					convertView = inflater.inflate(R.layout.list_item_track_work_details, null);
				
					data.image  = (ImageView) convertView.findViewById(R.id.img);
				}
				else			
					convertView = inflater.inflate(R.layout.list_item_track_work_details_simple, null);
								
				data.header   = (TextView)    convertView.findViewById(R.id.name);
				data.value    = (TextView)    convertView.findViewById(R.id.value);
				data.progress = (ProgressBar) convertView.findViewById(R.id.progress);				
			}
			
			convertView.setTag(data);
		}
		
		if (isHeader)
			data.header.setText(R.string.track_work_header);
		else {
			
			if (!isDetail)
				data.header.setText(headers[position]);
			else {
				data.image.setImageResource(wt.getIconRes());
				data.header.setText(wt.getTitleRes());
			}				
		}

		// Detail rows show the distance for their work type, and summary rows the distance for
		// index 0 or 1, each formatted by formatAltitude. The progress bar is hidden once a value
		// is shown.
		if (!isHeader && tracking != null) {
			
			if (isDetail)
				data.value.setText(TrackingData.formatAltitude(tracking.getDistanceFor(wt)));
			else
				data.value.setText(TrackingData.formatAltitude(tracking.getDistance(position)));
			
			data.progress.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	//endregion
}
