package com.syledex;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/** Barcode pictures for the tests, drawn with ZXing's writers. */
public final class TestImages {

    private TestImages() {
    }

    /** A white ARGB bitmap of the given size. */
    public static Bitmap blank(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    /** Draws a barcode of the given format with its top-left corner at (x, y). */
    public static Bitmap draw(Bitmap target, BarcodeFormat format, String text, int x, int y, int width, int height) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
            for (int row = 0; row < matrix.getHeight(); row++) {
                for (int col = 0; col < matrix.getWidth(); col++) {
                    if (matrix.get(col, row)) target.setPixel(x + col, y + row, Color.BLACK);
                }
            }
            return target;
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The bitmap as an NV21 frame: its luminance plane, then neutral chroma. */
    public static byte[] nv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] frame = new byte[width * height * 3 / 2];
        Syledex.BKImage grey = Syledex.BitmapToBKImage(bitmap);
        System.arraycopy(grey.pixels, 0, frame, 0, width * height);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
