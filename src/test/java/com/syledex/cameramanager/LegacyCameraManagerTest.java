/*
 * Robolectric tests of LegacyCameraManager, the Camera1 backend, created through
 * BKDCameraUtils.createBKDCameraManager. Cameras are registered with ShadowCamera, and their
 * Parameters object is kept so tests can set capabilities and then read what the manager wrote
 * into it. open() starts the manager and waits, via waitFor, for a new readiness callback or a
 * failure on the shared Calls recorder; tests then drive preview frames, flash, zoom, camera
 * switching and preview size choice. Camera2ManagerTest reuses Calls and waitFor.
 */
package com.syledex.cameramanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Looper;

import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexResolution;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.function.BooleanSupplier;

/** Job 8: the Camera1 backend, as SyledexView drives it through BKDCameraUtils. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class LegacyCameraManagerTest {

    /** What SyledexView receives: camera events and preview frames. */
    static class Calls implements CameraCallback, SyledexPreviewFramesCallback {
        /**
         * ready and opened count callbacks; failed keeps the last failure message; frame, width
         * and height keep the last preview frame.
         */
        int ready, opened;
        String failed;
        byte[] frame;
        int width, height;

        @Override public void onCameraReady() { ready++; }
        @Override public void onCameraFailedToOpen(String message) { failed = message; }
        @Override public void onCameraOpened() { opened++; }
        /**
         * The array is kept by reference, which lets a test assert that the very same buffer
         * arrived; rotation and the Image are ignored.
         */
        @Override public void previewFrameReceived(byte[] data, int w, int h, int rotation, Image image) {
            frame = data;
            width = w;
            height = h;
        }
    }

    private final Calls calls = new Calls();
    private BKDAutoFitSurfaceView view;
    private BKDCameraManager manager;

    @Before
    public void setUp() {
        // Camera info registered with ShadowCamera is static, so it is cleared to keep cameras
        // from an earlier test out of this one.
        ShadowCamera.clearCameraInfo();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BKDAutoFitSurfaceView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the camera is released.
        if (manager != null) manager.closeCamera();
    }

    /** Registers a camera and returns its (shared, mutable) parameters. */
    public static Camera.Parameters addCamera(int id, int facing, int... previewSizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Every camera reports a 90 degree sensor, which the display orientation checks depend on.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        // A camera is opened and released only to reach its Parameters, which tests then change
        // and read after the manager has written to them.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        camera.release();
        // Starts the list afresh so only the given sizes are offered; with no sizes the default
        // list stays.
        if (previewSizes.length > 0) shadowOf(params).initSupportedPreviewSizes();
        // Sizes come as width, height pairs; an odd count throws on the missing height.
        for (int i = 0; i < previewSizes.length; i += 2) {
            shadowOf(params).addSupportedPreviewSize(previewSizes[i], previewSizes[i + 1]);
        }
        return params;
    }

    /**
     * Polls every 5 ms for up to 10 seconds, idling the main looper each round so callbacks posted
     * there can run; fails with an AssertionError on timeout or interruption.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The camera thread runs for real; the main looper is idled by hand.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private LegacyCameraManager open() {
        // Kept in the field so tearDown can close it.
        manager = BKDCameraUtils.createBKDCameraManager(view.getContext(), false, calls, calls);
        assertTrue(manager instanceof LegacyCameraManager);
        // Waiting for the count to rise above its value before this call lets a second open wait
        // for its own readiness.
        int readyBefore = calls.ready;
        manager.openCamera(view);
        // Also stops on failure, so the no-camera test returns at once instead of timing out.
        waitFor(() -> calls.ready > readyBefore || calls.failed != null);
        return (LegacyCameraManager) manager;
    }

    @Test
    public void opensAndDeliversNv21FramesOfTheChosenSize() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 640, 480, 1280, 720, 1920, 1080);
        LegacyCameraManager manager = open();
        assertEquals(1, calls.ready);
        assertNull(calls.failed);
        ShadowCamera camera = shadowOf(manager.camera);
        assertSame(view.getHolder(), camera.getPreviewDisplay());
        assertEquals(90, camera.getDisplayOrientation());

        byte[] nv21 = new byte[1280 * 720 * 3 / 2];
        // A frame before startCameraPreview is not passed on.
        camera.invokePreviewCallback(nv21);
        assertNull("no frames before the preview starts", calls.frame);

        manager.startCameraPreview();
        assertTrue(camera.isPreviewing());
        camera.invokePreviewCallback(nv21);
        camera.invokePreviewCallback(nv21);
        // Frames reach the recorder through the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(nv21, calls.frame);
        assertEquals(1280, calls.width);
        assertEquals(720, calls.height);
        assertEquals(1, calls.opened);
    }

    @Test
    public void flashAndZoom() {
        Camera.Parameters params = addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        params.set("zoom-supported", "true");
        // Ratios are in hundredths: 100, 200, 300 mean 1x, 2x and 3x at zoom indices 0 to 2, so
        // the maximum zoom reads 300 / 100 = 3.
        params.set("max-zoom", "2");
        params.set("zoom-ratios", "100,200,300");
        LegacyCameraManager manager = open();
        manager.startCameraPreview();

        manager.getCameraParams();
        assertTrue(manager.isFlashAvailable());
        manager.setFlashState(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());

        assertEquals(3f, manager.getMaxCameraZoom(), 0f);
        manager.setCameraZoom(2.5f);
        // 2.5x selects index 1 (200 is the largest ratio not above 250), while the zoom state
        // keeps the requested 2.5.
        assertEquals(1, params.getZoom());
        assertEquals(2.5f, manager.getCurrentZoomState(), 0f);
        manager.setCameraZoom(10f);
        // 10x is beyond the list and stops at the last index, 2.
        assertEquals(2, params.getZoom());

        // Stopping the preview (not closing) turns the torch off and the zoom back to 1.
        manager.stopCameraPreview(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        assertEquals(0, params.getZoom());
    }

    @Test
    public void frontCameraAfterReopenAndCloseReleases() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        LegacyCameraManager manager = open();
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, manager.getCurrentCameraPosition());
        Camera back = manager.camera;

        manager.setCamera(SyledexCameraPosition.FRONT);
        // The new position takes effect when the camera is opened again.
        manager.closeCamera();
        assertTrue(shadowOf(back).isReleased());
        manager.openCamera(view);
        waitFor(() -> calls.ready == 2);
        // The front camera is the one registered with id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT, manager.getCurrentCameraPosition());
        // The front camera's preview is mirrored: 90 degrees sensor shows at 270.
        assertEquals(270, shadowOf(manager.camera).getDisplayOrientation());

        Camera front = manager.camera;
        manager.closeCamera();
        assertTrue(shadowOf(front).isReleased());
        assertNull(manager.camera);
    }

    @Test
    public void noCameraReportsFailedToOpen() {
        // No camera is registered, so opening can only report a failure.
        open();
        assertNotNull(calls.failed);
        assertEquals(0, calls.ready);
    }

    @Test
    public void previewSizeWithinResolution() {
        // 16:9 inside the bound wins over a larger 4:3 one; sizes above the bound are skipped.
        Camera.Parameters params = addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 960, 540, 960, 720, 1920, 1080);
        LegacyCameraManager manager = open();
        assertEquals(960, params.getPreviewSize().width);
        assertEquals(540, params.getPreviewSize().height);

        // A new resolution re-selects the size and signals readiness again (legacy only).
        manager.setCameraResolution(SyledexResolution.FHD, true);
        assertEquals(1920, params.getPreviewSize().width);
        assertEquals(2, calls.ready);
        manager.closeCamera();

        // Nothing inside the bound: the smallest listed size.
        ShadowCamera.clearCameraInfo();
        params = addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 2560, 1440, 1920, 1080);
        open();
        assertEquals(3, calls.ready);
        assertEquals(1920, params.getPreviewSize().width);
    }
}
