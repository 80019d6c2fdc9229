/*
 * Horizontal control built around an inflated seek bar that picks an hour from 1 up to the current
 * hour of the day. The secondary progress marks that limit, and a value past it or below 1 is
 * pushed back. During a drag, a popup labelled like 9:00 follows the thumb, placed using a
 * per-hour step taken from the screen width cached in MemCacheMgr. A listener is told when a drag
 * starts, when it stops, and at each value change.
 */
package com.norteren.jikenews.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norteren.jikenews.R;
import com.norteren.jikenews.ui.manager.MemCacheMgr;

import java.util.Date;

public class TimeControler extends LinearLayout {
	/**
	 * Upper bound and current selection in hours; -1 means not yet set.
	 */
	public int max_hour = -1;
	public int hour = -1;
	private SeekBar seekBar;
	private boolean isLoad = false;

	private PopupWindow pop = null;
	private TextView popTextView = null;
	/**
	 * Horizontal pixels per hour, used to place the popup; xoff shifts the popup 48 pixels left.
	 */
	private int step = 0;
	private int xoff = -48;
	private Context context;

	public TimeControler(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			DisplayMetrics dm = (DisplayMetrics) MemCacheMgr.getInstance().getAttribute("displayMetrics");
			// On a 1080-pixel-wide screen, step is 1080/24 = 45. A missing or wrongly typed
			// metrics entry throws here and is caught, so step falls back to 20.
			step = dm.widthPixels / 24;
		} catch (Exception e) {
			step = 20;
		}
		this.context = context;
		init();
	}

	public TimeControler(Context context) {
		super(context);
		try {
			DisplayMetrics dm = (DisplayMetrics) MemCacheMgr.getInstance().getAttribute("displayMetrics");
			step = dm.widthPixels / 24;
		} catch (Exception e) {
			step = 20;
		}
		this.context = context;
		init();
	}

	private void init() {
		this.seekBar = (SeekBar) LayoutInflater.from(this.context).inflate(R.layout.time_controler, this)
				.findViewById(R.id.seekBar);

		// Both fields are still -1 here because construction always reaches this point first, so
		// they are seeded with the current hour, at least 1 as in resetSecondaryProgress.
		if (max_hour == -1 || hour == -1) {
			hour = max_hour = Math.max(new Date().getHours(), 1);
		}
		seekBar.setProgress(hour);
		seekBar.setSecondaryProgress(max_hour);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				try {
					// The popup is shown before the listener runs. Any Throwable, including
					// OutOfMemoryError, is caught and logged so a drag never crashes the view.
					TimeControler.this.showPop(seekBar.getProgress());
					if (onChangeListener != null) {
						onChangeListener.start(TimeControler.this);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					System.gc();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					TimeControler.this.hidePop();
					if (onChangeListener != null) {
						onChangeListener.stop(TimeControler.this);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Setting the progress inside the callback triggers it again with the clamped
				// value; max_hour is at least 1, so the second call stays in range.
				if (progress > max_hour) {
					seekBar.setProgress(max_hour);
				} else if (progress < 1) {
					seekBar.setProgress(1);
				}
				// Reads the progress back instead of using the argument. Example: at max_hour 14,
				// a drag to 18 sets 14, whose nested callback updates the popup and the listener;
				// this call then reads 14 and notifies the listener a second time.
				hour = seekBar.getProgress();
				TimeControler.this.changePop(hour);
				if (onChangeListener != null) {
					onChangeListener.change(TimeControler.this);
				}
			}
		});
	}

	private OnChangeListener onChangeListener;

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	public int getProgress() {
		return this.seekBar.getProgress();
	}

	public void resetSecondaryProgress() {
		// getHours gives 0 to 23 in local time. At 00:xx the limit is raised to 1 so the range is
		// never empty, and a selection above the new limit is pulled down to it.
		max_hour = new Date().getHours();
		max_hour = max_hour >= 1 ? max_hour : 1;
		hour = hour > max_hour ? max_hour : hour;
		seekBar.setSecondaryProgress(max_hour);
		// If the value changes, this fires onProgressChanged with fromUser false, so the listener
		// is told as well.
		seekBar.setProgress(hour);
	}

	public void setLoad(boolean isLoad) {
		this.isLoad = isLoad;
	}

	public boolean isLoad() {
		return this.isLoad;
	}

	private void showPop(int hour) {
		// The popup is built on the first drag and discarded by hidePop, so each drag gets a fresh
		// one. The text set here covers only its first appearance, before changePop updates it.
		if (pop == null || popTextView == null) {
			popTextView = new TextView(this.context);
			popTextView.setPadding(0, 0, 0, 12);
			popTextView.setTextSize(20);
			popTextView.setText(hour + ":00");
			popTextView.setTypeface(Typeface.DEFAULT_BOLD);
			popTextView.setGravity(Gravity.CENTER);
			popTextView.setTextColor(Color.BLACK);
			popTextView.setBackgroundResource(R.drawable.tip);
			pop = new PopupWindow(popTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		// With hour 10 and step 45, the popup sits 45*10-48 = 402 pixels right of this view's left
		// edge. The vertical offset of twice the view's height, measured from the view's bottom,
		// lifts it to one height above the view's top.
		int _xoff = step * hour + xoff;
		pop.showAsDropDown(this, _xoff, -this.getHeight() * 2);
	}

	private void changePop(int hour) {
		if (popTextView != null && pop != null) {
			popTextView.setText(hour + ":00");
			int _xoff = step * hour + xoff;
			// Moves the popup to the new hour's offset while keeping its current size.
			pop.update(this, _xoff, -this.getHeight() * 2, pop.getWidth(), pop.getHeight());
		}
	}

	private void hidePop() {
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		// Cleared even when the popup is not showing, so the next drag rebuilds it.
		pop = null;
	}

	public interface OnChangeListener {
		public void start(TimeControler timeControler);

		public void stop(TimeControler timeControler);

		public void change(TimeControler timeControler);
	}
}
