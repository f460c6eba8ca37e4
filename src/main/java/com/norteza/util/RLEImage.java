/*
 * Decodes a run-length-encoded pixel diff and paints it onto a Bitmap of the same size. The
 * constructor checks and stores the buffer, and patch picks one of two decoders that read the same
 * format. Each record has a two-byte little-endian count: with the top bit clear, three colour
 * bytes follow and are painted count times; with it set, that many pixels are skipped. The small
 * path calls setPixel for each pixel, while the big path copies the bitmap into a static int array
 * shared by all instances, edits it and writes it back once.
 */
package com.norteza.util;

import android.graphics.Bitmap;

import javolution.context.ArrayFactory;

public class RLEImage {

  private int mWidth;
  private int mHeight;
  private int mStride;
  static private int[] pixels = null;
  private boolean _invalidImage;

  /**
   * A size of zero or more than the array length, or a non-positive stride, only flags the image
   * invalid; the other fields then keep their defaults.
   */
  public RLEImage(byte[] rles, int size, int width, int height, int stride) {
    if (size > rles.length || size <= 0 || rles.length == 0 || stride <= 0) {
      Logger.d("Wrong data for setDiffImage, rle.length = " + rles.length
          + " size = " + size);
      _invalidImage = true;
    } else {
      mBuffer = rles;
      mSize = size;
      mWidth = width;
      mHeight = height;
      mStride = stride;
    }
  }

  public boolean InvalidRleImage() {
    return _invalidImage;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }

  private int mSize;
  private byte[] mBuffer;

  /**
   * modifies the src image to add the RLE changes downloaded
   */
  public boolean patch(final Bitmap src, boolean fullApply) {
    // small diffs are set pixel by pixel, big ones or full applies in bulk
    if (mBuffer.length > 5000 || fullApply)
      return patchForBigChange(src);
    else
      return patchForSmallChange(src);
  }

  /**
   * modifies the src image to add the RLE changes downloaded
   */
  public boolean patchForSmallChange(final Bitmap src) {
    if (!src.isRecycled()
        && (src.getWidth() == mWidth && src.getHeight() == mHeight)) {

      int len;
      int data;
      int y = 0, x = 0;
      int i = 0;
      int c = 0;
      // Each record begins with count bytes at i and i+1, so the loop runs only while i+1 is still
      // inside the mSize valid bytes.
      int rleLen = mSize - 1;

      while (i < rleLen) {
        len = (mBuffer[i] & 0x00FF) | ((mBuffer[i + 1] & 0x00FF) << 8);
        i += 2;
        if (len <= 0x7FFF) {
          // The three colour bytes must lie inside the array; if not, decoding stops and returns
          // true, keeping pixels already set and leaving the buffer unrecycled.
          if (i + 2 >= mBuffer.length) {
            Logger.d("RLE data is bigger than image, mSize " + mSize
                + " len " + mBuffer.length);
            return true;
          }
          // Addition binds before the OR, so alpha is forced to 0xFF; for example, bytes 03 00 10
          // 20 30 give count 3 and colour 0xFF302010, painted on three consecutive pixels.
          data = (mBuffer[i] & 0x00FF) + ((mBuffer[i + 1] & 0x00FF) << 8)
              + ((mBuffer[i + 2] & 0x00FF) << 16) | 0xFF000000;
          i += 3;
          for (int j = 0; j < len; j++) {
            // The position advances along rows of mStride pixels; columns from mWidth up to
            // mStride and rows past mHeight are counted but never drawn.
            if (x == mStride) {
              x = 0;
              y++;
            }

            if (x < mWidth && y >= 0 && y < mHeight) {
              src.setPixel(x, y, data);
              c++;
            }

            x++;
          }
        } else {
          // high bit set: skip the given number of pixels
          x += len & 0x7FFF;
          // Example: with stride 100, x at 90 and a skip of 25, x becomes 115, so one row is added
          // and x becomes 15.
          if (x >= mStride) {
            int h = x / mStride;
            x %= mStride;
            y += h;
          }
        }
      }

      // After this the array belongs to the pool, so each instance should be patched only once.
      ArrayFactory.BYTES_FACTORY.recycle(mBuffer);

      Logger.v("Change " + c + " pixels in small");
    }
    else {
      Logger.d("Wrong size of bitmap");
      return false;
    }
    return true;
  }

  public boolean patchForBigChange(final Bitmap src) {
    if (!src.isRecycled()
        && (src.getWidth() == mWidth && src.getHeight() == mHeight)) {

      int len;
      int data;
      int y = 0, x = 0;
      int i = 0;
      int c = 0;
      int rleLen = mSize - 1;
      // Row length of the pixels array that getPixels and setPixels use (never less than the width).
      int width = src.getRowBytes() / 4;

      // The array is static, shared by every instance and only ever grows; it is reallocated only
      // when a bitmap needs more ints than it holds.
      if (pixels == null || pixels.length < src.getHeight() * width)
        pixels = new int[src.getHeight() * width];
      // The current pixels are read first so that skipped positions keep their old colours when
      // the array is written back.
      src.getPixels(pixels, 0, width, 0, 0, src.getWidth(), src.getHeight());

      while (i < rleLen) {
        len = (mBuffer[i] & 0x00FF) | ((mBuffer[i + 1] & 0x00FF) << 8);
        i += 2;
        if (len <= 0x7FFF) {
          if (i + 2 >= mBuffer.length) {
            Logger.d("RLE data is bigger than image, mSize " + mSize
                + " len " + mBuffer.length);
            return true;
          }
          // The same ARGB int as patchForSmallChange: getPixels and setPixels convert from and to
          // the bitmap's memory layout.
          data = (mBuffer[i] & 0x00FF) + ((mBuffer[i + 1] & 0x00FF) << 8)
              + ((mBuffer[i + 2] & 0x00FF) << 16) | 0xFF000000;
          i += 3;
          for (int j = 0; j < len; j++) {
            if (x == mStride) {
              x = 0;
              y++;
            }

            if (x < mWidth && y >= 0 && y < mHeight) {
              // The index uses the array's row length, not mStride, which only moves the decoder's
              // position.
              pixels[y * width + x] = data;
              c++;
            }
            x++;
          }
        } else {
          // high bit set: skip the given number of pixels
          x += len & 0x7FFF;
          if (x >= mStride) {
            int h = x / mStride;
            x %= mStride;
            y += h;
          }
        }
      }

      // Nothing reaches the bitmap until this single write.
      src.setPixels(pixels, 0, width, 0, 0, src.getWidth(), src.getHeight());

      ArrayFactory.BYTES_FACTORY.recycle(mBuffer);
    }
    else {
      Logger.d("Wrong size of bitmap");
      Logger.d("rle = [" + mWidth + "x" + mHeight + "]");
      if (src.isRecycled())
        Logger.d("bmp = recycled");
      else
        Logger.d("bmp = [" + src.getWidth() + "x" + src.getHeight() + "]");
      return false;
    }
    return true;
  }
}
