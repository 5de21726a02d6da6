/*
 * List tab that shows a SignListAdapter for the fragment's data id; the adapter is loaded by a
 * background task and shown on the UI thread. Each load is bracketed by the loading flag and the
 * base class's data-loaded notice, and the saved list position is restored once the adapter
 * arrives. Checking, visibility, editing and deleting report false or do nothing, and no item
 * click handler is installed.
 */
package sollerix.lib.signs.data;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.SignListAdapter;
import sollerix.lib.adapters.ListBaseFragment;

import android.app.Activity;
import android.os.AsyncTask;

public class CertificationFragment extends ListBaseFragment {

    private SignListAdapter adapter;

    /**
     * Key under which Preferences keeps this list's position; this class only reads it.
     */
    private String preferenceKey = AppBase.getInstance().registerClassName(this);

    /**
     * Called from onPostExecute on the UI thread; it restores the stored scroll position, then
     * signals that loading is done and clears the loading state.
     */
    private void showAdapter(SignListAdapter adapter) {
        this.adapter = adapter;

        super.getListView().setAdapter(adapter);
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
        return super.getHostContext().getString(R.string.sign_lqt_certicication);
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
        // Loading starts as soon as the list is set up.
        loadData();
    }

    @Override
    public void loadData() {
        super.setLoading(true);

        // The value passed here arrives as ids[0] in doInBackground.
        new LoadCertificationsTask(getActivity(), this).execute(dataId);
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

    private class LoadCertificationsTask extends AsyncTask<Long, Void, SignListAdapter> {

        private Activity activity;
        private CertificationFragment fragment;

        public LoadCertificationsTask(Activity activity, CertificationFragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        @Override
        protected SignListAdapter doInBackground(Long... ids) {
            // The adapter is built off the UI thread.
            return new SignListAdapter(activity, ids[0]);
        }

        @Override
        protected void onPostExecute(SignListAdapter adapter) {
            fragment.showAdapter(adapter);
        }
    }


}
