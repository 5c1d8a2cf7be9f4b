package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.ImagePickerFragment;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;
import com.syledex.utils.BKDToneGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for decoding still images and for converting SyledexConfig to and from JSON. The
 * vibrator and tone generator are held in static fields, so every caller shares
 * them.
 */
public class SyledexHelper {
    private static final String logTag = "SyledexHelper";

    private static Vibrator vibrator;
    private static BKDToneGenerator toneGenerator;

    /**
     * Writes one debug line per location, e.g. "combinedLocations[0] name=main points(2)=
     * [0]=(10,20) [1]=(30,20)". Null arrays, entries, names and points are printed as markers
     * instead of throwing.
     */
    private static void logCombinedLocations(String tag, Syledex.BKLocation[] combinedLocations) {
        if (combinedLocations == null || combinedLocations.length == 0) {
            Log.d(tag, "combinedLocations: <empty>");
            return;
        }
        for (int i = 0; i < combinedLocations.length; i++) {
            Syledex.BKLocation loc = combinedLocations[i];
            if (loc == null) {
                Log.d(tag, "combinedLocations[" + i + "]=null");
                continue;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("combinedLocations[").append(i).append("]");
            sb.append(" name=").append(loc.locationName != null ? loc.locationName : "<null>");

            if (loc.points == null) {
                sb.append(" points=<null>");
            } else {
                sb.append(" points(").append(loc.points.length).append(")=");
                for (int p = 0; p < loc.points.length; p++) {
                    Syledex.BKPoint pt = loc.points[p];
                    if (pt == null) {
                        sb.append(" [").append(p).append("]=null");
                    } else {
                        sb.append(" [").append(p)
                                .append("]=(").append(pt.x).append(",").append(pt.y).append(")");
                    }
                }
            }

            Log.d(tag, sb.toString());
        }
    }

    private static void vibrateOnSuccess(SyledexConfig config) {
        if (config != null &&
                config.isVibrateOnSuccessEnabled() &&
                vibrator != null) {
            // Cancelling first means a vibration still running from an earlier result is replaced
            // by a fresh 150 ms one. This is skipped when no vibrator service was returned.
            vibrator.cancel();
            vibrator.vibrate(150);
        }
    }

    private static void beepOnSuccess(SyledexConfig config) {
        if (config != null && config.isBeepOnSuccessEnabled()) {
            // toneGenerator is set by scanImage before its thread starts, and scanImage is the
            // only caller, so it is non-null here.
            toneGenerator.playBeepSound();
        }
    }

    /**
     * Processes the given bitmap image and decodes barcode information using the specified configuration.
     *
     * This method scales the input bitmap, initiates decoding in a background thread, and invokes the
     * provided callback with the result. It may optionally play a sound or vibrate on success, as
     * allowed by the given config.
     *
     * @param bitmap   The image to scan. It will be scaled and decoded.
     * @param config   The configuration to use for decoding. Cannot be null.
     * @param callback The callback to receive the decoding result.
     * @param context  Application context used for accessing services and resources.
     * @throws NullPointerException if config is null.
     */
    public static void scanImage(Bitmap bitmap, SyledexConfig config, SyledexResultCallback callback, Context context) throws NullPointerException {
        // Scaling happens before the config check, so a null bitmap fails here before the config
        // message can be thrown.
        final Bitmap scaled = SyledexHelper.scaleBitmap(bitmap);
        // The vibrator and tone generator are static and replaced on every call, so overlapping
        // scans share whichever instances were set last. The application context is used so these
        // objects do not keep an Activity alive.
        vibrator = (Vibrator) context.getApplicationContext()
                .getSystemService(Context.VIBRATOR_SERVICE);
        toneGenerator = new BKDToneGenerator(context.getApplicationContext());
        if (config != null) {
            Thread thread = new Thread() {
                @Override
                public void run() {

                    long startTime = System.currentTimeMillis();

                    Syledex.BKImage bitmapImage = Syledex.BitmapToBKImage(scaled);
                    // These writes go into the caller's config and stay after the scan. The
                    // decoder ROI becomes 0, 0, 100, 100, the last applied region is cleared, and
                    // up to 200 results are allowed. Any values the config held before are
                    // replaced.
                    config.getDecoderConfig().SetRegionOfInterest(0, 0, 100, 100);
                    config.lastAppliedRegion = null;
                    config.getDecoderConfig().maximumResultsCount = 200;
                    Syledex.Result[] results = Syledex.DecodeImage(config.getDecoderConfig(), bitmapImage);

                    long endTime = System.currentTimeMillis();

                    if (results.length > 0) {

                        Syledex.BKLocation[] combinedLocations = null;
                        // BarcodeRenderer locations are included only when both image results and
                        // location-in-image are enabled. The extras and result locations below are
                        // appended regardless of these flags.
                        if (config.isImageResultEnabled() && config.isLocationInImageResultEnabled()) {
                            combinedLocations = BarcodeRenderer.getLocations(results);
                        }
                        List<Syledex.BKLocation> combinedLoc = new ArrayList();
                        if (combinedLocations != null) {
                            combinedLoc.addAll(Arrays.asList(combinedLocations));
                        }

                        // The combined list is built in a fixed order. First come the BarcodeRenderer
                        // locations, then every result's signature extra, then its picture,
                        // document and main extras, then each result's own location. Nothing is
                        // deduplicated, so the same region can appear more than once.
                        String[] extras = new String[]{"signature", "picture", "document", "main"};

                        for (String extra : extras) {
                            for (Syledex.Result result : results) {
                                Syledex.BKLocation loc = result.getLocationFromExtras(extra);
                                if (loc != null) {
                                    combinedLoc.add(loc);
                                }
                            }
                        }

                        for (Syledex.Result result : results) {
                            if (result.location != null) {
                                combinedLoc.add(result.location);
                            }
                        }

                        combinedLocations = combinedLoc.toArray(new Syledex.BKLocation[0]);

                        // Dump exactly what is being passed into copyWithLocations(...)
                        logCombinedLocations(logTag, combinedLocations);

                        // images[i] pairs with results[i] and stays null when its crop fails.
                        Bitmap[] images = new Bitmap[results.length];
                        Bitmap imageWithLocations = BarcodeRenderer.copyWithLocations(results, scaled, config.isLocationInImageResultEnabled(), config.getLocationLineColor(), config.getLocationLineWidth(), combinedLocations );

                        Bitmap[] extraImages = new Bitmap[results.length];
                        // For each result the thumbnail source is chosen in this order: the
                        // picture extra, then the main extra, then the result location for type
                        // "Document". Otherwise the result location is polygon-cropped with 10f
                        // and the crop is rotated by 270 degrees.
                        for (int i = 0; i < results.length; i++) {
                            Syledex.Result result = results[i];
                            try {
                                if (result.getLocationFromExtras("picture") != null) {
                                    images[i] = cropBitmapByPoints(
                                            scaled,
                                            results[i].getLocationFromExtras("picture").points,
                                            0, false, result.barcodeTypeName, context
                                    );
                                } else if (results[i].getLocationFromExtras("main") != null) {
                                    images[i] = cropBitmapByPoints(
                                            scaled,
                                            results[i].getLocationFromExtras("main").points,
                                            0, false,  result.barcodeTypeName, context
                                    );
                                } else if ("Document".equals(results[i].barcodeTypeName)) {
                                    images[i] = cropBitmapByPoints(
                                            scaled,
                                            results[i].location.points,
                                            0, false, result.barcodeTypeName, context
                                    );
                                } else {
                                    Bitmap raw = BarcodeRenderer.cropPolygon(scaled, result.location.points, 10f, 0f, 0, context);
                                    images[i] = rotateBitmap(raw, 270);
                                }
                            } catch (Exception e) {
                                Log.e("ResultCallbackError", "Error handling result at index " + i, e);
                            }

                            // Each addImage replaces result.images with an array one longer.
                            // Because the current array is passed each time, descriptors
                            // accumulate in the order picture, signature, document, main. A crop
                            // that comes back null is logged and not added.
                            if (result.getLocationFromExtras("picture") != null) {
                                Bitmap croppedImage = cropBitmapByPoints(scaled, result.getLocationFromExtras("picture").points, 0, false, result.barcodeTypeName, context);
                                addImage(croppedImage, "picture", results[i].images, result);
                            }
                            if (result.getLocationFromExtras("signature") != null) {
                                Bitmap croppedImage = cropBitmapByPoints(scaled, result.getLocationFromExtras("signature").points, 0, false, result.barcodeTypeName, context);
                                addImage(croppedImage, "signature", results[i].images, result);
                            }
                            if (result.getLocationFromExtras("document") != null) {
                                Bitmap croppedImage = cropBitmapByPoints(scaled, result.getLocationFromExtras("document").points, 0, false, result.barcodeTypeName, context);
                                addImage(croppedImage, "document", results[i].images, result);
                            }
                            Bitmap croppedImage = cropBitmapByPoints(scaled, result.location.points, 0, false, result.barcodeTypeName, context);
                            addImage(croppedImage, "main", results[i].images, result);
                        }

                        // Vibration and beep run once per scan, before the callback is notified.
                        vibrateOnSuccess(config);
                        beepOnSuccess(config);
                        BarcodeRenderer.notifyResultCallback(callback, results, images, imageWithLocations);

                    } else {
                        vibrateOnSuccess(config);
                        beepOnSuccess(config);
                        // With no results the callback gets a null image array. It receives the
                        // scaled bitmap only when image results are enabled.
                        BarcodeRenderer.notifyResultCallback(
                                callback,
                                results,
                                null,
                                config.isImageResultEnabled() ? scaled : null
                        );
                    }
                }
            };
            thread.start();

        } else {
            throw new NullPointerException("config parameter needs to be set in order to scan image");
        }
    }

    /**
     * Opens a gallery picker to allow the user to select an image, then decodes barcode information
     * from the selected image using the specified configuration.
     *
     * @param activity The FragmentActivity used for launching the image picker. Cannot be null.
     * @param config   The configuration to use for decoding. Cannot be null.
     * @param callback A callback to receive the decoding result.
     * @param context  Application context used for accessing services and resources.
     */
    public static void scanFromGallery(FragmentActivity activity, SyledexConfig config, SyledexResultCallback callback, Context context) {
        // The picker fragment needs a container in the view hierarchy. A full-screen FrameLayout
        // with a generated id is added over the activity content and removed once the picker
        // reports back.
        FrameLayout container = new FrameLayout(context);
        container.setId(View.generateViewId());

        activity.addContentView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        ImagePickerFragment fragment = new ImagePickerFragment();

        // A null bitmap is only logged and the result callback is not invoked. Exceptions from
        // scanImage, including the one for a null config, are logged here and not rethrown.
        fragment.setOnImagePickedListener(bitmap -> {
            if (bitmap != null) {
                try {
                    scanImage(bitmap, config, callback, context);
                } catch (Exception e) {
                    Log.e("SyledexHelper", "Error during scanning: " + e.getMessage());
                }
            } else {
                Log.e("SyledexHelper", "Image picking failed or was canceled.");
            }

            // commit() schedules the fragment removal asynchronously, while the container is
            // detached straight away.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commit();

            ((ViewGroup) container.getParent()).removeView(container);
        });

        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(container.getId(), fragment, "ImagePickerFragment")
                .commit();
    }

    /**
     * Warps the region of the bitmap bounded by the given points into a new bitmap.
     * <p>
     * Document results are warped with a fixed aspect ratio of 1.58.
     * </p>
     *
     * @param bitmap The original bitmap image from which the crop will be performed.
     * @param points An array of `BKPoint` objects representing the corners of the region.
     * @param id_document_offsety Unused.
     * @param is_signature Passed on to the warp as its last flag.
     * @param resultType The barcode type name of the result.
     * @param context Context used to read the display rotation.
     * @return The warped bitmap, or null if the input is invalid or the warp fails.
     */
    private static Bitmap cropBitmapByPoints(Bitmap bitmap,
                                             Syledex.BKPoint[] points,
                                             Integer id_document_offsety,
                                             Boolean is_signature,
                                             String resultType,
                                             Context context) {
        // Returns null for a null or zero-sized bitmap, for null points, or when the warp throws
        // IllegalArgumentException. Other exceptions reach the caller.
        Bitmap croppedBitmap = null;

        if (bitmap != null && points != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            try {

                int cropHorizontalOffset = 0;
                int verticalOffset = 0;
                float aspectRatio = 0f; // só usado para Document

                // The type name is matched ignoring case. Only document results get an aspect
                // ratio of 1.58; other types pass 0f.
                if ("Document".equalsIgnoreCase(resultType)) {
                    int rotationShift = 0;
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    int rotation = (display != null) ? display.getRotation() : Surface.ROTATION_0;

                    switch (rotation) {
                        case Surface.ROTATION_0:
                            rotationShift = 3;
                            break;
                        case Surface.ROTATION_90:
                            rotationShift = 0;
                            break;
                        case Surface.ROTATION_180:
                            rotationShift = 2;
                            break;
                        case Surface.ROTATION_270:
                            rotationShift = 1;
                            break;
                    }

                    aspectRatio = 1.58f;

                    Log.d("CropDebug", "Applying Document warp (aspectRatio=" + aspectRatio + ", rotationShift=" + rotationShift + ")");
                }

                croppedBitmap = Syledex.BKImageUtils.warpBitmapFromLocationPoints(
                        bitmap,
                        points,
                        verticalOffset,
                        cropHorizontalOffset,
                        aspectRatio,
                        0,
                        0.0f,
                        is_signature
                );

            } catch (IllegalArgumentException e) {
                Log.e("BitmapError", "Error cropping bitmap: " + e.getMessage());
            }
        } else {
            Log.e("BitmapError", "Invalid bitmap or points for cropping.");
        }

        return croppedBitmap;
    }

    /**
     * Looks up the extra location with the given name in the Syledex result and logs any error.
     * No image is produced.
     *
     * @param bitmap   Unused.
     * @param result   The Syledex decoding result containing location data for different image sections.
     * @param name     The name of the image data type (e.g., "picture", "signature", "document").
     * @param tag      The name used in the error log.
     * @param isSignature Unused.
     */
    public static void processAdditionalImages(Bitmap bitmap, Syledex.Result result, String name, String tag, Boolean isSignature) {
        try {
            result.getLocationFromExtras(name);
        } catch (Exception e) {
            Log.e("ImageProcessingError", "Error processing " + tag + " image: " + e.getMessage());
        }
    }

    /**
     * Add a new image descriptor to the existing array of images in the result.
     * This method appends the new image to the current list of images in the Syledex result.
     *
     * @param image      The image to add.
     * @param name       The name of the image in the tag (e.g., "picture", "signature").
     * @param images     The existing array of image descriptors.
     * @param result     The result whose images are replaced by the extended array.
     */
    public static void addImage(Bitmap image, String name, Syledex.BKImageDescriptor[] images, Syledex.Result result) {
        if (image != null) {
            result.images = addImageDescriptor(images, new Syledex.BKImageDescriptor(image, name));
        } else {
            Log.e("ImageError", "Attempted to add a null image with name: " + name);
        }
    }

    /**
     * Add an image descriptor to an existing array of image descriptors.
     *
     * This method creates a new array with space for the additional image descriptor.
     *
     * @param images The existing array of image descriptors.
     * @param newImageDescriptor The new image descriptor to be added.
     * @return A new array containing the existing descriptors plus the new one.
     */
    public static Syledex.BKImageDescriptor[] addImageDescriptor(Syledex.BKImageDescriptor[] images, Syledex.BKImageDescriptor newImageDescriptor) {
        // A null array is treated as empty. The input is never modified; a new array one longer is
        // returned every time, e.g. 2 descriptors in, 3 out.
        if(images == null) images = new Syledex.BKImageDescriptor[]{};
        Syledex.BKImageDescriptor[] newImages = new Syledex.BKImageDescriptor[images.length + 1];
        System.arraycopy(images, 0, newImages, 0, images.length);
        newImages[images.length] = newImageDescriptor;
        return newImages;
    }

    /**
     * Applies a configuration template to the SyledexConfig object.
     *
     * Reads the template definition from a JSON file stored in the application's resources,
     * parses it, and applies the corresponding settings to the configuration.
     *
     * @param context  The context used to access resources.
     * @param config   The SyledexConfig object to apply the template to.
     * @param template The template enum specifying which config to apply.
     * @param callback Optional callback for success or failure notification.
     */
    public static void applyConfigSettingsFromTemplate(Context context, SyledexConfig config, SyledexConfigTemplate template, SyledexConfigCallback callback){

        try{
            // Runs synchronously, so the callback fires on the calling thread. An empty resource
            // and a missing template key both report the same "not found" failure.
            String templatesJson = readTemplatesResource(context);
            if(templatesJson == null || templatesJson.isEmpty()){
                notifyFailure(callback, "Template " + template.getKey() + " not found", null, false);
                return;
            }

            JSONObject templateJson = new JSONObject(templatesJson);
            if(templateJson.has(template.getKey())){
                applyJsonToConfig(config, templateJson.getJSONObject(template.getKey()));
                notifySuccess(callback, false);
            } else {
                notifyFailure(callback, "Template " + template.getKey() + " not found", null, false);
            }
        } catch(Exception e){
            // Only the exception's message and cause are passed on, not the exception itself.
            notifyFailure(callback, e.getMessage(), e.getCause(), false);
            e.printStackTrace();
        }
    }

    /**
     * Applies barcode scanning configuration settings to the given {@link SyledexConfig}
     * instance by fetching the settings from a JSON file available at the given URL.
     *
     * This method runs the URL fetching and JSON parsing on a background thread, and posts
     * the result to the main thread using a {@link android.os.Handler}.
     * If a callback is provided, it will be notified with either success or failure.
     *
     * Example usage:
     * <pre>
     * SyledexConfig config = new SyledexConfig();
     * SyledexHelper.applyConfigSettingsFromURL(config, "https://example.com/config.json", new SyledexConfigCallback() {
     *     {@literal @}Override
     *     public void onFail(SyledexException exception) {
     *         Log.e("Config", "Failed: " + exception.getMessage());
     *     }
     *
     *     {@literal @}Override
     *     public void onSuccess() {
     *         Log.d("Config", "Configuration applied!");
     *     }
     * });
     * </pre>
     *
     * @param config       The {@link SyledexConfig} to apply settings to.
     * @param configURLStr The URL pointing to the JSON configuration.
     * @param callback     Optional {@link SyledexConfigCallback} for success or failure notification.
     */
    public static void applyConfigSettingsFromURL(SyledexConfig config, String configURLStr, final SyledexConfigCallback callback) {
        // Fetching and parsing run on a new thread, and the settings are written into config on
        // that thread before onSuccess is posted. Every outcome, including exceptions, reaches the
        // callback on the main looper.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String jsonString = fetchUrlText(configURLStr);
                    applyConfigFromJsonString(jsonString, config, callback, "URL connection failed", true);
                } catch (Exception e) {
                    notifyFailure(callback, e.getMessage(), e.getCause(), true);
                }
            }
        };

        thread.start();
    }

    /**
     * Applies scanning configuration from a local JSON file.
     *
     * Reads the file at the given path, parses it as a JSON string, and
     * applies the configuration settings to the specified SyledexConfig instance.
     * Notifies the callback on success or failure.
     *
     * @param config       The SyledexConfig to apply the settings to.
     * @param configFilePath The file path to the configuration JSON.
     * @param callback     Callback for success or failure notification.
     */
    public static void applyConfigSettingsFromFile(SyledexConfig config, String configFilePath, final SyledexConfigCallback callback){
        // Runs synchronously: the file read, the JSON parse and the callback all happen on the
        // calling thread.
        try{
            String jsonString = readFileText(configFilePath);
            applyConfigFromJsonString(jsonString, config, callback, "Read from file failed", false);
        }catch (Exception e){
            notifyFailure(callback, e.getMessage(), e.getCause(), false);
        }
    }

    /**
     * Rotates the given bitmap by a specified number of degrees.
     *
     * This function takes an input `bitmap` and a `degrees` value to rotate the bitmap.
     * It creates a rotation matrix, applies it to the bitmap, and returns the rotated bitmap.
     *
     * @param bitmap The bitmap to rotate.
     * @param degrees The number of degrees to rotate the bitmap.
     * @return A new, rotated bitmap.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        // At 90 or 270 degrees the returned bitmap has its width and height swapped. Filtering is
        // on, for smoother resampling.
        matrix.postRotate(degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    /**
     * Applies a JSON string containing scanning configuration to a SyledexConfig instance.
     *
     * Parses the provided JSON string into a JSONObject, applies the settings to the config,
     * and notifies the callback upon success or failure.
     *
     * @param jsonString   The JSON string with configuration settings.
     * @param config       The SyledexConfig to apply the settings to.
     * @param callback     Callback for success or failure notification.
     * @param errorMessage Error message to use if the JSON string is null.
     * @param isAsync      Whether to notify the callback on the main thread.
     * @throws JSONException if there is an error parsing the JSON.
     */
    private static void applyConfigFromJsonString(String jsonString, SyledexConfig config, SyledexConfigCallback callback, String errorMessage, boolean isAsync) throws JSONException {
        // Null means the source produced no text, and the given message is reported. Text that is
        // not valid JSON throws to the caller instead of being reported here.
        if(jsonString != null){
            JSONObject decoderConfigJson = new JSONObject(jsonString);
            applyJsonToConfig(config, decoderConfigJson);
            notifySuccess(callback, isAsync);
        } else {
            notifyFailure(callback, errorMessage, null, isAsync);
        }
    }

    /**
     * Notifies the callback of a configuration failure, optionally on the main thread.
     *
     * Creates a SyledexException with the provided error message and cause. If the callback is not null,
     * invokes its onFail method either on the main thread (if useMainHandler is true) or directly.
     *
     * @param callback Callback for failure notification.
     * @param errorMessage Error message describing the failure.
     * @param cause Throwable cause of the failure, if any.
     * @param useMainHandler Whether to post the failure notification on the main thread.
     */
    private static void notifyFailure(SyledexConfigCallback callback, final String errorMessage, final Throwable cause, boolean useMainHandler){
        if (callback != null) {
            // When useMainHandler is true, onFail is posted to the main looper so background
            // callers still deliver it on the UI thread. When false, it runs synchronously on the
            // current thread.
            if (useMainHandler) {
                // Post UI callbacks to the main thread
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFail(new SyledexException(errorMessage, cause));
                        }
                    }
                });
            } else {
                callback.onFail(new SyledexException(errorMessage, cause));
            }
        }
    }

    /**
     * Notifies the callback of a successful configuration update, optionally on the main thread.
     *
     * If a callback is provided, calls its onSuccess method either on the main thread (if useMainHandler is true)
     * or directly.
     *
     * @param callback Callback for success notification.
     * @param useMainHandler Whether to post the success notification on the main thread.
     */
    private static void notifySuccess(SyledexConfigCallback callback, boolean useMainHandler) {
        if (callback != null) {
            // Same threading rule as notifyFailure: posted to the main looper when useMainHandler
            // is true, called directly otherwise.
            if(useMainHandler){
                // Post UI callbacks to the main thread
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            } else{
                callback.onSuccess();
            }
        }
    }

    /**
     * Builds a greyscale bitmap from raw luminance carried in a result's key/value pairs, with
     * keys matched ignoring case. It returns null when the data is missing, when width or height
     * is missing, unparsable or not positive, or when there are fewer decoded bytes than
     * width*height. keyValues itself must not be null, because it is iterated directly.
     */
    public static Bitmap sadlImage(Syledex.BKKeyValue[] keyValues) {
        String rawSADLBase64 = null;
        int rawWidth = 0, rawHeight = 0;
        String formattedText = null;

        // Parse key/value pairs first
        for (Syledex.BKKeyValue kv : keyValues) {
            if ("ImageRawBase64".equalsIgnoreCase(kv.key)) {
                rawSADLBase64 = kv.value;
            } else if ("Image width".equalsIgnoreCase(kv.key)) {
                try { rawWidth  = Integer.parseInt(kv.value.trim()); } catch (Exception ignored) {}
            } else if ("Image height".equalsIgnoreCase(kv.key)) {
                try { rawHeight = Integer.parseInt(kv.value.trim()); } catch (Exception ignored) {}
            } else if ("formattedText".equalsIgnoreCase(kv.key)) {
                formattedText = kv.value;
            }
        }

        // Fallback: parse from formattedText
        if ((rawSADLBase64 == null || rawWidth == 0 || rawHeight == 0) && formattedText != null) {
            for (String line : formattedText.split("\\r?\\n")) {
                if (line.trim().startsWith("ImageRawBase64:")) {
                    // The value is everything after the first colon, trimmed, so "Image width:
                    // 640" yields 640.
                    rawSADLBase64 = line.substring(line.indexOf(":")+1).trim();
                } else if (line.trim().startsWith("Image width:")) {
                    try { rawWidth = Integer.parseInt(line.substring(line.indexOf(":")+1).trim()); } catch (Exception ignored) {}
                } else if (line.trim().startsWith("Image height:")) {
                    try { rawHeight = Integer.parseInt(line.substring(line.indexOf(":")+1).trim()); } catch (Exception ignored) {}
                }
            }
        }

        if (rawSADLBase64 == null || rawWidth <= 0 || rawHeight <= 0) {
            return null; // not found
        }

        // Decode raw luminance then draw bitmap
        try {
            byte[] luminance = Base64.decode(rawSADLBase64, Base64.NO_WRAP);
            // Width and height are multiplied as long so the product cannot wrap around int before
            // the comparison. Because it must then be at most the array length, the int cast below
            // cannot overflow.
            long pixelCount = (long) rawWidth * (long) rawHeight;
            // Bytes beyond width*height are ignored; fewer bytes than that give null rather than a
            // partly filled bitmap.
            if (pixelCount > luminance.length) {
                return null; // dimensions do not match the luminance data
            }
            int[] argb = new int[(int) pixelCount];
            int count = Math.min(luminance.length, argb.length);
            for (int i = 0; i < count; i++) {
                // Each byte is read unsigned and copied into red, green and blue with opaque
                // alpha. For example, 0x80 becomes 0xFF808080 and 0xFF becomes white, 0xFFFFFFFF.
                int y = luminance[i] & 0xFF;
                argb[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
            }
            Bitmap bmp = Bitmap.createBitmap(rawWidth, rawHeight, Bitmap.Config.ARGB_8888);
            bmp.setPixels(argb, 0, rawWidth, 0, 0, rawWidth, rawHeight);
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts the settings in the given SyledexConfig into a JSON string.
     *
     * This includes the decoder configuration (with the general settings nested in it)
     * and the scanner view settings.
     *
     * @param config The SyledexConfig containing the configuration settings.
     * @return A JSON string representing the config.
     */
    public static String configToJSONString(SyledexConfig config){
        // The output has the shape {"decoder": {<typeName>: {...}, ..., "general": {...}},
        // "locationLineColor": ..., ...}, which is the layout applyJsonToConfig reads.
        JSONObject json = new JSONObject();

        putConfigSections(config, json);

        putJsonValue("locationLineColor", config.getLocationLineColor(), json);
        putJsonValue("locationLineWidth", config.getLocationLineWidth(), json);
        putJsonValue("roiLineColor", config.getRoiLineColor(), json);
        putJsonValue("roiLineWidth", config.getRoiLineWidth(), json);
        putJsonValue("roiOverlayBackgroundColor", config.getRoiOverlayBackgroundColor(), json);
        putJsonValue("closeSessionOnResultEnabled", config.isCloseSessionOnResultEnabled(), json);
        putJsonValue("imageResultEnabled", config.isImageResultEnabled(), json);
        putJsonValue("locationInImageResultEnabled", config.isLocationInImageResultEnabled(), json);
        putJsonValue("locationInPreviewEnabled", config.isLocationInPreviewEnabled(), json);
        putJsonValue("pinchToZoomEnabled", config.isPinchToZoomEnabled(), json);
        putJsonValue("regionOfInterestVisible", config.isRegionOfInterestVisible(), json);
        // Stored as an ordinal and read back by index, so reordering SyledexResolution changes
        // the meaning of previously saved configs.
        putJsonValue("syledexResolution", config.getSyledexResolution().ordinal(), json);
        putJsonValue("beepOnSuccessEnabled", config.isBeepOnSuccessEnabled(), json);
        putJsonValue("vibrateOnSuccessEnabled", config.isVibrateOnSuccessEnabled(), json);
        // These two keys are also written under "general", but applyJsonToConfig reads back only
        // the copies at the root.
        putJsonValue("barcodeThumbnailOnResult", config.getThumbnailOnResulEnabled(), json);
        putJsonValue("thresholdBetweenDuplicatesScans", config.getThresholdBetweenDuplicatesScans(), json);
        putJsonValue("scanningIndicatorAnimation", config.getScanningIndicatorAnimation(), json);
        putJsonValue("scanningIndicatorWidth", config.getScanningIndicatorWidth(), json);
        putJsonValue("scanningIndicatorColor", config.getScanningIndicatorColor(), json);

        return json.toString();

    }

    /**
     * Adds the "decoder" section to the provided JSON object.
     *
     * The decoder section holds the settings of each barcode type and, nested in it,
     * the "general" section with the global settings.
     *
     * @param config The SyledexConfig instance containing decoder and general settings.
     * @param rootJson The root JSONObject to which the "decoder" section will be added.
     */
    private static void putConfigSections(SyledexConfig config, JSONObject rootJson) {
        JSONObject decoderJson = new JSONObject();

        putDecoderConfigs(config.getDecoderConfig(), decoderJson);
        // "general" is nested in the decoder object rather than placed at the root;
        // applyDecoderSection looks for it there.
        putGeneralSection(config, decoderJson);

        putJsonValue("decoder", decoderJson, rootJson);
    }

    /**
     * Each entry is keyed by the type's typeName, which is the key applySpecificConfigJson looks
     * up when reading.
     */
    private static void putDecoderConfigs(Syledex.Config decoderConfig, JSONObject json) {
         putJsonValue(decoderConfig.Aztec.typeName, specificConfigToJson(decoderConfig.Aztec), json);

        putJsonValue(decoderConfig.MaxiCode.typeName, specificConfigToJson(decoderConfig.MaxiCode), json);
        putJsonValue(decoderConfig.AztecCompact.typeName, specificConfigToJson(decoderConfig.AztecCompact), json);
        putJsonValue(decoderConfig.QR.typeName, specificConfigToJson(decoderConfig.QR), json);
        putJsonValue(decoderConfig.QRMicro.typeName, specificConfigToJson(decoderConfig.QRMicro), json);


         putJsonValue(decoderConfig.Code128.typeName, specificConfigToJson(decoderConfig.Code128), json);
        putJsonValue(decoderConfig.Code93.typeName, specificConfigToJson(decoderConfig.Code93), json);
         putJsonValue(decoderConfig.Code39.typeName, code39ConfigToJson(decoderConfig.Code39), json);
         putJsonValue(decoderConfig.Codabar.typeName, specificConfigToJson(decoderConfig.Codabar), json);
        putJsonValue(decoderConfig.Code11.typeName, code11ConfigToJson(decoderConfig.Code11), json);
         putJsonValue(decoderConfig.Msi.typeName, msiConfigToJson(decoderConfig.Msi), json);
        putJsonValue(decoderConfig.UpcA.typeName, specificConfigToJson(decoderConfig.UpcA), json);
        putJsonValue(decoderConfig.UpcE.typeName, upcEConfigToJson(decoderConfig.UpcE), json);
        putJsonValue(decoderConfig.UpcE1.typeName, upcE1ConfigToJson(decoderConfig.UpcE1), json);
         putJsonValue(decoderConfig.Ean13.typeName, specificConfigToJson(decoderConfig.Ean13), json);
         putJsonValue(decoderConfig.Ean8.typeName, specificConfigToJson(decoderConfig.Ean8), json);

        putJsonValue(decoderConfig.PDF417.typeName, specificConfigToJson(decoderConfig.PDF417), json);
        putJsonValue(decoderConfig.PDF417Micro.typeName, specificConfigToJson(decoderConfig.PDF417Micro), json);
        putJsonValue(decoderConfig.Datamatrix.typeName, specificConfigToJson(decoderConfig.Datamatrix), json);
        putJsonValue(decoderConfig.Code25.typeName, code25ConfigToJson(decoderConfig.Code25), json);
        putJsonValue(decoderConfig.Interleaved25.typeName, interleaved25ConfigToJson(decoderConfig.Interleaved25), json);
        putJsonValue(decoderConfig.ITF14.typeName, specificConfigToJson(decoderConfig.ITF14), json);
        putJsonValue(decoderConfig.IATA25.typeName, iata25ConfigToJson(decoderConfig.IATA25), json);
        putJsonValue(decoderConfig.Matrix25.typeName, matrix25ConfigToJson(decoderConfig.Matrix25), json);
        putJsonValue(decoderConfig.Datalogic25.typeName, datalogic25ConfigToJson(decoderConfig.Datalogic25), json);
        putJsonValue(decoderConfig.COOP25.typeName, coop25ConfigToJson(decoderConfig.COOP25), json);
        putJsonValue(decoderConfig.Code32.typeName, specificConfigToJson(decoderConfig.Code32), json);
        putJsonValue(decoderConfig.Telepen.typeName, specificConfigToJson(decoderConfig.Telepen), json);
        putJsonValue(decoderConfig.Dotcode.typeName, specificConfigToJson(decoderConfig.Dotcode), json);
        putJsonValue(decoderConfig.IDDocument.typeName, idDocumentConfigToJson(decoderConfig.IDDocument), json);

         putJsonValue(decoderConfig.Databar14.typeName, specificConfigToJson(decoderConfig.Databar14), json);
        putJsonValue(decoderConfig.DatabarExpanded.typeName, specificConfigToJson(decoderConfig.DatabarExpanded), json);
         putJsonValue(decoderConfig.DatabarLimited.typeName, specificConfigToJson(decoderConfig.DatabarLimited), json);

        putJsonValue(decoderConfig.PostalIMB.typeName, specificConfigToJson(decoderConfig.PostalIMB), json);
        putJsonValue(decoderConfig.Postnet.typeName, specificConfigToJson(decoderConfig.Postnet), json);
        putJsonValue(decoderConfig.Planet.typeName, specificConfigToJson(decoderConfig.Planet), json);
        putJsonValue(decoderConfig.AustralianPost.typeName, specificConfigToJson(decoderConfig.AustralianPost), json);
        putJsonValue(decoderConfig.RoyalMail.typeName, specificConfigToJson(decoderConfig.RoyalMail), json);
        putJsonValue(decoderConfig.KIX.typeName, specificConfigToJson(decoderConfig.KIX), json);
        putJsonValue(decoderConfig.JapanesePost.typeName, specificConfigToJson(decoderConfig.JapanesePost), json);


        putJsonValue(decoderConfig.OCRText.typeName, specificConfigToJson(decoderConfig.OCRText), json);
    }

    /**
     * Converts any Syledex.SpecificConfig (or subclass) into a JSONObject.
     */
    private static JSONObject specificConfigToJson(Syledex.SpecificConfig config) {
        JSONObject json = new JSONObject();
        putJsonValue("enabled", config.enabled, json);

        // Only types with a length range get minimum/maximum length
        if (supportsLengthRange(config)) {
            putJsonValue("minimumLength", config.minimumLength, json);
            putJsonValue("maximumLength", config.maximumLength, json);
        }

        return json;
    }

    private static JSONObject msiConfigToJson(Syledex.MsiConfig config) {
        JSONObject json = specificConfigToJson(config);
        // The checksum is written as an ordinal and read back through valueOf(int) in
        // applySpecificConfigJson. The same holds for the other checksum writers below, so the two
        // conversions must agree.
        putJsonValue("checksum", config.checksumType.ordinal(), json);
        return json;
    }

    private static JSONObject upcEConfigToJson(Syledex.UpcEConfig config) {
        JSONObject json = specificConfigToJson(config);
        putJsonValue("expandToUPCA", config.expandToUPCA, json);
        return json;
    }

    private static JSONObject upcE1ConfigToJson(Syledex.UpcE1Config config) {
        JSONObject json = specificConfigToJson(config);
        putJsonValue("expandToUPCA", config.expandToUPCA, json);
        return json;
    }

    private static JSONObject code11ConfigToJson(Syledex.Code11Config config) {
        JSONObject json = specificConfigToJson(config);
        putJsonValue("checksum", config.checksumType.ordinal(), json);
        return json;
    }

    private static JSONObject code39ConfigToJson(Syledex.Code39Config config){
        JSONObject json = specificConfigToJson(config);
        putJsonValue("checksum", config.checksumType.ordinal(), json);
        return json;
    }

    private static JSONObject code25ConfigToJson(Syledex.Code25Config config){
        JSONObject json = specificConfigToJson(config);
        putJsonValue("checksum", config.checksumType.ordinal(), json);
        return json;
    }

    private static JSONObject interleaved25ConfigToJson(Syledex.Interleaved25Config config){
        JSONObject json = specificConfigToJson(config);
        putJsonValue("checksum", config.checksumType.ordinal(), json);
        return json;
    }

    private static JSONObject iata25ConfigToJson(Syledex.IATA25Config config){
        JSONObject json = specificConfigToJson(config);
        putJsonValue("checksum", config.checksumType.ordinal(), json);
        return json;
    }

    private static JSONObject matrix25ConfigToJson(Syledex.Matrix25Config config){
        JSONObject json = specificConfigToJson(config);
        putJsonValue("checksum", config.checksumType.ordinal(), json);
        return json;
    }

    private static JSONObject datalogic25ConfigToJson(Syledex.Datalogic25Config config){
        JSONObject json = specificConfigToJson(config);
        putJsonValue("checksum", config.checksumType.ordinal(), json);
        return json;
    }

    private static JSONObject coop25ConfigToJson(Syledex.COOP25Config config){
        JSONObject json = specificConfigToJson(config);
        putJsonValue("checksum", config.checksumType.ordinal(), json);
        return json;
    }

    private static JSONObject idDocumentConfigToJson(Syledex.IDDocumentConfig config){
        JSONObject json = specificConfigToJson(config);
        // Written as applySpecificConfigJson requires it: 1 for Enabled, 0 otherwise.
        putJsonValue("masterChecksum", config.masterChecksumType == Syledex.StandardChecksumType.Enabled ? 1 : 0, json);
        return json;
    }

    /**
     * Adds general configuration settings to the provided JSON object under the "general" key.
     *
     * This includes global settings such as thread limit, decoding speed, ROI, formatting type and
     * multicode caching, populated using values from the given SyledexConfig and its decoder configuration.
     *
     * @param config The SyledexConfig instance containing general configuration values.
     * @param rootJson The JSONObject to which the "general" section will be added.
     */
    private static void putGeneralSection(SyledexConfig config, JSONObject rootJson) {
        putJsonValue("general", generalConfigToJson(config), rootJson);
    }

    private static JSONObject generalConfigToJson(SyledexConfig config){
        JSONObject json = new JSONObject();

        // Threads limit and multicode caching are static on SyledexConfig, so every exported
        // config carries the same values for them.
        putJsonValue("maxThreads", SyledexConfig.GetThreadsLimit(), json);

        putJsonValue("decodingSpeed", config.getDecoderConfig().decodingSpeed.ordinal(), json);
        putJsonValue("roi_x", config.getRegionOfInterest().left, json);
        putJsonValue("roi_y", config.getRegionOfInterest().top, json);
        putJsonValue("roi_w", config.getRegionOfInterest().width, json);
        putJsonValue("roi_h", config.getRegionOfInterest().height, json);
        putJsonValue("formattingType", config.getDecoderConfig().formattingType.ordinal(), json);
        putJsonValue("duplicatesDelayMs", config.getDecoderConfig().duplicatesDelayMs, json);
        putJsonValue("encodingCharacterSet", config.getDecoderConfig().encodingCharacterSet, json);


        putJsonValue("multicodeCachingEnabled", SyledexConfig.IsMulticodeCachingEnabled(), json);
        putJsonValue("multicodeCachingDuration", SyledexConfig.GetMulticodeCachingDuration(), json);

        putJsonValue("barcodeThumbnailOnResult", config.getThumbnailOnResulEnabled(), json);
        putJsonValue("thresholdBetweenDuplicatesScans", config.getThresholdBetweenDuplicatesScans(), json);

        putJsonValue("enableComposite", config.getDecoderConfig().enableComposite, json);

        return json;
    }

    /**
     * A key absent from the JSON leaves the current value unchanged. Sections are applied in the
     * order decoder, arConfig, then the top-level keys. Each setting is written as soon as it is
     * read, so an exception part way through leaves the earlier settings applied. A value of the
     * wrong type makes the JSONObject getter throw JSONException.
     */
    public static void applyJsonToConfig(SyledexConfig config, JSONObject configJSONObject) throws JSONException {
        if(configJSONObject.has("decoder"))
            applyDecoderSection(config, configJSONObject.getJSONObject("decoder"));

        if(configJSONObject.has("arConfig"))
            applyArSection(config, configJSONObject.getJSONObject("arConfig"));

        if (configJSONObject.has("locationLineColor"))
            config.setLocationLineColor(configJSONObject.getInt("locationLineColor"));

        if (configJSONObject.has("locationLineWidth"))
            config.setLocationLineWidth((float) configJSONObject.getDouble("locationLineWidth"));

        if (configJSONObject.has("roiLineColor"))
            config.setRoiLineColor(configJSONObject.getInt("roiLineColor"));

        if (configJSONObject.has("roiLineWidth"))
            config.setRoiLineWidth((float) configJSONObject.getDouble("roiLineWidth"));

        if (configJSONObject.has("roiOverlayBackgroundColor"))
            config.setRoiOverlayBackgroundColor(configJSONObject.getInt("roiOverlayBackgroundColor"));

        if (configJSONObject.has("closeSessionOnResultEnabled"))
            config.setCloseSessionOnResultEnabled(configJSONObject.getBoolean("closeSessionOnResultEnabled"));

        if (configJSONObject.has("imageResultEnabled"))
            config.setImageResultEnabled(configJSONObject.getBoolean("imageResultEnabled"));

        if (configJSONObject.has("locationInImageResultEnabled"))
            config.setLocationInImageResultEnabled(configJSONObject.getBoolean("locationInImageResultEnabled"));

        if (configJSONObject.has("locationInPreviewEnabled"))
            config.setLocationInPreviewEnabled(configJSONObject.getBoolean("locationInPreviewEnabled"));

        if (configJSONObject.has("pinchToZoomEnabled"))
            config.setPinchToZoomEnabled(configJSONObject.getBoolean("pinchToZoomEnabled"));

        if (configJSONObject.has("regionOfInterestVisible"))
            config.setRegionOfInterestVisible(configJSONObject.getBoolean("regionOfInterestVisible"));

        if (configJSONObject.has("syledexResolution"))
            try {
                // The integer is an index into SyledexResolution.values(), matching the ordinal
                // written by configToJSONString. An index outside the enum is rethrown as
                // JSONException.
                config.setSyledexResolution(SyledexResolution.values()[configJSONObject.getInt("syledexResolution")]);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new JSONException("syledexResolution node is not correct. " + e.getMessage());
            }

        if (configJSONObject.has("beepOnSuccessEnabled"))
            config.setBeepOnSuccessEnabled(configJSONObject.getBoolean("beepOnSuccessEnabled"));

        if (configJSONObject.has("vibrateOnSuccessEnabled"))
            config.setVibrateOnSuccessEnabled(configJSONObject.getBoolean("vibrateOnSuccessEnabled"));

        if (configJSONObject.has("thresholdBetweenDuplicatesScans"))
            config.setThresholdBetweenDuplicatesScans(configJSONObject.getInt("thresholdBetweenDuplicatesScans"));

        if (configJSONObject.has("barcodeThumbnailOnResult"))
            config.setThumbnailOnResultEnabled(configJSONObject.getBoolean("barcodeThumbnailOnResult"));

        if (configJSONObject.has("scanningIndicatorAnimation"))
            config.setScanningIndicatorAnimation(configJSONObject.getInt("scanningIndicatorAnimation"));

        if (configJSONObject.has("scanningIndicatorWidth"))
            config.setScanningIndicatorWidth((float) configJSONObject.getDouble("scanningIndicatorWidth"));

        if (configJSONObject.has("scanningIndicatorColor"))
            config.setScanningIndicatorColor(configJSONObject.getInt("scanningIndicatorColor"));

        if (configJSONObject.has("scanningIndicatorAlwaysVisible"))
            config.setScanningIndicatorAlwaysVisible(configJSONObject.getBoolean("scanningIndicatorAlwaysVisible"));
    }

    private static void applyDecoderSection(SyledexConfig config, JSONObject decoderJSONObject) throws JSONException {
        applyDecoderConfigJson(config.getDecoderConfig(), decoderJSONObject);

        // The "general" object is optional. It sits inside "decoder", matching where
        // putConfigSections writes it.
        if(decoderJSONObject.has("general"))
            applyGeneralSection(config, decoderJSONObject);
    }

    /**
     * arMode, overlayRefresh, locationType and headerShowMode are indexes into their enum's
     * values(), i.e. ordinals. The other keys are passed to the setters as read.
     */
    private static void applyArSection(SyledexConfig config, JSONObject arJSONObject) throws JSONException {
        if(arJSONObject.has("arMode"))
            try {
                config.arConfig.setARModeEnabled(SyledexARMode.values()[arJSONObject.getInt("arMode")]);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new JSONException("arMode node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("resultDisappearanceDelayMs"))
            try {
                config.arConfig.setResultDisappearanceDelayMs(arJSONObject.getInt("resultDisappearanceDelayMs"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("resultDisappearanceDelayMs node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("locationTransitionSpeed"))
            try {
                config.arConfig.setLocationTransitionSpeed((float) arJSONObject.getDouble("locationTransitionSpeed"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("locationTransitionSpeed node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("overlayRefresh"))
            try {
                config.arConfig.setOverlayRefresh(SyledexAROverlayRefresh.values()[arJSONObject.getInt("overlayRefresh")]);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new JSONException("overlayRefresh node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("locationType"))
            try {
                config.arConfig.setLocationType(SyledexARLocationType.values()[arJSONObject.getInt("locationType")]);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new JSONException("locationType node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("doubleTapToFreezeEnabled"))
            try {
                config.arConfig.setDoubleTapToFreezeEnabled(arJSONObject.getBoolean("doubleTapToFreezeEnabled"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("doubleTapToFreezeEnabled node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("headerShowMode"))
            try {
                config.arConfig.setHeaderShowMode(SyledexARHeaderShowMode.values()[arJSONObject.getInt("headerShowMode")]);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new JSONException("headerShowMode node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("selectedLocationColor"))
            try {
                config.arConfig.setSelectedLocationColor(arJSONObject.getInt("selectedLocationColor"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("selectedLocationColor node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("nonSelectedLocationColor"))
            try {
                config.arConfig.setNonSelectedLocationColor(arJSONObject.getInt("nonSelectedLocationColor"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("nonSelectedLocationColor node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("selectedLocationLineWidth"))
            try {
                config.arConfig.setSelectedLocationLineWidth((float) arJSONObject.getDouble("selectedLocationLineWidth"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("selectedLocationLineWidth node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("nonSelectedLocationLineWidth"))
            try {
                config.arConfig.setNonSelectedLocationLineWidth((float) arJSONObject.getDouble("nonSelectedLocationLineWidth"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("nonSelectedLocationLineWidth node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("headerHeight"))
            try {
                config.arConfig.setHeaderHeight((float) arJSONObject.getDouble("headerHeight"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerHeight node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("headerMaxTextHeight"))
            try {
                config.arConfig.setHeaderMaxTextHeight((float) arJSONObject.getDouble("headerMaxTextHeight"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerMaxTextHeight node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("headerMinTextHeight"))
            try {
                config.arConfig.setHeaderMinTextHeight((float) arJSONObject.getDouble("headerMinTextHeight"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerMinTextHeight node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("headerTextColorSelected"))
            try {
                config.arConfig.setHeaderTextColorSelected(arJSONObject.getInt("headerTextColorSelected"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerTextColorSelected node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("headerTextColorNonSelected"))
            try {
                config.arConfig.setHeaderTextColorNonSelected(arJSONObject.getInt("headerTextColorNonSelected"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerTextColorNonSelected node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("headerHorizontalTextMargin"))
            try {
                config.arConfig.setHeaderHorizontalTextMargin((float) arJSONObject.getDouble("headerHorizontalTextMargin"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerHorizontalTextMargin node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("headerVerticalTextMargin"))
            try {
                config.arConfig.setHeaderVerticalTextMargin((float) arJSONObject.getDouble("headerVerticalTextMargin"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerVerticalTextMargin node is not correct. " + e.getMessage());
            }

        if(arJSONObject.has("headerTextFormat"))
            try {
                config.arConfig.setHeaderTextFormat(arJSONObject.getString("headerTextFormat"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerTextFormat node is not correct. " + e.getMessage());
            }
    }
	
    private static void applyDecoderConfigJson(Syledex.Config barcodeConfig, JSONObject decoderJSONObject) throws JSONException {
        // The empty decoder list is passed before any per-type entry is read, so every enabled
        // flag from the JSON is written after this call. A type absent from the JSON keeps its
        // other settings.
        barcodeConfig.SetEnabledDecoders(new Syledex.DecoderType[]{});

        applySpecificConfigJson(barcodeConfig.Aztec, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.MaxiCode, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.AztecCompact, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.QR, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.QRMicro, decoderJSONObject);

        applySpecificConfigJson(barcodeConfig.Code128, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Code93, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Code39, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Codabar, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Code11, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Msi, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.UpcA, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.UpcE, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.UpcE1, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Ean13, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Ean8, decoderJSONObject);

        applySpecificConfigJson(barcodeConfig.PDF417, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.PDF417Micro, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Datamatrix, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Code25, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Interleaved25, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.ITF14, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.IATA25, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Matrix25, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Datalogic25, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.COOP25, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Code32, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Telepen, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Dotcode, decoderJSONObject);

        applySpecificConfigJson(barcodeConfig.Databar14, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.DatabarExpanded, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.DatabarLimited, decoderJSONObject);

        applySpecificConfigJson(barcodeConfig.PostalIMB, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Postnet, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.Planet, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.AustralianPost, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.RoyalMail, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.KIX, decoderJSONObject);
        applySpecificConfigJson(barcodeConfig.JapanesePost, decoderJSONObject);

        applySpecificConfigJson(barcodeConfig.IDDocument, decoderJSONObject);

        applySpecificConfigJson(barcodeConfig.OCRText, decoderJSONObject);
    }

    /**
     * Reads the entry keyed by the type's typeName, the same key putDecoderConfigs writes. Keys
     * the type does not use are ignored.
     */
    private static void applySpecificConfigJson(Syledex.SpecificConfig specificConfig,
                                                JSONObject decoderConfigJSONObject) throws JSONException {
        JSONObject currentTypeJson;

        if (decoderConfigJSONObject.has(specificConfig.typeName)) {
            currentTypeJson = decoderConfigJSONObject.getJSONObject(specificConfig.typeName);

            if (currentTypeJson.has("enabled")) {
                specificConfig.enabled = currentTypeJson.getBoolean("enabled");
            }

            // -1 marks a bound absent from the JSON. A range is applied only when both bounds are
            // present, so a single minimumLength or maximumLength is ignored. A range that
            // setLengthRange rejects by returning -1 becomes a JSONException.
            int minimumLength = -1;
            int maximumLength = -1;
            if (currentTypeJson.has("minimumLength")) {
                minimumLength = currentTypeJson.getInt("minimumLength");
            }

            if (currentTypeJson.has("maximumLength")) {
                maximumLength = currentTypeJson.getInt("maximumLength");
            }

            if (minimumLength != -1 && maximumLength != -1) {
                if (specificConfig.setLengthRange(minimumLength, maximumLength) == -1) {
                    throw new JSONException(specificConfig.typeName + " length range nodes are not correct");
                }
            }

            // The integer is converted through the type's valueOf(int). A value with no match
            // yields null and a JSONException. Types not listed here ignore the key.
            if (currentTypeJson.has("checksum")) {
                int checksumValue = currentTypeJson.getInt("checksum");

                if (specificConfig instanceof Syledex.MsiConfig) {
                    ((Syledex.MsiConfig) specificConfig).checksumType = Syledex.MsiChecksumType.valueOf(checksumValue);
                    if (((Syledex.MsiConfig) specificConfig).checksumType == null) {
                        throw new JSONException(specificConfig.typeName + " " + "checksum" + " node is not correct");
                    }
                } else if (specificConfig instanceof Syledex.Code11Config) {
                    ((Syledex.Code11Config) specificConfig).checksumType = Syledex.Code11ChecksumType.valueOf(checksumValue);
                    if (((Syledex.Code11Config) specificConfig).checksumType == null) {
                        throw new JSONException(specificConfig.typeName + " " + "checksum" + " node is not correct");
                    }
                } else if (specificConfig instanceof Syledex.Code39Config) {
                    ((Syledex.Code39Config) specificConfig).checksumType = Syledex.Code39ChecksumType.valueOf(checksumValue);
                    if (((Syledex.Code39Config) specificConfig).checksumType == null) {
                        throw new JSONException(specificConfig.typeName + " " + "checksum" + " node is not correct");
                    }
                } else if (specificConfig instanceof Syledex.Code25Config) {
                    ((Syledex.Code25Config) specificConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumValue);
                    if (((Syledex.Code25Config) specificConfig).checksumType == null) {
                        throw new JSONException(specificConfig.typeName + " " + "checksum" + " node is not correct");
                    }
                } else if (specificConfig instanceof Syledex.Interleaved25Config) {
                    ((Syledex.Interleaved25Config) specificConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumValue);
                    if (((Syledex.Interleaved25Config) specificConfig).checksumType == null) {
                        throw new JSONException(specificConfig.typeName + " " + "checksum" + " node is not correct");
                    }
                } else if (specificConfig instanceof Syledex.IATA25Config) {
                    ((Syledex.IATA25Config) specificConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumValue);
                    if (((Syledex.IATA25Config) specificConfig).checksumType == null) {
                        throw new JSONException(specificConfig.typeName + " " + "checksum" + " node is not correct");
                    }
                } else if (specificConfig instanceof Syledex.Matrix25Config) {
                    ((Syledex.Matrix25Config) specificConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumValue);
                    if (((Syledex.Matrix25Config) specificConfig).checksumType == null) {
                        throw new JSONException(specificConfig.typeName + " " + "checksum" + " node is not correct");
                    }
                } else if (specificConfig instanceof Syledex.Datalogic25Config) {
                    ((Syledex.Datalogic25Config) specificConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumValue);
                    if (((Syledex.Datalogic25Config) specificConfig).checksumType == null) {
                        throw new JSONException(specificConfig.typeName + " " + "checksum" + " node is not correct");
                    }
                } else if (specificConfig instanceof Syledex.COOP25Config) {
                    ((Syledex.COOP25Config) specificConfig).checksumType = Syledex.StandardChecksumType.valueOf(checksumValue);
                    if (((Syledex.COOP25Config) specificConfig).checksumType == null) {
                        throw new JSONException(specificConfig.typeName + " " + "checksum" + " node is not correct");
                    }
                }
            }

            if (currentTypeJson.has("expandToUPCA")) {
                boolean expandToUPCA = currentTypeJson.getBoolean("expandToUPCA");
                if (specificConfig instanceof Syledex.UpcEConfig) {
                    ((Syledex.UpcEConfig) specificConfig).expandToUPCA = expandToUPCA;
                } else if (specificConfig instanceof Syledex.UpcE1Config) {
                    ((Syledex.UpcE1Config) specificConfig).expandToUPCA = expandToUPCA;
                }
            }

            // A dpmMode of 1 turns DPM mode on and any other integer turns it off. Each of these
            // three blocks affects only its own config class.
            if (currentTypeJson.has("dpmMode")) {
                int dpmValue = currentTypeJson.getInt("dpmMode");

                if (specificConfig instanceof Syledex.DatamatrixConfig) {
                    ((Syledex.DatamatrixConfig) specificConfig).dpmMode = (dpmValue == 1);
                }
            }

            if (currentTypeJson.has("dpmMode")) {
                int dpmValue = currentTypeJson.getInt("dpmMode");

                if (specificConfig instanceof Syledex.QRConfig) {
                    ((Syledex.QRConfig) specificConfig).dpmMode = (dpmValue == 1);
                }
            }

            if (currentTypeJson.has("dpmMode")) {
                int dpmValue = currentTypeJson.getInt("dpmMode");

                if (specificConfig instanceof Syledex.QRMicroConfig) {
                    ((Syledex.QRMicroConfig) specificConfig).dpmMode = (dpmValue == 1);
                }
            }

            // An IDDocument entry must contain masterChecksum, otherwise getInt throws
            // JSONException. A value of 1 enables the master checksum; any other value disables
            // it.
            if (specificConfig instanceof Syledex.IDDocumentConfig) {
                int masterChecksum = currentTypeJson.getInt("masterChecksum");
                ((Syledex.IDDocumentConfig) specificConfig).masterChecksumType =
                        (masterChecksum == 1) ? Syledex.StandardChecksumType.Enabled : Syledex.StandardChecksumType.Disabled;
            }
        }

        // Handle special cases for "Postal IMB" and "KIX"
        if (decoderConfigJSONObject.has("Postal IMB") && specificConfig.typeName.trim().equals("Intelligent Mail")) {
            // The "Postal IMB" and "KIX" aliases are checked even when the typeName entry is
            // absent. They run after that entry, so their enabled value wins when both are given.
            // Only "enabled" is read from them.
            currentTypeJson = decoderConfigJSONObject.getJSONObject("Postal IMB");
            if (currentTypeJson.has("enabled")) {
                specificConfig.enabled = currentTypeJson.getBoolean("enabled");
            }
        }

        if (decoderConfigJSONObject.has("KIX") && specificConfig.typeName.trim().equals("PostNL KIX")) {
            currentTypeJson = decoderConfigJSONObject.getJSONObject("KIX");
            if (currentTypeJson.has("enabled")) {
                specificConfig.enabled = currentTypeJson.getBoolean("enabled");
            }
        }
    }

    /**
     * Applies general configuration values from a JSON object to the given SyledexConfig instance.
     *
     * This includes global settings such as thread limits, decoding speed, ROI, formatting type,
     * multicode caching and result limits. If any of the configuration values are invalid,
     * a JSONException is thrown.
     *
     * @param config The SyledexConfig instance to apply the general settings to.
     * @param configJSONObject The JSON object containing the "general" section.
     * @throws JSONException If any general configuration value is missing or invalid.
     */
    private static void applyGeneralSection(SyledexConfig config, JSONObject configJSONObject) throws JSONException {
        JSONObject generalJSONObject = configJSONObject.getJSONObject("general");

        if (generalJSONObject.has("maxThreads"))
            try {
                // The threads limit is static on SyledexConfig, so setting it here affects every
                // config in the process, not just this one.
                SyledexConfig.SetThreadsLimit(generalJSONObject.getInt("maxThreads"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("maxThreads node is not correct. " + e.getMessage());
            }

        if (generalJSONObject.has("decodingSpeed")){
            config.getDecoderConfig().decodingSpeed = Syledex.DecodingSpeed.valueOf(generalJSONObject.getInt("decodingSpeed"));
            if (config.getDecoderConfig().decodingSpeed == null) {
                throw new JSONException("decodingSpeed node is not correct");
            }
        }

        // Any one of the four ROI keys enters this block, and then all four are required. For
        // example, a "general" object holding only roi_x makes getDouble throw JSONException for
        // roi_y. A rejection from setRegionOfInterest is rethrown as JSONException.
        if (generalJSONObject.has("roi_x") ||
                generalJSONObject.has("roi_y") ||
                generalJSONObject.has("roi_w") ||
                generalJSONObject.has("roi_h")) {
            try {
                config.setRegionOfInterest((float) generalJSONObject.getDouble("roi_x"),
                        (float) generalJSONObject.getDouble("roi_y"),
                        (float) generalJSONObject.getDouble("roi_w"),
                        (float) generalJSONObject.getDouble("roi_h")
                );
            } catch (IllegalArgumentException e) {
                throw new JSONException("ROI nodes are not correct. " + e.getMessage());
            }
        }

        if (generalJSONObject.has("formattingType")) {
            config.getDecoderConfig().formattingType = Syledex.FormattingType.valueOf(generalJSONObject.getInt("formattingType"));
            if (config.getDecoderConfig().formattingType == null) {
                throw new JSONException("formattingType node is not correct");
            }
        }

        if (generalJSONObject.has("duplicatesDelayMs")) {
            config.getDecoderConfig().duplicatesDelayMs = generalJSONObject.getInt("duplicatesDelayMs");
        }

        if (generalJSONObject.has("enableComposite")) {
            // enableComposite is read as an integer, unlike the boolean flags below.
            config.getDecoderConfig().enableComposite = generalJSONObject.getInt("enableComposite");
        }

        if (generalJSONObject.has("encodingCharacterSet")) {
            config.getDecoderConfig().encodingCharacterSet = generalJSONObject.getString("encodingCharacterSet");
        }

        if (generalJSONObject.has("multicodeCachingEnabled"))
            try {
                // Multicode caching settings are static as well and apply process-wide.
                SyledexConfig.SetMulticodeCachingEnabled(generalJSONObject.getBoolean("multicodeCachingEnabled"));
            } catch (IllegalArgumentException e){
                throw new JSONException("multicodeCachingEnabled node is not correct. " + e.getMessage());
            }

        if (generalJSONObject.has("multicodeCachingDuration"))
            try {
                SyledexConfig.SetMulticodeCachingDuration(generalJSONObject.getInt("multicodeCachingDuration"));
            } catch (IllegalArgumentException e){
                throw new JSONException("multicodeCachingDuration node is not correct. " + e.getMessage());
            }

        if (generalJSONObject.has("enableMisshaped1D")) {
            boolean enableMisshaped1D = generalJSONObject.getBoolean("enableMisshaped1D");
            config.getDecoderConfig().enableMisshaped1D = enableMisshaped1D;
        }

        if (generalJSONObject.has("upcEanDeblur")) {
            boolean upcEanDeblur = generalJSONObject.getBoolean("upcEanDeblur");
            config.getDecoderConfig().upcEanDeblur = upcEanDeblur;
        }

        if (generalJSONObject.has("enableVINRestrictions")) {
            boolean enableVINRestrictions = generalJSONObject.getBoolean("enableVINRestrictions");
            config.getDecoderConfig().enableVINRestrictions = enableVINRestrictions;
        }

        // A maximumResultsCount applied here is overwritten with 200 whenever scanImage later runs
        // with the same config.
        if (generalJSONObject.has("maximumResultsCount")) {
            int maximumResultsCount = generalJSONObject.getInt("maximumResultsCount");
            config.getDecoderConfig().maximumResultsCount = maximumResultsCount;
        }
    }

    /**
     * JSONObject.put throws for a null key or a non-finite double. In that case the key is left
     * out and the failure is only logged, so the export still completes.
     */
    private static void putJsonValue(String key, Object value, JSONObject json) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            SyledexLog.d(logTag, key + " is not added in config json: " + e.getMessage());
        }
    }

    /**
     * Reads the content of the templates.json resource file and returns it as a String.
     *
     * This method accesses the raw resource file defined in R.raw.templates and reads its contents
     * using a StringBuilder, returning the entire file as a single JSON string.
     *
     * @param context The application context used to access resources.
     * @return The contents of the templates.json file as a String.
     * @throws Exception If an I/O error occurs during reading.
     */
    private static String readTemplatesResource(Context context) throws Exception {
        String result;
        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        try (InputStreamReader is = new InputStreamReader(context.getResources().openRawResource(R.raw.templates));
             BufferedReader reader = new BufferedReader(is))
        {
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators. JSON ignores whitespace between tokens and its
            // strings cannot contain raw line breaks, so valid JSON stays valid.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Reads an InputStream and returns its contents as a String.
     *
     * This method reads the entire input stream line by line, appending each line to a StringBuilder.
     * Each line is terminated with a newline character.
     *
     * @param stream The InputStream to read from.
     * @return The contents of the stream as a String.
     * @throws Exception If an I/O error occurs during reading.
     */
    private static String readStreamText(InputStream stream) throws Exception {
        String result;
        try (InputStreamReader isr = new InputStreamReader(stream); BufferedReader reader = new BufferedReader(isr);)
        {
            StringBuilder sb = new StringBuilder();
            String line;
            while ( (line = reader.readLine()) != null)
            {
                // Every line, including the last, gets "\n", so "\r\n" endings become "\n" and
                // non-empty input ends with exactly one newline.
                sb.append(line).append("\n");
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Reads the content of a file at the specified path and returns it as a String.
     *
     * This method opens a FileInputStream for the given file path and delegates the reading
     * of the file contents to {@link #readStreamText(InputStream)}. The file is automatically
     * closed after reading.
     *
     * @param path The absolute path of the file to read.
     * @return The contents of the file as a String.
     * @throws Exception If an I/O error occurs during reading.
     */
    private static String readFileText(String path) throws Exception {
        File file = new File(path);
        String result;
        try (InputStream fis = new FileInputStream(file)){
            result = readStreamText(fis);
        }
        return result;
    }

    /**
     * This method opens a connection to the specified URL, reads the response,
     * and returns it as a string.
     *
     * @param urlStr The URL to fetch data from.
     * @return The fetched content as a string, or null if the request fails.
     * @throws Exception Throws an exception if any I/O error occurs.
     */
    private static String fetchUrlText(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        // The cast requires an https URL. An http URL makes it throw ClassCastException, which
        // applyConfigSettingsFromURL reports through onFail.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(15000);
        conn.connect();

        // Any status outside 200 to 299 returns null without reading the body. The caller turns
        // null into "URL connection failed".
        if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
            try (InputStream stream = conn.getInputStream()) {
                return readStreamText(stream);
            }
        }
        return null;
    }

    /**
     * Checks whether the given barcode configuration carries a minimum/maximum length range.
     *
     * @param config The barcode configuration to check
     * @return true if the configuration supports min/max length, false otherwise
     */
    private static boolean supportsLengthRange(Syledex.SpecificConfig config) {
        // This list decides which types export minimumLength and maximumLength. A type missing
        // from it loses its range when a config is written to JSON and read back.
        return (config instanceof Syledex.Code128Config) ||
                (config instanceof Syledex.Code93Config) ||
                (config instanceof Syledex.Code39Config) ||
                (config instanceof Syledex.CodabarConfig) ||
                (config instanceof Syledex.Code11Config) ||
                (config instanceof Syledex.MsiConfig) ||
                (config instanceof Syledex.Code25Config) ||
                (config instanceof Syledex.Interleaved25Config) ||
                (config instanceof Syledex.IATA25Config) ||
                (config instanceof Syledex.Matrix25Config) ||
                (config instanceof Syledex.Datalogic25Config) ||
                (config instanceof Syledex.COOP25Config) ||
                (config instanceof Syledex.Code32Config) ||
                (config instanceof Syledex.TelepenConfig);
    }

    /**
     * An image whose longer side is at most 3000 px is returned as the same instance. Larger
     * images are divided by a whole factor: floor(max / 3000) + 1 up to 7000 px, and a fixed 4
     * above that. For example, 4500x3000 gets factor 2 and becomes 2250x1500, 6000x4000 gets
     * factor 3 and becomes 2000x1333, and 16000x9000 gets factor 4 and becomes 4000x2250. The
     * result can therefore still be larger than 3000 px.
     */
    public static Bitmap scaleBitmap(final Bitmap bitmap) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int maxDimension = Math.max(originalWidth, originalHeight);

        if (maxDimension <= 3000) {
            return bitmap;
        }

        int scaleFactor;

        if (maxDimension > 7000) {
            scaleFactor = 4;
        } else {
            double ratio = maxDimension / 3000.0;
            // The ratio is floored before adding 1, so 3001 px (ratio 1.0003) gives 2 and exactly
            // 6000 px (ratio 2.0) gives 3.
            scaleFactor = (int)(Math.floor(ratio) + 1);
        }

        // Integer division truncates the new size, e.g. 7001 / 4 = 1750.
        int newWidth = originalWidth / scaleFactor;
        int newHeight = originalHeight / scaleFactor;

        return android.graphics.Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
