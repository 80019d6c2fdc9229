/*
 * Drives the city tab: four city labels, the paged news list under them, the weather in the main
 * screen's left panel, and the dialog that saves the chosen cities to default SharedPreferences.
 * setUp launches the app and touches the city tab's indicator so the tab host starts
 * CityNewsActivity, then keeps its list. The tests click views and wait with AppHost.waitFor until
 * the row count and footer show that the answer has arrived. The helpers rows, footer, label and
 * header read state back through the same views a user sees.
 */
package com.norteren.jikenews.ui.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.MainTabActivity;
import com.norteren.jikenews.R;
import com.norteren.jikenews.ui.ContentActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CityNewsActivityTest {
	/**
	 * Set again in setUp for each test: the tab host, the city activity it shows, and that
	 * activity's news list.
	 */
	private MainTabActivity main;
	private CityNewsActivity city;
	private ListView list;

	@Before
	public void setUp() {
		AppHost.setUp();
		main = AppHost.launch();
		// the user touches the city tab; the tab host's part is to start its activity
		View tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("city")).getIndicatorAsView();
		((ViewGroup) tab).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		city = AppHost.showTab(main, CityNewsActivity.class);
		list = (ListView) city.findViewById(R.id.index_gr_list);
	}

	@Test
	public void fourCitiesWithPagedNewsRefreshAndSwitchingCityMovesTheHeaderWeather() {
		// A full first page is 20 news rows plus one footer, the load-more row.
		AppHost.waitFor(() -> rows() == 20 && list.getFooterViewsCount() == 1);
		for (int i = 0; i < 4; i++)
			assertEquals(new String[] { "北京", "上海", "云浮", "宿迁" }[i], label(i));
		// The first footer click adds 2 rows, making 22. The next click finds nothing more, so the
		// footer goes away and the count stays at 22.
		footer().performClick();
		AppHost.waitFor(() -> rows() == 22);
		footer().performClick();
		AppHost.waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(22, rows());
		// The refresh button is on the main activity, not in the tab, and it brings the list back
		// to 20 rows with a footer.
		main.findViewById(R.id.refresh).performClick();
		AppHost.waitFor(() -> rows() == 20 && list.getFooterViewsCount() == 1);

		// Picking the second label swaps both the list (6 news) and the city in the main screen's
		// left panel.
		city.findViewById(R.id.tv_city1).performClick();
		AppHost.waitFor(() -> rows() == 6 && "上海".equals(header(R.id.city)));
		// The docId is read from the first row's map before the click, so the started Intent can
		// be checked against what the list holds.
		String docId = (String) ((Map<?, ?>) list.getAdapter().getItem(0)).get("docId");
		list.performItemClick(null, 0, 0);
		Intent article = shadowOf(city).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(docId, article.getStringExtra("docId"));
		// The test expects channelId 2 on articles opened from this tab; 0 is the default for a
		// missing extra.
		assertEquals(2, article.getIntExtra("channelId", 0));
	}

	@Test
	public void cityDialogRefusesACityChosenTwiceAndSavingRefreshesWeatherAndCityNews() {
		// Waits for the fourth label and a full first page, so the click below lands on a loaded
		// tab.
		AppHost.waitFor(() -> "宿迁".equals(label(3)) && rows() == 20);
		city.findViewById(R.id.tv_city3).performClick();
		AppHost.waitFor(() -> "宿迁".equals(header(R.id.city)) && rows() == 3);

		AlertDialog dialog = openCityDialog();
		((Spinner) dialog.findViewById(R.id.province_1)).setSelection(0);   // 北京 again
		// 北京 is already the first city, so choosing it for the second slot must be refused with a
		// toast.
		save(dialog);
		assertEquals("设置失败，省份不能重复!", ShadowToast.getTextOfLatestToast());
		// With no key for the slot, the refused save wrote nothing to preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("province_1"));

		dialog = openCityDialog();
		((Spinner) dialog.findViewById(R.id.city_3)).setSelection(0);       // 江苏: 南京
		save(dialog);
		// The saved fourth city was the one on screen, so the label, the header and the list (2
		// rows) all change.
		AppHost.waitFor(() -> "南京".equals(label(3)) && "南京".equals(header(R.id.city)) && rows() == 2);
		// The stored index 0 is the Spinner position selected above.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("city__3", -1));
	}

	/**
	 * The dialog opens from the main screen's title view; the latest AlertDialog shown is taken as
	 * that dialog.
	 */
	private AlertDialog openCityDialog() {
		main.findViewById(R.id.text).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void save(AlertDialog dialog) {
		// The negative button carries the confirm action here, so clicking it saves. Idling the
		// main looper then runs whatever the click posted.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "确定"
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int rows() {
		// Counts news rows only: a footer, when present, is subtracted, and a list with no adapter
		// yet counts as 0.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private View footer() {
		// Builds the last adapter position fresh, with no convertView. This assumes the footer is
		// present; without one it returns the last news row.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private String label(int i) {
		// Indexes 0 to 3 pick the matching tv_city view; any other index throws
		// ArrayIndexOutOfBoundsException.
		return ((TextView) city.findViewById(new int[] { R.id.tv_city0, R.id.tv_city1, R.id.tv_city2, R.id.tv_city3 }[i]))
				.getText().toString();
	}

	private String header(int id) {
		// Searches only inside the main screen's left panel, and returns null while the view is
		// not there.
		TextView view = (TextView) main.findViewById(R.id.left).findViewById(id);
		return view == null ? null : view.getText().toString();
	}
}
