/*
 * Builds logging payloads for BillingLogger and shortens exception info for them: a(Exception)
 * yields at most 40 characters of class name plus message, and b and c fill play_billing builders
 * and return the built message. Each method catches failures, logs them under the BillingLogger
 * tag and returns null, so callers must accept null. b and a catch Throwable, while c catches only
 * Exception, so errors raised inside c still propagate. The static initializer reads h4.a so that
 * h4's static fields, including its broadcast-action mapping, are set up whenever g4 is loaded.
 */
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.play_billing.zzbo;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzjj;
import com.google.android.gms.internal.play_billing.zzjl;
import com.google.android.gms.internal.play_billing.zzjn;
import com.google.android.gms.internal.play_billing.zzjp;
import com.google.android.gms.internal.play_billing.zzjq;
import com.google.android.gms.internal.play_billing.zzjs;
import com.google.android.gms.internal.play_billing.zzju;
import com.google.android.gms.internal.play_billing.zzjz;

/**
 *
 * Helpers used by BillingLogger to build the logging payloads.
 * As this is a highly internal class, all thrown exceptions are being caught.
 *
 *
 */
public final class g4 {

    public static final int a;

    static {
        a = 0;
        // Reading h4.a forces h4 to be initialized.
        int ignored = h4.a;
    }

    /**
     * Generates the exception info from the provided exception, truncated to 40 characters.
     *
     * @return The exception info if the provided exception is not null, null otherwise.
     */
    @Nullable
    public static String a(Exception e) {
        // Null input yields null without logging anything.
        if (e == null) return null;
        try {
            String errorString = e.getClass().getSimpleName() + ":"
                    + zzbo.zzc(e.getMessage());
            int ignored = zzc.zza_2;
            // A 55-character result is cut to its first 40 characters, while one of exactly 40 is
            // returned whole.
            if (errorString.length() > 40) {
                return errorString.substring(0, 40);
            }
            return errorString;
        } catch (Throwable t) {
            zzc.zzo("BillingLogger", "Unable to get truncated exception info", t);
            return null;
        }
    }

    @Nullable
    public static zzjl b(@Nullable zzjs clientInfo,
            int responseCode, x_2 billingResult,
            @Nullable String exceptionInfo,
            zzjz type) {
        try {
            zzjq exceptionData = zzju.zza();
            exceptionData.zzp(billingResult.c());
            exceptionData.zzb(billingResult.a());
            // A zero b() value is left unset on the builder rather than written explicitly.
            if (billingResult.b() != 0) {
                exceptionData.zzd(billingResult.b());
            }
            // Optional parts are set only when present, so the builder keeps its defaults for
            // absent ones.
            if (clientInfo != null) exceptionData.zze(clientInfo);
            if (exceptionInfo != null) exceptionData.zza(exceptionInfo);
            zzjj payloadData = zzjl.zza();
            payloadData.zzb(exceptionData);
            payloadData.zzp(responseCode);
            // BROADCAST_ACTION_UNSPECIFIED counts as no action and is left unset.
            if (!type.equals(zzjz.BROADCAST_ACTION_UNSPECIFIED)) payloadData.zza(type);
            return (zzjl) payloadData.zzi();
        } catch (Throwable t) {
            zzc.zzo("BillingLogger", "Unable to create logging payload", t);
            return null;
        }
    }

    @Nullable
    public static zzjp c(int eventType, zzjz requestSource) {
        try {
            zzjn eventDetails = zzjp.zza();
            eventDetails.zze(eventType);
            // Same rule as in b: BROADCAST_ACTION_UNSPECIFIED is treated as no source and left
            // unset.
            if (!requestSource.equals(zzjz.BROADCAST_ACTION_UNSPECIFIED)) {
                eventDetails.zza(requestSource);
            }
            return (zzjp) eventDetails.zzi();
        } catch (Exception e) {
            zzc.zzo("BillingLogger", "Unable to create logging payload", e);
        }
        // Reached only after the catch, because a successful build returns inside the try.
        return null;
    }
}
