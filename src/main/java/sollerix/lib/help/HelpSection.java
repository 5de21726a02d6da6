package sollerix.lib.help;

/*
 * Contains information of a single section of the help (defined by parsing the main help page).
 */
public class HelpSection {

	private String id = "";
	private String title = "";
	private String html = "";

	/*
	 * Returns the HTML text of the complete section.
	 */
	public String getHtml() {
		return html;
	}

	/*
	 * Returns the id of the section, which is used as a page id for the HelpFragment.
	 */
	public String getId() {
		return id;
	}

	/*
	 * Returns the title of the section.
	 */
	public String getTitle() {
		return title;
	}

	/*
	 * Constructor, initializing a section from a html string.
	 */
	public HelpSection(String html) {
		// The id comes from the first id="..." in the text. The title is the text between the
		// first ">" and the next "<". Example: <div class="divHeader" id="maps">Maps</div> gives
		// id "maps" and title "Maps". When a marker is missing, the remaining fields stay empty.
		int start, end;
		String s = html;

		/* get id of the section - the id is given between a specific start and end string */
		String divStart = "id=\"";
		String divEnd = "\"";

		start = s.indexOf(divStart);
		if (start < 0) return;

		s = s.substring(start + divStart.length());

		end = s.indexOf(divEnd);
		if (end < 0) return;

		id = s.substring(0, end);

		/* get title of the section - find start of title and end of title ("<" afterwards) */
		start = html.indexOf(">");
		if (start < 0) return;
		// The search restarts at the beginning of html, not after the id, so the first ">" is the
		// end of the opening tag.
		s = html.substring(start + 1);
		divEnd = "<";

		end = s.indexOf(divEnd);
		if (end < 0) return;

		/* extract the title */
		title = s.substring(0, end);
	}

	/*
	 * Constructor, initializing a section with a given title and id.
	 */
	public HelpSection(String title, String id) {
		this.title = title;
		this.id = id;
	}

	/*
	 * Assigns new HTML to the section.
	 */
	public void setHtml(String html) {
		this.html = html;
	}

}
