/*
 * Turns incoming video frames into Y, U and V planes through the native H264Utils calls, using one
 * lazily created shared instance. reInit() starts the codec and arms a flag so that the next
 * decoded frame supplies the picture size. The plane buffers are then allocated, and the decoder
 * waits for a frame that passes the first-byte test. decode() copies the payload past its offset
 * into a reused scratch array and decodes it into the next buffer set in rotation. It returns the
 * same container object on every call, updated to point at those planes.
 */
package com.norteza.h264;

import com.norteza.DataChannelManager.VideoDetails;
import com.norteza.util.ArrayImageContainer;
import com.norteza.util.Logger;

public class H264Decoder {

	private static H264Decoder instance = null;
	private int[] mParams;
	private boolean waitingForKeyFrame;
	private int mWidth;
	private int mHeight;
	private int mStrideW;
	private int mStrideH;
	private int currentArrray = 0;
	private byte[][][] mArr;
	/**
	 * Number of buffer sets used in rotation. It is static, reInit() lowers it to 1 on low memory,
	 * and nothing here raises it again.
	 */
	private static int buf_size = 2;
	private byte[] mFrame;
	private ArrayImageContainer container = new ArrayImageContainer();
	private boolean reiniting = false;

	public static H264Decoder getInstance(){
		if(instance == null){
			instance = new H264Decoder();
		}
		return instance;
	}


	/**
	 * Must run before the first decode, because it allocates mParams and sets reiniting so that
	 * the next decodeFrame reads the frame size. If the maximum heap is under 50,000,000 bytes,
	 * only one buffer set is used.
	 */
	public void reInit() {
		long memory = Runtime.getRuntime().maxMemory();
		if (memory < 50 * 1000 * 1000) {
			Logger.w("low memory " + memory);
			buf_size = 1;
		}
		Logger.d("memory  " + Runtime.getRuntime().maxMemory());
		reiniting = true;
		mParams = new int[4];
		H264Utils.initCodec();
	}

	/**
	 * Drops the buffers. Decoding afterwards needs reInit() again, which reallocates them on the
	 * next frame.
	 */
	public void unInitialize(){
		mFrame = null;
		mParams = null;
		mArr = null;
		System.gc();
	}

	private void reInit(int width, int heigth) {
		System.gc();
		if (width <= 0 || heigth <= 0)
			throw new IllegalArgumentException("dimensions " + width + "  |  " + heigth);

		mWidth = width;
		mHeight = heigth;
		mStrideW = calculateStride(width);
		mStrideH = calculateStride(heigth);

		waitingForKeyFrame = true;
		Logger.i("initCodec " + width + "    " + heigth);

		// With strides 1024 and 512 (a 640x480 frame), Y gets (int)(524288 * 1.2) = 629145 bytes,
		// and U and V get a quarter of that, 157286 each.
		mArr = new byte[buf_size][3][];
		for (int i = 0; i < buf_size; i++) {
			mArr[i][0] = new byte[(int) (mStrideW * mStrideH * 1.2)];
			mArr[i][1] = new byte[mArr[i][0].length / 4];
			mArr[i][2] = new byte[mArr[i][0].length / 4];
		}
	}

	public ArrayImageContainer decode(VideoDetails videoDetails) {

		int size = videoDetails.m_videoData.length - videoDetails.mVideoDataOffset;

		// The scratch array only grows, and it is sized to the whole input array rather than the
		// copied part. Bytes past size may be stale, so the length travels with it.
		if(mFrame == null || mFrame.length < videoDetails.m_videoData.length){
			mFrame = new byte[videoDetails.m_videoData.length];
		}

		System.arraycopy(videoDetails.m_videoData, videoDetails.mVideoDataOffset, mFrame, 0, size);

		return decodeFrame(mFrame, size);
	}

	public ArrayImageContainer justSupplyFrame(VideoDetails videoDetails) {

		int size = videoDetails.m_videoData.length - videoDetails.mVideoDataOffset;

		if(mFrame == null || mFrame.length < videoDetails.m_videoData.length){
			mFrame = new byte[videoDetails.m_videoData.length];
		}

		System.arraycopy(videoDetails.m_videoData, videoDetails.mVideoDataOffset, mFrame, 0, size);

		return supplyFrame(mFrame, size);
	}

	private byte[][] getYuv() {

		// The counter is incremented before the modulo, so with buf_size 2 the first call uses set
		// 1, then set 0, and so on. A plane is reused buf_size calls later, skipped frames
		// included.
		currentArrray++;
		return new byte[][] {
				mArr[currentArrray % buf_size][0],
				mArr[currentArrray % buf_size][1],
				mArr[currentArrray % buf_size][2]};
	}

	private ArrayImageContainer decodeFrame(byte[] video_data, int length) {

		if (reiniting) {
			// reInit takes width and height from mParams[0] and [1] as the native call left them.
			// A non-positive value throws IllegalArgumentException to the caller, because this
			// runs outside the try, and reiniting stays true.
			H264Utils.calculateDimensions(video_data, length, mParams);
			reInit(mParams[0], mParams[1]);
			reiniting = false;
		}

		byte[][] arrYuv = getYuv();
		byte[] arrY = arrYuv[0];
		byte[] arrU = arrYuv[1];
		byte[] arrV = arrYuv[2];

		ArrayImageContainer result = null;

		try {
			// While waiting, only a frame whose first byte has its low bit clear is decoded. Other
			// frames are skipped and give no picture.
			if (!waitingForKeyFrame || (video_data[0] & 1) == 0) {
				H264Utils.decodeFrame(arrY, arrU, arrV, video_data, length, mParams);
				waitingForKeyFrame = false;
			} else {
				return null;
			}

			// If the native decode left width or height at zero, the stored size and power-of-two
			// strides are reported instead.
			if (mParams[0] == 0 || mParams[1] == 0) {
				mParams[0] = mWidth;
				mParams[1] = mHeight;
				mParams[2] = mStrideW;
				mParams[3] = mStrideH;
			}
			this.container.update(arrY, arrU, arrV, mParams[0], mParams[1], mParams[2], mParams[3]);
			result = this.container;
		} catch (Exception exc) {
			// Any failure here, including update rejecting plane sizes, is logged and leaves
			// result null.
			Logger.e("H264 Decoder", "exception " + exc.toString());
		}
		return result;
	}

	private ArrayImageContainer supplyFrame(byte[] video_data, int length) {
		try {
			// Feeds the bytes to the native side without producing planes; the method returns null
			// in every case.
			H264Utils.supplyFrame(video_data, length);
		} catch (Exception exc) {
			Logger.e("H264 Decoder", "exception " + exc.toString());
		}
		return null;
	}

	private static int calculateStride(int value) {
		// Rounds up to a power of two: 640 gives a log2 of about 9.32, so 2^10 = 1024, and 480
		// gives about 8.91, so 512.
		double res = Math.log10(value) / Math.log10(2);

		double val = res - (int) res;
		if (val == 0) {
			return (int)Math.pow(2.0, (int)res);
		} else {
			return (int)Math.pow(2.0, (int)res + 1);
		}
	}

}
