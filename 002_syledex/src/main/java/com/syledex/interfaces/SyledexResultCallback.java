package com.syledex.interfaces;

import android.graphics.Bitmap;

import com.syledex.Syledex;

 /**
  * Called when scanning finishes, with the Syledex.Result array and a bitmap.
  */
 public interface SyledexResultCallback {
    void scanningFinished(Syledex.Result[] results, Bitmap bitmap);
}
