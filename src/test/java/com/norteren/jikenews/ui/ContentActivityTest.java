/*
 * Drives ContentActivity under Robolectric, starting it either from the focus tab's list or
 * directly through open(), which fills the same extras the list and widget use. The tests cover
 * several behaviours: favourite toggling persisted through Jike.writeFavorites and readFavorites,
 * and font and background choices that carry over to a new instance. They also cover the
 * yuanwangye viewer, pictures served from the cache after a NewsServer stops, back-key handling
 * for the full-screen pager and for widget launches, and taps made with no SD card or no
 * connection.
 */
package com.norteren.jikenews.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.Jike;
import com.norteren.jikenews.MainTabActivity;
import com.norteren.jikenews.R;
import com.norteren.jikenews.adapter.AdapterViewPagerContentMini;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.ui.item.FocusActivity;
import com.norteren.mobile.common.news.Image;

import java.time.Duration;
import java.util.Map;

import jikeserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

	@Before
	public void setUp() {
		AppHost.setUp();
		// a fresh install: no favourites in memory or on the card
		Jike.favorites.clear();
		// Persisting the emptied map matters because later asserts reload favourites from storage
		// with readFavorites.
		Jike.writeFavorites(RuntimeEnvironment.getApplication());
	}

	@Test
	public void focusRowOpensArticleWithTextPicturesFavouriteFontBackgroundAndOriginalPage() {
		MainTabActivity main = AppHost.launch();
		FocusActivity focus = AppHost.showTab(main, FocusActivity.class);
		ListView list = (ListView) focus.findViewById(R.id.focus_listview_jingxuan);
		// The adapter can be null until the list is filled, so the test waits for it and for more
		// than two rows before scanning.
		AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// The scan starts past any header rows, because positions used by getItem and
		// performItemClick include the headers.
		int row = list.getHeaderViewsCount();
		// Advances to the first row whose images array holds at least two pictures, so the opened
		// article has a picture gallery to show.
		while (((Image[]) ((Map<?, ?>) list.getAdapter().getItem(row)).get("images")).length < 2)
			row++;
		Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(row);
		// The click goes through the list's item listener, and the next line obtains the
		// ContentActivity that it started.
		list.performItemClick(null, row, row);
		ContentActivity content = AppHost.follow(focus, ContentActivity.class);
		TextView text = (TextView) content.findViewById(R.id.content_text);
		// The article text arrives from a background fetch, so the title and gallery checks wait
		// until the text view is filled.
		AppHost.waitFor(() -> text.length() > 0);
		// Items opened from the focus tab carry the 焦点 heading, which is the same heading channel
		// 0 gets in channelPicksTheContentPathAndTitle.
		assertEquals("焦点", text(content, R.id.content_tv_title));
		assertEquals(item.get("title"), text(content, R.id.content_title));
		assertEquals(View.VISIBLE, content.findViewById(R.id.pic_gallery).getVisibility());

		// The first tap saves a favourite. Clearing the map and reloading it proves that the entry
		// reached storage, keyed by docId, with the displayed text as its content.
		content.findViewById(R.id.content_toolbar_sc).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		Jike.favorites.clear();
		Jike.readFavorites(content);
		assertEquals(text.getText().toString(), Jike.favorites.get(item.get("docId")).content);
		// A second tap on the same button removes the favourite, and the reload shows that storage
		// lost it too.
		content.findViewById(R.id.content_toolbar_sc).performClick();
		assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
		Jike.readFavorites(content);
		assertFalse(Jike.favorites.containsKey(item.get("docId")));

		// Each choice needs its panel button tapped first, then the big size and the bg1
		// background; the big size measures 22 sp.
		content.findViewById(R.id.content_toolbar_font).performClick();
		content.findViewById(R.id.content_toolbar_font_big).performClick();
		content.findViewById(R.id.content_toolbar_bg).performClick();
		content.findViewById(R.id.content_toolbar_bg1).performClick();
		assertEquals(22f, sp(text), 0.01f);
		// A fresh instance built from the same intent must show the stored size and the 0xff000000
		// background, so both choices outlive the activity that made them.
		ContentActivity again = Robolectric.buildActivity(ContentActivity.class, content.getIntent()).setup().get();
		TextView againText = (TextView) again.findViewById(R.id.content_text);
		AppHost.waitFor(() -> againText.length() > 0);
		assertEquals(22f, sp(againText), 0.01f);
		assertEquals(0xff000000, ((ColorDrawable) again.findViewById(R.id.content_global).getBackground()).getColor());

		// yuanwangye starts WebViewActivity with a url made of the server host, /view?docId= and
		// the article's docId; startsWith allows further parameters after that.
		content.findViewById(R.id.yuanwangye).performClick();
		Intent web = shadowOf(content).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").startsWith(AppHost.server.host() + "/view?docId=" + item.get("docId")));
	}

	@Test
	public void stripPicturesShowAlsoOfflineAndAPageOpensFullScreenPagerThatBackClosesBeforeTheArticle() {
		// Points JikeAsyncTask's static host and imgHost at a server that this test can stop
		// midway.
		NewsServer goesAway = NewsServer.start(0);
		JikeAsyncTask.host = goesAway.host();
		JikeAsyncTask.imgHost = goesAway.imgHost();
		Image[] images = { image("p5.png"), image("p6.png") };
		// The first open downloads both pictures while the server is up; the second open comes
		// after stop, so it can only show them from the cache.
		ContentActivity online = open(0, "jk201211091006", images, false);
		AppHost.waitFor(() -> pictureShown(online));
		goesAway.stop();
		ContentActivity content = open(0, "jk201211091006", images, false);
		AppHost.waitFor(() -> pictureShown(content));   // from the cache
		ViewPager strip = (ViewPager) content.findViewById(R.id.switcher);
		// Tapping the first strip page shows the full-screen content_pictrue view, whose pager
		// holds one page per image, which is 2 here.
		strip.getChildAt(0).performClick();
		View full = content.findViewById(R.id.content_pictrue);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals(2, ((ViewPager) content.findViewById(R.id.content_viewpager)).getAdapter().getCount());
		// The first back only hides the full-screen view. The two-second idle lets delayed
		// main-looper work finish before the visibility check, and the second back then finishes
		// the article.
		back(content);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, full.getVisibility());
		assertFalse(content.isFinishing());
		back(content);
		assertTrue(content.isFinishing());
	}

	@Test
	public void channelPicksTheContentPathAndTitle() {
		String[] titles = { "焦点", "实时", "城市" };
		// For channels 0 to 2 the same docId gives the same article, while the heading follows
		// titles[channel]. With null images the gallery stays GONE.
		for (int channel = 0; channel < 3; channel++) {
			ContentActivity content = open(channel, "jk201211081007", null, false);
			TextView title = (TextView) content.findViewById(R.id.content_title);
			AppHost.waitFor(() -> title.length() > 0);
			assertEquals(titles[channel], text(content, R.id.content_tv_title));
			assertEquals("北方多地迎来大范围降温", title.getText().toString());
			assertTrue(text(content, R.id.content_text).startsWith("气象部门发布寒潮蓝色预警"));
			assertEquals(View.GONE, content.findViewById(R.id.pic_gallery).getVisibility());
		}
	}

	@Test
	public void favouriteIsRefusedWithoutSdCard() {
		ContentActivity content = open(0, "jk201211081007", null, false);
		AppHost.waitFor(() -> ((TextView) content.findViewById(R.id.content_text)).length() > 0);
		// The storage state changes only after the article has loaded, so the tap fails with the
		// SD-card toast and the map stays empty.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		content.findViewById(R.id.content_toolbar_sc).performClick();
		assertEquals("收藏失败，请确认是否装有SD卡", ShadowToast.getTextOfLatestToast());
		assertTrue(Jike.favorites.isEmpty());
	}

	@Test
	public void openedFromWidgetBackGoesToMainTabs() {
		ContentActivity content = open(0, "jk201211081007", null, true);
		AppHost.waitFor(() -> ((TextView) content.findViewById(R.id.content_text)).length() > 0);
		// With the widget extra true, back starts MainTabActivity as well as finishing.
		back(content);
		assertEquals(MainTabActivity.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
		assertTrue(content.isFinishing());
	}

	/** Starts the article as the widget or a list does, with their extras. */
	static ContentActivity open(int channel, String docId, Image[] images, boolean widget) {
		// images may be null for an article without pictures; site is always 新闻快讯, and channelId
		// selects the heading.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class);
		intent.putExtra("docId", docId).putExtra("images", images).putExtra("site", "新闻快讯")
				.putExtra("channelId", channel).putExtra("widget", widget);
		return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
	}

	/** The strip's first page shows its downloaded picture, not the placeholder. */
	private static boolean pictureShown(ContentActivity content) {
		ViewPager strip = (ViewPager) content.findViewById(R.id.switcher);
		// The placeholder is recognised by the resource id its drawable was created from, and a
		// downloaded picture gives a different id. An empty strip counts as not shown.
		return strip.getChildCount() > 0 && shadowOf(((ImageView) strip.getChildAt(0).findViewById(R.id.image)).getDrawable())
				.getCreatedFromResId() != R.drawable.jike_news_bigphoto;
	}

	private static Image image(String name) {
		// Gives the large and mini fields the same file name.
		Image image = new Image();
		image.large = image.mini = name;
		return image;
	}

	private static void back(ContentActivity content) {
		// Only the ACTION_DOWN of the back key is sent, and the activity acts on it without a
		// matching ACTION_UP.
		content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static float sp(TextView view) {
		return view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Package-level so that the favourites and settings tests reuse it.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void favouriteTakenWhenTheArticleCouldNotBeFetchedIsRemovedByTheSecondTap() {
		// A stopped server leaves a host with nothing listening, so the article fetch fails.
		// Favouriting still works without the text, and the second tap must also delete the entry
		// from storage.
		NewsServer gone = NewsServer.start(0);
		gone.stop();
		JikeAsyncTask.host = gone.host();   // no connection
		ContentActivity content = open(0, "jk201211081007", null, false);
		AppHost.idleBackground();
		View sc = content.findViewById(R.id.content_toolbar_sc);
		sc.performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		sc.performClick();
		assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
		Jike.favorites.clear();
		Jike.readFavorites(content);
		assertFalse(Jike.favorites.containsKey("jk201211081007"));
	}

	@Test
	public void originalPageAskedForWhenTheArticleCouldNotBeFetchedOpensTheViewer() {
		// Same failed fetch as above; the viewer must still open even though no article was
		// loaded.
		NewsServer gone = NewsServer.start(0);
		gone.stop();
		JikeAsyncTask.host = gone.host();   // no connection
		ContentActivity content = open(0, "jk201211081007", null, false);
		AppHost.idleBackground();
		content.findViewById(R.id.yuanwangye).performClick();
		assertEquals(WebViewActivity.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noPicturesGiveAnEmptyStrip() {
		ContentActivity content = open(0, "jk201211081007", null, false);
		// A bare ViewPager becomes the content view, with an adapter over an empty image array.
		// After a short idle, no page view has been added.
		ViewPager strip = new ViewPager(content);
		content.setContentView(strip);
		strip.setAdapter(new AdapterViewPagerContentMini(content, new Image[0]));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, strip.getChildCount());
	}
}
