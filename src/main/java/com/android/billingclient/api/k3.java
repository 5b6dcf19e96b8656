/*
 * Handles the bundle delivered to the zzal callback and always reports an x_2 result to listener
 * a. A null bundle is logged through b.k with code 14 and the preset l4.h result, and l4.h is then
 * passed on. Otherwise the response code and message read from the bundle form the result.
 */
package com.android.billingclient.api;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.internal.play_billing.zzal;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzjs;
import com.google.android.gms.internal.play_billing.zzjz;

final class k3 extends zzal {

    final d_2 a;
    final h4 b;
    final int c;

    /**
     * Only the first three arguments are kept; the p3 argument is ignored.
     */
    k3(d_2 listener, h4 logger, int requestCode, p3 marker) {
        this.a = listener;
        this.b = logger;
        this.c = requestCode;
    }

    @Override
    public final void zza(Bundle bundle) throws RemoteException {
        if (bundle == null) {
            b.k(g4.b(zzjs.NULL_BUNDLE_FROM_IS_ALTERNATIVE_BILLING_ONLY_AVAILABLE_SERVICE_CALL, 14, l4.h, null, zzjz.BROADCAST_ACTION_UNSPECIFIED), c);
            a.a(l4.h);
        } else {
            int responseCode = zzc.zzb(bundle, "BillingClient");
            x_2 billingResult = l4.a(responseCode, zzc.zzj(bundle, "BillingClient"));
            // A nonzero code is logged to logcat and through b with code 14 and request code c,
            // while code 0 goes straight to the listener.
            if (responseCode != 0) {
                zzc.zzn("BillingClient", f1.access$3600(responseCode, "isAlternativeBillingOnlyAvailableAsync() failed. Response code: "));
                b.k(g4.b(zzjs.BILLING_RESULT_RECEIVED_FROM_PHONESKY, 14, billingResult, null, zzjz.BROADCAST_ACTION_UNSPECIFIED), c);
            }
            a.a(billingResult);
        }
    }
}
