/*
 * Runs l_2.F on the stored l_2 instance and f0 as a Callable task; call() always returns null.
 */
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class j1 implements Callable {
    public final l_2 a;
    public final f0 b;

    public j1(l_2 client, f0 listener) {
        this.a = client;
        this.b = listener;
    }

    @Override
    public final Object call() {
        l_2.F(this.a, this.b);
        return null;
    }
}
