/*
 * Exercises FocusActivity, whose 精选 list has a picture pager in its header, paged rows, and
 * channel buttons that swap in a second list. It also tests the parts it relies on:
 * AdapterViewPagerFocus, FocusAdapter's picture binding and ViewParentHorizontal's drag
 * interception. Most tests launch the app through show and wait for rows. The tests about failure
 * or timing point the static JikeAsyncTask.host at a freed port, or at the gate server, which
 * holds answers back or replaces them. titles and loaded are public and static because
 * RealtimeActivityTest calls them.
 */
package com.norteren.jikenews.ui.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.MainTabActivity;
import com.norteren.jikenews.R;
import com.norteren.jikenews.adapter.AdapterViewPagerFocus;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.ui.ContentActivity;
import com.norteren.jikenews.ui.view.JikeDialog;
import com.norteren.jikenews.ui.view.ViewParentHorizontal;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FocusActivityTest {
	/** 精选 page 1: the 20 newest items less the one whose picture has no thumbnail, which the list leaves out. */
	private static final List<String> PAGE1 = Arrays.asList("足球联赛收官战主队告捷", "国产动画电影贺岁档定档",
			"网购节临近 电商备战物流高峰", "央行开展逆回购操作", "北京高校冬季招聘会陆续举行", "北京地铁新线年底开通试运营",
			"自主品牌紧凑型轿车销量走高", "北京供热单位开始冷试运行", "海军舰艇编队完成远海训练", "美国大选投票结束 现任总统连任",
			"我国成功发射一颗通信卫星", "欧元区财长会议讨论希腊援助", "经典话剧复排版首都连演十场", "职业篮球联赛新赛季即将揭幕",
			"国防部举行例行记者会", "科研团队在超导研究中取得进展", "股市震荡收涨 成交小幅放大", "节能车型补贴新目录公布",
			"国内3G用户规模持续增长");

	/**
	 * Set by show, or directly by a test, before they are read.
	 */
	private MainTabActivity main;
	private FocusActivity focus;

	@Before
	public void setUp() {
		AppHost.setUp();
	}

	@Test
	public void listsPagesChannelsPicturesAndOpensArticles() {
		show();
		final ListView list = (ListView) focus.findViewById(R.id.focus_listview_jingxuan);
		// Rows come from a background request, so the test waits for any rows before comparing the
		// whole page.
		AppHost.waitFor(() -> titles(list).size() > 0);
		assertEquals(PAGE1, titles(list));
		// Position 0 is the list's header, which holds the picture pager and its strip of dots.
		View header = list.getAdapter().getView(0, null, list);
		// The dots are added only once the pictures are in, so waiting on them ensures the pager
		// adapter has been filled.
		AppHost.waitFor(() -> ((ViewGroup) header.findViewById(R.id.pic_point)).getChildCount() > 0);
		ViewPager pager = (ViewPager) header.findViewById(R.id.viewpager);
		// Three pictures give three pager pages and, on the next line, one dot each.
		assertEquals(3, ((AdapterViewPagerFocus) pager.getAdapter()).getSize());
		assertEquals(3, ((ViewGroup) header.findViewById(R.id.pic_point)).getChildCount());
		// Pages are tagged with their position, so the tag of the current item finds the page on
		// screen.
		pager.findViewWithTag(pager.getCurrentItem()).performClick();
		Intent picture = shadowOf(focus).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals("jk201211091041", picture.getStringExtra("docId"));
		assertTrue(picture.getBooleanExtra("isBigPic", false));

		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // 加载下20条
		AppHost.waitFor(() -> titles(list).size() > PAGE1.size());
		// The next page appends exactly 20 rows, and its first title follows directly after page
		// 1.
		assertEquals(PAGE1.size() + 20, titles(list).size());
		assertEquals("上海推出新一批保障性住房", titles(list).get(PAGE1.size()));

		main.findViewById(R.id.refresh).performClick();
		// Refresh drops the appended rows and returns to page 1's 19 titles.
		AppHost.waitFor(() -> titles(list).size() == PAGE1.size());

		// The header sits at position 0, so position 2 is the second news row.
		list.performItemClick(null, 2, 2);
		Intent article = shadowOf(focus).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("jk201211091016", article.getStringExtra("docId"));
		assertEquals("来源:京华日报", article.getStringExtra("site"));
		// The mini field of the first parcelled Image must match the row's picture file.
		assertEquals("p2.png", ((Image) article.getParcelableArrayExtra("images")[0]).mini);
		// Articles from this list must carry channelId 0; the -1 default would expose a missing
		// extra.
		assertEquals(0, article.getIntExtra("channelId", -1));
		// The row is built fresh from the adapter's current state, so the grey #888888 title shows
		// the opened row is marked as read.
		TextView read = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.title);
		assertEquals(Color.parseColor("#888888"), read.getCurrentTextColor());

		// The channel button must show index_gr_list with that channel's five rows and hide the 精选
		// list.
		focus.findViewById(R.id.tv_guonei).performClick();
		final ListView other = (ListView) focus.findViewById(R.id.index_gr_list);
		AppHost.waitFor(() -> other.getVisibility() == View.VISIBLE && titles(other).size() > 0);
		assertEquals(Arrays.asList("北京地铁新线年底开通试运营", "北方多地迎来大范围降温", "宿迁农村公路改造完成年度任务",
				"云浮石材产业园项目集中签约", "首都机场执行冬季航班时刻"), titles(other));
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void emptyResultShowsTheOfflineBackground() throws Exception {
		// The port is bound and then freed when the try closes the socket, so requests sent to
		// host there are expected to fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			JikeAsyncTask.host = "http://127.0.0.1:" + closed.getLocalPort() + "/server";
		}
		show();
		// The failure is expected as a broadcast, so the test waits for it before checking the
		// background.
		AppHost.waitFor(() -> hasBroadcast(MainTabActivity.ACTION_NET_UNGELIVABLE));
		View content = main.findViewById(android.R.id.tabcontent);
		// The tab content must show the offline drawable while the list stays empty.
		assertEquals(R.drawable.ipad_jike_netoff, shadowOf(content.getBackground()).getCreatedFromResId());
		assertEquals(0, titles((ListView) focus.findViewById(R.id.focus_listview_jingxuan)).size());
	}

	@Test
	public void lateAnswerOfTheLeftChannelStaysOutOfTheNewOne() throws Exception {
		main = AppHost.launch();
		// go holds every answer at the gate until it is released; asked counts down once for each
		// request that reaches the gate.
		CountDownLatch go = new CountDownLatch(1), asked = new CountDownLatch(2);
		HttpServer gate = gate(go, asked, null);
		JikeAsyncTask.host = "http://127.0.0.1:" + gate.getAddress().getPort() + "/server";
		// The tab is shown while host points at the gate, so its first requests stall there.
		focus = AppHost.showTab(main, FocusActivity.class);
		assertTrue(asked.await(15, TimeUnit.SECONDS)); // 精选's pictures and first page are on their way
		// host points back at the real server before the channel switch, so the new channel loads
		// at once while 精选's answers are still held.
		JikeAsyncTask.host = AppHost.server.host();
		focus.findViewById(R.id.tv_guonei).performClick();
		ListView other = (ListView) focus.findViewById(R.id.index_gr_list);
		AppHost.waitFor(() -> titles(other).size() > 0);
		List<String> guonei = titles(other);
		// The held answers are released only after the new channel is on screen; they must not
		// replace its rows.
		go.countDown();
		// Idling the background lets the late answers finish before the rows are compared.
		AppHost.idleBackground();
		assertEquals(guonei, titles(other));
		gate.stop(0);
	}

	@Test
	public void refreshAnsweredWithNoRowsTakesTheOldRowsOffTheScreen() throws Exception {
		show();
		focus.findViewById(R.id.tv_guonei).performClick();
		ListView list = (ListView) focus.findViewById(R.id.index_gr_list);
		AppHost.waitFor(() -> titles(list).size() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the rows are laid out
		View row = list.getChildAt(0);
		// Centre of the first row in list coordinates, taken before the refresh so the tap lands
		// where that row was drawn.
		int x = row.getLeft() + row.getWidth() / 2, y = row.getTop() + row.getHeight() / 2;
		// Both latches start at zero, so every request passes straight through and gets an empty
		// result array.
		HttpServer gate = gate(new CountDownLatch(0), new CountDownLatch(0), "{\"result\":[]}");
		JikeAsyncTask.host = "http://127.0.0.1:" + gate.getAddress().getPort() + "/server";
		main.findViewById(R.id.refresh).performClick();
		AppHost.idleBackground();
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)); // taps where the first row was
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// No children means the empty answer took the old rows away instead of leaving them on
		// screen to be tapped.
		assertEquals(0, list.getChildCount());
		gate.stop(0);
	}

	@Test
	public void reboundRowKeepsItsPictureWhenTheOldDownloadEndsLate() {
		show();
		// Two rows use file names and one uses a drawable resource id, so both the download path
		// and the default picture path are bound.
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Object image : new Object[] { "p1.png", "p2.png", R.drawable.default_list_item_image }) {
			rows.add(new HashMap<String, Object>(Collections.singletonMap("image", image)));
		}
		// FocusAdapter is an inner class, so it needs an enclosing FocusActivity instance, given
		// with focus.new.
		FocusActivity.FocusAdapter adapter = focus.new FocusAdapter(focus, rows, R.layout.focus_list_item,
				new String[] { "image" }, new int[] { R.id.image });
		ListView list = (ListView) focus.findViewById(R.id.focus_listview_jingxuan);
		// Row 0 binds p1.png into a fresh view. Idling lets that load finish, so p1 is the bitmap
		// a finished load produces.
		View cached = adapter.getView(0, null, list);
		AppHost.idleBackground();
		Bitmap p1 = ((BitmapDrawable) ((ImageView) cached.findViewById(R.id.image)).getDrawable()).getBitmap();
		// Two fresh views both start loading p2.png for row 1. On the next lines they are rebound
		// to rows 0 and 2 before that load ends.
		View toCached = adapter.getView(1, null, list), toDefault = adapter.getView(1, null, list);
		adapter.getView(0, toCached, list);
		adapter.getView(2, toDefault, list);
		AppHost.idleBackground(); // p2.png arrives for both rows
		// assertSame: the view rebound to row 0 must keep p1's bitmap, not take the late p2.
		assertSame(p1, ((BitmapDrawable) ((ImageView) toCached.findViewById(R.id.image)).getDrawable()).getBitmap());
		// The view rebound to row 2 must keep the default resource, not the late p2.
		assertEquals(R.drawable.default_list_item_image,
				shadowOf(((ImageView) toDefault.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void noPicturesGiveAnEmptyPager() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ViewPager pager = new ViewPager(activity);
		activity.setContentView(pager);
		// An empty News array must give a pager with no pages.
		pager.setAdapter(new AdapterViewPagerFocus(activity, new News[0]));
		// Idling 100 ms lets the pager lay out before its children are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, pager.getChildCount());
	}

	@Test
	public void sideDragOverAnEmptyChildGoesToTheParent() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// A Gallery and a LinearLayout, neither with children, are each tried as the only child.
		for (ViewGroup child : new ViewGroup[] { new Gallery(activity), new LinearLayout(activity) }) {
			ViewParentHorizontal parent = new ViewParentHorizontal(activity);
			parent.addView(child);
			// ACTION_DOWN at (100,100) sets the start point. The move to (60,102) is 40 px
			// sideways against 2 px down, so the parent must take the gesture.
			parent.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
			assertTrue(parent.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 102, 0)));
		}
	}

	private void show() {
		main = AppHost.launch();
		focus = AppHost.showTab(main, FocusActivity.class);
	}

	/**
	 * Checks every broadcast the application sent during this test for the given action.
	 */
	private static boolean hasBroadcast(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	/**
	 * A stand-in host in front of the news server: answers each request once go is down, with body
	 * or else with the server's own answer; asked counts the requests.
	 */
	private static HttpServer gate(CountDownLatch go, CountDownLatch asked, String body) throws IOException {
		// Port 0 on loopback lets the system pick a free port, which tests read back through
		// getAddress.
		HttpServer gate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets several held requests wait on go at the same time. With no executor,
		// handlers would run one at a time on the dispatcher thread.
		gate.setExecutor(Executors.newCachedThreadPool());
		gate.createContext("/", ex -> {
			asked.countDown();
			try {
				// The wait is capped at 15 s. A timeout or an interrupt falls through, and the
				// request is answered anyway.
				go.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Without a body, the request URI, path and query both, is passed on to the news
			// server and its bytes are sent back.
			byte[] answer = body != null ? body.getBytes(StandardCharsets.UTF_8)
					: new URL("http://127.0.0.1:" + AppHost.server.port() + ex.getRequestURI()).openStream().readAllBytes();
			// The declared length is the exact byte count, so the client reads the whole answer.
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		gate.start();
		return gate;
	}

	/** The requests' wait dialogs are gone. */
	public static boolean loaded() {
		// Any JikeDialog shown during the test that is still showing means a request is still
		// running.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof JikeDialog && d.isShowing())
				return false;
		return true;
	}

	/** The titles of the rows, read through the list's own adapter. */
	public static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		if (list.getAdapter() == null)
			return titles;
		// Positions run from after the header views to before the footer views, so only news rows
		// are read, each one built fresh through getView.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		return titles;
	}
}
