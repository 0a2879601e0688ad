package io.waypoint.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Bitmap helpers for the user cards.
 */
public class ImageHelper {

    /**
     * Cuts the bitmap to the largest circle centred in it; outside the circle is transparent.
     * A null bitmap (a failed download) gives null.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        new Canvas(output).drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, radius, paint);
        return output;
    }
}
