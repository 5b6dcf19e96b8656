package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Listener that receives the result of an operation.
 */
@Deprecated
@f6
public interface g0 {

    /**
     * Receives the result when the operation completes.
     */
    void a(@NonNull x_2 result);
}
