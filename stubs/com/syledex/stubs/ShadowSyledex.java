package com.syledex.stubs;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Build;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.syledex.BuildConfig;
import com.syledex.Syledex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for libSyledex, the maker's native decoder library, which can't be had here. A
 * Robolectric shadow of com.syledex.Syledex: its methods are Syledex's native methods and
 * __staticInitializer__ replaces System.loadLibrary("Syledex"). Barcodes are decoded by ZXing
 * (com.google.zxing:core). It is never licensed: the licence check goes to the licence-server
 * stand-in (LicenseServerStandIn), which refuses, and decoded text is masked (every second
 * character becomes '*').
 */
@DoNotInstrument
@Implements(value = Syledex.class, isInAndroidSdk = false)
public class ShadowSyledex {

    /** The licence-check URL; when unset, LicenseServerStandIn is started on this machine. */
    public static final String LICENSE_SERVER_PROPERTY = "syledex.licenseServer";

    private static final Map<Syledex.DecoderType, String> TYPE_NAMES = new LinkedHashMap<>();
    private static final Set<Syledex.DecoderType> ENABLED_BY_DEFAULT = EnumSet.of(
            Syledex.DecoderType.Aztec, Syledex.DecoderType.QR, Syledex.DecoderType.Code128,
            Syledex.DecoderType.Code93, Syledex.DecoderType.Code39, Syledex.DecoderType.Codabar,
            Syledex.DecoderType.UpcA, Syledex.DecoderType.UpcE, Syledex.DecoderType.Ean13,
            Syledex.DecoderType.Ean8, Syledex.DecoderType.PDF417, Syledex.DecoderType.Datamatrix,
            Syledex.DecoderType.Interleaved25, Syledex.DecoderType.ITF14,
            Syledex.DecoderType.Databar14, Syledex.DecoderType.DatabarExpanded);

    static {
        String[] names = {"Aztec", "Aztec Compact", "QR", "QR Micro", "Code 128", "Code 93",
                "Code 39", "Codabar", "Code 11", "MSI", "UPC-A", "UPC-E", "UPC-E1", "EAN-13",
                "EAN-8", "PDF 417", "PDF 417 Micro", "Data Matrix", "Code 25", "Interleaved 2 of 5",
                "ITF-14", "IATA 2 of 5", "Matrix 2 of 5", "Datalogic 2 of 5", "COOP 2 of 5",
                "Code 32", "Telepen", "Dotcode", "Document", "Databar 14", "Databar Limited",
                "Databar Expanded", "Intelligent Mail", "Postnet", "Planet", "Australian Post",
                "Royal Mail", "PostNL KIX", "Japanese Post", "MaxiCode", "OCR Text"};
        for (Syledex.DecoderType type : Syledex.DecoderType.values()) {
            TYPE_NAMES.put(type, names[type.ordinal()]);
        }
    }

    private static final Map<Integer, Integer> globalOptions = new HashMap<>();
    private static final Map<Syledex.Config, Map<String, Integer>> customOptions =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "syledex-decoder");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger busy = new AtomicInteger();
    private static final AtomicInteger requestIds = new AtomicInteger();
    private static volatile String licensingError = "No licence check has been made";

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("Syledex") is replaced by this stand-in.
    }

    @Implementation
    protected static String GetLibVersion() {
        return BuildConfig.Version;
    }

    @Implementation
    protected static boolean IsDecoderBusy() {
        return busy.get() > 0;
    }

    @Implementation
    protected static Syledex.Result[] DecodeImage(Syledex.Config config, Syledex.BKImage image) {
        return decode(config, image.pixels, image.width, image.height, image.width);
    }

    @Implementation
    protected static int DecodeImageAsync(Syledex.Config config, Syledex.BKImage image,
                                          Syledex.DecodingBKImageResultListener listener) {
        busy.incrementAndGet();
        worker.execute(() -> {
            try {
                listener.onDecoded(decode(config, image.pixels, image.width, image.height, image.width), image);
            } finally {
                busy.decrementAndGet();
            }
        });
        return requestIds.getAndIncrement();
    }

    @Implementation
    protected static int DecodeImageAsync(Syledex.Config config, Image image,
                                          Syledex.DecodingImageResultListener listener) {
        if (image == null || image.getPlanes() == null || image.getPlanes().length == 0
                || !busy.compareAndSet(0, 1)) {
            return -1;
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer().duplicate();
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);
        int width = image.getWidth();
        int height = image.getHeight();
        int rowStride = plane.getRowStride();
        worker.execute(() -> {
            try {
                listener.onDecoded(decode(config, luminance, width, height, rowStride), image);
            } finally {
                busy.decrementAndGet();
            }
        });
        return requestIds.getAndIncrement();
    }

    @Implementation
    protected static Syledex.Config InitializeWithLicenseKeyNoCallback(android.content.Context context, String licenseKey) {
        Syledex.Config config = new Syledex.Config();
        try {
            for (Field field : Syledex.Config.class.getFields()) {
                if (!Syledex.SpecificConfig.class.isAssignableFrom(field.getType())) continue;
                Syledex.SpecificConfig specific = (Syledex.SpecificConfig) field.getType().getConstructor().newInstance();
                specific.decoderType = Syledex.DecoderType.valueOf(field.getName());
                specific.typeName = TYPE_NAMES.get(specific.decoderType);
                specific.enabled = ENABLED_BY_DEFAULT.contains(specific.decoderType);
                specific.licensed = false;
                for (Field option : field.getType().getFields()) {
                    if (option.getType().isEnum() && option.getName().endsWith("hecksumType")) {
                        // every checksum type is switched off at first (value 0)
                        option.set(specific, option.getType().getMethod("valueOf", int.class).invoke(null, 0));
                    }
                }
                field.set(config, specific);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        config.decodingSpeed = Syledex.DecodingSpeed.Normal;
        config.formattingType = Syledex.FormattingType.Disabled;
        config.maximumResultsCount = 10;
        config.encodingCharacterSet = "";
        ReflectionHelpers.callInstanceMethod(config, "ConfigInit");

        String server = System.getProperty(LICENSE_SERVER_PROPERTY);
        if (server == null) server = LicenseServerStandIn.url();
        try {
            String url = server + "?key=" + URLEncoder.encode(licenseKey, "UTF-8")
                    + "&device=" + URLEncoder.encode(GetDeviceId(), "UTF-8");
            ReflectionHelpers.callStaticMethod(Syledex.class, "CallServer", ClassParameter.from(String.class, url));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return config;
    }

    @Implementation
    protected static String GetLicensingErrorMessage() {
        return licensingError;
    }

    @Implementation
    protected static String GetDeviceId() {
        return UUID.nameUUIDFromBytes((Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Implementation
    protected static Syledex.LicenseCheckResult ProccessServerResponse(String data) {
        Syledex.LicenseCheckResult result = ReflectionHelpers.callConstructor(Syledex.LicenseCheckResult.class);
        if (data == null) {
            result.code = -1;
            result.message = "Error communicating with server.";
        } else {
            // Whatever the server answers, no key is valid for this stand-in.
            result.code = 2;
            result.message = "License refused: " + data;
        }
        licensingError = result.message;
        return result;
    }

    @Implementation
    protected static void SetCustomOption(Syledex.Config config, String name, int value) {
        customOptions.computeIfAbsent(config, c -> new HashMap<>()).put(name, value);
    }

    @Implementation
    protected static int GetCustomOption(Syledex.Config config, String name) {
        Map<String, Integer> options = customOptions.get(config);
        Integer value = options == null ? null : options.get(name);
        return value == null ? 0 : value;
    }

    @Implementation
    protected static synchronized int SetGlobalOption(int type, int value) {
        globalOptions.put(type, value);
        return 0;
    }

    @Implementation
    protected static synchronized int GetGlobalOption(int type) {
        Integer value = globalOptions.get(type);
        return value == null ? 0 : value;
    }

    @Implementation
    protected static int BitmapARGBToGrayscaleArray(Bitmap bitmap, byte[] output) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (output.length < width * height) return 0;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xff;
            int g = (pixels[i] >> 8) & 0xff;
            int b = pixels[i] & 0xff;
            output[i] = (byte) Math.min(0xff, Math.max(0, (int) (r * 0.299 + g * 0.587 + b * 0.114)));
        }
        return 1;
    }

    @Implementation
    protected static void NV21ToBitmapFast(int width, int height, byte[] nv21, Bitmap output) {
        if (output.getWidth() != width || output.getHeight() != height || !output.isMutable()) {
            throw new IllegalArgumentException("The output bitmap must be mutable and " + width + "x" + height);
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = nv21ToArgb(nv21, width, height, x, y);
            }
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected static boolean NV21RotateCropBitmap(byte[] nv21, int width, int height, int angle, int offsetX, int offsetY,
                                                  int cropWidth, int cropHeight, Bitmap output) {
        boolean turned = angle == 90 || angle == 270;
        if (angle % 90 != 0 || offsetX < 0 || offsetY < 0 || cropWidth <= 0 || cropHeight <= 0
                || offsetX + cropWidth > width || offsetY + cropHeight > height || !output.isMutable()
                || output.getWidth() != (turned ? cropHeight : cropWidth)
                || output.getHeight() != (turned ? cropWidth : cropHeight)) {
            return false;
        }
        int outWidth = output.getWidth();
        int[] pixels = new int[cropWidth * cropHeight];
        for (int ly = 0; ly < cropHeight; ly++) {
            for (int lx = 0; lx < cropWidth; lx++) {
                int ox, oy;
                switch (angle) {
                    case 90: ox = cropHeight - 1 - ly; oy = lx; break;
                    case 180: ox = cropWidth - 1 - lx; oy = cropHeight - 1 - ly; break;
                    case 270: ox = ly; oy = cropWidth - 1 - lx; break;
                    default: ox = lx; oy = ly; break;
                }
                pixels[oy * outWidth + ox] = nv21ToArgb(nv21, width, height, offsetX + lx, offsetY + ly);
            }
        }
        output.setPixels(pixels, 0, outWidth, 0, 0, outWidth, output.getHeight());
        return true;
    }

    private static int nv21ToArgb(byte[] nv21, int width, int height, int x, int y) {
        int lum = nv21[y * width + x] & 0xff;
        int chroma = width * height + (y >> 1) * width + (x & ~1);
        int v = chroma + 1 < nv21.length ? (nv21[chroma] & 0xff) - 128 : 0;
        int u = chroma + 1 < nv21.length ? (nv21[chroma + 1] & 0xff) - 128 : 0;
        int r = clamp(lum + 1.402f * v);
        int g = clamp(lum - 0.344f * u - 0.714f * v);
        int b = clamp(lum + 1.772f * u);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** Decodes the luminance plane within the config's region of interest, with its enabled decoders. */
    private static Syledex.Result[] decode(Syledex.Config config, byte[] luminance, int width, int height, int rowStride) {
        Map<BarcodeFormat, List<Syledex.SpecificConfig>> formats = enabledFormats(config);
        if (formats.isEmpty() || width <= 0 || height <= 0) return new Syledex.Result[0];

        int left = 0, top = 0, cropWidth = width, cropHeight = height;
        Syledex.BKRect roi = config.regionOfInterest;
        if (roi != null) {
            left = Math.max(0, Math.min(width - 1, Math.round(width * roi.left / 100f)));
            top = Math.max(0, Math.min(height - 1, Math.round(height * roi.top / 100f)));
            cropWidth = Math.max(1, Math.min(width - left, Math.round(width * roi.width / 100f)));
            cropHeight = Math.max(1, Math.min(height - top, Math.round(height * roi.height / 100f)));
        }
        byte[] plane = luminance;
        if (rowStride != width) {
            plane = new byte[width * height];
            for (int y = 0; y < height; y++) System.arraycopy(luminance, y * rowStride, plane, y * width, width);
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(plane, width, height, left, top, cropWidth, cropHeight, false);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(formats.keySet()));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        com.google.zxing.Result[] found;
        try {
            found = new GenericMultipleBarcodeReader(reader).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            found = new com.google.zxing.Result[0];
        }

        List<Syledex.Result> results = new ArrayList<>();
        for (com.google.zxing.Result zxing : found) {
            Syledex.SpecificConfig decoder = pickDecoder(formats.get(zxing.getBarcodeFormat()), zxing.getText());
            if (decoder == null || !withinLength(decoder, zxing.getText())) continue;
            if (config.maximumResultsCount > 0 && results.size() >= config.maximumResultsCount) break;
            Syledex.Result result = new Syledex.Result();
            result.barcodeType = Syledex.BarcodeType.valueOf(decoder.decoderType.ordinal());
            result.barcodeTypeName = decoder.typeName;
            result.textualData = mask(zxing.getText());
            result.binaryData = result.textualData.getBytes(StandardCharsets.UTF_8);
            result.characterSet = "UTF-8";
            result.location = location(zxing, left, top);
            results.add(result);
        }
        return results.toArray(new Syledex.Result[0]);
    }

    /** Unlicensed: every second character of the decoded text is hidden. */
    private static String mask(String text) {
        char[] chars = text.toCharArray();
        for (int i = 1; i < chars.length; i += 2) chars[i] = '*';
        return new String(chars);
    }

    private static boolean withinLength(Syledex.SpecificConfig decoder, String text) {
        return (decoder.minimumLength <= 0 || text.length() >= decoder.minimumLength)
                && (decoder.maximumLength <= 0 || text.length() <= decoder.maximumLength);
    }

    private static Syledex.SpecificConfig pickDecoder(List<Syledex.SpecificConfig> candidates, String text) {
        if (candidates == null) return null;
        for (Syledex.SpecificConfig candidate : candidates) {
            switch (candidate.decoderType) {
                case ITF14: if (text.length() == 14) return candidate; break;
                case UpcE1: if (text.startsWith("1")) return candidate; break;
                case UpcE: if (!text.startsWith("1")) return candidate; break;
                default: return candidate;
            }
        }
        return null;
    }

    /** The ZXing formats whose decoders are enabled, each with the decoder configs that may claim it. */
    private static Map<BarcodeFormat, List<Syledex.SpecificConfig>> enabledFormats(Syledex.Config config) {
        Map<BarcodeFormat, List<Syledex.SpecificConfig>> formats = new LinkedHashMap<>();
        Object[][] table = {
                {config.Aztec, BarcodeFormat.AZTEC}, {config.AztecCompact, BarcodeFormat.AZTEC},
                {config.QR, BarcodeFormat.QR_CODE}, {config.Code128, BarcodeFormat.CODE_128},
                {config.Code93, BarcodeFormat.CODE_93}, {config.Code39, BarcodeFormat.CODE_39},
                {config.Codabar, BarcodeFormat.CODABAR}, {config.UpcA, BarcodeFormat.UPC_A},
                {config.UpcE, BarcodeFormat.UPC_E}, {config.UpcE1, BarcodeFormat.UPC_E},
                {config.Ean13, BarcodeFormat.EAN_13}, {config.Ean8, BarcodeFormat.EAN_8},
                {config.PDF417, BarcodeFormat.PDF_417}, {config.Datamatrix, BarcodeFormat.DATA_MATRIX},
                {config.ITF14, BarcodeFormat.ITF}, {config.Interleaved25, BarcodeFormat.ITF},
                {config.Databar14, BarcodeFormat.RSS_14}, {config.DatabarExpanded, BarcodeFormat.RSS_EXPANDED},
                {config.MaxiCode, BarcodeFormat.MAXICODE}};
        for (Object[] row : table) {
            Syledex.SpecificConfig decoder = (Syledex.SpecificConfig) row[0];
            if (decoder != null && decoder.enabled) {
                formats.computeIfAbsent((BarcodeFormat) row[1], f -> new ArrayList<>()).add(decoder);
            }
        }
        return formats;
    }

    /** Four corners, clockwise from top-left, in image pixels; a 1D scan line is widened to a box. */
    private static Syledex.BKLocation location(com.google.zxing.Result zxing, int left, int top) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        ResultPoint[] points = zxing.getResultPoints();
        for (ResultPoint point : points == null ? new ResultPoint[0] : points) {
            if (point == null) continue;
            minX = Math.min(minX, point.getX());
            maxX = Math.max(maxX, point.getX());
            minY = Math.min(minY, point.getY());
            maxY = Math.max(maxY, point.getY());
        }
        Syledex.BKLocation location = new Syledex.BKLocation();
        if (minX > maxX) return location;
        float grow = Math.max(4f, (maxX - minX) * 0.15f);
        if (maxY - minY < grow) {
            minY -= grow;
            maxY += grow;
        }
        location.points[0] = new Syledex.BKPoint(left + minX, top + minY);
        location.points[1] = new Syledex.BKPoint(left + maxX, top + minY);
        location.points[2] = new Syledex.BKPoint(left + maxX, top + maxY);
        location.points[3] = new Syledex.BKPoint(left + minX, top + maxY);
        return location;
    }
}
