/*
 * Parses a fixed image header from a raw byte array: ints at bytes 0, 4 and 8 give offset, width
 * and height, and byte 12 gives compression, so the array needs at least thirteen bytes.
 */
package com.norteza.DataChannelManager;

public class MSMImageHeader 
{
	private int imageOffset = 0;
	private int width = 0;
	private int height = 0;
	private byte compression = -1;
	
	public MSMImageHeader(byte[] actualData)
	{
		imageOffset = ByteArrayUtilities.byteArrayToInt(actualData, 0);
		
		if(DataChannelManager.isMACServer())
		{
			width = ByteArrayUtilities.byteArrayToInt(actualData, 4);
		}
		else
		{
			width = ByteArrayUtilities.byteArrayToInt(actualData, 4);
		}
		height = ByteArrayUtilities.byteArrayToInt(actualData, 8);
		compression = actualData[12];
	}

	public int getImageOffset() { return imageOffset; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public byte getCompression() { return compression; }
}
