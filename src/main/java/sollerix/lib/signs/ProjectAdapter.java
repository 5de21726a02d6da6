/*
 * Backs a list view of projects from a ProjectList, inflating a compact or a full row layout
 * depending on the detailed flag given at construction. Rows show name and comments; full rows
 * also show a check icon and a visibility icon whose clicks flip the project's flag, save it,
 * redraw the list and then tell the optional ItemListener. Row clicks go straight to the listener.
 * The summary queries scan the same ProjectList the adapter shows, so they reflect flags changed
 * through the toggles.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ProjectAdapter extends BaseAdapter {

	/**
	 * Callbacks fired after a row click or after a toggle has been saved; each call is skipped
	 * while no listener is set.
	 */
	public interface ItemListener {
		public void onItemClicked(Project project);
		public void onCheckToggled(Project project);
		public void onVisibilityToggled(Project project);
	}
	
	
	private LayoutInflater inflater;
	private ProjectList projects;
	private int layoutId;
	private ItemListener listener;
	/**
	 * Fixed at construction; decides both the layout and whether getView looks up and binds the
	 * check and visibility icons.
	 */
	private boolean detailed;
	
	
	public ProjectAdapter(Context context, ProjectList projects, boolean detailed) {
		this.inflater = LayoutInflater.from(context);
		this.projects = projects;
		this.detailed = detailed;
		this.layoutId = detailed ? R.layout.list_item_project_full : R.layout.list_item_project;
	}
	
	
	/**
	 * Kept on each inflated row through its tag; itemId records which project the row's click
	 * listeners were built for, since those listeners capture that project.
	 */
	private class ViewHolder {
		long itemId;
		TextView nameView;
		TextView commentView;
		ImageView visibilityView;
		ImageView checkedView;
	}

	
	private void handleClick(Project project) {
		if (listener == null) return;
		listener.onItemClicked(project);
	}
	
	
	/**
	 * The flag is saved and the list redrawn before the listener runs, so a listener reading the
	 * adapter sees the new state.
	 */
	private void toggleChecked(Project project) {
		project.setSelectedFlag(!project.isSelected());
		project.save();
		super.notifyDataSetChanged();
		if (listener == null) return;
		listener.onCheckToggled(project);
	}
	
	
	private void toggleVisible(Project project) {
		project.setVisibleFlag(!project.isVisible());
		project.save();
		// Unlike the check toggle, visibility also has an effect beyond the stored flag, applied
		// right after saving.
		project.applyVisibility();
		super.notifyDataSetChanged();
		if (listener == null) return;
		listener.onVisibilityToggled(project);
	}
	
	
	/**
	 * True when every project's flag equals the given value; an empty list gives true for either
	 * argument.
	 */
	public boolean allSelected(boolean selected) {
		for (Project project : projects) {
			if (project.isSelected() != selected) return false;
		}
		return true;
	}
	
	
	public boolean allVisible(boolean visible) {
		for (Project project : projects) {
			if (project.isVisible() != visible) return false;
		}
		return true;
	}
	
	
	/**
	 * Returns the name only when exactly one project is selected: none gives null from the
	 * hasSelected check, and a second match returns null at once. Example: selected flags false,
	 * true, false give the second project's name.
	 */
	public String getSingleSelectedName() {
		if (!hasSelected()) return null;
		int count = 0;
		String name = null;
		for (Project project : projects) {
			if (project.isSelected()) {
				count++;
				if (count == 1) name = project.getName();
				else if (count > 1) return null;
			}
		}
		return name;
	}
	
	
	public ProjectList getProjects() {
		return projects;
	}


	@Override
	public int getCount() {
		return projects.size();
	}


	@Override
	public Object getItem(int pos) {
		return projects.get(pos);
	}


	@Override
	public long getItemId(int pos) {
		return projects.get(pos).getId();
	}


	@Override
	public View getView(int pos, View row, ViewGroup parent) {
		final Project project = projects.get(pos);
		ViewHolder holder = null;
		if (row != null) {
			holder = (ViewHolder)row.getTag();
			// a recycled row showing another item is not reused
			if (holder != null && holder.itemId != project.getId()) {
				row = null;
			}
		}
		// A new row gets listeners bound to this position's project, which is why a reused row
		// must belong to the same project.
		if (row == null) {
			row = inflater.inflate(layoutId, null);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClick(project);
				}
			});
			holder = new ViewHolder();
			holder.itemId = project.getId();
			holder.nameView = (TextView)row.findViewById(R.id.txtName);
			holder.commentView = (TextView)row.findViewById(R.id.txtComments);
			if (detailed) {
				holder.checkedView = (ImageView)row.findViewById(R.id.imgChecked);
				holder.checkedView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleChecked(project);
					}
				});
				holder.visibilityView = (ImageView)row.findViewById(R.id.imgView);
				holder.visibilityView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleVisible(project);
					}
				});
			}
			row.setTag(holder);
		}
		// Text and icons are bound on every call, fresh or reused, so flag changes show after
		// notifyDataSetChanged.
		holder.nameView.setText(project.getName());
		holder.commentView.setText(project.getComments());
		if (detailed) {
			holder.visibilityView.setImageResource(project.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
			holder.checkedView.setImageResource(project.isSelected() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
		}
		return row;
	}

	
	/**
	 * False for an empty list.
	 */
	public boolean hasSelected() {
		for (Project project : projects) {
			if (project.isSelected()) return true;
		}
		return false;
	}
	
	
	public void setListener(ItemListener listener) {
		this.listener = listener;
	}
	
}
