package com.obvino.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The single app-owned surface behind the transparent system bars.
 *
 * Each bar gets its own colour, and the split line tracks the host view's real top inset
 * rather than any one page's header. Because the strip is drawn here, natively, it appears
 * as soon as the window has content, without waiting for a webpage to repaint.
 */
final class BarsBackground extends Drawable {
    private final View host;
    private final Paint paint = new Paint();
    private int topColor;
    private int bottomColor;

    BarsBackground(View host, int topColor, int bottomColor) {
        this.host = host;
        this.topColor = topColor;
        this.bottomColor = bottomColor;
    }

    void setColors(int top, int bottom) {
        // Unchanged colours skip invalidateSelf, so repeated identical calls cost no redraw.
        if (top == topColor && bottom == bottomColor) {
            return;
        }
        topColor = top;
        bottomColor = bottom;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The split follows the host's current top padding, which MainActivity's inset listener
        // sets, so the colour boundary tracks the real status-bar inset rather than a fixed
        // height.
        int split = bounds.top + ShellPolicy.topStripHeight(host.getPaddingTop(), bounds.height());
        paint.setColor(bottomColor);
        canvas.drawRect(bounds.left, split, bounds.right, bounds.bottom, paint);
        paint.setColor(topColor);
        canvas.drawRect(bounds.left, bounds.top, bounds.right, split, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Always drawn opaque; alpha is ignored.
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reported opaque, and setAlpha is ignored, so draw must keep covering every pixel of the
        // bounds with one of the two colours.
        return PixelFormat.OPAQUE;
    }
}
