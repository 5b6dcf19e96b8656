/*
 * Timeout watchdog: when run, it cancels the future with interruption if it is still pending, logs
 * a warning, then runs the fallback runnable when one was given.
 */
package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.zzc;

import java.util.concurrent.Future;

public final class i2 implements Runnable {
    public final Future a;
    public final Runnable b;

    public i2(Future future, Runnable runnable){
        this.a = future;
        this.b = runnable;
    }

    @Override
    public final void run() {
        Future future = this.a;
        // A finished or already cancelled future is left alone, so the fallback runs only after
        // this watchdog attempts the cancel.
        if(future.isDone() || future.isCancelled()){
            return;
        }
        Runnable runnable = this.b;
        future.cancel(true);
        zzc.zzn("BillingClient", "Async task is taking too long, cancel it!");
        // The fallback is optional, and null skips it.
        if (runnable != null) {
            runnable.run();
        }
    }
}
