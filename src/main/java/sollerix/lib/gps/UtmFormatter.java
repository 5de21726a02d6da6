/*
 * Formats a WGS84 latitude/longitude in degrees as a UTM string. computeUtmCoordinates works out
 * the zone number and latitude band letter and projects the point onto the zone's grid with
 * transverse Mercator series. It also derives the 100 km square letters and the in-square offsets,
 * returning everything in a positional Object array. formatUtm uses only the zone, easting and
 * northing, and returns an empty string if the computation throws.
 */
package sollerix.lib.gps;

import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.LocaleSupport;

import java.text.NumberFormat;

public class UtmFormatter {

	/**
	 * The scale factor on each zone's central meridian, together with the WGS84 semi-major axis in
	 * metres, the first eccentricity squared and the 500000 m false easting, feeds every
	 * projection step below.
	 */
	private final static double k0 = 0.9996;
	private final static double WGS84a = 6378137.0;
	private final static double WGS84e2 = 0.0066943799901413165;
	private final static double fe = 500000;

	private static Object[] computeUtmCoordinates(double lat, double lng) {
		String UTMZone = "";
		// second eccentricity
		final double WGS84eprim = Math.sqrt(WGS84e2 / (1 - WGS84e2));
		// Zones are 6° wide counting from −180°: lng 23.7 gives floor(203.7/6) + 1 = 34.
		final double zone = Math.floor((lng + 180) / 6) + 1;
		final double preAdjustZone = Math.floor((int) (lat + 80) / 8) + 1;
		String zoneLetter = "";
		switch ((int) preAdjustZone) {
		case (1):
			zoneLetter = "C";
			break;
		case (2):
			zoneLetter = "D";
			break;
		case (3):
			zoneLetter = "E";
			break;
		case (4):
			zoneLetter = "F";
			break;
		case (5):
			zoneLetter = "G";
			break;
		case (6):
			zoneLetter = "H";
			break;
		case (7):
			zoneLetter = "J";
			break;
		case (8):
			zoneLetter = "K";
			break;
		case (9):
			zoneLetter = "L";
			break;
		case (10):
			zoneLetter = "M";
			break;
		case (11):
			zoneLetter = "N";
			break;
		case (12):
			zoneLetter = "P";
			break;
		case (13):
			zoneLetter = "Q";
			break;
		case (14):
			zoneLetter = "R";
			break;
		case (15):
			zoneLetter = "S";
			break;
		case (16):
			zoneLetter = "T";
			break;
		case (17):
			zoneLetter = "U";
			break;
		case (18):
			zoneLetter = "V";
			break;
		case (19):
			zoneLetter = "W";
			break;
		case (20):
		case (21):
			zoneLetter = "X";
			break;
		}
		final int UTMZoneNumber = (int) zone;
		UTMZone = UTMZone + UTMZoneNumber;
		UTMZone = UTMZone + zoneLetter;
		final double rad = (lat * Math.PI) / 180;
		final double latCenter = 0;
		final double N = WGS84a / Math.sqrt(1 - WGS84e2 * Math.sin(rad) * Math.sin(rad));
		final double T = Math.tan(rad) * Math.tan(rad);
		final double C = WGS84e2 * Math.cos(rad) * Math.cos(rad) / (1 - WGS84e2);
		// A is the longitude offset from the zone's central meridian, zone × 6 − 183 degrees (21°
		// for zone 34), converted to radians and scaled by cos φ.
		final double A = (((lng * Math.PI) / 180) - (((UTMZoneNumber * 6) - 3 - 180.0) * Math.PI) / 180) * Math.cos(rad);
		final double M = WGS84a
				* ((1 - WGS84e2 / 4 - 3 * (WGS84e2 * WGS84e2) / 64 - 5 * (WGS84e2 * WGS84e2 * WGS84e2) / 256) * rad
						- (3 * WGS84e2 / 8 + 3 * (WGS84e2 * WGS84e2) / 32 + 45 * (WGS84e2 * WGS84e2 * WGS84e2) / 1024) * Math.sin(2 * rad)
						+ (15 * (WGS84e2 * WGS84e2) / 256 + 45 * (WGS84e2 * WGS84e2 * WGS84e2) / 1024) * Math.sin(4 * rad) - (35 * (WGS84e2 * WGS84e2
						* WGS84e2) / 3072)
						* Math.sin(6 * rad));
		// M0 is the arc at latCenter 0, where the φ term and every sine vanish, so it is 0 and M −
		// M0 equals M.
		final double M0 = WGS84a
				* ((1 - WGS84e2 / 4 - 3 * (WGS84e2 * WGS84e2) / 64 - 5 * (WGS84e2 * WGS84e2 * WGS84e2) / 256) * latCenter
						- (3 * WGS84e2 / 8 + 3 * (WGS84e2 * WGS84e2) / 32 + 45 * (WGS84e2 * WGS84e2 * WGS84e2) / 1024) * Math.sin(2
						* latCenter)
						+ (15 * (WGS84e2 * WGS84e2) / 256 + 45 * (WGS84e2 * WGS84e2 * WGS84e2) / 1024) * Math.sin(4
						* latCenter)
						- (35 * (WGS84e2 * WGS84e2 * WGS84e2) / 3072) * Math.sin(6 * latCenter));
		double UTMEasting = fe
				+ k0
				* N
				* (A + (1 - T + C) * (A * A * A) / 6
						+ (5 - 18 * T + T * T + 72 * C - 58 * (WGS84eprim * WGS84eprim)) * (A * A * A * A * A) / 120);
		double UTMNorthing = k0
				* (M - M0 + N * Math.tan(rad) * ((A * A) / 2 + (5 - T + 9 * C + 4 * (C * C)) * (A * A * A * A) / 24 + (61 - 58 * T + T * T + 600
						* C - 330 * WGS84eprim * WGS84eprim)
						* (Math.pow(A, 6)) / 720));
		// Southern latitudes get the 10,000,000 m false northing so their northings stay positive.
		if (rad < 0) {
			UTMNorthing = UTMNorthing + 10000000;
		}
		double UTM100KEasting = UTMEasting / 100000;
		final double x100k = Math.floor(UTM100KEasting);
		double UTM100KNorthing = UTMNorthing / 100000;
		final double y100k = Math.floor(UTM100KNorthing);
		int e100kIdx = (int) (UTMZoneNumber - 3 * (Math.floor(UTMZoneNumber / 3)) - 1);
		e100kIdx = e100kIdx * 8;
		e100kIdx = (int) (x100k + e100kIdx);
		if (e100kIdx < 0) {
			e100kIdx += 24;
		}
		String e100kMap = "";
		switch (e100kIdx) {
		case (1):
			e100kMap = "A";
			break;
		case (2):
			e100kMap = "B";
			break;
		case (3):
			e100kMap = "C";
			break;
		case (4):
			e100kMap = "D";
			break;
		case (5):
			e100kMap = "E";
			break;
		case (6):
			e100kMap = "F";
			break;
		case (7):
			e100kMap = "G";
			break;
		case (8):
			e100kMap = "H";
			break;
		case (9):
			e100kMap = "J";
			break;
		case (10):
			e100kMap = "K";
			break;
		case (11):
			e100kMap = "L";
			break;
		case (12):
			e100kMap = "M";
			break;
		case (13):
			e100kMap = "N";
			break;
		case (14):
			e100kMap = "P";
			break;
		case (15):
			e100kMap = "Q";
			break;
		case (16):
			e100kMap = "R";
			break;
		case (17):
			e100kMap = "S";
			break;
		case (18):
			e100kMap = "T";
			break;
		case (19):
			e100kMap = "U";
			break;
		case (20):
			e100kMap = "V";
			break;
		case (21):
			e100kMap = "W";
			break;
		case (22):
			e100kMap = "X";
			break;
		case (23):
			e100kMap = "Y";
			break;
		case (24):
			e100kMap = "Z";
			break;
		}
		int n100kIdx = (int) (y100k - 20 * (Math.floor(y100k / 20)) + 1);
		if (UTMZoneNumber - 2 * Math.floor(UTMZoneNumber / 2) == 0) {
			n100kIdx = n100kIdx + 5;
		}
		if (n100kIdx > 20) {
			n100kIdx = n100kIdx - 20;
		}
		String n100kMap = "";
		switch (n100kIdx) {
		case (1):
			n100kMap = "A";
			break;
		case (2):
			n100kMap = "B";
			break;
		case (3):
			n100kMap = "C";
			break;
		case (4):
			n100kMap = "D";
			break;
		case (5):
			n100kMap = "E";
			break;
		case (6):
			n100kMap = "F";
			break;
		case (7):
			n100kMap = "G";
			break;
		case (8):
			n100kMap = "H";
			break;
		case (9):
			n100kMap = "J";
			break;
		case (10):
			n100kMap = "K";
			break;
		case (11):
			n100kMap = "L";
			break;
		case (12):
			n100kMap = "M";
			break;
		case (13):
			n100kMap = "N";
			break;
		case (14):
			n100kMap = "P";
			break;
		case (15):
			n100kMap = "Q";
			break;
		case (16):
			n100kMap = "R";
			break;
		case (17):
			n100kMap = "S";
			break;
		case (18):
			n100kMap = "T";
			break;
		case (19):
			n100kMap = "U";
			break;
		case (20):
			n100kMap = "V";
			break;
		}
		// easting / northing within the 100 km square
		final double eastingIn100k = Math.round(UTMEasting - 100000 * (Math.floor(UTM100KEasting)));
		final double northingIn100k = Math.round(UTMNorthing - 100000 * (Math.floor(UTM100KNorthing)));
		// Callers rely on the positions: zone string, column letter, row letter, easting and
		// northing within the square, full easting, full northing, band letter, zone number; the
		// doubles and the int are boxed.
		return new Object[] { UTMZone, e100kMap, n100kMap, eastingIn100k, northingIn100k, UTMEasting, UTMNorthing,
				zoneLetter, UTMZoneNumber };
	}

	/**
	 * The output is the zone, the easting with an east/west label chosen by the sign of lng, and
	 * the northing with a north/south label chosen by the sign of lat, separated by two spaces.
	 * Both numbers are rounded to whole metres without grouping, using the locale from
	 * LocaleSupport.
	 */
	public static String formatUtm(double lat, double lng) {
		Object[] utm;
		try {
			utm = computeUtmCoordinates(lat, lng);
		} catch (Exception e) {
			return "";
		}
		final String dirLng = (lng < 0) ? TrackingData.getWestLabel() : TrackingData.getEastLabel();
		final String dirLat = (lat < 0) ? TrackingData.getSouthLabel() : TrackingData.getNorthLabel();

		final NumberFormat nf = NumberFormat.getInstance(LocaleSupport.getDefaultLocale());
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);
		nf.setGroupingUsed(false);

		return "" + utm[0] + "  " + nf.format(utm[5]) + dirLng + "  "
				+ nf.format(utm[6]) + dirLat;
	}

}
