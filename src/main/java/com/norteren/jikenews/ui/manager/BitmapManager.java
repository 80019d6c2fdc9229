/*
 * Wraps Android bitmap creation and decoding so that a failed allocation is retried once after
 * asking for finalization and garbage collection. The second attempt is cheaper: it uses an
 * ARGB_4444 config, drops the transform matrix, or decodes subsampled by 2. A static list of soft
 * references holds bitmaps so they can be recycled in bulk, oldest first. recycleAll empties the
 * list, and addBitmap trims the ten oldest entries once more than thirty are held.
 */
package com.norteren.jikenews.ui.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BitmapManager {
	public static final int MAX_COUNT = 30;
	public static final int RECYCLE_COUNT = 10;
	private static List<SoftReference<Bitmap>> bitmapList = new ArrayList<SoftReference<Bitmap>>();

	private static void addBitmap(Bitmap bmp) {
		// The test is strictly greater, so the list reaches 31 entries before trimming. The next
		// add then drops the ten oldest, leaving 21, and the new one makes 22.
		if (bitmapList.size() > MAX_COUNT) {
			recycle(RECYCLE_COUNT);
		}
		bitmapList.add(new SoftReference<Bitmap>(bmp));
	}

	/**
	 * 工厂方法
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, config);
		} catch (Throwable e) {
			e.printStackTrace();
			System.runFinalization();
			System.gc();
			// The retry ignores the requested config and uses two bytes per pixel, so a 100x100
			// bitmap needs 20,000 bytes instead of ARGB_8888's 40,000. A second failure is not
			// caught and reaches the caller.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		}
		return bitmap;
	}

	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(source, x, y, width, height, m, filter);
		} catch (Throwable e) {
			e.printStackTrace();
			System.runFinalization();
			System.gc();
			// The retry drops the matrix and filtering, so the result is a plain width-by-height
			// crop of source with no scaling or rotation.
			bitmap = Bitmap.createBitmap(source, x, y, width, height, null, false);
		}
		return bitmap;
	}

	public static Bitmap decodeResource(Resources res, int id) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(res, id);
		} catch (Throwable e) {
			System.runFinalization();
			System.gc();
			// The retry decodes at half the width and height, a quarter of the memory.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			bitmap = BitmapFactory.decodeResource(res, id, options);
		}
		return bitmap;
	}

	public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		} catch (Throwable e) {
			System.runFinalization();
			System.gc();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Same half-size retry as decodeResource: a 200x100 image comes back as 100x50.
			options.inSampleSize = 2;
			bitmap = BitmapFactory.decodeByteArray(data, offset, length, options);
		}
		return bitmap;
	}

	public static void recycleAll() {
		int size = bitmapList.size();
		for (int i = 0; i < size; i++) {
			// Removing index 0 on each pass walks the list oldest first, and size is read once
			// because the list shrinks as it goes. A reference whose bitmap was already collected
			// is simply dropped.
			SoftReference<Bitmap> soft = bitmapList.remove(0);
			if (soft != null) {
				Bitmap bitmap = soft.get();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		bitmapList.clear();
		System.runFinalization();
		System.gc();
	}

	private static void recycle(int count) {
		int size = bitmapList.size();
		// Stops at the smaller of count and the current size, so recycle(10) on a 4-entry list
		// empties it without error.
		for (int i = 0; i < size && i < count; i++) {
			SoftReference<Bitmap> soft = bitmapList.remove(0);
			if (soft != null) {
				Bitmap bitmap = soft.get();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		System.runFinalization();
		System.gc();
	}
}
