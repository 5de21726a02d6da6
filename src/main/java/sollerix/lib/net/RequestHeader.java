package sollerix.lib.net;

/**
 * Added to the connection with addRequestProperty, so a repeated name keeps both values.
 */
public class RequestHeader {
	private String name;
	private String value;
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
}
