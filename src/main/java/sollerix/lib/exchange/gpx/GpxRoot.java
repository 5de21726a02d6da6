/*
 * Top of the tree GpxParser builds for one GPX document, holding metadata plus lists of waypoints,
 * routes and tracks. The lists stay null until a getOrCreate method allocates them, while
 * getTracks and getWaypoints return the field as is and may give null.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.exchange.Persistable;

import java.util.ArrayList;
import java.util.List;

public class GpxRoot implements Persistable {

	protected GpxMetadata metadata;
	protected List<GpxWaypoint> waypoints;
	protected List<GpxRoute> routes;
	protected List<GpxTrack> tracks;
	protected String version;
	protected String namespace;
	protected String creator;
	protected String extensions;

	/**
	 * Needs at least one route added through getOrCreateRoutes first; an absent or empty list
	 * makes this throw.
	 */
	public GpxRoute getLastRoute() {
		return routes.get(routes.size() - 1);
	}

	public GpxTrack getLastTrack() {
		return tracks.get(tracks.size() - 1);
	}

	public GpxWaypoint getLastWaypoint() {
		return waypoints.get(waypoints.size() - 1);
	}

	public GpxMetadata getOrCreateMetadata() {
		if (metadata == null) {
			metadata = new GpxMetadata();
		}
		return metadata;
	}

	/**
	 * Unlike getOrCreateWaypoints, this does not allocate, so callers must handle null.
	 */
	public List<GpxWaypoint> getWaypoints() {
		return this.waypoints;
	}

	public List<GpxRoute> getOrCreateRoutes() {
		if (routes == null) {
			routes = new ArrayList<GpxRoute>();
		}
		return routes;
	}
	
	public List<GpxTrack> getTracks() {
		return this.tracks;
	}
	
	public List<GpxTrack> getOrCreateTracks() {
		if (tracks == null) {
			tracks = new ArrayList<GpxTrack>();
		}
		return tracks;
	}

	public List<GpxWaypoint> getOrCreateWaypoints() {
		if (waypoints == null) {
			waypoints = new ArrayList<GpxWaypoint>();
		}
		return waypoints;
	}

	public void setCreator(String value) {
		creator = value;
	}

	public void setVersion(String value) {
		version = value;
	}

	public void setNamespace(String value) {
		namespace = value;
	}

	public void setExtensions(String value) {
		extensions = value;
	}

	public GpxRoot() {
		super();
	}

}
