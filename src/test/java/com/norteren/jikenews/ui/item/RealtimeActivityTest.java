/*
 * Drives the realtime tab: an hour SeekBar chooses which hour's news the list shows, pages of 20
 * load through the footer, a channel button narrows the list, and the main screen's today button
 * opens TodayActivity. Expected titles come from the same server through serverTitles, so the
 * checks follow the server's data instead of fixed lists. Before reading rows through
 * FocusActivityTest.titles, each step waits for FocusActivityTest.loaded.
 */
package com.norteren.jikenews.ui.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.MainTabActivity;
import com.norteren.jikenews.R;
import com.norteren.jikenews.ui.ContentActivity;
import com.norteren.jikenews.ui.TodayActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealtimeActivityTest {

	@Before
	public void setUp() {
		AppHost.setUp();
	}

	@Test
	public void listsTheHourPagesSwitchesHourAndChannelAndOpensArticles() throws Exception {
		MainTabActivity main = AppHost.launch();
		View tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("time")).getIndicatorAsView(); // the tab bar's part
		tab.findViewById(R.id.iv_time).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Touching the tab must set the main title to "实时" before the tab content is shown.
		assertEquals("实时", ((TextView) main.findViewById(R.id.text)).getText().toString());
		RealtimeActivity time = AppHost.showTab(main, RealtimeActivity.class);
		ListView list = (ListView) time.findViewById(R.id.index_gr_list);
		SeekBar slider = (SeekBar) time.findViewById(R.id.seekBar);
		// The slider starts at the current hour, so the first page is compared with that hour's
		// data.
		int hour = slider.getProgress();
		AppHost.waitFor(FocusActivityTest::loaded);
		// The default list is compared with channel 255's titles, cut to the first 20.
		assertEquals(first20(serverTitles(hour, 255)), FocusActivityTest.titles(list));

		// Calling the listener's start and stop around setProgress imitates a drag; the list is
		// expected to reload after the stop.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(slider);
		slider.setProgress(1); // the slider goes from 1 to the current hour; the data has 23 news at 1 o'clock
		drag.onStopTrackingTouch(slider);
		AppHost.waitFor(FocusActivityTest::loaded);
		List<String> one = serverTitles(1, 255);
		assertEquals(first20(one), FocusActivityTest.titles(list));
		// 23 news is more than 20, so a footer must remain.
		assertEquals(1, list.getFooterViewsCount());
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // 加载下20条
		AppHost.waitFor(() -> FocusActivityTest.loaded() && FocusActivityTest.titles(list).size() > 20);
		// After the next page, all 23 titles are listed in the server's order.
		assertEquals(one, FocusActivityTest.titles(list));
		main.findViewById(R.id.refresh).performClick();
		// Refresh goes back to the first 20 rows.
		AppHost.waitFor(() -> FocusActivityTest.loaded() && FocusActivityTest.titles(list).size() == 20);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent article = shadowOf(time).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
		// Articles from this tab must carry channelId 1.
		assertEquals(1, article.getIntExtra("channelId", -1));
		assertEquals("jk201211051035", article.getStringExtra("docId"));

		time.findViewById(R.id.tv_tiyu).performClick();
		AppHost.waitFor(FocusActivityTest::loaded);
		// The list after tv_tiyu is checked against channel code 8 for hour 1, which has 4 titles.
		assertEquals(serverTitles(1, 8), FocusActivityTest.titles(list));
		assertEquals(4, FocusActivityTest.titles(list).size());

		main.findViewById(R.id.btn_today).performClick();
		assertEquals(TodayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static List<String> first20(List<String> titles) {
		// Math.min keeps lists shorter than 20 whole, so 4 titles stay 4; subList returns a view
		// over the given list.
		return titles.subList(0, Math.min(20, titles.size()));
	}

	/** The titles the server has for an hour and a channel code, newest first. */
	private static List<String> serverTitles(int hour, int channel) throws Exception {
		// A page size of 100 is expected to return any single hour in one answer.
		String url = AppHost.server.host() + "/realtimeNews?m=list&pageSize=100&hour=" + hour + "&channel=" + channel;
		try (InputStream in = new URL(url).openStream()) {
			// The whole body is read as UTF-8, and the title of each entry in the result array is
			// taken in order.
			JSONArray result = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("result");
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < result.length(); i++)
				titles.add(result.getJSONObject(i).getString("title"));
			return titles;
		}
	}
}
