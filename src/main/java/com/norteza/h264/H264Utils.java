/*
 * Declares the native codec functions implemented in the H264Decoder library, which the static
 * initializer loads when the class is first used, so a missing library fails there.
 */
package com.norteza.h264;

public class H264Utils {

	
    static {
        System.loadLibrary("H264Decoder");
    }
    
    public static native void initCodec();
    
    public static native void calculateDimensions(byte[] data, int length, int[] params);
    
    public static native void decodeFrame(byte[] y, byte[] u, byte[] v, byte[] data, int length, int[] params);
    
    public static native void supplyFrame(byte[] data, int length);
    
}
