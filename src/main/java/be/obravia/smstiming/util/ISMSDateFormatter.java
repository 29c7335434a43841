/*
 * Declares how a date, or lap, total and remaining times, are formatted into display strings.
 */
package be.obravia.smstiming.util;

import java.util.Date;

public interface ISMSDateFormatter {
	String toString(Date date);
	
	String toString(int totalTime, int remainingTime);
	String toString(int laptime, int totalTime, int remainingTime);
	String toString(String strTotalTime, String strRemainingTime);
}
