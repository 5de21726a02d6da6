/*
 * Shows a cancelable list of the distinct colors stored in the tracks table and reports the one
 * the user taps. onCreateDialog builds the list and wait frame, then starts LoadColorsTask, which
 * reads the colors off the main thread. The task hands a ColorListAdapter to showAdapter, which
 * swaps the wait frame for the list. A tap goes through onItemPicked to the listener given to
 * setListener, and then the dialog closes.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class ColorSelectDialog extends DialogFragment {
    private Activity activity;
    private ListView listView;
    private FrameLayout waitFrame;
    private ColorListAdapter adapter;
    /**
     * Optional; with none set, a tap only closes the dialog.
     */
    private ColorSelectListener listener;

    public interface ColorSelectListener {
        void onColorChosen(int color);
    }

    /**
     * position indexes the colors array of the adapter installed by showAdapter; the list has no
     * rows before that, so adapter is set by the time a tap arrives.
     */
    private void onItemPicked(int position) {
        if (listener != null) {
            int color = adapter.getColor(position);
            listener.onColorChosen(color);
        }

        super.dismiss();
    }

    private class ColorListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * One entry per distinct color value from the tracks table, in cursor order.
         */
        private int[] colors;

        ColorListAdapter(Context ctx, int[] colors) {
            inflater = LayoutInflater.from(ctx);
            this.colors = colors;
        }

        public int getColor(int position) {
            return colors[position];
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return colors[position];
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

            // A recycled row is reused only if its holder was built for this same position; any
            // other recycled row is dropped and a new one is inflated, so each row view stays tied
            // to one position.
            if (convertView != null) {
                holder = (ViewHolder)convertView.getTag();
                if (holder.position != position) {
                    convertView = null;
                    view = null;
                    holder = null;
                }
            }

            if(convertView == null) {
                view = inflater.inflate(R.layout.list_item_color, null);
                holder = new ViewHolder();
                holder.position = position;
                holder.swatch = (ImageView) view.findViewById(R.id.img);
                view.setTag(holder);
            }
            else
                view = convertView;

            // The swatch is recolored on every call, whether the row is new or reused.
            holder.swatch.setBackgroundColor(colors[position]);
            return view;
        }

        private class ViewHolder {
            int position;
            ImageView swatch;
        }
    }

    public void setListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // prepare view
        activity = getActivity();
        // activity has to be set before LoadColorsTask starts below, because the task's background
        // step builds the adapter from owner.activity.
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
        // Back and taps outside the dialog close it without calling the listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Started last, after listView and waitFrame exist, because onPostExecute writes to both.
        new LoadColorsTask(this).execute();

        return dialog;
    }

    private class LoadColorsTask extends AsyncTask<Void, Void, ColorListAdapter> {
        private ColorSelectDialog owner;

        LoadColorsTask(ColorSelectDialog owner) {
            this.owner = owner;
        }

        @Override
        protected ColorListAdapter doInBackground(Void... v) {
            // Runs off the main thread; it reads one int per distinct color and closes the cursor
            // and the database before returning.
            DatabaseWrapper db = Databases.getMainWritable();
            Cursor c = db.query("select distinct(color) from tracks", null);
            int count = c.getCount();
            int[] colors = new int[count];
            for(int i = 0; i < count; i++) {
                c.moveToNext();
                colors[i] = c.getInt(0);
            }

            c.close(); db.close();
            return new ColorListAdapter(owner.activity, colors);
        }

        @Override
        protected void onPostExecute(ColorListAdapter allAdapter) {
            owner.showAdapter(allAdapter);
        }
    }

    /**
     * Runs on the main thread through onPostExecute; the wait frame is hidden only once the list
     * has its data, and an empty array leaves a visible but empty list.
     */
    private void showAdapter(ColorListAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        waitFrame.setVisibility(View.GONE);
    }
}
