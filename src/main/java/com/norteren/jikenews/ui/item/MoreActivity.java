/*
 * Lists four entries (settings, favourites, feedback and about) and opens the matching activity
 * when one is tapped. createMore builds a list of maps and binds each map's icon and text to the
 * row layout with a SimpleAdapter. Key events go to the parent activity when there is one.
 */
package com.norteren.jikenews.ui.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.norteren.jikenews.R;
import com.norteren.jikenews.ui.AboutActivity;
import com.norteren.jikenews.ui.FavoritesActivity;
import com.norteren.jikenews.ui.FeedbackActivity;
import com.norteren.jikenews.ui.SettingPreferenceActivity;
import com.norteren.ui.JikeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多界面
 */
public class MoreActivity extends JikeActivity {
	private List<Map<String, Object>> list;
	private ListView listView;
	private SimpleAdapter simpleAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_gd);
		createMore();
	}
	private AdapterView.OnItemClickListener moreOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The positions match the order in which createMore adds the items, so adding,
			// removing or reordering items means changing both places.
			switch (position) {
			case 0:
				startActivity(new Intent(MoreActivity.this, SettingPreferenceActivity.class));
				break;
			case 1:
				startActivity(new Intent(MoreActivity.this, FavoritesActivity.class));
				break;
			case 2:
				startActivity(new Intent(MoreActivity.this, FeedbackActivity.class));
				break;
			case 3:
				startActivity(new Intent(MoreActivity.this, AboutActivity.class));
				break;
			}
		}
	};
	private void createMore() {
		listView = (ListView) findViewById(R.id.gd_list);
		listView.setOnItemClickListener(moreOnItemClickListener);
		// Each row is a map keyed by gd_icon, a drawable resource id, and gd_text, the text loaded
		// from string resources.
		list = new ArrayList<Map<String, Object>>();
		// 设置
		Map<String, Object> settingItem = new HashMap<String, Object>();
		settingItem.put("gd_icon", R.drawable.shezhi_selector);
		settingItem.put("gd_text", getText(R.string.more_setting));
		list.add(settingItem);
		// 收藏
		Map<String, Object> favoritesItem = new HashMap<String, Object>();
		favoritesItem.put("gd_icon", R.drawable.shoucang_icon_selector);
		favoritesItem.put("gd_text", getText(R.string.more_fav));
		list.add(favoritesItem);
		// 用户反馈
		Map<String, Object> feedbackItem = new HashMap<String, Object>();
		feedbackItem.put("gd_icon", R.drawable.yhfk_selector);
		feedbackItem.put("gd_text", getText(R.string.more_feedback));
		list.add(feedbackItem);
        // 关于
        Map<String, Object> aboutItem = new HashMap<String, Object>();
        aboutItem.put("gd_icon", R.drawable.guanyu_icon_selector);
        aboutItem.put("gd_text", getText(R.string.more_about));
        list.add(aboutItem);
		// The two key names are bound in order to the gd_icon and gd_text views in each row.
		simpleAdapter = new SimpleAdapter(this, list, R.layout.index_gd_item, new String[] { "gd_icon", "gd_text" },
				new int[] { R.id.gd_icon, R.id.gd_text });
		listView.setAdapter(simpleAdapter);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Inside a parent activity, key events go to the parent instead of being handled here.
		Activity activity = getParent();
		if (activity != null) {
			return activity.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
