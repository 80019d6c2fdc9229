/*
 * Pages through focus news items in a pager that wraps around endlessly when there are two or more
 * items. Each page shows a title and the first image with a mini url over a placeholder. Tapping a
 * page starts ContentActivity with the item's id, images, first image title, url, content, publish
 * time and site. Removed views are pooled, and new ones are sized from the DisplayMetrics stored
 * in MemCacheMgr. Images come from soft-reference caches of bitmaps and bytes keyed by url, or
 * from an ImageAsyncTast download that is applied on the UI thread only if the view's tag still
 * names that url.
 */
package com.norteren.jikenews.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.ImageAsyncTast;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.jikenews.ui.ContentActivity;
import com.norteren.jikenews.ui.manager.MemCacheMgr;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterViewPagerFocus extends PagerAdapter {
	private Context mContext;
	private ArrayList<View> mListView;
	/**
	 * News items shown; a pager position maps to an item as position % mNews.length.
	 */
	private News[] mNews;
	/**
	 * Decoded bitmaps by mini url; the VM may clear soft references, so an existing key can yield
	 * null.
	 */
	private HashMap<String, SoftReference<Bitmap>> mCacheBitmap;
	private HashMap<String, SoftReference<byte[]>> mCacheByte;

	public AdapterViewPagerFocus(Context context, News[] news) {
		mContext = context;
		mListView = new ArrayList<View>();
		mNews = news;
		mCacheBitmap = new HashMap<String, SoftReference<Bitmap>>();
		mCacheByte = new HashMap<String, SoftReference<byte[]>>();
	}

	public int getSize() {
		// Count of real items, for callers that need it instead of getCount's Integer.MAX_VALUE.
		return mNews == null ? 0 : mNews.length;
	}

	// more than one item pages endlessly; positions wrap with % mNews.length
	@Override
	public int getCount() {
		// Null and empty both give no pages, so the pager never asks instantiateItem for a page
		// and % mNews.length never divides by zero.
		if (mNews == null || mNews.length == 0) {
			return 0;
		} else if (mNews.length == 1) {
			return 1;
		} else {
			return Integer.MAX_VALUE;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Pages are found by the position tag set in instantiateItem.
		View view = ((ViewPager) container).findViewWithTag(position);
		((ViewPager) container).removeView(view);
		// keep the page for reuse in instantiateItem
		mListView.add(view);
	}

	@Override
	public Object instantiateItem(View container, final int position) {
		View view = null;
		if (mListView.size() > 0) {
			view = mListView.remove(0);
		} else {
			view = View.inflate(mContext, R.layout.image, null);
			// full screen width, half as high
			DisplayMetrics dm = (DisplayMetrics) MemCacheMgr.getInstance().getAttribute("displayMetrics");
			// If no metrics are stored under this key, the inflated layout keeps its own size.
			if (dm != null) {
				// For example, a 1080-pixel-wide screen gives pages of 1080 by 540; pooled views
				// keep the size they were given here.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dm.widthPixels, dm.widthPixels / 2);
				view.setLayoutParams(lp);
			}
		}

		final ImageView iv = (ImageView) view.findViewById(R.id.image);
		iv.setImageResource(R.drawable.jike_news_bigphoto);
		iv.setTag(null);
		final TextView textView = (TextView) view.findViewById(R.id.title);
		// Hidden until an image with a mini url is found, so a reused page does not show the
		// previous item's title.
		textView.setVisibility(View.GONE);
		view.setTag(position);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is looked up when tapped, from the captured position, with the same
				// wrapping as the endless paging.
				News news = mNews[position % mNews.length];
				if (news != null) {
					Intent intent = new Intent(mContext, ContentActivity.class);
					intent.putExtra("docId", news.docId);
					intent.putExtra("images", news.images);
					intent.putExtra("isBigPic", true);
					// news.images may be null or empty; the exception is caught so the tap still
					// opens the activity, just without a title.
					try {
						intent.putExtra("title", news.images[0].title);
					} catch (Exception e) {
						e.printStackTrace();
					}
					intent.putExtra("docId", news.docId);
					intent.putExtra("url", news.url);
					intent.putExtra("content", news.content);
					intent.putExtra("publishTime", news.publishTime);
					intent.putExtra("site", news.site);
					mContext.startActivity(intent);
				}
			}
		});
		// Items with no usable image keep the placeholder and show no title.
		Image[] images = mNews[position % mNews.length].images;
		if (images != null && images.length > 0) {
			// show the first image that has a mini url
			for (int i = 0; i < images.length; i++) {
				final Image image = images[i];
				if (!TextUtils.isEmpty(image.mini)) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(image.title);
					boolean flag = false;
					// Bitmap cache first; when a key exists but its bitmap was cleared, the byte
					// cache is skipped and the image is downloaded again.
					if (mCacheBitmap.containsKey(image.mini)) {
						Bitmap bitmap = mCacheBitmap.get(image.mini).get();
						if (bitmap != null && !bitmap.isRecycled()) {
							iv.setImageBitmap(bitmap);
							flag = true;
						}
					} else if (mCacheByte.containsKey(image.mini)) {
						byte[] b = mCacheByte.get(image.mini).get();
						if (b != null && b.length > 0) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
							if (bitmap != null) {
								iv.setImageBitmap(bitmap);
								// Promote the decoded bytes so the next visit skips decoding.
								mCacheBitmap.put(image.mini, new SoftReference<Bitmap>(bitmap));
								flag = true;
							}
						}
					}
					if (!flag) {
						// the tag lets the callback check the view still shows this url
						iv.setTag(image.mini);
						// The result is applied inside runOnUiThread, so mContext must be an
						// Activity.
						new ImageAsyncTast(mContext, image.mini) {
							@Override
							protected void onPostExec(ApiResult<byte[]> result) {
								if (result != null && result.isSuccess()) {
									final byte[] bytes = result.getResult();
									if (bytes != null) {
										((Activity) mContext).runOnUiThread(new Runnable() {
											public void run() {
												Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
												// image is captured for each page, so this compares
												// against the url this request was made for.
												if (image.mini.equals(iv.getTag())) {
													iv.setImageBitmap(bitmap);
												}
												// Both caches are filled even if the view has moved
												// on to another item.
												mCacheByte.put(image.mini, new SoftReference<byte[]>(bytes));
												mCacheBitmap.put(image.mini, new SoftReference<Bitmap>(bitmap));
											}
										});
									}
								}
							}
						}.execute();
					}
					// Stop after the first usable image, because a page shows one image and one
					// title.
					break;
				}
			}
		}
		((ViewPager) container).addView(view);
		// This view is the key object that isViewFromObject compares.
		return view;
	}

	public void finishUpdate(View container) {
	}

	public Parcelable saveState() {
		// No page state is kept when the pager saves and restores.
		return null;
	}

	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	public void startUpdate(View container) {
	}
}
