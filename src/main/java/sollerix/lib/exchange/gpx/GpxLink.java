/*
 * Holds a GPX link: target href, display text and type, each an empty string until set.
 */
package sollerix.lib.exchange.gpx;

public class GpxLink {

	protected String text;
	protected String type;
	protected String href;

	public GpxLink() {
		text = "";
		type = "";
		href = "";
	}

	public void setHref(String value) {
		href = value;
	}

	public void setText(String value) {
		text = value;
	}

	public void setType(String value) {
		type = value;
	}

}
