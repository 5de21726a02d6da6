/*
 * Requests routes from a remote service and turns the replies into Route objects for a
 * FetchListener. requestRoutes asks for the length and duration of each route type between two
 * points, and onRoutesResponse builds one Route per valid comma-separated field. requestRoute
 * fetches the full geometry of one candidate; FetchTask parses and saves it off the UI thread,
 * forwarding percent progress to reportProgress, and onRouteSaved reports success or failure on
 * the UI thread.
 */
package sollerix.lib.routing;

import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleSupport;

import android.os.AsyncTask;

import java.text.NumberFormat;
import java.util.Locale;

public class RouteFetcher {
	
	private FetchListener listener;
	private NumberFormat format;
	
	public RouteFetcher(FetchListener listener) {
		this.listener = listener; 
		setupFormat();
	}					
	
	/**
	 * Five fixed decimals with "000001" appended, e.g. 23.5 becomes "23.50000000001".
	 */
	private String formatCoord(double coord) {
        return format.format(coord) + "000001";
	}
	
	/**
	 * A non-OK reply goes straight to onFailed. Marking the route visible before saving only sets
	 * the field for an unsaved route; the save then clears visibility on every other row.
	 */
	private void onRouteResponse(final Route r, WebResponse response) {
		if (response.getStatusCode() != WebResponse.StatusCodeType.OK) {
			if (listener != null)
				listener.onFailed();
			return;
		}
		
		r.setVisible(true);

		new FetchTask(this, r).execute(response.getBody());
	}
	
	private void onRouteSaved(Route route) {
		
		Route.markReady(route, true);

		if (listener == null)
			return;

		// a reply that gave no points was not saved
		if (route.getId() == 0)
			listener.onFailed();
		else
			listener.onRouteReady(route);
	}
	
	private void onRoutesResponse(TrackPoint start, TrackPoint end, int height, boolean tolls, WebResponse response) {
		if (response.getStatusCode() != WebResponse.StatusCodeType.OK) {
			if (listener != null)
				listener.onRoutesReady(null);
			return;
		}

		// Field i becomes a Route of the type with code i, so "12000-840,9000-900" gives a Fastest
		// and a Shortest candidate; fields that parse to zero length or duration fail isValid and
		// are skipped. A body that splits into no fields returns without calling the listener.
		String[] parts = response.getBody().split(",");
		if (parts.length == 0)
			return;
		
		RouteLoader result = new RouteLoader();
		
		for(int i = 0; i < parts.length; i++) {
			Route r = new Route(i, start, end, parts[i]);
			
			if (!r.isValid())
				continue;
			
			r.setSource(Route.RouteSource.SolleRix);
			r.setEleLimit(height);
			r.setAvoidTolls(tolls);
			
			result.add(r);			
		}

		if (listener == null)
			return;

		listener.onRoutesReady(result);
	}

	public void requestRoutes(
			final TrackPoint start, 
			final TrackPoint end, 
			final int height, 
			final boolean tolls) {
		
        // Null endpoints return without a request or any listener call.
        if (start == null || end == null)
            return;

		String strTolls = tolls ? "1" : "0";
		
		String url = String.format(LocaleSupport.getDefaultLocale(),
			"http://203.0.113.10/navtest/nav_length.php?height=%s&notols=%s&lon1=%s&lat1=%s&lon2=%s&lat2=%s", 
			Route.padId(height),
			strTolls,
			formatCoord(start.getLongitude()),
			formatCoord(start.getLatitude()),
			formatCoord(end.getLongitude()),
			formatCoord(end.getLatitude()));
		
		WebClient client = new WebClient();					
		client.setListener(new WebClient.ResponseListener() {
			
			@Override
			public void onResponse(WebResponse response) {
				onRoutesResponse(start, end, height, tolls, response);				
			}
		});
        client.get(DataServer.resolve(url));
	}

	public void requestRoute(final Route r) {
     	String url = r.getExportText();
		
		WebClient client = new WebClient(true);					
		client.setListener(new WebClient.ResponseListener() {
			@Override
			public void onResponse(WebResponse response) {
				onRouteResponse(r, response);				
			}
		});
        client.getWithTimeout(DataServer.resolve(url), 300);
	}
	
	private void setupFormat() {
		
		// Locale.US keeps the decimal separator a dot whatever the device locale is.
		this.format = NumberFormat.getInstance(Locale.US);
		
		format.setMaximumFractionDigits(5);
		format.setMinimumFractionDigits(5);
	}
	
	/**
	 * Runs loadFromXml in the background and acts as the route's ProgressListener, turning each
	 * percent into publishProgress so reportProgress runs on the UI thread.
	 */
	private class FetchTask extends AsyncTask<String, Integer, Route> implements Route.ProgressListener {

        private RouteFetcher fetcher;
        private Route route;
		
        public FetchTask(RouteFetcher fetcher, Route route) {
            this.fetcher = fetcher;
            this.route = route;
        }

        @Override
        public void onProgress(int percent) {
            super.publishProgress(percent);
        }

        @Override
        protected Route doInBackground(String... params) {
            route.loadFromXml(params[0], this);
            return route;
        }

        @Override
        protected void onPostExecute(Route result) {
            fetcher.onRouteSaved(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            fetcher.reportProgress(progress[0]);
        }
	}

    @Override
    protected void finalize() throws Throwable {
        this.listener = null;

        super.finalize();
    }

    public void reportProgress(int percent) {

        if (listener == null)
            return;

        listener.onProgress(percent);
    }

    public interface FetchListener {
		void onProgress(int value);
        void onRouteReady(Route route);
        void onRoutesReady(RouteLoader routes);
        void onFailed();
    }
}
