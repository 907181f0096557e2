/*
 * setGifImage decodes a raw resource synchronously through GifDecoder, which calls parseOk: the
 * first frame becomes current, and a failure drops the decoder. showAnimation posts nextFrame,
 * which cycles frames on the view's handler with each frame's delay; stop, showCover and
 * showStaticImage cancel it. Measuring and drawing use the show dimension when it is set, else the
 * view's own size.
 */
package com.telvivia.mamiso.control.GivView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a GIF resource decoded by GifDecoder: its first frame (showCover), its frames in turn
 * with their delays (showAnimation), or a given bitmap (showStaticImage), drawn at the show
 * dimension.
 */
public class GifView extends View implements GifAction {

    private GifDecoder decoder;
    private int gifResId;
    private Bitmap current;
    private int frameIndex;
    private boolean playing;
    /**
     * -1 means unset; onMeasure and onDraw test only showWidth before applying the show size.
     */
    private int showWidth = -1, showHeight = -1;
    private final Rect dst = new Rect();

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowDimension(int width, int height) {
        showWidth = width;
        showHeight = height;
        requestLayout();
        invalidate();
    }

    /** Decodes the GIF resource (once per resource id); a resource that is no GIF leaves the view empty. */
    public void setGifImage(int resId) {
        // Repeating the current id skips decoding; gifResId starts at 0.
        if (resId == gifResId) {
            return;
        }
        stop();
        gifResId = resId;
        current = null;
        decoder = new GifDecoder(getResources().openRawResource(resId), this);
        decoder.run();
        invalidate();
    }

    @Override
    public void parseOk(boolean parseStatus, int frameIndex) {
        if (!parseStatus) {
            // With no decoder, showAnimation and showCover do nothing, and current stays null, so
            // nothing is drawn.
            decoder = null;
        } else if (frameIndex == 0) {
            current = decoder.getFrame(0).image;
        }
    }

    public void showAnimation() {
        // The playing guard stops a second post, which would advance two frames per delay.
        if (decoder == null || playing) {
            return;
        }
        playing = true;
        post(nextFrame);
    }

    public void showCover() {
        stop();
        if (decoder != null) {
            // showCover restarts from frame 0, while showAnimation resumes from the stored
            // frameIndex.
            frameIndex = 0;
            current = decoder.getFrame(0).image;
        }
        invalidate();
    }

    public void showStaticImage(Bitmap bitmap) {
        stop();
        current = bitmap;
        invalidate();
    }

    private void stop() {
        playing = false;
        removeCallbacks(nextFrame);
    }

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // a detached view can't take back a frame it posted: a stopped one does nothing
            if (!playing || decoder == null) {
                return;
            }
            GifFrame frame = decoder.getFrame(frameIndex);
            current = frame.image;
            // Wraps around: with three frames the order is 0, 1, 2, 0.
            frameIndex = (frameIndex + 1) % decoder.getFrameCount();
            invalidate();
            // A delay of 0 or less falls back to 100 ms.
            postDelayed(this, frame.delay > 0 ? frame.delay : 100);
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (showWidth > 0) {
            setMeasuredDimension(resolveSize(showWidth, widthMeasureSpec), resolveSize(showHeight, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (current != null) {
            // The bitmap is scaled to fill this rectangle, whatever its own size.
            dst.set(0, 0, showWidth > 0 ? showWidth : getWidth(), showHeight > 0 ? showHeight : getHeight());
            canvas.drawBitmap(current, null, dst, null);
        }
    }
}
