package seven.portugal.music.sh;

import android.graphics.BitmapFactory;

/**
 * Bitmap decoding helpers.
 */
public final class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * The largest power-of-two sample size that keeps both decoded sides at or above the requested
	 * size; 1 when the image (its bounds in options, from an inJustDecodeBounds pass) is smaller.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;
		// Doubling stays allowed while the next size down is still large enough on both sides.
		while ((width / (inSampleSize * 2)) >= reqWidth && (height / (inSampleSize * 2)) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
