/*
 * Wraps a native barcode decoding library, loaded when the class is first initialized, in Java
 * types and helpers. Native methods do the decoding, licensing and option handling. The Java side
 * builds the per-decoder configuration, turns bitmaps into one-byte-per-pixel grayscale BKImage
 * buffers, and warps a located quadrilateral into an upright bitmap. InitializeWithLicenseKey
 * stores a weak listener, gets a Config from native code and appends the 41 decoder configs to its
 * allConfigs list; GetEnabledDecoders later pairs that list by index with allDecoders, which
 * ConfigInit fills. A request passed to CallServer is fetched on an AsyncTask, and its body goes
 * through ProccessServerResponse to the stored listener.
 */
package com.syledex;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.Image;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Syledex {

    /**
     * GetVersion returns this native string whenever the Java version constant can't be read.
     */
    public static native String GetLibVersion();

    public static native boolean IsDecoderBusy();

    /**
     * Takes a BKImage such as the grayscale buffer built by BitmapToBKImage, together with a
     * Config whose enabled flags pick the decoders.
     */
    public static native Result[] DecodeImage(Syledex.Config config, BKImage image);

    /**
     * The int return and the listener are the asynchronous counterpart of DecodeImage; results
     * reach the listener rather than the return value.
     */
    public static native int DecodeImageAsync(Syledex.Config config, BKImage image, DecodingBKImageResultListener listener);

    public static native int DecodeImageAsync(Syledex.Config config, Image image, DecodingImageResultListener listener);

    /**
     * Wrapped by InitializeWithLicenseKey, which validates the arguments first and then fills the
     * returned Config's allConfigs list.
     */
    private static native Syledex.Config InitializeWithLicenseKeyNoCallback(Context context, String licenseKey);

    public static native String GetLicensingErrorMessage();

    public static native String GetDeviceId();

    /**
     * LicenseCheckTask feeds the HTTP body here, or null when the status isn't 200 or the request
     * fails.
     */
    public static native LicenseCheckResult ProccessServerResponse(String data);

    public static native void SetCustomOption(Syledex.Config config, String name, int value);

    public static native int GetCustomOption(Syledex.Config config, String name);

    /**
     * The type argument takes one of the Config.GlobalOption_ constants.
     */
    public static native int SetGlobalOption(int type, int value);

    public static native int GetGlobalOption(int type);

    /**
     * BitmapToBKImage treats a return of 1 as success; any other value sends it to its next
     * conversion path.
     */
    public static native int BitmapARGBToGrayscaleArray(Bitmap bitmap, byte[] output);

    public static native void NV21ToBitmapFast(int width, int height, byte[] nv21, Bitmap output);

    public static native boolean NV21RotateCropBitmap(byte[] nv21, int width, int height, int angle, int offsetX, int offsetY, int cropWidth, int cropHeight, Bitmap output);

    static {
        // Runs once, the first time the class is initialized, so every native method above is
        // bound before any of them can be called; a missing library fails here with
        // UnsatisfiedLinkError.
        System.loadLibrary("Syledex");
    }

    /**
     * Static, so one listener is shared by every Config: a second InitializeWithLicenseKey call
     * replaces the first listener before its check may have finished.
     */
    private static WeakReference<LicenseCheckListener> licenseCheckListener = null;

    /**
     * Lines are joined without their terminators, so a multi-line body arrives as one line. On an
     * IOException the text read so far is returned, not an error.
     */
    private static String readStream(InputStream is) {
        BufferedReader rd= null;
        StringBuffer sb = new StringBuffer();
        try {
            // No charset is given, so the bytes are decoded with the platform default charset.
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if(rd != null) {
                try {
                    // Closing the BufferedReader also closes the wrapped InputStreamReader and the
                    // underlying stream.
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Each call starts a new AsyncTask, and the whole request string is used as the URL.
     */
    private static void CallServer(String serverRequest)
    {
        LicenseCheckTask checkTask = new LicenseCheckTask();
        // execute queues the task on AsyncTask's default executor, which runs tasks one at a time,
        // so several requests are handled in order rather than in parallel.
        checkTask.execute(new String[] { serverRequest });
    }

    public static String GetVersion() {
        // This native value is the fallback; it survives only when the reflective lookup below
        // throws one of the two caught exceptions.
        String sdkVersion = Syledex.GetLibVersion();

        // Prefer the version constant of the Java SDK when it can be read
        try {
            Class<?> libraryVersionClass = SdkVersion.class;
            Field versionField = libraryVersionClass.getField("VERSION");
            sdkVersion = (String) versionField.get(sdkVersion);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        // Either exception leaves sdkVersion untouched, so the caller always gets some string,
        // from Java or from the native library.
        return sdkVersion;
    }

    /**
     * The license request runs on the AsyncTask worker thread, so the listener is also called
     * there, not on the main thread.
     */
    private static class LicenseCheckTask extends AsyncTask<String, Void, String> {

        /**
         * Produces a LicenseCheckResult either from ProccessServerResponse or by marking the
         * default result as failed, then hands it to the registered listener; the string return
         * value is not used for delivery.
         */
        @Override
        protected String doInBackground(String... urls) {

            // In the catch blocks resp is still this default object, because the exceptions come
            // from building the URL, connecting, reading the status or opening the stream, all
            // before resp is reassigned.
            LicenseCheckResult resp = new LicenseCheckResult();

            try {
                // Only the first argument is used. A string that isn't a valid URL throws
                // MalformedURLException and takes the first catch block.
                URL url = new URL(urls[0]);

                // openConnection does not contact the server yet; getResponseCode below sends the
                // request and is where a network failure throws IOException.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Any status other than 200 is passed to the native side as a null body.
                if(urlConnection.getResponseCode() == 200) {
                    InputStream in = urlConnection.getInputStream();

                    // readStream strips line breaks, so a body of "a\nb" reaches the native parser
                    // as "ab".
                    String body = Syledex.readStream(in);

                    // The native result replaces the default object, so its code and message are
                    // what the listener receives.
                    resp = Syledex.ProccessServerResponse(body);
                }
                else
                {
                    resp = Syledex.ProccessServerResponse(null);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();

                // The result of this call is discarded, so the caller sees code -1 and the fixed
                // message below.
                Syledex.ProccessServerResponse(null);

                resp.code = -1;
                resp.message = "Error communicating with server.";
            } catch (IOException e) {
                e.printStackTrace();

                Syledex.ProccessServerResponse(null);

                resp.code = -1;
                resp.message = "Error communicating with server.";
            }

            // The listener is called at most once per registration, because the reference is
            // cleared after delivery. If the listener was already collected, nothing is called and
            // the stale reference stays.
            if(licenseCheckListener != null) {
                LicenseCheckListener listener = licenseCheckListener.get();
                if(listener != null) {
                    listener.onLicenseCheck(resp);
                    licenseCheckListener = null;
                }
            }

            // Returning null means onPostExecute gets null; the result travels only through the
            // listener call above.
            return null;
        }

        /**
         * Runs on the main thread after doInBackground, but only forwards to the superclass, so
         * nothing of the result is handled there.
         */
        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
        }
    }

    /**
     * Key and context are checked before any native call. The context must be the Application
     * instance itself, not an Activity.
     */
    public static Config InitializeWithLicenseKey(Context context, String key, LicenseCheckListener listener){
        if(key == null)
            throw new java.lang.IllegalStateException("Key can't be null");
        if(context == null)
            throw new java.lang.IllegalStateException("Context can't be null");
        if(!(context instanceof Application))
            throw new java.lang.IllegalStateException("Context must be application context");

        // The listener is held weakly. The caller must keep its own reference until the check
        // finishes, or the result is dropped silently.
        licenseCheckListener = new WeakReference<>(listener);

        // The lines below dereference config, so the native call must return a non-null Config; a
        // null field inside it would be added as a null entry and only fail later in
        // GetEnabledDecoders.
        Syledex.Config config = InitializeWithLicenseKeyNoCallback(context, key);

        // This order must match the DecoderType order (values 0 to 40). GetEnabledDecoders pairs
        // allConfigs and allDecoders by index, so inserting or reordering an entry here maps
        // enabled flags to the wrong decoder type.
        config.allConfigs.add(config.Aztec);
        config.allConfigs.add(config.AztecCompact);
        config.allConfigs.add(config.QR);
        config.allConfigs.add(config.QRMicro);
        config.allConfigs.add(config.Code128);
        config.allConfigs.add(config.Code93);
        config.allConfigs.add(config.Code39);
        config.allConfigs.add(config.Codabar);
        config.allConfigs.add(config.Code11);
        config.allConfigs.add(config.Msi);
        config.allConfigs.add(config.UpcA);
        config.allConfigs.add(config.UpcE);
        config.allConfigs.add(config.UpcE1);
        config.allConfigs.add(config.Ean13);
        config.allConfigs.add(config.Ean8);
        config.allConfigs.add(config.PDF417);
        config.allConfigs.add(config.PDF417Micro);
        config.allConfigs.add(config.Datamatrix);
        config.allConfigs.add(config.Code25);
        config.allConfigs.add(config.Interleaved25);
        config.allConfigs.add(config.ITF14);
        config.allConfigs.add(config.IATA25);
        config.allConfigs.add(config.Matrix25);
        config.allConfigs.add(config.Datalogic25);
        config.allConfigs.add(config.COOP25);
        config.allConfigs.add(config.Code32);
        config.allConfigs.add(config.Telepen);
        config.allConfigs.add(config.Dotcode);
        config.allConfigs.add(config.IDDocument);
        config.allConfigs.add(config.Databar14);
        config.allConfigs.add(config.DatabarLimited);
        config.allConfigs.add(config.DatabarExpanded);
        config.allConfigs.add(config.PostalIMB);
        config.allConfigs.add(config.Postnet);
        config.allConfigs.add(config.Planet);
        config.allConfigs.add(config.AustralianPost);
        config.allConfigs.add(config.RoyalMail);
        config.allConfigs.add(config.KIX);
        config.allConfigs.add(config.JapanesePost);
        config.allConfigs.add(config.MaxiCode);
        config.allConfigs.add(config.OCRText);

        // allConfigs now holds 41 entries, matching the 41 DecoderType constants index for index.
        return config;
    }

    /**
     * This produces one byte of gray per pixel, width * height bytes, with no row padding. It
     * tries the native conversion first, then a redrawn ARGB_8888 copy, then a Java loop. The
     * source bitmap is never recycled here.
     */
    public static BKImage BitmapToBKImage(Bitmap bitmap)
    {
        // A null config, which getConfig gives for formats outside the public enum, also skips the
        // native attempt and takes the copy path.
        Bitmap.Config config = bitmap.getConfig();

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // One byte per pixel: for example a 640 x 480 bitmap gives a 307200-byte buffer, shared by
        // all three conversion paths.
        byte[] buffer = new byte[width * height];

        // Starts at 0 so a non-ARGB_8888 source never counts as converted by the check below.
        int result = 0;
        // The native conversion is attempted only for ARGB_8888, and a return of 1 means success.
        // Any other config falls through to the copy below.
        if(config == Bitmap.Config.ARGB_8888){
            result = BitmapARGBToGrayscaleArray(bitmap, buffer);
        }
        if(result == 1)
        {
            return new BKImage(buffer, width, height);
        }
        else
        {
            // Drawing into a fresh ARGB_8888 bitmap gives the next two paths a known pixel layout,
            // whatever the source config was.
            Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dest);
            Paint paint = new Paint();
            // Same size and origin, so each source pixel lands on the same coordinate of dest;
            // only its pixel format changes.
            canvas.drawBitmap(bitmap , 0, 0, paint);

            result = BitmapARGBToGrayscaleArray(dest, buffer);

            if(result == 1)
            {
                // The temporary copy is recycled on both exit paths. The returned BKImage holds
                // only the byte buffer.
                dest.recycle();

                return new BKImage(buffer, width, height);
            }

            // A second, int-per-pixel copy, four times the size of buffer, needed only by this
            // last path.
            int[] pixels = new int[buffer.length];

            // Reads rows of width ints with stride width, so index i is pixel (i % width, i /
            // width), the same index used for buffer.
            dest.getPixels(pixels, 0, width, 0, 0, width, height);

            // Fallback: convert ARGB pixels to luminance in Java
            for (int i = 0; i < pixels.length; i++)
            {
                // Worked example: pixel 0xFF336699 gives r = 0x33 = 51, g = 0x66 = 102, b = 0x99 =
                // 153; the alpha byte is ignored.
                int r = (pixels[i] >> 16) & 0xff;
                int g = (pixels[i] >> 8) & 0xff;
                int b = pixels[i] & 0xff;

                // With those channels: 51 * 0.299 + 102 * 0.587 + 153 * 0.114 = 92.565, truncated
                // by the cast to 92.
                int gray = (int)(r * 0.299 + g * 0.587 + b * 0.114);

                // The weights add up to 1, so channels in 0 to 255 already give a value in 0 to
                // 255; these two checks only keep that bound explicit.
                if (gray < 0) gray = 0;
                if (gray > 0xff) gray = 0xff;

                // Values above 127 become negative as a signed byte. The buffer holds the unsigned
                // 0 to 255 pattern.
                buffer[i] = (byte) gray;
            }

            // The BKImage is built before dest is recycled; it needs only buffer, which does not
            // depend on dest.
            BKImage bkImage = new BKImage(buffer, width, height);

            dest.recycle();

            return bkImage;
        }
    }

    public static class BKPoint {
        public float x;
        public float y;

        public BKPoint() {
        }

        /**
         * Coordinates are floats, and the no-argument constructor leaves both at 0.
         */
        public BKPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class BKRect {
        /**
         * Stored as origin plus size, not as edges, so the right edge is left + width;
         * SetRegionOfInterest writes the same four values.
         */
        public BKRect(float left, float top, float width, float height)
        {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
        public float left;
        public float top;
        public float width;
        public float height;
    }

    public static class BKLocation {
        public BKLocation() {
            // All four slots start as null until they are filled in.
            points = new BKPoint[4];
        }

        /**
         * warpBitmapFromLocationPoints reads points[0] to points[3] as the corners and rejects a
         * null slot, so a location passed to it must have all four filled.
         */
        public BKPoint[] points;
        /** The name of an extra location ("picture", "signature", "document", "main"); null for the main location. */
        public String locationName;
    }

    public static class BKKeyValue{
        public String key;
        public String value;
    }

    public static class Result {
        public Syledex.BarcodeType barcodeType;
        public String barcodeTypeName;
        public BKLocation location;
        public String textualData;
        public byte[] binaryData;
        public String characterSet;
        /**
         * Free-form key and value pairs; nothing in Java interprets them.
         */
        public BKKeyValue[] extra;
        public BKImageDescriptor[] images;
        /** The named locations found beside the code itself (ID documents); null when there are none. */
        public BKLocation[] extraLocations;

        /**
         * Returns the extra location of the given name, or null when the result has none.
         */
        public BKLocation getLocationFromExtras(String name) {
            // A null array means no extras; an empty array also returns null, after the loop finds
            // nothing.
            if (extraLocations == null) return null;
            for (BKLocation location : extraLocations) {
                // The first match wins, so a later location with the same name is never returned.
                // A null name throws NullPointerException once a non-null location is reached,
                // because equals is called on name.
                if (location != null && name.equals(location.locationName)) return location;
            }
            return null;
        }
    }

    /**
     * A named image attached to a result ("picture", "signature", "document", "main").
     */
    public static class BKImageDescriptor {
        public Bitmap image;
        public String name;

        public BKImageDescriptor(Bitmap image, String name) {
            this.image = image;
            this.name = name;
        }
    }

    public static class BKImageUtils {
        /**
         * Warps the quadrilateral of the four points (clockwise from top-left) into an upright
         * rectangle. aspect is width / height of the output, 0 for the edge lengths; rotation turns
         * the output by 90 degree steps (0 to 3); offsetX, offsetY move the source points and
         * margin widens the output on each side. Throws IllegalArgumentException on a bad input.
         */
        public static Bitmap warpBitmapFromLocationPoints(Bitmap source, BKPoint[] points, int offsetX, int offsetY, float aspect, int rotation, float margin, boolean keepAlpha) {
            // Only the first four points are read; any further entries are ignored.
            if (source == null || points == null || points.length < 4)
                throw new IllegalArgumentException("A bitmap and four points are needed");
            // Flattened as x0, y0, x1, y1, x2, y2, x3, y3, the layout setPolyToPoly expects.
            float[] src = new float[8];
            for (int i = 0; i < 4; i++) {
                if (points[i] == null) throw new IllegalArgumentException("Point " + i + " is null");
                // The offsets are added to every point before measuring, so they move the source
                // quad without changing its size.
                src[i * 2] = points[i].x + offsetX;
                src[i * 2 + 1] = points[i].y + offsetY;
            }
            // Opposite edges: top is point 0 to 1, bottom 3 to 2, left 0 to 3, right 1 to 2. For
            // corners (10,10), (110,10), (110,60), (10,60), top and bottom are 100 and left and
            // right are 50.
            float top = (float) Math.hypot(src[2] - src[0], src[3] - src[1]);
            float bottom = (float) Math.hypot(src[4] - src[6], src[5] - src[7]);
            float left = (float) Math.hypot(src[6] - src[0], src[7] - src[1]);
            float right = (float) Math.hypot(src[4] - src[2], src[5] - src[3]);
            // Taking the longer of each pair of opposite edges keeps the output at least as large
            // as the largest side, so a foreshortened edge is stretched rather than the long one
            // shrunk.
            float width = Math.max(top, bottom);
            float height = Math.max(left, right);
            // A positive aspect overrides the measured height: width 100 with aspect 2 gives
            // height 50. Zero or a negative value keeps the edge lengths.
            if (aspect > 0) height = width / aspect;
            // The margin is added after the aspect, so it doesn't change the proportions of the
            // inner area: 100 x 50 with margin 5 becomes 110 x 60.
            width += 2 * margin;
            height += 2 * margin;
            // This tests the size including the margin, so a negative margin can also trigger it.
            if (width < 1 || height < 1) throw new IllegalArgumentException("The points enclose no area");
            // Odd rotations swap the output dimensions. Since 90 * rotation and rotation & 3 agree
            // modulo 360, values outside 0 to 3 act like their remainder, e.g. -1 acts as 3.
            boolean turned = (rotation & 1) == 1;
            // With the 110 x 60 example and rotation 1, the output is 60 wide and 110 tall;
            // rounding makes both whole pixels.
            int outWidth = Math.round(turned ? height : width);
            int outHeight = Math.round(turned ? width : height);
            // The inner corners in the same order as src: with width 110 and margin 5, x runs from
            // 5 to 105. The margin band maps to whatever surrounds the quad in the source, not to
            // blank space.
            float[] dst = {margin, margin, width - margin, margin, width - margin, height - margin, margin, height - margin};
            Matrix matrix = new Matrix();
            // With four point pairs this computes a full perspective transform; false means no
            // such transform exists for these points.
            if (!matrix.setPolyToPoly(src, 0, dst, 0, 4))
                throw new IllegalArgumentException("The points can't be mapped");
            // The rotation is applied after the warp and turns around the origin, which moves the
            // content to negative coordinates; the switch below moves it back inside the output.
            matrix.postRotate(90 * rotation);
            switch (rotation & 3) {
                // A 90 degree turn maps (x, y) to (-y, x), so x falls in [-outWidth, 0] and is
                // shifted right by outWidth. 180 degrees negates both axes, and 270 degrees
                // negates only y.
                case 1: matrix.postTranslate(outWidth, 0); break;
                case 2: matrix.postTranslate(outWidth, outHeight); break;
                case 3: matrix.postTranslate(0, outHeight); break;
                default: break;
            }
            // RGB_565 has no alpha channel and starts black; ARGB_8888 starts fully transparent.
            // Output pixels that map outside the source bitmap keep that starting value.
            Bitmap output = Bitmap.createBitmap(outWidth, outHeight, keepAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(output);
            // The filter flag samples bilinearly, which smooths the result when the warp scales or
            // skews the source.
            canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            return output;
        }
    }

    public static class LicenseCheckResult
    {
        public int code;

        public String message = "Error";

        /**
         * Until it is overwritten, a result reports code -1 with the message "Error".
         */
        LicenseCheckResult()
        {
            code = -1;
        }
    }

    public static class BKImage {
        public byte[] pixels;
        public int width;
        public int height;

        /**
         * Nothing checks that pixels.length equals width * height; BitmapToBKImage keeps that
         * relation for the images it builds.
         */
        public BKImage(byte[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    public static class Config implements Cloneable {
        /**
         * These values are passed as the type argument of SetGlobalOption and GetGlobalOption.
         */
        public final static int GlobalOption_SetMaximumThreads = 0;
        public final static int GlobalOption_UseGPU = 1;
        public final static int GlobalOption_MulticodeCachingEnabled = 2;
        public final static int GlobalOption_MulticodeCachingDuration = 3;

        /**
         * Filled only by InitializeWithLicenseKey, in DecoderType declaration order. It holds the
         * same objects as the public decoder fields, so a flag set through either is seen by both.
         */
        private List<SpecificConfig> allConfigs = new ArrayList<SpecificConfig>();
        /**
         * Filled by ConfigInit. GetEnabledDecoders reads it at the same indexes as allConfigs, so
         * it must be filled before that method is called.
         */
        private List<DecoderType> allDecoders = new ArrayList<>();
        int handle;

        public boolean enableMisshaped1D;
        public boolean enableVINRestrictions;
        public DecodingSpeed decodingSpeed;
        public BKRect regionOfInterest;
        public boolean upcEanDeblur;
        public FormattingType formattingType;
        public int duplicatesDelayMs;
        public String encodingCharacterSet;
        public int maximumResultsCount;
        public int enableComposite;

        public AztecConfig Aztec;
        public AztecCompactConfig AztecCompact;
        public QRConfig QR;
        public QRMicroConfig QRMicro;
        public Code128Config Code128;
        public Code93Config Code93;
        public Code39Config Code39;
        public Code32Config Code32;
        public TelepenConfig Telepen;
        public CodabarConfig Codabar;
        public Code11Config Code11;
        public MsiConfig Msi;
        public UpcAConfig UpcA;
        public UpcEConfig UpcE;
        public UpcE1Config UpcE1;
        public Ean13Config Ean13;
        public Ean8Config Ean8;
        public PDF417Config PDF417;
        public PDF417MicroConfig PDF417Micro;
        public DatamatrixConfig Datamatrix;
        public Code25Config Code25;
        public Interleaved25Config Interleaved25;
        public ITF14Config ITF14;
        public IATA25Config IATA25;
        public Matrix25Config Matrix25;
        public Datalogic25Config Datalogic25;
        public COOP25Config COOP25;
        public DotcodeConfig Dotcode;
        public IDDocumentConfig IDDocument;
        public Databar14Config Databar14;
        public DatabarLimitedConfig DatabarLimited;
        public DatabarExpandedConfig DatabarExpanded;
        public PostalIMBConfig PostalIMB;
        public PostnetConfig Postnet;
        public PlanetConfig Planet;
        public AustralianPostConfig AustralianPost;
        public RoyalMailConfig RoyalMail;
        public KIXConfig KIX;
        public JapanesePostConfig JapanesePost;
        public MaxiCodeConfig MaxiCode;
        public OCRTextConfig OCRText;

        /**
         * A deep copy: every decoder config and the region of interest are copied, so a flag
         * changed on the clone leaves this config as it is. The native handle is shared.
         */
        @Override
        public Config clone() {
            try {
                // The shallow copy carries over the primitives, the enum references and handle,
                // and still points at this config's lists and decoder objects until the lines
                // below replace them.
                Config copy = (Config) super.clone();
                // Fresh lists, so entries can be replaced on the copy without touching this
                // config's lists.
                copy.allConfigs = new ArrayList<>(allConfigs);
                copy.allDecoders = new ArrayList<>(allDecoders);
                if (regionOfInterest != null)
                    copy.regionOfInterest = new BKRect(regionOfInterest.left, regionOfInterest.top, regionOfInterest.width, regionOfInterest.height);
                // getFields returns only public fields. The static int options are not
                // SpecificConfig and are skipped, and a null decoder field fails instanceof and
                // stays null in the copy.
                for (Field field : Config.class.getFields()) {
                    Object original = field.get(this);
                    if (original instanceof SpecificConfig) {
                        // Each decoder config is cloned on its own; its fields are primitives,
                        // enums and strings, so the shallow SpecificConfig clone is enough.
                        SpecificConfig specific = ((SpecificConfig) original).clone();
                        field.set(copy, specific);
                        // indexOf falls back to identity because SpecificConfig doesn't override
                        // equals. The position found in this list is also valid in the copy, which
                        // started as a copy of it.
                        int index = allConfigs.indexOf(original);
                        if (index >= 0) copy.allConfigs.set(index, specific);
                    }
                }
                return copy;
            } catch (CloneNotSupportedException | IllegalAccessException e) {
                // Neither exception is expected here, since Config is Cloneable and getFields
                // yields only accessible public fields.
                throw new IllegalStateException(e);
            }
        }

        /**
         * The list is cleared first, so repeated calls do not duplicate entries. allDecoders is
         * filled in enum declaration order, which is the order GetEnabledDecoders relies on.
         */
        void ConfigInit(){
            // Overwrites any earlier region with a new object, so a BKRect obtained before this
            // call is no longer the one this config uses.
            regionOfInterest = new BKRect(0, 0, 100, 100);

            allDecoders.clear();
            for(DecoderType item : DecoderType.values())
            {
                // values() returns the constants in declaration order, so index i holds the
                // DecoderType whose value is i.
                allDecoders.add(item);
            }
        }

        /**
         * This is a linear search. It returns null when no config has the requested type, for
         * example before allConfigs has been filled.
         */
        public SpecificConfig GetConfigForDecoder(DecoderType type){
            // Returns the first config whose decoderType matches. A type that was never set on any
            // config, or an empty allConfigs, gives null.
            for (int i = 0; i < allConfigs.size(); i++){
                if (allConfigs.get(i).decoderType == type){
                    return allConfigs.get(i);
                }
            }
            return null;
        }

        /**
         * This changes the existing regionOfInterest in place, so it needs ConfigInit to have
         * created it first.
         */
        public void SetRegionOfInterest(float left, float top, float width, float height){
            // The fields of the existing object are changed in place, so a regionOfInterest that
            // is still null makes this throw NullPointerException.
            regionOfInterest.left = left;
            regionOfInterest.top = top;
            regionOfInterest.width = width;
            regionOfInterest.height = height;
        }

        /**
         * allConfigs[i] and allDecoders[i] must describe the same decoder. The result keeps enum
         * order and is trimmed to the number of enabled entries. It is empty if none are enabled.
         */
        public DecoderType[] GetEnabledDecoders() {
            // Worked example: if only QR (index 2) and Ean13 (index 13) are enabled, decoders gets
            // [QR, Ean13] followed by nulls, and index ends at 2.
            DecoderType[] decoders = new DecoderType[allConfigs.size()];
            int index = 0;
            for (int i = 0; i < allConfigs.size(); i++) {
                if (allConfigs.get(i).enabled) {
                    // The DecoderType comes from allDecoders, not from the config's own
                    // decoderType field, which is why the two lists must stay aligned.
                    decoders[index++] = allDecoders.get(i);
                }
            }
            // Copies the filled prefix into an exact-size array, so callers never see the trailing
            // nulls.
            DecoderType[] finalDecoders = new DecoderType[index];
            for (int i = 0; i < index; i++){
                finalDecoders[i] = decoders[i];
            }
            return finalDecoders;
        }

        public DecoderType[] GetAvailableDecoders(){
            // A new array each call, so changing it does not change allDecoders. It is empty until
            // ConfigInit has run.
            DecoderType[] decoders = new DecoderType[allDecoders.size()];
            for (int i = 0; i < allDecoders.size(); i++){
                decoders[i] = allDecoders.get(i);
            }
            return decoders;
        }

        /**
         * Every flag is cleared first, so any type missing from the array ends up disabled. An
         * empty array disables everything, and a repeated type changes nothing. A null array
         * throws only after all flags have been cleared.
         */
        public void SetEnabledDecoders(DecoderType[] decoders) {
            // Writes through the public fields. allConfigs holds the same objects, including after
            // clone, so GetEnabledDecoders sees these changes.
            Aztec.enabled = false;
            AztecCompact.enabled = false;
            QR.enabled = false;
            QRMicro.enabled = false;
            Code128.enabled = false;
            Code93.enabled = false;
            Code39.enabled = false;
            Code32.enabled = false;
            Telepen.enabled = false;
            Code11.enabled = false;
            Codabar.enabled = false;
            Msi.enabled = false;
            UpcA.enabled = false;
            UpcE.enabled = false;
            UpcE1.enabled = false;
            Ean13.enabled = false;
            Ean8.enabled = false;
            PDF417.enabled = false;
            PDF417Micro.enabled = false;
            Datamatrix.enabled = false;
            Code25.enabled = false;
            Interleaved25.enabled = false;
            ITF14.enabled = false;
            IATA25.enabled = false;
            Matrix25.enabled = false;
            Datalogic25.enabled = false;
            COOP25.enabled = false;
            Dotcode.enabled = false;
            IDDocument.enabled = false;
            Databar14.enabled = false;
            DatabarLimited.enabled = false;
            DatabarExpanded.enabled = false;
            PostalIMB.enabled = false;
            Postnet.enabled = false;
            Planet.enabled = false;
            AustralianPost.enabled = false;
            RoyalMail.enabled = false;
            KIX.enabled = false;
            JapanesePost.enabled = false;
            MaxiCode.enabled = false;
            OCRText.enabled = false;
            // A null element throws NullPointerException in the switch, after the earlier elements
            // have already been enabled.
            for (DecoderType decoder : decoders) {
                switch(decoder) {
                    case Aztec: Aztec.enabled = true;
                        break;
                    case AztecCompact: AztecCompact.enabled = true;
                        break;
                    case QR: QR.enabled = true;
                        break;
                    case QRMicro: QRMicro.enabled = true;
                        break;
                    case Code128: Code128.enabled = true;
                        break;
                    case Code93: Code93.enabled = true;
                        break;
                    case Code39: Code39.enabled = true;
                        break;
                    case Code32: Code32.enabled = true;
                        break;
                    case Telepen: Telepen.enabled = true;
                        break;
                    case Code11: Code11.enabled = true;
                        break;
                    case Codabar: Codabar.enabled = true;
                        break;
                    case Msi: Msi.enabled = true;
                        break;
                    case UpcA: UpcA.enabled = true;
                        break;
                    case UpcE: UpcE.enabled = true;
                        break;
                    case UpcE1: UpcE1.enabled = true;
                        break;
                    case Ean13: Ean13.enabled = true;
                        break;
                    case Ean8: Ean8.enabled = true;
                        break;
                    case PDF417: PDF417.enabled = true;
                        break;
                    case PDF417Micro: PDF417Micro.enabled = true;
                        break;
                    case Datamatrix: Datamatrix.enabled = true;
                        break;
                    case Code25: Code25.enabled = true;
                        break;
                    case Interleaved25: Interleaved25.enabled = true;
                        break;
                    case ITF14: ITF14.enabled = true;
                        break;
                    case IATA25: IATA25.enabled = true;
                        break;
                    case Matrix25: Matrix25.enabled = true;
                        break;
                    case Datalogic25: Datalogic25.enabled = true;
                        break;
                    case COOP25: COOP25.enabled = true;
                        break;
                    case Dotcode: Dotcode.enabled = true;
                        break;
                    case IDDocument: IDDocument.enabled = true;
                        break;
                    case Databar14: Databar14.enabled = true;
                        break;
                    case DatabarLimited: DatabarLimited.enabled = true;
                        break;
                    case DatabarExpanded: DatabarExpanded.enabled = true;
                        break;
                    case PostalIMB: PostalIMB.enabled = true;
                        break;
                    case Postnet: Postnet.enabled = true;
                        break;
                    case Planet: Planet.enabled = true;
                        break;
                    case AustralianPost: AustralianPost.enabled = true;
                        break;
                    case RoyalMail: RoyalMail.enabled = true;
                        break;
                    case KIX: KIX.enabled = true;
                        break;
                    case JapanesePost: JapanesePost.enabled = true;
                        break;
                    case MaxiCode: MaxiCode.enabled = true;
                        break;
                    case OCRText: OCRText.enabled = true;
                        break;
                    // Every current DecoderType has a case above, so default is reached only by a
                    // constant added to the enum without a matching case.
                    default:
                        break;
                }
            }
        }
    }

    public static class SpecificConfig implements Cloneable {
        public DecoderType decoderType;
        public String typeName;
        /**
         * Read by GetEnabledDecoders and written by SetEnabledDecoders.
         */
        public boolean enabled;
        public boolean licensed;
        public int minimumLength;
        public int maximumLength;
        public int expectedCount;

        /**
         * It returns -1 and leaves both bounds unchanged if either value is negative. The order
         * check applies only when both are positive. For example, (5, 3) is rejected, but (5, 0)
         * and (0, 3) are stored.
         */
        public int setLengthRange(int min, int max)
        {
            if(min < 0 || max < 0){
                return -1;
            }
            if(min > 0 && max > 0 && max < min){
                return -1;
            }
            this.minimumLength = min;
            this.maximumLength = max;
            return 0;
        }

        /**
         * super.clone copies the runtime subclass, so a QRConfig clone keeps multiPartMerge and
         * dpmMode along with the shared fields.
         */
        @Override
        protected SpecificConfig clone() throws CloneNotSupportedException {
            return (SpecificConfig) super.clone();
        }
    }

    public static class QRConfig extends SpecificConfig {
        public boolean multiPartMerge;
        public boolean dpmMode;
    }

    public static class QRMicroConfig extends SpecificConfig {
        public boolean dpmMode;
    }

    public static class AztecConfig extends SpecificConfig {

    }

    public static class AztecCompactConfig extends SpecificConfig {

    }

    public static class Code39Config extends SpecificConfig {
        public Code39ChecksumType checksumType;
    }

    public static class Code93Config extends SpecificConfig {

    }

    public static class Code128Config extends SpecificConfig {

    }

    public static class CodabarConfig extends SpecificConfig {

    }
    public static class Code11Config extends SpecificConfig {
        public Code11ChecksumType checksumType;
    }

    public static class MsiConfig extends SpecificConfig {
        public MsiChecksumType checksumType;
    }

    public static class UpcAConfig extends SpecificConfig {

    }

    public static class UpcEConfig extends SpecificConfig {
        /**
         * UpcE and UpcE1 each carry their own copy of this flag; setting one does not change the
         * other.
         */
        public boolean expandToUPCA;
    }

    public static class UpcE1Config extends SpecificConfig {
        public boolean expandToUPCA;

    }

    public static class Ean13Config extends SpecificConfig {

    }

    public static class Ean8Config extends SpecificConfig {

    }

    public static class PDF417Config extends SpecificConfig {

    }

    public static class PDF417MicroConfig extends SpecificConfig {

    }

    public static class DatamatrixConfig extends SpecificConfig {
        public boolean dpmMode;
    }

    public static class Code25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class Interleaved25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class IATA25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class ITF14Config extends SpecificConfig {

    }

    public static class Matrix25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class Datalogic25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class COOP25Config extends SpecificConfig {
        public StandardChecksumType checksumType;
    }

    public static class Code32Config extends SpecificConfig {

    }

    public static class TelepenConfig extends SpecificConfig {

    }

    public static class DotcodeConfig extends SpecificConfig {

    }

    public static class IDDocumentConfig extends SpecificConfig {
        public StandardChecksumType masterChecksumType;
    }

    public static class Databar14Config extends SpecificConfig {

    }

    public static class DatabarLimitedConfig extends SpecificConfig {

    }

    public static class DatabarExpandedConfig extends SpecificConfig {

    }

    public static class PostalIMBConfig extends SpecificConfig {

    }

    public static class PostnetConfig extends SpecificConfig {

    }

    public static class PlanetConfig extends SpecificConfig {

    }

    public static class AustralianPostConfig extends SpecificConfig {

    }

    public static class RoyalMailConfig extends SpecificConfig {

    }

    public static class KIXConfig extends SpecificConfig {

    }

    public static class JapanesePostConfig extends SpecificConfig {

    }

    public static class MaxiCodeConfig extends SpecificConfig {

    }

    public static class OCRTextConfig extends SpecificConfig {

    }

    public enum FormattingType
    {
        Disabled(0),
        Automatic(1),
        GS1(2),
        AAMVA(3);

        /**
         * Private with no getter, so in Java the number is used only by the valueOf lookup.
         */
        private int value;
        private static Map map = new HashMap<>();

        FormattingType(int value) {
            this.value = value;
        }
        static {
            // The map is filled in this block and not in the constructor, because the enum
            // constants are constructed before map is assigned.
            for (FormattingType type : FormattingType.values()) {
                map.put(type.value, type);
            }
        }

        /**
         * An unknown code returns null. This overloads the inherited valueOf(String), which looks
         * up by name instead.
         */
        public static FormattingType valueOf(int formattingType) {
            // The int is boxed to an Integer key for the lookup. A code with no constant, such as
            // 4, returns null.
            return (FormattingType) map.get(formattingType);
        }
    }

    public enum DecodingSpeed
    {
        Fast(0),
        Normal(1),
        Slow(2);

        private int value;
        private static Map map = new HashMap<>();

        DecodingSpeed(int value) {
            this.value = value;
        }
        static {
            // Runs after all three constants exist, mapping 0, 1 and 2 to Fast, Normal and Slow.
            for (DecodingSpeed type : DecodingSpeed.values()) {
                map.put(type.value, type);
            }
        }

        public static DecodingSpeed valueOf(int decodingSpeed) {
            // Returns null for any code outside 0 to 2.
            return (DecodingSpeed) map.get(decodingSpeed);
        }
    }

    /**
     * These numbers match BarcodeType one for one, and the allConfigs order in
     * InitializeWithLicenseKey must follow this declaration order.
     */
    public enum DecoderType
    {
        Aztec(0),
        AztecCompact(1),
        QR(2),
        QRMicro(3),
        Code128(4),
        Code93(5),
        Code39(6),
        Codabar(7),
        Code11(8),
        Msi(9),
        UpcA(10),
        UpcE(11),
        UpcE1(12),
        Ean13(13),
        Ean8(14),
        PDF417(15),
        PDF417Micro(16),
        Datamatrix(17),
        Code25(18),
        Interleaved25(19),
        ITF14(20),
        IATA25(21),
        Matrix25(22),
        Datalogic25(23),
        COOP25(24),
        Code32(25),
        Telepen(26),
        Dotcode(27),
        IDDocument(28),
        Databar14(29),
        DatabarLimited(30),
        DatabarExpanded(31),
        PostalIMB(32),
        Postnet(33),
        Planet(34),
        AustralianPost(35),
        RoyalMail(36),
        KIX(37),
        JapanesePost(38),
        MaxiCode(39),
        OCRText(40);

        private int value;
        private static Map map = new HashMap<>();

        DecoderType(int value) {
            this.value = value;
        }

        static {
            for (DecoderType type : DecoderType.values()) {
                // Each of the 41 distinct values from 0 to 40 gets one entry, so no constant
                // overwrites another in the map.
                map.put(type.value, type);
            }
        }

        /**
         * It returns null for any number outside 0 to 40.
         */
        public static DecoderType valueOf(int decoderType) {
            return (DecoderType) map.get(decoderType);
        }
    }

    public enum StandardChecksumType
    {
        Disabled(0),
        Enabled(1);

        private int value;
        private static Map map = new HashMap<>();

        StandardChecksumType(int value) {
            this.value = value;
        }

        static {
            // Maps 0 to Disabled and 1 to Enabled; Code39ChecksumType repeats the same pair as a
            // separate type.
            for (StandardChecksumType type : StandardChecksumType.values()) {
                map.put(type.value, type);
            }
        }

        public static StandardChecksumType valueOf(int checksumType) {
            // Returns null for any code other than 0 or 1.
            return (StandardChecksumType) map.get(checksumType);
        }
    }

    public enum Code39ChecksumType
    {
        Disabled(0),
        Enabled(1);

        private int value;
        private static Map map = new HashMap<>();

        Code39ChecksumType(int value) {
            this.value = value;
        }

        static {
            for (Code39ChecksumType type : Code39ChecksumType.values()) {
                map.put(type.value, type);
            }
        }

        public static Code39ChecksumType valueOf(int checksumType) {
            // Returns null for any code other than 0 or 1.
            return (Code39ChecksumType) map.get(checksumType);
        }
    }

    public enum Code11ChecksumType
    {
        Disabled(0),
        Single(1),
        Double(2);

        private int value;
        private static Map map = new HashMap<>();

        Code11ChecksumType(int value) {
            this.value = value;
        }

        static {
            for (Code11ChecksumType type : Code11ChecksumType.values()) {
                map.put(type.value, type);
            }
        }

        public static Code11ChecksumType valueOf(int checksumType) {
            // Returns null for any code outside 0 to 2.
            return (Code11ChecksumType) map.get(checksumType);
        }
    }

    public enum MsiChecksumType
    {
        Disabled(0),
        Mod10(1),
        Mod11(2),
        Mod1010(3),
        Mod1110(4),
        Mod11IBM(5),
        Mod1110IBM(6);

        private int value;
        private static Map map = new HashMap<>();

        MsiChecksumType(int value) {
            this.value = value;
        }

        static {
            for (MsiChecksumType type : MsiChecksumType.values()) {
                map.put(type.value, type);
            }
        }

        public static MsiChecksumType valueOf(int checksumType) {
            // Returns null for any code outside 0 to 6.
            return (MsiChecksumType) map.get(checksumType);
        }
    }

    /**
     * The same numbering as DecoderType is used, so a code converts between the two by value.
     */
    public enum BarcodeType
    {
        Aztec(0),
        AztecCompact(1),
        QR(2),
        QRMicro(3),
        Code128(4),
        Code93(5),
        Code39(6),
        Codabar(7),
        Code11(8),
        Msi(9),
        UpcA(10),
        UpcE(11),
        UpcE1(12),
        Ean13(13),
        Ean8(14),
        PDF417(15),
        PDF417Micro(16),
        Datamatrix(17),
        Code25(18),
        Interleaved25(19),
        ITF14(20),
        IATA25(21),
        Matrix25(22),
        Datalogic25(23),
        COOP25(24),
        Code32(25),
        Telepen(26),
        Dotcode(27),
        IDDocument(28),
        Databar14(29),
        DatabarLimited(30),
        DatabarExpanded(31),
        PostalIMB(32),
        Postnet(33),
        Planet(34),
        AustralianPost(35),
        RoyalMail(36),
        KIX(37),
        JapanesePost(38),
        MaxiCode(39),
        OCRText(40);

        private int value;
        private static Map map = new HashMap<>();

        BarcodeType(int value) {
            this.value = value;
        }

        static {
            for (BarcodeType type : BarcodeType.values()) {
                // Each of the 41 distinct values from 0 to 40 gets one entry, the same numbering
                // that DecoderType's map uses.
                map.put(type.value, type);
            }
        }

        public static BarcodeType valueOf(int barcodeType) {
            // Returns null for any number outside 0 to 40, like DecoderType.valueOf.
            return (BarcodeType) map.get(barcodeType);
        }
    }

    public interface LicenseCheckListener
    {
        /**
         * A network failure delivers code -1 with the message "Error communicating with server.";
         * otherwise the result comes from ProccessServerResponse.
         */
        void onLicenseCheck(LicenseCheckResult result);
    }

    public interface DecodingBKImageResultListener {
        /**
         * Listener type taken by the DecodeImageAsync overload that accepts a BKImage.
         */
        void onDecoded(Result[] result, BKImage image);
    }

    public interface DecodingImageResultListener {
        /**
         * Listener type taken by the DecodeImageAsync overload that accepts a platform Image.
         */
        void onDecoded(Result[] result, Image image);
    }
}
