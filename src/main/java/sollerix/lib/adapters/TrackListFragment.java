/*
 * Lists recorded tracks either flat or grouped under projects, and applies check, visibility,
 * delete and edit actions both to the Track objects and to the tracks and trackpoints tables.
 * getLayoutRes sets groupedMode from the app configuration; loadData then starts
 * GroupedTrackLoadTask, which loads every project's tracks into an expandable TrackAdapter, or
 * TrackLoadTask, which builds a flat TrackAdapter2 for dataId. Each task passes its result to
 * applyGroupedTracks or applyTracks on the UI thread. The bulk methods walk the grouped adapter
 * first and then the flat one, acting on whichever has been loaded; per-track callbacks come from
 * TrackAdapter2 and TrackDialog.
 */
package sollerix.lib.adapters;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.TrackDialog;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.ProjectList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

public class TrackListFragment extends ListBaseFragment
    implements TrackAdapter2.TrackActionListener,
        TrackDialog.TrackDialogListener
{
    /**
     * Preferences key for the scroll position; the apply methods read it and onTrackSelected
     * writes it.
     */
    private String listPositionKey = AppBase.getInstance().registerClassName(this);
    /**
     * Set only in getLayoutRes; setupListeners, loadData, hasItems, the filter methods,
     * onTrackDeleted and onTrackSaved branch on it and read false until getLayoutRes has run.
     */
    private boolean groupedMode;
    /**
     * Flat adapter, null until applyTracks has run.
     */
    private TrackAdapter2 trackAdapter;
    /**
     * Grouped adapter, null until applyGroupedTracks has run.
     */
    private TrackAdapter groupedTrackAdapter;
    /**
     * Position passed to the last showTrackDialog call. The grouped caller passes 0.
     */
    private int childPosition;

    /**
     * Receives dataId from loadData as its single parameter. Example: 5 builds TrackList(5) with
     * third adapter argument true; 0 gives false.
     */
    private class TrackLoadTask extends AsyncTask<Long, Void, TrackAdapter2>
    {
        private Activity activity;
        private TrackListFragment owner;

        public TrackLoadTask(Activity ctx, TrackListFragment owner)
        {
            this.activity = ctx;
            this.owner = owner;
        }

        @Override
        protected TrackAdapter2 doInBackground(Long... params)
        {
            long dataId = params[0];
            return new TrackAdapter2(this.activity, new TrackList(dataId), dataId > 0);
        }

        @Override
        protected void onPostExecute(TrackAdapter2 result)
        {
            owner.applyTracks(result);
        }
    }

    /**
     * Loads all projects, fills each with its tracks and points, and wraps them in the grouped
     * adapter off the UI thread.
     */
    private class GroupedTrackLoadTask extends AsyncTask<Long, Void, TrackAdapter>
    {
        private Activity activity;
        private TrackListFragment owner;

        public GroupedTrackLoadTask(Activity ctx, TrackListFragment owner)
        {
            this.activity = ctx;
            this.owner = owner;
        }

        @Override
        protected TrackAdapter doInBackground(Long... params)
        {
            ProjectList projects = ProjectList.getAll();
            DatabaseWrapper db = Databases.getMainWritable();

            // One writable connection serves every project and is closed only after the loop.
            for(Project project: projects)
                project.loadTracksAndPoints(db, true, false);

            db.close();

            return new TrackAdapter(activity, projects);
        }

        @Override
        protected void onPostExecute(TrackAdapter result)
        {
            owner.applyGroupedTracks(result);
        }
    }

    private void applyTracks(TrackAdapter2 result)
    {
        trackAdapter = result;
        trackAdapter.setListener(this);
        getListView().setAdapter(trackAdapter);
        getListView().setSelection(Preferences.getInstance().getListItemIndex(this.listPositionKey));
        notifyDataLoaded();
        setLoading(false);
    }

    /**
     * The cast to ExpandableListView relies on grouped mode's activity_pois layout supplying that
     * view type; any other list view throws ClassCastException.
     */
    private void applyGroupedTracks(TrackAdapter result)
    {
        groupedTrackAdapter = result;
        groupedTrackAdapter.setTrackListener(this);
        ((ExpandableListView)getListView()).setAdapter(groupedTrackAdapter);
        getListView().setSelection(Preferences.getInstance().getListItemIndex(this.listPositionKey));
        notifyDataLoaded();
        setLoading(false);
    }

    /**
     * Any grouped track whose flag differs returns false at once. With no flat adapter the result
     * is true if a grouped adapter exists and false if neither does; otherwise the flat tracks are
     * compared too. Example: all grouped tracks checked and no flat adapter: allChecked(true)
     * gives true, allChecked(false) gives false.
     */
    @Override
    public boolean allChecked(boolean checked)
    {
        if(groupedTrackAdapter != null)
        {
            for(Project project: groupedTrackAdapter.getGroups())
            {
                for(Track track : project.getTracks())
                {
                    if(track.isChecked() != checked)
                        return false;
                }
            }
        }
        if(trackAdapter == null)
            return groupedTrackAdapter != null;

        for(Track track : trackAdapter.getTracks())
        {
            if(track.isChecked() != checked)
                return false;
        }
        return true;
    }

    @Override
    public boolean allVisible(boolean checked)
    {
        // Same rule as allChecked. With only the grouped adapter loaded, only its tracks are checked.
        if(groupedTrackAdapter != null)
        {
            for(Project project: groupedTrackAdapter.getGroups())
            {
                for(Track track : project.getTracks())
                {
                    if(track.isVisible() != checked)
                        return false;
                }
            }
        }
        // Same fallback as allChecked: true when only the grouped adapter is loaded and none of
        // its tracks differed.
        if(trackAdapter == null)
            return groupedTrackAdapter != null;

        for(Track track : trackAdapter.getTracks())
        {
            if(track.isVisible() != checked)
                return false;
        }
        return true;
    }

    /**
     * Deletes the checked tracks and their trackpoints, first from the grouped adapter's projects
     * and then from the flat list; each pass ends with loadData, a refresh of the map's active
     * path layer and a change notification, so with both adapters loaded all three run twice.
     */
    @Override
    public void deleteChecked()
    {
        if(groupedTrackAdapter != null)
        {
            DatabaseWrapper db = Databases.getMainReadable();
            for(Project project: groupedTrackAdapter.getGroups())
            {
                for(Track track : project.getTracks())
                {
                    if(track.isChecked())
                    {
                        // The track row and its points are removed by the same track id.
                        db.execSql("DELETE FROM tracks WHERE _id = " + track.getTrackId());
                        db.execSql("DELETE FROM trackpoints WHERE track_id = " + track.getTrackId());
                    }
                }
            }
            db.close();
            // The list is rebuilt from the database instead of removing rows in memory.
            loadData();
            ActivityMap.refreshActivePathLayer();
            notifyDataChanged();
        }

        if(trackAdapter == null)
            return;

        DatabaseWrapper db = Databases.getMainReadable();
        if(db == null) return;
        for(Track track : trackAdapter.getTracks())
        {
            if(track.isChecked())
            {
                db.execSql("DELETE FROM tracks WHERE _id = " + track.getTrackId());
                db.execSql("DELETE FROM trackpoints WHERE track_id = " + track.getTrackId());
            }
        }

        db.close();
        loadData();
        ActivityMap.refreshActivePathLayer();
        notifyDataChanged();
    }

    @Override
    public int getDeleteMessageRes()
    {
        return R.string.menu_delete_data_msg_tracks;
    }

    /**
     * Besides choosing the layout, this is where groupedMode is set: a configuration that supports
     * signs selects activity_pois, otherwise the base layout is used.
     */
    @Override
    protected int getLayoutRes()
    {
        groupedMode = Shared.AppConfig.isSupportsSigns();
        return groupedMode ? R.layout.activity_pois : super.getLayoutRes();
    }

    @Override
    public String getLabel()
    {
        return getHostContext().getString(R.string.label_data_tracks);
    }

    /**
     * Grouped mode asks getGroupCount and flat mode getCount; each returns false before its
     * adapter has loaded.
     */
    @Override
    public boolean hasItems()
    {
        if(groupedMode)
        {
            if(groupedTrackAdapter == null)
                return false;
            return groupedTrackAdapter.getGroupCount() > 0;
        }
        else
        {
            if(trackAdapter == null)
                return false;
            return trackAdapter.getCount() > 0;
        }
    }

    /**
     * True as soon as any track in either loaded adapter is checked; false when neither has
     * loaded.
     */
    @Override
    public boolean hasCheckedItems()
    {
        if(groupedTrackAdapter != null)
        {
            for(Project project: groupedTrackAdapter.getGroups())
            {
                for(Track track : project.getTracks())
                {
                    if(track.isChecked())
                        return true;
                }
            }
        }

        if(trackAdapter == null)
            return false;

        for(Track track : trackAdapter.getTracks())
        {
            if(track.isChecked())
                return true;
        }
        return false;
    }

    @Override
    public boolean isEditable()
    {
        return true;
    }

    /**
     * Grouped mode reacts to child taps on the expandable list, flat mode to row taps with their
     * position; both open the edit dialog, and the method then starts a load.
     */
    @Override
    protected void setupListeners()
    {
        ListView listView = getListView();

        if(groupedMode)
        {
            ((ExpandableListView) listView).setOnChildClickListener(new ExpandableListView.OnChildClickListener()
            {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
                {
                    showTrackDialog((Track) groupedTrackAdapter.getChild(groupPosition, childPosition), 0);
                    // Returning true marks the child click as handled.
                    return true;
                }
            });
        }
        else
        {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    showTrackDialog((Track) trackAdapter.getItem(position), position);
                }
            });
        }
        loadData();
    }

    @Override
    public void onTrackCancelled(Track track)
    {
    }

    /**
     * Both tasks receive dataId; setLoading(false) is left to the apply method that runs when the
     * task finishes.
     */
    @Override
    public void loadData()
    {
        setLoading(true);
        if(groupedMode)
            new GroupedTrackLoadTask(getActivity(), this).execute(dataId);
        else
            new TrackLoadTask(getActivity(), this).execute(dataId);
    }

    /**
     * Flips each track's checked flag in memory and stores the new value per track, grouped tracks
     * first. Example: tracks checked, unchecked become unchecked, checked, stored as 0 and 1.
     */
    @Override
    public void invertChecked()
    {
        if(groupedTrackAdapter != null)
        {
            DatabaseWrapper db = Databases.getMainReadable();
            for(Project project: groupedTrackAdapter.getGroups())
            {
                for(Track track : project.getTracks())
                {
                    track.toggleChecked();
                    db.execSql("UPDATE tracks SET checked = " + (track.isChecked() ? 1 : 0) + " WHERE _id = " + track.getTrackId());
                }
            }
            groupedTrackAdapter.notifyDataSetChanged();
            db.close();
        }

        if(trackAdapter == null)
            return;

        DatabaseWrapper db = Databases.getMainReadable();
        if(db == null) return;
        for(Track track : trackAdapter.getTracks())
        {
            track.toggleChecked();
            db.execSql("UPDATE tracks SET checked = " + (track.isChecked() ? 1 : 0) + " WHERE _id = " + track.getTrackId());
        }

        db.close();
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Same pattern as invertChecked for the visible column.
     */
    @Override
    public void invertVisible()
    {
        if(groupedTrackAdapter != null)
        {
            DatabaseWrapper db = Databases.getMainReadable();
            for(Project project: groupedTrackAdapter.getGroups())
            {
                for (Track track : project.getTracks())
                {
                    track.toggleVisible();
                    db.execSql("UPDATE tracks SET visible = " + (track.isVisible() ? 1 : 0) + " WHERE _id = " + track.getTrackId());
                }
            }
            groupedTrackAdapter.notifyDataSetChanged();
            db.close();
        }

        if(trackAdapter == null)
            return;

        DatabaseWrapper db = Databases.getMainReadable();
        if(db == null) return;
        for(Track track : trackAdapter.getTracks())
        {
            track.toggleVisible();
            db.execSql("UPDATE tracks SET visible = " + (track.isVisible() ? 1 : 0) + " WHERE _id = " + track.getTrackId());
        }

        db.close();
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Sets every loaded track to one checked value, writing 1 for true and 0 for false.
     */
    @Override
    public void setAllChecked(boolean checked)
    {
        if(groupedTrackAdapter != null)
        {
            DatabaseWrapper db = Databases.getMainReadable();
            for(Project project: groupedTrackAdapter.getGroups())
            {
                for(Track track : project.getTracks())
                {
                    track.setChecked(checked);
                    db.execSql("UPDATE tracks SET checked = " + (checked ? 1 : 0) + " WHERE _id = " + track.getTrackId());
                }
            }
            groupedTrackAdapter.notifyDataSetChanged();
            db.close();
        }

        if(trackAdapter == null)
            return;

        DatabaseWrapper db = Databases.getMainReadable();
        if(db == null) return;
        for(Track track : trackAdapter.getTracks())
        {
            track.setChecked(checked);
            db.execSql("UPDATE tracks SET checked = " + (checked ? 1 : 0) + " WHERE _id = " + track.getTrackId());
        }

        db.close();
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * The same position goes to different calls: filterByType in grouped mode, checkByTypeId in
     * flat mode; nothing happens before the adapter loads.
     */
    @Override
    public void filterByCategory(int position)
    {
        if(groupedMode)
        {
            if (groupedTrackAdapter == null)
                return;

            groupedTrackAdapter.filterByType(position);
        }
        else
        {
            if (trackAdapter == null)
                return;

            trackAdapter.checkByTypeId(position);
        }
    }

    /**
     * Grouped mode passes the position to filterByMode, flat mode to checkByCategoryId.
     */
    @Override
    public void selectByCategory(int position)
    {
        if(groupedMode)
        {
            if (groupedTrackAdapter == null)
                return;

            groupedTrackAdapter.filterByMode(position);
        }
        else
        {
            if (trackAdapter == null)
                return;

            trackAdapter.checkByCategoryId(position);
        }
    }

    /**
     * Grouped mode passes the position to filterByLevel, flat mode to checkByLevelId.
     */
    @Override
    public void selectByColor(int position)
    {
        if(groupedMode)
        {
            if (groupedTrackAdapter == null)
                return;

            groupedTrackAdapter.filterByLevel(position);
        }
        else
        {
            if (trackAdapter == null)
                return;

            trackAdapter.checkByLevelId(position);
        }
    }

    @Override
    public void onLocate(Track track, int position)
    {
        onTrackSelected(track);
    }

    /**
     * Toggles the flag in memory, stores the new value, then calls notifyCheckChanged rather than
     * notifyDataChanged.
     */
    @Override
    public void onCheckedChanged(Track track)
    {
        track.toggleChecked();
        DatabaseWrapper db = Databases.getMainReadable();
        db.execSql("update tracks set checked = " + (track.isChecked() ? 1 : 0) + " where _id = " + track.getTrackId());
        db.close();
        notifyCheckChanged();
    }

    @Override
    public boolean canEdit()
    {
        return true;
    }

    /**
     * Sets every loaded track's visible flag in memory and in the table, grouped tracks first.
     */
    @Override
    public void setAllVisible(boolean checked)
    {
        if(groupedTrackAdapter != null)
        {
            DatabaseWrapper db = Databases.getMainReadable();
            for(Project project: groupedTrackAdapter.getGroups())
            {
                for(Track track : project.getTracks())
                {
                    track.setVisible(checked);
                    db.execSql("UPDATE tracks SET visible = " + (checked ? 1 : 0) + " WHERE _id = " + track.getTrackId());
                }
            }
            groupedTrackAdapter.notifyDataSetChanged();
            db.close();
        }

        if(trackAdapter == null)
            return;

        DatabaseWrapper db = Databases.getMainReadable();
        if(db == null) return;
        for(Track track : trackAdapter.getTracks())
        {
            track.setVisible(checked);
            db.execSql("UPDATE tracks SET visible = " + (checked ? 1 : 0) + " WHERE _id = " + track.getTrackId());
        }

        db.close();
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles visibility in memory, stores it, then notifies with notifyDataChanged.
     */
    @Override
    public void onVisibilityChanged(Track track)
    {
        track.toggleVisible();
        DatabaseWrapper db = Databases.getMainReadable();
        db.execSql("update tracks set visible = " + (track.isVisible() ? 1 : 0) + " where _id = " + track.getTrackId());
        db.close();
        notifyDataChanged();
    }

    @Override
    public void onTrackResumed(Track track)
    {
    }

    /**
     * Also reached from onLocate; passes the track id to the host.
     */
    @Override
    public void onTrackSelected(Track track)
    {
        notifyItemSelected(track.getTrackId());
        // Stores childPosition from the last dialog.
        Preferences.getInstance().setListItemIndex(listPositionKey, childPosition);
    }

    @Override
    public void onFavoriteChanged(Track track)
    {
        notifyDataChanged();
    }

    /**
     * Stores the position before opening the dialog, since the dialog's callbacks carry none.
     */
    public void showTrackDialog(Track track, int pos)
    {
        childPosition = pos;
        TrackDialog dialog = new TrackDialog();

        dialog.setTrack(track, false);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "Track");
    }

    /**
     * Deletes the track and its points from the database first, then removes the row from the
     * adapter that groupedMode selects, avoiding a reload.
     */
    @Override
    public void onTrackDeleted(Track track)
    {
        DatabaseWrapper db = Databases.getMainReadable();
        db.execSql("delete from tracks where _id = " + track.getTrackId());
        db.execSql("delete from trackpoints where track_id = " + track.getTrackId());
        db.close();
        notifyDataChanged();

        if(groupedMode)
            groupedTrackAdapter.removeTrack(track.getTrackId());
        else
            trackAdapter.removeTrack(track.getTrackId());
    }

    /**
     * track.save writes the edit; the active adapter is redrawn from the same Track objects and
     * the host is told data changed.
     */
    @Override
    public void onTrackSaved(Track track, boolean fit2map)
    {
        DatabaseWrapper db = Databases.getMainReadable();
        track.save(db);
        db.close();
        if(groupedMode)
            groupedTrackAdapter.notifyDataSetChanged();
        else
            trackAdapter.notifyDataSetChanged();
        notifyDataChanged();
    }
}
