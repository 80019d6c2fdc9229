/*
 * Runs a news search screen where two lists take turns in one place: a hot keyword list filled by
 * TaskGetHotKey and a result list filled page by page by SearchAsyncTast. The type field records
 * which list is showing, and the shared item click listener reads it to decide whether a tap opens
 * an article or searches for a keyword. Most lists, adapters and header and footer views are built
 * in a runnable posted to the search bar after layout, so later handlers depend on it having run.
 * search() loads page 1 and installs a fresh SearchAdapter, the load-more footer appends later
 * pages to the same backing list, and each row's text highlights the query.
 */
package com.norteren.jikenews.ui.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.SearchAsyncTast;
import com.norteren.jikenews.asynctask.impl.TaskGetHotKey;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.jikenews.ui.WebViewActivity;
import com.norteren.jikenews.ui.view.CustomListView;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;
import com.norteren.ui.JikeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SearchActivity extends JikeActivity {
	
	
	/**
	 * Values of type: TYPE_KEY while the hot keyword list is shown and TYPE_RESULT while results
	 * are shown. onItemClickListener reads it to pick which list a tap belongs to.
	 */
	private final int TYPE_KEY = 0;
	private final int TYPE_RESULT = 1;
	
	private View mSearchBar;
	private ImageView mBtnClear;
	private ImageView mBtnSearch;
	private EditText mEditText;
	
	private View mHeaderKey;
	private CustomListView mListViewKey;
	private AdapterSearchKey mAdapterSearchKey;
	/**
	 * Backing data for AdapterSearchKey. Each TaskGetHotKey callback refills it in place, so the
	 * adapter's count and rows follow it.
	 */
	private ArrayList<String> mListHotKey;
	
	private View mHeaderResult;
	private TextView mTextViewTip;
	private Button mButtonMore;
	private CustomListView mListViewResult;
	
	private int type;
	/**
	 * Current query, set from the edit text before each search. The load-more task and
	 * SearchAdapter.setViewText also read it, so the highlight follows whatever q holds when a row
	 * is bound.
	 */
	private String q = "";
	/**
	 * 1-based number of the last requested result page; search() resets it to 1.
	 */
	private int page = 1;
	
	/**
	 * Rows for the result list, one map per News item keyed by title, summary, time, site, image,
	 * url and iv_mark. It stays the same object, and SearchAdapter keeps a reference to it, so
	 * clear and addAll show up after notifyDataSetChanged.
	 */
	private LinkedList<Map<String, Object>> list = null;

	/**
	 * Measured height of the search bar, set once in the posted runnable after layout.
	 */
	private int mSearchBarHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search);

		mListViewResult = (CustomListView)findViewById(R.id.search_listview_result); 
		mListViewResult.setOnItemClickListener(onItemClickListener);
		mListViewResult.setOnTouchListener(mOnTouchListener);
		mListViewResult.setOnScrollDetected(mOnScrollDetected);

		
		mListViewKey = (CustomListView)findViewById(R.id.search_listview_key);
		mListViewKey.setOnItemClickListener(onItemClickListener);
		mListViewKey.setOnScrollDetected(mOnScrollDetected);
		
		initialHeaderAndFooterView();
	}

	CustomListView.OnScrollDetected mOnScrollDetected = new CustomListView.OnScrollDetected() {

		@Override
		public void onScroll(int top) {
		}
		
	};
	
	private void initialHeaderAndFooterView() {

		
		mSearchBar = findViewById(R.id.searchbar);
		mEditText = (EditText) mSearchBar.findViewById(R.id.search_edit);
		mEditText.addTextChangedListener(mTextWatcher);
		
		mBtnClear = (ImageView) mSearchBar.findViewById(R.id.search_btn_clear);
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mEditText.getText().toString().length()>0){
					// Clearing the text fires mTextWatcher with an empty string, which switches
					// back to the hot keyword list.
					mEditText.setText("");
					mEditText.setSelection(0);
				}
			}
			
		});
		
		mBtnSearch = (ImageView) mSearchBar.findViewById(R.id.search_btn_search);
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				q = mEditText.getText().toString();
				// An empty query only shows a toast; no request is sent and the current list stays
				// as it is.
				if(TextUtils.isEmpty(q)){
					Toast.makeText(SearchActivity.this, getText(R.string.app_not_null), Toast.LENGTH_SHORT).show();
				}else{
					search();
				}
			}
			
		});
		
		// Posting defers this until the search bar has been laid out, so getHeight returns its
		// measured size rather than 0. The key adapter, the hot key list, the rows list, the tip
		// header and the load-more button are all created here and stay null until then. The text
		// watcher, search() and the click listener rely on this having run.
		mSearchBar.post(new Runnable() {
			
			@Override
			public void run() {
				mSearchBarHeight = mSearchBar.getHeight();

				mListHotKey = new ArrayList<String>();
				mAdapterSearchKey = new AdapterSearchKey();
				mListViewKey.setAdapter(mAdapterSearchKey);
				type = TYPE_KEY;

				// A null result leaves the hot keyword list empty; the text watcher fetches again
				// when the input is later cleared.
				new TaskGetHotKey(SearchActivity.this.getApplicationContext(), new TaskGetHotKey.OnPostCallBack() {
					
					@Override
					public void onPost(ArrayList<String> result) {
						if( result != null ){
							mListHotKey.clear();
							mListHotKey.addAll(result);
							mListViewKey.setVisibility(View.VISIBLE);
							mAdapterSearchKey.notifyDataSetChanged();
						}

					}
				}).execute("");

				
				// Created once and reused by every search; search() clears it rather than
				// replacing it.
				list = new LinkedList<Map<String, Object>>();
				
				View headerTip = View.inflate(SearchActivity.this, R.layout.header_tip, null);
				mTextViewTip = (TextView) headerTip.findViewById(R.id.search_tip);
				
				// This header counts in getHeaderViewsCount, which is why click positions on the
				// result list are shifted by it.
				mListViewResult.addHeaderView(headerTip);
				
				// The button is not attached here; search() adds it as a footer only after a full
				// first page.
				mButtonMore = new Button(SearchActivity.this);
				mButtonMore.setText("加载下20条");
				mButtonMore.setBackgroundResource(R.drawable.next20_selector);
				mButtonMore.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The page is raised before the request is sent, and lowered again if the
						// request fails, so a second tap after a failure asks for the same page.
						page += 1;
						// A reply that comes after a newer search has shown its first page (and
						// its own adapter) belongs to the older query and is dropped.
						final SearchAdapter adapter = mAdapterResult;
						 
						// Requests the next page of the same query q.
						new SearchAsyncTast(SearchActivity.this, q, page, true){

							@Override
							protected void onPostExec(
									ApiResult<NewsPageResult> result) {
								if(adapter != mAdapterResult){
									return;
								}
								if(result!=null && result.isSuccess()){
									NewsPageResult searchList = result.getResult();
									mTextViewTip.setText(Html.fromHtml("共搜索到<font color='#006dbd'>"+searchList.recordCount+"</font>条新闻"));
									
									News[] results = searchList.result;
									LinkedList<Map<String, Object>> _list = new LinkedList<Map<String, Object>>();
									// Each News becomes one row map in the same shape search()
									// builds, so rows from every page bind alike.
									for (News r : results) {
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("title", r.title);
										map.put("summary", r.summary);
										map.put("time", r.publishTime);
										map.put("site", "来源:" + r.site);

										if (null!=r.images && r.images.length > 0) {
											map.put("image", r.images[0].mini);
										}

										map.put("url", r.url);
										
										if(Jike.isReadDoc(r.url)){
											map.put("iv_mark", R.drawable.jike_news_list_mark_off);
										}else{
											map.put("iv_mark", R.drawable.jike_news_list_mark);
										}
										
										_list.add(map);

									}
									
									// New rows are appended after those already shown, so list
									// grows across pages of one query.
									list.addAll(_list);
									// A page with fewer than 20 results is taken as the last one
									// and the footer is removed. For example, page 3 returning 7
									// items removes it, while 20 items keep it for page 4.
									if (results.length < 20
											&& mListViewResult.getFooterViewsCount() > 0
											&& mListViewResult.getAdapter() != null
											&& !(mListViewResult.getAdapter() instanceof SimpleAdapter)) {
										mListViewResult.removeFooterView(mButtonMore);
									}
									mAdapterResult.notifyDataSetChanged();
									

								}else{
									// Undoes the earlier increment; a failed request for page 3
									// leaves page at 2.
									page--;
								}
							}

						}.execute();

					}
					
				});

			}
		});
	}

	

	/**
	 * Matches the clicked view by id: btn_back finishes the activity, and any other id does
	 * nothing.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getParent is non-null when this activity is embedded in another; key presses then go to
		// that parent instead of being handled here.
		Activity activity = getParent();
		return activity != null ? activity.onKeyDown(keyCode, event) : super
				.onKeyDown(keyCode, event);
	}

	/**
	 * Starts a new query from page 1. It switches to the result list, hides the count tip until
	 * the reply arrives, and empties the rows left from the previous query.
	 */
	private void search() {
		mListViewKey.setVisibility(View.GONE);
		mListViewResult.setVisibility(View.VISIBLE);
		mTextViewTip.setVisibility(View.GONE);
		type = TYPE_RESULT;
		
		// This drops a "load more" footer left over from an earlier search, so a new query starts
		// with none. It is added again below only when the first page is full (20 results).
		if (mListViewResult.getFooterViewsCount() > 0
				&& mListViewResult.getAdapter() != null
				&& !(mListViewResult.getAdapter() instanceof SimpleAdapter)) {
			mListViewResult.removeFooterView(mButtonMore);
		}
		
		// Clearing list and notifying the old adapter blanks the visible rows while the request
		// runs. Before the first successful search mAdapterResult is still null, so there is
		// nothing to notify.
		list.clear();
		
		if (mAdapterResult != null)
			mAdapterResult.notifyDataSetChanged();

		page = 1;
		new SearchAsyncTast(this, q, page, true) {

			@Override
			protected void onPostExec(ApiResult<NewsPageResult> result) {
				// The tip is shown on both success and failure; a failure reports a count of 0.
				mTextViewTip.setVisibility(View.VISIBLE);
				if (result != null && result.isSuccess()) {
					NewsPageResult searchList = result.getResult();
					mTextViewTip.setText(Html.fromHtml("共搜索到<font color='#006dbd'>"+searchList.recordCount+"</font>条新闻"));
					News[] results = searchList.result;
					LinkedList<Map<String, Object>> _list = new LinkedList<Map<String, Object>>();
					for (News r : results) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("title", r.title);
						map.put("summary", r.summary);
						map.put("time", r.publishTime);
						map.put("site", "来源:" + r.site);

						if (null!=r.images && r.images.length > 0) {
							map.put("image", r.images[0].mini);
						}

						map.put("url", r.url);
						
						if(Jike.isReadDoc(r.url)){
							map.put("iv_mark", R.drawable.jike_news_list_mark_off);
						}else{
							map.put("iv_mark", R.drawable.jike_news_list_mark);
						}
						
						_list.add(map);

					}

					list.clear();
					list.addAll(_list);

					// A new adapter is made for every successful first page. Its identity lets
					// load-more replies from an older query be recognised and dropped.
					mAdapterResult = new SearchAdapter(
							SearchActivity.this,
							list,
							R.layout.search_list_item,
							new String[] { "iv_mark","title", "summary", "time", "site" },
							new int[] { R.id.iv_mark,R.id.title, R.id.summary, R.id.time,
									R.id.site });
				
					// The footer is added before setAdapter because older Android versions only
					// accept footers then. It appears only when the first page holds at least 20
					// results: 20 results add it, 12 do not.
					if (mListViewResult.getFooterViewsCount() == 0 && results.length >= 20) {
						mListViewResult.addFooterView(mButtonMore);
					}

					mListViewResult.setAdapter(mAdapterResult);
				}else{
					mTextViewTip.setText(Html.fromHtml("共搜索到<font color='#006dbd'>0</font>条新闻"));
				}

				
				type = TYPE_RESULT;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				mListViewResult.setVisibility(View.GONE);
				mListViewKey.setVisibility(View.VISIBLE);
				type = TYPE_KEY;
			}
		}.execute();

	}
	
	/**
	 * Both lists share this listener, and type, not the parent argument, decides which list's data
	 * the position is read from.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (mListViewResult.getAdapter() != null && type == TYPE_RESULT) {

				// Positions count header rows first, so the row index is position minus the header
				// count. With one header, position 3 reads list index 2, and taps on the header or
				// footer fall outside the range and are ignored.
				if (position >= mListViewResult.getHeaderViewsCount()
						&& position < list.size()
								+ mListViewResult.getHeaderViewsCount()) {

					Map<String, Object> map = list.get(position-mListViewResult.getHeaderViewsCount());
					String url = (String) map.get("url");
					
					// The url is recorded and the row's mark is switched to the off drawable at
					// once, matching what rows get when Jike.isReadDoc is true. WebViewActivity is
					// then opened for the url.
					Jike.addDocId(url);
					
					map.put("iv_mark", R.drawable.jike_news_list_mark_off);
					mAdapterResult.notifyDataSetChanged();

					Intent intent = new Intent(SearchActivity.this, WebViewActivity.class);
					intent.putExtra("url", url);
					SearchActivity.this.startActivity(intent);

				}
			} else if (mListViewKey.getAdapter() != null && type == TYPE_KEY) {
				if (position >= mListViewKey.getHeaderViewsCount()
						&& position < mListHotKey.size()
								+ mListViewKey.getHeaderViewsCount()) {
					// Puts the keyword in the edit text with the cursor at its end, then searches
					// for it. Setting the text also fires mTextWatcher, which does nothing for
					// non-empty text.
					mEditText.setText(mListHotKey.get(position
							- mListViewKey.getHeaderViewsCount()));
					mEditText.setSelection(mListHotKey.get(position
							- mListViewKey.getHeaderViewsCount()).length());
											
					q = mEditText.getText().toString();
					search();
				}
			}
		}

	};
	
	/**
	 * On ACTION_DOWN over either list it calls hideSoftBoard. Returning false leaves the event to
	 * the view, so scrolling and clicks still work.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				if(v==mListViewKey||v==mListViewResult){
					hideSoftBoard();
				}else if(v==mEditText){
					type = TYPE_KEY;
				}
			}
			return false;
		}
		
	};
	
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Cleared input: go back to the hot key list
			if(s.toString().length()==0){
				mListViewResult.setVisibility(View.GONE);
				mListViewKey.setVisibility(View.VISIBLE);
				type = TYPE_KEY;
				
				// Hot keywords are fetched again only when the earlier fetch left none; otherwise
				// the existing list is shown as it is.
				if(mListHotKey.size()==0){
					new TaskGetHotKey(SearchActivity.this.getApplicationContext(), new TaskGetHotKey.OnPostCallBack() {
						
						@Override
						public void onPost(ArrayList<String> result) {
							if( result != null ){
								mListHotKey.clear();
								mListHotKey.addAll(result);
								mListViewKey.setVisibility(View.VISIBLE);
								mAdapterSearchKey.notifyDataSetChanged();
							}

						}
					}).execute("");
				}
			}
		}
		
	};
	
	/**
	 * Shows mListHotKey with one keyword per row, inflating a new row on every getView call
	 * instead of reusing convertView.
	 */
	class AdapterSearchKey extends BaseAdapter{

		@Override
		public int getCount() {
			return mListHotKey.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = View.inflate(getApplicationContext(), R.layout.item_listview_searchkey, null);

			TextView tv = (TextView) view.findViewById(R.id.item_searchkey_textview);
			tv.setText(mListHotKey.get(position));
			return view;
		}

	}
	
	/**
	 * Binds each map in mData to the views listed in mTo, reading the value stored under the key
	 * in mFrom at the same index, and colours the query match in every text field.
	 */
	class SearchAdapter extends BaseAdapter {
	    private List<? extends Map<String, ?>> mData;
	    private int mResource;
	    private int mDropDownResource;
	    private int[] mTo;
	    private String[] mFrom;
	    private LayoutInflater mInflater;

	    public SearchAdapter(Context context, List<? extends Map<String, ?>> data,
	            int resource, String[] from, int[] to) {
	        mData = data;
	        mDropDownResource = resource;
	        mResource = resource;
	        mFrom = from;
	        mTo = to;
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    /**
	     * @see android.widget.Adapter#getCount()
	     */
	    public int getCount() {
	        return mData.size();
	    }

	    /**
	     * @see android.widget.Adapter#getItem(int)
	     */
	    public Object getItem(int position) {
	        return mData.get(position);
	    }

	    /**
	     * @see android.widget.Adapter#getItemId(int)
	     */
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * @see android.widget.Adapter#getView(int, View, ViewGroup)
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        return createViewFromResource(position, convertView, parent, mResource);
	    }

	    private View createViewFromResource(int position, View convertView, ViewGroup parent,
	            int resource) {
	        View v;
	        if (convertView == null) {
	            // A new row caches its target child views in mTo order in mHolders; a child id
	            // that is not found leaves a null, which bindView skips.
	            v = mInflater.inflate(resource, parent, false);

	            final int[] to = mTo;
	            final int count = to.length;
	            final View[] holder = new View[count];

	            for (int i = 0; i < count; i++) {
	                holder[i] = v.findViewById(to[i]);
	            }

	            mHolders.put(v, holder);

	        } else {
	            // Reused rows were created by this adapter, so their holder is already in
	            // mHolders.
	            v = convertView;
	        }

	        bindView(position, v);

	        return v;
	    }

	    /**
	     * @see android.widget.Adapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
	     */
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        return createViewFromResource(position, convertView, parent, mDropDownResource);
	    }

	    /**
	     * Weak keys let a cache entry go once its row view is no longer referenced elsewhere.
	     */
	    private final WeakHashMap<View,View[]> mHolders = new WeakHashMap<View, View[]>();
	    
	    private void bindView(int position, View view) {
	        final Map dataSet = mData.get(position);
	        // A null row map leaves a reused row showing its old values.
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
	                String text = data == null ? "" : data.toString();
	                if (text == null) text = "";

	                if (v instanceof Checkable) {
	                    if (data instanceof Boolean) {
	                        ((Checkable) v).setChecked((Boolean) data);
	                    } else {
	                        throw new IllegalStateException(v.getClass().getName() +
	                                " should be bound to a Boolean, not a " +
	                                String.valueOf(data.getClass()));
	                    }
	                } else if (v instanceof TextView) {
	                    // Note: keep the instanceof TextView check at the bottom of these
	                    // ifs since a lot of views are TextViews (e.g. CheckBoxes).
	                    setViewText((TextView) v, text);
	                } else if (v instanceof ImageView) {
	                    // iv_mark values are drawable ids stored as Integer, so they take the
	                    // resource-id path.
	                    if (data instanceof Integer) {
	                        setViewImage((ImageView) v, (Integer) data);
	                    } else {
	                        setViewImage((ImageView) v, text);
	                    }
	                } else {
	                    throw new IllegalStateException(v.getClass().getName() +
	                            " is not a " +
	                            " view that can be bounds by this SimpleAdapter");
	                }
	            }
	        }
	    }

	    /**
	     * Sets the image of an ImageView from an image resource id.
	     *
	     * @param v ImageView to receive an image
	     * @param value the value retrieved from the data set
	     */
	    public void setViewImage(ImageView v, int value) {
		        v.setImageResource(value);
	    }

	    /**
	     * Sets the image of an ImageView. The value is treated as an image
	     * resource id first; if it is not a number it is used as an image Uri.
	     *
	     * @param v ImageView to receive an image
	     * @param value the value retrieved from the data set
	     */
	    public void setViewImage(ImageView v, String value) {
	        try {
	            // A numeric string is used directly as a resource id; any other string is parsed
	            // as a Uri.
	            v.setImageResource(Integer.parseInt(value));
	        } catch (NumberFormatException nfe) {
	            v.setImageURI(Uri.parse(value));
	        }
	    }

	    /**
	     * Sets the text of a TextView, highlighting the first occurrence of the
	     * search query.
	     *
	     * @param v TextView to receive text
	     * @param text the text to be set for the TextView
	     */
	    public void setViewText(TextView v, String text) {
	    	
	    	if(null!=text){
	    		SpannableString ss = new SpannableString(text);
	    		// The match is found on lower-cased copies, so case is ignored. For the text
	    		// "Android News" and q "news", matchStart is 8 and the red span covers 8 to 12.
	    		int matchStart = text.toLowerCase().indexOf(q.toLowerCase());
	    		if(matchStart!=-1){
	    			ss.setSpan(new ForegroundColorSpan(Color.RED), matchStart, matchStart+q.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		}
	    		
	    		v.setText(ss);
	    	}
	    }
	}
	
	
	
	/**
	 * Null until the first successful search; each later successful first page replaces it.
	 */
	private SearchAdapter mAdapterResult = null;
	
}
