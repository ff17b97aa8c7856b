// Stand-in for the bundled GIF view library (not served by any registry here): an ImageView that
// plays GIF bytes given to setBytes (decoded with the framework's android.graphics.Movie) and
// otherwise shows its image as any ImageView does.
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.widget.ImageView;

@SuppressWarnings("deprecation")
public class GifImageView extends ImageView {
    private Movie movie;
    private boolean animating;
    private long startTime;

    public GifImageView(Context context) {
        super(context);
    }

    /** Takes the GIF to play; invalid bytes leave no GIF (size 0x0). */
    public void setBytes(byte[] bytes) {
        movie = bytes == null ? null : Movie.decodeByteArray(bytes, 0, bytes.length);
        startTime = 0;
        invalidate();
    }

    public int getGifWidth() {
        return movie == null ? 0 : movie.width();
    }

    public int getGifHeight() {
        return movie == null ? 0 : movie.height();
    }

    public void startAnimation() {
        if (movie == null) {
            return;
        }
        animating = true;
        startTime = 0;
        invalidate();
    }

    /** Stops playing and drops the GIF, so the view shows its image again. */
    public void stopAnimation() {
        // Unlike the library, whose stopAnimation only halts playback and leaves the last frame
        // shown.
        animating = false;
        movie = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        movie.setTime(animating && duration > 0 ? (int) ((now - startTime) % duration) : 0);
        canvas.save();
        if (movie.width() > 0 && movie.height() > 0) {
            canvas.scale(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        }
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (animating) {
            postInvalidateOnAnimation();
        }
    }
}
