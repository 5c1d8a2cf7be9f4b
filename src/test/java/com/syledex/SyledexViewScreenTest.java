/*
 * Drives SyledexView inside an Activity and checks what it puts on screen: buttons, the
 * region-of-interest overlay, location and AR overlays, frozen frames and captured images. The
 * camera helpers, feed, waitFor and the app that records delivered results all come from
 * SyledexViewTestSupport. Tests set view.config before startScanning, push frames with feed, and
 * wait for results or drawing because decoding runs off the test thread. Overlays are found by
 * class name under the preview group, rendered with drawn, and judged by counting pixels of a
 * colour, often per half of the view.
 */
package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexState;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Jobs 15-18: what SyledexView shows on screen, in an Activity on a legacy camera fed with drawn barcodes. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SyledexViewScreenTest extends SyledexViewTestSupport {

    /**
     * Margins passed to every configure*Button call; the tests check only visibility and icons,
     * never placement.
     */
    private static final float[] MARGINS = {8, 8};

    /** The icon bitmap an app hands to a configure*Button call. */
    private static Bitmap icon() {
        return TestImages.blank(24, 24);
    }

    private static Bitmap shown(ImageButton button) {
        // The buttons show their icon as a BitmapDrawable, so assertSame can tell which of the
        // supplied bitmaps is currently shown.
        return ((BitmapDrawable) button.getDrawable()).getBitmap();
    }

    /** The configured buttons are added to the view in the order they were configured. */
    private ImageButton button(int configured) {
        // Child 0 is the preview group that holds the overlays, so the configured buttons start at
        // child 1.
        return (ImageButton) view.getChildAt(1 + configured);
    }

    @Test
    public void job15_buttonsShowWhenScanningStartsAndCloseFlashAndZoomWork() {
        boolean[] closed = new boolean[1];
        Bitmap flashOn = icon(), flashOff = icon(), zoomOut = icon(), zoomIn = icon();
        // The buttons are configured before scanning and must stay invisible until startScanning
        // shows them.
        view.configureCloseButton(true, MARGINS, 24, null, null, 4, 8, false, null, () -> closed[0] = true);
        view.configureFlashButton(true, MARGINS, 24, null, null, 4, 8, true, flashOn, flashOff);
        view.configureZoomButton(true, MARGINS, 24, null, null, 4, 8, true, zoomOut, zoomIn, 2f, 1f);
        ImageButton close = button(0), flash = button(1), zoom = button(2);
        assertEquals(View.INVISIBLE, close.getVisibility());

        startScanning();
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // Before any click, the flash button shows flashOff and the zoom button shows zoomIn.
        assertSame(flashOff, shown(flash));
        assertSame(zoomIn, shown(zoom));

        // Each click toggles the torch on the back camera and swaps the icon; two clicks return to
        // the starting state.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getFlashMode());
        assertSame(flashOn, shown(flash));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getFlashMode());
        assertSame(flashOff, shown(flash));

        // The zoom button toggles the camera parameters between zoom 2 and 0 and swaps its icons
        // the same way.
        zoom.performClick();
        assertEquals(2, back.getZoom());
        assertSame(zoomOut, shown(zoom));
        zoom.performClick();
        assertEquals(0, back.getZoom());
        assertSame(zoomIn, shown(zoom));

        // The shadow is taken while the camera is still open, so its released flag can be read
        // after closing.
        ShadowCamera camera = camera();
        // Closing runs the callback, releases the camera, resets the state to CAMERA_NOT_READY and
        // hides the buttons again.
        close.performClick();
        assertTrue(closed[0]);
        assertTrue(camera.isReleased());
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());
        assertEquals(View.INVISIBLE, close.getVisibility());
    }

    @Test
    public void flashButtonStaysHiddenOnTheFrontCamera() {
        // Adds a front-facing camera with id 1 so the view can switch to it. The flash button is
        // the only one configured here, so it is button(0).
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        view.setCamera(SyledexCameraPosition.FRONT);
        view.configureFlashButton(true, MARGINS, 24, null, null, 4, 8, false, null, null);
        startScanning();
        // Runs posted main-thread work, so any delayed visibility change has happened before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, button(0).getVisibility());
    }

    /** The overlay of the given class that the view put over its preview, or null. */
    private View overlay(String className) {
        // Overlays are children of the preview group at child 0. Matching by simple class name
        // returns the first match, or null if none matches.
        ViewGroup preview = (ViewGroup) view.getChildAt(0);
        for (int i = 0; i < preview.getChildCount(); i++) {
            if (preview.getChildAt(i).getClass().getSimpleName().equals(className)) return preview.getChildAt(i);
        }
        return null;
    }

    private static Bitmap drawn(View overlay) {
        // Renders the overlay at its laid-out size. A zero width or height makes createBitmap
        // throw, which is why callers wait for layout first.
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels of the given colour (whatever their alpha). */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Only RGB is compared, so partly transparent pixels still count, but alpha must
                // be above 0. Color.TRANSPARENT is 0x00000000, whose RGB equals black's, and would
                // otherwise count as black.
                if (Color.alpha(c) > 0 && (c & 0xFFFFFF) == (color & 0xFFFFFF)) n++;
            }
        }
        return n;
    }

    @Test
    public void job16_regionOfInterestIsDrawnWithItsIndicatorAndInThePausedStyleAfterPause() {
        view.config.setRegionOfInterestVisible(true);
        // The left frame line is sampled at 20 % of the width, so these values act as percentages
        // here. The region covers x 20 to 80 and y 30 to 70, with the view's centre inside it.
        view.config.setRegionOfInterest(20, 30, 60, 40);
        view.config.setRoiLineColor(Color.BLUE);
        view.config.setRoiLineWidth(6);
        view.config.setRoiOverlayBackgroundColor(Color.GREEN);
        view.config.setScanningIndicatorColor(Color.MAGENTA);
        view.config.setScanningIndicatorWidth(6);
        // Turns on single_line_scan in the decoder config. Magenta is then expected at the centre
        // but not at 30 % of the width on the same row.
        Syledex.SetCustomOption(view.config.getDecoderConfig(), "single_line_scan", 1);
        // Keeps the session open after a result, so the pause and resume below act on a live
        // session.
        view.config.setCloseSessionOnResultEnabled(false);
        startScanning();
        // A frame with no code drives one update of the overlays before the region is drawn here.
        feed((String) null);

        View roi = overlay("RegionOverlayView");
        Bitmap scanning = drawn(roi);
        int w = roi.getWidth(), h = roi.getHeight();
        // (2, 2) lies outside the region and shows the green mask, and (20 % of the width, middle)
        // is on the blue frame line. The centre carries the magenta indicator, while 30 % of the
        // width lies inside the region where nothing is drawn.
        assertEquals(Color.GREEN, scanning.getPixel(2, 2));
        assertEquals(Color.BLUE, scanning.getPixel(Math.round(w * 0.2f), h / 2));
        assertEquals(Color.MAGENTA, scanning.getPixel(w / 2, h / 2));
        assertEquals(Color.TRANSPARENT, scanning.getPixel(w * 3 / 10, h / 2));

        // Paused, the region keeps its frame and mask but loses the scanning indicator.
        view.pauseScanning();
        feed((String) null);
        Bitmap paused = drawn(roi);
        assertEquals(Color.BLUE, paused.getPixel(Math.round(w * 0.2f), h / 2));
        assertEquals(Color.TRANSPARENT, paused.getPixel(w / 2, h / 2));

        // Resuming scanning brings the indicator back at the centre.
        startScanning();
        feed((String) null);
        assertEquals(Color.MAGENTA, drawn(roi).getPixel(w / 2, h / 2));
    }

    @Test
    public void job16_noIndicatorPulseKeepsRunningAfterPauseWhenItsAnimationChangedWhileScanning() {
        view.config.setRegionOfInterestVisible(true);
        // The indicator animation is changed from 1 to 2 while scanning. Neither animation may
        // keep pulsing once scanning is paused.
        view.config.setScanningIndicatorAnimation(1);
        view.config.setCloseSessionOnResultEnabled(false);
        startScanning();
        feed((String) null);
        view.config.setScanningIndicatorAnimation(2);
        feed((String) null);

        view.pauseScanning();
        feed((String) null);
        View roi = overlay("RegionOverlayView");
        // With invalidations cleared, a full second of looper time with no new invalidation shows
        // that no animation is still driving the region overlay.
        shadowOf(roi).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(roi).wasInvalidated());
    }

    @Test
    public void job16_locationsOfFoundBarcodesAreDrawnOverThePreview() {
        view.config.setLocationLineColor(Color.BLUE);
        view.config.setLocationLineWidth(8);
        startScanning();
        feed("LOCATED");
        // Results reach the app asynchronously, so the test waits for one batch to arrive before
        // drawing the overlay.
        waitFor(() -> app.results.size() == 1);

        // An 8 pixel blue outline around a code covers well over 200 pixels.
        assertTrue(count(drawn(overlay("LocationsView")), Color.BLUE) > 200);
    }

    @Test
    public void aScanThatClosesOnItsResultDrawsItsLocationEvenWithDuplicateLocationsHidden() {
        // Even with duplicate locations hidden, the closing scan's own result must still be
        // outlined.
        view.config.setShowDuplicatesLocations(false);
        view.config.setLocationLineColor(Color.BLUE);
        startScanning();
        feed("LOCATED");
        waitFor(() -> app.results.size() == 1);
        assertTrue(count(drawn(overlay("LocationsView")), Color.BLUE) > 200);
    }

    @Test
    public void job16_noActiveDecodersTextShowsUntilADecoderIsOn() {
        // With no decoders enabled, the view shows a text over the preview. Enabling QR and
        // feeding another frame removes it.
        view.config.getDecoderConfig().SetEnabledDecoders(new Syledex.DecoderType[0]);
        startScanning();
        feed((String) null);
        TextView text = (TextView) overlay("TextView");
        assertEquals(activity.getString(R.string.bkd_no_active_decoders), text.getText().toString());

        view.config.getDecoderConfig().SetEnabledDecoders(new Syledex.DecoderType[]{Syledex.DecoderType.QR});
        feed((String) null);
        assertNull(overlay("TextView"));
    }

    /** A finger taps the view at (x, y), and no second tap follows within the double-tap time. */
    private void tap(float x, float y) {
        // Both events share the down time t. The looper then runs past the double-tap timeout, so
        // the gesture is taken as a single tap rather than the first half of a double tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
    }

    /** The code of frameWith sits in the middle of the frame, so on screen it is under the view's centre. */
    private void tapTheCode() {
        tap(view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Two codes side by side (the stand-in masks every second character, so their texts must differ elsewhere). */
    private static byte[] twoCodes() {
        // Draws B-2 at x 20 and C-3 at x 420, both 200 square at y 140; their decoded texts are
        // expected as B*2 and C*3.
        Bitmap bitmap = TestImages.blank(W, H);
        TestImages.draw(bitmap, BarcodeFormat.QR_CODE, "B-2", 20, 140, 200, 200);
        TestImages.draw(bitmap, BarcodeFormat.QR_CODE, "C-3", 420, 140, 200, 200);
        return TestImages.nv21(bitmap);
    }

    /** The texts of the last results the app received, sorted. */
    private String lastTexts() {
        TreeSet<String> texts = new TreeSet<>();
        // Reads only the newest batch. An empty batch yields the empty string, which tests use to
        // detect a deselection.
        for (Syledex.Result result : app.results.get(app.results.size() - 1)) texts.add(result.textualData);
        return String.join(",", texts);
    }

    private boolean overlayLoopRunning() {
        try {
            // The flag is private, so it is read by reflection. A renamed field fails the test
            // with AssertionError instead of letting it pass.
            Field running = SyledexView.class.getDeclaredField("isOverlayLoopRunning");
            running.setAccessible(true);
            return running.getBoolean(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Continuous AR scanning; selected barcodes are outlined in blue with a header, the others in red. */
    private void startAr(SyledexARMode mode) {
        // Blue marks selected outlines and red marks unselected ones, so pixel counts reveal
        // selection state. Closing on a result is turned off so the session stays open across
        // frames.
        view.config.arConfig.arMode = mode;
        view.config.arConfig.selectedLocationColor = Color.BLUE;
        view.config.arConfig.nonSelectedLocationLineColor = Color.RED;
        view.config.setCloseSessionOnResultEnabled(false);
        startScanning();
    }

    private Bitmap arOverlay() {
        return drawn(overlay("LocationAROverlay"));
    }

    @Test
    public void job17_foundBarcodesAreTrackedAndDrawnWithHeadersAndATapDeselectsAndSelects() {
        startAr(SyledexARMode.InteractiveEnabled);
        feed("A-1");
        waitFor(() -> app.results.size() == 1);
        // In interactive mode a newly found code is selected and delivered at once, and tracking
        // it starts the overlay loop.
        assertEquals("A*1", lastTexts());
        assertTrue(overlayLoopRunning());
        // Blue pixel count of the selected outline plus its header, compared below with the
        // deselected outline.
        int selected = count(arOverlay(), Color.BLUE);

        // Tapping the code deselects it, which delivers a new, empty batch.
        tapTheCode();
        waitFor(() -> app.results.size() == 2);
        assertEquals("", lastTexts());
        // A further frame is needed before the overlay redraws the code as unselected, in red.
        feed("A-1");
        waitFor(() -> count(arOverlay(), Color.RED) > 0);
        Bitmap deselected = arOverlay();
        assertEquals(0, count(deselected, Color.BLUE));
        // Only a selected code has a header, so its colour covers far more than an outline alone.
        assertTrue(selected > 2 * count(deselected, Color.RED));

        // A second tap selects the code again and delivers A*1 once more.
        tapTheCode();
        waitFor(() -> app.results.size() == 3);
        assertEquals("A*1", lastTexts());

        // Stopping the scan must also stop the overlay loop.
        view.stopScanning();
        assertFalse(overlayLoopRunning());
    }

    @Test
    public void job17_selectVisibleBarcodesSelectsEveryVisibleCodeInInteractiveDisabledMode() {
        // With resultLimit 2 and two codes visible, selecting them all fills the limit.
        view.config.arConfig.resultLimit = 2;
        startAr(SyledexARMode.InteractiveDisabled);
        feed(twoCodes());
        // InteractiveDisabled tracks codes in red without selecting or delivering them.
        waitFor(() -> count(arOverlay(), Color.RED) > 0);
        assertEquals(0, count(arOverlay(), Color.BLUE));
        assertTrue(app.results.isEmpty());

        // selectVisibleBarcodes selects every tracked code at once and delivers them together in
        // one batch.
        view.selectVisibleBarcodes();
        waitFor(() -> app.results.size() == 1);
        assertEquals("B*2,C*3", lastTexts());
        // The selection reached the result limit, so the session ends.
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());
    }

    @Test
    public void selectVisibleBarcodesSelectsNoMoreThanTheResultLimit() {
        // With resultLimit 1 and two visible codes, only one of them may be delivered.
        view.config.arConfig.resultLimit = 1;
        startAr(SyledexARMode.InteractiveDisabled);
        feed(twoCodes());
        waitFor(() -> count(arOverlay(), Color.RED) > 0);

        view.selectVisibleBarcodes();
        waitFor(() -> app.results.size() == 1);
        assertEquals(1, app.results.get(0).length);
    }

    @Test
    public void job17_aCodeThatLeavesTheViewIsNoLongerDrawnAfterTheDisappearanceDelay() {
        startAr(SyledexARMode.InteractiveDisabled);
        feed(twoCodes());
        // In portrait the frame is turned: its left code (B-2) is drawn in the upper half, C-3 in the lower.
        waitFor(() -> count(upper(arOverlay()), Color.RED) > 0 && count(lower(arOverlay()), Color.RED) > 0);

        Bitmap onlyC3 = TestImages.blank(W, H);
        TestImages.draw(onlyC3, BarcodeFormat.QR_CODE, "C-3", 420, 140, 200, 200);
        // Frames showing only C-3 are fed for twice the disappearance delay. That is long enough
        // for B-2 to expire, while C-3 is refreshed by every frame.
        long end = System.currentTimeMillis() + 2 * view.config.arConfig.resultDisappearanceDelayMs;
        while (System.currentTimeMillis() < end) feed(TestImages.nv21(onlyC3));
        assertEquals(0, count(upper(arOverlay()), Color.RED));
        assertTrue(count(lower(arOverlay()), Color.RED) > 0);
    }

    /** A QR code entry drawn unselected (red) at current, on its way to target; each a square in frame pixels. */
    private static BarcodeCacheEntry moving(float currentX, float targetX) {
        BarcodeCacheEntry entry = new BarcodeCacheEntry();
        entry.textualData = "A*1";
        entry.barcodeType = "QR";
        entry.currentLocation = square(currentX);
        entry.targetLocation = square(targetX);
        return entry;
    }

    private static Syledex.BKLocation square(float x) {
        Syledex.BKLocation location = new Syledex.BKLocation();
        // Corners run clockwise on screen from the top-left, forming a 100 pixel square from (x,
        // 100) to (x + 100, 200).
        location.points = new Syledex.BKPoint[]{new Syledex.BKPoint(x, 100), new Syledex.BKPoint(x + 100, 100),
                new Syledex.BKPoint(x + 100, 200), new Syledex.BKPoint(x, 200)};
        return location;
    }

    @Test
    public void job17_anArOutlineMovesFromItsCurrentLocationToItsTarget() throws InterruptedException {
        // The overlay manager is built directly on the preview group with no scanning, so only
        // drawResultsLocationsAR moves the outline.
        BKDOverlayManager overlays = new BKDOverlayManager((ViewGroup) view.getChildAt(0));
        overlays.addLocationCacheOverlay();
        // The AR overlay must be laid out before its size can be passed in or the overlay drawn.
        waitFor(() -> overlay("LocationAROverlay").getHeight() > 0);
        View ar = overlay("LocationAROverlay");
        // In portrait the frame is turned: a code at the frame's left is drawn in the view's upper half.
        BarcodeCacheEntry entry = moving(50, 450);
        // The result carries the entry's text and current location.
        Syledex.Result result = new Syledex.Result();
        result.textualData = entry.textualData;
        result.location = entry.currentLocation;
        for (int frame = 0; frame < 3; frame++) {
            // Each call gets a fresh modifiable list, since List.of alone is unmodifiable. With
            // SMOOTH refresh the outline moves from its current location toward the target.
            overlays.drawResultsLocationsAR(W, H, ar.getWidth(), ar.getHeight(), new ArrayList<>(List.of(entry)),
                    new Syledex.Result[]{result}, Color.RED, 6, null, 5000, Color.BLUE, Color.WHITE, Color.WHITE,
                    SyledexARHeaderShowMode.ONSELECTED, 6, 20, 10, 20, 2, 2, SyledexARLocationType.TIGHT, 0.3f,
                    SyledexAROverlayRefresh.SMOOTH, "[barcode_text]");
            // Each frame advances both the looper's clock and real time by 300 ms, giving the
            // movement time to reach its target.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(300);
        }
        // At the end no red remains in the upper half, where the outline started, and the lower
        // half holds it.
        assertEquals(0, count(upper(drawn(ar)), Color.RED));
        assertTrue(count(lower(drawn(ar)), Color.RED) > 0);
    }

    private static Bitmap upper(Bitmap b) {
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight() / 2);
    }

    private static Bitmap lower(Bitmap b) {
        // Bottom half starting at row height / 2; for an odd height the last row falls in neither
        // half.
        return Bitmap.createBitmap(b, 0, b.getHeight() / 2, b.getWidth(), b.getHeight() / 2);
    }

    @Test
    public void job17_removeResultFromListDropsAResultFromTheList() {
        startAr(SyledexARMode.InteractiveEnabled);
        feed(twoCodes());
        waitFor(() -> app.results.size() == 1);
        assertEquals("B*2,C*3", lastTexts());
        // With no new frames the overlay loop stops, so no tick sees B again before the next frame.
        waitFor(() -> !overlayLoopRunning());

        // Removes B*2 from the session's list. The next batch, triggered by finding A-1, holds
        // only A*1 and the remaining C*3.
        view.removeResultFromList("B*2");
        feed("A-1");
        waitFor(() -> app.results.size() == 2);
        assertEquals("A*1,C*3", lastTexts());
    }

    @Test
    public void job17_resultsAtSessionEndOnlyComeTogetherWhenScanningStops() {
        // With emitResultsAtSessionEndOnly set, found codes build up without delivery and arrive
        // together on stopScanning.
        view.config.arConfig.emitResultsAtSessionEndOnly = true;
        startAr(SyledexARMode.InteractiveEnabled);
        feed("A-1");
        feed(twoCodes());
        feed(twoCodes()); // by now the codes of the frame before have reached the session's list
        assertTrue(app.results.isEmpty());

        view.stopScanning();
        waitFor(() -> !app.results.isEmpty());
        // The single batch holds every code seen across the frames, sorted as A*1, B*2, C*3.
        assertEquals("A*1,B*2,C*3", lastTexts());
    }

    @Test
    public void job17_nonInteractiveDeliversFoundCodesUpToTheResultLimitThenEndsTheSession() {
        // NonInteractive delivers codes as they are found. The batch that reaches resultLimit 2 is
        // A*1 plus one new code, after which the session ends.
        view.config.arConfig.resultLimit = 2;
        startAr(SyledexARMode.NonInteractive);
        feed("A-1");
        waitFor(() -> app.results.size() == 1);
        assertEquals("A*1", lastTexts());

        feed(twoCodes());
        waitFor(() -> app.results.size() == 2);
        assertEquals(2, app.results.get(1).length);
        assertEquals("A*1", app.results.get(1)[0].textualData);
        waitFor(() -> view.getSyledexState() == SyledexState.CAMERA_NOT_READY);
    }

    /** The frozen frame: the image view the view shows over its preview. */
    private ImageView frozenFrame() {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            // ImageButton is a subclass of ImageView, so buttons are skipped when looking for the
            // frozen frame.
            if (child instanceof ImageView && !(child instanceof ImageButton)) return (ImageView) child;
        }
        return null;
    }

    /** Two quick taps at (x, y). */
    private void doubleTap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The second press comes 130 ms after the first, inside the double-tap timeout, so the
        // four events form a double tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 130, t + 130, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 130, t + 160, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void job18_freezeShowsTheLastFrameWithItsOverlayAndUnfreezeResumes() {
        startAr(SyledexARMode.InteractiveEnabled);
        ShadowCamera camera = camera();
        feed("A-1");
        waitFor(() -> app.results.size() == 1);

        // Freezing releases the camera and shows the last frame, including the code's black
        // modules and its blue selected outline.
        view.freezeScanning();
        assertTrue(camera.isReleased());
        ImageView frozen = frozenFrame();
        Bitmap shown = ((BitmapDrawable) frozen.getDrawable()).getBitmap();
        assertTrue(count(shown, Color.BLACK) > 0);
        assertTrue(count(shown, Color.BLUE) > 0);

        // After unfreezing, decoding restarts, and the next frame removes the frozen image from
        // the view.
        view.unfreezeScanning();
        waitFor(() -> view.getSyledexState() == SyledexState.DECODING_ACTIVE);
        feed((String) null);
        waitFor(() -> frozen.getParent() == null);
    }

    @Test
    public void job18_doubleTapAwayFromTheCodesFreezesAndDoubleTapAgainResumes() {
        startAr(SyledexARMode.InteractiveEnabled);
        ShadowCamera camera = camera();
        feed("A-1");
        waitFor(() -> app.results.size() == 1);

        // (10, 10) is far from the code at the view's centre, so the double tap freezes the view
        // instead of selecting a code.
        doubleTap(10, 10);
        assertTrue(camera.isReleased());
        ImageView frozen = frozenFrame();
        assertEquals(view, frozen.getParent());

        // Waits for the frozen image to be laid out before the second double tap, which unfreezes
        // the view.
        waitFor(() -> frozen.getWidth() > 0);
        doubleTap(10, 10);
        waitFor(() -> view.getSyledexState() == SyledexState.DECODING_ACTIVE);
        feed((String) null);
        waitFor(() -> frozen.getParent() == null);
    }

    @Test
    public void freezingAFrozenViewAgainLeavesNoFrameBehindWhenScanningResumes() {
        startAr(SyledexARMode.InteractiveEnabled);
        feed("A-1");
        waitFor(() -> app.results.size() == 1);
        // Freezes once by double tap and again by direct call. A single unfreeze must still leave
        // no frozen image behind.
        doubleTap(10, 10);
        view.freezeScanning();

        view.unfreezeScanning();
        waitFor(() -> view.getSyledexState() == SyledexState.DECODING_ACTIVE);
        feed((String) null);
        waitFor(() -> frozenFrame() == null);
    }

    @Test
    public void doubleTapDoesNotFreezeWhenDoubleTapToFreezeIsOff() {
        // With doubleTapToFreezeEnabled off, the same gesture keeps the camera previewing and adds
        // no frozen image.
        view.config.arConfig.doubleTapToFreezeEnabled = false;
        startAr(SyledexARMode.InteractiveEnabled);
        feed("A-1");
        waitFor(() -> app.results.size() == 1);
        doubleTap(10, 10);
        assertTrue(camera().isPreviewing());
        assertNull(frozenFrame());
    }

    @Test
    public void job18_captureImageDeliversTheStoredFrameCroppedToTheView() {
        startAr(SyledexARMode.InteractiveDisabled);
        feed("A-1");
        // captureImage delivers an empty result batch along with the stored frame in app.frame.
        // The frame is cropped to the view's aspect ratio, within 0.01.
        view.captureImage();
        waitFor(() -> app.results.size() == 1);
        assertEquals(0, app.results.get(0).length);
        assertEquals((float) view.getWidth() / view.getHeight(), (float) app.frame.getWidth() / app.frame.getHeight(), 0.01f);
        assertTrue(count(app.frame, Color.BLACK) > 0);
    }

    @Test
    public void captureImageInLandscapeKeepsTheFrameUpright() {
        // Switches the configuration and the display to landscape with a 90 degree rotation, then
        // requests a new layout before scanning.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        view.getRootView().requestLayout();
        startAr(SyledexARMode.InteractiveDisabled);
        // The sensor is turned 90 degrees, so in landscape the frame's top is the picture's top.
        Bitmap frame = TestImages.blank(W, H);
        Paint black = new Paint();
        // Paints the top quarter of the frame black, so the captured image must be black at its
        // top centre, two rows down.
        new Canvas(frame).drawRect(0, 0, W, H / 4f, black);
        feed(TestImages.nv21(frame));

        view.captureImage();
        waitFor(() -> app.results.size() == 1);
        assertEquals((float) view.getWidth() / view.getHeight(), (float) app.frame.getWidth() / app.frame.getHeight(), 0.01f);
        assertEquals(Color.BLACK, app.frame.getPixel(app.frame.getWidth() / 2, 2));
    }
}
