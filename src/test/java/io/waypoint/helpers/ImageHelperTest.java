package io.waypoint.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHelperTest {

    @Test
    public void circularBitmapKeepsTheCircleAndClearsTheCorners() {
        assertNull(ImageHelper.getCircularBitmap(null));

        Bitmap square = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        Bitmap circle = ImageHelper.getCircularBitmap(square);
        assertEquals(Color.RED, circle.getPixel(20, 10));
        assertEquals(Color.RED, circle.getPixel(20, 1));
        assertEquals(Color.TRANSPARENT, circle.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, circle.getPixel(5, 10));
    }
}
