/*
 * Owns a header list, created empty, that callers fill through getHeaders.
 */
package sollerix.lib.net;

public class RequestHeaders {
	private RequestHeaderList headers;

	public RequestHeaders() {
		this.headers = new RequestHeaderList();
	}

	public RequestHeaderList getHeaders() {
		return this.headers;
	}
}
