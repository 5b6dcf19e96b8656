/*
 * Callback receiving an x_2 result and an h_2 pair that may be null.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@e5
public interface i_2 {
    void a(@NonNull x_2 billingResult, @Nullable h_2 productDetails);
}
