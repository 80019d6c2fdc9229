/*
 * ViewPager that auto-advances one page every three seconds while playing. onStart arms a delayed
 * runnable only when the adapter is one of two known adapter types and has more than one item. The
 * runnable sends a message whose handler moves forward and re-arms the timer, and onStop cancels
 * the pending runnable. Touch pauses playback on down or move and resumes it on up or cancel.
 */
package com.norteren.jikenews.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.norteren.jikenews.adapter.AdapterViewPagerContentMini;
import com.norteren.jikenews.adapter.AdapterViewPagerFocus;

public class CustomViewPager extends ViewPager {

	private final int DELAY = 3000;
	private boolean isPlaying = false;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The handler is created along with the view, on the thread that builds it, so page changes
	 * run on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// getChildCount guards against acting before pages exist. On the last page no move
			// happens, so with 4 items the pager stays at index 3.
			if (getAdapter() != null && getChildCount() > 0) {
				int position = getCurrentItem();
				if (position + 1 < getAdapter().getCount()) {
					setCurrentItem(position + 1, true);
				}
			}
			// The timer is re-armed even when the page did not change, so the loop continues until
			// onStop removes the runnable.
			mHandler.postDelayed(mRunnable, DELAY);
		}
	};
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(0);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Each move event calls onStop again, and removing a callback that is not pending has no
		// effect.
		if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
			onStop();
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			onStart();
		}
		return super.onTouchEvent(ev);
	}

	public void onStart() {
		if (getAdapter() != null) {
			PagerAdapter adapter = getAdapter();
			if (adapter instanceof AdapterViewPagerFocus) {
				if (((AdapterViewPagerFocus) adapter).getSize() > 1) {
					// Removing first means a repeated onStart leaves a single pending runnable
					// instead of stacking timers.
					mHandler.removeCallbacks(mRunnable);
					mHandler.postDelayed(mRunnable, DELAY);
					isPlaying = true;
				}
			} else if (adapter instanceof AdapterViewPagerContentMini) {
				if (((AdapterViewPagerContentMini) adapter).getSize() > 1) {
					mHandler.removeCallbacks(mRunnable);
					mHandler.postDelayed(mRunnable, DELAY);
					isPlaying = true;
				}
			}
		}
	}

	public void onStop() {
		mHandler.removeCallbacks(mRunnable);
		isPlaying = false;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return Math.abs(distanceX) > Math.abs(distanceY);
		}
	});
}
