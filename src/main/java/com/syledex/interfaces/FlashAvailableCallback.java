/*
 * Single-method callback reporting whether a flash is available, as a boolean.
 */
package com.syledex.interfaces;

 public interface FlashAvailableCallback {
    void onFlashAvailable(boolean available);
}
