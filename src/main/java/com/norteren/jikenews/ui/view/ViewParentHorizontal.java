/*
 * RelativeLayout that lets a horizontal drag pull the whole layout sideways once its first child
 * can scroll no further in that direction, then springs back. onInterceptTouchEvent takes mostly
 * horizontal moves when canScroll finds the child at its edge. onTouchEvent then scrolls this view
 * by two thirds of the finger movement and, on release, starts a Scroller animation back to zero
 * that computeScroll plays out. Release away from zero fires a one-shot push callback, re-armed
 * through setPushToRefresh, and each scroll step reports the offset.
 */
package com.norteren.jikenews.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class ViewParentHorizontal extends RelativeLayout {
	private static final String TAG = "ViewParentHorizontal";
	/**
	 * Raw screen coordinates of the last touch, shared between interception and handling so the
	 * deltas carry on across the hand-over.
	 */
	private int lastX, lastY;
	private Scroller mScroller;
	private final int BOUNCE_DURATION = 300;
	private boolean isBounce = false;//是否需要弹回
	/**
	 * Gate for the push callbacks: cleared when one fires, so later releases report nothing until
	 * setPushToRefresh(true).
	 */
	private boolean isEnable = true;
	private OnPushHorizontalListener mOnPushListener;

	public ViewParentHorizontal(Context context) {
		super(context);
		mScroller = new Scroller(this.getContext());
	}

	public ViewParentHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(this.getContext());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While the view is springing back, touches go to the children and no new drag is taken.
		if (isBounce)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = (int) ev.getRawX();
			lastY = (int) ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			int moveX = (int) (ev.getRawX() - lastX);
			lastX = (int) ev.getRawX();
			int moveY = (int) (ev.getRawY() - lastY);
			lastY = (int) ev.getRawY();
			// Only mostly horizontal moves are considered. A move of 10 across and 4 down asks
			// canScroll, while 3 across and 8 down falls through to the default handling.
			if (Math.abs(moveX) > Math.abs(moveY))
				return canScroll(moveX);
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			// lastX minus the new x, so dragging the finger right gives a negative delta and
			// getScrollX goes negative. A 30-pixel drag right gives -60/3 = -20 pixels of scroll,
			// and integer division truncates toward zero.
			int dltaX = (int) (lastX - event.getRawX());
			lastX = (int) event.getRawX();
			scrollBy(dltaX * 2 / 3, 0);
			if (mOnPushListener != null)
				mOnPushListener.onScrollX(this, this.getScrollX());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Negative scroll, with the content pulled right, is reported as onPushLeft, and
			// positive scroll as onPushRight. Either way the Scroller animates back to 0 over 300
			// ms.
			if (getScrollX() < 0) {
				isBounce = true;
				mScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, BOUNCE_DURATION);
				if (mOnPushListener != null && isEnable) {
					isEnable = false;
					mOnPushListener.onPushLeft(this);
				}
			} else if (getScrollX() > 0) {
				isBounce = true;
				mScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, BOUNCE_DURATION);
				if (mOnPushListener != null && isEnable) {
					isEnable = false;
					mOnPushListener.onPushRight(this);
				}
			}
			break;
		default:
			break;
		}
		postInvalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset advances the animation and returns false once it has finished. At
		// that point isBounce is released, so touches can be intercepted again.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			if (mOnPushListener != null)
				mOnPushListener.onScrollX(this, this.getScrollX());
		} else {
			isBounce = false;
		}
		postInvalidate();
	}

	private boolean canScroll(int moveX) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			if (child instanceof ViewPager) {
				ViewPager vp = (ViewPager) child;
				// A ViewPager on its first page cannot go further back when the finger moves
				// right, and on its last page cannot go further when it moves left. A null adapter
				// blocks only the second case.
				if ((moveX > 0 && vp.getCurrentItem() == 0)
						|| (moveX < 0 && vp.getAdapter() != null && vp.getCurrentItem() == vp.getAdapter().getCount() - 1))
					return true;
			} else if (child instanceof Gallery) {
				Gallery g = (Gallery) child;
				// A Gallery with no child shown has nothing to scroll, so the drag is taken over.
				if (g.getChildCount() == 0 || (moveX > 0 && g.getChildAt(0).getLeft() == 0)
						|| (moveX < 0 && g.getChildAt(g.getChildCount() - 1).getRight() == this.getWidth()))
					return true;
			} else if (child instanceof ViewGroup) {
				ViewGroup v = (ViewGroup) child;
				// For other containers, zero scroll means the left edge is reached. For a leftward
				// move, the right edge is reached when the last child's right edge plus padding
				// fits in the visible width; an empty group counts as reached.
				if (moveX > 0 && v.getScrollX() == 0)
					return true;
				else if (moveX < 0) {
					View lastChild = v.getChildAt(v.getChildCount() - 1);
					if (lastChild == null || lastChild.getRight() + v.getPaddingRight() <= v.getScrollX() + v.getWidth())
						return true;
				}
			}
			// Any other child type, or a child not at its edge, keeps the drag for the child.
			return false;
		} else
			return false;
	}

	public void setPushToRefresh(boolean b) {
		isEnable = b;
	}

	public void setOnPushHorizontalListener(OnPushHorizontalListener listener) {
		mOnPushListener = listener;
	}

	public interface OnPushHorizontalListener {
		public void onPushLeft(ViewParentHorizontal parentView);

		public void onPushRight(ViewParentHorizontal parentView);

		public void onScrollX(ViewParentHorizontal parentView, int scrollX);
	}
}
