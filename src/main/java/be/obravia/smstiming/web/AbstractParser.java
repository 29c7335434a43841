/*
 * Static helpers let subclass parsers read typed JSON fields without handling JSONException. A
 * missing key or failed conversion yields a default: null, 0, false or the caller's value. The
 * date, time stamp and gender readers build on these.
 */
package be.obravia.smstiming.web;

import be.obravia.smstiming.data.models.Gender;
import be.obravia.smstiming.util.ParseUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractParser {

	protected static String getString(JSONObject jsonObj, String str) {
		String res = null;
		try {
			// isNull keeps an explicit JSON null from being returned as text.
			if (jsonObj.has(str) && !jsonObj.isNull(str)) {
				res = jsonObj.getString(str);
			}
		} catch (JSONException e) {
			
		}
		
		return res;
	}

	protected static long getLong(JSONObject jsonObj, String str) {
		long res = 0;
		try {
			// A JSON null makes getLong throw, and the catch leaves 0.
			if (jsonObj.has(str)) {
				res =  jsonObj.getLong(str);
			}
		} catch (JSONException e) {
			
		}
		
		return res;
	}
	
	protected static int getInt(JSONObject jsonObj, String str) {		
		return getInt(jsonObj,str,0);
	}
	
	protected static int getInt(JSONObject jsonObj, String str, int defaultValue) {		
		int res = defaultValue;
		try {
			if (jsonObj.has(str)) {
				res = jsonObj.getInt(str);
			}
		} catch (JSONException e) {
			
		}
		
		return res;
	}
	
	protected static boolean getBoolean(JSONObject jsonObj, String str) {
		boolean res = false;
		try {
			if (jsonObj.has(str)) {
				res = jsonObj.getBoolean(str);
			}
		} catch (JSONException e) {
			
		}

		return res;
	}
	    

	protected static Date getDate(JSONObject jsonObj, String str) {
		String dateString = getString(jsonObj, str);

		// No zone is set, so the text is read in the device's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		Date dateTime;
		try {
			dateTime = sdf.parse(dateString);
		} catch (Exception ex1) {
			// A missing key or text that does not match the pattern gives the current time, never
			// null.
			dateTime = new Date();
		}

		return dateTime;
	}
	
	protected static Date getUnixTimeSamp(JSONObject jsonObj, String str) {
	
		// A missing key reaches ParseUtils as 0.
		long unixTimeStamp = getLong(jsonObj, str);
		return ParseUtils.parseUnixTimeStamp(unixTimeStamp);
	}
	
	protected static Gender getGender(JSONObject jsonObj, String str) {
		// Missing or unreadable values reach Gender.parse as 0.
		int genderInt = getInt(jsonObj, str);
		
		return Gender.parse(genderInt);
	}
}
