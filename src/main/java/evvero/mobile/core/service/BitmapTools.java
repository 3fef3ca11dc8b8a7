/*
 * Resizes bitmaps three ways: a plain stretch, a fit inside a box that keeps the aspect ratio, and
 * a fill of the box that keeps the ratio and then crops. fresh() copies the source when Bitmap
 * hands the same object back.
 */
package evvero.mobile.core.service;

import android.graphics.Bitmap;

/**
 * Each method returns a new bitmap and leaves the source alone.
 */
public class BitmapTools {

	public static Bitmap scale(Bitmap src, int width, int height) {
		return fresh(src, Bitmap.createScaledBitmap(src, width, height, true));
	}

	public static Bitmap scaleProportional(Bitmap src, int width, int height) {
		// The smaller ratio keeps both sides inside the box: 400x200 into 100x100 gives ratio 0.25
		// and 100x50; each side is at least 1 pixel.
		float ratio = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
		return scale(src, Math.max(1, Math.round(src.getWidth() * ratio)), Math.max(1, Math.round(src.getHeight() * ratio)));
	}

	/**
	 * @param align where the crop is taken: 0 left/top, 1 centre, 2 right/bottom
	 */
	public static Bitmap scaleToFill(Bitmap src, int width, int height, int align) {
		// The larger ratio covers the box: 400x200 into 100x100 gives ratio 0.5 and 200x100, and
		// align 1 crops from x offset 50.
		float ratio = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		int scaledWidth = Math.max(width, Math.round(src.getWidth() * ratio));
		int scaledHeight = Math.max(height, Math.round(src.getHeight() * ratio));
		Bitmap scaled = Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, true);
		Bitmap out = Bitmap.createBitmap(scaled, offset(scaledWidth - width, align), offset(scaledHeight - height, align), width, height);
		// The intermediate is recycled only when it is neither the source nor the returned crop,
		// which createBitmap may hand back unchanged.
		if (scaled != src && scaled != out) scaled.recycle();
		return fresh(src, out);
	}

	private static int offset(int extra, int align) {
		return align == 0 ? 0 : (align == 2 ? extra : extra / 2);
	}

	private static Bitmap fresh(Bitmap src, Bitmap out) {
		return out == src ? src.copy(src.getConfig(), true) : out;
	}
}
