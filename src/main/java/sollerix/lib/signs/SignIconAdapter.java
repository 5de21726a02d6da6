/*
 * Feeds a spinner or list with one row per SignIconEnum value, in enum order through SignIconList,
 * each row showing that icon's drawable. Item ids are the enum ids, and findPositionOfType maps
 * such an id back to a position for preselecting an entry.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

public class SignIconAdapter extends BaseAdapter implements SpinnerAdapter {

	private LayoutInflater inflater;
	private SignIconList icons;
	
	
	public SignIconAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		icons = new SignIconList();
	}
	
	
	/**
	 * Falls back to position 0 when no icon has the given id, so an unknown type shows the first
	 * icon.
	 */
	public int findPositionOfType(int type) {
		for (int pos = 0; pos < icons.size(); pos++) {
			SignIcon icon = icons.get(pos);
			if (icon.getIconEnum().getId() == type) return pos;
		}
		return 0;
	}
	
	
	@Override
	public int getCount() {
		return icons.size();
	}

	
	@Override
	public Object getItem(int pos) {
		return icons.get(pos);
	}

	
	@Override
	public long getItemId(int pos) {
		return icons.get(pos).getIconEnum().getId();
	}

	
	@Override
	public View getView(int pos, View row, ViewGroup parent) {
		SignIcon icon = icons.get(pos);
		
		// Reused rows are simply rebound, since only the image differs between icons.
		if (row == null) {
			row = inflater.inflate(R.layout.combo_item_sign, null);
		}
		
		ImageView imgIcon = (ImageView)row.findViewById(R.id.imgSignType);
		imgIcon.setImageResource(icon.getIconEnum().getDrawable());

		return row;
	}
	
}
