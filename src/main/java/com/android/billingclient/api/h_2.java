/*
 * Immutable pair set in the constructor: a() returns the first string, marked non-null, and b()
 * the second, which may be null.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds a pair of strings.
 */
@zze
public final class h_2 {
    private final String a;
    @Nullable private final String b;

    h_2(String key, @Nullable String value) {
        this.a = key;
        this.b = value;
    }

    @NonNull
    public String a() {
        return a;
    }

    @Nullable
    public String b() {
        return b;
    }
}
