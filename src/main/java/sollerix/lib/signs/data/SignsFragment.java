/*
 * Signs tab: loads the project's SignsData on a background task, wraps it in a SignsAdapter and
 * shows it on the UI thread. A row pick arrives either from the list's click listener or from the
 * adapter's SignClickListener. Both record the position and call selectSign, which reports the
 * item's id to the base class and stores the position in Preferences. The next showAdapter
 * restores that stored position, so the list reopens at the row picked last. Bulk check,
 * visibility and delete operations return false or do nothing.
 */
package sollerix.lib.signs.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.adapters.ListBaseFragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

public class SignsFragment extends ListBaseFragment {

    private SignsAdapter adapter;
    /**
     * Position of the last picked row; it must be set before selectSign, which stores it.
     */
    private int lastPosition;


    private String preferenceKey = AppBase.getInstance().registerClassName(this);


    private void selectSign(SignsData.Item item) {
        // For work entries, the reported id is the negated work id that SignsData builds.
        super.notifyItemSelected(item.getId());

        Preferences.getInstance().setListItemIndex(preferenceKey, this.lastPosition);
    }

    private void showAdapter(SignsAdapter adapter) {
        this.adapter = adapter;

        // Rows can report their own clicks through this listener, which does the same as the
        // list's click handler.
        adapter.setListener(
                new SignsAdapter.SignClickListener() {
                    @Override
                    public void onSignClick(int position) {
                        lastPosition = position;
                        selectSign((SignsData.Item)adapter.getItem(position));
                    }
                }
        );

        super.getListView().setAdapter(adapter);
        // Reads back the position that selectSign stored.
        super.getListView().setSelection(Preferences.getInstance().getListItemIndex(preferenceKey));

        super.notifyDataLoaded();
        super.setLoading(false);
    }

    @Override
    public boolean allChecked(boolean state) {
        return false;
    }

    @Override
    public boolean allVisible(boolean state) {
        return false;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public void deleteChecked() {

    }

    @Override
    public int getDeleteMessageRes() {
        return 0;
    }

    @Override
    public String getLabel() {
        return super.getHostContext().getString(R.string.label_signs_fragment);
    }

    @Override
    public boolean hasCheckedItems() {
        return false;
    }

    @Override
    public boolean hasItems() {
        return false;
    }

    @Override
    protected void setupListeners() {
        // adapter is the one set by showAdapter; getItem is cast to SignsData.Item, the element
        // type of SignsData.
        super.getListView().setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    lastPosition = position;
                    selectSign((SignsData.Item)adapter.getItem(position));
                }
            }
        );

        loadData();
    }

    @Override
    public void loadData() {
        super.setLoading(true);

        // dataId reaches doInBackground as ids[0].
        new LoadSignsTask(getActivity(), this).execute(dataId);
    }

    @Override
    public void invertChecked() {

    }

    @Override
    public void invertVisible() {

    }

    @Override
    public void setAllChecked(boolean checked) {

    }

    @Override
    public void setAllVisible(boolean state) {

    }


    private class LoadSignsTask extends AsyncTask<Long, Void, SignsAdapter> {
        private Activity activity;
        private SignsFragment fragment;

        public LoadSignsTask(Activity activity, SignsFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        @Override
        protected SignsAdapter doInBackground(Long... ids) {
            long projectId = ids[0];

            // The sign and work list is built off the UI thread.
            SignsData data = new SignsData(projectId);

            return new SignsAdapter(activity, data);
        }

        @Override
        protected void onPostExecute(SignsAdapter adapter) {
            // Runs on the UI thread, where the list view may be changed.
            fragment.showAdapter(adapter);
        }
    }
}
