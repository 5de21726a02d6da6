package sollerix.lib.exchange.gpx;

public class GpxMetadata {

	protected String name;
	protected String desc;
	protected GpxPerson author;
	protected GpxCopyright copyright;
	protected GpxLink link;
	protected String time;
	protected String keywords;
	protected GpxBounds bounds;
	protected String extensions;

	public GpxMetadata() {
		name = "";
		desc = "";
		time = "";
		keywords = "";
		extensions = "";
	}

	/**
	 * Created on first call, so callers can set nested fields without null checks.
	 */
	public GpxPerson getAuthor() {
		if (author == null) {
			author = new GpxPerson();
		}
		return author;
	}

	public GpxBounds getBounds() {
		if (bounds == null) {
			bounds = new GpxBounds();
		}
		return bounds;
	}

	public GpxCopyright getCopyright() {
		if (copyright == null) {
			copyright = new GpxCopyright();
		}
		return copyright;
	}

	public GpxLink getLink() {
		if (link == null) {
			link = new GpxLink();
		}
		return link;
	}

	public void setDesc(String value) {
		desc = value;
	}

	public void setExtensions(String value) {
		extensions = value;
	}

	public void setKeywords(String value) {
		keywords = value;
	}

	public void setName(String value) {
		name = value;
	}

	public void setTime(String value) {
		time = value;
	}

	@Override
	public String toString() {
		// author is read directly only after getAuthor() has run earlier in the same expression;
		// Java evaluates left to right, so it is never null there. Bounds values start as null and
		// appear as the text null until set.
		return new String("" + "<metadata>\n" + "   <name>" + name
				+ "</name>\n" + "   <desc>" + desc + "</desc>\n"
				+ "   <author>\n" + "      <name>" + getAuthor().name
				+ "</name>\n" + "      <email\n" + "          id='"
				+ getAuthor().getEmail().id + "'\n" + "          domain='"
				+ getAuthor().getEmail().domain + "'\n" + "      />\n"
				+ "      <link href='" + author.getLink().href + "'>\n"
				+ "          <text>" + author.getLink().text + "</text>\n"
				+ "          <type>" + author.getLink().type + "</type>\n"
				+ "      </link>\n" + "   </author>\n"
				+ "   <copyright author='" + getCopyright().author + "'>\n"
				+ "       <year>" + getCopyright().year + "</year>\n"
				+ "       <license>" + getCopyright().license + "</license>\n"
				+ "   </copyright>\n" + "   <link href='" + getLink().href
				+ "'>\n" + "       <text>" + getLink().text + "</text>\n"
				+ "       <type>" + getLink().type + "</type>\n"
				+ "   </link>\n" + "   <time>" + time + "</time>\n"
				+ "   <keywords>" + keywords + "</keywords>\n"
				+ "   <bounds\n" + "       minlat='" + getBounds().minLat
				+ "'\n" + "       minlon='" + getBounds().minLon + "'\n"
				+ "       maxlat='" + getBounds().maxLat + "'\n"
				+ "       maxlon='" + getBounds().maxLon + "'/>\n"
				+ "   <extensions>" + extensions + "</extensions>\n"
				+ "</metadata>\n");
	}

}
