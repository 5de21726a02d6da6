/*
 * Shows a list of id and text pairs, one text view per row. ItemEntryList is built with create and
 * addEntry, which wraps each pair and returns the new entry. The adapter reads that list directly,
 * so entries added later appear once the adapter is notified of a data change. findPosition maps
 * an entry id back to its row index.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemListAdapter extends BaseAdapter {

	public static class ItemEntry {
		
		private int id;
		private String text;

		ItemEntry(int id, String text) {
			this.id = id;
			this.text = text;
		}
		
		public int getId() {
			return id;
		}

		public String getText() {
			return text;
		}
		
	}
	
	public static class ItemEntryList extends ArrayList<ItemEntry> {
		
		private ItemEntryList() {}
		
		public static ItemEntryList create() {
			return new ItemEntryList();
		}
		
		public ItemEntry addEntry(int  id, String text) {
			ItemEntry entry = new ItemEntry(id, text);
			super.add(entry);
			return entry;
		}
		
	}
	
	private class SimpleItemHolder {
		int position;
		TextView text;
	}
	
	private LayoutInflater inflater;
	private ItemEntryList entries;
	
	public ItemListAdapter(Context context, ItemEntryList entries) {
		super();
		inflater = LayoutInflater.from(context);
		this.entries = entries;
	}
	
	/**
	 * Scans in order and returns the first row whose id matches, or -1 when none does; for ids 7,
	 * 9, 7, findPosition(7) returns 0.
	 */
	public int findPosition(int  id) {
		for (int i = 0; i < entries.size(); ++i) {
			if (entries.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int arg0) {
		return entries.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		SimpleItemHolder holder = null; 

		if (row != null) {
			holder = (SimpleItemHolder) row.getTag();
			if (holder.position != position) {
				row = null;
			}
		}
		
		if (row == null) {
			row = inflater.inflate(R.layout.list_item_simple_big, null);
			holder = new SimpleItemHolder();
			holder.position = position;
			holder.text = (TextView)row.findViewById(R.id.txtValue);
			row.setTag(holder);
		}

		// A position past the end of the list leaves the row's text unchanged instead of throwing.
		if (position < entries.size()) {
			holder.text.setText(entries.get(position).getText());
		}
		return row;
	}

}
