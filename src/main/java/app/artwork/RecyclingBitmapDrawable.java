/*
 * BitmapDrawable that recycles its bitmap when finalized, unless the bitmap is already recycled.
 */
package app.artwork;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {
	Bitmap bitmap;

	public RecyclingBitmapDrawable(Resources resources, Bitmap bm) {
		super(resources, bm);
		this.bitmap = bm;
	}

	protected void finalize() throws Throwable {
		if (this.bitmap != null && !this.bitmap.isRecycled()) {
			this.bitmap.recycle();
			this.bitmap = null;
		}

		super.finalize();
	}
}
