/*
 * Shows the saved routes in a list and applies check, delete and edit actions both to the
 * in-memory Route objects and to the routes and routepoints tables. Loading always goes through
 * RouteLoadTask: loadData sets the loading flag, the task builds a RouteAdapter off the UI thread
 * from RouteLoader.loadAll, and onPostExecute hands it to applyRoutes, which installs it, restores
 * the saved scroll position and clears the flag. The check, delete and item-count methods return
 * early, or return false, until that load has assigned routeAdapter. Per-route callbacks come from
 * RouteAdapter and RouteEditDialogFragment, and showRouteDialog records the row position that
 * onRouteSelected later saves.
 */
package sollerix.lib.adapters;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.RouteEditDialogFragment;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteLoader;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

public class RouteListFragment extends ListBaseFragment implements RouteEditDialogFragment.RouteListener, RouteAdapter.RouteActionListener
{
    /**
     * Preferences key for this list's scroll position; applyRoutes reads it after each load and
     * onRouteSelected writes it.
     */
    private String listPositionKey = AppBase.getInstance().registerClassName(this);
    private RouteAdapter routeAdapter;
    /**
     * Row position from the last showRouteDialog call; it is 0 until a dialog has been opened, and
     * onRouteSelected stores it as the index to restore.
     */
    private int selectedRoutePosition;

    /**
     * doInBackground keeps the route load off the UI thread; onPostExecute runs on the UI thread,
     * where applyRoutes may touch the list view.
     */
    private class RouteLoadTask extends AsyncTask<Void, Void, RouteAdapter>
    {
        private Activity activity;
        private RouteListFragment owner;

        public RouteLoadTask(Activity ctx, RouteListFragment owner)
        {
            this.activity = ctx;
            this.owner = owner;
        }

        @Override
        protected RouteAdapter doInBackground(Void... params)
        {
            return new RouteAdapter(activity, RouteLoader.loadAll());
        }

        @Override
        protected void onPostExecute(RouteAdapter result)
        {
            owner.applyRoutes(result);
        }
    }

    /**
     * Replaces any earlier adapter and registers this fragment for its row actions, then reapplies
     * the stored index so a reload keeps the user's place; setLoading(false) comes only after the
     * data is in place.
     */
    private void applyRoutes(RouteAdapter result)
    {
        routeAdapter = result;
        routeAdapter.setRouteListener(this);
        getListView().setAdapter(routeAdapter);
        getListView().setSelection(Preferences.getInstance().getListItemIndex(this.listPositionKey));
        notifyDataLoaded();
        setLoading(false);
    }

    /**
     * Compares every route's flag with the argument, so allChecked(true) asks whether all are
     * checked and allChecked(false) whether none are; an empty adapter gives true, a missing one
     * false.
     */
    @Override
    public boolean allChecked(boolean checked)
    {
        if(routeAdapter == null)
            return false;

        for(Route route : routeAdapter.getRoutes())
        {
            if(route.isChecked() != checked)
                return false;
        }
        return true;
    }

    /**
     * Routes have no bulk visibility here: this returns false for any input, and invertVisible and
     * setAllVisible do nothing.
     */
    @Override
    public boolean allVisible(boolean checked)
    {
        return false;
    }

    /**
     * Deletes each checked route row and its route points, then reloads the whole list from the
     * database instead of editing the adapter, and tells ActivityMap to reload its route.
     */
    @Override
    public void deleteChecked()
    {
        if(routeAdapter == null)
            return;

        DatabaseWrapper db = Databases.getMainReadable();
        if(db == null) return;
        for(Route route : routeAdapter.getRoutes())
        {
            if(route.isChecked())
            {
                db.execSql("DELETE FROM routes WHERE _id = " + route.getId());
                db.execSql("delete from routepoints where route_id = " + route.getId());
            }
        }

        db.close();
        // Until the new task finishes, the old adapter, still holding the deleted routes, stays on
        // screen.
        setLoading(true);
        new RouteLoadTask(getActivity(), this).execute();
        ActivityMap.reloadRouteInstance();
    }

    @Override
    public int getDeleteMessageRes()
    {
        return R.string.menu_delete_data_msg_routes;
    }

    @Override
    public String getLabel()
    {
        return getHostContext().getString(R.string.label_routes);
    }

    @Override
    public boolean hasItems()
    {
        if(routeAdapter == null)
            return false;
        return routeAdapter.getCount() > 0;
    }

    @Override
    public boolean hasCheckedItems()
    {
        if(routeAdapter == null)
            return false;

        for(Route route : routeAdapter.getRoutes())
        {
            if(route.isChecked())
                return true;
        }
        return false;
    }

    /**
     * A row tap is treated as selecting that route; this method also starts a load, so the list
     * stays empty until it has run.
     */
    @Override
    protected void setupListeners()
    {
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onRouteSelected((Route)routeAdapter.getItem(position));
            }
        });

        loadData();
    }

    @Override
    public void loadData()
    {
        setLoading(true);
        new RouteLoadTask(getActivity(), this).execute();
    }

    /**
     * Flips each route's flag and writes the new value with one UPDATE per route, then redraws.
     * Example: routes checked, unchecked become unchecked, checked, stored as 0 and 1.
     */
    @Override
    public void invertChecked()
    {
        if(routeAdapter == null)
            return;

        DatabaseWrapper db = Databases.getMainReadable();
        if(db == null) return;
        for(Route route : routeAdapter.getRoutes())
        {
            route.toggleChecked();
            db.execSql("UPDATE routes SET checked = " + (route.isChecked() ? 1 : 0) + " WHERE _id = " + route.getId());
        }

        db.close();
        routeAdapter.notifyDataSetChanged();
    }

    @Override
    public void invertVisible()
    {

    }

    /**
     * Sets every route to the same flag in memory and in the table, writing 1 for true and 0 for
     * false.
     */
    @Override
    public void setAllChecked(boolean checked)
    {
        if(routeAdapter == null)
            return;

        DatabaseWrapper db = Databases.getMainReadable();
        if(db == null) return;
        for(Route route : routeAdapter.getRoutes())
        {
            route.setChecked(checked);
            db.execSql("UPDATE routes SET checked = " + (checked ? 1 : 0) + " WHERE _id = " + route.getId());
        }

        db.close();
        routeAdapter.notifyDataSetChanged();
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

    /**
     * Removes the route from the database first, then from the adapter by id, so the row
     * disappears without a reload.
     */
    @Override
    public void onRouteDeleted(Route route)
    {
        DatabaseWrapper db = Databases.getMainReadable();
        db.execSql("delete from routes where _id = " + route.getId());
        db.execSql("delete from routepoints where route_id = " + route.getId());
        db.close();
        notifyDataChanged();
        routeAdapter.removeRoute(route.getId());
    }

    /**
     * Marks the route visible in memory only, with no database write here, passes its id to the
     * host and saves selectedRoutePosition as the list index.
     */
    @Override
    public void onRouteSelected(Route route)
    {
        route.setVisible(true);
        notifyItemSelected(route.getId());
        Preferences.getInstance().setListItemIndex(listPositionKey, selectedRoutePosition);
    }

    @Override
    public void onLocationCenter(Route route, int pos)
    {
        showRouteDialog(route, pos);
    }

    /**
     * Stores the position before opening the dialog, because the dialog's callbacks carry no
     * position.
     */
    public void showRouteDialog(Route route, int pos)
    {
        selectedRoutePosition = pos;
        RouteEditDialogFragment dialog = new RouteEditDialogFragment();

        dialog.setRoute(route);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "Route");
    }

    /**
     * route.save writes the edited route; the adapter is redrawn from the same Route objects
     * rather than reloaded.
     */
    @Override
    public void onRouteSaved(Route route, boolean fit2map)
    {
        DatabaseWrapper db = Databases.getMainReadable();
        route.save(db, false);
        db.close();
        routeAdapter.notifyDataSetChanged();
        notifyDataChanged();
    }

    @Override
    public void onRouteCancelled(Route route)
    {
    }
}
