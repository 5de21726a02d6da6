/*
 * Backs a drag-sortable list of SignDetail items, showing each item's national name and a tinted
 * direction icon. The delete icon asks for confirmation before removing an item and telling the
 * RemoveListener. A drop moves the item and saves every item's new sort position. Any change made
 * through refresh also calls the ChangeListener. The SignItemList passed in is changed in place.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.controls.dragablelistview.DragSortListView;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignsAdapter extends BaseAdapter implements DragSortListView.DragSortListener {
    private Activity activity;
    private LayoutInflater inflater;
    private int tintColor;
    private RemoveListener removeListener;
    private ChangeListener changeListener;
    private SignItemList items;
    private Resources resources;

    public SignsAdapter(Activity activity, SignItemList items) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.items = items;
        resources = activity.getResources();
        // The icon tint is the light theme colour darkened with factor 0.7, computed once per
        // adapter.
        int baseColor = ColorUtils.getColor(activity, R.color.appthemelight_color);
        tintColor = ColorUtils.darken(baseColor, 0.7f);
    }

    /**
     * Yes removes the item. No has no listener, so the dialog only closes.
     */
    private void confirmDelete(final SignDetail item) {
        View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
        new AlertDialog.Builder(activity)
                .setMessage("\n" + activity.getString(R.string.sign_delete_msg) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeItem(item);
                    }
                })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(titleView)
                .show();
    }

    /**
     * Refreshes the adapter and tells removeListener. The ChangeListener is not called here.
     */
    private void removeItem(SignDetail item) {
        items.remove(item);
        super.notifyDataSetChanged();
        if (removeListener != null) {
            removeListener.onSignRemoved(item);
        }
    }

    /**
     * Notifies both the list view's observers and the ChangeListener.
     */
    private void refresh() {
        super.notifyDataSetChanged();
        notifyChanged();
    }

    private void notifyChanged() {
        if (changeListener == null) {
            return;
        }
        changeListener.onChanged();
    }

    @Override
    public void drag(int from, int to) {
    }

    /**
     * The move is done as a remove followed by an insert at the target index. For example, with
     * [A, B, C], dropping from 0 to 2 gives [B, C], then [B, C, A]. Afterwards every item gets its
     * index as sort position and is saved.
     */
    @Override
    public void drop(int from, int to) {
        SignDetail item = (SignDetail) getItem(from);
        removeAt(from);
        insertItem(to, item);
        // Persist the new order of every item
        for (int index = 0; index < items.size(); index++) {
            items.get(index).setSortPos(index);
            items.get(index).save();
        }
        refresh();
    }

    /**
     * Notifies only the adapter's observers; the ChangeListener is not called.
     */
    public void addItem(SignDetail item) {
        items.add(item);
        super.notifyDataSetChanged();
    }

    public void insertItem(int index, SignDetail item) {
        items.add(index, item);
        refresh();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are positions, so an item's id changes whenever the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SignDetail item = items.get(position);
        View view = convertView;
        ViewHolder holder = null;

        // A recycled view is reused only when its holder was built for this same position.
        // Otherwise a fresh row is inflated, so the delete listener, which captures the row's
        // item, matches the item shown.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
            if ((holder == null) || (holder.position != position)) {
                view = null;
            }
        }

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_sign_item_drag, null);
            holder = new ViewHolder();
            holder.position = position;
            holder.name = (TextView) view.findViewById(R.id.txtName);
            holder.delete = (ImageView) view.findViewById(R.id.imgDelete);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(item);
                }
            });
            holder.direction = (ImageView) view.findViewById(R.id.imgDirection);
        }

        holder.name.setText(item.getNameNat());
        // The direction's icon resource is decoded, cropped by one pixel in width and height, and
        // copied into a mutable ARGB_8888 bitmap so a Canvas can draw on it. It is then drawn
        // through a LightingColorFilter that multiplies the colour channels by tintColor and adds
        // 1.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, item.getDirection().getIcon());
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1)
                .copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(tintColor, 1));
        new Canvas(scaled).drawBitmap(scaled, 0.0f, 0.0f, paint);
        holder.direction.setImageBitmap(scaled);
        holder.direction.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * An index outside 0 to size - 1, or a null list, is ignored.
     */
    public void removeAt(int index) {
        if (items == null) {
            return;
        }
        if ((index >= 0) && (index < items.size())) {
            items.remove(index);
            refresh();
        }
    }

    public void setChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    /**
     * Called by DragSortListView. It removes the item without the confirmation dialog, but still
     * notifies removeListener.
     */
    @Override
    public void remove(int index) {
        removeItem(items.get(index));
    }

    public interface RemoveListener {
        void onSignRemoved(SignDetail item);
    }

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * position records which list position the row was built for; getView compares it before
     * reusing a view.
     */
    private class ViewHolder {
        ImageView direction;
        ImageView delete;
        TextView name;
        int position;
    }
}
