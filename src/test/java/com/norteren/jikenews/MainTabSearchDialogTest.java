/*
 * Covers search from the main screen and the results screen it opens. pressSearchKey sends the
 * search key to the window's root view and finds the dialog that holds the keyword field. search
 * types a keyword and presses that dialog's negative button. One test refuses a blank keyword with
 * a toast, then follows a real keyword to SearchResultActivity, loads a second page through the
 * list's last row and opens an item in WebViewActivity. The other test makes one page request fail
 * and checks that the next tap on the same row retries it.
 */
package com.norteren.jikenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.ui.SearchResultActivity;
import com.norteren.jikenews.ui.WebViewActivity;

import java.util.List;

import jikeserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTabSearchDialogTest {

	@Before
	public void setUp() {
		AppHost.setUp();
	}

	/** The search key as a phone delivers it: down and up to the focused window's root view. */
	private static AlertDialog pressSearchKey(MainTabActivity main) {
		View root = main.getWindow().getDecorView();
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		// Scans from the newest dialog backwards, so a showing search dialog is found ahead of
		// older dialogs shown earlier in the same test.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.search_dialog_text) != null)
				return (AlertDialog) shown.get(i);
		throw new AssertionError("no search dialog");
	}

	private static void search(AlertDialog dialog, String keyword) {
		((EditText) dialog.findViewById(R.id.search_dialog_text)).setText(keyword);
		// The search is started by the negative button. Idling the main looper runs what the click
		// posted.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchKeyOpensTheDialogWhoseKeywordOpensResultsWithNextPageAndViewer() {
		MainTabActivity main = AppHost.launch();
		// A single space counts as empty: a toast appears and no activity starts.
		search(pressSearchKey(main), " ");
		assertEquals(main.getText(R.string.app_not_null), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		search(pressSearchKey(main), "。");
		final SearchResultActivity result = AppHost.follow(main, SearchResultActivity.class);
		final ListView list = (ListView) result.findViewById(R.id.index_gr_list);
		// 20 rows from the first page plus one next-page row at index 20.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 20 + 1);
		assertEquals("搜索:。", ((TextView) result.findViewById(R.id.text)).getText().toString());
		assertEquals("共搜索到60条新闻", ((TextView) result.findViewById(R.id.tip)).getText().toString());

		list.getAdapter().getView(20, null, list).performClick();
		AppHost.waitFor(() -> list.getAdapter().getCount() == 40 + 1);

		// Row 25 comes from the second page, and its click must open the viewer on the server's
		// view address.
		list.performItemClick(list.getAdapter().getView(25, null, list), 25, 25);
		Intent web = shadowOf(result).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").startsWith(AppHost.server.host() + "/view?docId="));
	}

	@Test
	public void nextPageThatFailedComesWithTheNextTap() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("q", "多");
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		ListView list = (ListView) result.findViewById(R.id.index_gr_list);
		AppHost.waitFor(() -> list.getAdapter().getCount() == 20 + 1);   // 25 results: 20, then 5
		View next = list.getAdapter().getView(20, null, list);
		// Starting and then stopping a server gives a host on which nobody answers.
		NewsServer gone = NewsServer.start(0);
		gone.stop();
		JikeAsyncTask.host = gone.host();   // no connection
		next.performClick();
		AppHost.idleBackground();
		// The failed request adds no rows and keeps the next-page row. The same row view then
		// retries: 20 + 5 results + 1 row.
		assertEquals(20 + 1, list.getAdapter().getCount());
		JikeAsyncTask.host = AppHost.server.host();
		next.performClick();
		AppHost.idleBackground();
		assertEquals(25 + 1, list.getAdapter().getCount());
	}
}
