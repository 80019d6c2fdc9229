/*
 * Shows a paged news list for one city picked on the heat map. onCreate reads the city code, name
 * and heat from the launching intent, and show() fetches pages through CityNewsAsyncTask into the
 * shared list that backs the SimpleAdapter. The first load replaces the list's contents, and the
 * footer button appends the next page. The page counter is rolled back when a fetch fails. Tapping
 * a row marks its document as read and opens ContentActivity.
 */
package com.norteren.jikenews.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.CityNewsAsyncTask;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;
import com.norteren.ui.JikeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 热点图城市新闻
 * 
 */
public class HotCityNewsActivity extends JikeActivity {

	private Button button;
	private String code = null;
	private String name = null;
	private int hot = 0;
	private ListView listView = null;
	private List<Map<String, Object>> list = null;
	private SimpleAdapter adapter = null;
	/**
	 * Last page requested; starts at 1 and moves forward by one on each footer tap.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();

		// These keys match the extras put by HotOverlay.showResult.
		code = bundle.getString("code");
		name = bundle.getString("name");
		hot = bundle.getInt("hot");

		this.setContentView(R.layout.hot_map_list);	
		((TextView)findViewById(R.id.text)).setText(name+hot+"°C");	
		listView = (ListView) this.findViewById(R.id.index_hot_listview);
		listView.setOnItemClickListener(onItemClickListener);
		list = new ArrayList<Map<String, Object>>();
		// Only these four keys are bound to views, and iv_mark holds a drawable id; docId and
		// images ride along in each row map for the click handler.
		adapter = new SimpleAdapter(this, list, R.layout.citynews_list_item, new String[] { "iv_mark", "title", "time", "site" },
				new int[] { R.id.iv_mark, R.id.title, R.id.time, R.id.site });
		
		button = new Button(this);
		button.setText("加载下20条");
		button.setBackgroundResource(R.drawable.next20_selector);
		listView.addFooterView(button);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// page is incremented before the request; show steps it back if the load fails, so
				// the next tap asks for that page again.
				show(code,++page,false);
			}
		});
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// The initial load uses clear=true, so any earlier rows are dropped.
		show(code,page,true);
		

	}
	
	public void onClick(View view) {
		int id = view.getId();
		if (R.id.back_btn == id) {
			finish();
		}
	}

	/**
	 * All rows of a page are built in a temporary list first and then merged into list in one
	 * step, so the adapter is notified once per page.
	 */
	private void show(String code, int page,final boolean clear){
		new CityNewsAsyncTask(this, code, page,true) {
			@Override
			protected void onPostExec(ApiResult<NewsPageResult> result) {
				if (result != null && result.isSuccess()) {
					NewsPageResult newsPage = result.getResult();
					LinkedList<Map<String, Object>> _list = new LinkedList<Map<String, Object>>();
					News[] res = newsPage.result;
					for (News r : res) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("docId", r.docId);
						map.put("images", r.images);
						map.put("time", r.publishTime);
						map.put("site", "来源:"+r.site);
						// Documents already read get the "off" mark, so the list shows which ones
						// were opened.
						if (Jike.isReadDoc(r.docId)) {
							map.put("iv_mark", R.drawable.jike_news_list_mark_off);
						} else {
							map.put("iv_mark", R.drawable.jike_news_list_mark);
						}
						map.put("title", r.title);
						_list.add(map);
					}
					if(clear){
						HotCityNewsActivity.this.list.clear();
					}
					HotCityNewsActivity.this.list.addAll(_list);
					adapter.notifyDataSetChanged();
				} else {
					HotCityNewsActivity.this.page--;
				}
			}
		}.execute();	
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position >= 0) {
				Map<String, Object> map = HotCityNewsActivity.this.list
						.get(position);

				String docId = (String) map.get("docId");
				String site = (String) map.get("site");
				Image[] images = (Image[]) map.get("images");
				// The document is recorded as read and this row's mark is flipped at once, without
				// waiting for a reload.
				Jike.addDocId(docId);
				map.put("iv_mark", R.drawable.jike_news_list_mark_off);
				adapter.notifyDataSetChanged();
				Intent intent = new Intent(HotCityNewsActivity.this,
						ContentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelableArray("images", images);
				bundle.putString("docId", docId);
				// site still carries the prefix added in show, so the content screen receives the
				// labelled text.
				intent.putExtra("site", site);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
}
