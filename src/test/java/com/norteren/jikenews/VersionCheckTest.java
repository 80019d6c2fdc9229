/*
 * Checks the version prompt that MainTabActivity shows once the version check is answered, for
 * three values of Jike.appVerNum. For the optional offer, the archive downloads but is refused
 * before install. The forced prompt ignores the back key and comes back after the refused archive.
 * The newest version sees no dialog. tearDown puts the static appVerNum back to 1.4 so it does not
 * carry into later tests.
 */
package com.norteren.jikenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.norteren.utils.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The server answers optional (1.4), forced (below 1.2) or none (1.5); its archive is not signed like the app. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
	/**
	 * Set by launch so that tests can read the activity's files and the intents it started.
	 */
	private MainTabActivity main;

	@Before
	public void setUp() {
		AppHost.setUp();
	}

	@After
	public void tearDown() {
		Jike.appVerNum = "1.4";
	}

	@Test
	public void optionalUpdateDownloadsButRefusesAnArchiveNotSignedLikeTheApp() {
		AlertDialog offer = launch("1.4");
		assertEquals("1.5版：新增离线阅读，优化图片加载速度", shadowOf(offer).getTitle().toString());
		assertEquals("以后再说", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(offer, DialogInterface.BUTTON_POSITIVE);
		AppHost.waitFor(() -> ShadowToast.showedToast("下载失败!"));
		assertTrue(ShadowToast.showedToast("正在下载,请稍后..."));
		// the archive came (an empty zip) and was refused by the package and signer check
		assertEquals(22, new FileHelper(main, "jikenews_update.apk").getFile().length());
		assertNull(shadowOf(main).getNextStartedActivity());   // the installer is not asked
	}

	@Test
	public void forcedUpdateHoldsEveryKeyAndAsksAgainAfterARefusedArchive() {
		AlertDialog forced = launch("1.1");
		assertEquals("退出", forced.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// A full back press, down then up, must leave the forced dialog showing.
		forced.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		forced.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(forced.isShowing());
		click(forced, DialogInterface.BUTTON_POSITIVE);   // "升级"
		// The wait ends when a newer dialog appears with the same title as the forced one, meaning
		// the prompt was shown again after the refusal.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != forced
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals(shadowOf(forced).getTitle()));
		assertTrue(ShadowToast.showedToast("下载失败!"));
		assertNull(shadowOf(main).getNextStartedActivity());
		// The second-to-last dialog shown is the download dialog, and it must be closed by the
		// time the prompt returns.
		Dialog download = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		assertEquals("下载", shadowOf((AlertDialog) download).getTitle().toString());
		assertFalse(download.isShowing());
	}

	@Test
	public void upToDateVersionAsksNothing() {
		assertNull(launch("1.5"));
	}

	/** Starts the app as that version; answers the dialog shown once the check is answered. */
	private AlertDialog launch(String version) {
		Jike.appVerNum = version;
		main = AppHost.launch();
		// The check runs in the background. Idling it makes the answer's dialog, if there is one,
		// the latest.
		AppHost.idleBackground();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
