/*
 * Fixes NewsServer's today value before each test and resets it to null afterwards. The test pages
 * through TodayActivity's event list, then opens the first event in TodayContentActivity. It
 * checks the favourite that the event stores, and that the text size, background and text colour
 * chosen there carry over to a new instance.
 */
package com.norteren.jikenews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.model.Favorite;

import java.util.Map;

import jikeserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TodayActivityTest {

	@Before
	public void setUp() {
		AppHost.setUp();
		NewsServer.setToday("10-01");
		Jike.favorites.clear();
		Jike.writeFavorites(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		NewsServer.setToday(null);
	}

	@Test
	public void listPagesByTwentyAndAnEventOpensWithFavouriteFontAndBackground() {
		TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
		ListView list = (ListView) today.findViewById(R.id.list_view);
		// The first page has twenty events plus one footer row that loads more; clicking the
		// footer view at position 20 fetches the next page.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 20 + 1);
		assertEquals("1890年 约塞米蒂国家公园设立", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
		list.getAdapter().getView(20, null, list).performClick();
		// The second page adds two events, giving 22 plus the footer. The next footer click finds
		// no further events, so the footer is removed and 22 rows remain.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 22 + 1);
		list.getAdapter().getView(22, null, list).performClick();
		AppHost.waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(22, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		TodayContentActivity content = AppHost.follow(today, TodayContentActivity.class);
		TextView text = (TextView) content.findViewById(R.id.content_text);
		AppHost.waitFor(() -> text.length() > 0);
		assertEquals("1890年 约塞米蒂国家公园设立", ContentActivityTest.text(content, R.id.content_title));
		content.findViewById(R.id.content_toolbar_sc).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		Jike.favorites.clear();
		Jike.readFavorites(content);
		Favorite saved = Jike.favorites.get("e13");
		// Today events are stored as TYPE_TODAY, keyed by their docId, with the displayed text as
		// content.
		assertEquals(Favorite.TYPE_TODAY, saved.type);
		assertEquals(text.getText().toString(), saved.content);

		// font_small gives 14 sp and bg1 the 0xff000000 background with text colour 0xffa9a9a9,
		// and a new instance built from the same intent must show all three.
		content.findViewById(R.id.content_toolbar_font_small).performClick();
		content.findViewById(R.id.content_toolbar_bg1).performClick();
		TodayContentActivity again = Robolectric.buildActivity(TodayContentActivity.class, content.getIntent()).setup().get();
		TextView againText = (TextView) again.findViewById(R.id.content_text);
		AppHost.waitFor(() -> againText.length() > 0);
		assertEquals(14f, againText.getTextSize() / againText.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		assertEquals(0xff000000, ((ColorDrawable) again.findViewById(R.id.content_global).getBackground()).getColor());
		assertEquals(0xffa9a9a9, againText.getCurrentTextColor());
	}
}
