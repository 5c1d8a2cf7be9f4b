/*
 * Exercises the static Syledex entry points under Robolectric. Licence initialisation yields a
 * Config, and DecodeImage and DecodeImageAsync read a BKImage converted from a drawn Bitmap. The
 * Config's per-decoder SpecificConfig objects, its region of interest and its options then steer
 * what is found. Most tests build a fresh Config through newConfig, decode the two-code image from
 * twoCodes and pick results by type with find, so they never depend on the order results come back
 * in. The last tests cover the helpers that warp, outline and crop images around result locations.
 */
package com.syledex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;


import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SyledexTest {

    /**
     * Every test that only needs a working Config gets it here and ignores the licence answer. The
     * licence test shows that the config is returned with all decoders even when the key is
     * refused.
     */
    private static Syledex.Config newConfig() {
        Syledex.Config config = Syledex.InitializeWithLicenseKey(
                RuntimeEnvironment.getApplication(), "TEST-KEY", result -> { });
        return config;
    }

    /** A QR code on the left half, a Code 128 on the right half. */
    private static Bitmap twoCodes() {
        // The two codes never overlap: the QR spans x 20 to 220 and the Code 128 spans x 340 to
        // 620 of the 640 pixel width. Location and region tests can therefore tell them apart by x
        // alone.
        Bitmap bitmap = TestImages.blank(640, 240);
        TestImages.draw(bitmap, BarcodeFormat.QR_CODE, "HELLO-QR", 20, 20, 200, 200);
        return TestImages.draw(bitmap, BarcodeFormat.CODE_128, "CODE128TEXT", 340, 60, 280, 120);
    }

    /**
     * Returns the first result of the given type, or null if there is none; tests use that null to
     * assert that a type was not decoded.
     */
    private static Syledex.Result find(Syledex.Result[] results, Syledex.BarcodeType type) {
        for (Syledex.Result result : results) if (result.barcodeType == type) return result;
        return null;
    }

    @Test
    public void licenceInitialisationGivesFullConfigAndReportsTheRefusal() throws Exception {
        // The listener may answer on another thread, so a latch signals the answer and an
        // AtomicReference carries it back for the assertions.
        CountDownLatch answered = new CountDownLatch(1);
        AtomicReference<Syledex.LicenseCheckResult> answer = new AtomicReference<>();
        Syledex.LicenseCheckListener listener = result -> {
            answer.set(result);
            answered.countDown();
        };
        Syledex.Config config = Syledex.InitializeWithLicenseKey(
                RuntimeEnvironment.getApplication(), "TEST-KEY", listener);

        // Even before the licence answer arrives, the config lists every decoder type, each with
        // its own SpecificConfig whose licensed flag is false.
        assertArrayEquals(Syledex.DecoderType.values(), config.GetAvailableDecoders());
        for (Syledex.DecoderType type : Syledex.DecoderType.values()) {
            Syledex.SpecificConfig specific = config.GetConfigForDecoder(type);
            assertNotNull(type.name(), specific);
            assertFalse(specific.licensed);
        }
        // The test key is expected to be refused with a nonzero code and a non-empty message,
        // which GetLicensingErrorMessage must then report.
        assertTrue(answered.await(20, TimeUnit.SECONDS));
        assertNotEquals(0, answer.get().code);
        assertFalse(answer.get().message.isEmpty());
        assertEquals(answer.get().message, Syledex.GetLicensingErrorMessage());
    }

    @Test
    public void initialisationRefusesMissingKeyAndWrongContext() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A null key, a null context and any context other than the Application all throw
        // IllegalStateException; only the last message is checked.
        assertThrows(IllegalStateException.class, () -> Syledex.InitializeWithLicenseKey(app, null, r -> { }));
        assertThrows(IllegalStateException.class, () -> Syledex.InitializeWithLicenseKey(null, "KEY", r -> { }));
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> Syledex.InitializeWithLicenseKey(activity, "KEY", r -> { }));
        assertEquals("Context must be application context", e.getMessage());
    }

    @Test
    public void decodeImageFindsEachCodeMaskedWithItsLocation() {
        Syledex.Config config = newConfig();
        Syledex.Result[] results = Syledex.DecodeImage(config, Syledex.BitmapToBKImage(twoCodes()));

        assertEquals(2, results.length);
        Syledex.Result qr = find(results, Syledex.BarcodeType.QR);
        Syledex.Result code128 = find(results, Syledex.BarcodeType.Code128);
        // Decoded text comes back with every second character replaced by '*'. HELLO-QR keeps H,
        // L, O and Q at indexes 0, 2, 4 and 6, giving H*L*O*Q*, and CODE128TEXT gives C*D*1*8*E*T.
        assertEquals("H*L*O*Q*", qr.textualData);
        assertEquals(config.QR.typeName, qr.barcodeTypeName);
        assertEquals("C*D*1*8*E*T", code128.textualData);
        // A location has four corner points. Each corner must fall within the drawn box of its own
        // code, so the two results cannot have been swapped.
        assertEquals(4, code128.location.points.length);
        for (Syledex.BKPoint point : code128.location.points) {
            assertTrue(point.x >= 340 && point.x <= 620);
        }
        for (Syledex.BKPoint point : qr.location.points) {
            assertTrue(point.x >= 20 && point.x <= 220 && point.y >= 20 && point.y <= 220);
        }

        // A blank image gives an empty array rather than null.
        assertEquals(0, Syledex.DecodeImage(config, Syledex.BitmapToBKImage(TestImages.blank(200, 200))).length);

        // SpecificConfig fields are read at decode time. Clearing QR.enabled on the same config
        // drops the QR from the next decode, while the Code 128 is still found.
        config.QR.enabled = false;
        results = Syledex.DecodeImage(config, Syledex.BitmapToBKImage(twoCodes()));
        assertEquals(1, results.length);
        assertNull(find(results, Syledex.BarcodeType.QR));
    }

    @Test
    public void decodeImageAsyncDeliversTheResultsToItsListener() throws Exception {
        Syledex.BKImage image = Syledex.BitmapToBKImage(twoCodes());
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Syledex.Result[]> delivered = new AtomicReference<>();
        AtomicReference<Syledex.BKImage> deliveredImage = new AtomicReference<>();
        Syledex.DecodeImageAsync(newConfig(), image, (results, decoded) -> {
            delivered.set(results);
            deliveredImage.set(decoded);
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(2, delivered.get().length);
        assertEquals(image, deliveredImage.get());
    }

    @Test
    public void enabledDecodersFollowSetEnabledDecoders() {
        Syledex.Config config = newConfig();
        // The enabled list comes back with QR before Ean8, not in the order passed in. Decoders
        // that are not named, such as Code128, are switched off.
        config.SetEnabledDecoders(new Syledex.DecoderType[]{Syledex.DecoderType.Ean8, Syledex.DecoderType.QR});
        assertArrayEquals(new Syledex.DecoderType[]{Syledex.DecoderType.QR, Syledex.DecoderType.Ean8},
                config.GetEnabledDecoders());
        assertTrue(config.GetConfigForDecoder(Syledex.DecoderType.Ean8).enabled);
        assertFalse(config.Code128.enabled);

        // An empty array switches every decoder off.
        config.SetEnabledDecoders(new Syledex.DecoderType[0]);
        assertEquals(0, config.GetEnabledDecoders().length);
    }

    @Test
    public void setLengthRangeRejectsNegativeAndReversedBounds() {
        Syledex.SpecificConfig code39 = newConfig().Code39;
        // setLengthRange returns 0 on success and -1 for a negative bound or for a minimum above
        // the maximum. Rejected calls leave the earlier 3 to 8 range in place.
        assertEquals(0, code39.setLengthRange(3, 8));
        assertEquals(-1, code39.setLengthRange(-1, 5));
        assertEquals(-1, code39.setLengthRange(5, 3));
        assertEquals(3, code39.minimumLength);
        assertEquals(8, code39.maximumLength);
        // A maximum of 0 is accepted even though it is below the minimum of 5, so zero is handled
        // apart from the reversed-bounds check.
        assertEquals(0, code39.setLengthRange(5, 0));
    }

    @Test
    public void barcodeOutsideTheRegionOfInterestIsNotFound() {
        Syledex.Config config = newConfig();
        // The region starts halfway across the image. Only the Code 128 on the right half (x 340
        // to 620) is expected, because the QR ends at x 220, outside the region.
        config.SetRegionOfInterest(50, 0, 50, 100);
        Syledex.Result[] results = Syledex.DecodeImage(config, Syledex.BitmapToBKImage(twoCodes()));
        assertEquals(1, results.length);
        assertEquals(Syledex.BarcodeType.Code128, results[0].barcodeType);
        assertTrue(results[0].location.points[0].x >= 340);
    }

    @Test
    public void optionsAndVersion() {
        Syledex.Config config = newConfig();
        // Custom options live on the Config object, so a fresh config still reads 0 for the same
        // option.
        Syledex.SetCustomOption(config, "single_line_scan", 1);
        assertEquals(1, Syledex.GetCustomOption(config, "single_line_scan"));
        assertEquals(0, Syledex.GetCustomOption(newConfig(), "single_line_scan"));

        // Global options are not tied to a config; the value set here is read back through the
        // static getter.
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingDuration, 700);
        assertEquals(700, Syledex.GetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingDuration));

        assertEquals(SdkVersion.VERSION, Syledex.GetVersion());
    }

    @Test
    public void cloneCopiesDecoderFlagsDeeply() {
        Syledex.Config config = newConfig();
        // clone must copy each SpecificConfig rather than share it, or setting copy.QR would also
        // change config.QR. GetEnabledDecoders on each object then reflects only that object's own
        // flags.
        Syledex.Config copy = config.clone();
        copy.OCRText.enabled = true;
        copy.QR.enabled = false;
        assertFalse(config.OCRText.enabled);
        assertTrue(config.QR.enabled);
        assertFalse(Arrays.asList(copy.GetEnabledDecoders()).contains(Syledex.DecoderType.QR));
        assertTrue(Arrays.asList(config.GetEnabledDecoders()).contains(Syledex.DecoderType.QR));
    }

    @Test
    public void warpTurnsTheQuadrilateralIntoAnUprightRectangle() {
        Bitmap source = TestImages.blank(200, 100);
        // Fills x 50 to 149 and y 20 to 59 with blue, which is exactly the quadrilateral given by
        // corners below.
        for (int x = 50; x < 150; x++) for (int y = 20; y < 60; y++) source.setPixel(x, y, android.graphics.Color.BLUE);
        Syledex.BKPoint[] corners = {new Syledex.BKPoint(50, 20), new Syledex.BKPoint(150, 20),
                new Syledex.BKPoint(150, 60), new Syledex.BKPoint(50, 60)};

        // With the remaining arguments zero and false, the output takes the quadrilateral's size:
        // 150 − 50 = 100 wide and 60 − 20 = 40 high. Every output pixel comes from the blue area,
        // so (50, 20) is blue.
        Bitmap warped = Syledex.BKImageUtils.warpBitmapFromLocationPoints(source, corners, 0, 0, 0f, 0, 0f, false);
        assertEquals(100, warped.getWidth());
        assertEquals(40, warped.getHeight());
        assertEquals(android.graphics.Color.BLUE, warped.getPixel(50, 20));

        // Setting these arguments changes the expected output size from 100 by 40 to 63 by 100.
        Bitmap turned = Syledex.BKImageUtils.warpBitmapFromLocationPoints(source, corners, 0, 0, 1.58f, 1, 0f, true);
        assertEquals(63, turned.getWidth());
        assertEquals(100, turned.getHeight());
        // An array of fewer than four corners is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Syledex.BKImageUtils.warpBitmapFromLocationPoints(
                source, new Syledex.BKPoint[2], 0, 0, 0f, 0, 0f, false));
    }

    @Test
    public void resultImagesOutlineTheResultsThatHaveALocationAndBlurFactorZeroBlursNothing() {
        // The first result has no location and must be skipped without failing. Only the second
        // result, a square from (20, 20) to (60, 60), gets outlined.
        Syledex.Result[] results = {new Syledex.Result(), new Syledex.Result()};
        results[1].location = new Syledex.BKLocation();
        results[1].location.points = new Syledex.BKPoint[]{new Syledex.BKPoint(20, 20),
                new Syledex.BKPoint(60, 20), new Syledex.BKPoint(60, 60), new Syledex.BKPoint(20, 60)};
        Bitmap source = TestImages.blank(100, 100);
        // (40, 20) lies on the square's top edge, so with a 2 pixel red line it is red. Both
        // helpers are expected to draw it the same way.
        assertEquals(Color.RED, ResultImages.annotateBitmap(results, source, true, Color.RED, 2f).getPixel(40, 20));
        assertEquals(Color.RED, ImageUtils.annotateBitmap(results, source, true, Color.RED, 2f).getPixel(40, 20));

        // The crop is the box widened by 10 %: 48 x 48 from (16, 16), its corner left sharp.
        source.setPixel(17, 17, Color.BLACK);
        // Source pixel (17, 17) minus the crop origin (16, 16) lands at (1, 1) in the crop. It
        // stays black only if no blur reached it.
        Bitmap crop = ImageUtils.cropAndBlur(source, results[1].location.points, 10, 0, 1, RuntimeEnvironment.getApplication());
        assertEquals(48, crop.getWidth());
        assertEquals(Color.BLACK, crop.getPixel(1, 1));
    }
}
