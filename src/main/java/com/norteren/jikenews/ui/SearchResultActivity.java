/*
 * Shows search results for the query passed as the "q" intent extra. The first page is requested
 * in onCreate, and a footer button requests further pages. Each News item becomes a map keyed by
 * title, summary, time, site, url, iv_mark and sometimes image. All of these maps live in the
 * shared list that SearchAdapter binds to rows, painting the query red in text views. Tapping a
 * row records its url as read, swaps its mark icon and opens WebViewActivity with that url.
 */
package com.norteren.jikenews.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.SearchAsyncTast;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;
import com.norteren.ui.JikeActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SearchResultActivity extends JikeActivity {

	/**
	 * The search text, replaced in onCreate by the extra. It is sent with every request and
	 * matched again by setViewText for the highlight.
	 */
	private String q = "";
	
	/**
	 * Number of the last page requested, starting at 1. The first load sends it as is, and each
	 * footer tap sends the next number.
	 */
	private int        page  = 1;
	
	private ListView   listView = null;
	
	/**
	 * Rows shared by the first load, the footer loads, the click listener and SearchAdapter.
	 * Changes become visible only after adapter.notifyDataSetChanged().
	 */
	private LinkedList<Map<String, Object>> list = null;
	
	private SearchAdapter adapter = null;
	
	/**
	 * List的OnItemClickListener
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The upper bound keeps any position outside the data, such as the footer button's
			// position list.size(), from indexing list.
			if (position >= 0 && position < list.size()) {
				Map<String, Object> map = list.get(position);
				String url = (String) map.get("url");
				// Recording the url makes later pages build this result with the off mark.
				// Changing iv_mark in the map and notifying redraws this row's icon at once,
				// without a reload.
				Jike.addDocId(url);
				map.put("iv_mark", R.drawable.jike_news_list_mark_off);
				adapter.notifyDataSetChanged();
				Intent intent = new Intent(SearchResultActivity.this,WebViewActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		}
	};
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取搜索条件
		Bundle bundle=getIntent().getExtras();
		q = bundle.getString("q");
		setContentView(R.layout.layout_search_result);
		TextView tvTitle = (TextView) this.findViewById(R.id.text);
		tvTitle.setText("搜索:" + q);
		listView = (ListView)findViewById(R.id.index_gr_list);
		listView.setOnItemClickListener(onItemClickListener);
		
		Button button = new Button(this);
		button.setText("加载下20条");
		button.setBackgroundResource(R.drawable.next20_selector);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The page is advanced before the request and stepped back if the request fails,
				// so the next tap asks for the failed page again.
				int p = ++page;
				new SearchAsyncTast(SearchResultActivity.this, q, p, true) {
					protected void onPostExec(ApiResult<NewsPageResult> result) {
						if (result != null && result.isSuccess()) {
							NewsPageResult searchList = result.getResult();
							
							TextView tvTip = (TextView)findViewById(R.id.tip);
							// The tip is rewritten from each reply's recordCount, so the latest
							// page decides the total shown.
							tvTip.setText(Html.fromHtml("共搜索到<font color='#006dbd'>" + searchList.recordCount + "</font>条新闻"));
							
							News[] news = searchList.result;
							LinkedList<Map<String, Object>> _list = new LinkedList<Map<String,Object>>();
							for (News s : news) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("title", s.title);
								map.put("summary", s.summary);
								map.put("time", s.publishTime);
								map.put("site", "来源:" + s.site);
								// Only the first image's mini value is kept, and results without
								// images get no "image" key at all.
								if (s.images != null && s.images.length > 0) {
									map.put("image", s.images[0].mini);
								}
								map.put("url", s.url);
								if (Jike.isReadDoc(s.url)) {
									map.put("iv_mark", R.drawable.jike_news_list_mark_off);
								} else {
									map.put("iv_mark", R.drawable.jike_news_list_mark);
								}
								_list.add(map);
							}
							// Later pages are appended after the rows already shown, whereas the
							// first load clears the list before adding.
							list.addAll(_list);
							adapter.notifyDataSetChanged();
						} else {
							page--;
						}
					}
				}.execute();
			}
		});
		
		// 加下20条按钮应放在最底行
		listView.addFooterView(button);
		
		// The list and the adapter are created before any request starts, so both callbacks and
		// the click listener find them set.
		list = new LinkedList<Map<String, Object>>();
		// The two arrays pair up by index: "iv_mark" goes to R.id.iv_mark, "title" to R.id.title,
		// "summary" to R.id.summary, "time" to R.id.time and "site" to R.id.site.
		adapter = new SearchAdapter(
				this,
				list,
				R.layout.search_list_item,
				new String[]{"iv_mark", "title", "summary", "time", "site"},
				new int[]{R.id.iv_mark, R.id.title,R.id.summary, R.id.time, R.id.site});
		listView.setAdapter(adapter);
		
		new SearchAsyncTast(this, q, page, true) {
			
			protected void onPostExec(ApiResult<NewsPageResult> result) {
				if (result != null && result.isSuccess()) {
					NewsPageResult searchList = result.getResult();
					
					TextView tvTip = (TextView)findViewById(R.id.tip);
					tvTip.setText(Html.fromHtml("共搜索到<font color='#006dbd'>" + searchList.recordCount + "</font>条新闻"));
					
					News[] news = searchList.result;
					LinkedList<Map<String, Object>> _list = new LinkedList<Map<String,Object>>();
					for (News s : news) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("title", s.title);
						map.put("summary", s.summary);
						map.put("time", s.publishTime);
						map.put("site", "来源:" + s.site);
						if (s.images != null && s.images.length > 0) {
							map.put("image", s.images[0].mini);
						}
						map.put("url", s.url);
						if (Jike.isReadDoc(s.url)) {
							map.put("iv_mark", R.drawable.jike_news_list_mark_off);
						} else {
							map.put("iv_mark", R.drawable.jike_news_list_mark);
						}
						_list.add(map);
					}
					// Clearing first makes this reply replace whatever rows are present instead of
					// adding to them.
					list.clear();
					list.addAll(_list);
					adapter.notifyDataSetChanged();

				} else {
					// On failure the tip shows a count of 0, while list and page are left
					// unchanged.
					TextView tvTip = (TextView)findViewById(R.id.tip);
					tvTip.setText(Html.fromHtml("共搜索到<font color='#006dbd'>0</font>条新闻"));
				}
			}
			
			protected void onCancelled() {
				super.onCancelled();
			}
		}.execute();
	}

	/**
	 * Only the back button's id is handled, and it finishes the activity; any other id does
	 * nothing.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back: {
			finish();
			break;
		}
		}
	}
	
	/**
	 * Works like a SimpleAdapter: for each row it copies the values of the mFrom keys into the
	 * views whose ids sit at the same index in mTo. Text views also get the query highlighted.
	 */
	class SearchAdapter extends BaseAdapter {
		/*
		声明数据源
		*/
		private List<? extends Map<String, ?>> mData;
		/**
		 * The same layout is used for drop-down views as for normal rows.
		 */
		private int mDropDownResource;
		private int mResource;
		private String[] mFrom;
		private int[] mTo;
		private LayoutInflater mInflater;

		/*
		重写构造方法，我们需要数据源，因为我们需要加载一个list列表，item项是根据xml文件的内容来的
		传入我们的数据源，传入item项所展示内容的格式文件，传入Map里面要展示的内容Key，传入item项内容格式文件中要改变的ID
		我们之所以传入Map里面要展示的内容Key和xml里面要改变的ID相对应的数组，是为了后面我们自动的填入数据的时候可以更方便快捷
		*/
		public SearchAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		mData = data;
		mDropDownResource = resource;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
		return mData.size();
		}

		public Object getItem(int position) {
		return mData.get(position);
		}

		public long getItemId(int position) {
		return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return createViewFromResource(position, convertView, parent, mResource);
		}

		/**
		 * A new row is inflated only when no recycled view is given. Views reused by the list were
		 * created here, so bindView finds their cached holder.
		 */
		private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
			View v;
			if (convertView == null) {
				v = mInflater.inflate(resource, parent, false);
				final int[] to = mTo;
				final int count = to.length;
				final View[] holder = new View[count];
				for (int i = 0; i < count; i++) {
				holder[i] = v.findViewById(to[i]);
				}
				// mHolders is a WeakHashMap, so a row view the list drops is not kept alive by
				// this cache. Its holder array keeps the views found for each id in mTo, in the
				// same order.
				mHolders.put(v, holder);
			} else {
				v = convertView;
			}
			bindView(position, v);
			return v;
		}


		public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mDropDownResource);
		}

		/*
		读这个函数的时候可以和上面的构造函数一起读，上面的构造函数中，我们已经把
		Map里面要展示的内容Key-->from 和相对应的xml布局文件中要改变的资源ID-->to 关系确立了
		这个函数就是要填充数据了，填充数据的同时是这样实现的，我们用from得到里面的内容，to得到相应要填充的控件，就完成了数据绑定
		我们已经用holder把xml布局文件中的所有要改变的以后就保存起来了，我们需要要哪个的时候直接取出来就可以了。
		*/
		private final WeakHashMap<View, View[]> mHolders = new WeakHashMap<View, View[]>();
		/**
		 * For each index i, the view holder[i] receives the value under from[i], chosen by the
		 * view's type. For example, iv_mark holds an Integer drawable id and goes to
		 * setViewImage(ImageView, int), while a String title goes to setViewText. Rows whose map
		 * is null are left unbound.
		 */
		private void bindView(int position, View view) {
		final Map<?, ?> dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}

		final View[] holder = mHolders.get(view);
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;

		for (int i = 0; i < count; i++) {
				final View v = holder[i];
				if (v != null) {
					final Object data = dataSet.get(from[i]);
					// A null value becomes an empty string. The second check also covers a
					// toString() that returns null.
					String text = data == null ? "" : data.toString();
					if (text == null) {
						text = "";
					}
					//这就是个事件分发，我们需要什么类型的数据就用什么类型的方法在holder里面取出来
					if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked((Boolean) data);
						} else {
							throw new IllegalStateException(v.getClass().getName() +
							" should be bound to a Boolean, not a " + data.getClass());
						}
					} else if (v instanceof TextView) {
						setViewText((TextView) v, text);
					} else if (v instanceof ImageView) {
						// Integer values are taken as drawable resource ids; any other value is
						// passed on as text.
						if (data instanceof Integer) {
							setViewImage((ImageView) v, (Integer) data);
						} else {
							setViewImage((ImageView) v, text);
						}
					} else {
						throw new IllegalStateException(v.getClass().getName() + " is not a " +
						" view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}

		public void setViewImage(ImageView v, int value) {
			v.setImageResource(value);
		}

		/**
		 * Text that parses as an integer is used as a resource id, and anything else is loaded as
		 * a URI.
		 */
		public void setViewImage(ImageView v, String value) {
			try {
				v.setImageResource(Integer.parseInt(value));
			} catch (NumberFormatException nfe) {
				v.setImageURI(Uri.parse(value));
			}
		}

		public void setViewText(TextView v, String text) {
			if (text != null) {
				SpannableString ss = new SpannableString(text);
				// Case-insensitive match of the query; only the first occurrence is painted red.
				// With text "Android News" and q "news", matchStart is 8 and the span covers 8 to 12.
				int matchStart = text.toLowerCase().indexOf(q.toLowerCase());
				if(matchStart != -1) {
					ss.setSpan(new ForegroundColorSpan(Color.RED), matchStart, matchStart + q.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				v.setText(ss);
			}
		}
	}
}
