/*
 * Makes barcode input for tests: white bitmaps, barcodes painted onto them from ZXing's
 * MultiFormatWriter, and conversions of such a bitmap into an NV21 byte frame and then into a
 * camera2 Image over that frame. The usual order is blank, one or more draw calls on the same
 * bitmap, nv21, then yuv; no state is kept between calls.
 */
package com.syledex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.ByteBuffer;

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
                    // Only dark modules are written, so codes drawn onto one bitmap don't erase
                    // each other; a matrix reaching past the bitmap's edge makes setPixel throw.
                    if (matrix.get(col, row)) target.setPixel(x + col, y + row, Color.BLACK);
                }
            }
            return target;
        } catch (WriterException e) {
            // A text the format can't encode becomes an unchecked exception, so tests need no
            // catch.
            throw new IllegalArgumentException(e);
        }
    }

    /** The bitmap as an NV21 frame: its luminance plane, then neutral chroma. */
    public static byte[] nv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A full luminance plane plus interleaved chroma at half width and half height: 640x480
        // needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Syledex.BKImage grey = Syledex.BitmapToBKImage(bitmap);
        System.arraycopy(grey.pixels, 0, frame, 0, width * height);
        // 128 is the zero point of both chroma channels, so the frame holds grey only.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    /** The NV21 frame as a camera2 YUV_420_888 Image with just its luminance plane. */
    public static Image yuv(byte[] nv21, int width, int height) {
        // Tightly packed view of the first width*height bytes, wrapping the caller's array without
        // copying, so later writes to it show through.
        Image.Plane luminance = new Image.Plane() {
            @Override public int getRowStride() { return width; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(nv21, 0, width * height); }
        };
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{luminance}; }
            @Override public void close() { }
        };
    }
}
