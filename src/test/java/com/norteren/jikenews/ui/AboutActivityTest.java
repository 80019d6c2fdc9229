/*
 * Launches the about screen under Robolectric and checks that two of its text views hold the
 * expected fragments. It then taps the back button and expects the activity to be finishing.
 */
package com.norteren.jikenews.ui;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.norteren.jikenews.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsTheTextAndBackCloses() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.tv1)).getText().toString().contains("v1.4"));
		assertTrue(((TextView) about.findViewById(R.id.tv_6)).getText().toString().contains("历史上的今天"));
		// The back button has to finish this activity itself.
		about.findViewById(R.id.about_back_btn).performClick();
		assertTrue(about.isFinishing());
	}
}
