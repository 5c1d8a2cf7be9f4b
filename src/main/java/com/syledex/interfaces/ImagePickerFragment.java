package com.syledex.interfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.io.InputStream;

/**
 * Headless fragment that opens the system image picker once it starts, decodes the picked image
 * and hands the Bitmap to its listener, or null when the pick is cancelled or cannot be decoded.
 */
public class ImagePickerFragment extends Fragment {

    private static final String TAG = "ImagePickerFragment";

    public interface OnImagePickedListener {
        void onImagePicked(Bitmap bitmap);
    }

    private OnImagePickedListener listener;
    /** The picker is opened only once, though onStart runs again when the picker returns. */
    private boolean pickerLaunched = false;

    /**
     * registerForActivityResult has to run before the fragment is created, so the launcher is
     * built in a field initializer rather than in onStart.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImageUri);

    public void setOnImagePickedListener(OnImagePickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!pickerLaunched) {
            pickerLaunched = true;
            pickImage.launch("image/*");
        }
    }

    /** A null uri means the pick was cancelled. */
    private void onImageUri(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            try (InputStream stream = requireContext().getContentResolver().openInputStream(uri)) {
                // decodeStream returns null for data it cannot decode. A failure to open or read
                // the stream is logged and also leaves bitmap null, so the listener still gets
                // exactly one call.
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                Log.e(TAG, "Could not read picked image: " + e.getMessage());
            }
        }
        // Without a listener the decoded bitmap is simply dropped.
        if (listener != null) {
            listener.onImagePicked(bitmap);
        }
    }
}
