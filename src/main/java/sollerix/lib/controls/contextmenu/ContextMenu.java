package sollerix.lib.controls.contextmenu;

import sollerix.lib.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Menu shown as a dialog list. Each item has an id, an optional icon (0 = none) and a title; a
 * check item also shows a check mark. A click closes the menu and reports the item id with the
 * state the item has after the click (a check item toggles, a plain item reports False).
 */
public class ContextMenu extends DialogFragment {
    public enum CheckState { True, False }

    public interface OnItemClickListener {
        void onItemClick(int id, CheckState state);
    }

    protected static class Item {
        int id;
        int iconRes;
        CharSequence title;
        CheckState state;    // null for a plain item
    }

    private Activity owner;
    private final ArrayList<Item> items = new ArrayList<Item>();
    private OnItemClickListener listener;

    /**
     * Sets the activity whose resources give the item titles. Call before adding items.
     */
    public void init(Activity activity) {
        this.owner = activity;
        items.clear();
    }

    public void addItem(int id, int iconRes, int titleRes) {
        addItem(id, iconRes, owner.getString(titleRes), null);
    }

    public void addCheckItem(int id, int iconRes, int titleRes, CheckState state) {
        addItem(id, iconRes, owner.getString(titleRes), state);
    }

    protected void addItem(int id, int iconRes, CharSequence title, CheckState state) {
        Item item = new Item();
        item.id = id;
        item.iconRes = iconRes;
        item.title = title;
        item.state = state;
        items.add(item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Called with the position of the chosen item, before the listener.
     */
    protected void onItemChosen(int position) {
        Item item = items.get(position);
        CheckState state = item.state == CheckState.False ? CheckState.True : CheckState.False;
        if (listener != null) {
            listener.onItemClick(item.id, state);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setAdapter(new ItemAdapter(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                onItemChosen(which);
            }
        });
        return builder.create();
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_context_menu, parent, false);
            }
            Item item = items.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.imgIcon);
            CheckedTextView title = (CheckedTextView) view.findViewById(R.id.txtTitle);
            if (item.iconRes != 0) {
                icon.setImageResource(item.iconRes);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            title.setText(item.title);
            title.setCheckMarkDrawable(item.state == null ? 0 : item.state == CheckState.True
                    ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
            title.setChecked(item.state == CheckState.True);
            return view;
        }
    }
}
