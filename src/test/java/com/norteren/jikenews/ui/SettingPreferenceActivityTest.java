/*
 * Drives SettingPreferenceActivity by tapping its preference rows and the dialogs they open, then
 * checks the effects elsewhere. List choices for text size, background and favourite mode shape
 * how ContentActivity shows and saves an article. The city and hot-map spinner dialogs write
 * province, city and custom indices to the default SharedPreferences only when no choice repeats.
 * The helpers save and choose open a row's dialog, act on it, and call frames() between steps so
 * that the views and listeners settle as they would between a user's taps.
 */
package com.norteren.jikenews.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.model.Favorite;
import com.norteren.jikenews.ui.item.CityNewsActivity;
import com.norteren.jikenews.ui.item.HotMapActivity;
import com.norteren.jikenews.ui.view.JikeDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingPreferenceActivityTest {

	@Before
	public void setUp() {
		AppHost.setUp();
		Jike.favorites.clear();
		Jike.writeFavorites(RuntimeEnvironment.getApplication());
	}

	@Test
	public void choicesChangeArticleTextSizeBackgroundAndWhatAFavouriteKeeps() {
		SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
		choose(settings, 0, 2); // 字体大小: 大
		choose(settings, 1, 0); // 阅读背景: 黑色
		choose(settings, 2, 1); // 收藏方式: 阅读时重新获取

		ContentActivity article = ContentActivityTest.open(0, "jk201211081007", null, false);
		TextView text = (TextView) article.findViewById(R.id.content_text);
		AppHost.waitFor(() -> text.length() > 0);
		// 22 sp is the big size, the same value ContentActivityTest sees after choosing it on the
		// article toolbar.
		assertEquals(22f, text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		assertEquals(0xff000000, ((ColorDrawable) article.findViewById(R.id.content_global).getBackground()).getColor());
		article.findViewById(R.id.content_toolbar_sc).performClick();
		Favorite favorite = Jike.favorites.get("jk201211081007");
		// With the refetch choice, the stored favourite has needNet 0, and opening it shows a
		// JikeDialog while the text is fetched again.
		assertEquals(0, favorite.needNet);

		// The cast selects the Parcelable overload of putExtra, which matches the
		// getParcelableExtra read used for this extra.
		Intent intent = new Intent().putExtra("favorite", (Parcelable) favorite);
		ContentActivity opened = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
		assertTrue(ShadowDialog.getLatestDialog() instanceof JikeDialog); // fetching again
		TextView openedText = (TextView) opened.findViewById(R.id.content_text);
		AppHost.waitFor(() -> openedText.length() > 0);
		assertEquals(text.getText().toString(), openedText.getText().toString());
		// The site comes from the stored favourite, because this intent carries only the favorite
		// extra.
		assertEquals("2012-11-08 06:10:00          新闻快讯", ContentActivityTest.text(opened, R.id.time_site));
	}

	@Test
	public void cityAndHotMapDialogsRefuseARepeatSaveFourDistinctChoicesAndTheCityDialogReopensWithThem() {
		SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class).setup().get();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings);
		// Clearing both flags first lets the test tell whether a save set them.
		CityNewsActivity.reset = HotMapActivity.reset = false; // both screens have loaded their choices
		save(settings, 3, R.id.province_1, 0, R.id.city_1, 0); // the second city is the first one again
		save(settings, 4, R.id.spinner_1, 0); // the second province is the first one again
		// Each refused save shows one toast, hence the count of two. Neither preference key nor
		// either reset flag may have changed.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("设置失败，省份不能重复!", ShadowToast.getTextOfLatestToast());
		assertFalse(sp.contains("province_1") || sp.contains("custom_1") || CityNewsActivity.reset || HotMapActivity.reset);

		// Setting the last spinner of each dialog to 5 makes all four choices distinct, so both
		// saves succeed without adding a toast.
		save(settings, 3, R.id.province_3, 5);
		save(settings, 4, R.id.spinner_3, 5);
		assertEquals(2, ShadowToast.shownToastCount());
		// Cities are stored as province_N and city__N pairs, with a double underscore, and hot-map
		// choices as custom_N. The untouched slots keep the values the dialogs opened with.
		assertArrayEquals(new int[] { 0, 0, 8, 0, 18, 20, 5, 0 }, new int[] { sp.getInt("province_0", -1),
				sp.getInt("city__0", -1), sp.getInt("province_1", -1), sp.getInt("city__1", -1), sp.getInt("province_2", -1),
				sp.getInt("city__2", -1), sp.getInt("province_3", -1), sp.getInt("city__3", -1) });
		assertArrayEquals(new int[] { 0, 1, 2, 5 }, new int[] { sp.getInt("custom_0", -1), sp.getInt("custom_1", -1),
				sp.getInt("custom_2", -1), sp.getInt("custom_3", -1) });
		assertTrue(CityNewsActivity.reset && HotMapActivity.reset);
		// Saving also leaves ACTION_REFRESH_WEATHER as the first broadcast recorded.
		assertEquals("ACTION_REFRESH_WEATHER", shadowOf(settings.getApplication()).getBroadcastIntents().get(0).getAction());

		// The city dialog is opened and left with back, then opened again, to check that it
		// reloads the saved cities. 确定 with no changes keeps city__2 at 20.
		settings.getListView().performItemClick(null, 3, 3);
		frames();
		((DialogPreference) settings.getPreferenceScreen().getPreference(3)).getDialog().onBackPressed();
		save(settings, 3); // reopened after back, it shows the saved cities, which 确定 keeps
		assertEquals(20, sp.getInt("city__2", -1));
	}

	/** Opens the dialog of settings row {@code row}, picks the given spinner positions and taps 确定. */
	private static void save(SettingPreferenceActivity settings, int row, int... spinnerAndPosition) {
		// Position and id both equal the row index, and the dialog is then read from the
		// DialogPreference that the click made show.
		settings.getListView().performItemClick(null, row, row);
		AlertDialog dialog = (AlertDialog) ((DialogPreference) settings.getPreferenceScreen().getPreference(row)).getDialog();
		frames();
		// Arguments come in pairs of a spinner id and a position. frames() after each pick lets
		// the selection listener run before the next pick.
		for (int i = 0; i < spinnerAndPosition.length; i += 2) {
			((Spinner) dialog.findViewById(spinnerAndPosition[i])).setSelection(spinnerAndPosition[i + 1]);
			frames();
		}
		// In these dialogs the 确定 label sits on the negative button.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确定
		frames();
	}

	/** Taps settings row {@code row} and then item {@code item} of its list dialog. */
	private static void choose(SettingPreferenceActivity settings, int row, int item) {
		settings.getListView().performItemClick(null, row, row);
		// The list dialog belongs to the preference, so the latest alert dialog that Robolectric
		// recorded is the way to reach it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		frames();
		dialog.getListView().performItemClick(null, item, item);
		frames();
		// Picking a list item must close the dialog by itself.
		assertFalse(dialog.isShowing());
	}

	/** Lets the main looper draw frames, as the screen does between a user's taps. */
	private static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
