/*
 * Receives each data-channel frame through OnVideoDataAvailable, either called directly or reached
 * from a DataMessageEvent on EventBus. It reads the header, decodes the image by its compression
 * type into one shared Bitmap, and then reports the size and strides to the renderer container.
 * mImage and mArgb are guarded by imageLock, which they share with drawImage on the drawing side.
 * Video frames go to the decoder picked by the server's protocol number; that decoder is
 * initialised on the first video frame and released in stop, which also unregisters from EventBus.
 */
package com.norteza.DataChannelManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.norteza.ConnectionChannelManager.ServerInfo;
import com.norteza.ServerInteractionManager.DataMessageEvent;
import com.norteza.ServerInteractionManager.VideoDataReceivedListener;
import com.norteza.VirtualScreenDisplay.IIdisplayViewRendererContainer;
import com.norteza.VirtualScreenDisplay.ScreenConstants;
import com.norteza.h264.H264Decoder;
import com.norteza.util.ArrayImageContainer;
import com.norteza.util.BitmapPool;
import com.norteza.util.ImageContainer;
import com.norteza.util.Logger;
import com.norteza.util.RLEImage;
import com.norteza.vp8.VP8Decoder;
import com.norteza.vp8deprecated.DeprecatedVP8Decoder;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javolution.context.ArrayFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Turns the frames of the data channel (MSMImageHeader + image) into the current picture, and
 * tells the renderer container when it changed. The picture is drawn with drawImage.
 */
public class DataChannelManager implements VideoDataReceivedListener {

	/**
	 * Frames shorter than this are dropped, and the image offset must not point inside it.
	 */
	private static final int HEADER_SIZE = 13;
	/**
	 * Static and set by every constructor, so the most recent instance's server decides
	 * isMACServer and the decoder choice for all instances.
	 */
	private static ServerInfo serverInfo;

	private final Object imageLock = new Object();
	/**
	 * Replaced or resized only while imageLock is held, because drawImage reads it from the
	 * drawing thread.
	 */
	private Bitmap mImage;
	private int[] mArgb;
	private IIdisplayViewRendererContainer mRenderer;
	/**
	 * Set by decodeVideo on the first video frame; stop releases a decoder only when it is set.
	 */
	private boolean decoderInited = false;

	public DataChannelManager(ServerInfo info) {
		serverInfo = info;
		// Registering is what routes USB DataMessageEvents to onDataMessageEvent; without stop the
		// bus keeps a reference to this instance.
		EventBus.getDefault().register(this);
	}

	public static boolean isMACServer() {
		return serverInfo != null && serverInfo.OSName() != null
				&& serverInfo.OSName().toLowerCase().contains("mac");
	}

	public void setRendererContainer(IIdisplayViewRendererContainer renderer) {
		mRenderer = renderer;
	}

	// USB: video packets come as events from the USB reader thread
	@Subscribe
	public void onDataMessageEvent(DataMessageEvent event) {
		OnVideoDataAvailable(event.getLength(), event.getData());
	}

	@Override
	public void OnVideoDataAvailable(int nDataLen, byte[] data) {
		// A length larger than the array would make every later read run past its end.
		if (data == null || nDataLen < HEADER_SIZE || nDataLen > data.length) {
			Logger.e("DataChannelManager: wrong frame length " + nDataLen);
			return;
		}
		// the decoders and LZJB read up to the array's end, so it must end with the frame
		if (data.length != nDataLen)
			data = Arrays.copyOf(data, nDataLen);

		MSMImageHeader header = new MSMImageHeader(data);
		int offset = header.getImageOffset();
		int width = header.getWidth();
		int height = header.getHeight();
		// The strides stay equal to the header size unless the video case replaces them with the
		// decoder's.
		int strideX = width;
		int strideY = height;
		if (offset < HEADER_SIZE || offset > nDataLen) {
			Logger.e("DataChannelManager: wrong image offset " + offset);
			return;
		}

		switch (header.getCompression()) {
		case ScreenConstants.IMAGE_DATA_EMPTY:
			return;
		case ScreenConstants.IMAGE_DATA_BMP: {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			// The BMP case swaps in a whole new bitmap instead of drawing into the old one, and
			// its decoded size overrides the header's.
			Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, nDataLen - offset, options);
			if (bmp == null) {
				Logger.e("DataChannelManager: can't decode picture");
				return;
			}
			width = bmp.getWidth();
			height = bmp.getHeight();
			strideX = width;
			strideY = height;
			synchronized (imageLock) {
				if (mImage != null)
					BitmapPool.putBitmap(mImage);
				mImage = bmp;
			}
			break;
		}
		case ScreenConstants.IMAGE_DATA_RLE: {
			int size = nDataLen - offset;
			byte[] rles = ArrayFactory.BYTES_FACTORY.array(size);
			System.arraycopy(data, offset, rles, 0, size);
			RLEImage rle = new RLEImage(rles, size, width, height, width);
			// An invalid RLE image returns before the lock, so the picture and the renderer keep
			// the previous frame.
			if (rle.InvalidRleImage())
				return;
			synchronized (imageLock) {
				prepareImage(width, height);
				rle.patch(mImage, false);
			}
			break;
		}
		case ScreenConstants.IMAGE_DATA_PIXELS_ARRAY: {
			// Four bytes per pixel, so a 640 x 480 frame must decompress to 1,228,800 bytes.
			int size = width * height * 4;
			byte[] pixels = LZJB.lzjb_decompress(data, offset, size);
			if (pixels == null) {
				Logger.e("DataChannelManager: can't decompress pixels");
				return;
			}
			ImageContainer container = new ImageContainer(ByteBuffer.wrap(pixels, 0, size), width, height);
			synchronized (imageLock) {
				prepareImage(container.getWidth(), container.getHeight());
				rgbaToBitmap(container.GetByteBuffer(), mImage);
			}
			// Returned to the array factory only after rgbaToBitmap has copied the pixels into the
			// bitmap.
			ArrayFactory.BYTES_FACTORY.recycle(pixels);
			break;
		}
		case ScreenConstants.IMAGE_DATA_ME: {
			// A null result ends this frame without touching the picture or the renderer.
			ArrayImageContainer yuv = decodeVideo(new VideoDetails(data, offset, ScreenConstants.IMAGE_DATA_ME));
			if (yuv == null)
				return;
			width = yuv.getWidth();
			height = yuv.getHeight();
			strideX = yuv.getStrideX();
			strideY = yuv.getStrideY();
			synchronized (imageLock) {
				prepareImage(width, height);
				yuvToBitmap(yuv, mImage);
			}
			break;
		}
		default:
			Logger.e("DataChannelManager: unknown image data type " + header.getCompression());
			return;
		}

		// Copied once, because stop can set mRenderer to null from another thread between the
		// check and the calls.
		IIdisplayViewRendererContainer renderer = mRenderer;
		if (renderer != null) {
			// True on the first frame and after any resolution change, e.g. going from 1280 x 720
			// to 1920 x 1080.
			boolean firstTime = renderer.getDataWidth() != width || renderer.getDataHeight() != height;
			renderer.setDataWidth(width);
			renderer.setDataHeight(height);
			renderer.setDataStrideX(strideX);
			renderer.setDataStrideY(strideY);
			renderer.renderDataUpdated(firstTime);
		}
	}

	/**
	 * Draws the current picture scaled into dst. Returns false while there is none.
	 */
	public boolean drawImage(Canvas canvas, Rect dst) {
		synchronized (imageLock) {
			// A recycled bitmap is never drawn; the caller gets false exactly as when there is no
			// picture.
			if (mImage == null || mImage.isRecycled())
				return false;
			canvas.drawBitmap(mImage, null, dst, null);
			return true;
		}
	}

	public void stop() {
		EventBus.getDefault().unregister(this);
		mRenderer = null;
		if (decoderInited) {
			// Uses the same protocol switch as decodeVideo, so the decoder that was initialised is
			// the one released.
			switch (serverInfo.hostDataProtocolInt()) {
			case 1: DeprecatedVP8Decoder.getInstance().unInitialize(); break;
			case 2: VP8Decoder.getInstance().unInitialize(); break;
			default: H264Decoder.getInstance().unInitialize(); break;
			}
			decoderInited = false;
		}
	}

	// 1: deprecated VP8, 2: VP8, 3: H.264 (the server's hostDataProtocolVersion)
	private ArrayImageContainer decodeVideo(VideoDetails details) {
		// The decoder is chosen again for every frame, but reInit runs only on the first video
		// frame after construction or stop.
		switch (serverInfo.hostDataProtocolInt()) {
		case 1:
			if (!decoderInited)
				DeprecatedVP8Decoder.getInstance().reInit();
			decoderInited = true;
			return DeprecatedVP8Decoder.getInstance().decode(details);
		case 2:
			if (!decoderInited)
				VP8Decoder.getInstance().reInit();
			decoderInited = true;
			return VP8Decoder.getInstance().decode(details);
		default:
			if (!decoderInited)
				H264Decoder.getInstance().reInit();
			decoderInited = true;
			return H264Decoder.getInstance().decode(details);
		}
	}

	// the current picture, reused when its size matches
	private void prepareImage(int width, int height) {
		// Same size: the bitmap is kept and overwritten. Otherwise the old one goes to the pool,
		// and a pooled bitmap of the new size is used or a new ARGB_8888 one is created.
		if (mImage != null && mImage.getWidth() == width && mImage.getHeight() == height)
			return;
		if (mImage != null)
			BitmapPool.putBitmap(mImage);
		mImage = BitmapPool.getBitmap(width, height);
		if (mImage == null)
			mImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	// YUV 4:2:0 planes (Y rows strideX apart, U and V rows strideX / 2 apart) to ARGB, BT.601
	private void yuvToBitmap(ArrayImageContainer yuv, Bitmap dst) {
		int width = yuv.getWidth();
		int height = yuv.getHeight();
		int stride = yuv.getStrideX();
		int chromaStride = stride / 2;
		byte[] dataY = yuv.getDataY();
		byte[] dataU = yuv.getDataU();
		byte[] dataV = yuv.getDataV();
		// Grown only, never shrunk, and shared with rgbaToBitmap; both run under imageLock.
		if (mArgb == null || mArgb.length < width * height)
			mArgb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Y is clamped at 16 first. With Y=16 and U=V=128, c=0 and every channel is
				// (0+128)>>8=0, which is black; with Y=235, c=298*219=65262 and
				// (65262+128)>>8=255, which is white.
				int c = 298 * Math.max((dataY[y * stride + x] & 0xFF) - 16, 0);
				// Halving x and y makes each U/V sample cover a 2 x 2 block of luma pixels.
				int chroma = (y >> 1) * chromaStride + (x >> 1);
				int u = (dataU[chroma] & 0xFF) - 128;
				int v = (dataV[chroma] & 0xFF) - 128;
				int r = clamp((c + 409 * v + 128) >> 8);
				int g = clamp((c - 100 * u - 208 * v + 128) >> 8);
				int b = clamp((c + 516 * u + 128) >> 8);
				mArgb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		dst.setPixels(mArgb, 0, width, 0, 0, width, height);
	}

	// bytes R, G, B, A per pixel (a device's ARGB_8888 memory order) to ARGB colours; set as
	// colours so the result doesn't depend on the bitmap's memory order where the app runs
	private void rgbaToBitmap(ByteBuffer rgba, Bitmap dst) {
		int count = dst.getWidth() * dst.getHeight();
		if (mArgb == null || mArgb.length < count)
			mArgb = new int[count];
		for (int i = 0; i < count; i++) {
			int p = rgba.getInt();
			// getInt reads big-endian by default: bytes 11 22 33 44 give p=0x11223344, p<<24 gives
			// 0x44000000 and p>>>8 gives 0x00112233, so the result is 0x44112233, i.e. A=44, R=11,
			// G=22, B=33.
			mArgb[i] = (p << 24) | (p >>> 8);
		}
		dst.setPixels(mArgb, 0, dst.getWidth(), 0, 0, dst.getWidth(), dst.getHeight());
	}

	private static int clamp(int value) {
		// The fixed-point results above can fall below 0 or exceed 255 for out-of-gamut YUV.
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
