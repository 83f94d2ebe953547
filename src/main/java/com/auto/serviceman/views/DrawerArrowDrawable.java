package com.auto.serviceman.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * Three-bar menu icon that turns into a back arrow as progress goes from 0 to 1, spinning half a
 * turn on the way.
 */
public class DrawerArrowDrawable extends Drawable {
    private static final float SIZE_DP = 24;
    private static final float BAR_LENGTH_DP = 18;
    private static final float BAR_THICKNESS_DP = 2;
    private static final float BAR_GAP_DP = 3;
    private static final float ARROW_SHAFT_DP = 16;
    private static final float ARROW_HEAD_DP = 9;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int size;
    private final float barLength;
    private final float barSpacing;
    private final float arrowShaft;
    private final float arrowHead;
    private float progress;
    private boolean flipped;

    public DrawerArrowDrawable(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        size = Math.round(SIZE_DP * density);
        barLength = BAR_LENGTH_DP * density;
        barSpacing = (BAR_GAP_DP + BAR_THICKNESS_DP) * density;
        arrowShaft = ARROW_SHAFT_DP * density;
        arrowHead = ARROW_HEAD_DP * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(BAR_THICKNESS_DP * density);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /**
     * Flipped mirrors the spin, so closing keeps turning the same way instead of unwinding.
     */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
        invalidateSelf();
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidateSelf();
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        float p = progress;
        // Drawn around the centre; at progress 1 and no rotation the arrow points left.
        float middle = lerp(barLength, arrowShaft, p);
        float sideLength = lerp(barLength, arrowHead, p);
        double angle = Math.toRadians(lerp(0, 45, p));
        float startX = lerp(-barLength / 2, -arrowShaft / 2, p);
        float startY = lerp(barSpacing, 0, p);
        float dx = (float) (Math.cos(angle) * sideLength);
        float dy = (float) (Math.sin(angle) * sideLength);

        path.rewind();
        path.moveTo(startX, -startY);
        path.rLineTo(dx, -dy);
        path.moveTo(-middle / 2, 0);
        path.lineTo(middle / 2, 0);
        path.moveTo(startX, startY);
        path.rLineTo(dx, dy);

        // The bars look the same turned half a turn, so the spin starts at 180 degrees and ends
        // at 0 (mod 360) with the arrow pointing left either way.
        float rotation = flipped ? 180 * (1 - p) : 180 * (1 + p);
        canvas.save();
        canvas.translate(b.exactCenterX(), b.exactCenterY());
        canvas.rotate(rotation);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
