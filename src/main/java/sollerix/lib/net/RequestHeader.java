/*
 * Holds one HTTP header's name and value, fixed at construction, which WebClient adds to a
 * request.
 */
package sollerix.lib.net;

public class RequestHeader {
	private String name;
	private String value;

	public RequestHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
}
