/*
 * Sends user and device attributes to TrackerHelper as custom variables in slots 1 to 5: login
 * state, an age-gender string, a web client id from XML config, the app version and the OS
 * release. setCustomVariableAgeSex computes the age-gender value from a cached JSON profile in the
 * "facebookhelper" preferences. It stores the result in the "custom_variables" preferences, and
 * getCustomVariableAgeSex reads it back, so addCustomVariables reports whatever the last set call
 * stored. The static fields hold the latest values and start as "UNKNOWN".
 */
package be.obravia.smstiming.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import obravia.helper.FacebookHelper;
import obravia.helper.XMLConfigHelper;
import obravia.helper.analytics.TrackerHelper;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;

import java.sql.Date;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomVariableHelper {


	private static String USER_STATE = "UNKNOWN";
	private static String AGE_GENDER = "UNKNOWN";
	private static String APPVERSION = "UNKNOWN";
	private static String OSVERSION = "UNKNOWN";
	
	public static void addCustomVariables(Context c){
		
		
		User u = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
		
		// With no logged-in user, USER_STATE keeps its previous value, which is "UNKNOWN" until a
		// logged-in user has been seen.
		if(u != null && u.isLoggedIn()){
			if(!u.isRegistered())
				USER_STATE = "PREREGISTERED";
			else if(FacebookHelper.getFacebookToken(c) != null && FacebookHelper.getFacebookToken(c).length() > 0){
				USER_STATE = "FACEBOOK";
			} else {
				USER_STATE = "DIRECT";
			}
		}
		
		TrackerHelper.setCustomVar(1, "USER_STATE", USER_STATE, 1);
		AGE_GENDER = CustomVariableHelper.getCustomVariableAgeSex(c);
		TrackerHelper.setCustomVar(2, "DEMOGRAPHIC", AGE_GENDER, 1);
		TrackerHelper.setCustomVar(3, "WEBCLIENT", XMLConfigHelper.getString("app", "webclientid"), 1);
		
		try {
			// Yields "android-" followed by the version name; if the package lookup fails, the
			// earlier value is kept.
			APPVERSION ="android-"+ c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TrackerHelper.setCustomVar(4, "APPVERSION", APPVERSION, 1);
		OSVERSION = Build.VERSION.RELEASE;
		TrackerHelper.setCustomVar(5, "OSVERSION", OSVERSION, 1);

	}
	
	public static void setCustomVariableAgeSex(Context context){

		SharedPreferences prefs = context.getSharedPreferences("facebookhelper", 0);
		try {
			// If the stored profile is not valid JSON, JSONException skips all parsing and the
			// current AGE_GENDER is still saved below.
			JSONObject r = new JSONObject(prefs.getString("jsonme", ""));
			if(r.has("birthday") && r.has("gender")){

				if(r.has("birthday")){
					String birthday = r.getString("birthday");
					try {
						// birthday is MM/DD/YYYY, Date expects a zero-based month
						String[] birthdaypieces = birthday.split("/");
						Date dob = new Date(Integer.valueOf(birthdaypieces[2])-1900,Integer.valueOf(birthdaypieces[0])-1,Integer.valueOf(birthdaypieces[1])+0);
						Calendar now = Calendar.getInstance();
					    Calendar dobc = Calendar.getInstance();

					    now.setTime(new Date(System.currentTimeMillis()));
					    dobc.setTime(dob);
					    
					    int age = 0;
					    
					    int year1 = now.get(Calendar.YEAR);
					    int year2 = dobc.get(Calendar.YEAR);
					    age = year1 - year2;
					    int month1 = now.get(Calendar.MONTH);
					    int month2 = dobc.get(Calendar.MONTH);
					    // Subtracts a year when this year's birthday has not come yet. A year
					    // difference of 30, with birth month 5 and current month 3, gives 29;
					    // within the same month, the day of the month decides.
					    if (month2 > month1) {
					        age--;
					    } else if (month1 == month2) {
					        int day1 = now.get(Calendar.DAY_OF_MONTH);
					        int day2 = dobc.get(Calendar.DAY_OF_MONTH);
					        if (day2 > day1) {
					            age--;
					        }
					    }
						// Produces the age part, such as "29-"; the gender letter appended below
						// completes it, as in "29-M".
						AGE_GENDER=age+"-"; 
					} catch(Exception e){
						//error in getting birthday 
					}
				} else {
					AGE_GENDER="U-"; 
				}

				if(r.has("gender")){
					String gender = r.getString("gender");

					// Any gender text other than "male", ignoring case, is recorded as "F".
					if(gender.equalsIgnoreCase("male")){
						AGE_GENDER+="M";
					} else {
						AGE_GENDER+="F";
					}
				} else {
					AGE_GENDER+="U";
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferences custom_variables_prefs = context.getSharedPreferences("custom_variables", 0);
		custom_variables_prefs.edit().putString("age_gender", AGE_GENDER).commit();
	}
	
	public static String getCustomVariableAgeSex(Context context){
		
		SharedPreferences custom_variables_prefs = context.getSharedPreferences("custom_variables", 0);
		// Falls back to the in-memory AGE_GENDER when nothing has been stored yet.
		return custom_variables_prefs.getString("age_gender", AGE_GENDER);
	}
}
