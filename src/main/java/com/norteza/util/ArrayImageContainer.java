/*
 * Holds one YUV picture as three plane arrays, plus its visible width and height and its row
 * strides. update() checks the planes before storing them, and the getters return those same
 * arrays, so callers see any later writes into them.
 */
package com.norteza.util;

public class ArrayImageContainer {
	private byte[] mDataY;
	private byte[] mDataU;
	private byte[] mDataV;
	private int mWidth;
	private int mHeight;
	private int mStrideX;
	private int mStrideY;

	public ArrayImageContainer() {
	}
	
	//mDataX.length might be larger, but this is not a copy operation - so process it all.
	//we need to keep the original width & height for proper scaling
	public void update(byte[] dataY, byte[] dataU, byte[] dataV, int aWidth,
			int aHeigth, int strideX, int strideY) {

		if (dataY == null) {
			throw new NullPointerException("dataY");

		}

		if (dataU == null) {
			 throw new NullPointerException("dataU");
		}

		if (dataV == null) {
			 throw new NullPointerException("dataV");
		}

		if (aWidth <= 0)
			throw new IllegalArgumentException("width " + aWidth);

		if (aHeigth <= 0)
			throw new IllegalArgumentException("heigth " + aHeigth);
		// Sizes are checked against width and height, not against the strides: 640x480 needs at
		// least 307200 Y bytes and 76800 bytes each for U and V.
		if (dataY.length < aWidth * aHeigth)
			throw new IllegalArgumentException("data " + dataY.length + " | " + aWidth + " | "
					+ aHeigth);

		// The product is divided by 4 after multiplying, so odd sizes round down: 5x5 needs only 6
		// bytes.
		if (dataU.length < aWidth * aHeigth

				/ 4)
			throw new IllegalArgumentException("data " + dataU.length + " | "
					+ (aWidth / 2) + " | " + (aHeigth / 2));

		if (dataV.length < aWidth * aHeigth

				/ 4)
			throw new IllegalArgumentException("data " + dataV.length + " | "
					+ (aWidth / 2) + " | " + (aHeigth / 2));

		mDataY = dataY;
		mDataU = dataU;
		mDataV = dataV;
		mWidth = aWidth;
		mHeight = aHeigth;
		// Strides are stored without any check.
		mStrideX = strideX;
		mStrideY = strideY;

	}

	public byte[] getDataY() {
		return mDataY;
	}

	public byte[] getDataU() {
		return mDataU;
	}

	public byte[] getDataV() {
		return mDataV;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getStrideX() {
		return mStrideX;
	}

	public int getStrideY() {
		return mStrideY;
	}

}
