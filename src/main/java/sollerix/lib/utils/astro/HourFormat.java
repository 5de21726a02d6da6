/*
 * Formats fractional hours as "hh:mm", rounding the minutes with a carry and wrapping 24 to 00;
 * infinities give empty text.
 */
package sollerix.lib.utils.astro;

public class HourFormat {

	public static String format(double value)
	{
		if (value == Double.POSITIVE_INFINITY) return "";
		if (value == Double.NEGATIVE_INFINITY) return "";
		int h = (int)Math.floor(value);
		// Example: 23.9999 rounds to 60 minutes, carries to hour 24, wraps to 0 and prints
		// "00:00".
		int m = (int)((value - h) * 60 + 0.5);
		if (m >= 60) { h += 1; m -= 60; }
		if (h >= 24) h -= 24;
		return new StringBuffer(PaddedNumbers.padInt(h, '0', 2, ':')).append(
				PaddedNumbers.padInt( m, '0', 2, '\0' ) ).toString();
	}
}
