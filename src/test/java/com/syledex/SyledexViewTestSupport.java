/*
 * Shared fixture for the SyledexView tests: setUp registers a back legacy camera, hosts a new
 * SyledexView in a resumed Activity with a config, and plays the surface callbacks so the preview
 * has a W×H surface. App records what the view reports to an app. waitFor advances the main looper
 * by hand while the real camera and decoder threads run. feed pushes one NV21 frame through the
 * shadow of the open camera and returns once the preview-frames callback has counted it, so the
 * view must report preview frames to app, which startScanning sets up.
 */
package com.syledex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.Image;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.syledex.cameramanager.LegacyCameraManagerTest;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** SyledexView in an Activity, on a legacy camera fed with drawn barcode frames: what the view tests share. */
@SuppressWarnings("deprecation")
abstract class SyledexViewTestSupport {

    /**
     * Width and height used for the camera's preview size, the surface and the frames fed in.
     */
    static final int W = 640;
    static final int H = 480;

    /** What an app receives from the view. */
    static class App implements SyledexResultCallback, SyledexPreviewFramesCallback, CameraCallback {
        /**
         * One array per scanningFinished call, in arrival order.
         */
        final List<Syledex.Result[]> results = new ArrayList<>();
        Bitmap[] images;
        Bitmap frame;
        int previewFrames, ready;
        /**
         * Stays -1 until a preview frame arrives.
         */
        int previewRotation = -1;
        /**
         * Stays null unless the camera fails to open.
         */
        String failed;

        @Override public void scanningFinished(Syledex.Result[] r, Bitmap[] images, Bitmap frame) {
            results.add(r);
            this.images = images;
            this.frame = frame;
        }
        @Override public void previewFrameReceived(byte[] data, int w, int h, int rotation, Image image) {
            previewFrames++;
            previewRotation = rotation;
        }
        @Override public void onCameraReady() { ready++; }
        @Override public void onCameraFailedToOpen(String message) { failed = message; }
    }

    final App app = new App();
    Activity activity;
    SyledexView view;
    Camera.Parameters back;

    @Before
    public void setUp() {
        // Frames follow the clock the test advances; by default each requested frame moves the clock on,
        // so the view's animations and overlay loop would run its time ahead of the test.
        ShadowChoreographer.setPaused(true);
        // Cleared so only the cameras added here exist, starting with the back camera at id 0.
        ShadowCamera.clearCameraInfo();
        back = addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SyledexView(activity);
        activity.setContentView(view);
        view.config = new SyledexConfig(activity, "TEST-KEY", null);
        // The device gives the preview its surface.
        SurfaceView surface = (SurfaceView) ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // surfaceCreated reaches every registered callback before the size change, the order a
        // device uses.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, W, H);
    }

    /** Registers a camera with zoom, torch and stabilisation; its parameters object is shared by every open. */
    static Camera.Parameters addCamera(int id, int facing) {
        Camera.Parameters params = LegacyCameraManagerTest.addCamera(id, facing, W, H);
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        params.set("zoom-supported", "true");
        // Ratios are in hundredths; max-zoom 3 is the index of the last of the four ratios.
        params.set("zoom-ratios", "100,150,200,250");
        params.set("max-zoom", "3");
        params.set("video-stabilization-supported", "true");
        return params;
    }

    /**
     * The camera thread and the decoder run for real; the main looper is advanced by hand, no faster than real
     * time, so the view's timers (the overlay loop stops 500 ms after the last result) keep pace with them.
     */
    static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time at most before failing.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round advances the main looper by 20 ms, then parks 20 ms of real time, so
            // looper time never gets ahead of the real threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            LockSupport.parkNanos(20_000_000L);
        }
        throw new AssertionError("timed out");
    }

    ShadowCamera camera() {
        try {
            // Reads the field named camera on the manager's runtime class to get the Camera it has
            // open now.
            Field field = view.cameraManager.getClass().getDeclaredField("camera");
            field.setAccessible(true);
            return shadowOf((Camera) field.get(view.cameraManager));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] frameWith(String qrText, int width, int height) {
        Bitmap bitmap = TestImages.blank(width, height);
        // A 300×300 QR code at 170,90 fits inside 640×480; null text gives a blank frame.
        if (qrText != null) TestImages.draw(bitmap, BarcodeFormat.QR_CODE, qrText, 170, 90, 300, 300);
        return TestImages.nv21(bitmap);
    }

    /** Feeds one frame and waits until the view has handled it (decoded or passed on). */
    void feed(String qrText) {
        feed(frameWith(qrText, W, H));
    }

    void feed(byte[] frame) {
        // Without app as the preview-frames callback this count never grows, and the wait fails
        // after ten seconds.
        int before = app.previewFrames;
        camera().invokePreviewCallback(frame);
        waitFor(() -> app.previewFrames > before);
    }

    void grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    void startScanning() {
        grantCamera();
        view.setPreviewFramesCallback(app);
        view.startScanning(app);
        // Decoding starts on the camera thread, so the state is polled.
        waitFor(() -> view.getSyledexState() == SyledexState.DECODING_ACTIVE);
    }
}
