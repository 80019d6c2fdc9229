/*
 * Runs each task class against the local NewsServer and captures, in a Got, the result its
 * onPostExec receives. Got.get waits until that callback has run. Each helper subclasses a task,
 * overrides onPostExec to store the ApiResult, and executes it at once. Some tests start several
 * tasks before reading any result. Static switches on NewsServer and Jike are reset in finally
 * blocks, so later tests see their defaults.
 */
package com.norteren.jikenews.asynctask.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.Jike;
import com.norteren.jikenews.model.HotArea;
import com.norteren.jikenews.model.NewsContent;
import com.norteren.jikenews.model.TodayContent;
import com.norteren.jikenews.model.TodayList;
import com.norteren.jikenews.model.Version;
import com.norteren.jikenews.model.Weather;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import jikeserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Each task class run as the screens run it (onPostExec takes the answer) against the
 * news-server replacement: a right answer for what it sends, an error answer for a bad input.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksAgainstServerTest {
	private static final String NET_TOAST = "获取数据异常,请检查网络连接";
	/**
	 * A plain activity built for each test and used as the context each task needs.
	 */
	private Activity activity;

	/** What a task handed to its callback, once the main looper has run it. */
	static final class Got<T> {
		/**
		 * done is kept separately from value, so a null result still ends the wait.
		 */
		private boolean done;
		private T value;

		void set(T v) {
			value = v;
			done = true;
		}

		T get() {
			// get waits in AppHost.waitFor until done is set, so value is read only after set has
			// run.
			AppHost.waitFor(() -> done);
			return value;
		}
	}

	@Before
	public void setUp() {
		AppHost.setUp();
		// setup takes the activity through create, start and resume before any task uses it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Got<ApiResult<NewsPageResult>> focus(int channel, int page) {
		Got<ApiResult<NewsPageResult>> got = new Got<>();
		new FocusAsyncTast(activity, channel, page) {
			protected void onPostExec(ApiResult<NewsPageResult> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void focusPagesEndEmptyAndBigPicturesHaveImages() {
		// All three tasks are started before the first get.
		Got<ApiResult<NewsPageResult>> first = focus(0, 1), past = focus(0, 6), pics = new Got<>();
		new BigPicAsyncTast(activity) {
			protected void onPostExec(ApiResult<NewsPageResult> r) { pics.set(r); }
		}.execute();
		assertEquals(20, first.get().getResult().result.length);
		// 82 records at 20 a page make 5 pages (4 full, 2 records on the last). Page 6 is past the
		// end and comes back empty, yet still successful.
		assertEquals(82, first.get().getResult().recordCount);
		assertEquals(0, past.get().getResult().result.length);
		assertEquals(3, pics.get().getResult().result.length);
		for (News n : pics.get().getResult().result)
			assertTrue(n.images.length > 0);
	}

	private Got<ApiResult<NewsPageResult>> time(int hour) {
		Got<ApiResult<NewsPageResult>> got = new Got<>();
		new TimeAsyncTast(activity, 0, hour, 1) {
			protected void onPostExec(ApiResult<NewsPageResult> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void realtimeNewsOfAnHourAndAnHourOutOfRange() {
		// Hour 24 is outside the day, so it fails and the task shows the network toast.
		assertEquals(5, time(10).get().getResult().result.length);
		assertFalse(time(24).get().isSuccess());
		assertEquals(NET_TOAST, ShadowToast.getTextOfLatestToast());
	}

	private Got<ApiResult<NewsPageResult>> city(String code, int page) {
		Got<ApiResult<NewsPageResult>> got = new Got<>();
		new CityNewsAsyncTask(activity, code, page) {
			protected void onPostExec(ApiResult<NewsPageResult> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void cityNewsSecondPageAndAnUnknownCity() {
		// 22 records at 20 a page leave 2 on page 2.
		NewsPageResult second = city("110000", 2).get().getResult();
		assertEquals(22, second.recordCount);
		assertEquals(2, second.result.length);
		assertFalse(city("999999", 1).get().isSuccess());
		assertEquals(NET_TOAST, ShadowToast.getTextOfLatestToast());
	}

	private Got<ApiResult<NewsContent>> content(int channel, String docId) {
		Got<ApiResult<NewsContent>> got = new Got<>();
		new ContentAsyncTast(activity, channel, docId) {
			protected void onPostExec(ApiResult<NewsContent> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void articleByDocIdOnEachChannelAndABadDocId() {
		// The same docId must give the same title on channels 0, 1 and 2.
		for (int channel = 0; channel < 3; channel++)
			assertEquals("自主品牌紧凑型轿车销量走高", content(channel, "jk201211091001").get().getResult().title);
		assertFalse(content(0, "jk0").get().isSuccess());
	}

	private Got<ApiResult<NewsPageResult>> search(String q, int page) {
		Got<ApiResult<NewsPageResult>> got = new Got<>();
		new SearchAsyncTast(activity, q, page) {
			protected void onPostExec(ApiResult<NewsPageResult> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void searchPagesAnEmptyKeywordAndHotWords() {
		// 55 records: pages 1 and 2 hold 20 each, page 3 holds the last 15, and page 4 holds none.
		NewsPageResult last = search("，", 3).get().getResult();
		assertEquals(55, last.recordCount);
		assertEquals(15, last.result.length);
		assertEquals(0, search("，", 4).get().getResult().result.length);
		// A keyword of one space fails, as in the search dialog.
		assertFalse(search(" ", 1).get().isSuccess());
		Got<ArrayList<String>> words = new Got<>();
		// TaskGetHotKey takes a context and a callback, here words::set, instead of an onPostExec
		// override. It runs with an empty argument.
		new TaskGetHotKey(activity.getApplicationContext(), words::set).execute("");
		assertEquals(10, words.get().size());
		assertEquals("网购", words.get().get(0));
	}

	private Got<ApiResult<TodayList>> today(int page) {
		Got<ApiResult<TodayList>> got = new Got<>();
		new TodayAsyncTast(activity, page) {
			protected void onPostExec(ApiResult<TodayList> r) { got.set(r); }
		}.execute();
		return got;
	}

	private Got<ApiResult<TodayContent>> event(String id) {
		Got<ApiResult<TodayContent>> got = new Got<>();
		new TodayContentAsyncTast(activity, id) {
			protected void onPostExec(ApiResult<TodayContent> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void todayInHistoryPagesPageZeroAndEvents() {
		// Fixes the server's date so the day's event list is known. finally clears it for other
		// tests.
		NewsServer.setToday("10-01");
		try {
			TodayList first = today(1).get().getResult(), second = today(2).get().getResult();
			assertEquals(20, first.results.length);
			// 20 events on page 1 with nextPage "2". Page 2 holds the last 2, and its nextPage is
			// blank, which marks the end.
			assertEquals("2", first.nextPage);
			assertEquals(2, second.results.length);
			assertEquals("", second.nextPage);
			// Pages count from 1, so page 0 fails.
			assertFalse(today(0).get().isSuccess());
			// An event fetched by the docId of the list's first item must carry the same title.
			assertEquals(first.results[0].title, event(first.results[0].docId).get().getResult().title);
			assertFalse(event("e999").get().isSuccess());
		} finally {
			NewsServer.setToday(null);
		}
	}

	private Got<ApiResult<Weather>> weather(String code) {
		Got<ApiResult<Weather>> got = new Got<>();
		new WeatherAsyncTast(activity, code) {
			protected void onPostExec(ApiResult<Weather> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void weatherOfACityOfACityWithoutAClimateOfItsOwnAndOfAnUnknownCode() {
		Weather beijing = weather("110000").get().getResult();
		assertEquals("北京", beijing.city);
		assertEquals(5, beijing.weas.length);
		Weather lhasa = weather("540100").get().getResult();   // its climate is its nearest neighbour's
		assertEquals("拉萨", lhasa.city);
		assertEquals(5, lhasa.weas.length);
		assertFalse(weather("999999").get().isSuccess());
	}

	@Test
	public void errorRepliesWithoutTheirListAreErrorsNotCrashes() {
		NewsServer.setErrorsAsOk(true);   // the error in a 200 reply, without "result" or "wea"
		try {
			assertFalse(city("999999", 1).get().isSuccess());
			assertFalse(search(" ", 1).get().isSuccess());
			assertFalse(today(0).get().isSuccess());
			assertFalse(weather("999999").get().isSuccess());
			assertEquals(2, ShadowToast.shownToastCount());   // city news and today show their error toast
		} finally {
			NewsServer.setErrorsAsOk(false);
		}
	}

	private Got<ApiResult<Version>> upgrade() {
		Got<ApiResult<Version>> got = new Got<>();
		new UpgradeAsyncTast(activity) {
			protected void onPostExec(ApiResult<Version> r) { got.set(r); }
		}.execute();
		return got;
	}

	private Got<ApiResult<byte[]>> download(String url) {
		Got<ApiResult<byte[]>> got = new Got<>();
		new DownloadAsyncTast(activity, url) {
			protected void onPostExec(ApiResult<byte[]> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void upgradeOffersTheNewerVersionWhoseFileDownloads() throws Exception {
		Version v = upgrade().get().getResult();
		// isForce 0 marks this as an optional offer for the running app version.
		assertEquals(0, v.isForce);
		assertEquals("1.5", v.appVerNum);
		// the address as MainTabActivity makes it
		String uidi = "?uidi=" + Jike.getDeviceId(activity);
		// The downloaded bytes must equal the server's 1.5 file exactly. A 0.1 address has no
		// file, so it fails.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/apk/jikenews-1.5.apk")),
				download(v.http + uidi).get().getResult());
		assertFalse(download(v.http.replace("1.5", "0.1") + uidi).get().isSuccess());
		String have = Jike.appVerNum;
		// An appVerNum of 1.4b makes the check fail. The field is static, so it is restored in
		// finally.
		Jike.appVerNum = "1.4b";
		try {
			assertFalse(upgrade().get().isSuccess());
		} finally {
			Jike.appVerNum = have;
		}
	}

	private Got<ApiResult<String>> feedback(String content) {
		Got<ApiResult<String>> got = new Got<>();
		// The phone number is the same for every call; only the content varies.
		new FeedbackAsyncTast(activity, "13812345678", content) {
			protected void onPostExec(ApiResult<String> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void feedbackIsTakenAndABlankOneRefusedWithTheServersMessage() {
		assertEquals("提交成功，感谢您的反馈！", feedback("列表页字号偏小").get().getResult());
		// The server records each feedback as a line that ends with its content field.
		assertTrue(AppHost.server.feedbackReceived().stream().anyMatch(l -> l.endsWith("content=列表页字号偏小")));
		ApiResult<String> blank = feedback("  ").get();
		assertFalse(blank.isSuccess());
		// On failure, getMessage carries the server's own text.
		assertEquals("反馈内容不能为空", blank.getMessage());
	}

	private Got<ApiResult<HotArea[]>> hotArea(String area) {
		Got<ApiResult<HotArea[]>> got = new Got<>();
		new HotAreaAsyncTast(activity, area) {
			protected void onPostExec(ApiResult<HotArea[]> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void hotAreasOfAProvinceOfAMapBoxAndOfAnUnknownProvince() {
		HotArea[] hebei = hotArea("130000").get().getResult();
		assertEquals(10, hebei.length);
		for (HotArea a : hebei)
			assertEquals("130000", a.pcode);
		// the corners as HotMapActivity sends them
		boolean beijing = false;
		// A box given by two corners returns the areas inside it, which must include 110000.
		for (HotArea a : hotArea("[{L:116000000,B:39500000},{L:117000000,B:40500000}]").get().getResult())
			beijing |= a.code.equals("110000");
		assertTrue(beijing);
		assertFalse(hotArea("990000").get().isSuccess());
	}

	private Got<ApiResult<byte[]>> image(String name) {
		Got<ApiResult<byte[]>> got = new Got<>();
		new ImageAsyncTast(activity, name) {
			protected void onPostExec(ApiResult<byte[]> r) { got.set(r); }
		}.execute();
		return got;
	}

	@Test
	public void imageByNameAndAMissingOrEmptyName() throws Exception {
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/img/p1.png")), image("p1.png").get().getResult());
		assertFalse(image("p0.png").get().isSuccess());
		assertEquals("pic error", image("").get().getMessage());
	}
}
