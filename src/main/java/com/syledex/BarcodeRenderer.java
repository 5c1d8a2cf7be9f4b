/*
 * Turns camera frames and scan results into Android bitmaps. NV21 frames are converted, cropped
 * and rotated through native Syledex helpers, then outlines and text headers for detected barcodes
 * are drawn on top. renderArOverlay decodes the frame into the shared arBitmap and dims it. It
 * then hands the bitmap to drawArOverlay, which for each detection draws either a box with
 * drawBoundingBoxHeader or an edge band with drawEdgeHighlight and drawEdgeHeader, taking its text
 * from formatText and ellipsize; cropAndRotate then fits the result to the output.
 * cropAndDrawResult crops first and maps outline points into the crop with transformPoint. The
 * static thumbnail, arBitmap and textSize fields are shared by every call.
 */
package com.syledex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.syledex.Syledex.BKImage;
import com.syledex.Syledex.BKKeyValue;
import com.syledex.Syledex.BKLocation;
import com.syledex.Syledex.BKPoint;
import com.syledex.Syledex.Result;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexResolution;
import com.syledex.interfaces.SyledexResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All members are static, so the cached bitmaps and textSize below are shared by every caller of
 * this class in the process.
 */
class BarcodeRenderer {
    private static final String TAG = "BarcodeRenderer";

    /**
     * Reused by createThumbnail while the frame size stays the same; every call returns this same
     * object, so a later call overwrites pixels a caller may still be holding.
     */
    private static Bitmap thumbnail;
    /**
     * Written by drawEdgeHeader on each call and shrunk there in place; that method assigns it
     * before reading it, so no value carries meaning from one call to the next.
     */
    private static float textSize = 0;
    /**
     * Frame buffer for renderArOverlay, reused across calls while the frame size matches and
     * recreated when it has been recycled or resized.
     */
    private static Bitmap arBitmap;

    /**
     * Crop window in source-frame pixels before rotation; transformPoint subtracts the offsets and
     * uses width and height to mirror coordinates for 90, 180 and 270 degrees.
     */
    private static class CropRect {
        int offsetX, offsetY, width, height;
        
        CropRect(int offsetX, int offsetY, int width, int height) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Returns each result's location in the same order, one slot per result; a null array or a
     * null element throws.
     */
    static BKLocation[] getLocations(Result[] results) {
        BKLocation[] locations = new BKLocation[results.length];
        for (int i = 0; i < results.length; i++) {
            locations[i] = results[i].location;
        }
        return locations;
    }

    /**
     * Converts the NV21 frame into the cached thumbnail bitmap through the native helper, and
     * returns null after logging when conversion raises IOException or IllegalArgumentException.
     */
    static Bitmap createThumbnail(BKImage image) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Create or reuse the thumbnail bitmap
            if (thumbnail == null || thumbnail.getWidth() != image.width || thumbnail.getHeight() != image.height) {
                thumbnail = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888);
                SyledexLog.d(TAG, "thumbnail image is created: ");
            }
    
            // Convert NV21 byte array directly to the bitmap
            Syledex.NV21ToBitmapFast(image.width, image.height, image.pixels, thumbnail);
            // The shared bitmap itself is returned, not a copy.
            return thumbnail;
        } catch (IOException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }
        return null;
    }

    /**
     * degree is an orientation index, not an angle: 1 maps to 0 degrees, 2 to 270, 3 to 180 and
     * any other value to 90. The frame is rotated and cropped natively to the resWidth by
     * resHeight share of the imageBaseWidth by imageBaseHeight layout. Locations given in frame
     * coordinates are then redrawn in the crop's coordinates. Returns null when the crop fails or
     * throws IllegalArgumentException.
     */
    static Bitmap cropAndDrawResult(BKImage image, int degree, int resWidth, int resHeight, int imageBaseWidth, int imageBaseHeight, BKLocation[] locations, int color, float strokeWidth) {
        try {
            Bitmap resultBitmap;
            
            // Decode and crop in one step
            RotatedCrop rotatedCrop;
            switch (degree) {
                case 1:
                    rotatedCrop = rotateAndCropNv21(image.pixels, image.width, image.height, 0, resWidth, resHeight, imageBaseWidth, imageBaseHeight);
                    break;
                case 2:
                    rotatedCrop = rotateAndCropNv21(image.pixels, image.width, image.height, 270, resWidth, resHeight, imageBaseWidth, imageBaseHeight);
                    break;
                case 3:
                    rotatedCrop = rotateAndCropNv21(image.pixels, image.width, image.height, 180, resWidth, resHeight, imageBaseWidth, imageBaseHeight);
                    break;
                default:
                    rotatedCrop = rotateAndCropNv21(image.pixels, image.width, image.height, 90, resWidth, resHeight, imageBaseWidth, imageBaseHeight);
            }

            // Null means the native rotate-and-crop reported failure or threw; rotateAndCropNv21
            // has already logged it.
            if (rotatedCrop == null) {
                return null;
            }
            
            resultBitmap = rotatedCrop.bitmap;
            
            if (resultBitmap == null) {
                return null;
            } else {
                // Draw locations using the rotatedCrop info
                if (locations != null) {
                    // The crop window and angle are passed so each frame-space point is shifted
                    // and rotated into the new bitmap before it is drawn.
                    drawTransformedLocations(resultBitmap, locations, rotatedCrop.crop, rotatedCrop.rotation, color, strokeWidth);
                }
                return resultBitmap;
            }
        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }
        
        return null;
    }

    /**
     * Builds the AR preview: the frame is decoded into arBitmap, dimmed, overlaid, then cropped
     * and rotated to the output layout. Line widths, text sizes, margins and header width arrive
     * in output-bitmap pixels and are scaled into frame pixels by scaleToBase before drawing.
     * degree uses the same index mapping as cropAndDrawResult. Returns null only on
     * IllegalArgumentException; otherwise the result may be arBitmap itself when cropAndRotate
     * needs no crop or rotation.
     */
    static Bitmap renderArOverlay(
            ArrayList<Result[]> results, 
            BKImage image, 
            List<BarcodeCacheEntry> toDraw, 
            int degree, 
            int imageWidth, 
            int imageHeight,
            int normalLocationLineColor,
            float normalLocationLineSize,
            int selectedLocationLineColor,
            int dynamicBoxColor,
            int dynamicTextColor,
            SyledexARHeaderShowMode arHeaderShowMode,
            float selectedLocationLineSize,
            float arDynamicWidth,
            float arTextMinSize,
            float arTextMaxSize,
            float arMarginHeight,
            float arMarginWidth,
            SyledexARLocationType locationType,
            int bmpWidth,
            int bmpHeight,
            int baseResWidth,
            int baseResHeight,
            String dynamicText, SyledexResolution res) {
        try {
            // A recycled bitmap cannot be drawn on, so it is dropped and the check below allocates
            // a fresh one.
            if (arBitmap != null && arBitmap.isRecycled()) {
                arBitmap = null;
            }
            // Create or reuse the AR bitmap
            if (arBitmap == null || arBitmap.getWidth() != image.width || arBitmap.getHeight() != image.height) {
                arBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888);
            }

            // Indexes 0 and 2 turn the image by 90 and 270 degrees, so the output's width lies
            // along the frame's height; swapping gives the output size in frame orientation.
            int baseW = bmpWidth;
            int baseH = bmpHeight;
            if (degree == 0 || degree == 2) {
                baseW = bmpHeight;
                baseH = bmpWidth;
            }
            // Frame pixels per output pixel, taking the tighter axis. Example: a 1920x1080 frame
            // with a 540x960 output at degree 0 gives baseW 960, baseH 540 and min(2, 2) = 2, so a
            // 3 px line becomes 6 px in the frame.
            float scaleToBase = Math.min((float) image.width / baseW, (float) image.height / baseH);

            // Convert NV21 byte array directly to the arBitmap
            Syledex.NV21ToBitmapFast(image.width, image.height, image.pixels, arBitmap);
            if (arBitmap != null) {
                Canvas canvas = new Canvas(arBitmap);

                // Create a ColorMatrix to reduce brightness
                android.graphics.ColorMatrix colorMatrix = new android.graphics.ColorMatrix(new float[] {
                    0.7f, 0, 0, 0, 0,  // Red   - 70% brightness
                    0, 0.7f, 0, 0, 0,  // Green - 70% brightness
                    0, 0, 0.7f, 0, 0,  // Blue  - 70% brightness  
                    0, 0, 0, 1, 0      // Alpha - unchanged
                });
                
                // Apply the filter to a Paint object
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                
                // Draw the bitmap with reduced brightness
                canvas.drawBitmap(arBitmap, 0, 0, paint);
                Log.d("horizontal margin", arMarginWidth+"");
                // baseResHeight and baseResWidth fill drawArOverlay's imageBaseWidth and
                // imageBaseHeight in that order.
                drawArOverlay(results, arBitmap, toDraw, degree, image.width, image.height, normalLocationLineColor, normalLocationLineSize*scaleToBase, selectedLocationLineColor, dynamicBoxColor, dynamicTextColor, arHeaderShowMode, selectedLocationLineSize*scaleToBase, arDynamicWidth*scaleToBase, arTextMinSize*scaleToBase, arTextMaxSize*scaleToBase, arMarginHeight*scaleToBase, arMarginWidth*scaleToBase, locationType, dynamicText, baseResHeight, baseResWidth, res);
            }
            // Same degree mapping as the decode step; the crop is computed in arBitmap pixels from
            // the output and base sizes.
            switch (degree) {
                case 1: {
                    return cropAndRotate(arBitmap, 0, bmpWidth, bmpHeight, baseResWidth, baseResHeight);
                }
                case 2: {
                    return cropAndRotate(arBitmap, 270, bmpWidth, bmpHeight, baseResWidth, baseResHeight);
                }
                case 3: {
                    return cropAndRotate(arBitmap, 180, bmpWidth, bmpHeight, baseResWidth, baseResHeight);
                }
                default: {
                    return cropAndRotate(arBitmap, 90, bmpWidth, bmpHeight, baseResWidth, baseResHeight);
                }
            }
        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }
        return null;
    }

   /**
    * Draws on a mutable copy so bmp keeps its pixels, and returns null when copying or drawing
    * throws IllegalStateException or IllegalArgumentException. The outlines drawn are the ones in
    * the locations argument.
    */
   static Bitmap copyWithLocations(Result[] results, Bitmap bmp, boolean drawLocations, int color, float strokeWidth, BKLocation[] locations) {
        try {
            Bitmap copy = bmp.copy(bmp.getConfig(), true);
            if (drawLocations) {
                drawLocations(copy, getLocations(results), color, strokeWidth, locations);
            }
            return copy;
        } catch (IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Result image is not created: " + e.getMessage());
        }
        return null;
    }

    /**
     * Strokes every polygon in locations onto bmp as one path; a null bitmap or a null or empty
     * array draws nothing. Each polygon starts at its first point, joins the points in order and
     * is closed back to the start.
     */
    static void drawLocations(Bitmap bmp, BKLocation[] locations1, int color, float strokeWidth, BKLocation[] locations) {
        if (bmp == null || locations == null)
            return;
        try {
            if (locations.length <= 0)
                return;

            Canvas canvas = new Canvas(bmp);

            Path path = new Path();
            for (BKLocation location : locations) {
                for (int i = 0; i < location.points.length; i++) {
                    if (i == 0) {
                        path.moveTo(location.points[i].x, location.points[i].y);
                    }
                    path.lineTo(location.points[i].x, location.points[i].y);
                }
                path.close();
            }

            // Stroke width is given relative to a 1920-pixel-wide image and scaled to this bitmap,
            // never below 1 px. Example: width 6 on a 960 px bitmap gives 3, while on a 240 px
            // bitmap 0.75 is raised to 1.
            float modifiedStrokeWidth = (strokeWidth / 1920f) * bmp.getWidth();
            if (modifiedStrokeWidth < 1) {
                modifiedStrokeWidth = 1;
            }
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(modifiedStrokeWidth);
            canvas.drawPath(path, paint);

        } catch (IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(TAG, "Drawing results locations failed: " + e.getMessage());
        }
    }

    /**
     * Paints each detection's current location onto bitmap, either as an upright box or as the
     * tight quadrilateral, plus an optional text header. Only detections with at least four points
     * are drawn, and only the first four points are used. Sizes are used in bitmap pixels as
     * passed; renderArOverlay has already scaled them.
     */
    public static void drawArOverlay(
        ArrayList<Result[]> results,
        Bitmap bitmap, 
        List<BarcodeCacheEntry> detections, 
        int activeOrientation, 
        int frameWidth, 
        int frameHeight,
        int normalLocationLineColor,
        float normalLocationLineSize,
        int selectedLocationLineColor,
        int dynamicBoxColor,
        int dynamicTextColor,
        SyledexARHeaderShowMode arHeaderShowMode,
        float selectedLocationLineSize,
        float arDynamicWidth,
        float arTextMinSize,
        float arTextMaxSize,
        float arMarginHeight,
        float arMarginWidth,
        SyledexARLocationType locationType, String dynamicText,
        int imageBaseWidth, int imageBaseHeight,
        SyledexResolution res) {
        
        Canvas canvas = new Canvas(bitmap);
       
        // Initialize paints
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // One paint serves every detection; each branch sets style, width, colour and alpha again
        // before drawing, so settings from one detection do not carry over to the next.
        linePaint.setAlpha(255);
        
        for (BarcodeCacheEntry detection : detections) {
            // Null or short point arrays are skipped instead of stopping the whole frame.
            if(detection.currentLocation.points == null || detection.currentLocation.points.length < 4) continue;

            BKPoint[] points = detection.currentLocation.points;
            PointF[] transformedPoints = new PointF[4];
            for (int i = 0; i < 4; i++) {
                transformedPoints[i] = new PointF(points[i].x, points[i].y);
            }

            // The box spans the extremes of the four corners, so a tilted code gets an upright
            // rectangle around it.
            if(locationType == SyledexARLocationType.BOUNDINGBOX) {
                float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
                float maxX = Float.MIN_VALUE, maxY = Float.MIN_VALUE;
                
                for (int i = 0; i < 4; i++) {
                    PointF point = transformedPoints[i];
                    if (point.x < minX) minX = point.x;
                    if (point.y < minY) minY = point.y;
                    if (point.x > maxX) maxX = point.x;
                    if (point.y > maxY) maxY = point.y;
                }
                
                RectF boundingBox = new RectF(minX, minY, maxX, maxY);
                
                // Draw bounding box outline
                linePaint.setStyle(Paint.Style.STROKE);
                // Box outlines are drawn 1 px thinner than the configured line size and fully
                // opaque, whereas the tight outline keeps the colour's own alpha.
                linePaint.setStrokeWidth((detection.isSelected ? selectedLocationLineSize : normalLocationLineSize) - 1f);

                linePaint.setColor(detection.isSelected ? selectedLocationLineColor : normalLocationLineColor);
                linePaint.setAlpha(255);
                
                canvas.drawRect(boundingBox, linePaint);
                
                // Draw dynamic header if needed
                if (   arHeaderShowMode == SyledexARHeaderShowMode.ALWAYS 
                    ||(arHeaderShowMode == SyledexARHeaderShowMode.ONSELECTED && detection.isSelected)) {
                    drawBoundingBoxHeader(results, canvas, boundingBox, detection.textualData, detection.isSelected, normalLocationLineColor, selectedLocationLineColor, dynamicBoxColor, dynamicTextColor, 255f, normalLocationLineSize, selectedLocationLineSize, arDynamicWidth, arTextMinSize, arTextMaxSize, arMarginWidth, arMarginHeight, 0.01f, dynamicText);
                }
            }  
            else if(locationType == SyledexARLocationType.TIGHT) {
                // The quadrilateral follows points 0-1-2-3 and is closed back to point 0.
                Path linePath = new Path();
                linePath.moveTo(transformedPoints[0].x, transformedPoints[0].y);
                for (int i = 1; i < 4; i++) {
                    linePath.lineTo(transformedPoints[i].x, transformedPoints[i].y);
                }
                linePath.close();
                
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setStrokeWidth(detection.isSelected ? selectedLocationLineSize : normalLocationLineSize);

                linePaint.setColor(detection.isSelected ? selectedLocationLineColor : normalLocationLineColor);
                // Alpha comes from the chosen colour, so a translucent colour gives a translucent
                // outline.
                linePaint.setAlpha(detection.isSelected ? Color.alpha(selectedLocationLineColor) : Color.alpha(normalLocationLineColor));
                canvas.drawPath(linePath, linePaint);
                
                // Draw tight header if needed
                if (arHeaderShowMode == SyledexARHeaderShowMode.ALWAYS|| detection.isSelected) {
                    // The static HeaderEdgeHelper.headerEdgeStartIndex picks the header edge for
                    // every detection in the frame. 0 uses edge 0-1 and 2 uses edge 2-3. 1 and 3
                    // use edge 1-2 or 3-0 only for 2D codes according to isMatrixCode, and fall
                    // back to edge 0-1 for other types. Any other value draws no header.
                    int startIndex = HeaderEdgeHelper.headerEdgeStartIndex;
                    if (startIndex == 0) {
                        // Highlight the header edge
                        drawEdgeHighlight(canvas, transformedPoints[0], transformedPoints[1], detection.isSelected, normalLocationLineColor, selectedLocationLineColor, normalLocationLineSize, selectedLocationLineSize, arDynamicWidth);
                        // dynamicTextColor fills drawEdgeHeader's lineColor and dynamicBoxColor
                        // fills its dynamicTextColor, so the text is painted in dynamicBoxColor
                        // when selected and in dynamicTextColor otherwise.
                        drawEdgeHeader(results, canvas,  detection.textualData, transformedPoints[0], transformedPoints[1], dynamicTextColor, 255f, arDynamicWidth, arTextMinSize, arTextMaxSize, arMarginWidth, arMarginHeight, detection.isSelected, dynamicBoxColor, dynamicText, bitmap.getWidth(), imageBaseHeight, frameWidth, res);
                    } else if (startIndex == 1) {
                        if(isMatrixCode(detection)){
                            drawEdgeHighlight(canvas, transformedPoints[1], transformedPoints[2], detection.isSelected, normalLocationLineColor, selectedLocationLineColor, normalLocationLineSize, selectedLocationLineSize, arDynamicWidth);
                            drawEdgeHeader(results, canvas,  detection.textualData, transformedPoints[1], transformedPoints[2], dynamicTextColor, 255f, arDynamicWidth, arTextMinSize, arTextMaxSize, arMarginWidth, arMarginHeight, detection.isSelected, dynamicBoxColor, dynamicText, bitmap.getWidth(), imageBaseHeight, frameWidth, res);
                        }else{
                            drawEdgeHighlight(canvas, transformedPoints[0], transformedPoints[1], detection.isSelected, normalLocationLineColor, selectedLocationLineColor, normalLocationLineSize, selectedLocationLineSize, arDynamicWidth);
                            drawEdgeHeader(results, canvas,  detection.textualData, transformedPoints[0], transformedPoints[1], dynamicTextColor, 255f, arDynamicWidth, arTextMinSize, arTextMaxSize, arMarginWidth, arMarginHeight, detection.isSelected, dynamicBoxColor, dynamicText, bitmap.getWidth(), imageBaseHeight, frameWidth, res);
                        }
                    } else if (startIndex == 2) {
                        drawEdgeHighlight(canvas, transformedPoints[2], transformedPoints[3], detection.isSelected, normalLocationLineColor, selectedLocationLineColor, normalLocationLineSize, selectedLocationLineSize, arDynamicWidth);
                        drawEdgeHeader(results, canvas,  detection.textualData, transformedPoints[2], transformedPoints[3], dynamicTextColor, 255f, arDynamicWidth, arTextMinSize, arTextMaxSize, arMarginWidth, arMarginHeight, detection.isSelected, dynamicBoxColor, dynamicText, bitmap.getWidth(), imageBaseHeight, frameWidth, res);
                    } else if (startIndex == 3) {
                        if(isMatrixCode(detection)){
                            drawEdgeHighlight(canvas, transformedPoints[3], transformedPoints[0], detection.isSelected, normalLocationLineColor, selectedLocationLineColor, normalLocationLineSize, selectedLocationLineSize, arDynamicWidth);
                            drawEdgeHeader(results, canvas,  detection.textualData, transformedPoints[3], transformedPoints[0], dynamicTextColor, 255f, arDynamicWidth, arTextMinSize, arTextMaxSize, arMarginWidth, arMarginHeight, detection.isSelected, dynamicBoxColor, dynamicText, bitmap.getWidth(), imageBaseHeight, frameWidth, res);
                        }else{
                            drawEdgeHighlight(canvas, transformedPoints[0], transformedPoints[1], detection.isSelected, normalLocationLineColor, selectedLocationLineColor, normalLocationLineSize, selectedLocationLineSize, arDynamicWidth);
                            drawEdgeHeader(results, canvas,  detection.textualData, transformedPoints[0], transformedPoints[1], dynamicTextColor, 255f, arDynamicWidth, arTextMinSize, arTextMaxSize, arMarginWidth, arMarginHeight, detection.isSelected, dynamicBoxColor, dynamicText, bitmap.getWidth(), imageBaseHeight, frameWidth, res);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Case-sensitive substring test on the type name, so any name containing one of these
     * fragments counts as 2D; a null type does not.
     */
    private static boolean isMatrixCode(BarcodeCacheEntry detection) {
        String type = detection.barcodeType;
        if (type == null) return false;
        
        // Check for 2D code types
        return type.contains("Aztec") ||
               type.contains("Aztec Compact") ||
               type.contains("QR") ||
               type.contains("QR Micro")||
                type.contains("PDF 417")||
                type.contains("PDF 417 Micro")||
                type.contains("Data Matrix")||
                type.contains("Dotcode")||
                type.contains("MaxiCode");
    }
    
    /**
     * Fills a strip arDynamicWidth wide against the left side of the box, slightly taller than the
     * box, and writes the formatted result text inside it rotated to read from bottom to top.
     */
    private static void drawBoundingBoxHeader(
            ArrayList<Result[]> results, 
            Canvas canvas, 
            RectF boundingBox, 
            String headerText, 
            boolean isSelected, 
            int normalLocationLineColor,
            int selectedLocationLineColor,
            int dynamicBoxColor,
            int dynamicTextColor,
            float opacity,
            float normalLocationLineSize,
            float selectedLocationLineSize,
            float arDynamicWidth,
            float arTextMinSize,
            float arTextMaxSize,
            float arMarginWidth,
            float arMarginHeight,
            float ratio,
            String dynamicText) {

            Result[][] resultsArray;

        if (results == null) {
            resultsArray = new Result[0][]; // Default to an empty array if null is passed
        } else {
            resultsArray = results.toArray(new Result[][]{});
        }
            
            float left = boundingBox.left;
            float top = boundingBox.top;
            float bottom = boundingBox.bottom;

            // ratio stretches the strip above and below the box. Example: a 200 px tall box with
            // ratio 0.01 gives 2 px each way, so the strip is 204 px tall.
            float verticalOffset = (bottom - top) * ratio;           
            float headerLeft = left - arDynamicWidth;
            float headerRight = left;
            float headerTop = top - verticalOffset;
            float headerBottom = bottom + verticalOffset;

            
            // Create header path
            Path headerPath = new Path();
            headerPath.moveTo(headerLeft, headerTop);
            headerPath.lineTo(headerRight, headerTop);
            headerPath.lineTo(headerRight, headerBottom);
            headerPath.lineTo(headerLeft, headerBottom);
            headerPath.close();
            // Draw header background
            Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            headerPaint.setStyle(Paint.Style.FILL);
            // The strip takes the outline colour of the same selection state.
            headerPaint.setColor(isSelected ? selectedLocationLineColor : normalLocationLineColor);
            headerPaint.setAlpha((int)(opacity*255));
            canvas.drawPath(headerPath, headerPaint);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(isSelected ? dynamicBoxColor : dynamicTextColor);
            textPaint.setTextAlign(Paint.Align.CENTER);

            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setAlpha((int)(opacity*255));

            float verticalHeight = headerBottom - headerTop;

            // Text size grows with strip height, reaching arTextMaxSize at 230 px, and is clamped
            // to arTextMinSize. Example: max 40, min 24 and height 115 give 20, which is raised to
            // 24.
            float dynamictextSize = Math.min(arTextMaxSize, arTextMaxSize*(verticalHeight/230));
            dynamictextSize = Math.max(arTextMinSize, dynamictextSize);
            textPaint.setTextSize(dynamictextSize);

            Paint.FontMetrics fm = null;


            String vText = "";

            // The first result anywhere in results whose text equals headerText supplies the
            // header; without a match vText stays empty and an empty string is drawn.
            outer:
            for(int i = 0; i < resultsArray.length; i++) {
                if(resultsArray[i] != null) {
                    for(Result res : resultsArray[i]) {
                        if(res != null && res.textualData != null && res.textualData.equals(headerText)) {
                            vText = formatText(res, dynamicText);                
                            break outer; // Breaks out of both loops once a match is found.
                        }
                    }
                }
            }

            // After the -90 turn, the strip's height becomes the text's run length and the strip's
            // width becomes its line height, so arMarginWidth trims the length and arMarginHeight
            // trims the thickness.
            float maxVerticalTextWidth = verticalHeight - arMarginWidth * 2;
            float maxVerticalTextHeight = arDynamicWidth - arMarginHeight * 2;
            
            fm = textPaint.getFontMetrics();
            float vertTextHeight = fm.descent - fm.ascent;
            
            // Example: a line height of 30 in a strip allowing 24 gives a factor of 0.8, so size
            // 25 becomes 20, unless arTextMinSize is larger.
            if (vertTextHeight > maxVerticalTextHeight) {
                // Calculate the scaling factor based on available height
                float scalingFactor = maxVerticalTextHeight / vertTextHeight;
                
                // Reduce the text size so the rotated text fits
                float adjustedTextSize = dynamictextSize * scalingFactor;
                
                // ensure that the adjusted text size is greater than or equal to the minTextSize
                textPaint.setTextSize(Math.max(arTextMinSize, adjustedTextSize));
                fm = textPaint.getFontMetrics();
                
                
            }
            // header text is too wide to fit in the available width
            if (maxVerticalTextWidth < textPaint.measureText(vText)) {
                // text to fit within the given width, or the original text if it already fits.
                vText = ellipsize(vText, textPaint, maxVerticalTextWidth); 
                
            }
            
            // Centre of the strip; the text is drawn centred on it and rotated about it.
            float midXFirstH = headerLeft + arDynamicWidth/2;
            float midYFirstH = headerTop + verticalHeight/2;

            float textHeightH = fm.descent - fm.ascent;
            // ascent is negative, so subtracting it places the baseline where the text box is
            // vertically centred on midYFirstH.
            float verticalOffsetH = midYFirstH - (textHeightH / 2) - fm.ascent;

            // Save the canvas state
            canvas.save();

            // Rotate the canvas for vertical text drawing
            canvas.rotate(-90, midXFirstH, midYFirstH);

            // Draw the text on the rotated canvas
            canvas.drawText(vText, midXFirstH, verticalOffsetH, textPaint);

            // Restore the canvas to its original state
            canvas.restore();
            
    }
    /**
     * Fills a template from a result. [barcode_type] and [barcode_text] become the result's type
     * name and text, or empty when null, and other [key] tags become matching extra values. A tag
     * with no matching extra key is removed together with the words attached to it. A null result
     * or template gives an empty string.
     */
    public static String formatText(Result result, String template) {
            if (result == null || template == null) {
                return "";
            }
            
            String finalText = template;
            
            // Replace [barcode_type] and [barcode_text]
            finalText = finalText.replace("[barcode_type]", 
                result.barcodeTypeName != null ? result.barcodeTypeName : "");
            finalText = finalText.replace("[barcode_text]", 
                result.textualData != null ? result.textualData : "");
            
            // Extract all tags [xxxx] from the original template
            java.util.Set<String> borderTags = new java.util.HashSet<>();
            // Tags are collected from the original template, so brackets that arrive inside the
            // substituted type or text are not collected as tags.
            java.util.regex.Pattern tagPattern = java.util.regex.Pattern.compile("\\[([^\\]]+)\\]");
            java.util.regex.Matcher tagMatcher = tagPattern.matcher(template);
            
            while (tagMatcher.find()) {
                String tagName = tagMatcher.group(1);
                if (!"barcode_type".equals(tagName) && !"barcode_text".equals(tagName)) {
                    borderTags.add(tagName);
                }
            }
            // A key counts as present even when its value is null; such a tag is then neither
            // removed nor substituted and stays in the text as written.
            java.util.Set<String> replacedTags = new java.util.HashSet<>();
            if (result.extra != null) {
                for (BKKeyValue kv : result.extra) {
                    if (kv != null && kv.key != null) {
                        replacedTags.add(kv.key);
                    }
                }
            }
            
            // Find missing tags and remove them with preceding/following non-whitespace text
            for (String tag : borderTags) {
                if (!replacedTags.contains(tag)) {
                    // Removes the tag, any non-space text right after it, and the word before it
                    // with the spaces between. Example: in 'Lot: [lot] Exp:[exp]' with only lot=A1
                    // in extra, 'Exp:[exp]' is removed and [lot] is filled later, giving 'Lot:
                    // A1'; a template of just 'Lot: [exp]' would vanish whole.
                    String pattern = "[^\\s]*\\s*\\[" + java.util.regex.Pattern.quote(tag) + "\\][^\\s]*";
                    finalText = finalText.replaceAll(pattern, "");
                    finalText = finalText.trim();
                }
            }
            
            // Replace remaining extra tags
            if (result.extra != null) {
                // Substitution runs after removal, so the removal patterns never touch inserted
                // values.
                for (BKKeyValue kv : result.extra) {
                    if (kv != null && kv.key != null && kv.value != null) {
                        String tagToReplace = "[" + kv.key + "]";
                        finalText = finalText.replace(tagToReplace, kv.value);
                    }
                }
            }
            
            // Clean up spaces and trim
            finalText = finalText.replaceAll("\\s+", " ").trim();
            
            return finalText;
        }
    /**
     * Fills a band of thickness arDynamicWidth along edge p1-p2, on the side given by the
     * perpendicular (dy, -dx) divided by the length. For an edge running left to right in y-down
     * image coordinates, the band lies above it.
     */
    private static void drawEdgeHighlight(
        Canvas canvas, 
        PointF p1, 
        PointF p2, 
        boolean isSelected,
        int normalLocationLineColor,
        int selectedLocationLineColor,
        float normalLocationLineSize,
        float selectedLocationLineSize,
        float arDynamicWidth) {

        // Calculate edge direction vector
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        // A zero length is checked just below, since both the perpendicular and the extension
        // divide by it.
        float edgeLength = (float) Math.sqrt(dx * dx + dy * dy);

        // Return early if edge length is zero
        if (edgeLength == 0) return;
        
        // Calculate perpendicular direction vector (normalized)
        float perpDx = dy / edgeLength;
        float perpDy = -dx / edgeLength;
        
        // Extends the band past each end by half of (line size - 1), close to the half-width of
        // the stroked outline. Example: line size 5 on a 100 px edge gives a factor of 0.02,
        // moving each end 2 px outward.
        float extendFactor = (isSelected ? (selectedLocationLineSize-1f) : (normalLocationLineSize-1f)) / (2 * edgeLength);

        float extendDx = dx * extendFactor;
        float extendDy = dy * extendFactor;
        
        float extendedP1X = p1.x - extendDx;
        float extendedP1Y = p1.y - extendDy;
        float extendedP2X = p2.x + extendDx;
        float extendedP2Y = p2.y + extendDy;
        
        // Highlight width in the perpendicular direction
        float highlightWidth = arDynamicWidth;
        
        Log.d("headerHe Bitmap", highlightWidth+"");
        
        // Create a polygon from the line segment with specified width
        Path highlightPath = new Path();
        
        // Calculate the four corners of the highlight rectangle
        float corner1X = extendedP1X;
        float corner1Y = extendedP1Y;
        
        float corner2X = extendedP2X;
        float corner2Y = extendedP2Y;

        
        // Corners 3 and 4 are the extended ends pushed out by the band thickness along the
        // perpendicular, which gives a rectangle aligned with the edge.
        float corner3X = extendedP2X + perpDx * highlightWidth;
        float corner3Y = extendedP2Y + perpDy * highlightWidth;
        
        
        float corner4X = extendedP1X + perpDx * highlightWidth;
        float corner4Y = extendedP1Y + perpDy * highlightWidth;
        
        // Draw the highlight rectangle
        highlightPath.moveTo(corner1X, corner1Y);
        highlightPath.lineTo(corner2X, corner2Y);
        highlightPath.lineTo(corner3X, corner3Y);
        highlightPath.lineTo(corner4X, corner4Y);
        highlightPath.close();
        
        // Fill with the color based on selection state
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(isSelected ? selectedLocationLineColor : normalLocationLineColor);
        fillPaint.setAlpha(isSelected ? Color.alpha(selectedLocationLineColor) : Color.alpha(normalLocationLineColor));
        
        canvas.drawPath(highlightPath, fillPaint);
    }

    /**
     * Writes the formatted result text along edge p1-p2, centred in a band arDynamicWidth thick on
     * the same side as drawEdgeHighlight's band, rotated to the edge angle and clipped to the
     * band. The size starts from the edge length, shrinks until the text fits between the margins
     * and then to the band's thickness, without going below arTextMinSize. Text still too long is
     * ellipsized, and the size is kept in the shared textSize field.
     */
    private static void drawEdgeHeader(
                                ArrayList<Result[]> results,
                                Canvas canvas, 
                                String headerText, 
                                PointF p1, 
                                PointF p2, 
                                int lineColor, 
                                float opacity, 
                                float arDynamicWidth, 
                                float arTextMinSize,
                                float arTextMaxSize,
                                float arMarginWidth,
                                float arMarginHeight,
                                boolean isSelected,
                                int dynamicTextColor,
                                String dynamicText,
                                int bitmapWidth,
                                int baseResWidth,
                                int frameWidth,
                                SyledexResolution res) {
       // Calculate edge angle for text rotation
       float dx = p2.x - p1.x;
       float dy = p2.y - p1.y;
       float edgeLength = (float) Math.sqrt(dx * dx + dy * dy);
       
       // In y-down coordinates atan2 gives the clockwise angle that Canvas.rotate expects, so the
       // text runs from p1 toward p2.
       float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
       
        // Edge length converted from bitmap pixels into baseResWidth units. Example: a 384 px edge
        // on a 1920 px bitmap with a base of 1080 gives 216.
        float firstLineLength = edgeLength * (baseResWidth / (float) bitmapWidth);

       if(res == SyledexResolution.FHD){
           // For FHD the size scales with that converted length against a reference of 45 base
           // units times frameWidth/baseResWidth, capped at arTextMaxSize. Example: frameWidth
           // 1920 and base 1080 give a reference of 80, so a converted length of 40 yields half
           // the maximum.
           textSize = Math.min(arTextMaxSize, arTextMaxSize*(firstLineLength/(frameWidth / (float) baseResWidth * 45)));
           textSize = Math.max(arTextMinSize, textSize);
        } else {
           // Otherwise the size depends only on the edge's share of the bitmap width. Example: a
           // 128 px edge on a 1280 px bitmap gives 128/1280*1080/64, about 1.69, which is capped
           // at the maximum, while a 32 px edge gives about 0.42 of it.
           textSize = Math.min(arTextMaxSize, arTextMaxSize*(edgeLength / bitmapWidth * 1080f / (bitmapWidth / 20f)));
           textSize = Math.max(arTextMinSize, textSize);
        }

       Log.d("horizontal margin", arMarginWidth+"");

       Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
       textPaint.setColor(isSelected ? dynamicTextColor : lineColor);
        textPaint.setTextSize(textSize);
       textPaint.setTextAlign(Paint.Align.CENTER);
       textPaint.setAlpha((int)(opacity*255));

        String hText = "";

        // Only the outer list is copied. Within one array the first matching text ends that
        // array's search, and the outer loop stops once a match has produced non-empty text.
        List<Result[]> copiedList = new ArrayList<>(results);
        for(Result[] reslts : copiedList) {
            for(Result result : reslts) {
                if(result.textualData != null && result.textualData.equals(headerText)) {
                    hText = formatText(result, dynamicText);                
                    break;
                }
            }
            if(!hText.isEmpty()){
                break;
            }
        }

        // Usable length along the edge after removing arMarginWidth at both ends.
        float maxTextWidth = edgeLength  - arMarginWidth * 2;

        // Shrink text size if needed
        while (textPaint.measureText(hText) > maxTextWidth && textSize > arTextMinSize) {
            textSize -= 0.5f; // Smallest step for more detailed adjustment. Can increase for performance.
            textPaint.setTextSize(textSize);
        }

        // Returns hText unchanged when it already fits in maxTextWidth.
        String truncatedText = ellipsize(hText, textPaint, maxTextWidth);
        float perpDx = dy / edgeLength;
        float perpDy = -dx / edgeLength;
        
        float corner1X = p1.x;
        float corner1Y = p1.y;
        
        float corner2X = p2.x;
        float corner2Y = p2.y;
        
        float corner3X = p2.x + perpDx * arDynamicWidth;
        float corner3Y = p2.y + perpDy * arDynamicWidth;
        
        float corner4X = p1.x + perpDx * arDynamicWidth;
        float corner4Y = p1.y + perpDy * arDynamicWidth;

        // This band is used only as a clip, so the rotated text cannot spill past the edge ends or
        // off the band.
        Path headerPath = new Path();
        headerPath.moveTo(corner1X, corner1Y);
        headerPath.lineTo(corner2X, corner2Y);
        headerPath.lineTo(corner3X, corner3Y);
        headerPath.lineTo(corner4X, corner4Y);
        headerPath.close();

        
        // Calculate text height
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        //calculate the available height for drawing the text
        float availabelHeight = 0;
        
        // For resolutions other than HD and FHD this stays 0, so any positive text height takes
        // the branch below and the size drops to arTextMinSize.
        if(res == SyledexResolution.HD){
            availabelHeight = arDynamicWidth - 2 * arMarginHeight;
        }
        else if (res == SyledexResolution.FHD) {
            availabelHeight = arDynamicWidth - 2 * (arMarginHeight-0.2f);
        }

        //check if the text exceeds the available height
        if (textHeight > availabelHeight) {
            //calculate the ratio between the available height and the text height to determine the scaling factor for the font size.
            float ratio = availabelHeight / textHeight;
            //adjust the font size based on the calculated ratio, but ensure that the adjusted text size is greater than or equal to the minTextSize.
            textSize = Math.max(arTextMinSize, (textSize * ratio));
            //update the textPaint object to reflect the adjusted font size.
            
            textPaint.setTextSize(textSize);
            //recalculate the font metrics (ascent and descent) based on the updated font size. 
            fm = textPaint.getFontMetrics();
            //recalculate the text height with the new font size.
            textHeight = fm.descent - fm.ascent;
            //truncate the header text to fit within the maxWidth, ensuring it can be displayed within the available space.
            truncatedText = ellipsize(hText, textPaint, maxTextWidth);
        }

        Log.d("TextHeight", "Text height in pixels: " + textHeight);

        // Start of the edge and its point offset by the header width
        float middleBX = corner1X;
        float middleBY = corner1Y;
        float middleHX = corner4X;
        float middleHY = corner4Y;

        float distance = (float) Math.sqrt(Math.pow(middleHX - middleBX, 2) + Math.pow(middleHY - middleBY, 2));

        Log.d("TextHeight", "Text height in pixels: " + textHeight);

        // Calculate midpoints for the two horizontal lines (first and second line)
        float midLeftX = p1.x + (dx / edgeLength) * arMarginWidth;
        float midLeftY = p1.y + perpDx * arMarginWidth;
        float midRightX = p2.x - (dx / edgeLength) * arMarginWidth;
        float midRightY = p2.y - perpDx * arMarginWidth;

        PointF firstLineMid = new PointF(midLeftX, midLeftY);
        PointF secondLineMid = new PointF(midRightX, midRightY);

        // Calculate midpoint between first and second line
        float midPointX = (firstLineMid.x + secondLineMid.x) / 2;
        float midPointY = (firstLineMid.y + secondLineMid.y) / 2;

        // This equals half the band thickness, so the text centre sits in the middle of the band.
        // Example: width 40 and margin 6 give 6 + 14 = 20.
        float offsetFromMid = arMarginHeight + (arDynamicWidth - 2 * arMarginHeight) / 2;

        float textX = midPointX + perpDx * offsetFromMid;
        float textY = midPointY + perpDy * offsetFromMid;

        fm = textPaint.getFontMetrics();
        // Baseline that centers the text vertically on the rotation pivot
        float textBaselineY = textY - (fm.descent + fm.ascent) / 2;

        canvas.save();
        // The clip is set before rotating, so it stays in unrotated bitmap coordinates, where
        // headerPath was built.
        canvas.clipPath(headerPath);
        // Draw the rotated text on the canvas
        canvas.rotate(angle, textX, textY);
        canvas.drawText(truncatedText, textX, textBaselineY, textPaint);
        
        // Restore canvas state (remove rotation)
        canvas.restore();
   }
   
    /**
     * Returns text unchanged when it fits. Otherwise it returns the longest prefix that fits with
     * '...' appended, found by dropping one character at a time from the end. If no prefix fits,
     * '...' alone is returned, even when it is wider than maxWidth.
     */
    private static String ellipsize(String text, Paint paint, float maxWidth) {
        float textWidth = paint.measureText(text);
        
        
        if (textWidth <= maxWidth) {
            return text; // No need to ellipsize
        }
        
        String ellipsis = "...";
        float ellipsisWidth = paint.measureText(ellipsis);
        
        // Drop characters from the end until the text plus ellipsis fits
        for (int length = text.length(); length > 0; length--) {
            String truncated = text.substring(0, length);
            if (paint.measureText(truncated) + ellipsisWidth <= maxWidth) {
                return truncated + ellipsis;
            }
        }
        
        return ellipsis; // returns ellipsis if it's all that can fit
    }

    /**
     * Degrees are normalised into 0-359, so -90 becomes 270. A zero turn returns the same
     * instance, and cropPolygon compares against that identity to decide whether to recycle. A
     * null bitmap gives null.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if(bitmap == null)
        return null;
        int normalized = degrees % 360;
        normalized = (normalized + 360) % 360;
        if (normalized == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(normalized);

        // filter true requests bilinear smoothing of the rotated pixels.
        return Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true
        );
    }

    // Maps a point from source image coordinates into the rotated crop
    private static PointF transformPoint(float x, float y, CropRect crop, float rotation) {
        // Subtracts the crop offsets, then turns the point clockwise for 90, mirrors both axes for
        // 180, or turns it counterclockwise for 270, matching the bitmap sizes rotateAndCropNv21
        // allocates. Example: in a 100x50 crop at 90 degrees, (0,0) maps to (49,0), the top-right
        // corner of the 50x100 result.
        float localX = x - crop.offsetX;
        float localY = y - crop.offsetY;
        // The angle is truncated to int; any value other than 90, 180 or 270 leaves the point
        // unrotated.
        int degrees = (int) rotation;
        if (degrees == 90) {
            float rotatedX = crop.height - 1 - localY;
            localY = localX;
            localX = rotatedX;
        } else if (degrees == 180) {
            localX = crop.width - 1 - localX;
            localY = crop.height - 1 - localY;
        } else if (degrees == 270) {
            float rotatedY = crop.width - 1 - localX;
            localX = localY;
            localY = rotatedY;
        }
        return new PointF(localX, localY);
    }

    /**
     * Draws like drawLocations, but each point is first mapped into the crop with transformPoint,
     * and locations with null or fewer than two points are skipped. Any exception is logged and
     * nothing further is drawn.
     */
    private static void drawTransformedLocations(Bitmap bmp, BKLocation[] locations, CropRect crop, float rotation, int color, float strokeWidth) {
        if (bmp == null || locations == null)
            return;
        try {
            if (locations.length <= 0)
                return;

            Canvas canvas = new Canvas(bmp);

            Path path = new Path();
            for (BKLocation location : locations) {
                BKPoint[] points = location.points;
                if (points != null && points.length >= 2) {
                    for (int i = 0; i < location.points.length; i++) {
                        PointF point = transformPoint(location.points[i].x, location.points[i].y, crop, rotation);
                        if (i == 0) {
                            path.moveTo(point.x, point.y);
                        }
                        path.lineTo(point.x, point.y);
                    }
                    path.close();
                }
            }

            // Same 1920-relative scaling as drawLocations, measured on the cropped bitmap's width.
            float modifiedStrokeWidth = (strokeWidth / 1920f) * bmp.getWidth();
            if (modifiedStrokeWidth < 1) {
                modifiedStrokeWidth = 1;
            }
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(modifiedStrokeWidth);
            canvas.drawPath(path, paint);
        } catch (Exception e) {
            SyledexLog.d(TAG, "Error drawing transformed locations: " + e.getMessage());
        }
    }

    /**
     * Works out, in source-frame pixels, the centred window that matches cropWidth x cropHeight
     * out of a baseWidth x baseHeight layout. The native call then rotates and crops into a bitmap
     * sized for the rotated window. For 90 and 270 the layout's width lies along the frame's
     * height, so each axis is scaled by the other frame dimension.
     */
    private static RotatedCrop rotateAndCropNv21(byte[] nv21, int width, int height, float angle, int cropWidth, int cropHeight, int baseWidth, int baseHeight) {
        // Calculate crop dimensions and offsets in source image coordinates
        int offsetX = 0, offsetY = 0;
        int cropW, cropH;
        
        // Example: a 1920x1080 frame at 90 degrees with base 1080x1920 and crop 1080x1440 keeps
        // cropH at 1080. The ratio 1920/1920 = 1 gives offsetX 240 and cropW 1440, so the bitmap
        // is 1080 wide and 1440 tall.
        if(angle == 90 || angle == 270) {
            if(cropWidth != baseWidth) {
                float ratio = (float) height / baseWidth;
                offsetY = (int) Math.floor((baseWidth - cropWidth) / 2f * ratio);
                cropH = (int) Math.floor(cropWidth * ratio);
            } else {
                cropH = height;
            }
            if(cropHeight != baseHeight) {
                float ratio = (float) width / baseHeight;
                offsetX = (int) Math.floor(((baseHeight - cropHeight) / 2f) * ratio);
                cropW = (int) Math.floor(cropHeight * ratio);
            } else {
                cropW = width;
            }
            
        } else { // 0 or 180 degrees
            if(cropWidth != baseWidth) {
                float ratio = (float) width / baseWidth;
                offsetX = (int) Math.floor(((baseWidth - cropWidth) / 2f) * ratio);
                cropW = (int) Math.floor(cropWidth * ratio);
            } else {
                cropW = width;
            }
            if(cropHeight != baseHeight) {
                float ratio = (float) height / baseHeight;
                offsetY = (int) Math.floor(((baseHeight - cropHeight) / 2f) * ratio);
                cropH = (int) Math.floor(cropHeight * ratio);
            } else {
                cropH = height;
            }
        }

        // Kept with the bitmap so that transformPoint can map frame points into it.
        CropRect crop = new CropRect(offsetX, offsetY, cropW, cropH);
        
        int bitmapW = (angle == 90 || angle == 270) ? cropH : cropW;
        int bitmapH = (angle == 90 || angle == 270) ? cropW : cropH;

        try {
            // Create bitmap for the rotated and cropped result
            Bitmap bmp = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);

            if(Syledex.NV21RotateCropBitmap(nv21, width, height, (int)angle, offsetX, offsetY, cropW, cropH, bmp)) {
                return new RotatedCrop(bmp, crop, angle);
            } else {
                SyledexLog.d(TAG, "Native NV21RotateCropBitmap failed");
                // The bitmap is recycled here because no caller receives it on failure.
                bmp.recycle();
                return null;
            }
        } catch (Exception e) {
            SyledexLog.d(TAG, "Bitmap rotation from NV21 failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same centred-window maths as rotateAndCropNv21, applied to an ARGB bitmap already in frame
     * orientation; any angle other than 0 and 180 is treated as a quarter turn for the axis swap.
     * Returns original itself when angle is 0 and no crop is needed. It also returns original,
     * neither cropped nor rotated, when Bitmap.createBitmap throws.
     */
    public static Bitmap cropAndRotate(Bitmap original, float angle, int cropWidth, int cropHeight, int baseWidth, int baseHeight) {
        int offsetX = 0, offsetY = 0, scaledWidth = original.getWidth(), scaledHeight = original.getHeight();

        boolean hasCrop = false;
        
        if(angle != 0 && angle != 180) {
            if(cropWidth != baseWidth) {
                float ratio = (float) original.getHeight()/baseWidth;
                offsetY = (int) Math.floor((baseWidth - cropWidth)/2f * ratio);
                scaledHeight = (int) Math.floor(cropWidth * ratio);
                hasCrop = true;
            }
            if(cropHeight != baseHeight) {
                float ratio = (float)original.getWidth()/ baseHeight;
                offsetX = (int) Math.floor((baseHeight - cropHeight)/2f * ratio);
                scaledWidth = (int) Math.floor(cropHeight * ratio);
                hasCrop = true;
            }
        } else {
            if(cropWidth != baseWidth) {
                float ratio = (float) original.getWidth()/baseWidth;
                offsetX = (int) Math.floor((baseWidth - cropWidth)/2f * ratio);
                scaledWidth = (int) Math.floor(cropWidth * ratio);
                hasCrop = true;
            }
            if(cropHeight != baseHeight) {
                float ratio = (float)original.getHeight()/ baseHeight;
                offsetY = (int) Math.floor((baseHeight - cropHeight)/2f * ratio);
                scaledHeight = (int) Math.floor(cropHeight * ratio);
                hasCrop = true;
            }
        }
        
        if (angle == 0 && !hasCrop) {
            return original;
        }

        Bitmap resultBmp = null;
        try {
            if(angle == 0) {
                resultBmp = Bitmap.createBitmap(original, offsetX, offsetY, scaledWidth, scaledHeight);
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                // The matrix rotates the cropped window; filter false leaves the pixels
                // unsmoothed.
                resultBmp = Bitmap.createBitmap(original, offsetX, offsetY, scaledWidth, scaledHeight, matrix, false);
            }

        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "Bitmap rotation failed: " + e.getMessage());
        }
        if(resultBmp != null) {
            return resultBmp;
        } else {
            return original;
        }
    }

    /**
     * Posts to the main looper, so scanningFinished runs on the UI thread; the arrays are passed
     * as given and are read when the post runs. A null callback makes the post do nothing.
     */
    static void notifyResultCallback(SyledexResultCallback resultCallback, Result[] results, Bitmap[] imagesArray, Bitmap previewImage) {
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (resultCallback != null) {
                    resultCallback.scanningFinished(results, imagesArray, previewImage);
                }
            }
        });
    }

    /**
     * Drops results whose text was seen within the last timeoutSeconds, with history holding (time
     * seen, text) pairs across calls. The method is synchronized on the class, so callers that go
     * through it update history one at a time.
     */
    static synchronized Result[] filterRepeatedResults(ArrayList<Pair<Date, String>> history,
            Result[] results, int timeoutSeconds) {
        ArrayList<Result> resultsToReturn = new ArrayList<>();

        final int timeoutInMilliseconds = timeoutSeconds * 1000;
        List<Pair<Date, String>> newHistoryListObjects = new ArrayList<>();
        List<Pair<Date, String>> objectsToRemove = new ArrayList<>();

        // foreach result
        for (Result result : results) {
            // check if the result is repeated
            boolean isRepeatedResult = false;
            Pair<Date, String> repeatedObject = null;
            for (Pair<Date, String> object : history) {
                // Only the first history entry with equal text is considered.
                if (object.second.equals(result.textualData)) {
                    isRepeatedResult = true;
                    repeatedObject = object;
                    break;
                }
            }

            // if the result is not repeated add to ArrayList and to the history right away
            if (!isRepeatedResult) {
                // New texts enter history at once. A later result with the same text in the same
                // array is therefore treated as repeated and dropped, unless more than the timeout
                // has already passed since it was added.
                resultsToReturn.add(result);
                history.add(new Pair<Date, String>(new Date(), result.textualData));
            } else {
                // check if the time diff is bigger than timeoutInMilliseconds
                if (repeatedObject != null) {
                    long timeDiff = (new Date()).getTime() - repeatedObject.first.getTime();
                    // A negative timeout means repeats never pass. Example: a 3 s timeout and a
                    // text last recorded 5 s ago give 5000 > 3000, so the result passes and its
                    // entry is refreshed.
                    if (timeDiff > timeoutInMilliseconds && timeoutInMilliseconds >= 0) {
                        // repeated time difference add to ArrayList
                        resultsToReturn.add(result);

                        // clear the old repeatedObject from the history array
                        objectsToRemove.add(repeatedObject);

                        // add the new object to to new history array
                        newHistoryListObjects.add(new Pair<Date, String>(new Date(), result.textualData));
                    }
                }
            }
        }

        // Stale entries are swapped only after the loop, so two results in one array with the same
        // stale text both pass, and each adds a fresh entry.
        history.removeAll(objectsToRemove);
        history.addAll(newHistoryListObjects);

        return resultsToReturn.toArray(new Result[0]);
    }
    /**
     * Cuts the region around a polygon out of source with a margin, optionally blurs what lies
     * outside the clip, and returns it turned according to degrees. margin and blurRadius are
     * percentages of the region size, and context is used only for RenderScript.
     */
    public static Bitmap cropPolygon(Bitmap source, BKPoint[] points, float margin, float blurRadius, int degrees, android.content.Context context) {
        // Find bounding box in source image coordinates
        float minX = points[0].x, maxX = points[0].x;
        float minY = points[0].y, maxY = points[0].y;
        for (int i = 1; i < points.length; i++) {
            float px = points[i].x, py = points[i].y;
            if (px < minX) minX = px;
            if (px > maxX) maxX = px;
            if (py < minY) minY = py;
            if (py > maxY) maxY = py;
        }

        // Add margin as percentage of bbox size
        float marginPx = ((maxX - minX) + (maxY - minY)) / 2f * margin / 100f;
        minX -= marginPx; maxX += marginPx;
        minY -= marginPx; maxY += marginPx;

        float cropW = maxX - minX;
        float cropH = maxY - minY;
        // A region with no width gives a 1x1 ARGB bitmap instead.
        if (cropW <= 0) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        int outW = (int) cropW;
        int outH = (int) cropH;

        Bitmap output = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        // Blur radius as percentage of the crop size
        float blurPx = (cropW + cropH) / 2f * blurRadius / 100f;
        boolean hasBlur = blurPx > 0.5f;

        // Create clip path: full rect if margin > 0, polygon if margin = 0
        Path clipPath = new Path();
        // With a positive margin the clip is the whole crop. With zero or a negative margin it is
        // the polygon, shifted so the box's top-left is the origin, and everything outside it
        // stays transparent or blurred.
        if (marginPx > 0) {
            clipPath.addRect(0, 0, cropW, cropH, Path.Direction.CW);
        } else {
            clipPath.moveTo(points[0].x - minX, points[0].y - minY);
            for (int i = 1; i < points.length; i++) {
                clipPath.lineTo(points[i].x - minX, points[i].y - minY);
            }
            clipPath.close();
        }

        // The source window is truncated to whole pixels and drawn into the output at the same
        // size.
        Rect srcRect = new Rect((int) minX, (int) minY, (int) (minX + cropW), (int) (minY + cropH));
        Rect dstRect = new Rect(0, 0, outW, outH);

        Canvas canvas = new Canvas(output);

        if (hasBlur) {
            // Draw rect crop (may be clipped by device bounds)
            canvas.drawBitmap(source, srcRect, dstRect, null);
            // Blur using RenderScript
            android.renderscript.RenderScript rs = null;
            try {
                rs = android.renderscript.RenderScript.create(context);
                android.renderscript.Allocation input = android.renderscript.Allocation.createFromBitmap(rs, output);
                android.renderscript.Allocation outputAlloc = android.renderscript.Allocation.createTyped(rs, input.getType());
                android.renderscript.ScriptIntrinsicBlur blur = android.renderscript.ScriptIntrinsicBlur.create(
                    rs, android.renderscript.Element.U8_4(rs));
                // ScriptIntrinsicBlur accepts radii up to 25, so larger values are capped.
                blur.setRadius(Math.min(blurPx, 25f));
                blur.setInput(input);
                blur.forEach(outputAlloc);
                outputAlloc.copyTo(output);
            } finally {
                if (rs != null) rs.destroy();
            }
            // Redraw original on blurred bg with clip path
            canvas.clipPath(clipPath, android.graphics.Region.Op.INTERSECT);
            canvas.drawBitmap(source, srcRect, dstRect, null);
        } else {
            // Single drawBitmap: no temp bitmap, no double draw
            canvas.clipPath(clipPath, android.graphics.Region.Op.INTERSECT);
            canvas.drawBitmap(source, srcRect, dstRect, null);
        }

        // degrees is turned into an index and then into a rotation: 90 gives 0, 180 gives 270, 270
        // gives 180, and 0 or any other value gives 90. Values 1 to 3 are taken as indexes
        // already.
        int convertedDegrees = toRotationDegrees(toRotationIndex(degrees));
        android.graphics.Bitmap rotated = rotateBitmap(output, convertedDegrees);
         // The unrotated bitmap is recycled only when rotateBitmap made a new one; with a zero
         // turn the same object is returned and must stay alive.
         if (rotated != output) {
              output.recycle();
          }
        return rotated;
    }

    // Convert a rotation index to the degrees the crop is rotated by
    private static int toRotationDegrees(int rotationIndex) {
        // Index 0 maps to 90, 2 to 270 and 3 to 180; 1 and any other value mean no turn.
        switch (rotationIndex) {
            case 0:
                return 90;
            case 2:
                return 270;
            case 3:
                return 180;
            default:
                return 0;
        }
    }

    // Convert degrees to a rotation index; indices 1-3 pass through unchanged
    private static int toRotationIndex(int degrees) {
        // 90, 180 and 270 map to 1, 2 and 3, while 0 or any unlisted value, including 360 and
        // negatives, maps to 0.
        switch (degrees) {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            case 1:
            case 2:
            case 3:
                return degrees;
            default:
                return 0;
        }
    }
    /**
     * Returned by rotateAndCropNv21: the rotated crop, its window in source-frame pixels and the
     * angle used, which cropAndDrawResult passes on to transformPoint.
     */
    static class RotatedCrop {
        Bitmap bitmap;
        CropRect crop;
        float rotation;
        
        RotatedCrop(Bitmap bitmap, CropRect crop, float rotation) {
            this.bitmap = bitmap;
            this.crop = crop;
            this.rotation = rotation;
        }
    }
}
