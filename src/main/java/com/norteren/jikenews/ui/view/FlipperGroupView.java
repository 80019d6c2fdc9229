/*
 * Lays out its children as equal-width screens in a row and moves between them by scrolling the
 * group itself. Touches stay with the children until a horizontal move passes the touch slop;
 * onTouchEvent then drags the scroll position, clamped between the first and last screen. On
 * release, velocity and drag distance pick a target screen, and a Scroller animates there through
 * computeScroll. mCurScreen is the screen settled on, and listeners hear each change.
 */
package com.norteren.jikenews.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Child screens side by side, each as wide as the group. A horizontal swipe past a third of the
 * width, or a fling, moves one screen left or right.
 */
public class FlipperGroupView extends ViewGroup {

	/**
	 * Pixels per second, matching computeCurrentVelocity(1000) below; a fling faster than this
	 * decides the direction whatever the drag distance.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mCurScreen = 0;
	private float mLastMotionX;
	private List<FlipperScreenChangedListener> mListeners = new ArrayList<FlipperScreenChangedListener>();

	public FlipperGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly the group's size, so each screen fills the view.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i sits at x = i*width: with a 480-pixel width, screen 2 spans 960 to 1440, so
			// scrolling to 960 shows it.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// 宽度在第一次布局时才确定，这里补上 setDefaultScreen 的位置
		if (changed) {
			mScroller.forceFinished(true);
			scrollTo(mCurScreen * width, 0);
		}
	}

	public void setDefaultScreen(int screen) {
		// Clamps to a valid index: with 3 children, 5 becomes 2 and -1 becomes 0.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		mScroller.forceFinished(true);
		setCurrentScreen(screen);
		scrollTo(screen * getWidth(), 0);
	}

	public void addScreenChangedListener(FlipperScreenChangedListener listener) {
		mListeners.add(listener);
	}

	private void setCurrentScreen(int screen) {
		if (screen != mCurScreen) {
			mCurScreen = screen;
			for (FlipperScreenChangedListener listener : mListeners) {
				listener.onScreenChanged(screen);
			}
		}
	}

	private void snapToScreen(int screen) {
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int dx = screen * getWidth() - getScrollX();
		// The duration equals the distance in pixels, so a 240-pixel snap lasts 240 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		setCurrentScreen(screen);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame moves to the scroller's position and asks for another frame until the
			// animation ends.
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 水平移动超过 touch slop 时由本 view 接管触摸
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotionX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
			mLastMotionX = ev.getX();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int max = (getChildCount() - 1) * getWidth();
			// Moving the finger left lowers x, which raises scrollX and reveals the next screen.
			int scrollX = (int) (getScrollX() + mLastMotionX - x);
			scrollTo(Math.max(0, Math.min(scrollX, max)), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// 相对当前屏的偏移：正数表示向左拖向下一屏
			int offset = getScrollX() - mCurScreen * getWidth();
			// 快速滑动优先，否则看拖动是否超过三分之一屏
			if (velocityX < -SNAP_VELOCITY || (velocityX <= SNAP_VELOCITY && offset > getWidth() / 3)) {
				// With width 480 on screen 0, a slow release at offset 200 passes 160 and goes to
				// screen 1. A leftward fling at -800 px/s also goes there, whatever the offset.
				snapToScreen(mCurScreen + 1);
			} else if (velocityX > SNAP_VELOCITY || offset < -getWidth() / 3) {
				snapToScreen(mCurScreen - 1);
			} else {
				// Neither threshold is met, so the view settles back on the current screen.
				snapToScreen(mCurScreen);
			}
			// The tracker is released after each gesture and obtained again on the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}

	public interface FlipperScreenChangedListener {
		void onScreenChanged(int screen);
	}
}
