/*
 * Lists work items in a TrackWorkAdapter and then attaches track distance data to it through a
 * second, chained background load. loadData runs WorkLoadTask, whose adapter goes to applyWorks;
 * applyWorks installs it, restores the scroll position and then starts SignLoadTask for dataId,
 * whose TrackDistanceCalculator applyTracking hands to the adapter. The check, visibility and
 * delete members return false or 0 or do nothing.
 */
package sollerix.lib.adapters;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.TrackDistanceCalculator;
import sollerix.lib.signs.data.TrackWorkAdapter;
import sollerix.lib.tracking.TrackList;

import android.app.Activity;
import android.os.AsyncTask;

public class WorkListFragment extends ListBaseFragment
{
    private String listPositionKey = AppBase.getInstance().registerClassName(this);
    private TrackWorkAdapter workAdapter;

    /**
     * Builds the distance calculator from the tracks for dataId off the UI thread; its result goes
     * to applyTracking.
     */
    private class SignLoadTask extends AsyncTask<Long, Void, TrackDistanceCalculator>
    {
        private Activity activity;
        private WorkListFragment owner;

        public SignLoadTask(Activity ctx, WorkListFragment owner)
        {
            this.activity = ctx;
            this.owner = owner;
        }

        @Override
        protected TrackDistanceCalculator doInBackground(Long... params)
        {
            long dataId = params[0];
            return new TrackDistanceCalculator(new TrackList(dataId));
        }

        @Override
        protected void onPostExecute(TrackDistanceCalculator result)
        {
            owner.applyTracking(result);
        }
    }

    /**
     * Builds the work adapter off the UI thread; its result goes to applyWorks.
     */
    private class WorkLoadTask extends AsyncTask<Void, Void, TrackWorkAdapter>
    {
        private Activity activity;
        private WorkListFragment owner;

        public WorkLoadTask(Activity ctx, WorkListFragment owner)
        {
            this.activity = ctx;
            this.owner = owner;
        }

        @Override
        protected TrackWorkAdapter doInBackground(Void... params)
        {
            return new TrackWorkAdapter(activity);
        }

        @Override
        protected void onPostExecute(TrackWorkAdapter result)
        {
            owner.applyWorks(result);
        }
    }

    /**
     * Each load replaces workAdapter and starts a fresh distance load, so every reload recomputes
     * the distances.
     */
    private void applyWorks(TrackWorkAdapter result)
    {
        workAdapter = result;
        getListView().setAdapter(workAdapter);
        getListView().setSelection(Preferences.getInstance().getListItemIndex(this.listPositionKey));
        notifyDataLoaded();
        setLoading(false);
        // Started only after workAdapter has been assigned, so applyTracking, which runs after it, has
        // an adapter to update.
        new SignLoadTask(getActivity(), this).execute(dataId);
    }

    /**
     * Hands the calculator to whichever adapter is current when the task finishes; the list view
     * is not given a new adapter here.
     */
    private void applyTracking(TrackDistanceCalculator result)
    {
        workAdapter.setTracking(result);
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
        return getHostContext().getString(R.string.label_data_works);
    }

    @Override
    public boolean hasItems()
    {
        if(workAdapter == null)
            return false;
        return workAdapter.getCount() > 0;
    }

    @Override
    public boolean hasCheckedItems()
    {
        return false;
    }

    /**
     * The list has no click handling; this only starts the load.
     */
    @Override
    protected void setupListeners()
    {
        loadData();
    }

    /**
     * setLoading(false) is called in applyWorks, before the distance load finishes, so the list
     * shows while distances are still being computed.
     */
    @Override
    public void loadData()
    {
        setLoading(true);
        new WorkLoadTask(getActivity(), this).execute();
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
