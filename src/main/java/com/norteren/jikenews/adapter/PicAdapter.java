/*
 * A SimpleAdapter for an article's picture list; the constructor passes every argument through and
 * adds no behavior.
 */
package com.norteren.jikenews.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 文章图片列表
 */
public class PicAdapter extends SimpleAdapter {

	public PicAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
