package com.syledex.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Build;
import android.util.Log;

import com.syledex.Syledex;
import com.syledex.SyledexConfig;
import com.syledex.enums.CameraVersion;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Chooses the camera backend and converts camera2 frames to NV21.
 */
public class CameraFactory {

    private static final String TAG = "c";
    /**
     * Written as a side effect of supportsCamera2 and read right afterwards when building
     * Camera2Controller.
     */
    private static String selectedCameraId;

    public static CameraController createController(Context context, boolean forceCamera1,
                                                   SyledexPreviewFramesCallback previewFrameCallback,
                                                   CameraCallback cameraCallback) {

        WeakReference<SyledexPreviewFramesCallback> weakPreviewFrameCallback = new WeakReference<>(previewFrameCallback);
        WeakReference<CameraCallback> weakCameraCallback = new WeakReference<>(cameraCallback);

        // Camera1 is used when it is forced, when there is no camera service, or when the camera2
        // hardware level is too low.
        if (!forceCamera1) {
            CameraManager cameraManager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

            if (cameraManager != null) {
                CameraVersion cameraVersion = detectCameraVersion(cameraManager);

                if (cameraVersion == CameraVersion.CAMERA_VERSION_2) {
                    return new Camera2Controller(cameraManager, selectedCameraId, weakPreviewFrameCallback, weakCameraCallback);
                }
            }
        }

        // The Camera1 fallback always opens camera id "0".
        return new Camera1Controller("0", weakPreviewFrameCallback, weakCameraCallback);
    }

    private static CameraVersion detectCameraVersion(CameraManager cameraManager) {
        if (supportsCamera2(cameraManager)) {
            return CameraVersion.CAMERA_VERSION_2;
        } else {
            return CameraVersion.CAMERA_VERSION_1;
        }
    }

    private static boolean supportsCamera2(CameraManager manager) {
        try {
            CameraCharacteristics characteristics = null;
            // Stops at the first back-facing camera. If there is none, the last listed camera
            // stays selected.
            for (String id : manager.getCameraIdList()) {
                selectedCameraId = id;
                characteristics = manager.getCameraCharacteristics(id);
                if (characteristics.LENS_FACING_BACK == characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    break;
                }
            }
            // An empty id list leaves this null and the method returns false.
            if (characteristics != null) {
                int hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                if (SyledexConfig.LogsEnabled) {
                    Log.i(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL: " + hardwareLevel);
                }

                // LEVEL_3 exists only from API 24 (N), so older devices test FULL and LIMITED
                // only. LEGACY always leads to Camera1.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                                hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                                hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEVEL_3 :
                        hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                                hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
            }
        } catch (CameraAccessException | IllegalArgumentException exception) {
            if (SyledexConfig.LogsEnabled) {
                Log.e(TAG, "camera2 API is not allowed: " + exception.getMessage());
            }
        }
        return false;
    }

    // Copies the Y plane, then interleaves V and U samples to build NV21
    public static Syledex.BKImage yuv420ToNv21(Image image) {
        // For 640x480, Y takes 307200 bytes and each chroma plane 76800, giving 460800 bytes (1.5
        // per pixel).
        byte[] nv21;
        int ySize = image.getWidth() * image.getHeight();
        int uvSize = image.getWidth() * image.getHeight() / 4;

        nv21 = new byte[ySize + uvSize * 2];

        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();

        int rowStride = yPlane.getRowStride();
        int pos = 0;

        try {
            // Packed rows are copied in one bulk read. Padded rows are copied width bytes at a
            // time, skipping the stride padding.
            if (rowStride == image.getWidth()) {
                yBuffer.get(nv21, 0, ySize);
                pos += ySize;
            } else {
                // Starts one stride back so the first loop step lands on offset 0.
                long yBufferPos = -rowStride;
                while (pos < ySize) {
                    yBufferPos += rowStride;
                    yBuffer.position((int) yBufferPos);
                    yBuffer.get(nv21, pos, image.getWidth());
                    pos += image.getWidth();
                }
            }

            // U is indexed with V's strides, which relies on both chroma planes sharing the same
            // layout.
            rowStride = vPlane.getRowStride();
            int pixelStride = vPlane.getPixelStride();

            // NV21 stores one V then one U sample per 2x2 pixel block, giving width/2 by height/2
            // pairs. Absolute get() leaves buffer positions unchanged.
            for (int row = 0; row < image.getHeight() / 2; row++) {
                for (int col = 0; col < image.getWidth() / 2; col++) {
                    int vuPos = col * pixelStride + row * rowStride;
                    nv21[pos++] = vBuffer.get(vuPos);
                    nv21[pos++] = uBuffer.get(vuPos);
                }
            }

            // Resets position and limit moved by the Y reads; the bytes themselves are not
            // changed.
            yBuffer.clear();
            vBuffer.clear();
            uBuffer.clear();

        } catch (BufferUnderflowException | IndexOutOfBoundsException exception) {
            if (SyledexConfig.LogsEnabled) {
                Log.d(TAG, "YUV_420_888 can't be converted to NV21: " + exception.getMessage());
            }
        }

        // Returned even after a failed copy; bytes that were not filled stay zero.
        return new Syledex.BKImage(nv21, image.getWidth(), image.getHeight());
    }
}
