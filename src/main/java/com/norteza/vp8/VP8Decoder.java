/*
 * Decodes IVF-framed VP8 video through native code into reusable YUV buffers. Callers take the
 * singleton and call reInit() before decode. decode checks and copies the payload, then
 * decodeFrame sizes the buffers from the first frame, skips frames until a key frame and updates
 * one shared ArrayImageContainer. justSupplyFrame instead hands data to the native supplyFrame and
 * returns null.
 */
package com.norteza.vp8;

import com.norteza.DataChannelManager.VideoDetails;
import com.norteza.util.ArrayImageContainer;
import com.norteza.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VP8Decoder 
{
    static final int IVF_FRAME_HDR_SZ = 12; /* 4 byte size + 8 byte timestamp */
    
	private static VP8Decoder instance;
	
	private byte[][][] mArr;
    /**
     * Static and only ever lowered: once a heap under 50,000,000 bytes sets it to 1, it stays 1.
     */
    private static int buf_size = 2;
	private int currentArrray =0;
	
	private ArrayImageContainer container = new ArrayImageContainer();
    private boolean reiniting = false;
    private byte[] mFrame;
    private int mWidth;
    private int mHeight;
    private boolean waitingForKeyFrame;
    private int[] mParams;
    
	public static VP8Decoder getInstance()
	{
		if(instance == null)
		{
			instance = new VP8Decoder();
		}
		
		return instance;
	}
	
	public void reInit()
	{
	    long maxMem = Runtime.getRuntime().maxMemory();
	    if(maxMem < 50000000)
	    {
	        buf_size = 1;
	        Logger.w("low memory "+maxMem);
	    }
	    
	    Logger.d("memory  "+Runtime.getRuntime().maxMemory());
	    // Defers buffer allocation to the next decodeFrame, which reads the size from the stream;
	    // decode needs this call first, since mParams is created only here.
	    reiniting = true;
	    mParams = new int[4];
        VP8Utils.initCodec();
	}
	
	public void unInitialize()
	{
	    mFrame = null;
	    mParams = null;
	    mArr = null;
	    System.gc();
	}
	
	private void reInit(int width, int heigth)
	{
	    System.gc();
	    
	    if(width <= 0 || heigth <= 0)
        {
            throw new IllegalArgumentException("dimensions "+width+"  |  "+heigth);
        }
	    mWidth = width;
        mHeight = heigth;
	    
	    waitingForKeyFrame = true;
	    Logger.e("initCodec "+width+"    "+heigth);
	    
	    
	    mArr = new byte[buf_size][3][];
	    
        for(int i=0; i<buf_size; i++)
        {
            // Each Y buffer is 1.2 times the power-of-two padded area, and U and V a quarter of
            // it: 640x480 pads to 1024x512, giving 629145 bytes for Y and 157286 each for U and V.
            mArr[i][0] = new byte[(int)( calculateStride(width)*calculateStride(heigth)*1.2)];
            mArr[i][1] = new byte[mArr[i][0].length/4];
            mArr[i][2] = new byte[mArr[i][0].length/4];     
        }
	}
	
	public ArrayImageContainer decode(VideoDetails videoDetails)
	{
	    // get the IVF frame header from the video data
	    // first 4 bytes are the little endian frame size
	    ByteBuffer bb = ByteBuffer.wrap(videoDetails.m_videoData);
	    bb.order(ByteOrder.LITTLE_ENDIAN);
	    int size = bb.getInt(videoDetails.mVideoDataOffset);
	    
	    int frameStart = videoDetails.mVideoDataOffset + IVF_FRAME_HDR_SZ;
	    // Rejects a negative size or one running past the array; with offset 0 and 1012 bytes,
	    // frameStart is 12 and size may be at most 1000.
	    if(size < 0 || frameStart > videoDetails.m_videoData.length || size > videoDetails.m_videoData.length - frameStart)
	    {
	        Logger.e("invalid frame size " + size);
	        return null;
	    }
	    
	    // now get the frame data
	    bb = ByteBuffer.wrap(videoDetails.m_videoData, frameStart, size);
	    
	    if(mFrame == null || mFrame.length < videoDetails.m_videoData.length) // we reuse this array
	        mFrame = new byte[videoDetails.m_videoData.length];
	    
	    bb.get(mFrame, 0, size);
        
        // decode the frame
	    return decodeFrame(mFrame, size);
	}
	
	/**
	 * Unlike decode, the stored size field is ignored and everything after the header is taken as
	 * the frame.
	 */
	public ArrayImageContainer justSupplyFrame(VideoDetails videoDetails)
    {
        // the frame follows its IVF frame header, as in decode
        int size = videoDetails.m_videoData.length - videoDetails.mVideoDataOffset - IVF_FRAME_HDR_SZ;
        
        if(mFrame == null || mFrame.length < videoDetails.m_videoData.length) // we reuse this array
            mFrame = new byte[videoDetails.m_videoData.length];

        System.arraycopy(videoDetails.m_videoData, videoDetails.mVideoDataOffset + IVF_FRAME_HDR_SZ, mFrame, 0, size);
        
        // decode the frame
        return supplyFrame(mFrame, size);
    }
	
	private byte[][] getYuv()
    {
	    // Incrementing before indexing makes the first frame use set 1 % buf_size, and with two
	    // sets consecutive frames alternate.
	    currentArrray++;     
	    
	    return new byte[][]{mArr[currentArrray%buf_size][0],mArr[currentArrray%buf_size][1],mArr[currentArrray%buf_size][2]};
    }

	/**
	 * decode frame of the selected size, and get the results.
	 * 
	 * @param video_data
	 *            VP8 frame
	 * @param length
	 *            frame size
	 * @return image container
	 * */
	private ArrayImageContainer decodeFrame(byte[] video_data, int length)
	{
	    if(reiniting)
	    {
	        VP8Utils.calculateDimensions(video_data, length, mParams);
	        // Throws IllegalArgumentException for non-positive sizes outside the try, so it
	        // escapes decode; reiniting stays true and the next frame retries.
	        reInit(mParams[0], mParams[1]);
	        reiniting = false;
	    }
	    
        byte[][] arrYuv = getYuv();
        byte[] arrY = arrYuv[0];
        byte[] arrU = arrYuv[1];
        byte[] arrV = arrYuv[2];
	    
	    
		try
		{
			if(waitingForKeyFrame)
			{
			    // a cleared lowest bit marks a key frame
			    if((video_data[0]&1)==0)
			    {
			    	VP8Utils.decodeFrame(arrY, arrU, arrV, video_data,length,mParams);
			    	waitingForKeyFrame = false;
			    }
			    else
			        return null;
			}
			else
			{
				VP8Utils.decodeFrame(arrY, arrU, arrV, video_data,length,mParams);
			}
			
			// If the native decoder leaves width or height at zero, the reInit size and its padded
			// strides are used instead.
			if(mParams[0]==0 || mParams[1] == 0)
			{
			    mParams[0] = mWidth;
			    mParams[1] = mHeight;
			    mParams[2] = calculateStride(mWidth);
			    mParams[3] = calculateStride(mHeight);
			}
			// The same container object is updated and returned for every frame.
			container.update(arrY, arrU, arrV, mParams[0], mParams[1], mParams[2], mParams[3]);
			
		}
		catch(Exception e)
		{
			Logger.e("zzzzzzzzzzzzzzzz  exception ", e);
			return null;
		}		
			
		return container;
	}
	
	private ArrayImageContainer supplyFrame(byte[] video_data, int length)
    {
        try
        {
            VP8Utils.supplyFrame(video_data, length);
        }
        catch (Exception e)
        {
            Logger.e("H264 Decoder", "exception " + e.toString());
        }

        return null;
    }
	
	private static int calculateStride(int dimension)
    {
        int ret = 0;
        double tmp = Math.log10(dimension)/Math.log10(2);
        
        // Rounds up to a power of two via log2: 480 gives about 8.91, so 2^9=512.
        if((tmp-(int)tmp) == 0) 
        {
            ret = (int)Math.pow(2, (int)tmp);
        }
        else
        {
            ret = (int)Math.pow(2, (int)tmp + 1);
        }
        
        return ret;
    }
}
