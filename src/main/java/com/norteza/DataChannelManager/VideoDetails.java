package com.norteza.DataChannelManager;

public class VideoDetails 
{
	public byte[] m_videoData = null;
	public int mVideoDataOffset = 0;
	public int m_compressionAlgo;
	public VideoDetails(byte[] videoData, int videoDataOffset, int compressionAlgo)
	{
		m_videoData = videoData;
		mVideoDataOffset = videoDataOffset;
		m_compressionAlgo = compressionAlgo;
	}
	
	/*
	 *
	 * public int getVideoDataLen()
	 * Function to return the length of video data.
	 */
	public int getVideoDataLen()
	{
		return m_videoData.length - mVideoDataOffset;
	}
}
