package sollerix.lib.utils.astro;

import java.util.Date;

/**
 * The moon's phase at a moment: the part of its synodic cycle that has passed since the last new
 * moon, from the moon's and the sun's ecliptic longitudes.
 */
public class MoonPhase {

	// Mean length of the synodic month in days
	public static final double SYNODIC_MONTH = 29.530588853;

	/** Days since the last new moon */
	public final double age;

	private final double phase;

	public MoonPhase(Date date) {
		// Day number in universal time; 40587 is the day number of the Java epoch.
		double epochDay = date.getTime() / 86400000.0 + 40587.0;
		// The phase is the moon's ecliptic longitude less the sun's, as a part of the full circle.
		double difference = eclipticLongitude(AstroMath.moonPosition(epochDay)) - eclipticLongitude(AstroMath.sunPosition(epochDay));
		phase = AstroMath.positiveModulo(difference, 360.0) / 360.0;
		age = phase * SYNODIC_MONTH;
	}

	/**
	 * Ecliptic longitude in degrees of a right ascension (hours) and declination (degrees), with
	 * the obliquity that AstroMath uses (cos 0.91748, sin 0.39778).
	 */
	private static double eclipticLongitude(double[] position) {
		double ra = position[0] * 15.0;
		return AstroMath.atan2Degrees(AstroMath.sinDegrees(ra) * 0.91748 + Math.tan(Math.toRadians(position[1])) * 0.39778,
				AstroMath.cosDegrees(ra));
	}

	/** Part of the synodic cycle, 0 (new moon) to 1, 0.5 being full moon */
	public double getPhase() {
		return phase;
	}
}
