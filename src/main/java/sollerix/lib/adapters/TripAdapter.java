/*
 * Shows a TripList as rows of name, a distance text built from the trip's ascent and the total
 * time, and runs rename and delete for a trip through dialogs. getView reuses a row only when its
 * TripViewHolder tag carries the same trip id, and gives the menu icon a TripMenuListener. The
 * popup that listener opens calls back into showRenameDialog or showDeleteDialog, which end in
 * renameTrip or deleteTrip. Both of these store the change and then call notifyDataSetChanged so
 * the list redraws from the shared list.
 */
package sollerix.lib.adapters;

import sollerix.lib.R;
import sollerix.lib.activities.NameDialog;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Trip;
import sollerix.lib.maps.data.adventures.TripList;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class TripAdapter extends BaseAdapter {

    Context context;

    private TripList trips;

    private String durationLabel;

    private LayoutInflater inflater;

    private class TripViewHolder {
        long id;
        TextView nameText;
        TextView lengthText;
        TextView timeText;
        ImageView menuImage;
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Object getItem(int position) {
        return trips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return trips.get(position).getId();
    }

    public TripAdapter(Context context, TripList trips) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.trips = trips;
        durationLabel = context.getString(R.string.label_duration_time);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Trip trip = trips.get(position);
        TripViewHolder holder = null;
        if (convertView != null) {
            holder = (TripViewHolder) convertView.getTag();
            // A row tagged for another trip is discarded; a row with no tag at all is also rebuilt
            // by the check that follows, so a reused row always carries a matching holder.
            if (holder != null && holder.id != trip.getId()) {
                convertView = null;
            }
        }
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.list_item_trip, null);
            holder = new TripViewHolder();
            holder.id = trip.getId();
            holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
            holder.lengthText = (TextView) convertView.findViewById(R.id.txtLength);
            holder.timeText = (TextView) convertView.findViewById(R.id.txtTime);
            holder.menuImage = (ImageView) convertView.findViewById(R.id.imgMenu);
            convertView.setTag(holder);
        }
        holder.nameText.setText(trip.getName());
        holder.lengthText.setText(TrackingData.formatLongDistanceWithUnit(trip.getAscent(), false));
        holder.timeText.setText(formatDuration(trip.getTotalTime()));
        // A new menu listener is attached on each bind so the popup acts on the trip and position
        // of this bind.
        holder.menuImage.setOnClickListener(new TripMenuListener(this, trip, position));
        return convertView;
    }

    /**
     * Asks for confirmation under a title that shows the app icon and name; only the yes button
     * deletes, and no simply closes the dialog.
     */
    final void showDeleteDialog(final Trip trip, final int position) {
        View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, context.getString(R.string.app_name));
        new AlertDialog.Builder(context)
                .setMessage("\n" + context.getString(R.string.msg_delete_trip) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTrip(trip, position);
                    }
                })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(titleView)
                .show();
    }

    /**
     * Removes the trip's row from the trips table by id, then removes it from the list at the
     * position captured when the row was bound, and redraws.
     */
    private void deleteTrip(Trip trip, int position) {
        DatabaseWrapper db = Databases.getMainReadable();
        db.execSql("delete from trips where _id = " + trip.getId());
        db.close();
        trips.remove(position);
        super.notifyDataSetChanged();
    }

    /**
     * Opens a name dialog seeded with the current name; the context must be a FragmentActivity,
     * because the dialog is shown through its support fragment manager.
     */
    final void showRenameDialog(final Trip trip) {
        NameDialog dialog = new NameDialog();
        dialog.setHintAndCallback(trip.getName(), new NameDialog.NameCallback() {
            @Override
            public void onNameEntered(String name) {
                renameTrip(trip, name);
            }
        });
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "EditTripName");
    }

    /**
     * The new name is set on the trip and saved through the trip itself before the list redraws.
     */
    private void renameTrip(Trip trip, String name) {
        trip.setName(name);
        trip.save();
        super.notifyDataSetChanged();
    }

    /**
     * Splits seconds into hours, minutes and seconds; for example 3725 gives 5 seconds, (3725 - 5)
     * / 60 = 62 minutes, then 2 minutes and (62 - 2) / 60 = 1 hour.
     */
    private String formatDuration(long duration) {
        int second = (int) (duration % 60L);
        long minute = (duration - second) / 60L;
        int min = (int) (minute % 60L);
        int hours = (int) ((minute - min) / 60L);
        return String.format(durationLabel, hours, min, second);
    }
}
