/*
 * Static bitmap helpers. The decode helpers read image bounds first and then decode at a reduced
 * sample size. scaleBitmap shrinks a bitmap to fit a box, and the greyscale helpers draw a bitmap
 * through a colour matrix from the theme. calculateSampleSize is shared by both decode paths.
 */
package app.artwork;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.TypedValue;

import com.evvitro.loudplayer.R;

import java.io.FileDescriptor;

public abstract class BitmapUtils {

	/**
	 * The theme attribute resolves to an integer array resource. Each value is scaled by 0.001, so
	 * 1000 becomes 1.0F. ColorMatrix reads the values as a 4x5 row-major matrix.
	 */
	public static Paint createGreyscalePaint(Context context) {
		TypedValue typedValue = new TypedValue();
		Theme theme = context.getTheme();
		theme.resolveAttribute(R.attr.greyscaleMatrix, typedValue, true);
		int[] ints = context.getResources().getIntArray(typedValue.resourceId);
		float[] colors = new float[ints.length];

		for (int i = 0; i < ints.length; ++i) {
			colors[i] = (float)ints[i] * 0.001F;
		}

		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix(colors);
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
		paint.setColorFilter(colorFilter);
		return paint;
	}

	/**
	 * The first decode only fills outWidth and outHeight. The returned options then decode for
	 * real with the computed sample size.
	 */
	public static Options decodeOptions(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
		final Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return options;
	}

	/**
	 * A bitmap that already fits is returned unchanged. Otherwise both axes use the smaller ratio:
	 * 1024x768 into 512x512 gives scale 0.5, so 512x384. The input is recycled, so callers must
	 * use only the result.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (bitmap == null) {
			return null;
		}
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		if (maxHeight >= height && maxWidth >= width) {
			return bitmap;
		}

		float scaleWidth = ((float) maxWidth) / width;
		float scaleHeight = ((float) maxHeight) / height;
		float scale = Math.min(scaleWidth, scaleHeight);
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bitmap, keeping its proportions
		matrix.postScale(scale, scale);
		// recreate the new Bitmap
		Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
		bitmap.recycle();
		return resized;
	}

	/**
	 * Uses the smaller side: 400x300 with 80x80 gives round(300/80) = 4. A very thin image can
	 * round to 0, as 1000x30 gives round(30/80) = 0, which BitmapFactory treats as 1.
	 */
	public static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		if (width > reqWidth || height > reqHeight) {
			if (width < height) {
				sampleSize = Math.round((float) width / (float) reqWidth);
			} else {
				sampleSize = Math.round((float) height / (float) reqHeight);
			}
		}

		return sampleSize;
	}

	public static Bitmap decodeSampledFile(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
		Options options = decodeOptions(fileDescriptor, reqWidth, reqHeight);
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	/**
	 * Null bytes give null. Otherwise the same two-pass decode as decodeOptions is used, from
	 * memory.
	 */
	public static Bitmap decodeBitmap(byte[] bytes, int reqWidth, int reqHeight) {
		if (bytes == null) {
			return null;
		}
		final Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
	/**
	 * Decodes at full size first, then shrinks to fit 512x512.
	 */
	public static Bitmap decodeThumbnail(byte[] bytes) {
		Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return scaleBitmap(bm, 512, 512);
	}

	/**
	 * A mutable source is drawn over in place and returned itself. Otherwise a new ARGB_8888
	 * bitmap of the same size is returned, and callers compare it with the source to decide on
	 * recycling.
	 */
	public static Bitmap applyGreyscale(Bitmap source, Context context) {
		Bitmap bitmap;
		if (source.isMutable()) {
			bitmap = source;
		} else {
			bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		}

		Paint paint = BitmapUtils.createGreyscalePaint(context);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(source, 0.0F, 0.0F, paint);
		return bitmap;
	}

}
