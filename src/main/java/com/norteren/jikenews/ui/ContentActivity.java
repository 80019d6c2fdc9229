/*
 * Shows one news article with its title, time and source line, body text and an optional picture
 * strip. onCreate reads the launch extras and applies the reader background and font size saved in
 * the default SharedPreferences. The first onResume then fills the text in one of three ways: from
 * a passed Favorite, from the extras (the "isBigPic" case), or by loading through
 * ContentAsyncTast. When images exist, a paging strip with up to five dots and arrows is shown,
 * and showViewPager/hideViewPager open and close a full-screen pager, pausing and restarting the
 * strip around it. onClick handles the toolbar, including the favorite toggle, which is written
 * through Jike.favorites and Jike.writeFavorites.
 */
package com.norteren.jikenews.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.MainTabActivity;
import com.norteren.jikenews.R;
import com.norteren.jikenews.adapter.AdapterViewPagerContentBig;
import com.norteren.jikenews.adapter.AdapterViewPagerContentMini;
import com.norteren.jikenews.adapter.PicAdapter;
import com.norteren.jikenews.asynctask.impl.ContentAsyncTast;
import com.norteren.jikenews.model.Favorite;
import com.norteren.jikenews.model.NewsContent;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.jikenews.ui.view.CustomViewPager;
import com.norteren.mobile.common.news.Image;
import com.norteren.ui.JikeActivity;
import com.norteren.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentActivity extends JikeActivity
{
	private TextView textView;
	private TextView titleView;
	private TextView timeView;
	private TextView mTvTitle;
	/**
	 * True until the end of the first onResume, so the extras or network load in the non-favorite
	 * path runs once per activity instance, not on every resume.
	 */
	private boolean reload = true;
	/**
	 * Article currently on screen; null until one of the onResume paths fills it, and read when
	 * saving a favorite or opening the original page.
	 */
	private NewsContent nc;
	private Button scBtn;
	/**
	 * Taken from the "favorite" extra; while non-null, every onResume rebuilds the article from it
	 * instead of from the other extras.
	 */
	private Favorite favorite = null;
	/**
	 * Recomputed from Jike.favorites at the end of each onResume and flipped by the favorite
	 * button; it picks add or remove on the next click.
	 */
	private boolean isFavorite = false;
	private String docId;
	private LinearLayout bgLinearLayout, fontLinearLayout;
	/**
	 * Parsed from R.array.fontsizevalue; the toolbar uses index 0 for small, 1 for normal and 2
	 * for big.
	 */
	private int[] textSizes;
	private int textSizeIndex = 0;
	private RelativeLayout global;
	private String site;
	/**
	 * Set when launched with the "widget" extra; leaving through back or the return button then
	 * starts MainTabActivity before finishing.
	 */
	private boolean widget = false;
	private int channelId;
	private PicAdapter picAdapter;
	private List<Map<String, Object>> list;
	private CustomViewPager imageSwitcher = null;
	private LinearLayout pointContainer = null;
	private ImageView left, right;
	/**
	 * Dot indicators under the strip; the array has one slot per image, but at most SIZE of them
	 * are created and shown.
	 */
	private ImageView[] imgs = null;
	private final int SIZE = 5;
	/**
	 * Last selected strip page, used to reset the previous dot's image when a new page is
	 * selected.
	 */
	private int index = 0;
	private Image images[];
	
	/**
	 * Full-screen picture viewer; these three are looked up or built lazily in showViewPager.
	 */
	private View mViewPagerParent;
	private ViewPager mViewPager;
	private AdapterViewPagerContentBig mAdapterViewPagerContent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content);
		
		mTvTitle = (TextView) findViewById(R.id.content_tv_title);
		// Default title; it is kept when channelId is not 0, 1 or 2.
		mTvTitle.setText("焦点");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		widget = bundle.getBoolean("widget", false);
		if (widget)
		{
			Utils.preStart(this);
		}
		docId = bundle.getString("docId");
		channelId = bundle.getInt("channelId");
		if ( channelId == 0 ) {
			mTvTitle.setText( "焦点" );
		} else if ( channelId == 1 ) {
			mTvTitle.setText( "实时" );
		} else if ( channelId == 2 ) {
			mTvTitle.setText( "城市" );
		}
		site = bundle.getString("site");
		favorite = bundle.getParcelable("favorite");
		// The Parcelable[] from the bundle cannot be cast to Image[] as a whole, so each element
		// is cast into a new array.
		Parcelable[] parcelables = bundle.getParcelableArray("images");
		if ( parcelables != null && parcelables.length > 0 ) {
			images = new Image[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				images[i] = (Image) parcelables[i];
			}
		}
		global = (RelativeLayout)findViewById(R.id.content_global);
		fontLinearLayout = (LinearLayout) findViewById(R.id.reader_font_toolbar);
		bgLinearLayout = (LinearLayout) findViewById(R.id.reader_bg_toolbar);
		// Loads Jike.favorites here so the containsKey check in onResume sees the stored
		// favorites.
		Jike.readFavorites(ContentActivity.this);
		scBtn = (Button) findViewById(R.id.content_toolbar_sc);
		titleView = (TextView) findViewById(R.id.content_title);
		timeView = (TextView) findViewById(R.id.time_site);
		textView = (TextView) findViewById(R.id.content_text);
		String[] fontSizeValues = getResources().getStringArray(R.array.fontsizevalue);
		textSizes = new int[fontSizeValues.length];
		for (int i = 0; i < fontSizeValues.length; i++)
		{
			// Integer.parseInt throws NumberFormatException if an entry in the font size array is
			// not a plain integer.
			textSizes[i] = Integer.parseInt(fontSizeValues[i]);
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Holds the pixel value written by saveFontSize, not an index, so it is mapped back to an
		// index by lookup below.
		String savedFontSize = sp.getString("font_size", "");
		String readerBg = sp.getString("reader_bg", "2");
		
		//设置新闻内容的背景
		if ("1".equals(readerBg)) {
			titleView.setTextColor(0xffa9a9a9);
			textView.setTextColor(0xffa9a9a9);
			global.setBackgroundColor(0xff000000);
		} else if ("2".equals(readerBg)) {
			titleView.setTextColor(0xff000000);
			textView.setTextColor(0xff000000);
			global.setBackgroundDrawable(getResources().getDrawable(R.drawable.reader_bg));
		} else {
			titleView.setTextColor(0xff000000);
			textView.setTextColor(0xff000000);
			global.setBackgroundDrawable(getResources().getDrawable(R.drawable.reader_bg1));
		}
		
		// Example: if the saved string matches the third array entry, the index is 2 and the big
		// button is highlighted. An empty or unknown value falls outside the range and is reset to
		// 1, the normal size.
		textSizeIndex = Utils.indexOf(fontSizeValues, savedFontSize);
		if (textSizeIndex < 0 || textSizeIndex >= fontSizeValues.length)
		{
			textSizeIndex = 1;
		}
		textView.setTextSize(textSizes[textSizeIndex]);
		// Highlights the one toolbar button that matches the applied size, using the same mapping
		// as the font clicks in onClick.
		switch (textSizeIndex)
		{
			case 0:
				findViewById(R.id.content_toolbar_font_big).setBackgroundResource(R.drawable.font_big);
				findViewById(R.id.content_toolbar_font_normal).setBackgroundResource(R.drawable.font_normal);
				findViewById(R.id.content_toolbar_font_small).setBackgroundResource(R.drawable.font_small_selected);
				break;
			case 1:
				findViewById(R.id.content_toolbar_font_big).setBackgroundResource(R.drawable.font_big);
				findViewById(R.id.content_toolbar_font_normal).setBackgroundResource(R.drawable.font_normal_selected);
				findViewById(R.id.content_toolbar_font_small).setBackgroundResource(R.drawable.font_small);
				break;
			case 2:
				findViewById(R.id.content_toolbar_font_big).setBackgroundResource(R.drawable.font_big_selected);
				findViewById(R.id.content_toolbar_font_normal).setBackgroundResource(R.drawable.font_normal);
				findViewById(R.id.content_toolbar_font_small).setBackgroundResource(R.drawable.font_small);
				break;
		}
		((ScrollView) findViewById(R.id.scroll_view)).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (bgLinearLayout.getVisibility() == View.VISIBLE)
				{
					startViewAnimation(bgLinearLayout, View.INVISIBLE, true);
				}
				if (fontLinearLayout.getVisibility() == View.VISIBLE)
				{
					startViewAnimation(fontLinearLayout, View.INVISIBLE, true);
				}
				return false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only restarts strip playback if it is not already running; imageSwitcher stays null
		// until onResume finds images.
		if ( imageSwitcher != null && !imageSwitcher.isPlaying() ) {
			imageSwitcher.onStart();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if ( imageSwitcher != null ) {
			imageSwitcher.onStop();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts the strip on every resume after the first; on the first resume it is still null
		// here and is started further down.
		if ( imageSwitcher != null ) {
			imageSwitcher.onStart();
		}
		
		// A favorite opened from the favorites list overrides docId, channelId, images and site taken
		// from the launch extras.
		if (favorite != null)
		{
			nc = new NewsContent();
			nc.docId = docId = favorite.docId;
			channelId = favorite.channelId;
			images = favorite.images;
			site = favorite.site;
			// A value of 1 means the favorite's stored text is shown directly with no network
			// call; otherwise the article is fetched again by docId and channelId.
			if ( favorite.needNet == 1 ) {
				nc.title = favorite.title;
				nc.content = favorite.content;
				nc.url = favorite.url;
				nc.publishTime = favorite.publishTime;
				nc.site = favorite.site;
				textView.setText(nc.content);
				titleView.setText(nc.title);
				timeView.setText(nc.publishTime + "          " + nc.site);
			} else {

				// The time line uses the site field taken from the favorite, not the fetched
				// nc.site; a failed load shows a network-check toast.
				new ContentAsyncTast(this, channelId, docId, true) {
					@Override
					protected void onPostExec(ApiResult<NewsContent> result) {
						if (result.isSuccess()) {
							nc = result.getResult();
							textView.setText(nc.content);
							titleView.setText(nc.title);
							timeView.setText(nc.publishTime + "          " + site );
						} else {
							Toast.makeText(ContentActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
				
			}
		} else if ( reload ) {
			Intent _intent = getIntent();
			// A big-picture launch passes the full article in the extras, so no request is made
			// and the time line gets a source label before the site.
			if ( _intent.getBooleanExtra("isBigPic", false) ) {
				nc = new NewsContent();
				nc.docId = docId = _intent.getStringExtra( "docId" );
				nc.title = _intent.getStringExtra( "title" );
				nc.content = _intent.getStringExtra( "content" );
				nc.url = _intent.getStringExtra( "url" );
				nc.publishTime = _intent.getStringExtra( "publishTime" );
				nc.site = _intent.getStringExtra( "site" );
				textView.setText(nc.content);
				titleView.setText(nc.title);
				timeView.setText(nc.publishTime + "          来源:" + nc.site);
			} else {
				// On failure this path shows nothing and nc stays null, so a later favorite click
				// saves a favorite with empty fields.
				new ContentAsyncTast(this, channelId, docId, true) {
					@Override
					protected void onPostExec(ApiResult<NewsContent> result) {
						if (result.isSuccess()) {
							nc = result.getResult();
							textView.setText(nc.content);
							titleView.setText(nc.title);
							timeView.setText(nc.publishTime + "          " + site ); 
						}
					}
				}.execute();
			}
		}
		// Cleared so that returning from another screen does not reload; the favorite branch above
		// ignores this flag and runs on every resume.
		reload = false;
		
		View pic = findViewById(R.id.pic_gallery);
		// The strip is shown only when the first image has a non-empty mini URL; otherwise the
		// whole gallery view is hidden.
		if ( images != null && images.length > 0 && images[0] != null && !TextUtils.isEmpty(images[0].mini) ) {
			// If the text has not arrived yet (for example, the async load is still running), the
			// first image's title fills the empty title.
			if ( TextUtils.isEmpty(titleView.getText()) ) {
				titleView.setText(images[0].title);
			}
			pic.setVisibility(View.VISIBLE);
			left = (ImageView) pic.findViewById(R.id.left1);
			right = (ImageView) pic.findViewById(R.id.right1);
			pointContainer = (LinearLayout) pic.findViewById(R.id.pic_point);

			if ( images.length == 1 )
			{
				pointContainer.setVisibility(View.INVISIBLE);
			}

			if ( images != null ) {
				// onResume can run many times, so old dots are removed before new ones are added.
				pointContainer.removeAllViews();
				imgs = new ImageView[images.length];
				// Capped at SIZE: with 8 images, 5 dots are created and imgs[5] to imgs[7] stay
				// null.
				for (int i = 0; i < images.length && i < SIZE; i++)
				{
					imgs[i] = new ImageView(this);
					imgs[i].setBackgroundResource(R.drawable.point_ye);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.leftMargin = 4;
					lp.rightMargin = 4;
					pointContainer.addView(imgs[i], lp);
				}
				imgs[0].setBackgroundResource(R.drawable.point_red);
			}

			// The first page has nothing to its left; the right arrow is hidden as well when there
			// is a single image.
			left.setVisibility(View.INVISIBLE);

			if ( images != null && images.length == 1 )
			{
				right.setVisibility(View.INVISIBLE);
			}

			imageSwitcher = (CustomViewPager) pic.findViewById(R.id.switcher);
			imageSwitcher.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					try {
						if (imageSwitcher.getAdapter() == null
								|| imageSwitcher.getAdapter().getCount() <= 1) {
							left.setVisibility(View.GONE);
							right.setVisibility(View.GONE);
						} else {

							imgs[index % Math.min(SIZE, imgs.length)]
									.setBackgroundResource(R.drawable.point_ye);
							imgs[position % Math.min(SIZE, imgs.length)]
									.setBackgroundResource(R.drawable.point_red);

							index = position;

							if (index % Math.min(SIZE, imgs.length) == 0) {
								left.setVisibility(View.INVISIBLE);
							} else {
								left.setVisibility(View.VISIBLE);
							}
							if (index % Math.min(SIZE, imgs.length) == imgs.length - 1
									|| index % Math.min(SIZE, imgs.length) == 4) {
								right.setVisibility(View.INVISIBLE);
							} else {
								right.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					// While a swipe is in progress, the parents (such as the ScrollView) are asked
					// not to take over the touch; the request is released when the scroll state
					// changes.
					imageSwitcher.requestDisallowInterceptTouchEvent(true);
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
					imageSwitcher.requestDisallowInterceptTouchEvent(false);
				}
			});
			if ( images != null ) {
				// Builds up to SIZE map entries for picAdapter, using the large URL and falling
				// back to mini when large is empty.
				list = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < images.length && i < SIZE; i++)
				{
					Map<String, Object> map = new HashMap<String, Object>();
					if ( TextUtils.isEmpty(images[i].large) ) {
						map.put("pic_img", images[i].mini);
					} else {
						map.put("pic_img", images[i].large);
					}
					list.add(map);
				}

				picAdapter = new PicAdapter(this, list, R.layout.picture_item, new String[] { "pic_img" }, new int[] { R.id.pic_img });
				// The strip itself pages through the full images array with the mini adapter, then
				// playback starts.
				imageSwitcher.setAdapter( new AdapterViewPagerContentMini(this, images) );
				imageSwitcher.onStart();
			}
		} else {
			pic.setVisibility(View.GONE);
		}
		
		// The assignment inside the condition both stores the membership result and picks the
		// filled or empty favorite icon.
		if (isFavorite = Jike.favorites.containsKey(docId))
		{
			scBtn.setBackgroundResource(R.drawable.content_sc_1_selector);
		}
		else
		{
			scBtn.setBackgroundResource(R.drawable.content_sc_2_selector);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back first closes the full-screen viewer if it is showing; only otherwise does it leave
		// the activity. Either way the key is consumed by returning true.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if ( mViewPagerParent != null && mViewPagerParent.isShown()) {
				hideViewPager();
			} else {
				if (widget){
					startActivity(new Intent(this, MainTabActivity.class));
					widget = false;
					this.finish();
				} else {
					ContentActivity.this.finish();
				}
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Dispatches by the clicked view: the favorite button is matched by reference, all other
	 * controls by id.
	 */
	public void onClick(View v)
	{
		if (R.id.content_return_btn == v.getId())
		{
			if (widget)
			{
				startActivity(new Intent(this, MainTabActivity.class));
				widget = false;
			}
			this.finish();
		}
		else if (scBtn == v)
		{
			// Lets a favorite be saved before the article has loaded; in that case its title,
			// content, url and time are null.
			if(nc == null)
			{
				nc = new NewsContent();
			}
			if(nc != null)
			{
				if (isFavorite)
				{
					Jike.favorites.remove(docId);
					Jike.writeFavorites(ContentActivity.this);
					isFavorite = false;
					scBtn.setBackgroundResource(R.drawable.content_sc_2_selector);
					Toast.makeText(this, "取消收藏", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Only adding requires mounted external storage; removing a favorite does not
					// check it.
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						Toast.makeText(this, "收藏失败，请确认是否装有SD卡", Toast.LENGTH_SHORT).show();
						return;
					}
					
					
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
					Favorite favorite = new Favorite(docId);
					// The "fav" preference defaults to "1", and big-picture launches always store
					// needNet 1, so onResume can show such favorites from the saved text without a
					// request.
					if ( sp.getString("fav", "1").equals("1") || getIntent().getBooleanExtra("isBigPic", false) ) {
						favorite.needNet = 1;
					} else {
						favorite.needNet = 0;
					}
					favorite.channelId = channelId;
					favorite.type = Favorite.TYPE_NEWS;
					favorite.title = nc.title;
					favorite.content = nc.content;
					favorite.url = nc.url;
					favorite.publishTime = nc.publishTime;
					favorite.site = site;
					favorite.images = images;
					// Keyed by docId, so saving again replaces the earlier entry; writeFavorites
					// then persists the whole map.
					Jike.favorites.put(docId, favorite);
					Jike.writeFavorites(ContentActivity.this);
					isFavorite = true;
					scBtn.setBackgroundResource(R.drawable.content_sc_1_selector);
					Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if (R.id.content_toolbar_font_big == v.getId())
		{
			findViewById(R.id.content_toolbar_font_big)
					.setBackgroundResource(R.drawable.font_big_selected);
			findViewById(R.id.content_toolbar_font_normal)
					.setBackgroundResource(R.drawable.font_normal);
			findViewById(R.id.content_toolbar_font_small)
					.setBackgroundResource(R.drawable.font_small);
			// Index 2 is the big size; the same index is saved so the choice holds when the
			// activity is opened again.
			textView.setTextSize(textSizes[2]);
			saveFontSize(2);

		}
		else if (R.id.content_toolbar_font_normal == v.getId())
		{
			findViewById(R.id.content_toolbar_font_big)
					.setBackgroundResource(R.drawable.font_big);
			findViewById(R.id.content_toolbar_font_normal).setBackgroundResource(
					R.drawable.font_normal_selected);
			findViewById(R.id.content_toolbar_font_small)
					.setBackgroundResource(R.drawable.font_small);
			textView.setTextSize(textSizes[1]);
			saveFontSize(1);

		}
		else if (R.id.content_toolbar_font_small == v.getId())
		{
			findViewById(R.id.content_toolbar_font_big)
					.setBackgroundResource(R.drawable.font_big);
			findViewById(R.id.content_toolbar_font_normal)
					.setBackgroundResource(R.drawable.font_normal);
			findViewById(R.id.content_toolbar_font_small).setBackgroundResource(
					R.drawable.font_small_selected);
			textView.setTextSize(textSizes[0]);
			saveFontSize(0);
		}
		else if (R.id.content_toolbar_font == v.getId())
		{
			// Toggles the font panel and closes the background panel, so at most one panel is open
			// at a time.
			startViewAnimation(fontLinearLayout);
			if (bgLinearLayout.getVisibility() == View.VISIBLE)
			{
				startViewAnimation(bgLinearLayout, View.INVISIBLE, true);
			}
		}
		else if (R.id.content_toolbar_bg == v.getId())
		{
			startViewAnimation(bgLinearLayout);
			if (fontLinearLayout.getVisibility() == View.VISIBLE)
			{
				startViewAnimation(fontLinearLayout, View.INVISIBLE, true);
			}
		}
		else if (R.id.content_toolbar_bg1 == v.getId())
		{
			// These three buttons match the saved values 1, 2 and 3 that onCreate reads back.
			global.setBackgroundColor(0xff000000);
			textView.setTextColor(0xffa9a9a9);
			titleView.setTextColor(0xffa9a9a9);
			saveReaderBg(1);
		}
		else if (R.id.content_toolbar_bg2 == v.getId())
		{
			textView.setTextColor(0xff000000);
			titleView.setTextColor(0xff000000);
			global.setBackgroundDrawable(getResources().getDrawable(R.drawable.reader_bg));
			saveReaderBg(2);
		}
		else if (R.id.content_toolbar_bg3 == v.getId())
		{
			textView.setTextColor(0xff000000);
			titleView.setTextColor(0xff000000);
			global.setBackgroundDrawable(getResources().getDrawable(R.drawable.reader_bg1));
			saveReaderBg(3);
		}
		else if (v.getId() == R.id.yuanwangye) {
			Intent intent = new Intent(this, WebViewActivity.class);
			Bundle bd = new Bundle();
			bd.putString("menu", "返回新闻内容");
			// If no article has loaded, a null url is passed to WebViewActivity.
			bd.putString("url", nc == null ? null : nc.url);
			intent.putExtras(bd);
			startActivity(intent);
		}
	}
	
	private void saveFontSize(int index)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = sp.edit();
		// Stores the size value rather than the index; onCreate finds the index again by looking
		// this string up in the font size array.
		e.putString("font_size", String.valueOf(textSizes[index]));
		// commit writes synchronously, so the value is stored before the method returns.
		e.commit();
	}
	
	private void saveReaderBg(int index)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = sp.edit();
		e.putString("reader_bg", String.valueOf(index));
		e.commit();
	}
	
	private void startViewAnimation(View view)
	{
		// Passing -1 with isForce false means "toggle from the current visibility".
		startViewAnimation(view, -1, false);
	}
	
	/**
	 * When isForce is true, INVISIBLE slides the view out and any other value slides it in. When
	 * it is false, an INVISIBLE view is shown and a VISIBLE or GONE view is hidden. Visibility is
	 * set before the animation starts, so checks made while it plays already see the final state.
	 */
	private void startViewAnimation(View view, int visibility, boolean isForce)
	{
		if (isForce)
		{
			if (visibility == View.INVISIBLE)
			{
				Animation outAnim = AnimationUtils.loadAnimation(ContentActivity.this, R.anim.foot_out_anim);
				view.setVisibility(View.INVISIBLE);
				view.startAnimation(outAnim);
			}
			else
			{
				Animation inAnim = AnimationUtils.loadAnimation(ContentActivity.this, R.anim.foot_in_anim);
				view.setVisibility(View.VISIBLE);
				view.startAnimation(inAnim);
			}
		}
		else
		{
			if (view.getVisibility() == View.INVISIBLE)
			{
				Animation inAnim = AnimationUtils.loadAnimation(ContentActivity.this, R.anim.foot_in_anim);
				view.setVisibility(View.VISIBLE);
				view.startAnimation(inAnim);
			}
			else
			{
				Animation outAnim = AnimationUtils.loadAnimation(ContentActivity.this, R.anim.foot_out_anim);
				view.setVisibility(View.INVISIBLE);
				view.startAnimation(outAnim);
			}
		}
	}
	
	
	public void showViewPager( int position ) {
		// Lookups and the adapter are created once; the adapter keeps the images array from the
		// first call.
		if ( mViewPagerParent == null ) {
			mViewPagerParent = findViewById( R.id.content_pictrue );
		}
		if ( mViewPager == null ) {
			mViewPager = (ViewPager) findViewById( R.id.content_viewpager );
		}
		
		if ( mAdapterViewPagerContent == null ) {
			mAdapterViewPagerContent = new AdapterViewPagerContentBig( this, images );
			mViewPager.setAdapter( mAdapterViewPagerContent );
		}
		// Selects the tapped picture before the viewer becomes visible, so it opens on that page.
		mViewPager.setCurrentItem( position );

		mViewPagerParent.setVisibility( View.VISIBLE );
		Animation anim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.scale_in );
		mViewPagerParent.startAnimation( anim );
	
		// 暂停滑动
		if ( imageSwitcher != null ) {
			// Pauses the strip while the full-screen viewer covers it; hideViewPager restarts it.
			imageSwitcher.onStop();
		}
	}
	
	public void hideViewPager() {
		// Called from onKeyDown only when mViewPagerParent exists and is shown.
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out );
		anim.setAnimationListener( new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Set to GONE only when the animation ends, so the viewer stays visible while it
				// scales out; the strip resumes at the same moment.
				mViewPagerParent.setVisibility( View.GONE );
				if ( imageSwitcher != null ) {
					imageSwitcher.onStart();
				}
			}
		});
		mViewPagerParent.startAnimation( anim );
		
	}
}
