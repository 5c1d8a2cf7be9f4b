package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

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
}
