/*
 * Helpers shared by the screens: turning a time into the short or full text that lists and posts
 * show, and checking the form of an email address.
 */
package com.elnerix.askapp.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Patterns;

public class GeneralUtils {

	/** Ends each file name in a list of uploaded files. */
	public static final String FILE_SEPARATOR = ";";

	/**
	 * Today's times show the hour, older ones the date, and other years' the year too; the full
	 * format always shows the date and the hour.
	 */
	public static String formatTimeStampString(Context context, long when,
			boolean fullFormat) {
		Time then = new Time();
		// The time is in milliseconds since the epoch, as Time.set and DateUtils expect; epoch
		// seconds must be multiplied by 1000 first.
		then.set(when);
		Time now = new Time();
		now.setToNow();

		int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT
				| DateUtils.FORMAT_ABBREV_ALL;
		// The year is compared first, so a time on the same day of a different year still shows
		// the date and the year.
		if (then.year != now.year) {
			formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		} else if (then.yearDay != now.yearDay) {
			formatFlags |= DateUtils.FORMAT_SHOW_DATE;
		} else {
			formatFlags |= DateUtils.FORMAT_SHOW_TIME;
		}
		if (fullFormat) {
			formatFlags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		}
		return DateUtils.formatDateTime(context, when, formatFlags);
	}

	public static boolean isValidEmail(CharSequence email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
