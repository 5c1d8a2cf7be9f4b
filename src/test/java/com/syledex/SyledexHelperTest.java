/*
 * Runs SyledexHelper end to end under Robolectric. It covers scanning a generated barcode bitmap
 * and scanning through the gallery picker fragment. It also covers applying every bundled
 * template, a JSON round trip of SyledexConfig, loading settings from a file and from a loopback
 * HTTPS server, and rebuilding an image from result extras. Asynchronous calls report to two
 * recorders, Scan for scans and Outcome for config callbacks. waitFor pumps the main looper until
 * a recorder is filled, since callbacks are delivered on the main thread. Barcodes are drawn with
 * ZXing, so no image files are needed.
 */
package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Robolectric runner supplies the Android framework classes, such as Bitmap, Looper and the
 * content resolver, on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SyledexHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application context is enough for scanning and config calls. Tests that need the picker
     * build their own FragmentActivity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // ---- job 4: scanImage ----

    @Test
    public void scanImageGivesResultsThumbnailsAndAnnotatedImageOnMainThread() throws Exception {
        SyledexConfig config = newConfig();
        // Asks for result locations in the image, so the returned frame has them drawn on it.
        config.setLocationInImageResultEnabled(true);
        // A 300x300 QR code drawn black on white, with nothing else in the picture.
        Bitmap qr = draw("SYLEDEX", BarcodeFormat.QR_CODE, 300, 300);
        Scan scan = new Scan();

        // The method reference matches the callback's three parameters. Results arrive later, so
        // the test waits instead of asserting at once.
        SyledexHelper.scanImage(qr, config, scan::finished, context);
        waitFor(() -> scan.results != null);

        assertTrue(scan.onMainThread);
        assertEquals(1, scan.results.length);
        assertEquals("S*L*D*X", scan.results[0].textualData);
        assertEquals(1, scan.images.length);
        assertNotNull(scan.images[0]);
        // The annotated frame keeps the input's width, so it is a copy of the image at full size.
        assertEquals(qr.getWidth(), scan.frame.getWidth());
        // Thresholds rather than exact red allow for anti-aliased edges of the drawn outline.
        assertTrue("location drawn in red", hasRedPixel(scan.frame));
    }

    @Test
    public void scanImageWithoutBarcodeAndWithoutConfig() throws Exception {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        Scan scan = new Scan();
        SyledexHelper.scanImage(blank, newConfig(), scan::finished, context);
        waitFor(() -> scan.results != null);
        assertEquals(0, scan.results.length);
        // With no results, the thumbnails array is null rather than empty.
        assertNull(scan.images);
        assertNull("no image unless imageResultEnabled", scan.frame);

        // A null config is rejected at once with this exact message, before any asynchronous work
        // starts.
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> SyledexHelper.scanImage(blank, null, scan::finished, context));
        assertEquals("config parameter needs to be set in order to scan image", e.getMessage());
    }

    // ---- job 5: scanFromGallery ----

    @Test
    public void scanFromGalleryDecodesThePickedImage() throws Exception {
        // A FragmentActivity is needed because the helper adds the picker fragment through its
        // fragment manager.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The child count is noted here to prove later that the view the helper adds is removed
        // again.
        int children = content.getChildCount();
        Uri picked = Uri.parse("content://com.syledex.test/picked.png");
        // The shadow resolver serves these PNG bytes for the picked uri, which is what
        // ImagePickerFragment opens and decodes.
        shadowOf(activity.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(png(draw("GALLERY", BarcodeFormat.QR_CODE, 300, 300))));
        Scan scan = new Scan();

        SyledexHelper.scanFromGallery(activity, newConfig(), scan::finished, activity);
        ShadowActivity.IntentForResult picker = nextPicker(activity);
        // RESULT_OK with the uri as data makes GetContent deliver that uri to the fragment.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> scan.results != null);

        assertEquals(1, scan.results.length);
        assertEquals("G*L*E*Y", scan.results[0].textualData);
        assertPickerGone(activity, content, children);
    }

    @Test
    public void scanFromGalleryCancelledCallsNothingAndCleansUp() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        Scan scan = new Scan();

        SyledexHelper.scanFromGallery(activity, newConfig(), scan::finished, activity);
        // The helper has already added one view to content synchronously; it must be gone at the
        // end.
        assertEquals(children + 1, content.getChildCount());
        ShadowActivity.IntentForResult picker = nextPicker(activity);
        // A cancelled pick gives the fragment a null uri and so a null bitmap, and the test
        // expects the scan callback never to be called.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // Runs the posted work, so the callback would have fired by now if it were going to.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(scan.called);
        assertPickerGone(activity, content, children);
    }

    // ---- job 6: templates ----

    @Test
    public void everyTemplateEnablesExactlyItsDecoders() throws Exception {
        // Reads the same raw templates file, so the expected decoders come from the data rather
        // than from the helper.
        JSONObject templates = new JSONObject(new String(
                readAll(context.getResources().openRawResource(R.raw.templates)), StandardCharsets.UTF_8));
        for (SyledexConfigTemplate template : SyledexConfigTemplate.values()) {
            SyledexConfig config = newConfig();
            Outcome outcome = new Outcome();
            SyledexHelper.applyConfigSettingsFromTemplate(context, config, template, outcome);
            // The failure, if any, is put into the message so a broken template names itself.
            assertTrue(template.getKey() + ": " + outcome.failure, outcome.success);

            Set<String> expected = new HashSet<>();
            JSONObject decoders = templates.getJSONObject(template.getKey()).getJSONObject("decoder");
            for (Iterator<String> it = decoders.keys(); it.hasNext(); ) {
                String name = it.next();
                // general is a shared section, not a decoder, so only named sections with enabled
                // true count.
                if (!name.equals("general") && decoders.getJSONObject(name).optBoolean("enabled")) {
                    expected.add(name);
                }
            }
            // Keeps the check from passing trivially for a template that enables nothing.
            assertFalse(template.getKey(), expected.isEmpty());
            // Compared by typeName, which is the key the template JSON uses for each decoder.
            assertEquals(template.getKey(), expected, enabledTypeNames(config));
        }
    }

    @Test
    public void unknownTemplateKeyFailsThroughOnFail() throws Exception {
        // every constant has an entry, so a key the file lacks is made by renaming one for this test
        Field key = SyledexConfigTemplate.class.getDeclaredField("templateName");
        key.setAccessible(true);
        key.set(SyledexConfigTemplate.VIN, "no_such_template");
        try {
            Outcome outcome = new Outcome();
            SyledexHelper.applyConfigSettingsFromTemplate(context, newConfig(), SyledexConfigTemplate.VIN, outcome);
            assertFalse(outcome.success);
            assertEquals("Template no_such_template not found", outcome.failure.getMessage());
        } finally {
            // Enum constants are shared by every test in the JVM, so the name must be restored
            // even if an assert fails.
            key.set(SyledexConfigTemplate.VIN, "vin");
        }
    }

    // ---- job 7: config as JSON ----

    @Test
    public void configJsonRoundTripGivesBackTheSameSettings() throws Exception {
        SyledexConfig config = newConfig();
        Syledex.Config decoder = config.getDecoderConfig();
        // Values differing from the defaults are set across decoder lists, nested enums, length
        // ranges and view settings.
        decoder.SetEnabledDecoders(new Syledex.DecoderType[]{Syledex.DecoderType.QR, Syledex.DecoderType.Code39});
        decoder.IDDocument.enabled = true;
        decoder.IDDocument.masterChecksumType = Syledex.StandardChecksumType.Enabled;
        decoder.Code39.setLengthRange(4, 20);
        decoder.Code39.checksumType = Syledex.Code39ChecksumType.Enabled;
        decoder.Msi.checksumType = Syledex.MsiChecksumType.Mod1010;
        decoder.decodingSpeed = Syledex.DecodingSpeed.Slow;
        decoder.formattingType = Syledex.FormattingType.GS1;
        decoder.enableComposite = 1;
        config.setRegionOfInterest(12.5f, 10, 50, 40);
        config.setScanningIndicatorWidth(2.5f);
        config.setLocationLineColor(Color.BLUE);
        config.setSyledexResolution(SyledexResolution.FHD);
        config.setBeepOnSuccessEnabled(false);
        config.setThresholdBetweenDuplicatesScans(9);
        String json = SyledexHelper.configToJSONString(config);

        SyledexConfig copy = newConfig();
        // Shows that the settings above really differ from a fresh config, so the round trip below
        // means something.
        assertNotEquals(json, SyledexHelper.configToJSONString(copy));
        SyledexHelper.applyJsonToConfig(copy, new JSONObject(json));

        // Equal serialized forms show that every serialized field survived applyJsonToConfig.
        assertEquals(json, SyledexHelper.configToJSONString(copy));
        // Spot checks of a nested enum and a fractional ROI value on the copy itself.
        assertEquals(Syledex.StandardChecksumType.Enabled, copy.getDecoderConfig().IDDocument.masterChecksumType);
        assertEquals(12.5f, copy.getRegionOfInterest().left, 0f);
    }

    @Test
    public void applyConfigSettingsFromFileAppliesTheFileAndReportsAMissingOne() throws Exception {
        File file = tmp.newFile("settings.json");
        // The file mixes top-level keys, an arConfig object and a decoder keyed by its display
        // name Data Matrix.
        Files.write(file.toPath(), ("{\"beepOnSuccessEnabled\": false, \"roiLineWidth\": 7.5,\n"
                + " \"arConfig\": {\"arMode\": 2, \"selectedLocationLineWidth\": 3, \"headerTextFormat\": \"[text]\"},\n"
                + " \"decoder\": {\"Data Matrix\": {\"enabled\": true, \"dpmMode\": 1}}}")
                .getBytes(StandardCharsets.UTF_8));
        SyledexConfig config = newConfig();
        Outcome outcome = new Outcome();

        SyledexHelper.applyConfigSettingsFromFile(config, file.getPath(), outcome);

        assertTrue(String.valueOf(outcome.failure), outcome.success);
        assertFalse(config.isBeepOnSuccessEnabled());
        assertEquals(7.5f, config.getRoiLineWidth(), 0f);
        // arMode 2 is read by ordinal and gives InteractiveEnabled.
        assertEquals(SyledexARMode.InteractiveEnabled, config.arConfig.getARMode());
        assertEquals(3f, config.arConfig.getSelectedLocationLineWidth(), 0f);
        assertEquals("[text]", config.arConfig.getHeaderTextFormat());
        // dpmMode 1 in the file is read as true.
        assertTrue(config.getDecoderConfig().Datamatrix.dpmMode);
        assertEquals(Set.of("Data Matrix"), enabledTypeNames(config));

        Outcome missing = new Outcome();
        // A missing file is reported through onFail, not thrown, so the test only needs a failure
        // to be present.
        SyledexHelper.applyConfigSettingsFromFile(config, new File(tmp.getRoot(), "none.json").getPath(), missing);
        assertNotNull(missing.failure);
    }

    @Test
    public void applyConfigSettingsFromUrlAppliesWhatAnHttpsServerServes() throws Exception {
        // A TLS context made for this test, used both by the server and as the client's only trust
        // anchor.
        SSLContext tls = selfSignedTls();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port; server.getAddress() gives the real one below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/settings.json", exchange -> {
            byte[] body = "{\"locationLineColor\": 255, \"vibrateOnSuccessEnabled\": true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The HTTPS defaults are JVM-wide, so the old ones are saved and restored in finally to
        // keep other tests unaffected.
        SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Needed because the certificate names localhost while the URL uses the loopback IP. Only
        // that address is accepted.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals(loopback.getHostAddress()));
        try {
            String base = "https://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
            SyledexConfig config = newConfig();
            Outcome outcome = new Outcome();
            SyledexHelper.applyConfigSettingsFromURL(config, base + "/settings.json", outcome);
            // Loading from a URL is asynchronous, so the test waits until either callback has run.
            waitFor(() -> outcome.done());
            assertTrue(String.valueOf(outcome.failure), outcome.success);
            assertEquals(255, config.getLocationLineColor());
            assertTrue(config.isVibrateOnSuccessEnabled());

            Outcome notFound = new Outcome();
            // A path with no context gets a 404 from HttpServer, and the helper reports that as
            // URL connection failed.
            SyledexHelper.applyConfigSettingsFromURL(config, base + "/missing.json", notFound);
            waitFor(() -> notFound.done());
            assertEquals("URL connection failed", notFound.failure.getMessage());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
            server.stop(0);
        }
    }

    @Test
    public void sadlImageRebuildsTheImageFromResultExtras() {
        // Six luminance bytes for a 3x2 image in rows, so the gray of pixel (x, y) comes from byte
        // y*3+x. (1, 0) reads byte 1 and (0, 1) reads byte 3.
        byte[] luminance = {0, 64, (byte) 128, (byte) 255, 10, 20};
        String base64 = Base64.encodeToString(luminance, Base64.NO_WRAP);

        Bitmap image = SyledexHelper.sadlImage(new Syledex.BKKeyValue[]{
                kv("ImageRawBase64", base64), kv("Image width", "3"), kv("Image height", "2")});
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        assertEquals(0xFF404040, image.getPixel(1, 0));
        assertEquals(0xFFFFFFFF, image.getPixel(0, 1));

        // The same three values, given as key: value lines inside formattedText, must give the
        // same image. (2, 0) reads byte 2.
        Bitmap fromText = SyledexHelper.sadlImage(new Syledex.BKKeyValue[]{
                kv("formattedText", "Name: X\nImageRawBase64: " + base64 + "\nImage width: 3\nImage height: 2")});
        assertEquals(0xFF808080, fromText.getPixel(2, 0));

        // 4x2 needs eight bytes but only six are given, so sadlImage returns null.
        assertNull("more pixels than data", SyledexHelper.sadlImage(new Syledex.BKKeyValue[]{
                kv("ImageRawBase64", base64), kv("Image width", "4"), kv("Image height", "2")}));
    }

    // ---- helpers ----

    private static class Scan {
        /**
         * results is written last in finished. Once waitFor sees it non-null, the images and frame
         * written before it are visible too, even from another thread.
         */
        volatile boolean called;
        volatile boolean onMainThread;
        volatile Syledex.Result[] results;
        Bitmap[] images;
        Bitmap frame;

        void finished(Syledex.Result[] results, Bitmap[] images, Bitmap frame) {
            // Records whether the callback ran on the main looper's thread, which the first test
            // requires.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            this.images = images;
            this.frame = frame;
            this.results = results;
            called = true;
        }
    }

    /**
     * Records whichever config callback fires. done is true after either, so waitFor can stop on
     * success or failure.
     */
    private static class Outcome implements SyledexConfigCallback {
        volatile boolean success;
        volatile SyledexException failure;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onFail(SyledexException exception) {
            failure = exception;
        }

        boolean done() {
            return success || failure != null;
        }
    }

    private SyledexConfig newConfig() {
        // A fresh config per test, so settings never carry over between tests.
        return new SyledexConfig(context, "test-key", null);
    }

    /**
     * Maps each enabled decoder to its typeName, which is the name used in the JSON files.
     */
    private static Set<String> enabledTypeNames(SyledexConfig config) {
        Set<String> names = new HashSet<>();
        Syledex.Config decoder = config.getDecoderConfig();
        for (Syledex.DecoderType type : decoder.GetEnabledDecoders()) {
            names.add(decoder.GetConfigForDecoder(type).typeName);
        }
        return names;
    }

    private static ShadowActivity.IntentForResult nextPicker(Activity activity) {
        // Idling lets the fragment start and launch the picker before the test looks for the
        // started intent.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // GetContent starts ACTION_GET_CONTENT with the mime filter as the intent type.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        return picker;
    }

    private static void assertPickerGone(FragmentActivity activity, ViewGroup content, int children) {
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up by the ImagePickerFragment tag, and the content view count
        // must be back to what it was.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ImagePickerFragment"));
        assertEquals(children, content.getChildCount());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives background work up to 20 seconds. The final assert then fails with timed out
        // rather than hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main looper, and the sleep lets worker threads
            // progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static Bitmap draw(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        // Pixels are sized from the matrix, whose dimensions can differ from the requested ones.
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Row-major layout: the pixel at (x, y) sits at y*width+x, matching setPixels with
                // stride width.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
        return bitmap;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the decoded image has the same
        // modules.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static boolean hasRedPixel(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            // Bright red with low green and blue counts, which allows for blending at the
            // outline's edges.
            if (Color.red(pixel) > 128 && Color.green(pixel) < 64 && Color.blue(pixel) < 64) return true;
        }
        return false;
    }

    private static Syledex.BKKeyValue kv(String key, String value) {
        Syledex.BKKeyValue kv = new Syledex.BKKeyValue();
        kv.key = key;
        kv.value = value;
        return kv;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // try-with-resources closes the raw resource stream after it has been read whole.
            return stream.readAllBytes();
        }
    }

    /** A TLS context whose key and only trusted certificate are made now by the JDK's keytool. */
    private SSLContext selfSignedTls() throws Exception {
        File store = new File(tmp.getRoot(), "loopback.p12");
        char[] pass = "changeit".toCharArray();
        // keytool writes a new EC key pair with a self-signed certificate valid for one day into a
        // PKCS12 store in the temp folder.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "loopback", "-keyalg", "EC", "-dname", "CN=localhost",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // The output is drained first, so keytool cannot block on a full pipe before waitFor.
        keytool.getInputStream().readAllBytes();
        // A nonzero exit code means the store was not made, and the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the certificate made above is the only one
        // trusted.
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom makes SSLContext use its default source of randomness.
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }
}
