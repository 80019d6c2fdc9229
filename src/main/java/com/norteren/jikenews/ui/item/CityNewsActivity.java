/*
 * Shows a paged news list for one of four user-chosen cities, with four tab views for switching
 * between them. initCities turns the province and city positions saved in shared preferences into
 * Region objects off the UI thread. show requests a page for the current city through
 * CityNewsAsyncTask and merges the reply into list, which backs the SimpleAdapter. The static
 * reset flag, set in onCreate and by the city dialog, makes the next onResume reload the cities
 * and the first page. An ACTION_REFRESH_CITIES broadcast does the same, but only while the
 * activity is resumed, because the receiver is registered only between onResume and onPause.
 */
package com.norteren.jikenews.ui.item;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.JikeConstant;
import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.CityNewsAsyncTask;
import com.norteren.jikenews.model.Region;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.jikenews.ui.ContentActivity;
import com.norteren.jikenews.ui.manager.ThreadMgr;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;
import com.norteren.ui.JikeActivity;
import com.norteren.utils.CityHelper;
import com.norteren.utils.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CityNewsActivity extends JikeActivity {
	
	/**
	 * Static so other screens can ask for a reload; only onResume reads and clears it.
	 */
	public static boolean reset = true;//是否重置数据
	public static final String ACTION_REFRESH_CITIES = "ACTION_REFRESH_CITIES";
	/**
	 * Tab view ids; a position in this array is the city slot, matching cities and the preference
	 * key arrays.
	 */
	private static final int[] ids = new int[] { R.id.tv_city0, R.id.tv_city1,
			R.id.tv_city2, R.id.tv_city3 };

	/**
	 * Set by refresh and cleared when a load finishes or a tab is clicked, so repeated refresh
	 * calls during a running load start only one request.
	 */
	private boolean isRefreshing;
	
	private int currentIndex = 0;//城市列表当前索引
	/**
	 * Page number sent with the request, starting at 1; refresh and tab changes reset it, and the
	 * footer button increments it.
	 */
	private int page = 1;//当前页面
	private ListView pullListView;
	private LinkedList<Map<String, Object>> list;
	private SimpleAdapter mAdapter;
	
	private Region[] cities = null;//城市列表
	
	private Button button;//底部点击加载下20条

	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			 String action=intent.getAction();
	            if (ACTION_REFRESH_CITIES.equals(action)){
	            	
	            	ThreadMgr.exec(new Runnable() {
						public void run() {
							// Regions load on a ThreadMgr thread; the labels and the request are
							// touched only back on the UI thread, after cities has been replaced.
							initCities();//初始化城市
							runOnUiThread(new Runnable() {
								public void run() {
									for (int i = 0; i < ids.length; i++) {
										((TextView) findViewById(ids[i]))
												.setText(cities[i].getAlilas());
									}
									int index = currentIndex;
									findViewById(ids[index]).setSelected(true);
									show(index, true, true);
								}
							});
						}
					});
	            	
	            }
		}
	};
	
	private android.widget.AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ListView positions count header views, so they are shifted to index list; a negative
			// result means a header was tapped.
			position = position - pullListView.getHeaderViewsCount();
			if (position >= 0) {
				Map<String, Object> map = list.get(position);
				String docId = (String) map.get("docId");//新闻id
				String site = (String) map.get("site");//数据来源
				Image[] images = (Image[]) map.get("images");//图片
				// Recording the docId as read and switching the row icon marks the item now, and
				// again whenever the list is rebuilt, since show checks Jike.isReadDoc.
				Jike.addDocId(docId);
				//改变标记状态
				map.put("iv_mark", R.drawable.jike_news_list_mark_off);
				mAdapter.notifyDataSetChanged();
				
				//转到新闻内容界面
				Intent intent = new Intent(CityNewsActivity.this, ContentActivity.class);
				//传递参数
				intent.putExtra("docId", docId);
				intent.putExtra("images", images);
				intent.putExtra("site", site);
				intent.putExtra("channelId", 2);//频道id
				
				//转到新闻内容详情界面
				startActivity(intent);
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//加载布局视图
		setContentView(R.layout.layout_city);
		//获取城市列表控件
		pullListView = (ListView) findViewById(R.id.index_gr_list);
		
		//隐藏城市列表
		hideListView();
		//给ListView设置点击事件
		pullListView.setOnItemClickListener(onItemClickListener);
		
		//初始化底部下20条控件
		button = new Button(this);
		button.setText("加载下20条");
		button.setBackgroundResource(R.drawable.next20_selector);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				page++;
				show(currentIndex, false, true);
			}
		});
		
		//初始化数据集合变量
		list = new LinkedList<Map<String, Object>>();

		reset = true;//设置重置状态
		
	}
	protected void onResume() {
		super.onResume();
		
		IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(ACTION_REFRESH_CITIES);
        registerReceiver(broadcastReceiver, intentFilter);//注册广播
        
		if (reset) {//如果设置了重置
			int index = currentIndex;
			findViewById(ids[index]).setSelected(true);
			ThreadMgr.exec(new Runnable() {
				public void run() {
					initCities();
					runOnUiThread(new Runnable() {
						public void run() {
							for (int i = 0; i < ids.length; i++) {
								((TextView) findViewById(ids[i]))
										.setText(cities[i].getAlilas());
							}
							show(index, true, true);
						}
					});
				}
			});
			// Cleared at once on the UI thread, before the background load finishes, so another
			// onResume in the meantime does not start a second load.
			reset = false;
		}
	}
	
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume; broadcasts sent while paused are missed, but
		// the city dialog also sets reset for the next resume.
		unregisterReceiver(broadcastReceiver);
	}
	/**
	 * 刷新数据
	 */
	public void refresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			page = 1;
			show(currentIndex, true, true);
		}
	}
	/**
	 * When this activity is hosted inside a parent activity, key presses go to that parent instead
	 * of being handled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Activity parent = getParent();
		return parent != null ? parent.onKeyDown(keyCode, event) : super
				.onKeyDown(keyCode, event);
	}
	public void onClick(View view) {
		isRefreshing = false;
		hideListView();
		int id = view.getId();
		
		// Maps the clicked tab view to its slot through ids.
		int index = Utils.indexOf(ids, id);
		// A new tab broadcasts ACTION_CHANGE_WEATHER with the slot, moves the selected state and
		// reloads from page 1; tapping the current tab only shows the list again after the hide
		// above.
		if (index != currentIndex) {
			Intent intent = new Intent("ACTION_CHANGE_WEATHER");
			intent.putExtra("index", index);
			sendBroadcast(intent); 
			findViewById(ids[currentIndex]).setSelected(false);
			findViewById(ids[index]).setSelected(true);
			currentIndex = index;
			page = 1;
			hideListView();
			show(index, true, true);
		} else {
			showListView();
		}
	}
	/**
	 * 
	 * @param index 城市索引
	 * @param clear 是否先清空已有数据
	 * @param show 传给加载任务的显示标志
	 */
	private void show(final int index, final boolean clear, final boolean show) {
		final String code = cities[index].getCode();//获取城市编码
		// The page is copied now because the footer button may change page before the reply
		// arrives; pageNum then decides whether the adapter is rebuilt.
		final int pageNum = this.page;//获取页号
		//向服务器请求数据
		new CityNewsAsyncTask(this, code, pageNum, show){
			protected void onPostExec(ApiResult<NewsPageResult> result) {
				isRefreshing = false;
				if (result != null && result.isSuccess()) {//如果网页内容获取成功
					if (clear) {
						list.clear();
					}
					NewsPageResult pageResult = result.getResult();//获取页面结果
					//创建数据集合对象
					LinkedList<Map<String, Object>> newItems = new LinkedList<Map<String, Object>>();
					News[] newsList = pageResult.result;
					// size is taken after any clear, so a cleared list skips the duplicate scan.
					int size = list.size();
					for (News news : newsList) {
						boolean hasSameData = false;
						//查询新闻，看是否有相同的docId
						for (int i = size - 1; i >= 0 && i >= size - 20; i--) {
							if (news.docId.equals(list.get(i).get("docId"))) {//如果数据集合中存在相同的docId
								hasSameData = true;
								break;
							}
						}
						if (!hasSameData) {
							//创建Map对象
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("docId", news.docId);//新闻id
							map.put("images", news.images);//图片
							map.put("time", news.publishTime);//发布时间
							map.put("site", "来源:" + news.site);//数据来源
							if (Jike.isReadDoc(news.docId)) {
								map.put("iv_mark", R.drawable.jike_news_list_mark_off);
							} else {
								map.put("iv_mark", R.drawable.jike_news_list_mark);
							}
							map.put("title", news.title);//标题
							
							newItems.add(map);
						}
					}
					list.addAll(newItems);
					// Page 1 builds a fresh adapter over the same list and adds the load-more
					// footer once, if the page had news; later pages drop the footer when they
					// come back empty.
					if (pageNum == 1) {
						//创建适配器对象
						mAdapter = new SimpleAdapter(CityNewsActivity.this, list,
								R.layout.citynews_list_item,
								new String[] { "iv_mark", "title", "time", "site" }, new int[] {
										R.id.iv_mark, R.id.title, R.id.time,
										R.id.site });
						if (newsList.length > 0 && pullListView.getFooterViewsCount() == 0) {
							//添加底部加载下20条
							pullListView.addFooterView(button);
						}
						pullListView.setAdapter(mAdapter);
					} else {
						if (newsList.length == 0) {
							removeFooterView();
						}
						//刷新数据列表
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}

					}
					mAdapter.notifyDataSetChanged();
					showListView();

				} else {
					// A null or failed result removes the footer so no further pages are offered,
					// and the existing list is left as it is.
					removeFooterView();
				}
				
				if (clear) {
					
				}
				
				//如果新闻数据集合为空
				if (list.size() <= 0) {
					sendBroadcast(new Intent("ACTION_NET_UNGELIVABLE"));//网络不可到达
				}
			}
		}.execute();
	}
	/**
	 * ListView wraps its adapter in HeaderViewListAdapter while header or footer views exist, so
	 * these checks skip removal when no footer was added.
	 */
	private void removeFooterView() {//删除底部
		if (pullListView.getFooterViewsCount() > 0
				&& pullListView.getAdapter() != null
				&& pullListView.getAdapter() instanceof HeaderViewListAdapter) {
			//删除底部下20条控件
			pullListView.removeFooterView(button);
		}
		//刷新数据
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 初始化城市列表
	 */
	public void initCities() {
		//获取城市列表
		Region[] regions = CityHelper.getRegions(this);
		//获取SharedPreferences对象
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		int size = ids.length;
		Region[] newCities = new Region[size];
		int[] ps = new int[size];
		int[] cs = new int[size];
		for (int i = 0; i < size; i++) {
			// -1 marks a slot with no saved value.
			ps[i] = sp.getInt(JikeConstant.P_KEYS[i], -1);
			cs[i] = sp.getInt(JikeConstant.C_KEYS[i], -1);
			// If any slot lacks a value, all four slots get fixed default cities (the same index
			// pairs the city dialog uses) and the loop stops, overwriting slots already read from
			// preferences.
			if (ps[i] == -1 || cs[i] == -1) {
				//如果不存在
				newCities[0] = regions[0].getChildren()[0];
				newCities[1] = regions[8].getChildren()[0];
				newCities[2] = regions[18].getChildren()[20];
				newCities[3] = regions[9].getChildren()[12];
				break;
			} else {
				//设置城市列表
				newCities[i] = regions[ps[i]].getChildren()[cs[i]];
			}
		
		}
		
		//设置城市列表
		this.cities = newCities;
	}
	
	/**
	 * 隐藏城市列表
	 */
	private void hideListView() {
		if (pullListView != null) {
			// INVISIBLE keeps the list's space in the layout while it reloads.
			pullListView.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * 显示城市列表
	 */
	private void showListView() {
		if (pullListView != null) {
			pullListView.setVisibility(View.VISIBLE);
		}
	}
}
