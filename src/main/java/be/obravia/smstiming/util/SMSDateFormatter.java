/*
 * Formats dates as slash-separated numbers. The month comes first when the current network's
 * country code is "us" and the day comes first otherwise, and the telephony service is checked
 * anew on every call.
 */
package be.obravia.smstiming.util;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SMSDateFormatter implements ISMSDateFormatter {
	
	private Activity mActivity;
	
	public SMSDateFormatter(Activity activity) {
		mActivity = activity;
	}
	
	public String toString(Date date) {
		String d = null;
		
		// Null dates, and times at or before the epoch, give null, which the date-time formatter
		// passes on.
		if(date != null && date.getTime() > 0) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setTime(date);
			int y = c.get(Calendar.YEAR);
			int m = c.get(Calendar.MONTH);
			int dd = c.get(Calendar.DAY_OF_MONTH);
			
			d = toString(y,m,dd);
		}
		
		return d;
	}
	
	public String toString(String month, String day) {
		String d = null;
		
		if(isUS()) {
			d = month + "/" + day;
		} else {
			d = day + "/" + month;
		}
		
		return d;
	}
	
	public String toString(int month, int day) {
		return toString(-1,month,day);
	}
	
	public String toString(int year, int month, int day) {
		StringBuilder sb = new StringBuilder();
		
		if(isUS()) {
			// Calendar months count from 0, hence the +1; the String overload prints its month
			// unchanged.
			sb.append(month+1).append("/").append(day).append("/");
		} else {
			sb.append(day).append("/").append(month+1).append("/");
		}
		
		// Year -1 from the two-argument overload leaves a trailing slash, e.g. month 2, day 15
		// gives "15/3/".
		if(year != -1) sb.append(year);
		
		return sb.toString();
	}
	
	private Boolean isUS() {
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
	    String code = tm.getNetworkCountryIso();
	
	    return code != null && code.equalsIgnoreCase("us");
	}
}
