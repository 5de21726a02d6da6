/*
 * Shows sign containers as expandable groups and their SignItem entries as children. Each child
 * row has a count label, a visibility toggle and a selection toggle. The containers list starts
 * empty, the adapter itself never adds to it, and getContainers returns that same list object. A
 * toggle tap runs toggleSelected or toggleVisible, which update the signs table for a whole
 * container, flip the in-memory flag, refresh the views and notify the listener. The bulk methods
 * change only in-memory flags, and the visibility ones skip containers of type Alone.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private LayoutInflater inflater;
    private SignContainerList containers;
    private Listener listener;
    private String countOneText;
    private String countManyText;

    /**
     * Called after a single row toggle changes a flag, not after the bulk methods.
     */
    public interface Listener {
        void onSelectionChanged();

        void onVisibilityChanged();
    }

    /**
     * id is the container type id the group view was built for, so getGroupView reuses a view only
     * for the same type.
     */
    private class GroupHolder {
        public long id;
        public TextView nameView;
        public ImageView imageView;
    }

    /**
     * id is the item id the row was built for; getChildView inflates a new row when it differs.
     */
    private class ChildHolder {
        public long id;
        public TextView nameView;
        public TextView countView;
        public ImageView imageView;
        public ImageView checkView;
    }

    public SignExpandableAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.containers = new SignContainerList();
        this.countOneText = context.getString(R.string.label_signs_count_one);
        this.countManyText = context.getString(R.string.label_signs_count_many);
    }

    /**
     * Each SignItem stands for a whole container. The update targets every sign whose adv_id or
     * track_id equals the item id, or, for any other type, every sign with both ids 0. For
     * example, a selected Track item with id 7 runs "update signs set selected = 0 where track_id
     * = 7".
     */
    private void toggleSelected(final SignItem item) {
        int newValue = item.isSelected() ? 0 : 1;
        StringBuilder sb = new StringBuilder();
        sb.append("update signs set selected = ");
        sb.append(newValue);
        sb.append(" where ");
        if (item.getContainerType() == SignContainer.ContainerType.Adventure) {
            sb.append("adv_id = ");
            sb.append(item.getId());
        } else if (item.getContainerType() == SignContainer.ContainerType.Track) {
            sb.append("track_id = ");
            sb.append(item.getId());
        } else {
            sb.append("adv_id = 0 and track_id = 0");
        }
        String sql = sb.toString();
        DatabaseWrapper dbw = Databases.getPoiReadable();
        dbw.execSql(sql);
        dbw.close();
        // The in-memory flag is set only after the SQL has run, so the row icon reflects the new
        // value.
        item.setSelected(newValue == 1);
        super.notifyDataSetChanged();
        // The listener is optional; the view refresh above happens regardless.
        if (this.listener == null) {
            return;
        }
        this.listener.onSelectionChanged();
    }

    /**
     * Builds the same where clause as toggleSelected but writes the visible column. It is reached
     * only from rows whose container is not Alone.
     */
    private void toggleVisible(final SignItem item) {
        int newValue = item.isVisible() ? 0 : 1;
        StringBuilder sb = new StringBuilder();
        sb.append("update signs set visible = ");
        sb.append(newValue);
        sb.append(" where ");
        if (item.getContainerType() == SignContainer.ContainerType.Adventure) {
            sb.append("adv_id = ");
            sb.append(item.getId());
        } else if (item.getContainerType() == SignContainer.ContainerType.Track) {
            sb.append("track_id = ");
            sb.append(item.getId());
        } else {
            sb.append("adv_id = 0 and track_id = 0");
        }
        String sql = sb.toString();
        DatabaseWrapper dbw = Databases.getPoiReadable();
        dbw.execSql(sql);
        dbw.close();
        item.setVisible(newValue == 1);
        super.notifyDataSetChanged();
        if (this.listener == null) {
            return;
        }
        this.listener.onVisibilityChanged();
    }

    /**
     * Checks every item of every container, Alone included. With no items at all it returns true,
     * and so does noneSelected.
     */
    public boolean allSelected() {
        for (SignContainer container : this.containers) {
            for (SignItem item : container.getItems()) {
                if (!item.isSelected()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Alone items are skipped because their rows show no visibility toggle. If only Alone items
     * exist, both this and noneVisible return true.
     */
    public boolean allVisible() {
        for (SignContainer container : this.containers) {
            if (container.getType() == SignContainer.ContainerType.Alone) {
                continue;
            }
            for (SignItem item : container.getItems()) {
                if (!item.isVisible()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean noneSelected() {
        for (SignContainer container : this.containers) {
            for (SignItem item : container.getItems()) {
                if (item.isSelected()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean noneVisible() {
        for (SignContainer container : this.containers) {
            if (container.getType() == SignContainer.ContainerType.Alone) {
                continue;
            }
            for (SignItem item : container.getItems()) {
                if (item.isVisible()) {
                    return false;
                }
            }
        }
        return true;
    }

    public SignContainerList getContainers() {
        return containers;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.containers.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return this.containers.get(groupPosition).getItem(childPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final SignItem item = this.containers.get(groupPosition).getItem(childPosition);
        ChildHolder holder = null;
        View view = convertView;
        if (view != null) {
            holder = (ChildHolder) view.getTag();
            // A recycled view is kept only if its holder was built for this same item id;
            // otherwise a fresh row is inflated.
            if (holder == null || holder.id != item.getId()) {
                view = null;
            }
        }
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_sign_inner, null);
            holder = new ChildHolder();
            holder.id = item.getId();
            holder.nameView = view.findViewById(R.id.txtName);
            holder.countView = view.findViewById(R.id.txtCount);
            holder.imageView = view.findViewById(R.id.imgView);
            holder.checkView = view.findViewById(R.id.imgChecked);
            view.setTag(holder);
        }
        holder.nameView.setText(item.getName());
        int count = item.getCount();
        // A count of exactly 1 uses the fixed singular text. Any other count, 0 included, is
        // formatted into the plural text, so 3 fills the format's placeholder with 3.
        if (count == 1) {
            holder.countView.setText(this.countOneText);
        } else {
            holder.countView.setText(String.format(this.countManyText, count));
        }
        holder.imageView.setImageResource(item.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
        holder.checkView.setImageResource(item.isSelected() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
        // Alone rows hide the eye icon and get no click handler for it.
        if (item.getContainerType() == SignContainer.ContainerType.Alone) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignExpandableAdapter.this.toggleVisible(item);
                }
            });
        }
        // The handler is set on every bind, so the check icon always toggles the item the row
        // currently shows.
        holder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignExpandableAdapter.this.toggleSelected(item);
            }
        });
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.containers.get(groupPosition).getItemCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.containers.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.containers.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Returns the container type id, so groups of the same type share an id; hasStableIds
        // reports false.
        return this.containers.get(groupPosition).getType().getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SignContainer container = this.containers.get(groupPosition);
        GroupHolder holder = null;
        View view = convertView;
        if (view != null) {
            holder = (GroupHolder) view.getTag();
            if (holder == null || holder.id != container.getType().getId()) {
                view = null;
            }
        }
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_header_poi, null);
            holder = new GroupHolder();
            holder.id = container.getType().getId();
            holder.imageView = view.findViewById(R.id.imgExpand);
            holder.nameView = view.findViewById(R.id.txtName);
            view.setTag(holder);
        }
        holder.nameView.setText(this.context.getText(container.getType().getNameRes()));
        holder.imageView.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);
        return view;
    }

    /**
     * Changes only the in-memory flags. Unlike toggleVisible, it writes nothing to the database
     * and calls no listener.
     */
    public void hideAll() {
        for (SignContainer container : this.containers) {
            if (container.getType() == SignContainer.ContainerType.Alone) {
                continue;
            }
            for (SignItem item : container.getItems()) {
                item.setVisible(false);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Flips every item in every container, Alone included, unlike invertVisibility.
     */
    public void invertSelection() {
        for (SignContainer container : this.containers) {
            for (SignItem item : container.getItems()) {
                item.setSelected(!item.isSelected());
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void invertVisibility() {
        for (SignContainer container : this.containers) {
            if (container.getType() == SignContainer.ContainerType.Alone) {
                continue;
            }
            for (SignItem item : container.getItems()) {
                item.setVisible(!item.isVisible());
            }
        }
        super.notifyDataSetChanged();
    }

    public void selectAll() {
        for (SignContainer container : this.containers) {
            for (SignItem item : container.getItems()) {
                item.setSelected(true);
            }
        }
        super.notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void showAll() {
        for (SignContainer container : this.containers) {
            if (container.getType() == SignContainer.ContainerType.Alone) {
                continue;
            }
            for (SignItem item : container.getItems()) {
                item.setVisible(true);
            }
        }
        super.notifyDataSetChanged();
    }

    public void deselectAll() {
        for (SignContainer container: this.containers) {
            for (SignItem item: container.getItems()) {
                item.setSelected(false);
            }
        }
        super.notifyDataSetChanged();
    }
}
