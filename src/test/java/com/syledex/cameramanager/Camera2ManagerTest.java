package com.syledex.cameramanager;

import static com.syledex.cameramanager.LegacyCameraManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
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
import android.os.Looper;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Job 9: the Camera2 backend, as far as Robolectric's camera2 stand-ins go. */
@RunWith(RobolectricTestRunner.class)
public class Camera2ManagerTest {

    private final LegacyCameraManagerTest.Calls calls = new LegacyCameraManagerTest.Calls();
    private Activity activity;
    private BKDAutoFitSurfaceView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BKDAutoFitSurfaceView(activity);
        activity.setContentView(view);
    }

    private void addCamera(String id, int hardwareLevel) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1080)).build());
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera(id, chars);
    }

    @Test
    public void backCameraOpensThroughCamera2() {
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        BKDCameraManager manager = BKDCameraUtils.createBKDCameraManager(activity, false, calls, calls);
        assertTrue(manager instanceof Camera2Manager);

        manager.openCamera(view);
        waitFor(() -> calls.ready > 0 || calls.failed != null);
        assertNull(calls.failed);
        assertEquals(1, calls.ready);
        // Listed for both the preview surface and YUV_420_888, within the HD resolution.
        assertEquals(new Size(1280, 720), manager.previewSize);
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, manager.getCurrentCameraPosition());
        manager.getCameraParams();
        assertTrue(manager.isFlashAvailable());
        assertEquals(4f, manager.getMaxCameraZoom(), 0f);

        // Preview stopped: torch and zoom go out as single captures from the shared builder.
        CaptureRequest.Builder builder = ((Camera2Manager) manager).requestBuilder;
        manager.setFlashState(true);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) builder.get(CaptureRequest.FLASH_MODE));
        manager.setCameraZoom(2f);
        assertEquals(new Rect(1000, 750, 3000, 2250), builder.get(CaptureRequest.SCALER_CROP_REGION));

        // Robolectric's stand-ins stop here: the capture request builder has none of
        // TEMPLATE_PREVIEW's defaults (startCameraPreview's focus step would unbox a null
        // CONTROL_AF_MODE), and nothing ever fills the ImageReader, so no frame arrives.
        manager.closeCamera();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((Camera2Manager) manager).captureSession);
    }

    @Test
    public void legacyWhenForcedOrCamera2IsOnlyLegacyLevel() {
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertTrue(BKDCameraUtils.createBKDCameraManager(activity, true, calls, calls) instanceof LegacyCameraManager);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertTrue(BKDCameraUtils.createBKDCameraManager(activity, false, calls, calls) instanceof LegacyCameraManager);
    }
}
