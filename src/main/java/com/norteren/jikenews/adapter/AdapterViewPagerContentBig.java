/*
 * Shows an array of images full size, one pager page per image, on pooled or newly inflated views.
 * instantiateItem picks a url for the page and shows a placeholder. It then looks in two
 * soft-reference caches keyed by url: first a decoded bitmap, then raw bytes, which it decodes and
 * moves into the bitmap cache. On a miss it starts an ImageAsyncTast download; the callback
 * decodes on the UI thread, sets the image if the view's tag still holds that url, and fills both
 * caches. destroyItem pools removed pages, and tapping a page asks the ContentActivity to hide the
 * pager.
 */
package com.norteren.jikenews.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.norteren.jikenews.R;
import com.norteren.jikenews.asynctask.impl.ImageAsyncTast;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.jikenews.ui.ContentActivity;
import com.norteren.mobile.common.news.Image;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterViewPagerContentBig extends PagerAdapter {
	private Context mContext;
	private ArrayList<View> mListView;
	private Image[] mImages;
	/**
	 * Decoded bitmaps by url; the VM may clear soft references under memory pressure, so an
	 * existing key can still yield null.
	 */
	private HashMap<String, SoftReference<Bitmap>> mCacheBitmap;
	/**
	 * Raw downloaded bytes by url, decoded again when the bitmap entry is missing.
	 */
	private HashMap<String, SoftReference<byte[]>> mCacheByte;

	public AdapterViewPagerContentBig(Context context, Image[] images) {
		mContext = context;
		mListView = new ArrayList<View>();
		mImages = images;
		mCacheBitmap = new HashMap<String, SoftReference<Bitmap>>();
		mCacheByte = new HashMap<String, SoftReference<byte[]>>();
	}

	@Override
	public int getCount() {
		// A null array gives zero pages rather than a NullPointerException.
		return mImages == null ? 0 : mImages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object.
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Pages are found by the position tag that instantiateItem sets on them.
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
			view = View.inflate(mContext, R.layout.item_viewpager_content_image, null);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ContentActivity) mContext).hideViewPager();
			}
		});

		final ImageView iv = (ImageView) view.findViewById(R.id.image);
		// A pooled view may still show an older image, so reset it to the placeholder and clear
		// its url tag before loading.
		iv.setImageResource(R.drawable.jike_news_bigphoto);
		iv.setTag(null);
		view.setTag(position);
		// prefer the large image, fall back to the mini one
		String url = mImages[position].large;
		if (TextUtils.isEmpty(url)) {
			url = mImages[position].mini;
		}
		if (!TextUtils.isEmpty(url)) {
			final String key = url;
			boolean flag = false;
			// When the bitmap key exists but its reference was cleared, the byte cache is not
			// tried and the image is downloaded again.
			if (mCacheBitmap.containsKey(url)) {
				Bitmap bitmap = mCacheBitmap.get(url).get();
				if (bitmap != null && !bitmap.isRecycled()) {
					iv.setImageBitmap(bitmap);
					flag = true;
				}
			} else if (mCacheByte.containsKey(url)) {
				byte[] b = mCacheByte.get(url).get();
				if (b != null && b.length > 0) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
					if (bitmap != null) {
						iv.setImageBitmap(bitmap);
						mCacheBitmap.put(url, new SoftReference<Bitmap>(bitmap));
						flag = true;
					}
				}
			}
			if (!flag) {
				// the tag lets the callback check the view still shows this url
				iv.setTag(url);
				// The download result is decoded and applied inside runOnUiThread, so mContext
				// must be an Activity.
				new ImageAsyncTast(mContext, url) {
					@Override
					protected void onPostExec(ApiResult<byte[]> result) {
						if (result != null && result.isSuccess()) {
							final byte[] bytes = result.getResult();
							if (bytes != null) {
								((Activity) mContext).runOnUiThread(new Runnable() {
									public void run() {
										Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
										if (key.equals(iv.getTag())) {
											iv.setImageBitmap(bitmap);
										}
										// The caches are filled even if the view has moved on, so
										// the next page with this url gets a hit.
										mCacheByte.put(key, new SoftReference<byte[]>(bytes));
										mCacheBitmap.put(key, new SoftReference<Bitmap>(bitmap));
									}
								});
							}
						}
					}
				}.execute();
			}
		}
		((ViewPager) container).addView(view);
		return view;
	}

	public void finishUpdate(View container) {
	}

	/**
	 * No page state is kept when the pager saves and restores.
	 */
	public Parcelable saveState() {
		return null;
	}

	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	public void startUpdate(View container) {
	}
}
