/*
 * Covers the hot-map path. A dialog opened from the search tab saves four provinces to default
 * SharedPreferences. Saving opens HotMapActivity, whose province tabs centre the MapView, and taps
 * on its HotOverlay open a city's news or another activity carrying a region code. setUp launches
 * the app and touches the search tab's indicator before each test. One test follows the started
 * activity through zooming and tapping; the other checks a refused save. The helpers find the
 * overlay, read tab labels, and turn a city's coordinates into a screen tap.
 */
package com.norteren.jikenews.ui.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapbar.android.maps.GeoPoint;
import com.mapbar.android.maps.MapView;
import com.mapbar.android.maps.Overlay;
import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.MainTabActivity;
import com.norteren.jikenews.R;
import com.norteren.jikenews.model.Region;
import com.norteren.jikenews.ui.ContentActivity;
import com.norteren.jikenews.ui.HotCityNewsActivity;
import com.norteren.jikenews.ui.HotOverlay;
import com.norteren.utils.CityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HotMapActivityTest {
	private MainTabActivity main;
	private HotMapActivity map;
	private MapView mapView;

	@Before
	public void setUp() {
		AppHost.setUp();
		main = AppHost.launch();
		View tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("search")).getIndicatorAsView();
		((ViewGroup) tab).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void savedPicksOnTab2OpenTheMapWhoseTabsCentreItZoomReloadsTheVisibleBoxAndATappedCityOpensItsNews() {
		AlertDialog dialog = openDialog();
		((Spinner) dialog.findViewById(R.id.spinner_3)).setSelection(5);   // 河北
		save(dialog);
		// Spinner position 5 is stored as it is under custom_3.
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(main).getInt("custom_3", -1));
		map = AppHost.follow(main, HotMapActivity.class);
		mapView = (MapView) map.findViewById(R.id.main_map);
		// The test waits for a HotOverlay on the map before reading tabs or the centre.
		AppHost.waitFor(() -> overlay() != null);
		for (int i = 0; i < 4; i++)
			assertEquals(new String[] { "北京", "上海", "广东", "河北" }[i], tab(i));
		// Coordinates are in millionths of a degree, so this tab centres near 40.19 N, 116.41 E.
		assertCentre(40190000, 116410000);
		map.findViewById(R.id.city_name).performClick();
		map.findViewById(R.id.city_hot).performClick();
		// One click each on the name and heat toggles must leave both turned off in the overlay.
		assertFalse(overlay().isShowName() || overlay().isShowHot());

		AppHost.idleBackground();   // the province's heat is in
		// Zoom 7 is wider than the zoom 9 the tabs use, so the test waits for an overlay built for
		// the new view.
		mapView.getController().setZoom(7);
		AppHost.waitFor(() -> overlay() != null);
		tap("天津");   // not a city of 北京: the reload asked for the visible box
		// A tap on a place that is not a city must start an activity whose "code" extra is the
		// region's.
		assertEquals("120000", shadowOf(map).getNextStartedActivity().getStringExtra("code"));
		tap("北京");
		HotCityNewsActivity news = AppHost.follow(map, HotCityNewsActivity.class);
		assertEquals("北京100°C", ((TextView) news.findViewById(R.id.text)).getText().toString());
		ListView list = (ListView) news.findViewById(R.id.index_hot_listview);
		// 20 news rows plus the load-more footer.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 20 + 1);
		list.getAdapter().getView(20, null, list).performClick();   // "加载下20条"
		// The footer click adds 2 rows, so the count is 22 plus the footer.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 22 + 1);
		// Position 21 is the last news row, one of those just loaded.
		list.performItemClick(null, 21, 0);
		assertEquals(ContentActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());

		// The second tab must recentre on its province at zoom 9 and then get an overlay again.
		map.findViewById(R.id.custom_2).performClick();
		assertCentre(31150000, 121450000);
		AppHost.waitFor(() -> overlay() != null);
	}

	@Test
	public void hotMapDialogRefusesAProvinceTwiceAndStartsNothing() {
		AlertDialog dialog = openDialog();
		((Spinner) dialog.findViewById(R.id.spinner_1)).setSelection(0);   // 北京 twice
		save(dialog);
		assertEquals("设置失败，省份不能重复!", ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("custom_1"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private AlertDialog openDialog() {
		main.findViewById(R.id.text).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void save(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "确定"
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertCentre(int lat, int lng) {
		// Each tab centres at zoom 9. The centre is read by projecting the view's middle pixel,
		// with 3000 millionths of a degree (0.003°) allowed on each axis.
		assertEquals(9, mapView.getZoomLevel());
		GeoPoint centre = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
		assertEquals(lat, centre.getLatitudeE6(), 3000);
		assertEquals(lng, centre.getLongitudeE6(), 3000);
	}

	/** The user taps the city's place on the map, as drawn on the screen. */
	private void tap(String city) {
		// The map is drawn twice to an off-screen bitmap, so its overlays get a draw pass before
		// the touch is sent.
		Canvas screen = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
		mapView.draw(screen);
		mapView.draw(screen);
		Region r = CityHelper.getCityByName(city);
		// The int casts assume getLat and getLng already hold the integer units GeoPoint takes.
		Point p = mapView.getProjection().toPixels(new GeoPoint((int) r.getLat(), (int) r.getLng()), null);
		// A down and an up at the same pixel, 50 ms apart, form a tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	/**
	 * Returns the first HotOverlay among the map's overlays, or null while there is none.
	 */
	private HotOverlay overlay() {
		for (Overlay o : mapView.getOverlays())
			if (o instanceof HotOverlay)
				return (HotOverlay) o;
		return null;
	}

	private String tab(int i) {
		// tabId holds the four province tab views in order, indexed 0 to 3.
		return ((TextView) map.findViewById(HotMapActivity.tabId[i])).getText().toString();
	}
}
