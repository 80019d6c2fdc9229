/*
 * Checks, under Robolectric, that WebViewActivity loads the address from its "url" extra, builds
 * its one menu item from the "menu" extra, turns down a non-http address, and sends a downloaded
 * APK to the installer while only toasting a failed one. Each test starts the activity from an
 * Intent made by open, after AppHost.setUp has run. The download tests call the WebView's
 * DownloadListener directly. They then wait for the background download, either by polling with
 * AppHost.waitFor or by joining the download's thread.
 */
package com.norteren.jikenews.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.R;
import com.norteren.jikenews.webkit.JikeWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	/**
	 * MIME type passed as the download's content type, and expected back as the type of the
	 * install Intent.
	 */
	private static final String APK = "application/vnd.android.package-archive";

	@Before
	public void setUp() {
		AppHost.setUp();
	}

	/**
	 * Puts the page address under the "url" extra and returns the Intent, so callers can chain
	 * more extras such as "menu".
	 */
	private static Intent open(String url) {
		return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
	}

	@Test
	public void showsThePageAndItsOneMenuItemNamedByTheExtraCloses() {
		String url = AppHost.server.host() + "/view?docId=jk201211091001";
		// setup() takes the activity through create, start and resume, so the page load has been
		// asked for before the shadow's last loaded URL is read.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open(url).putExtra("menu", "返回搜索"))
				.setup().get();
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// The test builds a RoboMenu and calls onPrepareOptionsMenu itself, so it can count
		// exactly what the activity adds.
		Menu menu = new RoboMenu(web);
		web.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals("返回搜索", menu.getItem(0).getTitle());
		// Selecting the only item must finish the activity.
		web.onOptionsItemSelected(menu.getItem(0));
		assertTrue(web.isFinishing());
	}

	@Test
	public void refusesAnAddressThatIsNotHttp() {
		// Only create() is run, because the activity must reject the file: address there: it shows
		// the "加载失败" toast and finishes.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open("file:///sdcard/a.html")).create().get();
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		assertTrue(web.isFinishing());
		WebView view = (WebView) web.findViewById(R.id.webview);
		// The layout may never have been set if the activity finished early, so passing needs
		// either no WebView at all or one that never loaded a URL.
		assertTrue(view == null || shadowOf(view).getLastLoadedUrl() == null);
	}

	@Test
	public void aDownloadedApkGoesToTheInstallerAndAFailedOneIsToasted() throws Exception {
		final WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				open(AppHost.server.host() + "/view?docId=jk201211091001")).setup().get();
		// what the page's engine does when a link answers with a file
		DownloadListener engine = shadowOf((WebView) web.findViewById(R.id.webview)).getDownloadListener();
		// The user agent and content disposition are empty and the length is 0, so the MIME type
		// is the only hint of what the file is.
		engine.onDownloadStart(AppHost.server.host() + "/download/jikenews-1.5.apk", "", "", APK, 0);
		// The download runs off the main thread, so the test polls until an Intent has been
		// started rather than checking at once.
		AppHost.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
		Intent install = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		// Comparing bytes with the server's data file proves the Intent points at the saved
		// download itself, not just at a file with the right name.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/apk/jikenews-1.5.apk")),
				Files.readAllBytes(Paths.get(install.getData().getPath())));
		assertTrue(ShadowToast.showedToast("下载完成"));
		assertFalse(web.isFinishing());

		// The test expects this version to fail on the server, giving the "下载失败" toast and no
		// second install Intent.
		engine.onDownloadStart(AppHost.server.host() + "/download/jikenews-0.1.apk", "", "", APK, 0);
		AppHost.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		// The first install Intent was already taken by getNextStartedActivity, so null here means
		// the failed download started nothing.
		assertNull(shadowOf(web).getNextStartedActivity());
	}

	@Test
	public void theBareWebViewDoesNotReportAFailedDownloadDone() throws Exception {
		// A JikeWebView on a plain Activity, outside WebViewActivity, so its own download listener
		// is checked with nothing else reporting.
		JikeWebView view = new JikeWebView(Robolectric.buildActivity(Activity.class).setup().get());
		shadowOf(view).getDownloadListener().onDownloadStart(AppHost.server.host() + "/download/jikenews-0.1.apk", "", "", APK, 0);
		// A thread counts as the download's when its class is nested in JikeWebView. Each such
		// thread is joined for at most 15 seconds, so a stuck download cannot hang the test.
		for (Thread t : Thread.getAllStackTraces().keySet())   // the download's own thread
			if (t.getClass().getName().startsWith(JikeWebView.class.getName() + "$"))
				t.join(15000);
		// Idling the main looper runs any work that the finished thread queued there, such as
		// toasts, before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("正在下载"));
		assertFalse(ShadowToast.showedToast("下载完成"));
	}
}
