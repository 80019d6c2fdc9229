/*
 * Uses a NewsServer of its own so the test can stop it after the lists have been fetched once.
 * Both tests load lists through MainTabActivity's tabs, stop the server and load again. They then
 * compare the row titles from before and after, using FocusActivityTest's titles helper and
 * waiting with its loaded check.
 */
package com.norteren.jikenews.asynctask.impl;

import static com.norteren.jikenews.ui.item.FocusActivityTest.loaded;
import static com.norteren.jikenews.ui.item.FocusActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.MainTabActivity;
import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.ui.item.CityNewsActivity;
import com.norteren.jikenews.ui.item.FocusActivity;
import com.norteren.jikenews.ui.item.RealtimeActivity;

import java.util.Arrays;
import java.util.List;

import jikeserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A focus list that was fetched once answers from its cache when the server is gone; city and
 * realtime lists keep no cache and give the error result (the rows stay, "next 20" goes).
 */
@RunWith(RobolectricTestRunner.class)
public class ListCacheTest {
	/** A server of this test's own, stopped halfway: the same requests then find nobody. */
	private NewsServer gone;
	private MainTabActivity main;

	@Before
	public void setUp() {
		AppHost.setUp();
		gone = NewsServer.start(0);
		// The host points at this server before launch, so every list request in these tests goes
		// to it.
		JikeAsyncTask.host = gone.host();
		main = AppHost.launch();
	}

	@After
	public void tearDown() {
		gone.stop();
	}

	@Test
	public void focusListAnswersFromItsCache() {
		FocusActivity focus = AppHost.showTab(main, FocusActivity.class);
		ListView other = (ListView) focus.findViewById(R.id.index_gr_list);
		AppHost.waitFor(() -> loaded());
		// Loading guonei once, then switching back to jingxuan, means guonei must be requested
		// again after the stop.
		focus.findViewById(R.id.tv_guonei).performClick();
		AppHost.waitFor(() -> loaded());
		List<String> guonei = titles(other);
		assertEquals(5, guonei.size());
		focus.findViewById(R.id.tv_jingxuan).performClick();
		AppHost.waitFor(() -> loaded());

		gone.stop();
		focus.findViewById(R.id.tv_guonei).performClick();
		AppHost.waitFor(() -> loaded());
		assertEquals(guonei, titles(other));
		// One footer stays, unlike the lists without a cache, while the toast still reports the
		// failed fetch.
		assertEquals(1, other.getFooterViewsCount());
		assertEquals("获取数据异常,请检查网络连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cityAndRealtimeListsHaveNoCache() {
		CityNewsActivity city = AppHost.showTab(main, CityNewsActivity.class);
		ListView cityList = (ListView) city.findViewById(R.id.index_gr_list);
		// A footer appears once the rows are loaded, so its count marks the end of the first load.
		AppHost.waitFor(() -> cityList.getFooterViewsCount() > 0);
		List<String> cityRows = titles(cityList);
		RealtimeActivity time = AppHost.showTab(main, RealtimeActivity.class);
		ListView timeList = (ListView) time.findViewById(R.id.index_gr_list);
		AppHost.waitFor(() -> timeList.getFooterViewsCount() > 0);
		List<String> timeRows = titles(timeList);

		gone.stop();
		for (ListView list : Arrays.asList(timeList, cityList)) {
			// The refresh button acts on the current tab's activity, so that activity is set
			// before each click.
			shadowOf(main).setCurrentActivity(list == timeList ? time : city);
			main.findViewById(R.id.refresh).performClick();
			AppHost.waitFor(() -> list.getFooterViewsCount() == 0 && loaded());
			assertEquals(list == timeList ? timeRows : cityRows, titles(list));
		}
	}
}
