/*
 * Binds a WorkItemList to list rows that each show the item's SVG icon, its sign title resource
 * and its name. Each row view carries a holder tag and is reused only for the same position. Row
 * taps are forwarded by position to an optional WorkItemClickListener.
 */
package sollerix.lib.signs.data;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WorkItemAdapter extends BaseAdapter {

	//region Interfaces
	
	public interface WorkItemClickListener {
		void onWorkItemClick(int position);
	}
	
	//endregion

	//region Private members
	
	private Context context;
	private LayoutInflater inflater;
	private WorkItemList workItems;
	private WorkItemClickListener listener;
	
	//endregion
	
	//region Constructor

	public WorkItemAdapter(Context context, WorkItemList workItems) {
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.workItems = workItems;
	}
	
	//endregion
	
	//region Private methods
	
	private void fireClick(int position) {
		
		// Without a listener set, taps are ignored.
		if(listener == null) return;
		listener.onWorkItemClick(position);
	}
	
	//endregion
	
	//region Public methods
	
	public void setListener(WorkItemClickListener listener) {
		
		this.listener = listener;
	}
	
	//endregion
	
	//region Overriden methods
	
	@Override
	public int getCount() {
		
		return workItems.size();
	}

	@Override
	public Object getItem(int position) {

		return workItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The id is the position, so it shifts when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		WorkItem item = workItems.get(position);
		
		WorkItemViewHolder data = null;
		
		if (convertView != null) {
			
			data = (WorkItemViewHolder) convertView.getTag();
			
			// A view built for another position is discarded and a new row is inflated, and the
			// stale holder is then replaced.
			if (data.position != position)
				convertView = null;
		}
			
		if (convertView == null){
			
			convertView = inflater.inflate(R.layout.list_item_workitem_simple, null);
			
			data = new WorkItemViewHolder();
			data.position  = position;
			data.image     = (ImageView) convertView.findViewById(R.id.img);
			data.title     = (TextView)  convertView.findViewById(R.id.txt);
			data.subtitle  = (TextView)  convertView.findViewById(R.id.name);
			
			convertView.setTag(data);
		}

		// The icon is decoded from the item's asset path on every bind, at medium size.
		Bitmap bmp = SvgBitmap.bitmapFromAsset(item.getIconPath(), SvgBitmap.ViewType.Medium);
		data.image.setImageBitmap(bmp);
		data.title.setText(item.getSignTitleRes());
		data.subtitle.setText(item.getName());

		// Re-registered on each bind so the tap reports this row's current position.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				fireClick(position);
			}
		});

		return convertView;
	}
	
	//endregion

	//region Private classes
	
	private class WorkItemViewHolder {
		
		public int position;
		public ImageView image;
		public TextView title;
		public TextView subtitle;
	}
	
	//endregion
}
