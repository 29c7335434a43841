/*
 * Default booking behavior: the URL comes from the app configuration's bookingUrl entry, and
 * loading starts only when that entry is non-empty.
 */
package be.obravia.smstiming.ui.booking;

import obravia.helper.XMLConfigHelper;

public class BookingActivityBehavior implements IBookingActivityBehavior {
	private static final long serialVersionUID = 1L;
	private String _url;

	public BookingActivityBehavior() {
		// Read once at construction, so the value travels with the serialized object.
		_url = XMLConfigHelper.getString("app", "bookingUrl", "");
	}

	@Override
	public String getHeaderTitleTextKey() {
		return "SLBOOKINGBUTTON";
	}

	@Override
	public Boolean shouldStartUrlLoading() {
		return _url != null && _url.length() > 0;
	}

	@Override
	public String getUrl() {
		return _url;
	}

	public String getTrackerPageUrl() {
		return "/booking";
	}

}
