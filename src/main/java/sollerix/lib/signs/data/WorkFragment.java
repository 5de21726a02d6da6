/*
 * List tab for a project's work items; the repairs flag chooses which items are queried and which
 * label the tab shows. loadData starts a background task that queries the items with that flag and
 * wraps them in a WorkItemAdapter. showAdapter installs the adapter on the UI thread, restores the
 * stored list position and signals that loading is done. A pick, from the list or from the
 * adapter's own click listener, records the position, reports the item id and stores the position
 * for the next load. Bulk check, visibility and delete operations return false or do nothing.
 */
package sollerix.lib.signs.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;
import sollerix.lib.adapters.ListBaseFragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

public class WorkFragment extends ListBaseFragment {

    /**
     * Read by getLabel and loadData, so setRepairs must be called before the tab loads or is
     * labelled; it defaults to false.
     */
    private boolean repairs;

    /**
     * Set before selectWork, which stores it in Preferences.
     */
    private int selectedPosition;

    private WorkItemAdapter adapter;

    private String preferenceKey = AppBase.getInstance().registerClassName(this);

    private void selectWork(WorkItem item) {
        // The work id is reported unchanged, unlike the negated ids that SignsData gives work
        // items.
        super.notifyItemSelected(item.getId());

        Preferences.getInstance().setListItemIndex(preferenceKey, this.selectedPosition);
    }

    private void showAdapter(WorkItemAdapter adapter) {
        this.adapter = adapter;

        // Has the same effect as the list click handler in setupListeners.
        adapter.setListener(
                new WorkItemAdapter.WorkItemClickListener() {
                    @Override
                    public void onWorkItemClick(int position) {
                        selectedPosition = position;
                        selectWork((WorkItem)adapter.getItem(position));
                    }
                }
        );

        super.getListView().setAdapter(adapter);
        // Restores the position stored by the last selectWork.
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
        // The label resource follows the repairs flag.
        return super.getHostContext().getString(
                repairs ? R.string.label_repairs : R.string.label_constructions_u
        );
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
        super.getListView().setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedPosition = position;
                    // Items are the WorkItem objects from the WorkItemList that the task loaded.
                    selectWork((WorkItem)adapter.getItem(position));
                }
            }
        );

        loadData();
    }

    @Override
    public void loadData() {
        super.setLoading(true);

        // The flag is copied into the task, so a later setRepairs does not change a load that is
        // already running.
        new LoadWorksTask(getActivity(), this, repairs).execute(dataId);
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

    public void setRepairs(boolean repairs) {
        this.repairs = repairs;
    }

    private class LoadWorksTask extends AsyncTask<Long, Void, WorkItemAdapter> {
        private Activity activity;
        private WorkFragment fragment;
        private boolean repairs;

        public LoadWorksTask(Activity activity, WorkFragment fragment, boolean repairs) {
            this.activity = activity;
            this.fragment = fragment;
            this.repairs = repairs;
        }

        @Override
        protected WorkItemAdapter doInBackground(Long... ids) {
            // The copied repairs flag goes in as queryByProject's third argument and chooses which
            // items are loaded.
            WorkItemList items = WorkItemList.queryByProject(ids[0], false, repairs);

            return new WorkItemAdapter(activity, items);
        }

        @Override
        protected void onPostExecute(WorkItemAdapter adapter) {
            // Runs on the UI thread, where the list view may be changed.
            fragment.showAdapter(adapter);
        }
    }
}
