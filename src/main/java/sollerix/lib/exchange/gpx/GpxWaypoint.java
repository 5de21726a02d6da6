/*
 * Holds the fields a GPX point element can carry, and serves for standalone waypoints, route
 * points and track segment points alike. Values are kept as read: numbers as BigDecimal or
 * BigInteger, so nothing is rounded in storage, and time as raw text. Only latitude, longitude,
 * name, comment and description have getters here; elevation is read directly by GpxRoute and
 * GpxTrackSegment.
 */
package sollerix.lib.exchange.gpx;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class GpxWaypoint implements Serializable {
	
	/**
	 * Null until set; getLatitude and getLongitude unbox these, so both must be set before a point
	 * is converted.
	 */
	protected BigDecimal latitude;
	protected BigDecimal longitude;
	/**
	 * Copied to a TrackPoint altitude by GpxRoute and GpxTrackSegment only when not null.
	 */
	protected BigDecimal elevation;
	protected BigDecimal magneticVariation;
	protected BigDecimal geoidHeight;
	protected String name;
	protected String comment;
	protected String description;
	protected String source;
	/**
	 * Kept as the text of the time element; nothing shown here parses it.
	 */
	protected String time;
	protected List<GpxLink> links;
	protected String symbol;
	protected String type;
	protected String fix;
	protected BigInteger satellites;
	protected BigDecimal hdop;
	protected BigDecimal vdop;
	protected BigDecimal pdop;
	protected BigDecimal ageOfDgpsData;
	protected String dgpsId;
	protected String extensions;

	public GpxWaypoint()
	{
		super();
	}

	public void setType(String value) {
		type = value;
	}

	public void setTime(String value) {
		time = value;
	}

	public void setSource(String value) {
		source = value;
	}

	public void setVdop(BigDecimal value) {
		vdop = value;
	}

	public String getComment() {
		return comment;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Always yields a link to write into: with no links, one empty link is added and returned,
	 * otherwise the latest one is returned.
	 */
	public GpxLink getOrCreateLastLink() {
		if (links == null) {
			links = new ArrayList<GpxLink>();
		}
		if (links.size() == 0) {
			links.add(new GpxLink());
		}
		return links.get(links.size() - 1);
	}

	/**
	 * doubleValue may round: digits beyond what a double holds are lost.
	 */
	public double getLatitude() {
		return this.latitude.doubleValue();
	}

	public double getLongitude() {
		return this.longitude.doubleValue();
	}

	public String getName() {
		return name;
	}

	public void setMagneticVariation(BigDecimal value) {
		magneticVariation = value;
	}

	public void setComment(String value) {
		comment = value;
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setDgpsId(String value) {
		dgpsId = value;
	}

	public void setElevation(BigDecimal value) {
		elevation = value;
	}

	public void setExtensions(String value) {
		extensions = value;
	}

	public void setFix(String value) {
		fix = value;
	}

	public void setAgeOfDgpsData(BigDecimal value) {
		ageOfDgpsData = value;
	}

	public void setHdop(BigDecimal value) {
		hdop = value;
	}

	public void setLatitude(BigDecimal value) {
		latitude = value;
	}

	public void setLongitude(BigDecimal value) {
		longitude = value;
	}

	public void setGeoidHeight(BigDecimal value) {
		geoidHeight = value;
	}

	public void setName(String value) {
		name = value;
	}

	public void setPdop(BigDecimal value) {
		pdop = value;
	}

	public void setSatellites(BigInteger value) {
		satellites = value;
	}

	public void setSymbol(String value) {
		symbol = value;
	}

}
