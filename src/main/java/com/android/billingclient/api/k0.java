/*
 * Empty value type with a builder: k0.a() gives a fresh a_2, whose a() returns a new k0 that
 * carries no data.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

@zzl
public final class k0 {

    @zzl
    public static final class a_2 {
        private a_2() {}

        @NonNull
        public k0 a() {
            return new k0();
        }

    }

    @NonNull
    public static a_2 a() {
        return new a_2();
    }

    private k0() {}
}
