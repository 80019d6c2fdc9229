package com.norteren.jikenews.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.norteren.jikenews.R;

/**
 * 设置: font size, reader background, how favorites are kept, the four cities and the four
 * hot-map provinces, all in the default shared preferences the readers use.
 */
public class SettingPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole screen comes from R.xml.setting; the preference framework saves each value
		// when it changes.
		addPreferencesFromResource(R.xml.setting);
	}
}
