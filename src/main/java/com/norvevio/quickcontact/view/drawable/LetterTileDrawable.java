/*
 * Draws a contact tile: a background colored from the contact id, shaped as an inset rounded rect
 * when circular and as the full bounds otherwise, then the uppercased first letter of the set
 * text, or a default icon when that text is null or empty. The colors, letter ratio, icon and
 * paints are static, loaded by the first constructor and shared by every instance, and each draw
 * rewrites the shared paint and scratch rects. The setters only store values and none of them
 * redraws, so changes take effect on the next draw.
 */
package com.norvevio.quickcontact.view.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.norvevio.quickcontact.R;

public class LetterTileDrawable extends Drawable {
    private final String TAG = LetterTileDrawable.class.getSimpleName();

    /**
     * Used for both the background and the letter, so its color, alpha and text size are reset on
     * every draw.
     */
    private static final Paint fillPaint = new Paint();
    /**
     * drawPhoto reuses this as the icon's source rectangle, so its contents hold only within one
     * draw call.
     */
    private static final Rect textBounds = new Rect();    // The bounds of the text in the letter tile.
    private static final RectF roundRect = new RectF();    // Temporary storage for rounded tiles.
    private static final char[] letterBuffer = new char[1];    // Buffer to compute the letter to draw.
    private Resources resources;
    private final Paint bitmapPaint;

    private static int defaultBgColor = 0;  // Default tile background color; non-zero once the shared resources are loaded.
    private static int defaultColor = 0;    // The default color used when no color is specified.
    private static int strokeColor;        // The color used for the tile border.
    private static int defaultTextColor;    // The color used to draw the letter on the tile.
    private static float letterRatio;
    private static Bitmap defaultIcon;
    private static final Paint strokePaint = new Paint();
    private String letter;

    public LetterTileDrawable(Context c) {
        resources = c.getResources();

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);


        // Load the shared colors, icon and text paint settings once.
        if (defaultBgColor == 0) {
            defaultBgColor = ContextCompat.getColor(c, R.color.default_caller_id_bg_color_1);
            defaultColor = ContextCompat.getColor(c, R.color.people_default_color);
            defaultTextColor = ContextCompat.getColor(c, R.color.people_caller_icon_text_color);
            letterRatio = resources.getFraction(R.dimen.letter_to_tile_ratio, 1, 1);

            // The cast throws ClassCastException if that resource isn't a BitmapDrawable.
            defaultIcon = ((BitmapDrawable) ContextCompat.getDrawable(c, R.drawable.ic_addshortcuts)).getBitmap();

            fillPaint.setTextAlign(Paint.Align.CENTER);
            fillPaint.setAntiAlias(true);
        }
        // Read on every construction into a static paint, so the color from the latest context
        // applies to all tiles.
        strokeColor = ContextCompat.getColor(c, R.color.caller_id_stroke_color);

        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(0);
        strokePaint.setAntiAlias(true);
    }


    /**
     * Picks the corner radius from an integer resource: 0, 1 and any unlisted value give half the
     * height (96 → 48), 2 gives square corners, and 3 gives an eighth of the height (96 → 12).
     */
    private float computeRadius(Resources r, int height) {
        int maskingValue = r.getInteger(R.integer.photo_id_masking_value);
        switch (maskingValue) {
            case 0:
                return height / 2f;
            case 1:
                return height / 2f;
            case 2:
                return 0;
            case 3:
                return height / 8f;
        }
        return height / 2f;
    }


    private void drawPhoto(Bitmap bitmap, int width, int height, Canvas canvas) {
        Rect dst = copyBounds();
        // The icon box is a centered square whose side is sizeRatio × the shorter side: 100×80
        // bounds at sizeRatio 1 give an 80×80 box running from x 10 to x 90.
        int size = (int) (sizeRatio * (Math.min(dst.width(), dst.height())) / 2f);
        dst.set(dst.centerX() - size, (int) (dst.centerY() - size + verticalOffset * dst.height()),
                dst.centerX() + size, (int) (dst.centerY() + size + verticalOffset * dst.height()));
        textBounds.set(0, 0, width, height);
        canvas.drawBitmap(bitmap, textBounds, dst, bitmapPaint);

    }

    private float sizeRatio = 1.0f;

    private void drawLetterTile(Canvas canvas) {
        // Draw background color for the letter tile.
        fillPaint.setColor(getColor());
        // setAlpha stores the alpha only in bitmapPaint, so it is copied here for the background.
        fillPaint.setAlpha(bitmapPaint.getAlpha());
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        Rect bounds = getBounds();
        Rect scaledRect = new Rect();
        int minDimension = Math.min(bounds.width(), bounds.height());

        if (circular) {
            final float radius = computeRadius(resources, bounds.height());

            // Insets the shape by 7 pixels on each side, so a 100-wide tile draws an 86-wide
            // shape; the square path is not inset.
            scaledRect.left = bounds.left + 7;
            scaledRect.right = bounds.right - 7;
            scaledRect.top = bounds.top + 7;
            scaledRect.bottom = bounds.bottom - 7;
            roundRect.set(scaledRect);
            canvas.drawRoundRect(roundRect, radius, radius, fillPaint);
            // In circular mode, tiles with a custom color get no outline; the square path always
            // draws the stroke.
            if (!useFixedColor) {
                canvas.drawRoundRect(roundRect, radius, radius, strokePaint);
            }
        } else {
            canvas.drawRect(bounds, fillPaint);
            canvas.drawRect(bounds, strokePaint);
        }

        // Draw the first character, or the default icon when there is none
        if (letter != null && !TextUtils.isEmpty(letter)) {
            letterBuffer[0] = Character.toUpperCase(letter.charAt(0));

            // Text size is sizeRatio × letterRatio × the shorter side: a ratio of 0.5 on a
            // 96-pixel tile at sizeRatio 1 gives 48-pixel text.
            fillPaint.setTextSize(sizeRatio * letterRatio * minDimension);
            fillPaint.getTextBounds(letterBuffer, 0, 1, textBounds);
            fillPaint.setColor(defaultTextColor);

            // Adding half the glyph height moves the baseline below center so the glyph box is
            // centered: a 40-pixel-tall glyph at center y 50 gets baseline 70.
            canvas.drawText(letterBuffer, 0, 1, bounds.centerX(), bounds.centerY() + bounds.height() * verticalOffset + textBounds.height() / 2f, fillPaint);
        } else {
            drawPhoto(defaultIcon, defaultIcon.getWidth(), defaultIcon.getHeight(), canvas);
        }
    }


    /**
     * Returns a color resource id, not a color. Ids below 1 get the default, and other ids cycle
     * through the 18 background colors by id % 18, so id 1 picks color 2 and id 18 picks color 1.
     */
    private int getColorForId(long id) {
        if (id < 1) {
            return R.color.people_default_color;
        }
        int colorid;
        int sel = (int) (id % 18);
        switch (sel) {
            case 0:
                colorid = R.color.default_caller_id_bg_color_1;
                break;
            case 1:
                colorid = R.color.default_caller_id_bg_color_2;
                break;
            case 2:
                colorid = R.color.default_caller_id_bg_color_3;
                break;
            case 3:
                colorid = R.color.default_caller_id_bg_color_4;
                break;
            case 4:
                colorid = R.color.default_caller_id_bg_color_5;
                break;
            case 5:
                colorid = R.color.default_caller_id_bg_color_6;
                break;
            case 6:
                colorid = R.color.default_caller_id_bg_color_7;
                break;
            case 7:
                colorid = R.color.default_caller_id_bg_color_8;
                break;
            case 8:
                colorid = R.color.default_caller_id_bg_color_9;
                break;
            case 9:
                colorid = R.color.default_caller_id_bg_color_10;
                break;
            case 10:
                colorid = R.color.default_caller_id_bg_color_11;
                break;
            case 11:
                colorid = R.color.default_caller_id_bg_color_12;
                break;
            case 12:
                colorid = R.color.default_caller_id_bg_color_13;
                break;
            case 13:
                colorid = R.color.default_caller_id_bg_color_14;
                break;
            case 14:
                colorid = R.color.default_caller_id_bg_color_15;
                break;
            case 15:
                colorid = R.color.default_caller_id_bg_color_16;
                break;
            case 16:
                colorid = R.color.default_caller_id_bg_color_17;
                break;
            case 17:
                colorid = R.color.default_caller_id_bg_color_18;
                break;
            default:
                colorid = R.color.people_default_color;
        }
        return colorid;
    }

    private boolean circular = false;

    /**
     * An id of −1, or no resources, gives the preloaded default color; a fixed color wins next;
     * any other id resolves its resource, so ids of 0 or below other than −1 resolve the default
     * resource.
     */
    public int getColor() {
        if (contactId == -1 || resources == null)
            return defaultColor;
        else if (useFixedColor)
            return customColor;
        else
            return resources.getColor(getColorForId(contactId));
    }

    // True if a custom color is set
    private boolean useFixedColor = false;

    private int customColor = 0;

    private int sizeDivisor = 1;

    /**
     * −1 means no contact and selects the default color in getColor.
     */
    private long contactId = -1;

    public void setSizeRatio(float f) {
        sizeRatio = f;
    }

    public void setContactId(long id) {
        contactId = id;
    }


    public void setLetter(String l) {
        letter = l;
    }

    public void setCircular(boolean c) {
        circular = c;
    }


    @Override
    public void draw(Canvas c) {
        final Rect bounds = getBounds();
        if (isVisible()) {
            if (bounds.isEmpty()) {
                return;
            }
            drawLetterTile(c);
        }
    }

    @Override
    public int getOpacity() {
        // circular tiles leave their corners clear, and setAlpha can make the whole tile see-through
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Doesn't invalidate; the new alpha shows on the next draw, on the background and the icon.
     */
    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Only bitmapPaint takes the filter, and it draws just the default icon, so the background
        // and the letter stay unfiltered.
        bitmapPaint.setColorFilter(cf);
    }


    /**
     * Shifts the letter and the icon down by this fraction of the height; nothing in this class
     * changes it, so both stay centered.
     */
    private float verticalOffset = 0.0f;
}
