/*
 * Each nextFrame call draws a new picture (a gradient with a border, an orange disc whose position
 * follows sine and cosine of the frame number, the title, the clock time, frame number and type)
 * and encodes it by type: "png" through ImageIO, "rle" as a diff against the previous call's
 * pixels, "lzjb" as LZJB-compressed RGBA bytes, "h264" through jcodec, and any other type as a
 * jcodec VP8 frame behind a 12-byte little-endian length and frame-number header. The result is
 * prefixed with a 13-byte little-endian header: int 13, width, height, then one compression byte.
 * The previous pixels and the frame counter advance on every call, and each encoder is created on
 * first use and then reused. For video types, the size is rounded down to a multiple of 16, with
 * 16 as the minimum.
 */
package com.norteza.stubs;

import com.norteza.VirtualScreenDisplay.ScreenConstants;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.vpx.VP8Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Part of the STAND-IN desktop server (see DesktopServerStub): draws a picture that changes over
 * time and encodes it as one data channel frame (13-byte MSMImageHeader + image) in the image
 * type chosen on the stand-in's command line.
 */
class StubFrames {

    private final String type;
    private final String title;
    private final int width;
    private final int height;
    private final BufferedImage image;
    private int[] previous;
    private int frameNo;
    private VP8Encoder vp8;
    private H264Encoder h264;

    StubFrames(String type, String title, int width, int height) {
        this.type = type;
        this.title = title;
        // the video encoders work on whole 16x16 macroblocks
        final boolean video = type.startsWith("vp8") || type.equals("h264");
        this.width = video ? Math.max(16, width & ~15) : width;
        this.height = video ? Math.max(16, height & ~15) : height;
        image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    /** Draws the next picture and returns the frame: header + image bytes. */
    byte[] nextFrame() throws IOException {
        draw();
        final int[] px = image.getRGB(0, 0, width, height, null, 0, width);
        byte[] data;
        int compression;
        switch (type) {
            case "png":
                compression = ScreenConstants.IMAGE_DATA_BMP;
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                data = png.toByteArray();
                break;
            case "rle":
                compression = ScreenConstants.IMAGE_DATA_RLE;
                data = rle(px, previous);
                break;
            case "lzjb":
                compression = ScreenConstants.IMAGE_DATA_PIXELS_ARRAY;
                data = lzjbCompress(rgba(px));
                break;
            case "h264":
                compression = ScreenConstants.IMAGE_DATA_ME;
                if (h264 == null) {
                    h264 = H264Encoder.createH264Encoder();
                }
                data = encode(h264, px);
                break;
            default: // vp8, vp8old: the 12-byte IVF frame header, then the VP8 frame
                compression = ScreenConstants.IMAGE_DATA_ME;
                if (vp8 == null) {
                    vp8 = VP8Encoder.createVP8Encoder(10);
                }
                final byte[] frame = encode(vp8, px);
                data = ByteBuffer.allocate(12 + frame.length).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                        .putInt(frame.length).putLong(frameNo).put(frame).array();
                break;
        }
        previous = px;
        frameNo++;
        return ByteBuffer.allocate(13 + data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putInt(13).putInt(width).putInt(height).put((byte) compression).put(data).array();
    }

    private void draw() {
        final Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(20, 40, 90), width, height, new Color(120, 60, 110)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(230, 230, 230));
        g.setStroke(new BasicStroke(3));
        g.drawRect(8, 8, width - 17, height - 17);
        final int size = Math.max(16, Math.min(width, height) / 5);
        final int x = (int) ((width - size) * (0.5 + 0.5 * Math.sin(frameNo / 10.0)));
        final int y = (int) ((height - size) * (0.5 + 0.5 * Math.cos(frameNo / 14.0)));
        g.setColor(Color.ORANGE);
        g.fillOval(x, y, size, size);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(width, height) / 18)));
        g.drawString(title, 20, 20 + height / 16);
        g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "  #" + frameNo + "  " + type,
                20, 20 + height / 8);
        g.dispose();
    }

    /**
     * The diff that RLEImage applies: records of a 2-byte little-endian count; high bit set = skip
     * that many unchanged pixels, else 3 colour bytes (blue, green, red) for that many pixels.
     * Stride = width. Without a previous picture every pixel is written.
     */
    static byte[] rle(int[] px, int[] prev) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < px.length) {
            int run = 1;
            if (prev != null && prev[i] == px[i]) {
                while (i + run < px.length && run < 0x7FFF && prev[i + run] == px[i + run]) {
                    run++;
                }
                out.write(run & 0xFF);
                out.write((run >> 8) | 0x80);
            } else {
                while (i + run < px.length && run < 0x7FFF && px[i + run] == px[i]
                        && (prev == null || prev[i + run] != px[i + run])) {
                    run++;
                }
                out.write(run & 0xFF);
                out.write(run >> 8);
                out.write(px[i] & 0xFF);
                out.write((px[i] >> 8) & 0xFF);
                out.write((px[i] >> 16) & 0xFF);
            }
            i += run;
        }
        if (out.size() == 0) { // nothing changed: skip the first pixel again
            out.write(1);
            out.write(0x80);
        }
        return out.toByteArray();
    }

    /** ARGB_8888 as an Android Bitmap holds it in memory: bytes R, G, B, A per pixel. */
    static byte[] rgba(int[] px) {
        final byte[] out = new byte[px.length * 4];
        for (int i = 0; i < px.length; i++) {
            out[i * 4] = (byte) (px[i] >> 16);
            out[i * 4 + 1] = (byte) (px[i] >> 8);
            out[i * 4 + 2] = (byte) px[i];
            out[i * 4 + 3] = (byte) 0xFF;
        }
        return out;
    }

    private static final int MATCH_BITS = 6;
    private static final int MATCH_MIN = 3;
    private static final int MATCH_MAX = (1 << MATCH_BITS) + (MATCH_MIN - 1);
    private static final int OFFSET_MASK = (1 << (16 - MATCH_BITS)) - 1;
    private static final int LEMPEL_SIZE = 1024;

    /** LZJB compression, the counterpart of LZJB.lzjb_decompress (ZFS's lzjb_compress). */
    static byte[] lzjbCompress(byte[] src) {
        final byte[] dst = new byte[src.length + src.length / 8 + 16];
        final int[] lempel = new int[LEMPEL_SIZE];
        int s = 0;
        int d = 0;
        int copymap = 0;
        int copymask = 1 << 7;
        while (s < src.length) {
            copymask <<= 1;
            if (copymask == (1 << 8)) {
                copymask = 1;
                copymap = d;
                dst[d++] = 0;
            }
            if (s > src.length - MATCH_MAX) {
                dst[d++] = src[s++];
                continue;
            }
            int hash = ((src[s] & 0xFF) << 16) + ((src[s + 1] & 0xFF) << 8) + (src[s + 2] & 0xFF);
            hash += hash >> 9;
            hash += hash >> 5;
            final int h = hash & (LEMPEL_SIZE - 1);
            final int offset = (s - lempel[h]) & OFFSET_MASK;
            lempel[h] = s;
            final int cpy = s - offset;
            if (offset != 0 && cpy >= 0 && src[s] == src[cpy] && src[s + 1] == src[cpy + 1]
                    && src[s + 2] == src[cpy + 2]) {
                dst[copymap] |= copymask;
                int mlen = MATCH_MIN;
                while (mlen < MATCH_MAX && src[s + mlen] == src[cpy + mlen]) {
                    mlen++;
                }
                dst[d++] = (byte) (((mlen - MATCH_MIN) << (8 - MATCH_BITS)) | (offset >> 8));
                dst[d++] = (byte) offset;
                s += mlen;
            } else {
                dst[d++] = src[s++];
            }
        }
        return java.util.Arrays.copyOf(dst, d);
    }

    /**
     * YUV 4:2:0 in BT.601 video range, as the app turns it back into RGB (jcodec keeps samples
     * minus 128), then one coded frame.
     */
    private byte[] encode(VideoEncoder encoder, int[] px) {
        final Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
        final byte[] yp = pic.getPlaneData(0);
        final byte[] up = pic.getPlaneData(1);
        final byte[] vp = pic.getPlaneData(2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int c = px[y * width + x];
                final int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                yp[y * width + x] = (byte) (16 + ((66 * r + 129 * g + 25 * b + 128) >> 8) - 128);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    final int i = (y / 2) * (width / 2) + x / 2;
                    up[i] = (byte) ((-38 * r - 74 * g + 112 * b + 128) >> 8);
                    vp[i] = (byte) ((112 * r - 94 * g - 18 * b + 128) >> 8);
                }
            }
        }
        final ByteBuffer out = encoder.encodeFrame(pic, ByteBuffer.allocate(encoder.estimateBufferSize(pic))).getData();
        final byte[] bytes = new byte[out.remaining()];
        out.get(bytes);
        return bytes;
    }
}
