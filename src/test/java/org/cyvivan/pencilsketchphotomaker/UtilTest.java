/*
 * Unit tests of Util's bitmap helpers on small grids whose pixels encode their own coordinates, so
 * a single pixel read shows which source pixel landed where. The crop checks cover a centre inside
 * the bitmap, a centre on its edge and an area larger than the bitmap. The resize checks cover
 * both orientations and the case with no change. Rotation is checked by turning by 90 and back.
 */
package org.cyvivan.pencilsketchphotomaker;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    // Each pixel's red and green give its x and y.
    static Bitmap grid(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // No grid here is wider or taller than 12, so x * 20 and y * 20 stay at most 220, within a
        // colour channel.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                bitmap.setPixel(x, y, Color.rgb(x * 20, y * 20, 0));
        return bitmap;
    }

    static void assertFrom(int x, int y, int pixel) {
        assertEquals(Color.rgb(x * 20, y * 20, 0), pixel);
    }

    @Test
    public void cropTakesTheAreaAroundTheCentreKeptInsideTheBitmap() {
        // Centre 5,4 with an area of 4x2 gives left 5 - 2 = 3 and top 4 - 1 = 3.
        Bitmap crop = Util.cropBitmap(grid(10, 8), 4, 2, new PointF(5, 4));
        assertEquals(4, crop.getWidth());
        assertEquals(2, crop.getHeight());
        assertFrom(3, 3, crop.getPixel(0, 0));

        // Centre 9,0 would start at 7,-2. It is moved to left 10 - 4 = 6 and top 0.
        crop = Util.cropBitmap(grid(10, 8), 4, 4, new PointF(9, 0));
        assertFrom(6, 0, crop.getPixel(0, 0));

        // Width 20 is cut to 10, so left is 0. The top is round(4 - 3) = 1, under the limit of 8 -
        // 6 = 2.
        crop = Util.cropBitmap(grid(10, 8), 20, 6, new PointF(5, 4));
        assertEquals(10, crop.getWidth());
        assertFrom(0, 1, crop.getPixel(0, 0));
    }

    @Test
    public void longSideIsCappedWithTheRatioKeptForLandscapeAndPortrait() {
        // 2000x1000 capped at 960 becomes 2000*960/2000 = 960 wide and 1000*960/2000 = 480 high.
        Bitmap landscape = Util.resizeBitmapByLongSize(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), 960);
        assertEquals(960, landscape.getWidth());
        assertEquals(480, landscape.getHeight());
        Bitmap portrait = Util.resizeBitmapByLongSize(Bitmap.createBitmap(600, 1200, Bitmap.Config.ARGB_8888), 960);
        assertEquals(480, portrait.getWidth());
        assertEquals(960, portrait.getHeight());
        Bitmap small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // The long side of 100 is under 960, so the bitmap comes back untouched.
        assertEquals(small, Util.resizeBitmapByLongSize(small, 960));
    }

    @Test
    public void centreCropTakesTheMiddleSquareOfLandscapeAndPortrait() {
        Bitmap square = Util.resizeAndCenterCropBitmap(grid(12, 4), 4);
        assertEquals(4, square.getWidth());
        assertEquals(4, square.getHeight());
        // A 12x4 grid gives a side of 4 at left (12 - 4)/2 = 4, so the corners are source pixels
        // 4,0 and 7,3. Scaling 4 to 4 keeps the pixels as they are.
        assertFrom(4, 0, square.getPixel(0, 0));
        assertFrom(7, 3, square.getPixel(3, 3));

        square = Util.resizeAndCenterCropBitmap(grid(4, 12), 4);
        // A 4x12 grid crops from top (12 - 4)/2 = 4.
        assertFrom(0, 4, square.getPixel(0, 0));
    }

    @Test
    public void aPortraitTurnedByNinetyAndBackIsUnchanged() {
        Bitmap portrait = grid(2, 3);
        Bitmap turned = Util.rotateBitmap(portrait, 90);
        assertEquals(3, turned.getWidth());
        assertEquals(2, turned.getHeight());
        // Turning by 90 clockwise moves the bottom-left source pixel 0,2 to the top left.
        assertFrom(0, 2, turned.getPixel(0, 0));
        Bitmap back = Util.rotateBitmap(turned, -90);
        // Turning back by -90 puts pixel 1,2 where it started.
        assertFrom(1, 2, back.getPixel(1, 2));
    }
}
