/*
 * Holds one point loaded from JSON through the JsonProperty keys: "y" fills latitude and "x" fills
 * longitude, alongside an id, an altitude, a raw land-cover code and an arr_id.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

public class Node extends JsonDataObject
{
	@JsonProperty(Name = "id")
	private long id;
	@JsonProperty(Name = "y")
	private double latitude;
	@JsonProperty(Name = "x")
	private double longitude;
	@JsonProperty(Name = "z")
	private double altitude;
	/**
	 * This is the raw integer code; Corine.fromCode turns it into a constant and maps unknown
	 * values to None.
	 */
	@JsonProperty(Name = "node_corine")
	private int corine;
	@JsonProperty(Name = "arr_id")
	private int arrId;

	public Node()
	{
	}

	/**
	 * All field filling is done by the base class load, which matches JSON keys to the
	 * JsonProperty names.
	 */
	public Node(JSONObject jo)
	{
		super.load(jo);
	}

	public double getAltitude()
	{
		return altitude;
	}

	public int getArrId()
	{
		return arrId;
	}

	public int getCorine()
	{
		return corine;
	}

	public long getId()
	{
		return id;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * Left empty because Node derives nothing from its loaded fields.
	 */
	@Override
	public void initedComplete()
	{
	}

	public void setAltitude(double altitude)
	{
		this.altitude = altitude;
	}

	public void setArrId(int arrId)
	{
		this.arrId = arrId;
	}

	public void setCorine(int corine)
	{
		this.corine = corine;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
}
