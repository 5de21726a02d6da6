/*
 * Formats a byte count as a two-decimal number with a binary unit from B to TB, using the app's
 * default locale for the number.
 */
package sollerix.lib.storage;

import sollerix.lib.utils.LocaleSupport;

public abstract class SizeFormatter {
	protected String formatSize(long size) {
		double displayValue = size;
		int iteration = 0;

		// Example: 1536 divides once to 1.5, so iteration is 1 and the result is "1.50 KB";
		// negative sizes skip the loop and print as B.
		while(displayValue >= 1024) {
			iteration++;
			displayValue /= 1024;
		}

		String size_text = "";
		switch(iteration) {
		case 0:
			size_text = "B";
			break;
		case 1:
			size_text = "KB";
			break;
		case 2:
			size_text = "MB";
			break;
		case 3:
			size_text = "GB";
			break;
		case 4:
			size_text = "TB";
			break;
		}

		return String.format(LocaleSupport.getDefaultLocale(), "%.02f %s", displayValue, size_text);
	}

}
