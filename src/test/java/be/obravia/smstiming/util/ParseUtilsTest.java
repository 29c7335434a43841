/*
 * Checks ParseUtils' conversions between the API's duration strings and milliseconds, the
 * formatting of milliseconds as lap times, and the parsing and formatting of dates read as GMT.
 */
package be.obravia.smstiming.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/** Time parsing and formatting of the API's durations (H:MM:SS.fff) and dates (GMT). */
public class ParseUtilsTest {
	@Test
	public void durationsParseToExactMillis() {
		assertEquals(32285, ParseUtils.getMillis("0:00:32.285"));
		assertEquals(32565, ParseUtils.getMillis("0:00:32.565"));
		// 1 h, 2 min, 3 s and 4 ms add up to 3600000 + 120000 + 3000 + 4 = 3723004 ms.
		assertEquals(3723004, ParseUtils.getMillis("1:02:03.004"));
		assertEquals(0, ParseUtils.getMillis("00:00:00"));
		// Unparseable input yields 0 instead of throwing.
		assertEquals(0, ParseUtils.getMillis("bad"));
	}

	@Test
	public void timesFormatAsSecondsOrMinutes() {
		assertEquals("30.120", ParseUtils.parseTime(30120));
		assertEquals("0.005", ParseUtils.parseTime(5));
		// Above a minute the format becomes M:SS.fff, so 61005 ms is 1 minute, 1 second and 5 ms.
		assertEquals("1:01.005", ParseUtils.parseTime(61005));
		assertEquals("30.120", ParseUtils.makeTimeString(30120, true));
		assertEquals("01:02:03.004", ParseUtils.makeTimeString(3723004, true));
	}

	@Test
	public void datesAreGmt() {
		Date d = ParseUtils.parseDate("2026-01-02T23:04:05");
		assertEquals(1767395045000L, d.getTime());
		assertEquals("02 Jan 2026 - 23:04", ParseUtils.formatFullDateTime(d));
		assertEquals("02/01/2026", ParseUtils.formatDate(d));
		// The literal "null" parses to the current time, checked to within 5 seconds.
		assertTrue(Math.abs(ParseUtils.parseDate("null").getTime() - System.currentTimeMillis()) < 5000);
	}
}
