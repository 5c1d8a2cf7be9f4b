/*
 * Picks a camera implementation and turns camera2 Image frames into byte arrays wrapped in
 * Syledex.BKImage. createBKDCameraManager asks the camera service whether camera2 is usable, and
 * the probe in isCamera2Supported records a camera ID in the static cameraId as a side effect.
 * That ID is then handed to Camera2Manager, so the probe has to run before the constructor call.
 * Otherwise a LegacyCameraManager is built on ID "0". Two converters follow: one keeps only the Y
 * plane as grayscale, and the other repacks the three YUV_420_888 planes into NV21 order.
 */
package com.syledex.cameramanager;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.os.Build;

import com.syledex.Syledex;
import com.syledex.SyledexLog;
import com.syledex.enums.CameraVersion;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BKDCameraUtils {

    private static final String TAG = "BKDCameraUtils";
    /**
     * Set only by isCamera2Supported: it holds the first back-facing camera ID if one exists,
     * otherwise the last ID listed; createBKDCameraManager reads it right after the probe.
     */
    private static String cameraId;

    /**
     * Creates the CameraManager implementation regarding Camera2 Api status
     * @param context
     * @param forceCamera1
     * @param previewCallback
     * @param cameraCallback
     * @return
     */

    public static BKDCameraManager createBKDCameraManager(Context context, boolean forceCamera1, SyledexPreviewFramesCallback previewCallback, CameraCallback cameraCallback) {
        // Managers receive only weak references, which do not keep the callbacks from being
        // garbage collected, so callers need to hold their own strong references.
        WeakReference<SyledexPreviewFramesCallback> previewCallbackRef =  new WeakReference<>(previewCallback);
        WeakReference<CameraCallback> cameraCallbackRef =  new WeakReference<>(cameraCallback);
        // With forceCamera1 set, no probing happens and the legacy manager is returned directly.
        if (!forceCamera1) {
            CameraManager cameraManager;
            if ((cameraManager =  (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE)) != null) {
                CameraVersion cameraVersion = getCameraVersion(cameraManager);
                if (cameraVersion == CameraVersion.CAMERA_VERSION_2) {
                    // cameraId here is the value written by the getCameraVersion probe just above,
                    // so this call has to follow it.
                    return new Camera2Manager(cameraManager, cameraId, previewCallbackRef, cameraCallbackRef);
                }
            }
        }
        // Covers forced legacy mode, a null camera service and insufficient camera2 support; the
        // legacy manager is always opened on ID "0".
        return new LegacyCameraManager("0", previewCallbackRef, cameraCallbackRef);
    }

    // Get the Camera2 API support status of the current Android device
    private static CameraVersion getCameraVersion(CameraManager mCameraManager) {
        return isCamera2Supported(mCameraManager) ? CameraVersion.CAMERA_VERSION_2 : CameraVersion.CAMERA_VERSION_1;
    }

    // Get the status based on the INFO_SUPPORTED_HARDWARE_LEVEL enum parameter
    private static boolean isCamera2Supported(CameraManager mCameraManager) {
        CameraCharacteristics characteristics = null;
        int hardwareSupport;
        try {
            // The loop stops at the first back-facing lens; if there is none, characteristics and
            // cameraId end up on the last listed camera, and an empty list leaves characteristics
            // null.
            for (final String id : mCameraManager.getCameraIdList()) {
                characteristics = mCameraManager.getCameraCharacteristics(cameraId = id);
                if (CameraCharacteristics.LENS_FACING_BACK == characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    break;
                }
            }

            if (characteristics != null) {
                hardwareSupport = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                SyledexLog.i(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL: " + hardwareSupport);
            } else {
                return false;
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            SyledexLog.e(TAG, "camera2 API is not allowed: " + e.getMessage());
            return false;
        }
        // From API 24, LEVEL_3 also qualifies; LEGACY is rejected on both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return hardwareSupport == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                    hardwareSupport == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                    hardwareSupport == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3;
        } else {
            return hardwareSupport == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                    hardwareSupport == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
        }
    }


    /**
     * Copies only the Y plane into a tightly packed width*height array and ignores the U and V
     * planes. Example: width 640 with row stride 704 gives padding 64, so each row reads 640 bytes
     * and then skips 64.
     */
    public static Syledex.BKImage  camera2ImageToGrayScaledBKImage(Image image) {
        Syledex.BKImage syledexImage = null;
        final int width = image.getWidth();
        final int height = image.getHeight();
        byte[] grayscaleImage = new byte[width * height];
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        // Row stride minus width is the number of filler bytes that follow each row's pixels in
        // plane 0.
        int padding = planes[0].getRowStride() - width;
        byte[] arr = new byte[0];
        if (padding > 0) {
            arr = new byte[padding];
            // Iterate through each row and read 'width' bytes and skip 'padding' bytes
            for (int row = 0; row < height; row++) {
                buffer.get(grayscaleImage, row * width, width);
                // Skip the padding bytes to reach the start of the next row
                if (buffer.remaining() >= padding) {
                    buffer.get(arr, 0, padding);
                }
            }
        } else {
            // With no padding, the whole plane is copied in one bulk read.
            buffer.get(grayscaleImage, 0, grayscaleImage.length);
        }
        buffer.clear();

        syledexImage = new Syledex.BKImage(grayscaleImage.clone(), width, height);

        return syledexImage;
    }

    /**
     * Builds NV21: the full Y plane, followed by interleaved V,U bytes at quarter resolution.
     * Example: 640x480 gives ySize 307200 and uvSize 76800, so the array holds 460800 bytes. On a
     * buffer underflow or index error it logs and returns the partly filled array instead of
     * throwing.
     */
    public static Syledex.BKImage convertYUV_420_888toNV21(Image image) {

        ByteBuffer yBuffer;
        ByteBuffer uBuffer;
        ByteBuffer vBuffer;
        Syledex.BKImage syledexImage = null;
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int uvSize = width * height / 4;

        byte[] nv21 = new byte[ySize + uvSize * 2];

        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        yBuffer = yPlane.getBuffer();
        uBuffer = uPlane.getBuffer();
        vBuffer = vPlane.getBuffer();

        int rowStride = yPlane.getRowStride();

        int pos = 0;
        // When rows have no padding, Y is copied in one bulk read.
        if (rowStride == width) { // likely
            try {
                yBuffer.get(nv21, 0, ySize);
                pos += ySize;
            } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
                SyledexLog.d(TAG, "YUV_420_888 can't be converted to NV21: " + e.getMessage());
                return new Syledex.BKImage(nv21, image.getWidth(), image.getHeight());
            }
        } else {
            // Starting one stride below zero lets the loop add the stride first and land on offset
            // 0 for the first row. Example: stride 704 and width 640 read bytes 0..639, then
            // 704..1343, and so on.
            long yBufferPos = -rowStride; // not an actual position
            try {
                while (pos < ySize) {
                    yBufferPos += rowStride;
                    yBuffer.position((int) yBufferPos);
                    yBuffer.get(nv21, pos, width);
                    pos += width;
                }
            } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
                SyledexLog.d(TAG, "YUV_420_888 can't be converted to NV21: " + e.getMessage());
                return new Syledex.BKImage(nv21, image.getWidth(), image.getHeight());
            }
        }
        // The same offset also indexes the U buffer, so U is read with the V plane's row and pixel
        // strides.
        rowStride = vPlane.getRowStride();
        int pixelStride = vPlane.getPixelStride();

        int pos1;
        try {
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    // Absolute gets leave the buffer positions unchanged. Example: pixelStride 2
                    // and rowStride 640 put row 1, column 3 at 6 + 640 = 646.
                    pos1 = col * pixelStride + row * rowStride;
                    // NV21 stores each chroma pair with V first and U second.
                    nv21[pos++] = vBuffer.get(pos1);
                    nv21[pos++] = uBuffer.get(pos1);
                }
            }
            yBuffer.clear();
            vBuffer.clear();
            uBuffer.clear();
        } catch (BufferUnderflowException | IndexOutOfBoundsException e){
            SyledexLog.d(TAG, "YUV_420_888 can't be converted to NV21: " + e.getMessage());
            return new Syledex.BKImage(nv21, image.getWidth(), image.getHeight());
        }

        syledexImage = new Syledex.BKImage(nv21, image.getWidth(), image.getHeight());
        return syledexImage;
    }
}
