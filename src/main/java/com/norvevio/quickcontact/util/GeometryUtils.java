package com.norvevio.quickcontact.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class GeometryUtils {

    /**
     * Straight-line distance between two points, in whole pixels.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        return (int)Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Quadrants as seen on the screen around centre: 1 upper right, 2 upper left, 3 lower left,
     * 4 lower right. A point level with the centre counts as lower, as atan2 gives it +PI on the left.
     */
    public static boolean isOnSide(int quadrant, Point point, Point centre) {
        boolean right = point.x >= centre.x;
        boolean lower = point.y >= centre.y;
        switch (quadrant) {
            case 1:
                return right && !lower;
            case 2:
                return !right && !lower;
            case 3:
                return !right && lower;
            case 4:
                return right && lower;
            default:
                return false;
        }
    }

    /**
     * Decodes the image behind a content uri, such as a contact photo; null when it cannot be read.
     */
    public static Bitmap loadBitmap(Context context, String uri) {
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
