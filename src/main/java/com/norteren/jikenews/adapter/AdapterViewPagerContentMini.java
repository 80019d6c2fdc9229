/*
 * Shows up to five images as small pages in a pager that wraps around, and passes a tap on a page
 * to the ContentActivity with that image's index. size caps how many images take part. getCount
 * reports Integer.MAX_VALUE when there is more than one image, and every array access uses
 * position % size. Pages are pooled on destroy and reused. Each page loads its mini url from a
 * soft-reference bitmap cache, then from a byte cache, then through an ImageAsyncTast download
 * whose UI-thread callback sets the image only if the tag still matches.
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

public class AdapterViewPagerContentMini extends PagerAdapter {
	private Context mContext;
	private ArrayList<View> mListView;
	private Image[] mImages;
	private HashMap<String, SoftReference<Bitmap>> mCacheBitmap;
	private HashMap<String, SoftReference<byte[]>> mCacheByte;
	/**
	 * Upper bound on the images shown; the constructor lowers it to the array length, or to 0 for
	 * a null array. Example: 8 images give 5, 3 images give 3.
	 */
	private int size = 5;

	public AdapterViewPagerContentMini(Context context, Image[] images) {
		mContext = context;
		mListView = new ArrayList<View>();
		mImages = images;
		mCacheBitmap = new HashMap<String, SoftReference<Bitmap>>();
		mCacheByte = new HashMap<String, SoftReference<byte[]>>();
		if (mImages != null) {
			size = Math.min(mImages.length, size);
		} else {
			size = 0;
		}
	}

	/**
	 * Number of distinct images paged, unlike getCount, which may be Integer.MAX_VALUE.
	 */
	public int getSize() {
		return size;
	}

	// more than one image pages endlessly; positions wrap with % size
	@Override
	public int getCount() {
		// size is 0 for a null array, so mImages.length is reached only when the array exists; a
		// length above 1 means size is at least 2.
		if (size == 0) {
			return 0;
		} else if (mImages.length == 1) {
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
		// position is the unbounded pager index, and % size turns it into the image index;
		// position 12 with size 5 opens image 2.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ContentActivity) mContext).showViewPager(position % size);
			}
		});
		final ImageView iv = (ImageView) view.findViewById(R.id.image);
		iv.setImageResource(R.drawable.jike_news_bigphoto);
		iv.setTag(null);
		view.setTag(position);
		// With 8 images only the first five are reached, because the index wraps at size, not at
		// the array length.
		if (!TextUtils.isEmpty(mImages[position % size].mini)) {
			boolean flag = false;
			// Bitmap cache first; a decoded byte-cache entry is promoted to it so the next visit
			// skips decoding.
			if (mCacheBitmap.containsKey(mImages[position % size].mini)) {
				Bitmap bitmap = mCacheBitmap.get(mImages[position % size].mini).get();
				if (bitmap != null && !bitmap.isRecycled()) {
					iv.setImageBitmap(bitmap);
					flag = true;
				}
			} else if (mCacheByte.containsKey(mImages[position % size].mini)) {
				byte[] b = mCacheByte.get(mImages[position % size].mini).get();
				if (b != null && b.length > 0) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
					if (bitmap != null) {
						iv.setImageBitmap(bitmap);
						mCacheBitmap.put(mImages[position % size].mini, new SoftReference<Bitmap>(bitmap));
						flag = true;
					}
				}
			}
			if (!flag) {
				// the tag lets the callback check the view still shows this url
				iv.setTag(mImages[position % size].mini);
				// The download starts only when neither cache produced an image.
				new ImageAsyncTast(mContext, mImages[position % size].mini) {
					@Override
					protected void onPostExec(ApiResult<byte[]> result) {
						if (result != null && result.isSuccess()) {
							final byte[] bytes = result.getResult();
							if (bytes != null) {
								((Activity) mContext).runOnUiThread(new Runnable() {
									public void run() {
										Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
										// The url is read again from mImages when the callback
										// runs; this class never replaces the array, so it matches
										// the url that was requested.
										if (mImages[position % size].mini.equals(iv.getTag())) {
											iv.setImageBitmap(bitmap);
										}
										// Both caches are filled even when the view now shows
										// another image.
										mCacheByte.put(mImages[position % size].mini, new SoftReference<byte[]>(bytes));
										mCacheBitmap.put(mImages[position % size].mini, new SoftReference<Bitmap>(bitmap));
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
