/*
 * Turns scan results into bitmaps with barcode outlines and hands them to a callback on the main
 * thread. renderResultImage encodes a raw NV21 frame to JPEG at quality 75 and decodes it into a
 * mutable Bitmap. It then strokes each result location onto it, crops it to the visible part of
 * the preview and rotates it by orientation. annotateBitmap instead outlines a copy of an existing
 * bitmap, and postResult delivers the results and bitmap through the main Looper. Failures are
 * logged only when SyledexConfig.LogsEnabled is set and give null, or from rotateBitmap the
 * unmodified source.
 */
package com.syledex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syledex.interfaces.SyledexResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ResultImages {
    private static final String TAG = "ResultImages";

    /**
     * Keeps result order, one slot per result. A result whose location is null leaves a null slot,
     * which drawLocations skips.
     */
    static Syledex.BKLocation[] extractLocations(Syledex.Result[] results) {
        Syledex.BKLocation[] locations = new Syledex.BKLocation[results.length];
        for (int i = 0; i < results.length; i++) {
            locations[i] = results[i].location;
        }
        return locations;
    }

    static Bitmap renderResultImage(Syledex.BKImage image,
                                            int orientation,
                                            int imageWidth, int imageHeight,
                                            int previewWidth, int previewHeight,
                                            Syledex.BKLocation[] locations,
                                            int barcodeOutlineColor,
                                            float barcodeOutlineWidth) {
        // The JPEG round trip is what turns the NV21 bytes into a Bitmap. The stream is closed by
        // the try block even on the early returns.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            new YuvImage(
                image.pixels,
                ImageFormat.NV21,
                image.width, image.height,
                null
            ).compressToJpeg(
                new Rect(0, 0, image.width, image.height),
                75,
                stream
            );
            byte[] data = stream.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Must be mutable, because drawLocations wraps the bitmap in a Canvas to draw on it.
            options.inMutable = true;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            if (bmp == null) return null;

            // Draw barcode result location on the frame
            if (locations != null) {
                drawLocations(bmp, locations, barcodeOutlineColor, barcodeOutlineWidth);
            }

            // Orientation 1 keeps the frame as is, 2 turns it 270 degrees, 3 turns it 180, and any
            // other value, 0 included, turns it 90.
            switch (orientation) {
                case 1:
                    return rotateBitmap(bmp, 0, imageWidth, imageHeight, previewWidth, previewHeight);
                case 2:
                    return rotateBitmap(bmp, 270, imageWidth, imageHeight, previewWidth, previewHeight);
                case 3:
                    return rotateBitmap(bmp, 180, imageWidth, imageHeight, previewWidth, previewHeight);
                default:
                    return rotateBitmap(bmp, 90, imageWidth, imageHeight, previewWidth, previewHeight);
            }
        } catch (IOException | IllegalArgumentException ex) {
            if (SyledexConfig.LogsEnabled) Log.d(TAG, "Result image is not created: " + ex.getMessage());
        }

        return null;
    }

    static Bitmap annotateBitmap(Syledex.Result[] results,
                                         Bitmap sourceBmp,
                                         boolean locationsEnabled,
                                         int barcodeOutlineColor,
                                         float barcodeOutlineWidth) {
        Bitmap bitmap;
        try {
            // Drawing on a mutable copy leaves sourceBmp unchanged. If copy returns null,
            // drawLocations returns at once and null is returned.
            bitmap = sourceBmp.copy(sourceBmp.getConfig(), true);
            if (locationsEnabled) {
                drawLocations(
                    bitmap,
                    extractLocations(results),
                    barcodeOutlineColor,
                    barcodeOutlineWidth
                );
            }
        } catch (IllegalStateException | IllegalArgumentException ex) {
            bitmap = null;
            if (SyledexConfig.LogsEnabled) Log.d(TAG, "Result image is not created: " + ex.getMessage());
        }
        return bitmap;
    }

    /**
     * Every location is added to one Path, so all outlines share a colour and width and are drawn
     * with a single drawPath call.
     */
    static void drawLocations(Bitmap bitmap,
                                      Syledex.BKLocation[] locations,
                                      int barcodeOutlineColor,
                                      float barcodeOutlineWidth) {
        if (bitmap == null || locations == null) return;
        try {
            if (locations.length > 0) {
                Canvas canvas = new Canvas(bitmap);
                Path locationPath = new Path();
                for (Syledex.BKLocation bkLocation : locations) {
                    // A result without a location has nothing to outline.
                    if (bkLocation == null) continue;
                    // Only the first point opens a new subpath with moveTo. This keeps each
                    // location's outline separate from the previous one.
                    for (int j = 0; j < bkLocation.points.length; j++) {
                        if (j == 0) locationPath.moveTo(
                            (float) bkLocation.points[j].x,
                            (float) bkLocation.points[j].y
                        );
                        locationPath.lineTo(
                            (float) bkLocation.points[j].x,
                            (float) bkLocation.points[j].y
                        );
                    }
                    // Adds the closing edge from the last point back to the first, so four corner
                    // points give a closed quadrilateral.
                    locationPath.close();
                }
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(barcodeOutlineColor);
                paint.setStrokeWidth(barcodeOutlineWidth);

                canvas.drawPath(locationPath, paint);
            }
        } catch (IllegalStateException | IllegalArgumentException ex) {
            if (SyledexConfig.LogsEnabled) Log.d(TAG, "Drawing results locations failed: " + ex.getMessage());
        }
    }

    /**
     * Crops the centred region of the source that matches the imageWidth by imageHeight image shown
     * inside a previewWidth by previewHeight preview, then rotates it. Example for 90 degrees: source
     * height 720, previewWidth 1280, imageWidth 960 gives scale 0.5625, cropY floor(160 * 0.5625) =
     * 90 and cropH 540.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle,
                                               int imageWidth, int imageHeight, int previewWidth, int previewHeight) {
        // By default the whole source is kept. An axis is cropped only where the shown image size
        // differs from the preview size.
        int cropX = 0, cropY = 0;
        int cropW = source.getWidth(), cropH = source.getHeight();

        // At 90 or 270 degrees the preview width runs along the source height, so imageWidth scales
        // against height and imageHeight against width.
        if (angle != 0 && angle != 180) {
            if (imageWidth != previewWidth) {
                float scale = (float) source.getHeight() / previewWidth;
                cropY = (int) Math.floor((previewWidth - imageWidth) / 2.0F * scale);
                cropH = (int) Math.floor(imageWidth * scale);
            }
            if (imageHeight != previewHeight) {
                float scale = (float) source.getWidth() / previewHeight;
                cropX = (int) Math.floor((previewHeight - imageHeight) / 2.0F * scale);
                cropW = (int) Math.floor(imageHeight * scale);
            }
        } else {
            // Example at 0 degrees: source width 1280, previewWidth 1280 and imageWidth 960 give
            // scale 1.0, cropX floor(160 * 1.0) = 160 and cropW 960.
            if (imageWidth != previewWidth) {
                float scale = (float) source.getWidth() / previewWidth;
                cropX = (int) Math.floor((previewWidth - imageWidth) / 2.0F * scale);
                cropW = (int) Math.floor(imageWidth * scale);
            }
            if (imageHeight != previewHeight) {
                float scale = (float) source.getHeight() / previewHeight;
                cropY = (int) Math.floor((previewHeight - imageHeight) / 2.0F * scale);
                cropH = (int) Math.floor(imageHeight * scale);
            }
        }

        try {
            Bitmap dest;
            if (angle == 0) {
                dest = Bitmap.createBitmap(source, cropX, cropY, cropW, cropH);
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                // The filter flag smooths pixels resampled by the rotation.
                dest = Bitmap.createBitmap(source, cropX, cropY, cropW, cropH, matrix, true);
            }
            // createBitmap may hand back source itself. Recycling is skipped in that case so the
            // returned bitmap stays usable.
            if (dest == null) return source;
            if (dest != source) source.recycle();
            return dest;
        } catch (IllegalArgumentException ex) {
            if (SyledexConfig.LogsEnabled) Log.d(TAG, "Bitmap rotation failed: " + ex.getMessage());
        }

        // Reached when the crop falls outside the source, for example a negative cropX when the
        // image is wider than the preview. The uncropped, unrotated source is returned.
        return source;
    }

    static void postResult(final SyledexResultCallback callback,
                                   final Syledex.Result[] results,
                                   final Bitmap resultBitmap) {
        // The callback always runs on the main thread. A null callback is only checked there, so
        // the results are then dropped without error.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.scanningFinished(results, resultBitmap);
            }
        });
    }
}
