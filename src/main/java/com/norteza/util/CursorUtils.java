/*
 * Decodes encoded image bytes into a Bitmap and passes it, with its size, to VirtualScreenActivity
 * as the cursor image.
 */
package com.norteza.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norteza.VirtualScreenDisplay.VirtualScreenActivity;

public class CursorUtils {

	public static void createCursor(byte[] videoData) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		

        Bitmap bmp = BitmapFactory.decodeByteArray(videoData, 0, videoData.length, options);
        // decodeByteArray returns null for undecodable bytes, and this call then throws.
        int xSize = bmp.getWidth();
        int ySize = bmp.getHeight();
        VirtualScreenActivity.onCursorImgChange(new ImageContainer(bmp,xSize,ySize));
	}

}
