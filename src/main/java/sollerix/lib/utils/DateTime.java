package sollerix.lib.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * Class representing a date and time moment. The time is stored in standard
 * Date.Millis.
 */
public class DateTime {

	/**
	 * date and calendar always describe the same moment; every method that moves the time rewrites
	 * both.
	 */
	private Date date;
	private Calendar calendar;

	/**
	 * Current date/time
	 */
	public DateTime() {
		Calendar c = Calendar.getInstance();
		setDate(new Date(c.getTimeInMillis()));
	}

	public DateTime(int year, int month, int date, int hrs, int min) {
		this(year, month, date, hrs, min, 0);
	}

	/**
	 * Creates object that represents specified date/time moment
	 * 
	 * @param year
	 * 
	 * @param month
	 *            0-11
	 * @param date
	 * @param hrs
	 * @param min
	 * @param sec
	 */
	public DateTime(int year, int month, int date, int hrs, int min, int sec) {
		// month is 0-based as in Calendar, so 0 is January and 11 is December.
		setDateTime(year, month, date, hrs, min, sec);
	}

	public DateTime(long millis) {
		setDate(new Date(millis));
	}

	public DateTime(Date d) {
		setDate(d);
	}

	private void setDate(Date d) {
		// A null Date falls back to the current moment instead of failing.
		date = d == null ? new Date() : d;
		// The calendar uses the app locale from Localization, so locale-dependent week rules
		// follow it.
		calendar = java.util.Calendar.getInstance(Localization.getLocale());
		calendar.setTime(date);
	}

	/**
	 * Adds number of days to stored date/time
	 * 
	 * @param days
	 *            Number of days. Specify negative value for going back in time
	 *            from stored moment.
	 */
	public void addDays(int days) {
		// Calendar.add carries into larger fields, so adding 1 day to 31 January gives 1 February.
		// date must be re-read afterwards, otherwise getDate and the format methods report the old
		// moment.
		calendar.add(java.util.Calendar.DATE, days);
		date = calendar.getTime();
	}

	/**
	 * Adds number of seconds to stored date/time.
	 * 
	 * @param seconds
	 *            Number of seconds. Specify negative value for going back in
	 *            time from stored moment.
	 */
	public void addSeconds(int seconds) {
		calendar.add(java.util.Calendar.SECOND, seconds);
		date = calendar.getTime();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public DateTime clone() {
		// The copy gets its own Calendar, so adding days to it leaves this object unchanged.
		return new DateTime(getDate());
	}

	/**
	 * Gets the System date/time moment
	 * 
	 * @return
	 */

	public Date getDate() {
		return date;
	}

	public int getDayOfMonth() {
		return calendar.get(java.util.Calendar.DATE);
	}

	public int getDayOfWeek() {
		return calendar.get(java.util.Calendar.DAY_OF_WEEK);
	}

	/**
	 * Gets Hours in 24 hour format
	 * 
	 * @return
	 */
	public int getHour() {
		return calendar.get(java.util.Calendar.HOUR_OF_DAY);
	}

	/**
	 * Returns minutes 0 - 59
	 * 
	 * @return
	 */
	public int getMinute() {
		return calendar.get(java.util.Calendar.MINUTE);
	}

	/**
	 * Calendar is 0 based
	 * 
	 * @return
	 */
	public int getMonth() {
		return calendar.get(java.util.Calendar.MONTH);
	}

	/**
	 * Returns millisecond value of this DateTime
	 * 
	 * @return
	 */
	public long getMillis() {
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns the four digit year
	 * 
	 * @return
	 */
	public int getYear() {
		return calendar.get(java.util.Calendar.YEAR);
	}

	public void setDateTime(int year, int month, int date, int hrs, int min, int sec) {

		calendar = java.util.Calendar.getInstance();
		// Calendar is lenient, so out-of-range values roll over; month 12 gives January of the
		// next year. set() does not touch milliseconds, so they keep the value taken from the
		// current time.
		calendar.set(year, month, date, hrs, min, sec);
		this.date = calendar.getTime();

	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// ///////// Format
	// //////////////////////////////////////////////////////////////////////////////////////////
	public String formatLongDateTime(Context ctx) {

		// The date part follows the device's long date format and the time part its 12/24-hour
		// setting. Any failure returns an empty string.
		try {
			java.text.DateFormat df = DateFormat.getLongDateFormat(ctx);
			String result = df.format(date);
			df = DateFormat.getTimeFormat(ctx);
			result += " " + df.format(date);
			return result;
		} catch (Exception ex) {
		}
		return "";

	}

	public String formatMediumDateTime(Context ctx) {

		try {
			java.text.DateFormat df = DateFormat.getMediumDateFormat(ctx);
			String result = df.format(date);
			df = DateFormat.getTimeFormat(ctx);
			result += " " + df.format(date);
			return result;
		} catch (Exception ex) {
		}
		return "";

	}

	public String formatShortDateTime(Context ctx) {

		try {
			java.text.DateFormat df = DateFormat.getDateFormat(ctx);
			String result = df.format(date);
			df = DateFormat.getTimeFormat(ctx);
			result += " " + df.format(date);
			return result;
		} catch (Exception ex) {
		}
		return "";

	}

	public enum AMPM {
		AM, PM
	}


	public enum FormatLenth {
		Long, Medium, Short, Shorter, Shortest
	}
}
