/*
 * Turns millisecond timestamps into short display text: clock time and day/month in the device's
 * default time zone, a weekday name, and an "ago" phrase picked by how far the stamp lies from
 * now. Weekday and relative phrases are string resources fetched by name through the given
 * Context, and the constants give the millisecond lengths those calculations use.
 */
package be.obravia.smstiming.util;

import android.content.Context;

import obravia.util.Res;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	
	public final static int ONE_SECOND = 1000;
	public final static int ONE_MINUTE = ONE_SECOND * 60;
	public final static int ONE_HOUR = ONE_MINUTE * 60;
	/**
	 * 86,400,000 ms, which still fits in an int.
	 */
	public final static int ONE_DAY = ONE_HOUR * 24;
	
	public static String getFormattedTime(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(cal.getTime());
	}
	
	public static String getFormattedDate(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(cal.getTime());
	}
	public static String getDayofweekName(Context context, final long date_created){
		
		String date_weekday = "";
		Calendar cal = Calendar.getInstance();
		// Shifting back six hours makes anything before 06:00 count as the previous day, e.g.
		// Monday 03:00 becomes Sunday 21:00 and yields the Sunday name.
		cal.setTimeInMillis(date_created-(6*ONE_HOUR));
		// Calendar numbers days from 1 for Sunday to 7 for Saturday; an unmatched value leaves the
		// empty string.
		switch(cal.get(Calendar.DAY_OF_WEEK)){
        case 1:
        	date_weekday = context.getString(Res.string("date_sun"));
        	break;
        case 2:
        	date_weekday = context.getString(Res.string("date_mon"));
        	
        	break;
        case 3:
        	date_weekday = context.getString(Res.string("date_tue"));
        	
        	break;
        case 4:
        	date_weekday = context.getString(Res.string("date_wed"));
        	
        	break;
        case 5:
        	date_weekday = context.getString(Res.string("date_thu"));
        	
        	break;
        case 6:
        	date_weekday = context.getString(Res.string("date_fri"));
        	
        	break;
        case 7:
        	date_weekday = context.getString(Res.string("date_sat"));
        	
        	break;
		}
		return date_weekday;		
	}
	
public static String getRelativeDateString(Context context, long timeStamp ){
	String ago = "";
	// A timestamp in the future gives a negative diff, which lands in the under-a-minute branch.
	long diff = (System.currentTimeMillis() - timeStamp);
	if(diff < ONE_MINUTE){//altijd eerst sec test!!!!
		ago = context.getString(Res.string("friend_detail_time_sec"));
	}else{
        // The integer division runs before the cast, so mins is already whole, e.g. 150,000 ms
        // gives 2.0.
        double mins = (double)(diff / ONE_MINUTE);
        if (mins < 60) {
            if (mins == 1)
                ago = context.getString(Res.string("friend_detail_time_min"),(int)mins);//" min ago";
            else
                ago = context.getString(Res.string("friend_detail_time_mins"),(int)mins);//" mins ago";
        }
        else 
        {
            
            // From here mins holds whole hours, so the later check against 24 compares hours, e.g.
            // 150 minutes becomes 2 hours.
            mins =Math.floor(mins/60);
            int hours = (int)mins;
            if (hours == 1)
                ago = context.getString(Res.string("friend_detail_time_hour"),hours);//" hr ago";
            else if (mins < 24)
                ago = context.getString(Res.string("friend_detail_time_hours"),(int)mins);//" hrs ago";
            else 
            {
                // Whole days from whole hours, e.g. 50 hours gives 2 days.
                hours = (int) (mins/24);
                if (hours == 1)
                    ago = context.getString(Res.string("friend_detail_time_day"),hours);//" day ago";
                else
                    ago = context.getString(Res.string("friend_detail_time_days"),hours);//" days ago";
         
            }
        }
	}
	return ago;
	}
}
