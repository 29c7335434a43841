/*
 * Converts between millisecond durations, Date values and text: two duration formatters with
 * different padding rules, fixed-pattern formatters in GMT, and parsers for an ISO-style date
 * string and an H:M:S string. Zero padding in makeTimeString goes through intToString, and the
 * parsers swallow errors, falling back to the current time or zero.
 */
package be.obravia.smstiming.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ParseUtils {
	
	public static String parseTime(long ms) {
		String timestring = "";

		// Minutes are not wrapped into hours; e.g. 75,042 ms gives 1 minute, 15 seconds and 42 ms,
		// printed as "1:15.042", while 5,007 ms prints as "5.007".
		int iMinutes = (int) ((ms - ((int) (ms % (60 * 1000)))) / (1000 * 60));
		int iSeconds = (int) ((ms - ((int) (ms % 1000))) / 1000) - (iMinutes * 60);
		int iMilliseconds = (int) (ms - (iSeconds * 1000) - ((long) iMinutes * 60 * 1000));

		// minuten
		if (iMinutes != 0)
			timestring += iMinutes + ":";

		// seconden
		if (iSeconds < 10 && iMinutes != 0)
			timestring += "0";
		timestring += iSeconds + ".";

		if (iMilliseconds < 100)
			timestring += "0";
		if (iMilliseconds < 10)
			timestring += "0";
		timestring += iMilliseconds;
				
		return timestring;
	}
	

	public static Date parseUnixTimeStamp(long timeStamp){
		// The input counts seconds, so it is scaled to the milliseconds Date expects.
		return new Date(timeStamp*1000);
	}
	
	public static String intToString(int num, int digits) {
		assert digits > 0 : "Invalid number of digits";

		char[] zeros = new char[digits];
		Arrays.fill(zeros, '0');
		// A pattern of N zeros sets a minimum width, so (7, 3) gives "007" while longer numbers
		// stay whole; the assert only runs when assertions are enabled.
		DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
		return df.format(num);
	}
	public static String makeTimeString(long milliseconds, boolean showMilliseconds) {
		return makeTimeString(milliseconds, showMilliseconds, false);
	}

	/**
	 * Each part is taken as an absolute value and a single "-" is prefixed, with hours unbounded;
	 * e.g. 3,723,456 ms with milliseconds shown gives "01:02:03.456", and 5,000 ms without them
	 * gives "05", or "00:05" when minutes are forced.
	 */
	public static String makeTimeString(long milliseconds, boolean showMilliseconds, boolean alwaysShowMinutes) {
		int msecs = Math.abs((int)(milliseconds % 1000));
		int secs = Math.abs((int)(milliseconds / 1000) % 60);
		if (!showMilliseconds)
			secs += Math.abs(Math.round(msecs / 1000));
		int mins = Math.abs((int)((milliseconds / (60*1000)) % 60));
		int hours = Math.abs((int)((milliseconds / (3600*1000))));
		
		StringBuilder sb = new StringBuilder();

		if (milliseconds < 0)
			sb.append("-");

		if (hours > 0)
			sb.append(intToString(hours, 2) + ":");

		if (!alwaysShowMinutes && mins == 0 && hours == 0) {
		} else {
			sb.append(intToString(mins, 2) + ":");
		}

		sb.append(intToString(secs, 2));

		if (showMilliseconds)
			sb.append("." + intToString(msecs, 3));

		return sb.toString();
	}
	
	public static String formatDateTime(Date date) {
		SimpleDateFormat tmp = new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.ENGLISH);
		tmp.setTimeZone(TimeZone.getTimeZone("GMT"));
		return tmp.format(date);
	}

	public static String formatFullDateTime(Date date) {
		SimpleDateFormat tmp = new SimpleDateFormat("dd MMM yyyy - HH:mm", Locale.ENGLISH);
		tmp.setTimeZone(TimeZone.getTimeZone("GMT"));
		return tmp.format(date);
	}
	
	public static String formatDate(Date date) {
		SimpleDateFormat tmp = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
		tmp.setTimeZone(TimeZone.getTimeZone("GMT"));
		return tmp.format(date);
	}
	
	public static Date parseDate(String strDate) {
		// The pattern has no zone field, so the text is always read as GMT.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return sdf.parse(strDate);
		} catch (Exception e) {
			// Any parse failure yields the current time rather than null.
			return new java.util.Date();
		}
	}

	public static long getMillis(String time) {
		long millis = 0;
		try {
			String[] val = time.split(":");

			// Expects "H:M:S" where seconds may carry a fraction, e.g. "1:02:03.5" is 3,723.5 s,
			// or 3,723,500 ms; fewer than three parts or a bad number leaves 0.
			double Sec = Double.parseDouble(val[2]);
			Sec += (Integer.parseInt(val[1]) * 60);
			Sec += (Integer.parseInt(val[0]) * 60 * 60);

			millis = Math.round(Sec * 1000);
		} catch (Exception ex) {

		}
		return millis;
	}
}
