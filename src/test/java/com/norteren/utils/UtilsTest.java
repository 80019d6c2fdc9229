/*
 * Pins down the relative-time text of Utils.getTime and the first-match-or-minus-one rule of the
 * three indexOf overloads for Object, int and char arrays.
 */
package com.norteren.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	@Test
	public void getTimeGivesMinutesHoursDaysThenTheDate() {
		long old = 1351771200000L; // 2012-11-01 12:00 UTC
		// Each case is an offset in milliseconds added to old to get the first argument. Under a
		// minute, even a negative offset, still reads as one minute. Hours and days round down
		// (150 minutes gives 2 hours, 47 hours gives 1 day), and from 8 days on old's plain date
		// is shown.
		String[][] cases = { { "-5000", "1分钟前" }, { "59999", "1分钟前" }, { "" + 59 * MINUTE, "59分钟前" },
				{ "" + 60 * MINUTE, "1小时前" }, { "" + 150 * MINUTE, "2小时前" }, { "" + (DAY - 1), "23小时前" },
				{ "" + DAY, "1天前" }, { "" + 47 * HOUR, "1天前" }, { "" + (8 * DAY - 1), "7天前" },
				{ "" + 8 * DAY, "2012-11-01" } };
		for (String[] c : cases)
			assertEquals(c[0], c[1], Utils.getTime(old + Long.parseLong(c[0]), old));
	}

	@Test
	public void indexOfGivesTheFirstMatchOrMinusOne() {
		assertEquals(1, Utils.indexOf(new Object[] { null, "b", "b" }, "b"));
		assertEquals(-1, Utils.indexOf(new Object[] { null, "a" }, "b"));
		// A null element never matches, not even a null key, and a null array gives -1 in each
		// overload.
		assertEquals(-1, Utils.indexOf(new Object[] { null }, null));
		assertEquals(-1, Utils.indexOf((Object[]) null, "a"));
		assertEquals(2, Utils.indexOf(new int[] { 7, 8, 9, 9 }, 9));
		assertEquals(-1, Utils.indexOf(new int[] { 7 }, 9));
		assertEquals(-1, Utils.indexOf((int[]) null, 9));
		assertEquals(0, Utils.indexOf("aab".toCharArray(), 'a'));
		assertEquals(-1, Utils.indexOf("aab".toCharArray(), 'c'));
		assertEquals(-1, Utils.indexOf((char[]) null, 'c'));
	}
}
