/*
 * Extends ListView to report the current top offset of the first header view added each time a
 * scroll is computed. A listener can use this to follow the header as it scrolls away.
 */
package com.norteren.jikenews.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class CustomListView extends ListView {
	private View mHeaderView;
	private OnScrollDetected mOnScrollDetected;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context) {
		super(context);
	}

	@Override
	public void addHeaderView(View v) {
		super.addHeaderView(v);
		// Only the first header is tracked; later headers are added to the list but never
		// reported.
		if (mHeaderView == null)
			mHeaderView = v;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// computeScroll runs as part of drawing, so the listener may receive the same top value
		// repeatedly. Nothing is reported until both a header and a listener exist.
		if (mOnScrollDetected != null && mHeaderView != null)
			mOnScrollDetected.onScroll(mHeaderView.getTop());
	}

	public void setOnScrollDetected(OnScrollDetected listener) {
		mOnScrollDetected = listener;
	}

	public interface OnScrollDetected {
		public void onScroll(int top);
	}
}
