/*
 * Static helpers that turn scanner frames and results into bitmaps for the caller. NV21 frames
 * from Syledex.BKImage are compressed to JPEG and decoded into mutable bitmaps. Result outlines
 * are stroked onto those bitmaps, which are then rotated and cropped to the visible part of the
 * screen. cropAndBlur cuts out the region around one result, blurs it and paints the sharp
 * original back inside the outline. filterRepeated drops results whose text was reported within a
 * time window, using a history list the caller keeps between calls. notifyScanningFinished hands
 * the final images to the callback on the main thread.
 */
package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.syledex.interfaces.SyledexResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/*package*/
class ImageUtils {

    private final static String TAG = "ImageUtils";

    /**
     * The array is index-aligned with results, so locations[i] belongs to results[i]. A result
     * with a null location yields a null entry, which drawLocations skips.
     */
    static Syledex.BKLocation[] extractLocations(Syledex.Result[] results) {
        Syledex.BKLocation[] locations = new Syledex.BKLocation[results.length];
        for (int i = 0; i < results.length; i++) {
            locations[i] = results[i].location;
        }

        return locations;
    }

    static Bitmap toBitmap(Syledex.BKImage image) {
        // The NV21 bytes go through an in-memory JPEG at quality 75, because BitmapFactory cannot
        // decode raw YUV. The try block closes the stream.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            new YuvImage(image.pixels, ImageFormat.NV21, image.width, image.height, null)
                    .compressToJpeg(new Rect(0, 0, image.width, image.height), 75, out);

            byte[] imageBytes = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;

            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            // Decoding gives null for unreadable data, and the method then falls through to return
            // null. Otherwise a mutable copy is returned.
            if (bitmap != null) {
                return bitmap.copy(bitmap.getConfig(), true);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Failures are only logged at debug level, and the caller gets null.
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }

        return null;
    }

    /**
     * Outlines are drawn on the unrotated bitmap, so their coordinates stay in the camera frame's
     * space. The bitmap is then rotated by an angle chosen from orientation and cropped to what
     * the screen shows. Heights come before widths in the parameter list.
     */
    static Bitmap decodeRotated(Syledex.BKImage imageData,
                                int orientation,
                                int visibleHeight,
                                int visibleWidth,
                                int screenHeight,
                                int screenWidth,
                                Syledex.BKLocation[] locations,
                                int overlayColor,
                                float overlayLineThickness) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            new YuvImage(imageData.pixels, ImageFormat.NV21, imageData.width, imageData.height, null)
                    .compressToJpeg(new Rect(0, 0, imageData.width, imageData.height), 75, out);
            byte[] imageBytes = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;

            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

            if (bitmap != null) {
                if (locations != null) {
                    drawLocations(bitmap, locations, overlayColor, overlayLineThickness);
                }

                // Orientation 1 keeps the frame as it is, 2 turns it 270 degrees and 3 turns it
                // 180. Any other value, including 0, turns it 90 degrees.
                switch (orientation) {
                    case 1:
                        return rotateAndCrop(bitmap, 0, visibleHeight, visibleWidth, screenHeight, screenWidth);
                    case 2:
                        return rotateAndCrop(bitmap, 270, visibleHeight, visibleWidth, screenHeight, screenWidth);
                    case 3:
                        return rotateAndCrop(bitmap, 180, visibleHeight, visibleWidth, screenHeight, screenWidth);
                    default:
                        return rotateAndCrop(bitmap, 90, visibleHeight, visibleWidth, screenHeight, screenWidth);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }

        return null;
    }

    /**
     * Works on a mutable copy, so the caller's bitmap is left untouched. With locationsEnabled
     * false it returns a plain copy. If the copy throws, it returns null.
     */
    static Bitmap annotateBitmap(Syledex.Result[] results, Bitmap originalBitmap, boolean locationsEnabled, int overlayColor, float overlayLineThickness) {
        try {
            Bitmap annotatedBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
            if (locationsEnabled) {
                Syledex.BKLocation[] locations = extractLocations(results);
                drawLocations(annotatedBitmap, locations, overlayColor, overlayLineThickness);
            }

            return annotatedBitmap;
        } catch (IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
            return null;
        }
    }

    /**
     * All outlines are added to one Path and stroked in a single draw call with the given colour
     * and width. A null bitmap, a null array or an empty array leaves the bitmap unchanged. An
     * immutable bitmap makes the Canvas throw, which is caught and logged.
     */
    static void drawLocations(Bitmap image, Syledex.BKLocation[] locations, int overlayColor, float overlayLineThickness) {
        if (image != null && locations != null) {
            try {
                final int length = locations.length;
                if (length <= 0) {
                    return;
                }

                Canvas canvas = new Canvas(image);
                Path path = new Path();

                for (Syledex.BKLocation location : locations) {
                    // A result without a location has nothing to outline.
                    if (location == null) continue;
                    // Each location becomes one subpath: moveTo starts it at the first point, and
                    // close joins the last point back to it.
                    for (int i = 0; i < location.points.length; i++) {
                        if (i == 0)
                            path.moveTo(location.points[i].x, location.points[i].y);

                        path.lineTo(location.points[i].x, location.points[i].y);
                    }
                    path.close();
                }

                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(overlayColor);
                paint.setStrokeWidth(overlayLineThickness);

                canvas.drawPath(path, paint);
            } catch (IllegalStateException | IllegalArgumentException e) {
                SyledexLog.d(TAG, "Drawing results locations failed: " + e.getMessage());
            }
        }
    }

    /**
     * Angles add up clockwise. Orientation 2 applies 90 then 180, which is 270 degrees in total.
     * Orientation 3 gives 180, 1 gives none, and any other value gives 90.
     */
    private static Bitmap rotate(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 1:
                break;
            case 2:
                matrix.postRotate(90);
                matrix.postRotate(180);
                break;
            case 3:
                matrix.postRotate(180);
                break;
            default:
                matrix.postRotate(90); // clockwise
        }

        // Returns a bitmap holding the whole source turned by the matrix, with filtering on.
        return Bitmap.createBitmap(bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true);
    }

    /**
     * Works out a centred crop rectangle in the unrotated bitmap that matches the visible part of
     * the screen, and only then rotates. For 90 and 270, the bitmap's height is scaled against
     * screenHeight and its width against screenWidth. For 0 and 180, the two axes are swapped.
     */
    private static Bitmap rotateAndCrop(Bitmap bitmap, float angle, int visibleHeight, int visibleWidth, int screenHeight, int screenWidth) {
        int vHeight = bitmap.getHeight();
        int vWidth = bitmap.getWidth();

        float delta;
        int left = 0;
        int top = 0;

        if (angle != 0 && angle != 180) {
            if (visibleHeight != screenHeight) {
                // Example at 90 degrees: bitmap height 1080, screenHeight 2000 and visibleHeight
                // 1600 give delta of about 0.54. That makes vHeight 864 and top floor(200 * 0.54)
                // = 108, so rows 108 to 971 are kept.
                delta = (float) bitmap.getHeight() / (float) screenHeight;
                vHeight = (int) Math.floor(visibleHeight * delta);
                top = (int) Math.floor(((screenHeight - visibleHeight) / 2f) * delta);
            }

            if (visibleWidth != screenWidth) {
                delta = (float) bitmap.getWidth() / (float) screenWidth;
                vWidth = (int) Math.floor(visibleWidth * delta);
                left = (int) Math.floor(((screenWidth - visibleWidth) / 2f) * delta);
            }
        } else {
            if (visibleHeight != screenHeight) {
                delta = (float) bitmap.getWidth() / (float) screenHeight;
                vWidth = (int) Math.floor(visibleHeight * delta);
                left = (int) Math.floor(((screenHeight - visibleHeight) / 2f) * delta);
            }

            if (visibleWidth != screenWidth) {
                delta = (float) bitmap.getHeight() / (float) screenWidth;
                vHeight = (int) Math.floor(visibleWidth * delta);
                top  = (int) Math.floor(((screenWidth - visibleWidth) / 2f) * delta);
            }
        }

        try {
            Bitmap result;
            // With no rotation, this createBitmap overload only crops.
            if (angle == 0) {
                result = Bitmap.createBitmap(bitmap, left, top, vWidth, vHeight);
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                result = Bitmap.createBitmap(bitmap,
                        left,
                        top,
                        vWidth,
                        vHeight,
                        matrix,
                        true);
            }

            if (result == null)
                return bitmap;

            // createBitmap can return the source itself when nothing changes. Recycling it then
            // would destroy the result, so the source is only recycled when it is a different
            // object.
            if (result != bitmap) {
                bitmap.recycle();
            }

            bitmap = result;
        } catch (IllegalArgumentException e) {
            // On a bad rectangle, the uncropped and unrotated input is returned.
            SyledexLog.d(TAG, "Bitmap rotation failed: " + e.getMessage());
        }

        return bitmap;
    }

    /**
     * Posts to the main looper, so scanningFinished runs on the UI thread after the work already
     * queued there. The null check happens when the post runs.
     */
    static void notifyScanningFinished(final SyledexResultCallback resultCallback, final Syledex.Result[] results, final Bitmap[] images, final Bitmap combinedImage) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (resultCallback != null) {
                    resultCallback.scanningFinished(results, images, combinedImage);
                }
            }
        });
    }

    /**
     * repeatedResults is a history the caller keeps between calls, and each result that is passed
     * on adds a (time, text) entry to it. A result is dropped if its text is already in the
     * history, unless the interval is positive and the latest matching entry is older than the
     * interval. Example with 5 seconds: a text seen 6 s ago passes again and gets a new entry,
     * while one seen 3 s ago is dropped. With 0 or less, a text already seen never passes again.
     */
    static Syledex.Result[] filterRepeated(ArrayList<TypedPair<Date, String>> repeatedResults, Syledex.Result[] results, int repeatingIntervalInSeconds) {
        ArrayList<Syledex.Result> resultsFiltered = new ArrayList<>();
        int repeatingIntervalInMiliseconds = repeatingIntervalInSeconds * 1000;

        for (Syledex.Result result : results) {
            Boolean repeated = Boolean.FALSE;
            TypedPair<Date, String> repeatedResult = new TypedPair<>();

            // There is no break, so the last match in list order is the one whose age is checked.
            // That is the most recently added entry.
            for (TypedPair<Date, String> r : repeatedResults) {
                if (r.second.equals(result.textualData)) {
                    repeated = Boolean.TRUE;
                    repeatedResult = r;
                }
            }

            if (!repeated) {
                resultsFiltered.add(result);
                repeatedResults.add(new TypedPair<>(new Date(), result.textualData));
            } else {
                if (repeatedResult.second != null && (
                        ((new Date()).getTime() - (repeatedResult.first).getTime() > repeatingIntervalInMiliseconds)
                                && repeatingIntervalInMiliseconds > 0)) {
                    resultsFiltered.add(result);
                    repeatedResults.add(new TypedPair<>(new Date(), result.textualData));
                }
            }
        }

        return resultsFiltered.toArray(new Syledex.Result[0]);
    }

    /**
     * Needs at least one point. The region is the points' bounding box, grown on each side by
     * zoomFactor percent of the mean of its width and height. Everything in the region is blurred,
     * and then the inside of the outline is painted back sharp. The result is turned by
     * orientation as in rotate.
     */
    public static Bitmap cropAndBlur(Bitmap originalBitmap, Syledex.BKPoint[] points, float zoomFactor, float blurFactor, int orientation, Context context) {
        float minX = points[0].x;
        float minY = points[0].y;
        float maxX = points[0].x;
        float maxY = points[0].y;

        for (int i = 1; i < points.length; i++) {
            float x = points[i].x;
            float y = points[i].y;
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }

        // Example: a 200 x 100 box with zoomFactor 10 grows by (200 + 100) / 2 * 10 / 100 = 15 on
        // each side, giving a 230 x 130 crop.
        float combinedFactor = (maxX - minX + maxY - minY) / 2.0f * zoomFactor / 100.0f;
        minX = minX - combinedFactor;
        minY = minY - combinedFactor;
        maxX = maxX + combinedFactor;
        maxY = maxY + combinedFactor;


        float paddingWidth = 0.0f;
        float paddingHeight = 0.0f;
        float croppedWidth = maxX - minX + paddingWidth * 2;
        float croppedHeight = maxY - minY + paddingHeight * 2;

        // Sizes are truncated to int. createBitmap rejects a width or height of zero.
        Bitmap croppedBitmap = Bitmap.createBitmap((int) (croppedWidth), (int) (croppedHeight), Bitmap.Config.ARGB_8888);

        Path path = new Path();
        // Outline points are moved into the crop's coordinates by subtracting the box's top-left
        // corner.
        path.moveTo(points[0].x - minX + paddingWidth, points[0].y - minY + paddingHeight);
        for (int i = 1; i < points.length; i++) {
            path.lineTo(points[i].x - minX + paddingWidth, points[i].y - minY + paddingHeight);
        }
        path.close();

        Path bounds = new Path();
        bounds.moveTo(0, 0);
        bounds.lineTo(croppedWidth, 0);
        bounds.lineTo(croppedWidth, croppedHeight);
        bounds.lineTo(0, croppedHeight);
        bounds.close();

        Canvas canvas = new Canvas(croppedBitmap);

        // Cleared to transparent, so any part of the grown box that lies outside the original
        // image stays see-through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        canvas.clipPath(bounds, Region.Op.INTERSECT);
        // Drawing the original offset by minus the box's corner puts the box's top-left at the
        // crop's origin.
        canvas.drawBitmap(originalBitmap, (-minX + paddingWidth), (-minY + paddingHeight), null);

        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, croppedBitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // The radius is blurFactor percent of the crop's mean side. For a 230 x 130 crop, a
        // blurFactor of 10 gives 18, and 20 gives 36, which is capped to 25, the largest radius
        // ScriptIntrinsicBlur accepts.
        float blurRadius = (croppedWidth + croppedHeight) / 2.0f * blurFactor / 100.0f;
        if (blurRadius <= 0.0f) {
            // It takes no radius of zero or below either, so the crop is then left unblurred.
        } else if (blurRadius > 25.0f) {
            script.setRadius(25.0f);
        } else {
            script.setRadius(blurRadius);
        }
        if (blurRadius > 0.0f) {
            script.setInput(input);
            script.forEach(output);
            output.copyTo(croppedBitmap);
        }
        // The RenderScript context is destroyed once the blurred pixels have been copied back into
        // croppedBitmap.
        rs.destroy();

        // clip to the outline and paint the original image back on the 'croppedBitmap'
        canvas.clipPath(path, Region.Op.INTERSECT);
        // This second clip narrows the first, so only the inside of the outline is overwritten
        // with sharp pixels and the blur remains around it.
        canvas.drawBitmap(originalBitmap, (-minX + paddingWidth), (-minY + paddingHeight), null);

        return rotate(croppedBitmap, orientation);
    }
}
