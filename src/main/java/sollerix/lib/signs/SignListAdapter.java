/*
 * Adapts a SignList to a ListView, showing each sign's native name next to a delete icon. Tapping
 * the icon reports the sign id through SignDeleteListener. Row ids are sign ids, and the adapter
 * keeps a reference to the given list instead of a copy.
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

public class SignListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private SignList signs;
    private SignDeleteListener listener;

    public interface SignDeleteListener {
        void onDelete(long id);
    }

    /**
     * id records which sign this row view was built for.
     */
    private class ViewHolder {
        long id;
        TextView nameView;
        ImageView deleteButton;
    }

    public SignListAdapter(Context context, SignList signs) {
        this.inflater = LayoutInflater.from(context);
        this.signs = signs;
    }

    /**
     * With no listener set, a delete tap does nothing.
     */
    private void dispatchDelete(long id) {
        if (this.listener == null) {
            return;
        }
        this.listener.onDelete(id);
    }

    public void setListener(SignDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.signs.size();
    }

    @Override
    public Object getItem(int position) {
        return this.signs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.signs.get(position).getSignId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Sign sign = this.signs.get(position);
        View view = convertView;
        ViewHolder holder = null;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
            // A recycled view is kept only if it was built for this sign id; otherwise a new row
            // is inflated.
            if (holder.id != sign.getSignId()) {
                view = null;
            }
        }
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_sign_item, null);
            holder = new ViewHolder();
            holder.id = sign.getSignId();
            holder.nameView = view.findViewById(R.id.txtName);
            holder.deleteButton = view.findViewById(R.id.imgDelete);
            view.setTag(holder);
        }
        holder.nameView.setText(sign.getNameNative());
        // The handler is reattached on every bind, so the icon always deletes the sign currently
        // shown in the row.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignListAdapter.this.dispatchDelete(sign.getSignId());
            }
        });
        return view;
    }
}
