/*
 * Feeds a spinner from TrackType.buildTypeEntries rather than from ArrayAdapter's own storage,
 * which stays empty. Count, item, id and enablement are therefore all answered from the types
 * list. Item ids and getTypeId return the entry code, and findPosition maps a code back to a
 * position. Both the closed and the drop-down views come from createView, which builds either a
 * separator row or an icon-and-title row.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Spinner adapter over TrackType entries. Entries with separator set are drawn as separator rows and
 * reported as not selectable; all others show an icon and a title.
 */
public class TrackTypeAdapter extends ArrayAdapter<TrackType.TrackTypeEntry>{
    private LayoutInflater inflater;
    private TrackType.TrackTypeList types;

    public TrackTypeAdapter(Context context) {
        // Resource id 0 and no items: every view comes from createView, so ArrayAdapter never
        // inflates anything itself.
        super(context, 0, 0);
        inflater = LayoutInflater.from(context);
        types = TrackType.buildTypeEntries();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, which is how separator
        // rows are excluded.
        return false;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(convertView, position);
    }

    @Override
    public long getItemId(int position) {
        TrackType.TrackTypeEntry act = types.get(position);
        return act.code;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(convertView, position);
    }

    @Override
    public boolean isEnabled(int position) {
        TrackType.TrackTypeEntry entry = types.get(position);
        return !entry.separator;
    }

    @Override
    public TrackType.TrackTypeEntry getItem(int position) {
        return types.get(position);
    }

    public int getTypeId(int position) {
        TrackType.TrackTypeEntry entry = types.get(position);
        return entry.code;
    }

    /**
     * Find position of given track type
     * @param typeId track type code
     * @return position or -1 if not found
     */
    public int findPosition(int typeId) {
        // Code 0 is replaced by the default type id before the search, so findPosition(0) returns
        // the default's position, or -1 if it is not listed.
        if (typeId == 0) {
            typeId = TrackType.getDefaultTrackTypeId();
        }
        for (int i = 0; i < types.size(); i++) {
            TrackType.TrackTypeEntry entry = types.get(i);
            if (entry.code == typeId) {
                return i;
            }
        }
        return -1;
    }

    private View createView(View convertView, int position) {
        TrackType.TrackTypeEntry entry = types.get(position);
        View view = convertView;
        TrackTypeViewHolder holder = null;
        if (view != null) {
            holder = (TrackTypeViewHolder) view.getTag();
            // Views are reused only for the same position, because separator and normal rows use
            // different layouts and fill different holder fields. A row made for position 3 that
            // is offered at position 5 is inflated again.
            if (holder.position != position) {
                view = null;
                holder = null;
            }
        }
        if (view == null) {
            holder = new TrackTypeViewHolder();
            holder.position = position;
            if (entry.separator) {
                view = inflater.inflate(R.layout.list_item_separator, null);
            } else {
                view = inflater.inflate(R.layout.list_item_track_type, null);
                holder.icon = (ImageView) view.findViewById(R.id.img);
                holder.label = (TextView) view.findViewById(R.id.txt);
            }
            view.setTag(holder);
        }
        // Separator holders have no icon or label, so binding must stop here.
        if (entry.separator) {
            return view;
        }
        TrackType.TrackTypeEnum act = entry.type;
        holder.icon.setImageResource(act.getIconRes());
        holder.label.setText(act.getTitleRes());
        return view;
    }

    private class TrackTypeViewHolder {
        int position;
        ImageView icon;
        TextView label;
    }
}
