package com.norteren.jikenews.ui.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.TimeAsyncTast;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.jikenews.ui.ContentActivity;
import com.norteren.jikenews.ui.view.TimeControler;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;
import com.norteren.ui.JikeActivity;
import com.norteren.utils.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 实时新闻: the news of one hour and one channel. The channel tabs pick the channel and the hour
 * slider picks the hour; letting go of the slider loads page 1 of that hour.
 */
public class RealtimeActivity extends JikeActivity {

	/**
	 * The order must match the channel index passed to TimeAsyncTast, 0 to 12.
	 */
	private static final int[] ids = { R.id.tv_jingxuan, R.id.tv_guonei, R.id.tv_guoji,
			R.id.tv_yule, R.id.tv_caijing, R.id.tv_hulianwang, R.id.tv_fangchan, R.id.tv_qiche,
			R.id.tv_keji, R.id.tv_jiaoyu, R.id.tv_junshi, R.id.tv_tiyu, R.id.tv_shehui };

	/**
	 * Blocks repeated refresh() calls until a result arrives. Tab clicks and the slider clear it.
	 */
	private boolean isRefreshing;
	/**
	 * True only until the first onResume has started a load.
	 */
	private boolean reload = true;
	private int currentIndex = 0;// 当前频道索引
	private int page = 1;// 当前页数
	private ListView pullListView;
	private LinkedList<Map<String, Object>> list;
	private SimpleAdapter mAdapter;
	private TimeControler timeControler;// 时间轴
	private Button button;// 底部点击加载下20条

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions count header views first; a header click gives a negative index and is
			// ignored.
			position = position - pullListView.getHeaderViewsCount();
			if (position >= 0) {
				Map<String, Object> map = list.get(position);
				String docId = (String) map.get("docId");
				String site = (String) map.get("site");
				Image[] images = (Image[]) map.get("images");
				// Recorded as read before the article opens, so the row already shows the read
				// mark on return.
				Jike.addDocId(docId);
				map.put("iv_mark", R.drawable.jike_news_list_mark_off);// 设置为阅读状态
				mAdapter.notifyDataSetChanged();

				Intent intent = new Intent(RealtimeActivity.this, ContentActivity.class);
				intent.putExtra("docId", docId);
				intent.putExtra("images", images);
				intent.putExtra("site", site);
				intent.putExtra("channelId", 1);// 实时
				startActivity(intent);
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_realtime);
		pullListView = (ListView) findViewById(R.id.index_gr_list);
		// Hidden until a load leaves rows to show.
		hideListView();
		pullListView.setOnItemClickListener(onItemClickListener);

		timeControler = (TimeControler) findViewById(R.id.time_controler);
		timeControler.setOnChangeListener(new TimeControler.OnChangeListener() {

			public void start(TimeControler timeControler) {
			}

			public void stop(TimeControler timeControler) {
				// The hour is read from the slider when the request is made, so page 1 of the
				// hour the user let go on is loaded.
				isRefreshing = false;
				page = 1;
				show(true);
			}

			public void change(TimeControler timeControler) {
			}
		});

		// The footer button loads the next page; it is added only when page 1 has rows.
		button = new Button(this);
		button.setText("加载下20条");
		button.setBackgroundResource(R.drawable.next20_selector);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				page++;
				show(false);
			}
		});

		list = new LinkedList<Map<String, Object>>();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads only on the first resume, so returning from an article keeps the list.
		if (reload) {
			// The tab of the current channel, channel 0 on the first show.
			findViewById(ids[currentIndex]).setSelected(true);
			timeControler.resetSecondaryProgress();
			show(true);
			reload = false;
		}
	}

	/**
	 * 刷新数据: page 1 of the current hour and channel; ignored while a refresh is in flight.
	 */
	public void refresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			page = 1;
			timeControler.resetSecondaryProgress();
			show(true);
		}
	}

	/**
	 * Inside a tab host the parent handles keys, such as back, for the whole screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Activity parent = getParent();
		return parent != null ? parent.onKeyDown(keyCode, event) : super
				.onKeyDown(keyCode, event);
	}

	/**
	 * Channel tab click handler; a tab's position in ids is its channel index.
	 */
	public void onClick(View view) {
		isRefreshing = false;
		hideListView();
		int index = Utils.indexOf(ids, view.getId());
		if (index != currentIndex) {
			findViewById(ids[currentIndex]).setSelected(false);
			findViewById(ids[index]).setSelected(true);
			currentIndex = index;
			// A channel switch always starts over at page 1.
			page = 1;
			// No rows of the old channel are shown while the new one loads.
			list.clear();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			show(true);
		} else {
			// Clicking the current tab only shows again the list hidden above.
			showListView();
		}
	}

	/**
	 * @param clear 是否先清空已有数据
	 */
	private void show(final boolean clear) {
		// page is copied because the button may increment it before the request returns.
		final int pageNum = page;
		// A clearing load drops the footer first; page 1 adds it back if the page has rows.
		if (clear) {
			removeFooterView();
		}
		new TimeAsyncTast(this, currentIndex, timeControler.getProgress(), pageNum, true) {
			protected void onPostExec(ApiResult<NewsPageResult> result) {
				// Cleared on every result, failed or not, so a refresh can be asked for again.
				isRefreshing = false;
				if (result != null && result.isSuccess()) {
					if (clear) {
						// On a refresh the old rows go only once the new page has arrived, so a
						// failed load keeps them.
						list.clear();
					}
					News[] newsList = result.getResult().result;
					LinkedList<Map<String, Object>> newItems = new LinkedList<Map<String, Object>>();
					// size is taken before adding, so only rows from earlier pages are compared.
					// With 45 rows, indexes 44 down to 25 are checked. Repeats within one page all
					// stay.
					int size = list.size();
					for (News news : newsList) {
						boolean hasSameData = false;
						// 看看最后20条是否有相同的
						for (int i = size - 1; i >= 0 && i >= size - 20; i--) {
							if (news.docId.equals(list.get(i).get("docId"))) {
								hasSameData = true;
								break;
							}
						}
						if (!hasSameData) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("docId", news.docId);
							map.put("images", news.images);
							map.put("time", news.publishTime);
							// Kept with its label prefix, as the row shows it and as the article
							// screen receives it.
							map.put("site", "来源:" + news.site);
							if (Jike.isReadDoc(news.docId)) {
								map.put("iv_mark", R.drawable.jike_news_list_mark_off);
							} else {
								map.put("iv_mark", R.drawable.jike_news_list_mark);
							}
							map.put("title", news.title);
							newItems.add(map);
						}
					}
					list.addAll(newItems);
					// Page 1 builds the adapter and adds the footer once; an empty later page
					// means there is nothing more, so the footer goes.
					if (pageNum == 1) {
						// The adapter holds list itself, so later pages need only
						// notifyDataSetChanged.
						mAdapter = new SimpleAdapter(RealtimeActivity.this, list,
								R.layout.realtime_list_item,
								new String[] { "iv_mark", "title", "time", "site" }, new int[] {
										R.id.iv_mark, R.id.title, R.id.time, R.id.site });
						if (newsList.length > 0 && pullListView.getFooterViewsCount() == 0) {
							pullListView.addFooterView(button);
						}
						// The footer is added before setAdapter, which older Android versions
						// require.
						pullListView.setAdapter(mAdapter);
					} else {
						if (newsList.length == 0) {
							removeFooterView();
						}
						mAdapter.notifyDataSetChanged();
					}
				} else {
					removeFooterView();
				}
				// An empty list after any load, failed ones included, sends the broadcast instead
				// of showing the list.
				if (list.size() <= 0) {
					sendBroadcast(new Intent("ACTION_NET_UNGELIVABLE"));// 网络不可到达
				} else {
					showListView();
				}
			}
		}.execute();
	}

	private void removeFooterView() {
		// removeFooterView works only when the list wraps its adapter in HeaderViewListAdapter, as
		// it does once header or footer views exist.
		if (pullListView.getFooterViewsCount() > 0
				&& pullListView.getAdapter() instanceof HeaderViewListAdapter) {
			pullListView.removeFooterView(button);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void hideListView() {
		pullListView.setVisibility(View.INVISIBLE);
	}

	private void showListView() {
		pullListView.setVisibility(View.VISIBLE);
	}
}
