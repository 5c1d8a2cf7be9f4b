package com.syledex.interfaces;

import com.syledex.exceptions.SyledexException;

/**
 * Callback interface for configuration operations.
 * This interface provides methods to handle the success and failure outcomes of configuration operations.
 */
 public interface SyledexConfigCallback {

    /**
     * Called when the configuration operation is successful.
     */
    void onSuccess();

    /**
     * Called when the configuration operation fails.
     *
     * @param exception The exception that occurred during the configuration operation.
     */
    void onFail(SyledexException exception);
}
