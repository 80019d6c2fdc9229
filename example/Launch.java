/*
 * Starts the app under Robolectric the way a phone would, against the news-server replacement, and
 * prints what the main screen shows. AppHost.setUp must come first so the app's hosts point at the
 * server. The featured tab is started by hand, and the main looper then runs until the weather
 * panel and the list both have content. The header, city and temperature, and up to ten list rows
 * are printed after that.
 */
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.MainTabActivity;
import com.norteren.jikenews.R;
import com.norteren.jikenews.ui.item.FocusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: the app as a phone starts it, against the news-server replacement, printing
 * what the main screen shows. Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		AppHost.setUp();
		System.out.println("news server: " + AppHost.server.host());
		final MainTabActivity main = AppHost.launch();
		final FocusActivity focus = AppHost.showTab(main, FocusActivity.class);
		final ListView list = (ListView) focus.findViewById(R.id.focus_listview_jingxuan);
		final ViewGroup left = (ViewGroup) main.findViewById(R.id.left);
		// The list counts as loaded only when it holds more items than its header and footer
		// views; an adapter that held only the footer would pass a plain non-null check.
		AppHost.waitFor(() -> left.getChildCount() > 0 && list.getAdapter() != null
				&& list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		System.out.println("header: " + text(main.getWindow().getDecorView(), R.id.text));
		System.out.println("weather: " + text(left, R.id.city) + " " + text(left, R.id.temp));
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount() && i < 10; i++) {
			View row = adapter.getView(i, null, list);
			if (row.findViewById(R.id.title) != null)
				System.out.println("row: " + text(row, R.id.title) + "  (" + text(row, R.id.site) + " " + text(row, R.id.time) + ")");
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
