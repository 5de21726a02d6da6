/*
 * Base class for the list pages of a pager: each subclass fills the list view from its layout and
 * reports events through an optional Callbacks object. onCreateView inflates getLayoutRes, finds
 * the list and wait views and then calls setupListeners, so subclasses can use getListView and
 * setLoading only from that point on. The host supplies the context, callback and dataId through
 * setters. Every notify method does nothing while no callback is set.
 */
package sollerix.lib.adapters;

import sollerix.lib.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public abstract class ListBaseFragment extends Fragment {

    /**
     * Set only through setContext and not taken from the fragment's attachment, so getHostContext
     * returns whatever the host passed, or null if setContext was never called.
     */
    private Context context;
    private Callbacks callback;
    private ListView listView;
    private FrameLayout waitView;
    /**
     * Stays 0 until setDataId is called; PointsFragment passes it unchanged to its background
     * loader.
     */
    protected long dataId;

    public interface Callbacks {

        void onDataLoaded();

        void onDataChanged();

        void onItemSelected(long dataId);

        void onItemOpened(long dataId);

        void onCheckChanged();

    }

    public abstract void invertChecked();

    public abstract void invertVisible();

    public abstract void loadData();

    public abstract void deleteChecked();

    public abstract boolean hasItems();

    public abstract boolean hasCheckedItems();

    public abstract int getDeleteMessageRes();

    public abstract boolean allChecked(boolean state);

    public abstract boolean allVisible(boolean state);

    public abstract String getLabel();

    protected abstract void setupListeners();

    public abstract void setAllChecked(boolean state);

    public abstract boolean canEdit();

    public abstract void setAllVisible(boolean state);

    protected Context getHostContext() {
        return context;
    }

    /**
     * An override may swap the layout, but the new one must still hold views with ids list and
     * frameWait, which onCreateView casts to ListView and FrameLayout.
     */
    protected int getLayoutRes() {
        return R.layout.fragment_data;
    }

    protected ListView getListView() {
        return listView;
    }

    protected void notifyDataLoaded() {
        if (callback == null)
            return;
        callback.onDataLoaded();
    }

    protected void notifyDataChanged() {
        if (callback == null)
            return;
        callback.onDataChanged();
    }

    protected void notifyCheckChanged() {
        if (callback == null)
            return;
        callback.onCheckChanged();
    }

    protected void notifyItemSelected(long dataId) {
        if (callback == null)
            return;
        callback.onItemSelected(dataId);
    }

    protected void notifyItemOpened(long dataId) {
        if (callback == null)
            return;
        callback.onItemOpened(dataId);
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * The category and colour hooks are empty defaults, so a caller can invoke them on any page
     * without checking its type.
     */
    public void selectByCategory(int position) {

    }

    public void filterByCategory(int position) {

    }

    public void selectByColor(int state) {

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(Callbacks callback) {
        this.callback = callback;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    /**
     * This needs the views found in onCreateView, because both are null before it runs. While loading, the
     * list is INVISIBLE, so it keeps its space, and the wait view is shown. After loading, the
     * wait view is GONE.
     */
    protected void setLoading(boolean isLoading) {
        if (isLoading) {
            listView.setVisibility(View.INVISIBLE);
            waitView.setVisibility(View.VISIBLE);
        } else {
            waitView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutRes(), container, false);
        listView = (ListView) root.findViewById(R.id.list);
        waitView = (FrameLayout) root.findViewById(R.id.frameWait);
        // Runs only after both views are assigned, so listeners and any load they start can use
        // getListView and setLoading.
        setupListeners();
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on options-menu callbacks; the pager's setPrimaryItem then switches menu
        // visibility so that only the current page's menu shows.
        super.setHasOptionsMenu(true);
    }


}
