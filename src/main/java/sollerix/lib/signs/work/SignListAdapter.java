/*
 * Builds a sectioned list of sign types in four groups, each a header row followed by one row per
 * SignPoint in its SignList. The constructor starts a background task that counts the saved points
 * of each non-header row's type in the given project, then refreshes the list. Until that
 * finishes, rows in project mode keep showing their progress bar. Header rows are disabled and
 * give a null item. With projectId 0, rows use the shorter layout and show no count.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SignListAdapter extends BaseAdapter {
	
	/**
	 * Runs on a worker thread over the adapter's own row list and writes a count into each
	 * SignPoint. onPostExecute then runs on the UI thread and triggers a redraw, so getView picks
	 * up the counts.
	 */
	private class LoadCountsTask extends AsyncTask<SignPointList, Void, SignPointList> {

		private SignListAdapter adapter;
		
		LoadCountsTask(SignListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		protected SignPointList doInBackground(SignPointList... params) {			
			SignPointList points = params[0];
			DatabaseWrapper database = Databases.getPoiWritable();
			for (SignListRow row : points) {
				if (row.header) {
					continue;
				}

				row.point.loadCount(database, adapter.projectId);
			}
			database.close();
			
			return points;
		}
		
		@Override
		protected void onPostExecute(SignPointList result) {
			adapter.notifyDataSetChanged();
		}
		
	}

	private class SignListHolder {
		int position;
		TextView text;
		ImageView image;
		ProgressBar progress;
		TextView value;
	}
	
	private class SignListRow {
		int type;
		SignPoint point;
		String text;
		boolean header;
		
		SignListRow(SignPoint point) {
			this.type = point.getType();
			this.point = point;
			this.text = point.getTitle();
		}
		
		/**
		 * Header rows leave point null, which is why getItem returns null for them and the loading
		 * task skips them.
		 */
		SignListRow(SignList signList) {
			this.header = true;
			this.text = signList.getHeader();
		}
		
	}
	
	@SuppressWarnings("serial")
	private class SignPointList extends ArrayList<SignListRow> {
	}
	
	private LayoutInflater inflater;
	private SignPointList rows;
	private long projectId;
	private boolean hasProject;
	
	public SignListAdapter(Context context, long projectId) {
		super();
		this.projectId = projectId;
		this.hasProject = projectId != 0;
		inflater = LayoutInflater.from(context);
		rows = new SignPointList();

		// Group i (1 to 4) uses pointCounts[i - 1]; for example, group 2 gets 6.
		int[] pointCounts = { 5, 6, 3, 8 };

		for (int i = 1; i < 5; ++i) {
			SignList signs = new SignList(context.getResources(), i, pointCounts[i - 1]);
			rows.add(new SignListRow(signs));
			for (SignPoint sign : signs) {
				rows.add(new SignListRow(sign));
			}
		}
		
		new LoadCountsTask(this).execute(rows);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int arg0) {
		return rows.get(arg0).point;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		SignListRow signRow = rows.get(position);
		SignListHolder holder = null;

		if (row != null) {
			holder = (SignListHolder) row.getTag();
			// Dropping a row recycled from another position also keeps header and point layouts
			// apart, since their view sets differ.
			if (holder.position != position) {
				row = null;
				holder = null;
			}
		}
		
		if (row == null) {
			holder = new SignListHolder();
			holder.position = position;

			if (signRow.header) { 
		        row = inflater.inflate(R.layout.list_item_header, null);
			}
			else {
				int resId = hasProject ? R.layout.list_item_lqt_point_full : R.layout.list_item_lqt_point;
		        row = inflater.inflate(resId, null);
		        holder.image = (ImageView)row.findViewById(R.id.imgType);
		        if (hasProject) {
		        	holder.progress = (ProgressBar)row.findViewById(R.id.progress);
		        	holder.value = (TextView)row.findViewById(R.id.value);
		        }
			}

	        // The text view is looked up after either inflate, so the header layout and both point
	        // layouts each need a txtName view.
	        holder.text = (TextView)row.findViewById(R.id.txtName);
			row.setTag(holder);
		}
				
		holder.text.setText(signRow.text);
		
		if (!signRow.header) {
			holder.image.setImageDrawable(signRow.point.getDrawable());
			if (hasProject) {
				int count = signRow.point.getCount();
				// A count of -1 is the SignPoint default before loadCount has run, so the progress
				// bar stays visible until the task fills in the count.
				if (count >= 0) {
					holder.value.setText(Integer.toString(count));
					holder.progress.setVisibility(View.GONE);
				}
			}
		}
		
		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		return !rows.get(position).header;
	}

}
