/*
 * Holds one GPX track: its name, descriptive fields, links and an ordered list of GpxTrackSegment
 * segments.
 */
package sollerix.lib.exchange.gpx;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The type string is what parse turns into the track colour.
 */
public class GpxTrack {

	protected String name;
	protected String comment;
	protected String description;
	protected String source;
	protected List<GpxLink> links;
	protected BigInteger number;
	protected String type;
	protected List<GpxTrackSegment> segments;
	protected String symbol;

	public String getType() {
		return type;
	}

	/**
	 * If there are no links, one empty link is added and returned, as for a waypoint.
	 */
	public GpxLink getLastLink() {
		if (links == null) {
			links = new ArrayList<GpxLink>();
		}
		if (links.size() == 0) {
			links.add(new GpxLink());
		}
		return links.get(links.size() - 1);
	}

	/**
	 * Requires a segment to exist already, e.g. added through getOrCreateSegments; an absent or
	 * empty list makes this throw.
	 */
	public GpxTrackSegment getLastSegment() {
		return segments.get(segments.size() - 1);
	}

	public String getName() {
		return name;
	}

	/**
	 * parse iterates this, so a track with no segments yields an empty list, and thus a track with
	 * no points, instead of an error.
	 */
	public List<GpxTrackSegment> getOrCreateSegments() {
		if (segments == null) {
			segments = new ArrayList<GpxTrackSegment>();
		}
		return segments;
	}

	public void setComment(String value) {
		comment = value;
	}

	public void setType(String value) {
		type = value;
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setSource(String value) {
		source = value;
	}

	public void setName(String value) {
		name = value;
	}

	public void setNumber(BigInteger value) {
		number = value;
	}

	public void setSymbol(String value) {
		symbol = value;
	}
}
