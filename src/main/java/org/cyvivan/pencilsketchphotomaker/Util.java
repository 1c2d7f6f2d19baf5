package org.cyvivan.pencilsketchphotomaker;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

public class Util {
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // The centred square of the bitmap, scaled to size x size.
    public static Bitmap resizeAndCenterCropBitmap(Bitmap bitmap, int size) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return resizeBitmap(square, size, size);
    }

    // The width x height area around center, in source pixels, moved and cut to stay inside the bitmap.
    public static Bitmap cropBitmap(Bitmap bitmap, int width, int height, PointF center) {
        width = Math.min(width, bitmap.getWidth());
        height = Math.min(height, bitmap.getHeight());
        int left = Math.max(0, Math.min(bitmap.getWidth() - width, Math.round(center.x - width / 2f)));
        int top = Math.max(0, Math.min(bitmap.getHeight() - height, Math.round(center.y - height / 2f)));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    // Caps the long side at size, keeping the ratio; a smaller bitmap is returned as it is.
    public static Bitmap resizeBitmapByLongSize(Bitmap bitmap, int size) {
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide <= size)
            return bitmap;
        return resizeBitmap(bitmap, bitmap.getWidth() * size / longSide, bitmap.getHeight() * size / longSide);
    }
}
