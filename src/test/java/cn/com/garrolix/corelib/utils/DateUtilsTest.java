/*
 * Checks the friendly labels DateUtils gives for times around today. The default time zone is
 * pinned to Asia/Shanghai for each test and restored afterwards. Expected weekday and date texts
 * come from SimpleDateFormat in the China locale, so they match whatever day the test runs on.
 */
package cn.com.garrolix.corelib.utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class DateUtilsTest {
	/**
	 * The default zone in effect before the test, put back in restoreTime so that later tests are
	 * not affected.
	 */
	private TimeZone zone;

	@Before
	public void chinaTime() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void restoreTime() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Returns 12:30 on the day that is days away from today; seconds and milliseconds keep their
	 * current values, which the minute-level labels ignore.
	 */
	private static Date halfPastNoon(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 30);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	private static String format(String pattern, int days) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(halfPastNoon(days));
	}

	@Test
	public void datesNearTodayGetFriendlyNames() {
		assertEquals("12:30", DateUtils.getFriendlyDateString(halfPastNoon(0), true));
		// Passing getTime() exercises the millisecond overload, which is expected to give the same
		// label as the Date one.
		assertEquals("昨天", DateUtils.getFriendlyDateString(halfPastNoon(-1).getTime(), false));
		assertEquals("昨天 12:30", DateUtils.getFriendlyDateString(halfPastNoon(-1), true));
		assertEquals("前天", DateUtils.getFriendlyDateString(halfPastNoon(-2), false));
		// From three to six days back the label is the weekday name, and from seven days back it
		// is the plain date.
		for (int days = -6; days <= -3; days++) {
			assertEquals(format("EEEE", days), DateUtils.getFriendlyDateString(halfPastNoon(days), false));
		}
		assertEquals(format("yyyy-MM-dd", -7), DateUtils.getFriendlyDateString(halfPastNoon(-7), false));
		assertEquals("明天 12:30", DateUtils.getFriendlyDateString(halfPastNoon(1), true));
		assertEquals("后天", DateUtils.getFriendlyDateString(halfPastNoon(2), false));
		// Three days ahead has no name, so the label falls back to the date and time.
		assertEquals(format("yyyy-MM-dd HH:mm", 3), DateUtils.getFriendlyDateString(halfPastNoon(3), true));

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		int month = yesterday.get(Calendar.MONTH), hour = 60 * 60 * 1000;
		// This zone starts daylight time at 2:00 yesterday, so yesterday is only 23 hours long,
		// and daylight time ends on the first of the month six later; for example a March start
		// (month 2) ends on 1 September (month 8). The label is still expected to be 昨天 across the
		// shortened day.
		TimeZone.setDefault(new SimpleTimeZone(8 * hour, "clocks forward yesterday", month, yesterday.get(Calendar.DAY_OF_MONTH), 0, 2 * hour,
				(month + 6) % 12, 1, 0, 2 * hour));
		assertEquals("昨天", DateUtils.getFriendlyDateString(halfPastNoon(-1), false));
	}
}
