/*
 * Launch screen: shows the splash layout, installs the crash handler and runs Utils.preStart. It
 * then starts the main tabs and finishes, so Back does not return here.
 */
package com.norteren.jikenews;

import android.content.Intent;
import android.os.Bundle;

import com.norteren.ui.JikeActivity;
import com.norteren.utils.CrashReportHandler;
import com.norteren.utils.Utils;

/**
 * 启动页
 */
public class SplashActivity extends JikeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		CrashReportHandler.setDefaultCrashHandler();
		Utils.preStart(this);
		startActivity(new Intent(this, MainTabActivity.class));
		finish();
	}
}
