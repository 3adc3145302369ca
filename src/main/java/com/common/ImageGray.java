/*
 * Makes a greyscale copy of a bitmap.
 */
package com.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class ImageGray
{
	/**
	 * Draws a grey copy; the source bitmap is left as it is.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal)
	{
		// The copy is always ARGB_8888 and the same size, whatever the config of the source.
		Bitmap bmpGray = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 turns every colour into grey; alpha is kept.
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(bmpGray).drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGray;
	}
}
