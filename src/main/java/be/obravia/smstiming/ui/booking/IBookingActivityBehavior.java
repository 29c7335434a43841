/*
 * What BookingActivity reads from its launching Intent; serializable so it fits in the extras.
 */
package be.obravia.smstiming.ui.booking;

import java.io.Serializable;

public interface IBookingActivityBehavior extends Serializable {
	String getHeaderTitleTextKey();

	Boolean shouldStartUrlLoading();

	String getUrl();

	String getTrackerPageUrl(); // relative URL, eg /booking
}
