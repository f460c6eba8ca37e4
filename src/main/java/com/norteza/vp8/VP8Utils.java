package com.norteza.vp8;

public class VP8Utils
{
	/**
	 * loads the native decoder library
	 * */
	static
	{
		System.loadLibrary("VP8Decoder");
	}
	
	/**
	 * initialize native codec 
	 * */
	public static native void initCodec();
	
	/**
	 * supply compressed VP8 data 
	 * */
	public static native void supplyFrame(byte[] buffer, int length);
	
	/**
	 * decodes frame and updates supplied image arrays 
	 * */
	public static native void decodeFrame(byte[] outY, byte[] outU, 
			byte[] outV, byte[] decBuf, int szDecBuf, int[] oParams);
	
	/**
	 * calculates output dimensions into oParams {width,height,pitchWidth,pitchHeight}
	 * */
	public static native void calculateDimensions(byte[] decBuf, int szDecBuf, int[] oParams);
	
	/**
	 * converts decoded YUV pixels to RGBA 
	 * */
	public static native void convertArrays(int[] width, byte[] out, int length);
}
