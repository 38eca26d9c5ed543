package si.brirarel.razglednica.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageHelper {

	/**
	 * Fits the bitmap into maxWidth x maxHeight keeping its aspect ratio. A bitmap that already
	 * fits is returned as it is, so the caller can tell by reference whether a copy was made.
	 */
	public static Bitmap getScaledBitmap(Bitmap bmp, int maxWidth, int maxHeight) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		if (width <= maxWidth && height <= maxHeight) {
			return bmp;
		}
		float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
		int newWidth = Math.max(1, Math.round(width * scale));
		int newHeight = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
	}

	/**
	 * Returns a new bitmap of the same size whose corners are cut to the given radius in pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bmp, int radius) {
		Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);

		// Only the pixels inside the rounded rectangle take the picture.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);
		return output;
	}
}
