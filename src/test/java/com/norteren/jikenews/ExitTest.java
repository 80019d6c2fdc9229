/*
 * Checks how the main screen exits. A back key press on MainTabActivity shows a confirmation
 * dialog, and its positive button ends the process. AppHost.exitStatus runs that click and returns
 * the exit status. The test then checks that the pid was killed, that the activity is finishing,
 * and that the device id and the saved-file count were written to the default shared preferences.
 */
package com.norteren.jikenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Before
	public void setUp() {
		AppHost.setUp();
		// Clears the recorded kills so that wasKilled below reports only a kill made during this
		// test.
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void backAsksThenOkSavesTheStateAndEndsTheProcess() {
		final MainTabActivity main = AppHost.launch();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", shadowOf(dialog).getTitle().toString());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		// The key must be absent before the click, which shows that the value read at the end was
		// written by the exit and not left over from setup.
		assertFalse(sp.contains("savedFileNames_size"));
		int status = AppHost.exitStatus(() -> {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertEquals(10, status);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(main.isFinishing());
		assertEquals(Jike.getDeviceId(main), sp.getString("uidi", null));
		assertEquals(Jike.savedFileNames.size(), sp.getInt("savedFileNames_size", -1));
	}
}
