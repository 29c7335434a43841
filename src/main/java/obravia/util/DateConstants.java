/*
 * Millisecond and second counts for a minute, hour, day and week, each built by multiplying the
 * previous unit.
 */
package obravia.util;

/**
 * Constants for Long Date and Time values (e.g. milliseconds, etc).
 */
public class DateConstants {
	/**
	 * Time Constants.
	 */
	public static final long MS_ONE_SECOND = 1000;
	public static final long MS_ONE_MINUTE = MS_ONE_SECOND * 60;
	public static final long MS_ONE_HOUR = MS_ONE_MINUTE * 60;
	public static final long MS_ONE_DAY = MS_ONE_HOUR * 24;
	/**
	 * 604800000 ms; because these are long, products such as MS_ONE_DAY * 30 (2592000000) go past
	 * the int range without overflow.
	 */
	public static final long MS_ONE_WEEK = MS_ONE_DAY * 7;

	public static final long S_ONE_SECOND = 1;
	public static final long S_ONE_MINUTE = S_ONE_SECOND * 60;
	public static final long S_ONE_HOUR = S_ONE_MINUTE * 60;
	public static final long S_ONE_DAY = S_ONE_HOUR * 24;
	/**
	 * 604800 seconds.
	 */
	public static final long S_ONE_WEEK = S_ONE_DAY * 7;
}
