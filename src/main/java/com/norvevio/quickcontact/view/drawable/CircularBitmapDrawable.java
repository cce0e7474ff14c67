/*
 * Draws a bitmap clipped to a circle within the drawable's bounds, enlarged about the center by
 * setScale. A drawable that isn't a BitmapDrawable is first rendered once into its own bitmap,
 * which a clamped BitmapShader then paints through the circle. The shader matrix is rebuilt lazily
 * in draw, only after the bounds or the scale have changed.
 */
package com.norvevio.quickcontact.view.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class CircularBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader shader;
    private final Matrix matrix = new Matrix();
    private float scale = 1;
    /**
     * Set by setScale and onBoundsChange; draw rebuilds the shader matrix only while it is set.
     */
    private boolean dirty = true;

    private final Rect bounds = new Rect();
    private final RectF shapeRect = new RectF();
    private float translateX = 0;
    private float translateY = 0;

    public CircularBitmapDrawable(final Drawable d) {
        bitmap = toBitmap(d);

        shader =
                bitmap != null ? new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                        : null;
        // the default filter; a caller's setColorFilter replaces it
        paint.setColorFilter(new PorterDuffColorFilter(0xFFFAFAFA, PorterDuff.Mode.DST_ATOP));
    }

    private Bitmap toBitmap(final Drawable d) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        } else {
            // The intrinsic size sets the bitmap size, so a drawable that reports no intrinsic
            // size (−1) makes createBitmap throw.
            final Bitmap b =
                    Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(b);
            d.setBounds(0, 0, c.getWidth(), c.getHeight());
            d.draw(c);
            return b;
        }
    }

    /**
     * setScale doesn't call invalidateSelf, so the new scale shows on the next draw that something
     * else triggers.
     */
    public void setScale(final float scale) {
        this.scale = scale;
        dirty = true;
    }

    @Override
    public void draw(final Canvas canvas) {
        if (dirty) {
            dirty = false;
            if (null != shader) {
                final Bitmap b = bitmap;

                shapeRect.set(bounds);
                float originalWidth = shapeRect.width();
                float originalHeight = shapeRect.height();
                float scaledWidth = originalWidth * scale;
                float scaledHeight = originalHeight * scale;
                // Example: 100×100 bounds, a 50×50 bitmap and scale 1.2 give a 120×120 image, a
                // ratio of 2.4 per axis and a shift of −10 on each axis, so the enlarged image
                // stays centered on the circle.
                float sizeRatioW = scaledWidth / b.getWidth();
                float sizeRatioH = scaledHeight / b.getHeight();

                // Keep the scaled bitmap centered in the bounds
                float dx = (scaledWidth - originalWidth) / 2;
                float dy = (scaledHeight - originalHeight) / 2;
                float decorationX = (translateX - dx);
                float decorationY = (translateY - dy);

                matrix.reset();
                matrix.preScale(sizeRatioW, sizeRatioH);

                matrix.postTranslate(decorationX, decorationY);
                shader.setLocalMatrix(matrix);

                paint.setShader(shader);
            }
        }

        final float centerX = bounds.exactCenterX();
        // The radius is half the bounds width, so the circle fills the bounds exactly only when
        // they are square.
        canvas.drawCircle(centerX, bounds.exactCenterY(), centerX - bounds.left, paint);

    }

    @Override
    public int getOpacity() {
        // Everything outside the circle stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);

        this.bounds.set(bounds);
        dirty = true;
    }

    @Override
    public void setAlpha(final int alpha) {
        // Skips the redraw when the alpha is unchanged.
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        paint.setColorFilter(cf);
    }

}
