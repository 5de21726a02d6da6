/*
 * Spinner adapter over a WaypointSymbols list that shows each symbol's icon and name. Rows are
 * inflated from list_item_point_ico, and each row keeps a ViewHolder in its tag so it can be
 * reused.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class WaypointSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private LayoutInflater inflater;
	private WaypointSymbols symbols;
	
    // constructor
    public WaypointSpinnerAdapter(Context context, boolean includeDefault)
    {
    	inflater = LayoutInflater.from(context);
    	symbols = new WaypointSymbols(context, includeDefault);    	
    }
	
    /**
     * A symbol id of 0 is treated as 1; indexOfId then clamps out-of-range ids and returns 0 when
     * no entry matches.
     */
    public int positionOf(int symbolId){
    	
    	if(symbolId == 0){
    		symbolId = 1;
    	}
		return symbols.indexOfId(symbolId);
    }
    
	@Override
	public int getCount() {
		
		return symbols.size();
	}

	@Override
	public Object getItem(int position) {

		return symbols.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The item id is the symbol's id, not its position.
		return symbols.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder h = null;
		WaypointIcon icon = symbols.get(position);
		
		// A recycled row is reused only when its holder was built for the same symbol id;
		// otherwise a fresh row is inflated.
		if(convertView != null){
			h = (ViewHolder)convertView.getTag();
			if(h.pointId != icon.getId()){
				convertView = null;
				h = null;
			}
		}
		
		if(convertView == null){
			
			convertView = inflater.inflate(R.layout.list_item_point_ico, null);
			h = new ViewHolder();
			h.pointId = icon.getId();
			
			h.icon = (ImageView)convertView.findViewById(R.id.imgType);
			h.label = (TextView)convertView.findViewById(R.id.txtName);			
			convertView.setTag(h);
		}
		
		h.icon.setImageResource(icon.getDrawableId());
		h.label.setText(icon.getName());
		
		return convertView;
	}

	private class ViewHolder {
		
		public long pointId;
		public ImageView icon;
		public TextView label;
	}
}
