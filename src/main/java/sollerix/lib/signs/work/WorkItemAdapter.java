/*
 * Lists work item types for selection, each row showing the item's icon from its SVG asset and its
 * title resource. The item set is fixed at construction: the extra types when extra is true,
 * otherwise WorkItem.listAvailable filtered by basicOnly. basicOnly has no effect when extra is
 * set. getItem returns the WorkItem itself, while getItemId returns only the position.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.SvgBitmap.ViewType;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WorkItemAdapter extends BaseAdapter {

    private class WorkItemHolder {
        int position;
        ImageView image;
        TextView text;
    }

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<WorkItem> items;

    public WorkItemAdapter(Context context, boolean basicOnly, boolean extra) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);

        items = extra ? WorkItem.listExtraTypes() : WorkItem.listAvailable(basicOnly);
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
    public View getView(int position, View row, ViewGroup parent) {
        WorkItem item = items.get(position);
        WorkItemHolder holder = null;

        if (row != null) {
            holder = (WorkItemHolder) row.getTag();
            // A recycled row built for another position is discarded and reinflated, so a row is
            // reused only for the position it was first built for.
            if (holder.position != position) {
                row = null;
            }
        }

        if (row == null) {
            row = inflater.inflate(R.layout.list_item_workitem, null);
            holder = new WorkItemHolder();
            holder.position = position;
            holder.image = (ImageView)row.findViewById(R.id.img);
            holder.text = (TextView)row.findViewById(R.id.txt);
            row.setTag(holder);
        }

        holder.image.setImageBitmap(SvgBitmap.bitmapFromAsset(item.getIconPath(), ViewType.Medium));
        holder.text.setText(item.getSignTitleRes());
        return row;
    }

}
