package sollerix.lib.utils.astro;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sun times and moon phase against values worked out independently (NOAA's sunrise formula, published lunations). */
public class AstroTimesTest {

	private final TimeZone athens = TimeZone.getTimeZone("Europe/Athens");
	private TimeZone saved;

	@Before
	public void inAthens() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(athens);
	}

	@After
	public void restore() {
		TimeZone.setDefault(saved);
	}

	private static Date utc(int y, int mo, int d, int h, int mi) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(y, mo - 1, d, h, mi);
		return c.getTime();
	}

	@Test
	public void sunriseAndSunsetInAthensAtMidsummer() {
		Date noon = utc(2024, 6, 21, 9, 0);
		SunTimeCalculator calculator = new SunTimeCalculator(noon, 37.9838, 23.7275, athens.getOffset(noon.getTime()));
		double[] riseSet = calculator.findRiseAndSet(-0.8333333333333334);
		// NOAA: 06:02.8 and 20:51.1 local time
		assertEquals(6 + 2.8 / 60, riseSet[0], 2.0 / 60);
		assertEquals(20 + 51.1 / 60, riseSet[1], 2.0 / 60);
	}

	@Test
	public void moonTimesAfterLocalMidnightAreThoseOfTheLocalDay() {
		// 21 June 2024 at 01:30 in Athens is still 20 June in universal time
		Date night = utc(2024, 6, 20, 22, 30), noon = utc(2024, 6, 21, 9, 0);
		double[] atNight = Moon.moonRiseSet(night, athens.getOffset(night.getTime()), 37.9838, 23.7275);
		double[] atNoon = Moon.moonRiseSet(noon, athens.getOffset(noon.getTime()), 37.9838, 23.7275);
		assertEquals(atNoon[0], atNight[0], 1e-9);
		assertEquals(atNoon[1], atNight[1], 1e-9);
	}

	@Test
	public void moonPhaseAtFullAndNewMoon() {
		MoonPhase full = new MoonPhase(utc(2024, 6, 22, 1, 8));
		assertEquals(0.5, full.getPhase(), 0.01);
		assertEquals(MoonPhase.SYNODIC_MONTH / 2, full.age, 0.3);
		// Just after the new moon of 5 July 2024, 22:57 UTC, and a week later at the first quarter
		assertEquals(0.0, new MoonPhase(utc(2024, 7, 6, 1, 0)).getPhase(), 0.01);
		assertEquals(0.25, new MoonPhase(utc(2024, 7, 13, 22, 49)).getPhase(), 0.015);
	}
}
