/*
 * Combines a photo and a frame into a new bitmap the size of the photo. The photo is drawn first
 * and the frame is stretched over the whole area last, so the photo shows only through the frame's
 * transparent parts.
 */
package com.mitano.maoerduo.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws a frame over a photo.
 */
public class Componse {

	/**
	 * The photo with the frame scaled to its size drawn on top.
	 */
	public static Bitmap getComponseBitmap(Bitmap photo, Bitmap frame) {
		Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(photo, 0, 0, null);
		canvas.drawBitmap(frame, null, new Rect(0, 0, photo.getWidth(), photo.getHeight()), null);
		return result;
	}
}
