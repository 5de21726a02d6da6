/*
 * Adapts a WorkItemList of child work items to list rows. Each row shows an icon, a title and the
 * item's parent size, plus add, remove and delete buttons. Add and remove change that count by
 * one, save the item at once and refresh the list. Delete first asks for confirmation, then
 * removes both the database row and the list entry. Tapping a row passes its position to the
 * optional listener set through setPositionListener. The adapter keeps the list it was given
 * rather than a copy, so getItems returns that same list and deletions show up in it.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.SvgBitmap.ViewType;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ChildWorkItemAdapter extends BaseAdapter {

	/**
	 * Caches a row's views together with the position the row was built for; getView rebuilds the
	 * row whenever that position differs.
	 */
	private class ChildItemHolder {
		int position;
		ImageView image;
		ImageView add;
		ImageView remove;
		ImageView delete;
		TextView text;
		TextView count;
	}

	public interface OnPositionSelectedListener {
		void onPositionSelected(int position);
	}
	
	private LayoutInflater inflater;
	private Context context;
	private WorkItemList items;
	private OnPositionSelectedListener positionListener;
	
	public ChildWorkItemAdapter(Context context, WorkItemList items) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	/**
	 * deleteItem runs only when the user picks yes; picking no closes the dialog and changes
	 * nothing.
	 */
	private void confirmDelete(final WorkItem item) {
		View titleView = DialogTitles.createTitleView(inflater,
				R.drawable.ic_launcher,	context.getString(R.string.app_name));

		new AlertDialog.Builder(context)
		.setMessage("\n" + context.getString(R.string.delete_selected) + "\n")
		.setPositiveButton(R.string.label_yes,
				new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteItem(item);												
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.setCustomTitle(titleView)
				.show();		
	}
	
	/**
	 * With no database available, the item also stays in the list. Otherwise the row is deleted
	 * first, then the item leaves the in-memory list and the views are refreshed.
	 */
	private void deleteItem(WorkItem item) {
        DatabaseWrapper database = Databases.getPoiReadable();
        if (database == null) {
            return;
        }
    
        database.execSql("delete from workitems where _id = " + item.getId());
        database.close();
        items.remove(item);
        super.notifyDataSetChanged();
	}
	
	private void notifyPositionSelected(int position) {
		if (positionListener == null) {
			return;
		}
		
		positionListener.onPositionSelected(position);
	}
	
	public WorkItemList getItems() {
		return items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		final WorkItem item = items.get(position);
		ChildItemHolder holder = null;

		if (row != null) {
			holder = (ChildItemHolder) row.getTag();
			// A recycled row built for another position is dropped and a new one is inflated, so
			// the views and listeners always belong to the current position.
			if (holder.position != position) {
				row = null;
			}
		}

		if (row == null) {
			row = inflater.inflate(R.layout.list_item_workitem_child, null);
			holder = new ChildItemHolder();
			holder.position = position;
			holder.add = (ImageView)row.findViewById(R.id.imgAdd);
			holder.remove = (ImageView)row.findViewById(R.id.imgRemove);
			holder.delete = (ImageView)row.findViewById(R.id.imgDelete);
			holder.image = (ImageView)row.findViewById(R.id.img);
			holder.text = (TextView)row.findViewById(R.id.txt);
			holder.count = (TextView)row.findViewById(R.id.txtCount);
			row.setTag(holder);
		}

		holder.image.setImageBitmap(SvgBitmap.bitmapFromAsset(
				item.getIconPath(), ViewType.Medium));
		holder.text.setText(item.getSignTitleRes());
		holder.count.setText(Integer.toString(item.getParentSize()));

		// Each bind sets fresh listeners that capture this position's item, replacing any
		// listeners from an earlier bind of the same row.
		holder.add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setParentSize(item.getParentSize() + 1);
				item.saveNow();
				ChildWorkItemAdapter.this.notifyDataSetChanged();
			}
		});

		holder.remove.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int count = item.getParentSize();
				// Keeps the count at 1 or more: a click at count 1 is ignored, while a click at 3
				// saves 2.
				if (count < 2) {
					return;
				}
	
				item.setParentSize(--count);
				item.saveNow();
				ChildWorkItemAdapter.this.notifyDataSetChanged();
			}
		});

		holder.delete.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				confirmDelete(item);
			}
		});

		row.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				notifyPositionSelected(position);
			}
		});
		
		return row;
	}

	public void setPositionListener(OnPositionSelectedListener positionListener) {
		this.positionListener = positionListener;
	}

}
