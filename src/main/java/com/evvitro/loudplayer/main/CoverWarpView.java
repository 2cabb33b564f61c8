package com.evvitro.loudplayer.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

/**
 * Surface showing the cover of the current song, zoomed by the animation value.
 */
public class CoverWarpView extends SurfaceView {
    /** Zoom added at the animation value 1.0 */
    private static final float WARP_SCALE = 0.5f;

    /**
     * Empty until the first size change or the first frame; while it is empty no buffer can be
     * built.
     */
    private final Rect viewRect = new Rect();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Drawable cover;
    private Bitmap buffer;
    private boolean autoRefresh = false;
    private boolean paused = false;

    public CoverWarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cover = getDefaultCover();
    }

    private Drawable getDefaultCover() {
        return ContextCompat.getDrawable(getContext(), R.drawable.default_cover);
    }

    /**
     * Draw the cover, zoomed around its center by the animation value
     * @param canvas the canvas of the surface
     * @param pos the animation value, 0 for the still cover
     */
    public synchronized void drawCover(Canvas canvas, double pos) {
        canvas.drawColor(Color.BLACK);
        // Before onSizeChanged has run, the canvas size stands in for the view size.
        if (viewRect.isEmpty())
            viewRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        Bitmap b = getBuffer();
        if (b == null)
            return;
        // Example: pos 1.0 gives 1.5 and pos 0.5 gives 1.25; paused always gives 1.
        float scale = 1.0f + (paused ? 0.0f : (float) pos * WARP_SCALE);
        // Save and restore keep the zoom from carrying over to the next drawing on this canvas.
        canvas.save();
        canvas.scale(scale, scale, viewRect.exactCenterX(), viewRect.exactCenterY());
        canvas.drawBitmap(b, viewRect.left, viewRect.top, paint);
        canvas.restore();
    }

    /** Render the cover once, fitted and centred in the view, into the buffer drawn by each frame. */
    private Bitmap getBuffer() {
        if (buffer == null && cover != null && !viewRect.isEmpty()) {
            int w = viewRect.width();
            int h = viewRect.height();
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // A cover with no intrinsic size, such as a plain color, is stretched over the whole
            // view.
            int cw = cover.getIntrinsicWidth() > 0 ? cover.getIntrinsicWidth() : w;
            int ch = cover.getIntrinsicHeight() > 0 ? cover.getIntrinsicHeight() : h;
            // Example: view 1080x1920, cover 500x500: fit 2.16, drawn 1080x1080 from top 420 to
            // bottom 1500.
            float fit = Math.min((float) w / cw, (float) h / ch);
            int dw = Math.round(cw * fit);
            int dh = Math.round(ch * fit);
            cover.setBounds((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
            cover.draw(new Canvas(buffer));
        }
        return buffer;
    }

    /** Draw the still cover now, if the surface exists. */
    private void refresh() {
        SurfaceHolder holder = getHolder();
        Surface surface = holder.getSurface();
        // Without a valid surface, not yet created or already destroyed, nothing is drawn.
        if (surface == null || !surface.isValid())
            return;
        Canvas c = holder.lockCanvas();
        if (c == null)
            return;
        drawCover(c, 0.0);
        holder.unlockCanvasAndPost(c);
    }

    public void setCoverDrawable(Drawable d, boolean drawNow) {
        synchronized (this) {
            cover = (d != null) ? d : getDefaultCover();
            // The old buffer holds the previous cover; the next frame renders the new one.
            releaseBuffers();
        }
        if (drawNow || autoRefresh)
            refresh();
    }

    /** Back to the default cover, when no song is loaded. */
    public void reloadCover() {
        setCoverDrawable(null, true);
    }

    /**
     * Whether the view draws the cover itself when it changes (true while no animation draws it)
     */
    public void setAutoRefresh(boolean enabled) {
        autoRefresh = enabled;
    }

    /** Take the view's current size for the next frames. */
    public void updateViewRect() {
        synchronized (this) {
            viewRect.set(0, 0, getWidth(), getHeight());
            // The buffer still has the old size, so it is rebuilt at the new one.
            releaseBuffers();
        }
        if (autoRefresh)
            refresh();
    }

    /**
     * Pause the animation: frames show the still cover
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized void releaseBuffers() {
        if (buffer != null) {
            // drawCover holds the same lock, so it never draws a bitmap recycled here.
            buffer.recycle();
            buffer = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateViewRect();
    }
}
