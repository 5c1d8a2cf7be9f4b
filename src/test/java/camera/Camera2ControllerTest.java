/*
 * Tests Camera2Controller against a camera registered with Robolectric's CameraManager shadow.
 * setUp builds characteristics for camera 0 and creates the controller. Each test opens it on a
 * BKDAutoFitSurfaceView, waits for onCameraReady through the callback counters, and reads the AE
 * exposure compensation from the controller's requestBuilder. tearDown closes the controller, so
 * each test starts with the camera free.
 */
package camera;

import static com.syledex.cameramanager.LegacyCameraManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import com.syledex.cameramanager.BKDAutoFitSurfaceView;
import com.syledex.interfaces.CameraCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.ref.WeakReference;
import java.time.Duration;

/** The 1.2.5 Camera2 controller, as far as Robolectric's camera2 stand-ins go. */
@RunWith(RobolectricTestRunner.class)
public class Camera2ControllerTest {

    private BKDAutoFitSurfaceView view;
    private Camera2Controller controller;
    /**
     * ready counts onCameraReady calls, so a rebuilt session can be awaited as ready > 1. failed
     * holds the last failure message and stays null on success.
     */
    private int ready;
    private String failed;
    private final CameraCallback callback = new CameraCallback() {
        @Override public void onCameraReady() { ready++; }
        @Override public void onCameraFailedToOpen(String message) { failed = message; }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BKDAutoFitSurfaceView(activity);
        activity.setContentView(view);
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        // A 4000x3000 active array, a sensor rotated 90 degrees, no flash, 4x zoom and one AE
        // region.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON});
        // The -4 to 4 range is the limit the first test expects a compensation of 9 to be clamped
        // to.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        // A 1280x720 output is listed both generally and for YUV_420_888, so there is a size for
        // both the preview and the frames.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", chars);
        // The callback is held only weakly, but the field keeps it reachable for the whole test.
        controller = new Camera2Controller(cameraManager, "0", new WeakReference<>(null), new WeakReference<>(callback));
    }

    @After
    public void tearDown() {
        controller.close();
    }

    private Integer compensation() {
        return controller.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
    }

    @Test
    public void exposureCompensationReachesTheRequestAndNotBeforeASession() {
        controller.setExposureEnabled(true);
        controller.setExposureCompensation(-3);
        controller.open(view);
        // Before the session exists there is no request to change.
        controller.applyExposureCompensation(1);
        // Waits for either outcome, and assertNull(failed) then tells the two apart.
        waitFor(() -> ready > 0 || failed != null);
        assertNull(failed);
        // The -3 set before open is what the first request carries, so the apply of 1 made before
        // the session left no trace.
        assertEquals(Integer.valueOf(-3), compensation());
        controller.setExposureCompensation(9);
        // Once a session exists, a value set is written straight into the request, clamped to the
        // range from setUp.
        assertEquals(Integer.valueOf(4), compensation());
    }

    @Test
    public void aNewSessionRestartsTheExposureCycleInsteadOfAddingOne() throws Exception {
        controller.setExposureCycling(true);
        controller.open(view);
        waitFor(() -> ready > 0);
        // Half a step later the session is rebuilt; its cycle alone steps on from there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // configureSize rebuilds the session, and the rebuild reports ready a second time.
        controller.configureSize();
        waitFor(() -> ready > 1);
        // Cycle 0, 0, 0, -1: the new one applies its 0s at 500, 1000, 1500 ms after the rebuild,
        // the old one would have applied -1 at 1750 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1850));
        // 0 shows that only the new cycle's steps were applied within the 1850 ms.
        assertEquals(Integer.valueOf(0), compensation());
    }
}
