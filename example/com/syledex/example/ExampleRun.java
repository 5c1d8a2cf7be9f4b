/*
 * Reads the image paths from the example.images property and fakes a back camera and a preview
 * surface. It feeds each image to the camera shadow as an NV21 frame, then hands the first image
 * back as a gallery result. A step counts as done only when the activity's resultsView text grows
 * longer. waitFor advances the main looper between checks and echoes any new text. The printed
 * field carries the echoed length from one waitFor call to the next.
 */
package com.syledex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.syledex.Syledex;
import com.syledex.SyledexView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs ScanActivity under Robolectric, playing the device (camera, permission, surface, gallery)
 * and the user (shows each image to the camera, then picks the first one from the gallery), and
 * prints what the activity writes on screen. Started by ExampleMain; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ExampleRun {

    /**
     * ExampleMain sets this to absolute paths joined with File.pathSeparator, and run splits them
     * back, so the property must be set before run starts.
     */
    static final String IMAGES = "example.images";

    private ScanActivity activity;
    /**
     * Counts the characters of resultsView already echoed; waitFor prints only the text after this
     * point and then moves it to the end.
     */
    private int printed;

    @Test
    public void run() {
        List<File> images = new ArrayList<>();
        for (String path : System.getProperty(IMAGES).split(File.pathSeparator)) images.add(new File(path));

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registers camera 0 as back-facing with its sensor at 90 degrees, so a search for a back
        // camera by index finds it.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // setup takes the activity through create, start and resume, so onResume has already asked
        // the view to start scanning.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        activity = controller.get();
        // The window gives the preview its surface.
        for (SurfaceView surface : find(activity.getWindow().getDecorView(), SurfaceView.class)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            // Robolectric creates no surface by itself, so each registered callback is told the
            // surface was created and then that its size is 1280 by 720.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(0, 1280, 720);
        }
        waitFor(() -> activity.resultsView.length() > 0, 10); // the licence answer

        SyledexView view = find(activity.getWindow().getDecorView(), SyledexView.class).get(0);
        // The camera is opened on another thread and attached on the main one, so this polls until
        // the field is set and the preview is running.
        waitFor(() -> cameraOf(view) != null && shadowOf(cameraOf(view)).isPreviewing(), 10);
        Camera camera = cameraOf(view);
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (File image : images) {
            System.out.println("camera sees " + image.getName());
            Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
            if (bitmap == null) {
                System.out.println("  not an image");
                continue;
            }
            // The frame uses the preview size the camera reports, because the frame callback
            // passes that size along with the bytes.
            byte[] frame = nv21(bitmap, size.width, size.height);
            int before = activity.resultsView.length();
            // The camera streams the image; frames that come while the decoder is busy are dropped.
            if (!waitFor(() -> {
                // Each pass of waitFor offers the same frame again, until the text grows or five
                // seconds pass.
                if (!Syledex.IsDecoderBusy()) shadowOf(camera).invokePreviewCallback(frame);
                return activity.resultsView.length() > before;
            }, 5)) System.out.println("  no barcode found");
            // Waits for the decoder to go idle, so a late decode of this image is not counted for
            // the next one.
            waitFor(() -> !Syledex.IsDecoderBusy(), 5);
        }

        // The user taps the gallery button and picks the first image.
        System.out.println("gallery picks " + images.get(0).getName());
        activity.galleryButton.performClick();
        ShadowActivity shadowActivity = shadowOf(activity);
        // Advances the looper until a started activity for result has been recorded.
        waitFor(() -> shadowActivity.peekNextStartedActivityForResult() != null, 10);
        ShadowActivity.IntentForResult picker = shadowActivity.getNextStartedActivityForResult();
        int before = activity.resultsView.length();
        // Answers the picker the way a gallery would: RESULT_OK with a file Uri of the first
        // image.
        shadowActivity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(images.get(0))));
        if (!waitFor(() -> activity.resultsView.length() > before, 10)) System.out.println("  no barcode found");
        // Tearing down runs onPause, which calls stopScanning.
        controller.pause().stop().destroy();
    }

    /** Advances the main looper while the library's threads work, printing new lines on screen. */
    private boolean waitFor(BooleanSupplier condition, int seconds) {
        // Each pass runs the main-looper work due within 50 ms and then checks the condition, so
        // results posted with runOnUiThread are already visible; the deadline is measured in
        // wall-clock time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        boolean met = false;
        while (!met && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            met = condition.getAsBoolean();
            SystemClock.sleep(20);
        }
        CharSequence text = activity.resultsView.getText();
        // New text is echoed even when the condition was not met, and blank lines are skipped; the
        // method returns false if the deadline passed first.
        for (String line : text.subSequence(printed, text.length()).toString().split("\n")) {
            if (!line.isEmpty()) System.out.println(line);
        }
        printed = text.length();
        return met;
    }

    /** The camera's view of the image: fitted into a white frame, luminance plane plus neutral chroma. */
    private static byte[] nv21(Bitmap image, int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        // The scale is capped at 1, so a small image is centred without being enlarged. For
        // example, a 2000 by 1000 image in a 1280 by 720 frame gives min(0.64, 0.72) = 0.64 and is
        // drawn 1280 by 640, starting 40 pixels from the top.
        float scale = Math.min(1f, Math.min((float) width / image.getWidth(), (float) height / image.getHeight()));
        int w = Math.round(image.getWidth() * scale), h = Math.round(image.getHeight() * scale);
        canvas.drawBitmap(image, null, new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        // NV21 holds a full-size Y plane followed by V/U pairs at half resolution,
        // width*height*3/2 bytes in all; 640 by 480 gives 307200 + 153600 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Uses the BT.601 luma weights in thousandths: white gives 255, and pure red gives
            // 299*255/1000 = 76.
            nv21[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
        }
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    /** The camera the view opened: the one whose preview the device feeds. */
    private static Camera cameraOf(SyledexView view) {
        // Reads private fields by reflection; the result is null until the view's manager has
        // opened a camera.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view, "cameraManager"), "camera");
    }

    /**
     * Searches depth-first, parent before children; it returns an empty list when nothing matches,
     * and get(0) in run then throws.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
