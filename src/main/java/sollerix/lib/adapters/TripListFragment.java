/*
 * Lists trips read-only and opens the trip computer for a tapped trip. loadData starts
 * TripLoadTask, which builds a TripAdapter from a new TripList off the UI thread and passes it to
 * applyTrips; applyTrips installs the adapter, restores the saved scroll position and clears the
 * loading flag. Apart from hasItems and getLabel, the list-action members return false or 0 or do
 * nothing.
 */
package sollerix.lib.adapters;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityTripComputer;
import sollerix.lib.maps.data.adventures.Trip;
import sollerix.lib.maps.data.adventures.TripList;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

public class TripListFragment extends ListBaseFragment
{
    private String listPositionKey = AppBase.getInstance().registerClassName(this);
    private TripAdapter tripAdapter;

    /**
     * Builds the adapter in doInBackground so reading the trips stays off the UI thread;
     * onPostExecute runs on the UI thread.
     */
    private class TripLoadTask extends AsyncTask<Void, Void, TripAdapter>
    {
        private Activity activity;
        private TripListFragment owner;

        public TripLoadTask(Activity ctx, TripListFragment owner)
        {
            this.activity = ctx;
            this.owner = owner;
        }

        @Override
        protected TripAdapter doInBackground(Void... params)
        {
            return new TripAdapter(activity, new TripList());
        }

        @Override
        protected void onPostExecute(TripAdapter result)
        {
            owner.applyTrips(result);
        }
    }

    /**
     * Replaces any earlier adapter and reapplies the stored index so a reload keeps the user's
     * place.
     */
    private void applyTrips(TripAdapter result)
    {
        tripAdapter = result;
        getListView().setAdapter(tripAdapter);
        getListView().setSelection(Preferences.getInstance().getListItemIndex(this.listPositionKey));
        notifyDataLoaded();
        setLoading(false);
    }

    /**
     * Starts ActivityTripComputer with the trip id in the cmd_trip extra; getActivity() supplies
     * the context, so this needs the fragment attached to an activity when the row is tapped.
     */
    private void openTripComputer(Trip trip)
    {
        Activity ctx = getActivity();
        Intent intent = new Intent(ctx, ActivityTripComputer.class);

        intent.putExtra("cmd_trip", trip.getId());

        ctx.startActivity(intent);
    }

    @Override
    public boolean allChecked(boolean checked)
    {
        return false;
    }

    @Override
    public boolean allVisible(boolean checked)
    {
        return false;
    }

    @Override
    public void deleteChecked()
    {

    }

    @Override
    public int getDeleteMessageRes()
    {
        return 0;
    }

    @Override
    public String getLabel()
    {
        return getHostContext().getString(R.string.label_trips);
    }

    /**
     * False until the first load has finished, then whether the adapter holds any rows.
     */
    @Override
    public boolean hasItems()
    {
        if(tripAdapter == null)
            return false;
        return tripAdapter.getCount() > 0;
    }

    @Override
    public boolean hasCheckedItems()
    {
        return false;
    }

    /**
     * A row tap opens that trip in the trip computer; this method also starts the load.
     */
    @Override
    protected void setupListeners()
    {
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                openTripComputer((Trip)tripAdapter.getItem(position));
            }

        });

        loadData();
    }

    @Override
    public void loadData()
    {
        setLoading(true);
        new TripLoadTask(getActivity(), this).execute();
    }

    @Override
    public void invertChecked()
    {

    }

    @Override
    public void invertVisible()
    {

    }

    @Override
    public void setAllChecked(boolean checked)
    {

    }

    @Override
    public boolean canEdit()
    {
        return false;
    }

    @Override
    public void setAllVisible(boolean checked)
    {

    }
}
