/*
 * Checks that the four rows of MoreActivity's list open, in order, the settings, favourites,
 * feedback and about screens.
 */
package com.norteren.jikenews.ui.item;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.R;
import com.norteren.jikenews.ui.AboutActivity;
import com.norteren.jikenews.ui.FavoritesActivity;
import com.norteren.jikenews.ui.FeedbackActivity;
import com.norteren.jikenews.ui.SettingPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	@Before
	public void setUp() {
		AppHost.setUp();
	}

	@Test
	public void rowsOpenSettingsFavouritesFeedbackAndAbout() {
		MoreActivity more = AppHost.showTab(AppHost.launch(), MoreActivity.class);
		ListView list = (ListView) more.findViewById(R.id.gd_list);
		// The order matches the row positions 0 to 3.
		Class<?>[] screens = { SettingPreferenceActivity.class, FavoritesActivity.class, FeedbackActivity.class,
				AboutActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Each click passes a freshly built row view with its position and id. The started
			// Intent is taken in the same pass, so the next check sees only the next row's Intent.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			assertEquals(screens[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
