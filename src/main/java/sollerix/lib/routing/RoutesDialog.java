package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Asks the chosen routing source (the navigation preference's RouteSelector) for a route from the
 * current position to a POI or to an adventure's start. TopoNavigator first offers its routes with
 * their length and time; the other sources offer the route types. The picked route is fetched,
 * saved and handed to the host activity: RouteListener.onRouteReady or Listener.onRouteSelected,
 * with null when no route could be had.
 */
public class RoutesDialog extends DialogFragment implements RouteFetcher.FetchListener {

	private TrackPoint start;
	private TrackPoint target;
	private Route.RouteSource source;
	private RouteFetcher fetcher;
	private RouteLoader routes = new RouteLoader();
	private BaseAdapter adapter;
	private AlertDialog dialog;
	private Activity host;
	private boolean delivered;

	public void setPoi(Poi poi) {
		target = new TrackPoint(poi.getLatitude(), poi.getLongitude());
	}

	public void setAdventure(Adventure adventure) {
		Point first = adventure.getFirstPoint();
		if (first != null)
			target = new TrackPoint(first.getY(), first.getX());
	}

	private static TrackPoint currentPosition(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null)
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			return loc == null ? null : new TrackPoint(loc);
		} catch (SecurityException e) {
			return null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		host = getActivity();
		start = currentPosition(host);
		source = Preferences.getInstance().getRouteSource();
		fetcher = new RouteFetcher(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(host)
				.setTitle(source.getLabel())
				.setNegativeButton(R.string.label_cancel, null);

		if (start == null || target == null) {
			builder.setMessage(R.string.msg_no_routes);
		} else if (source == Route.RouteSource.SolleRix) {
			// its routes, with length and time, come back through onRoutesReady
			adapter = new RouteListAdapter(host, routes);
			builder.setAdapter(adapter, null);
			fetcher.requestRoutes(start, target, 0, false);
		} else {
			adapter = new RouteTypeAdapter(host);
			builder.setAdapter(adapter, null);
		}
		dialog = builder.create();
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (adapter == null)
			return;
		// a tap starts the fetch and keeps the dialog up for its progress
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = adapter.getItem(position);
				Route route;
				if (item instanceof Route) {
					route = (Route) item;
				} else {
					route = new Route((Route.RouteType) item, start, target);
					route.setSource(source);
				}
				setCancelable(false);
				fetcher.requestRoute(route);
			}
		});
	}

	private void deliver(Route route) {
		if (delivered)
			return;
		delivered = true;
		if (host instanceof RouteListener)
			((RouteListener) host).onRouteReady(route);
		if (host instanceof Listener)
			((Listener) host).onRouteSelected(route);
		dismissAllowingStateLoss();
	}

	@Override
	public void onCancel(DialogInterface d) {
		super.onCancel(d);
		delivered = true;
		if (host instanceof Listener)
			((Listener) host).onRoutesCancelled();
	}

	@Override
	public void onProgress(int value) {
		if (dialog != null)
			dialog.setTitle(source.getLabel() + " " + value + "%");
	}

	@Override
	public void onRouteReady(Route route) {
		deliver(route);
	}

	@Override
	public void onRoutesReady(RouteLoader result) {
		if (result == null || result.size() == 0) {
			deliver(null);
			return;
		}
		routes.addAll(result);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFailed() {
		deliver(null);
	}

	public interface RouteListener {
		void onRouteReady(Route route);
	}

	public interface Listener {
		void onRouteSelected(Route route);
		void onRoutesCancelled();
	}
}
