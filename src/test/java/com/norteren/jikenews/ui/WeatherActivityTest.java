/*
 * Launches MainTabActivity and waits until the left header holds the weather view and every
 * Weather in MemCacheMgr's weathers array has its weas filled. The tests then check the header,
 * the four cities in WeatherActivity with the marks that follow swipes, and how weather codes map
 * to icons. ITEMS and MARKS hold, for city index 0 to 3, the screen view and the mark image that
 * shows which screen is current. Icons are compared by the resource id each drawable was created
 * from.
 */
package com.norteren.jikenews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.MainTabActivity;
import com.norteren.jikenews.R;
import com.norteren.jikenews.model.Weather;
import com.norteren.jikenews.ui.manager.MemCacheMgr;
import com.norteren.jikenews.ui.view.FlipperGroupView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
	private static final int[] ITEMS = { R.id.item0, R.id.item1, R.id.item2, R.id.item3 };
	private static final int[] MARKS = { R.id.iv_city0, R.id.iv_city1, R.id.iv_city2, R.id.iv_city3 };
	private MainTabActivity main;
	private View header;

	@Before
	public void setUp() {
		AppHost.setUp();
		main = AppHost.launch();
		header = main.findViewById(R.id.left);
		// Both conditions are needed, because the header view can exist before every city's
		// weather is in the shared cache.
		AppHost.waitFor(() -> header.findViewById(R.id.weather_view) != null && loaded());
	}

	@Test
	public void headerWeatherOpensFourCitiesOnScreensThatASwipeMoves() {
		assertTrue(text(header, R.id.temp).endsWith("℃"));
		assertNotNull(((ImageView) header.findViewById(R.id.img)).getDrawable());
		header.findViewById(R.id.weather_view).performClick();
		WeatherActivity weather = AppHost.follow(main, WeatherActivity.class);
		String[] cities = { "北京", "上海", "云浮", "宿迁" };
		// Each city screen must carry its name, a full date, a temperature line and four dated
		// forecast days.
		for (int i = 0; i < 4; i++) {
			View item = weather.findViewById(ITEMS[i]);
			assertEquals(cities[i], text(item, R.id.city_name));
			assertTrue(text(item, R.id.wea_date).matches("\\d+年\\d+月\\d+日"));
			assertTrue(text(item, R.id.other_desc).contains("温度："));
			for (int day : new int[] { R.id.day1_date, R.id.day2_date, R.id.day3_date, R.id.day4_date })
				assertTrue(text(item, day).matches("\\d+月\\d+日"));
			assertTrue(text(item, R.id.day4_temp2).endsWith("℃"));
		}
		FlipperGroupView screens = (FlipperGroupView) weather.findViewById(R.id.flipper_group_view);
		assertEquals(R.drawable.wea_mark_selected, icon(weather.findViewById(MARKS[0])));
		// A swipe from 90% to 10% of the width moves to the next screen and selects mark 1; the
		// reverse swipe returns to screen 0.
		swipe(screens, 0.9f, 0.1f);
		assertEquals(R.drawable.wea_mark_selected, icon(weather.findViewById(MARKS[1])));
		assertEquals(R.drawable.wea_mark_unselected, icon(weather.findViewById(MARKS[0])));
		swipe(screens, 0.1f, 0.9f);
		assertEquals(R.drawable.wea_mark_selected, icon(weather.findViewById(MARKS[0])));
		assertEquals(R.drawable.wea_mark_unselected, icon(weather.findViewById(MARKS[1])));
	}

	@Test
	public void weatherCodeGivesTheIconOfTheNumberBeforeTheDashElseTheFirst() {
		// the codes as the server could send them: a change "3-5", a plain "12", one that is no
		// number, and one past the 26 icons (53, haze)
		Weather[] weathers = (Weather[]) MemCacheMgr.getAttri("weathers");
		String[] codes = { "3-5", "12", "多云", "53" };
		for (int i = 0; i < 4; i++)
			weathers[i].weas[0].weaCode = codes[i];
		// The header uses the w raw icons and the weather screen uses the d icons. Code 3-5 gives
		// icon 3 and 12 gives 12, while both the non-number and 53 fall back to icon 0.
		int[] header = { R.raw.w3, R.raw.w12, R.raw.w0, R.raw.w0 }, today = { R.raw.d3, R.raw.d12, R.raw.d0, R.raw.d0 };
		for (int i = 0; i < 4; i++) {
			// Each ACTION_CHANGE_WEATHER broadcast with an index switches the header to that city,
			// and idling the looper delivers it before the check.
			main.sendBroadcast(new Intent(MainTabActivity.ACTION_CHANGE_WEATHER).putExtra("index", i));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(header[i], icon(this.header.findViewById(R.id.img)));
		}
		this.header.findViewById(R.id.weather_view).performClick();
		WeatherActivity weather = AppHost.follow(main, WeatherActivity.class);
		for (int i = 0; i < 4; i++)
			assertEquals(today[i], icon(weather.findViewById(ITEMS[i]).findViewById(R.id.today_wea_img)));
		assertTrue(text(weather.findViewById(ITEMS[3]), R.id.day4_temp2).endsWith("℃")); // the city is filled to its end
	}

	private static boolean loaded() {
		// Returns false as soon as any cached Weather still has null weas.
		for (Weather w : (Weather[]) MemCacheMgr.getAttri("weathers"))
			if (w.weas == null)
				return false;
		return true;
	}

	private static void swipe(View view, float from, float to) {
		// Sends a down, two moves and an up, 100 ms apart, at half the view's height, where from
		// and to are fractions of the width. On a 480-pixel view, 0.9 to 0.1 goes from x 432
		// through 240 to 48.
		long t = SystemClock.uptimeMillis();
		int w = view.getWidth(), y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * (from + to) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, w * to, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, w * to, y, 0));
	}

	private static int icon(View image) {
		// Returns the id the drawable was created from, so raw and drawable resource ids can be
		// compared directly.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
