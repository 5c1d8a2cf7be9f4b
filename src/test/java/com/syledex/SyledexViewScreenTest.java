package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** Jobs 15-18: what SyledexView shows on screen, in an Activity on a legacy camera fed with drawn barcodes. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SyledexViewScreenTest extends SyledexViewTestSupport {

    private static final float[] MARGINS = {8, 8};

    /** The icon bitmap an app hands to a configure*Button call. */
    private static Bitmap icon() {
        return TestImages.blank(24, 24);
    }

    private static Bitmap shown(ImageButton button) {
        return ((BitmapDrawable) button.getDrawable()).getBitmap();
    }

    /** The configured buttons are added to the view in the order they were configured. */
    private ImageButton button(int configured) {
        return (ImageButton) view.getChildAt(1 + configured);
    }

    @Test
    public void job15_buttonsShowWhenScanningStartsAndCloseFlashAndZoomWork() {
        boolean[] closed = new boolean[1];
        Bitmap flashOn = icon(), flashOff = icon(), zoomOut = icon(), zoomIn = icon();
        view.configureCloseButton(true, MARGINS, 24, null, null, 4, 8, false, null, () -> closed[0] = true);
        view.configureFlashButton(true, MARGINS, 24, null, null, 4, 8, true, flashOn, flashOff);
        view.configureZoomButton(true, MARGINS, 24, null, null, 4, 8, true, zoomOut, zoomIn, 2f, 1f);
        ImageButton close = button(0), flash = button(1), zoom = button(2);
        assertEquals(View.INVISIBLE, close.getVisibility());

        startScanning();
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertSame(flashOff, shown(flash));
        assertSame(zoomIn, shown(zoom));

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getFlashMode());
        assertSame(flashOn, shown(flash));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getFlashMode());
        assertSame(flashOff, shown(flash));

        zoom.performClick();
        assertEquals(2, back.getZoom());
        assertSame(zoomOut, shown(zoom));
        zoom.performClick();
        assertEquals(0, back.getZoom());
        assertSame(zoomIn, shown(zoom));

        ShadowCamera camera = camera();
        close.performClick();
        assertTrue(closed[0]);
        assertTrue(camera.isReleased());
        assertEquals(SyledexState.CAMERA_NOT_READY, view.getSyledexState());
        assertEquals(View.INVISIBLE, close.getVisibility());
    }

    @Test
    public void flashButtonStaysHiddenOnTheFrontCamera() {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        view.setCamera(SyledexCameraPosition.FRONT);
        view.configureFlashButton(true, MARGINS, 24, null, null, 4, 8, false, null, null);
        startScanning();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, button(0).getVisibility());
    }

    /** The overlay of the given class that the view put over its preview, or null. */
    private View overlay(String className) {
        ViewGroup preview = (ViewGroup) view.getChildAt(0);
        for (int i = 0; i < preview.getChildCount(); i++) {
            if (preview.getChildAt(i).getClass().getSimpleName().equals(className)) return preview.getChildAt(i);
        }
        return null;
    }

    private static Bitmap drawn(View overlay) {
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void job16_regionOfInterestIsDrawnWithItsIndicatorAndInThePausedStyleAfterPause() {
        view.config.setRegionOfInterestVisible(true);
        view.config.setRegionOfInterest(20, 30, 60, 40);
        view.config.setRoiLineColor(Color.BLUE);
        view.config.setRoiLineWidth(6);
        view.config.setRoiOverlayBackgroundColor(Color.GREEN);
        view.config.setScanningIndicatorColor(Color.MAGENTA);
        view.config.setScanningIndicatorWidth(6);
        Syledex.SetCustomOption(view.config.getDecoderConfig(), "single_line_scan", 1);
        view.config.setCloseSessionOnResultEnabled(false);
        startScanning();
        feed((String) null);

        View roi = overlay("RegionOverlayView");
        Bitmap scanning = drawn(roi);
        int w = roi.getWidth(), h = roi.getHeight();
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

        startScanning();
        feed((String) null);
        assertEquals(Color.MAGENTA, drawn(roi).getPixel(w / 2, h / 2));
    }

    @Test
    public void job16_locationsOfFoundBarcodesAreDrawnOverThePreview() {
        view.config.setLocationLineColor(Color.BLUE);
        view.config.setLocationLineWidth(8);
        startScanning();
        feed("LOCATED");
        waitFor(() -> app.results.size() == 1);

        Bitmap locations = drawn(overlay("LocationsView"));
        int blue = 0;
        for (int y = 0; y < locations.getHeight(); y++) {
            for (int x = 0; x < locations.getWidth(); x++) {
                if (locations.getPixel(x, y) == Color.BLUE) blue++;
            }
        }
        assertTrue(blue > 200);
    }

    @Test
    public void job16_noActiveDecodersTextShowsUntilADecoderIsOn() {
        view.config.getDecoderConfig().SetEnabledDecoders(new Syledex.DecoderType[0]);
        startScanning();
        feed((String) null);
        TextView text = (TextView) overlay("TextView");
        assertEquals(activity.getString(R.string.bkd_no_active_decoders), text.getText().toString());

        view.config.getDecoderConfig().SetEnabledDecoders(new Syledex.DecoderType[]{Syledex.DecoderType.QR});
        feed((String) null);
        assertNull(overlay("TextView"));
    }
}
