/*
 * Launches MainTabActivity and checks three things: the header text, that each of the five tab
 * tags starts its item activity through its content intent, and that the weather panel fills in.
 */
package com.norteren.jikenews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.norteren.jikenews.ui.item.CityNewsActivity;
import com.norteren.jikenews.ui.item.FocusActivity;
import com.norteren.jikenews.ui.item.MoreActivity;
import com.norteren.jikenews.ui.item.RealtimeActivity;
import com.norteren.jikenews.ui.item.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	@Before
	public void setUp() {
		AppHost.setUp();
	}

	@Test
	public void startShowsHeaderFiveTabsAndTheWeather() {
		final MainTabActivity main = AppHost.launch();
		assertEquals("焦点", ((TextView) main.findViewById(R.id.text)).getText().toString());
		String[] tabs = { "focus", "time", "search", "city", "more" };
		Class<?>[] activities = { FocusActivity.class, RealtimeActivity.class, SearchActivity.class,
				CityNewsActivity.class, MoreActivity.class };
		// tabs and activities are parallel arrays, so index i pairs a tag with the activity its
		// tab must start.
		for (int i = 0; i < tabs.length; i++) {
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tabs[i]);
			assertEquals(activities[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// The weather arrives later. R.id.left has no children until it does, so the city is read
		// only after this wait.
		AppHost.waitFor(() -> ((ViewGroup) main.findViewById(R.id.left)).getChildCount() > 0);
		ViewGroup left = (ViewGroup) main.findViewById(R.id.left);
		assertEquals("北京", ((TextView) left.findViewById(R.id.city)).getText().toString());
	}
}
