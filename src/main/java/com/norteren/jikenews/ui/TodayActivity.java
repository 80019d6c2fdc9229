/*
 * Shows today's news titles, adding 20 more each time a footer button is tapped. The first page
 * loads in onResume, guarded by the reload flag so it succeeds once. Later pages come from the
 * footer, which is removed when a page returns no results. Rows hold docId, title and iv_mark. A
 * tap records the docId as read, switches the row's mark and opens TodayContentActivity with that
 * docId.
 */
package com.norteren.jikenews.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.TodayAsyncTast;
import com.norteren.jikenews.model.TodayList;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.ui.JikeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TodayActivity extends JikeActivity {
	
	private Button button;
	
	private ListView listView;
	
	private ArrayList<Map<String, Object>>  list;
	
	private SimpleAdapter                  mAdapter;
	
	/**
	 * Last page number requested. The first load uses it, and each footer tap advances it.
	 */
	private int                             page = 1;
	
    /**
     * Stays true until a first-page request has started. A failed first load sets it back to true.
     */
    private boolean   reload = true;
	
	/**
	 * List的OnItemClickListener
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position >= 0) {
				Map<String, Object> map = list.get(position);
				String docId = (String) map.get("docId");
				// Recording the docId makes rows built later for it get the off mark. The in-place
				// map change shows the new icon on this row now.
				Jike.addDocId(docId);
				map.put("iv_mark", R.drawable.jike_news_list_mark_off);
				mAdapter.notifyDataSetChanged();
				Intent intent = new Intent(TodayActivity.this,TodayContentActivity.class);
				intent.putExtra("docId", docId);
				startActivity(intent);
			}
		}
	};
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_today);
        listView = (ListView)findViewById(R.id.list_view);
        listView.setOnItemClickListener(onItemClickListener);
        button = new Button(this);
        button.setText("加载下20条");
        button.setBackgroundResource(R.drawable.next20_selector);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The page advances before the request and is stepped back on failure.
				int p = ++page;
				new TodayAsyncTast(TodayActivity.this, p) {
					protected void onPostExec(
							ApiResult<TodayList> result) {
						if (result != null && result.isSuccess()) {
							TodayList todayList = result.getResult();
							LinkedList<Map<String, Object>> _list = new LinkedList<Map<String,Object>>();
							TodayList.Result[] res = todayList.results;
							// An empty or absent results array is taken as the end of the list.
							// The footer is removed and page keeps its advanced value.
							if(res == null || res.length == 0) {
								listView.removeFooterView(button);
							} else {
								for (TodayList.Result r:res) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("docId", r.docId);
									if (Jike.isReadDoc(r.docId)) {
										map.put("iv_mark", R.drawable.jike_news_list_mark_off);
									} else {
										map.put("iv_mark", R.drawable.jike_news_list_mark);
									}
									map.put("title", r.title);
									_list.add(map);
								}
								list.addAll(_list);
								mAdapter.notifyDataSetChanged();
							}
						} else {
							// Stepping back makes the next tap ask for the same page again.
							page--;
						}
					}
				}.execute();
			}
		});
        // The footer is added before setAdapter, so the button appears below the rows from the
        // start.
        listView.addFooterView(button);
        list = new ArrayList<Map<String,Object>>();
        mAdapter = new SimpleAdapter(
				this, 
				list, 
				R.layout.news_list_item, 
				new String[]{"iv_mark","title"},
				new int[]{R.id.iv_mark,R.id.title});
        listView.setAdapter(mAdapter);
    }
	
	protected void onResume() {
		super.onResume();
		
		if (reload) {
			// Uses the current page, which is 1 unless footer taps have already advanced it.
			new TodayAsyncTast(this, page, true) {
	
				protected void onPostExec(ApiResult<TodayList> result) {
					if (result != null && result.isSuccess()) {
						TodayList todayList = result.getResult();
						LinkedList<Map<String, Object>> _list = new LinkedList<Map<String,Object>>();
						TodayList.Result[] res = todayList.results;
						// The task gives an error result for a reply without the results array,
						// so it is set here.
						for (TodayList.Result r:res) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("docId", r.docId);
							if (Jike.isReadDoc(r.docId)) {
								map.put("iv_mark", R.drawable.jike_news_list_mark_off);
							} else {
								map.put("iv_mark", R.drawable.jike_news_list_mark);
							}
							map.put("title", r.title);
							_list.add(map);
						}
						// The first page is appended without clearing, which is correct only
						// because the reload flag lets this succeed only once.
						list.addAll(_list);
						mAdapter.notifyDataSetChanged();
					} else {
						reload = true;
					}
				}
			}.execute();
			
			// The flag is cleared right after starting the task, so a resume while it runs does not
			// start it again; a failed first load sets it back and is retried on the next resume.
			reload = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only the back button's id is handled, and it finishes the activity.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.btn_back: {
			finish();
			break;
		}
		}
	}
}
