/*
 * For Date input, appends a GMT "HH:mm" after the SMSDateFormatter date, joined by " - ". The
 * numeric overloads delegate unchanged and add no time.
 */
package be.obravia.smstiming.util;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SMSDateTimeFormatter implements ISMSDateFormatter {
	
	private SMSDateFormatter mFormatter;

	public SMSDateTimeFormatter(Activity activity) {
		mFormatter = new SMSDateFormatter(activity);
	}
	
	public String toString(Date date) {
		String d = mFormatter.toString(date);
		// Null from the wrapped formatter stays null, so formatTime never gets a null date.
		return d != null ? d + " - " + formatTime(date) : null;
	}

	public String toString(String month, String day) {
		return mFormatter.toString(month, day);
	}

	public String toString(int month, int day) {
		return mFormatter.toString(month, day);
	}

	public String toString(int year, int month, int day) {
		return mFormatter.toString(year, month, day);
	}
	
	private String formatTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
		// GMT matches the zone of the date part, so both halves describe the same moment.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return sdf.format(date);
	}
}
