package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.download.UserFileStore;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * Extension of ArrayList to store all sections of the app help.
 *
 * Adds pseudo-sections for user files and user info on top of HTML sections
 * extracted from the main help HTML by splitting on "divHeader" markers.
 */
@SuppressWarnings("serial")
public class HelpSectionList extends ArrayList<HelpSection> {

	/**
	 * Pseudo-sections are added before the parsed ones, so user files and user info become the
	 * first pages when present.
	 */
	public HelpSectionList(String html) {
		Context ctx = AppBase.getContext();

		/* add pseudo section to show user files */
		UserFileStore.UserFileList list = UserFileStore.loadUserFiles();

		if (list != null && list.hasExistingFile()) {
			String htmFile = "<br/><br/><div style=\"width:100%;\"><table style=\"margin:auto;\" cellspacing=\"10\" cellpadding=\"0\">";
			Iterator<UserFileStore.UserFile> iter = list.iterator();
			while (iter.hasNext()) {
				UserFileStore.UserFile uf = iter.next();
				if (uf.getFile().exists())
					htmFile += "<tr><td class=\"pdfButton\"><a href=\"file://" + uf.getFile().getAbsolutePath() + "\"><span>" + uf.getName() + "</span></a></td></tr>";
			}
			htmFile += "</table></div>";
			HelpSection section = new HelpSection(ctx.getString(R.string.label_files), "user_files");
			section.setHtml(htmFile);
			super.add(section);
		}

		/* add pseudo section to show user info */
		String userFile = UserFileStore.loadUser();
		if (userFile != null && userFile.length() > 0) {
			HelpSection section = new HelpSection(ctx.getString(R.string.label_user_info), "user_data");
			section.setHtml(userFile);
			super.add(section);
		}

		// A null or empty html yields only the pseudo-sections.
		if (html == null || html.length() == 0) return;

		/* loop through all sections */
		int start = html.indexOf("<div class=\"divHeader\"");
		if (start > 0) html = html.substring(start);
		while (start >= 0) {
			int end = html.indexOf("</div>");
			if (end < 0) break;

			/* extract header of the section */
			end += 6;
			// end was moved past "</div>" (6 characters). The header is everything from the start
			// of the remaining text up to and including its first closing div.
			String header = html.substring(0, end);
			html = html.substring(end);

			/* create new section */
			HelpSection section = new HelpSection(header);
			super.add(section);

			/* find next section */
			start = html.indexOf("<div class=\"divHeader\"");
			// Section html runs up to the next header, or to the end of the text for the last
			// section.
			if (start < 0)
				section.setHtml(html);
			else {
				section.setHtml(html.substring(0, start));
				html = html.substring(start);
			}
		}
	}

}
