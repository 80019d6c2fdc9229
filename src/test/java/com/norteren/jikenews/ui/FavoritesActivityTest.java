/*
 * Saves one news article and one today event as favourites through their own screens, then clears
 * the in-memory map so that FavoritesActivity must read the list from storage. It checks that both
 * entries are listed and that each opens the matching reader. An entry unfavourited in the reader
 * must disappear once the list resumes, and the last entry is then deleted with its row button.
 */
package com.norteren.jikenews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.model.Favorite;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

	@Before
	public void setUp() {
		AppHost.setUp();
		Jike.favorites.clear();
		Jike.writeFavorites(RuntimeEnvironment.getApplication());
	}

	@Test
	public void savedFavouritesAreListedOpenedAndDeleted() {
		ContentActivity article = ContentActivityTest.open(0, "jk201211081007", null, false);
		AppHost.waitFor(() -> ((TextView) article.findViewById(R.id.content_text)).length() > 0);
		article.findViewById(R.id.content_toolbar_sc).performClick();
		TodayContentActivity event = Robolectric.buildActivity(TodayContentActivity.class,
				new Intent().putExtra("docId", "e13")).setup().get();
		AppHost.waitFor(() -> ((TextView) event.findViewById(R.id.content_text)).length() > 0);
		event.findViewById(R.id.content_toolbar_sc).performClick();
		Jike.favorites.clear();

		ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
		FavoritesActivity favorites = controller.get();
		ListView list = (ListView) favorites.findViewById(R.id.favorite_listview);
		assertEquals(2, list.getAdapter().getCount());
		// The test does not assume the list order: news is the index of the article row, and 1 -
		// news is the event row.
		int news = "北方多地迎来大范围降温".equals(title(list, 0)) ? 0 : 1;
		assertEquals("1890年 约塞米蒂国家公园设立", title(list, 1 - news));

		// An event favourite starts TodayContentActivity carrying the Favorite parcelable rather
		// than opening ContentActivity.
		list.performItemClick(null, 1 - news, 0);
		Intent today = shadowOf(favorites).getNextStartedActivity();
		assertEquals(TodayContentActivity.class.getName(), today.getComponent().getClassName());
		assertEquals("e13", ((Favorite) today.getParcelableExtra("favorite")).docId);

		list.performItemClick(null, news, 0);
		ContentActivity opened = AppHost.follow(favorites, ContentActivity.class);
		assertTrue(ContentActivityTest.text(opened, R.id.content_text).startsWith("气象部门发布寒潮蓝色预警"));
		// After unfavouriting from the opened article, pausing and resuming the list must shrink
		// it to the event alone, which shows that the list is reloaded on resume.
		opened.findViewById(R.id.content_toolbar_sc).performClick();
		controller.pause().resume();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("1890年 约塞米蒂国家公园设立", title(list, 0));

		// Row views exist only after layout, so the test waits for the single child before tapping
		// its delete button.
		AppHost.waitFor(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.favorite_list_del_btn).performClick();
		assertEquals(0, list.getAdapter().getCount());
		Jike.readFavorites(favorites);
		assertTrue(Jike.favorites.isEmpty());
	}

	private static String title(ListView list, int position) {
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("title");
	}
}
