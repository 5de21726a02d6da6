/*
 * Spinner adapter over the trackRenderTypes string array, showing each label in a single text row.
 * The item id is the position itself.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class TrackRenderAdapter extends BaseAdapter implements SpinnerAdapter {
    private LayoutInflater inflater;
    private String[] labels;

    public TrackRenderAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        Resources res = context.getResources();
        labels = res.getStringArray(R.array.trackRenderTypes);
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // All rows share one layout, so any recycled view is reused as is and only its text is
        // replaced.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_track_color, null);
        }
        TextView lblValue = (TextView)view.findViewById(R.id.txtValue);
        lblValue.setText(labels[position]);
        return view;
    }
}
