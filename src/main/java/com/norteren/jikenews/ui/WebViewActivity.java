/*
 * Shows a web page in a JikeWeb view for a url passed in the intent, with a single menu item that
 * closes the screen. onCreate rejects a missing url, or one not starting with "http", before
 * building the view, and the menu label comes from the "menu" extra or a default.
 */
package com.norteren.jikenews.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.norteren.jikenews.webkit.JikeWeb;
import com.norteren.ui.JikeActivity;

public class WebViewActivity extends JikeActivity {
	
	private JikeWeb gosoWeb = null;
	private String menuString = "返回精彩推荐";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String url = bundle.getString("url");
		// The prefix test also accepts https; on rejection the screen finishes before any view is
		// set.
		if(url == null || !url.startsWith("http")) {
			Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		menuString = bundle.getString("menu");
		if(menuString == null) {
			menuString = "返回精彩推荐";
		}
		
		gosoWeb = new JikeWeb(this);
		setContentView(gosoWeb);
		gosoWeb.loadUrl(url);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		
		// The web view gets each key first; only keys it does not consume reach the default
		// handling.
		if(gosoWeb.onKeyDown(keyCode, event)) {
			flag = true;
		}
		else {
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// 注意：onPrepareOptionsMenu每次都会被调用
		menu.clear();
		menu.add(0, 0, 0, menuString);
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		int order = item.getOrder();
		switch(groupId) {
			case 0:
				switch(itemId) {
					case 0:
						switch(order) {
							case 0:
								// Only the single item added above, with group 0, id 0 and order
								// 0, closes the screen.
								this.finish();
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
        return super.onOptionsItemSelected(item);
	}
}
