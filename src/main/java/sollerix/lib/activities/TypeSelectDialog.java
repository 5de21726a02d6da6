/*
 * Lists the distinct activity types or track types found in the tracks table and reports the one
 * the user taps. The mode set by setTrackMode is saved across recreation and passed to
 * LoadTypesTask, which queries the matching column off the main thread. The task copies the mode
 * into the TypeAdapter, so rows render with the matching icon and label. showAdapter then replaces
 * the wait frame with the list, and onItemPicked sends the value to the listener method for that
 * mode before closing.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class TypeSelectDialog extends DialogFragment {
    private Activity activity;
    private ListView listView;
    private FrameLayout waitFrame;
    private TypeAdapter adapter;
    /**
     * Chooses between track types and activity types; it must be set before the dialog is created
     * or restored from saved state.
     */
    private boolean isTrackType;
    private TypeSelectListener listener;

    public interface TypeSelectListener {
        void onTypeChosen(int typeId);
        void onTrackTypeChosen(int typeId);
    }

    private void onItemPicked(int position) {
        if (listener != null) {
            // The value at position goes to onTrackTypeChosen in track mode and to onTypeChosen
            // otherwise; with no listener the dialog just closes.
            int typeId = adapter.getValue(position);
            if (isTrackType)
                listener.onTrackTypeChosen(typeId);
            else
                listener.onTypeChosen(typeId);
        }

        super.dismiss();
    }

    private class TypeAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int[] values;
        /**
         * Copied from the dialog at load time, so rendering matches the query that filled values.
         */
        private boolean isTrackType;

        TypeAdapter(Context ctx, int[] values, boolean isTrackType) {
            inflater = LayoutInflater.from(ctx);
            this.values = values;
            this.isTrackType = isTrackType;
        }

        public int getValue(int position) {
            return values[position];
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public Object getItem(int position) {
            return values[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder = null;

            if (convertView != null) {
                holder = (ViewHolder)convertView.getTag();
                // A recycled row is kept only when it was built for this position; otherwise a
                // fresh row is inflated.
                if (holder.position != position) {
                    convertView = null;
                    view = null;
                    holder = null;
                }
            }

            if(convertView == null) {
                view = inflater.inflate(R.layout.list_item_category, null);
                holder = new ViewHolder();
                holder.position = position;
                holder.icon = (ImageView) view.findViewById(R.id.img);
                holder.label = (TextView) view.findViewById(R.id.txt);
                view.setTag(holder);
            }
            else
                view = convertView;

            // Track mode draws the enum's icon and title for the code; otherwise the row shows the
            // bitmap from SvgBitmap.adventureIcon with argument 2 and the activity type label.
            if(isTrackType) {
                TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.fromCode(values[position]);
                holder.icon.setImageResource(trackType.getIconRes());
                holder.label.setText(trackType.getTitleRes());
            }
            else {
                holder.icon.setImageBitmap(SvgBitmap.adventureIcon(values[position], 2));
                holder.label.setText(Adventure.ActivityType.fromCode(values[position]).getLabelRes());
            }

            return view;
        }

        private class ViewHolder {
            int position;
            ImageView icon;
            TextView label;
        }
    }

    public void setListener(TypeSelectListener listener) {
        this.listener = listener;
    }

    public void setTrackMode(boolean isTrackType) {
        this.isTrackType = isTrackType;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated dialog reloads the same kind of list.
        outState.putBoolean("isTrackType", isTrackType);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // prepare view
        activity = getActivity();
        // Restores the mode before the task below is started with it.
        if (savedInstanceState != null)
            isTrackType = savedInstanceState.getBoolean("isTrackType", isTrackType);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dview = inflater.inflate(R.layout.dialog_list_wait, null);
        waitFrame = dview.findViewById(R.id.frameWait);

        listView = dview.findViewById(R.id.list);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                onItemPicked(pos);
            }
        });

        // create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dview);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.menu_select)));
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // Back and taps outside the dialog close it without notifying the listener.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The mode is passed as the task argument; activity, listView and waitFrame must already
        // be set, because the task's steps read them.
        new LoadTypesTask(this).execute(isTrackType);

        return dialog;
    }

    private class LoadTypesTask extends AsyncTask<Boolean, Void, TypeAdapter> {
        private TypeSelectDialog owner;

        LoadTypesTask(TypeSelectDialog owner) {
            this.owner = owner;
        }

        @Override
        protected TypeAdapter doInBackground(Boolean... flags) {
            boolean isTrackType = flags[0];
            DatabaseWrapper db = Databases.getMainWritable();
            // Track mode skips rows whose track_type is 0; activity mode keeps every distinct
            // act_type.
            Cursor c = db.query(isTrackType ? "select distinct(track_type) from tracks where track_type <> 0" : "select distinct(act_type) from tracks", null);
            int count = c.getCount();
            int[] values = new int[count];
            for(int i = 0; i < count; i++) {
                c.moveToNext();
                values[i] = c.getInt(0);
            }

            // The cursor and the database are closed before the adapter is built from
            // owner.activity.
            c.close(); db.close();
            return new TypeAdapter(owner.activity, values, isTrackType);
        }

        @Override
        protected void onPostExecute(TypeAdapter allAdapter) {
            owner.showAdapter(allAdapter);
        }
    }

    /**
     * Runs on the main thread from onPostExecute; an empty result still shows the list and hides
     * the wait frame.
     */
    private void showAdapter(TypeAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        waitFrame.setVisibility(View.GONE);
    }
}
