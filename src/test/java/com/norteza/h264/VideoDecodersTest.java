/*
 * Encodes a known YUV 4:2:0 picture with jcodec's H.264 and VP8 encoders, puts OFFSET header bytes
 * before each coded frame as VideoDetails expects, and checks that the decoders give back planes
 * close to the known values. The decoders are shared instances, so each test calls reInit first.
 * Frames go in order, because later frames are predicted from earlier ones.
 */
package com.norteza.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norteza.DataChannelManager.VideoDetails;
import com.norteza.VirtualScreenDisplay.ScreenConstants;
import com.norteza.util.ArrayImageContainer;
import com.norteza.vp8.VP8Decoder;
import com.norteza.vp8.VP8Utils;
import com.norteza.vp8deprecated.DeprecatedVP8Decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Function;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.vpx.VP8Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frames coded by jcodec go through the decoders as the data channel hands them over. */
@RunWith(RobolectricTestRunner.class)
public class VideoDecodersTest {
	private static final int W = 100, H = 60, OFFSET = 13;

	/**
	 * Expected unsigned sample for plane 0 (Y), 1 (U) or 2 (V). For example, Y at (10, 10) in
	 * frame 3 is 30+10+10+60 = 110, and no value used here leaves 0..255.
	 */
	private static int value(int plane, int x, int y, int n) {
		return plane == 0 ? 30 + x + y + 20 * n : plane == 1 ? 80 + x + 10 * n : 180 - y;
	}

	/** Frame n of the known picture, coded, behind OFFSET bytes of header (and an IVF frame header). */
	private static byte[] frame(VideoEncoder enc, int n, boolean ivf) {
		Picture p = Picture.create(W, H, ColorSpace.YUV420J);
		for (int pl = 0; pl < 3; pl++) {
			byte[] d = p.getPlaneData(pl);
			for (int i = 0; i < d.length; i++)
				d[i] = (byte) (value(pl, i % p.getPlaneWidth(pl), i / p.getPlaneWidth(pl), n) - 128);
		}
		ByteBuffer coded = enc.encodeFrame(p, ByteBuffer.allocate(enc.estimateBufferSize(p))).getData();
		// Little-endian, so the VP8 frame header holds a 4-byte size and an 8-byte frame number.
		// For example, a 500-byte frame gives 13 + 12 + 500 = 525 bytes.
		ByteBuffer b = ByteBuffer.allocate(OFFSET + (ivf ? 12 : 0) + coded.remaining()).order(ByteOrder.LITTLE_ENDIAN);
		b.position(OFFSET);
		if (ivf)
			b.putInt(coded.remaining()).putLong(n);
		return b.put(coded).array();
	}

	/**
	 * Sums the absolute error of each plane and allows under 3 per sample, because both codecs
	 * lose detail. Chroma is read at half the width and height, using half the luma stride, so the
	 * U limit is 3 * 50 * 30 = 4500.
	 */
	private static void check(ArrayImageContainer c, int n) {
		assertEquals(W, c.getWidth());
		assertEquals(H, c.getHeight());
		byte[][] planes = {c.getDataY(), c.getDataU(), c.getDataV()};
		for (int pl = 0; pl < 3; pl++) {
			int s = pl == 0 ? 1 : 2;
			long diff = 0;
			for (int y = 0; y < H / s; y++)
				for (int x = 0; x < W / s; x++)
					diff += Math.abs((planes[pl][y * c.getStrideX() / s + x] & 0xff) - value(pl, x, y, n));
			assertTrue("plane " + pl + " frame " + n + " off by " + diff, diff < 3 * (W / s) * (H / s));
		}
	}

	private static VideoDetails details(byte[] frame) {
		return new VideoDetails(frame, OFFSET, ScreenConstants.IMAGE_DATA_ME);
	}

	@Test
	public void decodesH264AndTakesSuppliedFrames() {
		H264Encoder enc = H264Encoder.createH264Encoder();
		H264Decoder.getInstance().reInit();
		check(H264Decoder.getInstance().decode(details(frame(enc, 0, false))), 0);
		// frame 2 is predicted from frame 1, which is only supplied
		H264Decoder.getInstance().justSupplyFrame(details(frame(enc, 1, false)));
		check(H264Decoder.getInstance().decode(details(frame(enc, 2, false))), 2);
	}

	private static VP8Encoder decodeVP8(Function<VideoDetails, ArrayImageContainer> decoder) {
		VP8Encoder enc = VP8Encoder.createVP8Encoder(10);
		for (int n = 0; n < 3; n++)
			check(decoder.apply(details(frame(enc, n, true))), n);
		return enc;
	}

	@Test
	public void decodesVP8() {
		VP8Decoder.getInstance().reInit();
		VP8Encoder enc = decodeVP8(VP8Decoder.getInstance()::decode);
		// a supplied frame becomes the newest picture, which convertArrays turns into RGBA
		VP8Decoder.getInstance().justSupplyFrame(details(frame(enc, 3, true)));
		int[] size = new int[2];
		byte[] rgba = new byte[W * H * 4];
		VP8Utils.convertArrays(size, rgba, rgba.length);
		assertEquals(W, size[0]);
		assertEquals(H, size[1]);
		// Y 110, U 115, V 175 at (10, 10) in frame 3
		int at = (10 * W + 10) * 4;
		assertEquals(184, rgba[at] & 0xff, 6);
		assertEquals(76, rgba[at + 1] & 0xff, 6);
		assertEquals(83, rgba[at + 2] & 0xff, 6);
	}

	@Test
	public void decodesDeprecatedVP8() {
		DeprecatedVP8Decoder.getInstance().reInit();
		decodeVP8(DeprecatedVP8Decoder.getInstance()::decode);
	}
}
