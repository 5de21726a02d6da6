/*
 * Point list page that loads waypoints on a background task and shows them either in a flat list
 * or, when signs are supported, grouped by project in an expandable list. getLayoutRes picks the
 * mode and sets expandable, which then decides which loader loadData starts and where clicks and
 * edits go. Each load binds only the adapter for the current mode. Bulk actions walk that
 * adapter's points, change each one in memory, write the checked or visible column of its wpoints
 * row one row at a time, and then refresh the adapter. Row actions come back through
 * PointActionListener and edit-dialog results through PointEditListener, and both end in notify
 * calls to the pager.
 */
package sollerix.lib.adapters;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.PointEditDialog;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.ProjectList;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

public class PointsFragment extends ListBaseFragment implements PointEditDialog.PointEditListener, PointAdapter.PointActionListener {

    private boolean expandable;
    /**
     * Key returned by AppBase.registerClassName for this instance; Preferences stores the last
     * selected list index under it.
     */
    private String prefKey;
    private PointAdapter listAdapter;
    private GroupedPointAdapter expandableAdapter;

    public PointsFragment() {
        prefKey = AppBase.getInstance().registerClassName(this);
    }

    @Override
    protected int getLayoutRes() {
        // Set here as a side effect. onCreateView calls getLayoutRes before setupListeners, so
        // setupListeners and loadData see the mode already decided.
        expandable = Shared.AppConfig.isSupportsSigns();
        return expandable ? R.layout.activity_pois : super.getLayoutRes();
    }

    private void bindListAdapter(PointAdapter adapter) {
        listAdapter = adapter;
        adapter.setListener(this);
        getListView().setAdapter(adapter);
        // Scrolls back to the index that rememberSelection stored under prefKey.
        getListView().setSelection(Preferences.getInstance().getListItemIndex(prefKey));
        // Called from onPostExecute, so it runs on the main thread and may touch the views.
        notifyDataLoaded();
        setLoading(false);
    }

    private void bindExpandableAdapter(GroupedPointAdapter adapter) {
        expandableAdapter = adapter;
        adapter.setListener(this);
        ((ExpandableListView) getListView()).setAdapter(adapter);
        getListView().setSelection(Preferences.getInstance().getListItemIndex(prefKey));
        notifyDataLoaded();
        setLoading(false);
    }

    @Override
    public boolean allChecked(boolean state) {
        // In grouped mode every point of every project must match state, and any mismatch returns
        // false. listAdapter stays null in that mode, so the next check then returns true. With no
        // adapter bound the result is false, and in flat mode an empty list gives true.
        if (expandableAdapter != null)
            for (Project project : expandableAdapter.getGroups())
                for (Waypoint point : project.getWaypoints())
                    if (point.isChecked() != state)
                        return false;
        if (listAdapter == null)
            return expandableAdapter != null;
        for (Waypoint point : listAdapter.getPoints())
            if (point.isChecked() != state)
                return false;
        return true;
    }

    @Override
    public boolean allVisible(boolean state) {
        // Applies the same checks as allChecked to the visible flag.
        if (expandableAdapter != null)
            for (Project project : expandableAdapter.getGroups())
                for (Waypoint point : project.getWaypoints())
                    if (point.isVisible() != state)
                        return false;
        if (listAdapter == null)
            return expandableAdapter != null;
        for (Waypoint point : listAdapter.getPoints())
            if (point.isVisible() != state)
                return false;
        return true;
    }

    @Override
    public void deleteChecked() {
        if (expandableAdapter != null) {
            // Deletes the row of each checked point by id. It then reloads from the database
            // instead of editing the adapter, refreshes the map overlay and notifies the pager.
            DatabaseWrapper db = Databases.getMainReadable();
            String wsql = "DELETE FROM wpoints WHERE _id = ";
            for (Project project : expandableAdapter.getGroups())
                for (Waypoint point : project.getWaypoints()) {
                    if (point.isChecked())
                        db.execSql(wsql + point.getDbId());
                }
            db.close();
            // Starts a new background load, so the wait view shows until the new adapter is bound.
            loadData();
            ActivityMap.refreshOverlayInstance();
            notifyDataChanged();
        }
        // Grouped mode stops here because listAdapter is null there; flat mode repeats the same
        // steps below.
        if (listAdapter == null)
            return;
        DatabaseWrapper db = Databases.getMainReadable();
        if (db == null)
            // database not accessible
            return;
        String wsql = "DELETE FROM wpoints WHERE _id = ";
        for (Waypoint point : listAdapter.getPoints())
            if (point.isChecked())
                db.execSql(wsql + point.getDbId());
        db.close();
        loadData();
        ActivityMap.refreshOverlayInstance();
        notifyDataChanged();
    }

    @Override
    public int getDeleteMessageRes() {
        return R.string.menu_delete_data_msg_pois;
    }

    @Override
    public String getLabel() {
        return getHostContext().getString(R.string.label_data_points);
    }

    @Override
    public boolean hasItems() {
        if (listAdapter == null)
            return false;
        return listAdapter.getCount() > 0;
    }

    @Override
    public void onCheckToggled(Waypoint point) {
        // The flag is flipped in memory first, and the new value, 1 or 0, is written to the
        // checked column of that point's row.
        point.toggleChecked();
        DatabaseWrapper db = Databases.getMainReadable();
        db.execSql("update wpoints set checked = " + ((point.isChecked() ? 1: 0)) +
                " where _id = " + point.getDbId());
        db.close();
        notifyCheckChanged();
    }

    @Override
    public void onPointCancelled(Waypoint point) {
    }

    @Override
    public void onPointDeleted(Waypoint point) {
        // Removes the point by its database id from the adapter for the current mode, without
        // reloading.
        notifyDataChanged();
        if (expandable)
            expandableAdapter.removePoint(point.getDbId());
        else
            listAdapter.removePoint(point.getDbId());
    }

    @Override
    public void onTargetSet(Waypoint point) {
        // A target request becomes onItemOpened, which the pager forwards unchanged from page 0 to
        // its listener.
        notifyItemOpened(point.getDbId());
    }

    @Override
    public void onPointSaved(Waypoint point, boolean create) {
        // Saves the edited point through point.save, then refreshes the adapter for the current
        // mode in place; nothing is written if the database cannot be opened.
        DatabaseWrapper db = Databases.getMainReadable();
        if (db == null)
            // could not open database
            return;
        point.save(db);
        db.close();
        if (expandable)
            expandableAdapter.notifyDataSetChanged();
        else
            listAdapter.notifyDataSetChanged();
        notifyDataChanged();
    }

    @Override
    public void onPointMarked(Waypoint point) {
        // This fragment is the dialog's listener, so the dialog's results come back through the
        // PointEditListener methods here.
        PointEditDialog pdlg = new PointEditDialog();
        pdlg.setPoint(point, false);
        pdlg.setListener(this);
        pdlg.show(super.getFragmentManager(), "Point");
    }

    @Override
    public boolean hasCheckedItems() {
        // Returns true as soon as any point is checked, across all projects in grouped mode;
        // returns false when nothing is bound or no point is checked.
        if (expandableAdapter != null)
            for (Project project : expandableAdapter.getGroups())
                for (Waypoint point : project.getWaypoints())
                    if (point.isChecked())
                        return true;
        if (listAdapter == null)
            return false;
        for (Waypoint point : listAdapter.getPoints())
            if (point.isChecked())
                return true;
        return false;
    }

    @Override
    public void onLocate(Waypoint point, int index) {
        // Locating a point marks it as the selection and remembers its list index.
        rememberSelection(point, index);
    }

    @Override
    protected void setupListeners() {
        ListView listView = super.getListView();
        // The cast depends on the grouped layout chosen in getLayoutRes. A child click opens the
        // edit dialog for that point and returns true to mark the click handled.
        if (expandable)
            ((ExpandableListView) listView).setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    onPointMarked((Waypoint) expandableAdapter.getChild(groupPosition, childPosition));
                    return true;
                }
            });
        else
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int index, long rowIndex) {
                    onPointMarked((Waypoint) listAdapter.getItem(index));
                }
            });
        // Loading starts as soon as the views exist, because onCreateView calls setupListeners.
        loadData();
    }

    @Override
    public void setAllChecked(boolean state) {
        if (expandableAdapter != null) {
            DatabaseWrapper db = Databases.getMainReadable();
            // The SQL prefix is built once with 1 or 0, and each point's id is appended. For
            // example, state true and id 42 give UPDATE wpoints SET checked = 1 WHERE _id = 42.
            String wsql = "UPDATE wpoints SET checked = " + (state ? 1 : 0) + " WHERE _id = ";
            for (Project project : expandableAdapter.getGroups())
                for (Waypoint point : project.getWaypoints()) {
                    point.setChecked(state);
                    db.execSql(wsql + point.getDbId());
            }
            expandableAdapter.notifyDataSetChanged();
            db.close();
        }
        if (listAdapter == null)
            return;
        DatabaseWrapper db = Databases.getMainReadable();
        if (db == null)
            // database not accessible
            return;
        String wsql = "UPDATE wpoints SET checked = " + (state ? 1 : 0) + " WHERE _id = ";
        for (Waypoint point : listAdapter.getPoints()) {
            point.setChecked(state);
            db.execSql(wsql + point.getDbId());
        }
        db.close();
        // In both modes every point is written, even one whose flag already equals state.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onVisibilityToggled(Waypoint point) {
        // A visibility change is reported as onDataChanged, while a check toggle is reported as
        // onCheckChanged.
        point.toggleVisible();
        DatabaseWrapper db = Databases.getMainReadable();
        db.execSql("update wpoints set visible = " + ((point.isVisible() ? 1: 0)) +
                " where _id = " + point.getDbId());
        db.close();
        notifyDataChanged();
    }

    @Override
    public boolean canEdit() {
        return true;
    }


    @Override
    public void setAllVisible(boolean state) {
        if (expandableAdapter != null) {
            DatabaseWrapper db = Databases.getMainReadable();
            // Works like setAllChecked, on the visible column.
            String wsql = "UPDATE wpoints SET visible = " + (state ? 1 : 0) + " WHERE _id = ";
            for (Project project : expandableAdapter.getGroups())
                for (Waypoint point : project.getWaypoints()) {
                    point.setVisible(state);
                    db.execSql(wsql + point.getDbId());
            }
            expandableAdapter.notifyDataSetChanged();
            db.close();
        }
        if (listAdapter == null)
            return;
        DatabaseWrapper db = Databases.getMainReadable();
        if (db == null)
            // database not accessible
            return;
        String wsql = "UPDATE wpoints SET visible = " + (state ? 1 : 0) + " WHERE _id = ";
        for (Waypoint point : listAdapter.getPoints()) {
            point.setVisible(state);
            db.execSql(wsql + point.getDbId());
        }
        db.close();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void loadData() {
        // The wait view is shown before the task starts, and bindListAdapter or
        // bindExpandableAdapter hides it when the adapter arrives.
        setLoading(true);
        if (expandable)
            new ExpandableLoader(getActivity(), this).execute(dataId);
        else
            new ListLoader(getActivity(), this).execute(dataId);
    }

    public void rememberSelection(Waypoint point, int index) {
        // Forwards the selection to the pager and stores index under prefKey, which the bind
        // methods read back on the next load.
        notifyItemSelected(point.getDbId());
        Preferences.getInstance().setListItemIndex(prefKey, index);
    }

    @Override
    public void invertChecked() {
        if (expandableAdapter != null) {
            DatabaseWrapper db = Databases.getMainReadable();
            String psql = "UPDATE wpoints SET checked = ";
            for (Project project : expandableAdapter.getGroups())
                for (Waypoint point : project.getWaypoints()) {
                    // Each point flips and its new value is written, so a point checked before
                    // becomes 0 in the database, and the other way round.
                    point.toggleChecked();
                    db.execSql(psql + (point.isChecked() ? 1 : 0) + " WHERE _id = " + point.getDbId());
                }
            expandableAdapter.notifyDataSetChanged();
            db.close();
        }
        if (listAdapter == null)
            return;
        DatabaseWrapper db = Databases.getMainReadable();
        if (db == null)
            // database not accessible
            return;
        String psql = "UPDATE wpoints SET checked = ";
        for (Waypoint point : listAdapter.getPoints()) {
            point.toggleChecked();
            db.execSql(psql + (point.isChecked() ? 1 : 0) + " WHERE _id = " + point.getDbId());
        }
        db.close();
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void invertVisible() {
        if (expandableAdapter != null) {
            DatabaseWrapper db = Databases.getMainReadable();
            String psql = "UPDATE wpoints SET visible = ";
            for (Project project : expandableAdapter.getGroups())
                for (Waypoint point : project.getWaypoints()) {
                    // Works like invertChecked, on the visible flag.
                    point.toggleVisible();
                    db.execSql(psql + (point.isVisible() ? 1 : 0) + " WHERE _id = " + point.getDbId());
                }
            expandableAdapter.notifyDataSetChanged();
            db.close();
        }
        if (listAdapter == null)
            return;
        DatabaseWrapper db = Databases.getMainReadable();
        if (db == null)
            // database not accessible
            return;
        String psql = "UPDATE wpoints SET visible = ";
        for (Waypoint point : listAdapter.getPoints()) {
            point.toggleVisible();
            db.execSql(psql + (point.isVisible() ? 1: 0) + " WHERE _id = " + point.getDbId());
        }
        db.close();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the flat point adapter off the main thread and hands it to owner on the main thread
     * through onPostExecute.
     */
    private class ListLoader extends AsyncTask<Long, Void, PointAdapter> {

        private Activity activity;
        private PointsFragment owner;

        public ListLoader(Activity activity, PointsFragment owner) {
            this.activity = activity;
            this.owner = owner;
        }

        @Override
        protected PointAdapter doInBackground(Long... dataId) {
            // Without an argument the id is 0, and the adapter's flag is true only for ids above
            // 0. For example, dataId 5 gives WaypointList(5) and true.
            long trackId = dataId.length > 0 ? dataId[0] : 0;
            WaypointList points = new WaypointList(trackId);
            return new PointAdapter(activity, points, trackId > 0);
        }

        @Override
        protected void onPostExecute(PointAdapter adapter) {
            owner.bindListAdapter(adapter);
        }
    }

    private class ExpandableLoader extends AsyncTask<Long, Void, GroupedPointAdapter> {

        private Activity activity;
        private PointsFragment owner;

        public ExpandableLoader(Activity activity, PointsFragment owner) {
            this.activity = activity;
            this.owner = owner;
        }

        @Override
        protected GroupedPointAdapter doInBackground(Long... dataId) {
            // Loads every project from ProjectList.getAll, along with each project's tracks and
            // points, over one writable connection that is closed before the adapter is built.
            ProjectList projects = ProjectList.getAll();
            DatabaseWrapper db = Databases.getMainWritable();
            for (Project project : projects)
                project.loadTracksAndPoints(db, false, true);
            db.close();
            return new GroupedPointAdapter(activity, projects);
        }

        @Override
        protected void onPostExecute(GroupedPointAdapter adapter) {
            owner.bindExpandableAdapter(adapter);
        }
    }

}
