package com.norteza.vp8deprecated;

public class DeprecatedVP8Utils
{
	/**
	 * loads the native decoder library
	 * */
	static
	{
		System.loadLibrary("DeprecatedVP8Decoder");
	}
	
	/**
	 * initialize native codec 
	 * */
	public static native void initCodec();
	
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
