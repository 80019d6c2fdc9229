/*
 * Drives the search tab end to end under Robolectric. It waits for the hot-word list, then checks
 * that an empty query only raises a toast. It then runs a keyword search and pages through the
 * results by clicking the footer row, and finally clicks a result and checks which activity is
 * started.
 */
package com.norteren.jikenews.ui.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.MainTabActivity;
import com.norteren.jikenews.R;
import com.norteren.jikenews.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void setUp() {
		AppHost.setUp();
	}

	@Test
	public void hotWordsThenKeywordSearchWithCountAndPagesAndAResultOpensTheViewer() {
		MainTabActivity main = AppHost.launch();
		SearchActivity search = AppHost.showTab(main, SearchActivity.class);
		final ListView keys = (ListView) search.findViewById(R.id.search_listview_key);
		// The list adapter is filled asynchronously, so the test polls until it holds exactly ten
		// hot words before it reads the first row.
		AppHost.waitFor(() -> keys.getAdapter() != null && keys.getAdapter().getCount() == 10);
		View first = keys.getAdapter().getView(0, null, keys);
		assertEquals("网购", ((TextView) first.findViewById(R.id.item_searchkey_textview)).getText().toString());

		View go = search.findViewById(R.id.search_btn_search);
		go.performClick();
		// The search box is still empty here, so the click should give only the not-null toast and
		// no result list.
		assertEquals(search.getText(R.string.app_not_null), ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(R.id.search_edit)).setText("，");
		go.performClick();
		final ListView results = (ListView) search.findViewById(R.id.search_listview_result);
		// one header (the count), 20 rows, the "next 20" footer
		AppHost.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1 + 20 + 1);
		assertEquals("共搜索到55条新闻", ((TextView) search.findViewById(R.id.search_tip)).getText().toString());
		// Row 21 is the footer, after the header at 0 and news rows 1 to 20; clicking it loads the
		// next 20, giving 1 + 40 + 1.
		results.getAdapter().getView(21, null, results).performClick();
		AppHost.waitFor(() -> results.getAdapter().getCount() == 1 + 40 + 1);
		// the last page brings 15: the footer goes
		results.getAdapter().getView(41, null, results).performClick();
		// 20 + 20 + 15 = 55 rows, matching the count in the tip, plus the header.
		AppHost.waitFor(() -> results.getAdapter().getCount() == 1 + 55);

		// Position 1 is the first news row, past the count header at 0; the started intent must
		// name WebViewActivity and carry a url on the server's view page.
		results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
		Intent web = shadowOf(search).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").startsWith(AppHost.server.host() + "/view?docId="));
	}
}
