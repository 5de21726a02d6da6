/*
 * Splits one NMEA sentence line into its sentence type and comma-separated fields; empty, short or
 * non-"$" lines become Unknown with an empty field array, so getFields never returns null.
 */
package sollerix.lib.gps;

import android.text.TextUtils;

public class NmeaData {

	private NmeaType type = NmeaType.Unknown;
	private String[] fields;

	public NmeaData(String line) {

		// check if parse able
		if (TextUtils.isEmpty(line)) {
			this.reset();
			return;
		}

		// check if ok
		if (line.length() < 7) {
			this.reset();
			return;
		}

		// check if NMEA line
		if (!line.startsWith("$")) {
			this.reset();
			return;
		}

		// set type
		final String sentence = line.substring(3, 6);
		if (sentence.equals("GGA")) {
			this.type = NmeaType.GGA;
		} else if (sentence.equals("RMC")) {
			this.type = NmeaType.RMC;
		} else if (sentence.equals("GSA")) {
			this.type = NmeaType.GSA;
		} else {
			this.type = NmeaType.Other;
		}

		// seperate fields
		String data = line.substring(7);
		final int where = data.lastIndexOf("*");
		if (where > 0) {
			data = data.substring(0, where);
		}
		this.fields = data.split(",");
	}

	public static double parseDoubleOrNegative(String number) {
		if (number.equals(""))
			return -1d;
		try {
			return Double.parseDouble(number);
		} catch (final Exception e) {
			return -1d;
		}
	}

	private void reset() {
		this.type = NmeaType.Unknown;
		this.fields = new String[0];
	}

	public String[] getFields() {
		return this.fields;
	}

	public NmeaType getType() {
		return this.type;
	}

	public enum NmeaType {
		// 'nmea' related ...
		Unknown, GGA, RMC, GSA, Other
	}

}
