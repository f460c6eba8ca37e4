/*
 * Static, synchronized pool of byte arrays. get() takes the first pooled array at least as long as
 * requested, which may be longer, or allocates a new one.
 */
package com.norteza.util;

import java.util.Iterator;
import java.util.LinkedList;

public class ByteBufferPool {

	private static LinkedList<byte[]> data = new LinkedList<byte[]>();
	private static int mTotalSize = 0;

	public static synchronized byte[] get(int size) {
		for(Iterator<byte[]> it = data.iterator(); it.hasNext(); ) {
			byte[] item = it.next();
			if(item.length >= size) {
				it.remove();
				mTotalSize -= item.length;
				return item;
			}
		}
		return new byte[size];
	}

	public static synchronized void put(byte[] buf) {
		// The check runs before adding, so one buffer can push the total past the limit.
		if (mTotalSize >  5 * 1024 * 1024) return;  // 5 mb max
		data.add(buf);
		mTotalSize += buf.length;
	}

    public static synchronized void clear() {
        mTotalSize = 0;
        data.clear();
    }
}
