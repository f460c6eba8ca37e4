/*
 * Holds one image, either as a raw ByteBuffer or as a Bitmap, together with its width and height;
 * the constructor used decides which of the two getters returns non-null.
 */
package com.norteza.util;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ImageContainer {
	private ByteBuffer mBufer;
	private Bitmap mBitmap;
	private int mWidth;
	private int mHeigth;
	
	public ImageContainer(ByteBuffer bb, int width, int heigth)
	{
		// A null source is rejected; width and height are stored without checks.
		if (bb == null) { throw new IllegalArgumentException("bb"); }
		
		mBufer = bb;
		mWidth = width;
		mHeigth = heigth;
	}
	
	public ImageContainer(Bitmap bitmap, int width, int heigth)
	{
		if (bitmap == null) { throw new IllegalArgumentException("bb"); }
		
		mBitmap = bitmap;
		mWidth = width;
		mHeigth = heigth;
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	
	public int getHeight()
	{
		return mHeigth;
	}
	
	public ByteBuffer GetByteBuffer()
	{
		return mBufer;
	}
	
	public Bitmap getBitmap()
	{
		return mBitmap;
	}
}
