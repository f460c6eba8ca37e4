/*
 * Keeps a static, synchronized pool of reusable bitmaps, holding at most 11.
 */
package com.norteza.util;

import android.graphics.Bitmap;

import java.util.LinkedList;

public class BitmapPool {
	private static LinkedList<Bitmap> stack = new LinkedList<Bitmap>();

	/**
	 * Polls until a bitmap of exactly the requested size turns up. Recycled or mismatched ones are
	 * dropped from the pool on the way, the mismatched ones without recycling, and null is
	 * returned once the pool is empty.
	 */
	public static synchronized Bitmap getBitmap(int width, int height) {
		Bitmap bmp = null;
		while (bmp == null) {
			if (stack.size() > 0) {
				bmp = stack.poll();

				if (bmp != null && bmp.isRecycled()) {
					Logger.d("recycled bmp in Pool. strange. skip.");
					bmp = null;
					continue;
				}
				if (bmp != null && (bmp.getWidth() != width
						|| bmp.getHeight() != height))
					bmp = null;
			} else {
				break;
			}
		}
		return bmp;
	}

	public static synchronized void putBitmap(Bitmap bmp) {
		if (!bmp.isMutable()) {
			bmp.recycle();
			return;
		}

		if (stack.size() > 10) {
			bmp.recycle();
		} else {
			stack.add(bmp);
		}
	}

	public static synchronized void clear() {
		while (stack.size() != 0) {
			stack.poll().recycle();
		}
	}

	public static synchronized  int size() {
		return stack.size();
	}
}
