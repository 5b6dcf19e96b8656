/*
 * Callable that defers a call to l_2.N with the two references captured at construction, so it can
 * be submitted to an executor; call() always returns null.
 */
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class f2 implements Callable {
    public final l_2 a;
    public final d_2 b;

    public f2(l_2 billingClientImpl, d_2 billingClientStateListener){
        this.a = billingClientImpl;
        this.b = billingClientStateListener;
    }

    @Override
    public final Object call() {
        l_2.N(this.a, this.b);
        return null;
    }
}
