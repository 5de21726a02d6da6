/*
 * Holds a GPX person: name starts empty, and email and link are created on first request by their
 * getters.
 */
package sollerix.lib.exchange.gpx;

public class GpxPerson {

	protected String name;
	protected GpxEmail email;
	protected GpxLink link;

	public GpxPerson() {
		name = "";
	}

	public GpxEmail getEmail() {
		if (email == null) {
			email = new GpxEmail();
		}
		return email;
	}

	public GpxLink getLink() {
		if (link == null) {
			link = new GpxLink();
		}
		return link;
	}

	public void setName(String n) {
		name = n;
	}
}
