/*
 * Drives SyledexView inside a Robolectric Activity through camera permission handling, scanning,
 * camera controls, app callbacks and power saving, on the fixture from SyledexViewTestSupport.
 * Most tests set options on view.config first, then start scanning and push NV21 frames through
 * the shadow camera's preview callback. The camera thread and the decoder answer asynchronously,
 * so every check of a result, a state or a camera setting that comes later is polled with waitFor.
 * Permission answers are delivered by hand: the fragment the view or BKDPermissionHelper added is
 * looked up by tag and given onRequestPermissionsResult.
 */
package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexResolution;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPerformanceCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 10-14: SyledexView in an Activity, on a legacy camera fed with drawn barcode frames. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SyledexViewTest extends SyledexViewTestSupport {

    /** The system answers the permission request PermissionFragment made. */
    private void answerPermission(int grantResult) {
        // The fragment is added through the fragment manager after startCamera returns, so it is
        // polled for rather than looked up at once.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("PermissionFragment") != null);
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("PermissionFragment");
        // The grant is recorded before the answer is delivered, so anything that checks the
        // permission after the answer sees it granted; a denial grants nothing.
        if (grantResult == PackageManager.PERMISSION_GRANTED) grantCamera();
        // Request code 0 and one-element arrays stand for the system's answer to the single camera
        // permission.
        fragment.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{grantResult});
    }

    @Test
    public void job10_startCameraAsksForThePermissionThenOpensThePreview() {
        view.startCamera();
        // This state is already set when startCamera returns, before the main looper runs.
        assertEquals(SyledexState.REQUESTING_PERMISSION, view.getSyledexState());
        answerPermission(PackageManager.PERMISSION_GRANTED);

        // The preview is opened on the camera thread, so the state is polled.
        waitFor(() -> view.getSyledexState() == SyledexState.PREVIEW_ACTIVE);
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void deniedPermissionKeepsTheCameraClosedAndShowsTheWarningNextTime() {
        view.startCamera();
        answerPermission(PackageManager.PERMISSION_DENIED);
        waitFor(() -> view.getSyledexState() == SyledexState.CAMERA_NOT_READY);
        // A further second shows that no delayed retry or state change follows the denial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());

        // The refusal is remembered: the next request shows the warning instead of asking.
        view.startCamera();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.bkd_camera_permission_warning),
                shadowOf(dialog).getTitle().toString());
        // Dismissing the warning with its negative button leaves the camera closed.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());
    }

    /** BKDPermissionHelper asks once; the system answers with the given arrays. */
    private void askHelper(List<Integer> results, String[] permissions, int[] grantResults) {
        // The count before asking lets the final wait detect exactly the one new answer.
        int before = results.size();
        BKDPermissionHelper.request(activity, Manifest.permission.CAMERA, results::add);
        // A null array means no system dialog is expected, because the helper answers from memory.
        if (permissions != null) {
            waitFor(() -> activity.getFragmentManager().findFragmentByTag("BKDPermissionHelper") != null);
            activity.getFragmentManager().findFragmentByTag("BKDPermissionHelper").onRequestPermissionsResult(0, permissions, grantResults);
        }
        // Waiting for the helper fragment to be removed as well keeps a leftover fragment from
        // catching the next request.
        waitFor(() -> results.size() > before && activity.getFragmentManager().findFragmentByTag("BKDPermissionHelper") == null);
    }

    @Test
    public void permissionHelperAnswersEveryRequestAndRemembersOnlyAFinalRefusal() {
        List<Integer> results = new ArrayList<>();
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        askHelper(results, new String[0], new int[0]); // the dialog was interrupted
        // A refusal while the rationale may still be shown is not final, so it must not be
        // remembered.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        askHelper(results, camera, denied);
        // A refusal with no rationale to show is final, so this one is remembered.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        askHelper(results, camera, denied);
        askHelper(results, null, null); // remembered: answered without asking
        // Four requests give four DENIED answers, none of them lost, including the interrupted and
        // the remembered one.
        assertEquals(Collections.nCopies(4, PackageManager.PERMISSION_DENIED), results);
    }

    @Test
    public void interruptedPermissionRequestCountsAsAnUnrememberedRefusal() {
        view.startCamera();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("PermissionFragment") != null);
        // Empty arrays are the answer to a request cancelled before the user chose.
        activity.getFragmentManager().findFragmentByTag("PermissionFragment")
                .onRequestPermissionsResult(0, new String[0], new int[0]);
        waitFor(() -> view.getSyledexState() == SyledexState.CAMERA_NOT_READY);
        // Idling lets the fragment's removal take effect before checking that it is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("PermissionFragment"));

        // Asked again, not warned.
        view.startCamera();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        waitFor(() -> view.getSyledexState() == SyledexState.PREVIEW_ACTIVE);
        // No warning dialog, so the interrupted request was not remembered as a refusal.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void job11_scanDeliversTheResultWithImagesAndClosesTheSession() {
        // With image results on, the result callback also gets the barcode images and the whole
        // frame as bitmaps.
        view.config.setImageResultEnabled(true);
        startScanning();

        feed("SYLEDEX-1");
        // feed only waits for the frame to be passed on, so the decoded result is polled
        // separately.
        waitFor(() -> app.results.size() == 1);
        assertEquals("S*L*D*X*1", app.results.get(0)[0].textualData);
        assertNotNull(app.frame);
        assertNotNull(app.images[0]);

        // Close-on-result (the default) ends decoding after the first result.
        feed("SYLEDEX-2");
        // Checked once the second frame has been handled: no second result has arrived, and the
        // preview stays open.
        assertEquals(1, app.results.size());
        assertEquals(SyledexState.PREVIEW_ACTIVE, view.getSyledexState());
    }

    @Test
    public void continuousScanReportsACodeOnlyOnceWithinTheThreshold() {
        view.config.setCloseSessionOnResultEnabled(false);
        // The second FIRST arrives within the threshold and is dropped, so the second result has
        // to come from the SECOND frame.
        view.config.setThresholdBetweenDuplicatesScans(10);
        startScanning();

        feed("FIRST");
        waitFor(() -> app.results.size() == 1);
        feed("FIRST");
        feed("SECOND");
        waitFor(() -> app.results.size() == 2);
        assertEquals("S*C*N*", app.results.get(1)[0].textualData);
    }

    @Test
    public void pauseKeepsThePreviewWithoutDecodingAndStopClosesTheCamera() {
        view.config.setCloseSessionOnResultEnabled(false);
        startScanning();

        view.pauseScanning();
        assertEquals(SyledexState.PREVIEW_ACTIVE, view.getSyledexState());
        // feed still returns while paused, because frames keep reaching the preview-frames
        // callback.
        feed("PAUSED");
        assertTrue(camera().isPreviewing());
        assertTrue(app.results.isEmpty());

        // Taken before stopScanning so the release is checked on the camera that was open.
        ShadowCamera camera = camera();
        view.stopScanning();
        assertTrue(camera.isReleased());
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());
    }

    @Test
    public void decodedCamera2FramesReachThePreviewCallbackWithTheirRotation() {
        startScanning();
        for (boolean imageResult : new boolean[]{true, false}) { // each has its own decode listener
            view.config.setImageResultEnabled(imageResult);
            view.config.setThumbnailOnResultEnabled(imageResult);
            int before = app.previewFrames;
            // Calls the view's frame entry directly with null bytes, the W×H size, rotation 270
            // and a YUV Image of a blank frame.
            view.previewFrameReceived(null, W, H, 270, TestImages.yuv(frameWith(null, W, H), W, H));
            waitFor(() -> app.previewFrames > before);
            assertEquals(270, app.previewRotation);
        }
    }

    @Test
    public void job12_zoomFlashLensAndExposureControlsReachTheCamera() {
        view.config.setPinchToZoomEnabled(true);
        // Exposure is set before the camera opens and is applied later, hence the wait for it
        // below.
        view.setDynamicExposure(4);
        startScanning();

        // Fingers at 300, then 500, then 750 pixels apart; the expected 1.5 is 750 / 500, the
        // growth over the last move.
        pinch(300, 500, 750);
        assertEquals(1.5f, view.getCurrentZoomFactor(), 0.001f);
        float[] maxZoom = new float[1];
        view.getMaxZoomFactor(zoom -> maxZoom[0] = zoom);
        // 2.5 is the last entry of the registered zoom ratios 100,150,200,250, which are given in
        // hundredths.
        assertEquals(2.5f, maxZoom[0], 0.001f);
        view.setZoomFactor(2f);
        // A factor of 2 maps to ratio 200, which is index 2 of the ratio list.
        assertEquals(2, back.getZoom());

        boolean[] flash = new boolean[1];
        view.isFlashAvailable(available -> flash[0] = available);
        assertTrue(flash[0]);
        view.setFlashEnabled(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getFlashMode());

        view.setCentricFocusAndExposure(true);
        assertEquals(1, back.getFocusAreas().size());
        view.setVideoStabilization(true);
        assertTrue(back.getVideoStabilization());
        waitFor(() -> back.getExposureCompensation() == 4);

        ShadowCamera backCamera = camera();
        // The front camera is registered only now, under id 1, for the switch.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        view.setCamera(SyledexCameraPosition.FRONT);
        // The switch closes the back camera and reopens on the camera thread, so the test waits
        // until both the lens and the decoding state have changed.
        waitFor(() -> view.cameraManager.getCurrentCameraPosition() == CameraCharacteristics.LENS_FACING_FRONT
                && view.getSyledexState() == SyledexState.DECODING_ACTIVE);
        assertTrue(backCamera.isReleased());
        assertTrue(camera().isPreviewing());
    }

    /** Two fingers spreading from span0 through span1 to span2 pixels over the preview. */
    private void pinch(float span0, float span1, float span2) {
        // The view's first child is the preview container that handles pinch gestures.
        ViewGroup preview = (ViewGroup) view.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, span0, 1));
        // The pointer index 1 is packed into the action bits, so the second finger goes down.
        preview.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), span0, 2));
        preview.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, span1, 2));
        preview.dispatchTouchEvent(touch(t + 40, MotionEvent.ACTION_MOVE, span2, 2));
        preview.dispatchTouchEvent(touch(t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), span2, 2));
        preview.dispatchTouchEvent(touch(t + 60, MotionEvent.ACTION_UP, span2, 1));
    }

    private static MotionEvent touch(long downTime, int action, float span, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Both fingers sit on y 400, centred on x 400: a span of 300 puts them at x 250 and x
            // 550.
            coords[i].x = 400 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 400;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Metadata, buttons, device, edge flags, source and flags are all 0, with a precision of 1
        // on both axes.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void job13_previewPerformanceAndCameraCallbacksAreCalled() {
        float[] rates = new float[2];
        SyledexPerformanceCallback performance = (fps, dps) -> {
            rates[0] = fps;
            rates[1] = dps;
        };
        view.setPerformanceCallback(performance);
        view.setCameraCallback(app);
        view.config.setCloseSessionOnResultEnabled(false);
        startScanning();
        // onCameraReady has been counted before frames are fed.
        waitFor(() -> app.ready > 0);

        // Statistics are reported once a second by a timer, so frames keep coming until then.
        waitFor(() -> {
            // A blank frame is fed on each poll, so frames keep arriving until the once-a-second
            // report shows a decode rate.
            feed((String) null);
            return rates[1] > 0;
        });
        assertTrue(rates[0] > 0);
        assertTrue(app.previewFrames > 0);
        assertNull(app.failed);
    }

    @Test
    public void cameraThatFailsToOpenReachesTheCameraCallback() {
        // With no camera registered, opening fails and the failure reaches the camera callback.
        ShadowCamera.clearCameraInfo();
        view.setCameraCallback(app);
        // Granted beforehand, so no permission request comes before the attempt to open.
        grantCamera();
        view.startCamera();
        waitFor(() -> app.failed != null);
        assertEquals(0, app.ready);
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());
    }

    @Test
    public void job14_powerSavingLevelSetsCameraFpsAndFullResolutionCadence() {
        // A 1920×1080 size is added so that the FHD resolution can be chosen.
        shadowOf(back).addSupportedPreviewSize(1920, 1080);
        view.config.setSyledexResolution(SyledexResolution.FHD);
        view.config.setCloseSessionOnResultEnabled(false);
        view.config.setPowerSavingMode(3);
        startScanning();

        int[] range = new int[2];
        back.getPreviewFpsRange(range);
        // Preview rates are given in thousandths of a frame per second, so 15000 is 15 fps.
        assertEquals(15000, range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);

        // Level 3 decodes a full-resolution frame on every third attempt only.
        byte[] frame = frameWith(null, 1920, 1080);
        int[] fullResolution = new int[3];
        for (int i = 0; i < 3; i++) {
            // A second apart, so no frame is skipped for the decode time already spent in the last second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            feed(frame);
            // The decoder option is read after each frame; the expected values are 1, 1, then 0 on
            // the third.
            fullResolution[i] = Syledex.GetCustomOption(view.config.getDecoderConfig(), "disable_full_resolution_decode");
        }
        assertEquals("[1, 1, 0]", java.util.Arrays.toString(fullResolution));
    }

    @Test
    public void powerSavingPassesEveryFrameOnWhileScanningIsPaused() {
        view.config.setCloseSessionOnResultEnabled(false);
        view.config.setPowerSavingMode(1);
        startScanning();
        view.pauseScanning();
        // Each frame is handed to the preview-frames callback, none is skipped as if a decode were pending.
        feed((String) null);
        feed((String) null);
        // Both frames are counted, so neither was held back while paused.
        assertEquals(2, app.previewFrames);
    }

    @Test
    public void startScanningWithoutConfigIsRefused() {
        view.config = null;
        // With no config, startScanning throws NullPointerException rather than starting.
        assertThrows(NullPointerException.class, () -> view.startScanning(app));
    }
}
