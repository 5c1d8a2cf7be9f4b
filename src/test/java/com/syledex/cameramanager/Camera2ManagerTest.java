/*
 * Robolectric tests of Camera2Manager as created by BKDCameraUtils.createBKDCameraManager. Each
 * test registers fake camera2 devices in the activity's CameraManager, opens one onto a
 * BKDAutoFitSurfaceView and waits, through LegacyCameraManagerTest.waitFor, until the shared Calls
 * recorder sees readiness or a failure. The tests then check which backend the factory picks, the
 * chosen preview size, flash and zoom requests, exposure clamping, the timed exposure cycle run on
 * the main looper, and how the focus capture callback reacts to results.
 */
package com.syledex.cameramanager;

import static com.syledex.cameramanager.LegacyCameraManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexResolution;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;

/** Job 9: the Camera2 backend, as far as Robolectric's camera2 stand-ins go. */
@RunWith(RobolectricTestRunner.class)
public class Camera2ManagerTest {

    /**
     * JUnit makes a new test instance per test, so these counters start at zero in every test.
     */
    private final LegacyCameraManagerTest.Calls calls = new LegacyCameraManagerTest.Calls();
    private Activity activity;
    private BKDAutoFitSurfaceView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BKDAutoFitSurfaceView(activity);
        activity.setContentView(view);
    }

    /**
     * Every camera gets back facing, a flash, a 4x digital zoom, a 4000x3000 active array,
     * continuous autofocus, auto exposure with compensation from -2 to 2, and 1280x720 and
     * 1920x1080 outputs. The shadow is returned so a test can change fields after registration;
     * the front camera test relies on those later sets being seen through the registered
     * characteristics.
     */
    private ShadowCameraCharacteristics addCamera(String id, int hardwareLevel) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON});
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080)).build());
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera(id, chars);
        return shadow;
    }

    /** Opens the back or front camera through Camera2, exposure cycling 0, 2, 0, -2, and waits for its session. */
    private Camera2Manager open(SyledexCameraPosition position) {
        // Camera choice and exposure amplitude are set before openCamera so the session it builds
        // already uses them; the cast holds because a FULL-level camera with legacy not forced
        // yields Camera2Manager.
        Camera2Manager manager = (Camera2Manager) BKDCameraUtils.createBKDCameraManager(activity, false, calls, calls);
        manager.setCamera(position);
        manager.setDynamicExposure(2);
        manager.openCamera(view);
        // The null check right after the wait turns an open failure into an assertion showing its
        // message instead of a later null dereference.
        waitFor(() -> calls.ready > 0 || calls.failed != null);
        assertNull(calls.failed);
        return manager;
    }

    /** Starts preview, setting the focus mode a device's preview template would hold. */
    private static void startPreview(Camera2Manager manager) {
        manager.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        manager.startCameraPreview();
    }

    private static Integer exposure(Camera2Manager manager) {
        // Null when nothing has set compensation on the current builder, which happens after the
        // session is rebuilt.
        return manager.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
    }

    private static void advance(long ms) {
        // Moves the main looper's clock forward, running the delayed tasks that fall due, among
        // them the exposure cycle's steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void backCameraOpensThroughCamera2() {
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Not forced to legacy and a FULL hardware level, so the factory picks the Camera2
        // backend.
        BKDCameraManager manager = BKDCameraUtils.createBKDCameraManager(activity, false, calls, calls);
        assertTrue(manager instanceof Camera2Manager);

        manager.openCamera(view);
        waitFor(() -> calls.ready > 0 || calls.failed != null);
        assertNull(calls.failed);
        assertEquals(1, calls.ready);
        // Listed for both the preview surface and YUV_420_888, within the HD resolution.
        assertEquals(new Size(1280, 720), manager.previewSize);
        // The position comes back as a camera2 LENS_FACING constant, not as a
        // SyledexCameraPosition.
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, manager.getCurrentCameraPosition());
        // Each test calls this before reading flash availability or maximum zoom.
        manager.getCameraParams();
        assertTrue(manager.isFlashAvailable());
        assertEquals(4f, manager.getMaxCameraZoom(), 0f);

        // Preview stopped: torch and zoom go out as single captures from the shared builder.
        CaptureRequest.Builder builder = ((Camera2Manager) manager).requestBuilder;
        manager.setFlashState(true);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) builder.get(CaptureRequest.FLASH_MODE));
        manager.setCameraZoom(2f);
        // Zoom 2 on the 4000x3000 array keeps a centred 2000x1500 crop: left (4000 - 2000) / 2 =
        // 1000, top (3000 - 1500) / 2 = 750, right 3000, bottom 2250.
        assertEquals(new Rect(1000, 750, 3000, 2250), builder.get(CaptureRequest.SCALER_CROP_REGION));

        // Robolectric's stand-ins stop here: the capture request builder has none of
        // TEMPLATE_PREVIEW's defaults (startCameraPreview's focus step would unbox a null
        // CONTROL_AF_MODE), and nothing ever fills the ImageReader, so no frame arrives.
        manager.closeCamera();
        // Closing finishes through callbacks posted to the main looper, so it is drained before
        // the session is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((Camera2Manager) manager).captureSession);
    }

    @Test
    public void legacyWhenForcedOrCamera2IsOnlyLegacyLevel() {
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Forcing legacy wins even over a FULL-level camera.
        assertTrue(BKDCameraUtils.createBKDCameraManager(activity, true, calls, calls) instanceof LegacyCameraManager);
        // Id "0" is taken, so the FULL camera is removed before a LEGACY-level one is registered
        // under the same id.
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertTrue(BKDCameraUtils.createBKDCameraManager(activity, false, calls, calls) instanceof LegacyCameraManager);
    }

    @Test
    public void frontCameraReportsItsOwnFlashAndZoom() {
        // A back camera is registered as well, so the front one has to be found by its facing, not
        // by being the only camera.
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        ShadowCameraCharacteristics front = addCamera("1", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Flash and zoom differ from the back camera's so the assertions below show which camera's
        // characteristics were read.
        front.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        front.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        front.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 2f);
        Camera2Manager manager = open(SyledexCameraPosition.FRONT);
        assertEquals(CameraCharacteristics.LENS_FACING_FRONT, manager.getCurrentCameraPosition());
        manager.getCameraParams();
        assertFalse(manager.isFlashAvailable());
        assertEquals(2f, manager.getMaxCameraZoom(), 0f);
        manager.closeCamera();
    }

    @Test
    public void exposureValueIsClampedToTheCameraRange() {
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        Camera2Manager manager = open(SyledexCameraPosition.BACK);
        // 1.8 gives 1, so the fraction is dropped rather than rounded; 3.5 gives 2, the top of the
        // -2..2 range.
        manager.applyExposureValue(1.8f);
        assertEquals(1, (int) exposure(manager));
        manager.applyExposureValue(3.5f);
        assertEquals(2, (int) exposure(manager));
        manager.closeCamera();
    }

    @Test
    public void exposureCycleStepsOneLoopAndOnlyWhilePreviewRuns() {
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        Camera2Manager manager = open(SyledexCameraPosition.BACK);
        startPreview(manager);
        advance(1000);
        assertEquals(0, (int) exposure(manager)); // steps 0, 2, 0, -2, one a second

        // Half a step later a new preview size rebuilds the session, whose loop replaces the old one.
        advance(500);
        // The true flag rebuilds the session at the new size, which shows as a second readiness
        // callback.
        manager.setCameraResolution(SyledexResolution.FHD, true);
        waitFor(() -> calls.ready == 2);
        advance(500);
        // A full second has passed since the old loop's last step, yet the new builder has no
        // value: the old loop no longer writes to it and the new one has not yet ticked.
        assertNull(exposure(manager));
        advance(500);
        // The new loop's first step comes a second after the rebuild and starts the sequence
        // afresh at 0, then 2.
        assertEquals(0, (int) exposure(manager));
        advance(1000);
        assertEquals(2, (int) exposure(manager));

        // Stopped preview stays stopped; the cycle goes on once preview starts again.
        manager.stopCameraPreview(false);
        // Two seconds with preview stopped would have been two steps had the loop kept running.
        advance(2000);
        assertEquals(2, (int) exposure(manager));
        startPreview(manager);
        advance(1000);
        // The step after 2 in the sequence is 0, so the cycle resumed where it stopped rather than
        // restarting.
        assertEquals(0, (int) exposure(manager));
        manager.closeCamera();
    }

    @Test
    public void focusCycleEndsOnAnActiveScanAndSurvivesAResultWithoutFocusState() {
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        Camera2Manager manager = open(SyledexCameraPosition.BACK);
        // Puts the builder where a focus cycle has just been triggered.
        manager.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        FocusCaptureCallback callback = new FocusCaptureCallback(new FocusTimerTask(manager));
        // A fixed-focus camera reports no focus state.
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        // The request argument is null; the callback does not read it here.
        callback.onCaptureCompleted(manager.captureSession, null, result);
        // A result with no focus state is ignored, and the trigger stays at START.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) manager.requestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER));
        shadowOf(result).set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN);
        callback.onCaptureCompleted(manager.captureSession, null, result);
        // An active scan ends the cycle by setting the trigger back to IDLE.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) manager.requestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER));
        manager.closeCamera();
    }
}
