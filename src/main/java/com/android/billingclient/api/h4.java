/*
 * Logging contract whose methods take play_billing payload messages together with attempt counts,
 * latencies and success flags. Its two static fields are set when the interface initializes, in
 * declaration order: a becomes 0, then begin$ runs a zzcd.zzc call that pairs three billing
 * broadcast action strings with zzjz values.
 */
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.play_billing.zzcd;
import com.google.android.gms.internal.play_billing.zzjl;
import com.google.android.gms.internal.play_billing.zzjp;
import com.google.android.gms.internal.play_billing.zzjx;
import com.google.android.gms.internal.play_billing.zzjz;
import com.google.android.gms.internal.play_billing.zzld;
import com.google.android.gms.internal.play_billing.zzlg;
import com.google.android.gms.internal.play_billing.zzlk;

/**
 * 计费日志记录接口。
 */
interface h4 {

    /**
     * Not a compile-time constant, so reading it, as g4 does, triggers interface initialization,
     * which also runs begin$().
     */
    int a = begin$a();

    static int begin$a() {
        return 0;
    }

    boolean begin$ = begin$();

    /** 在接口初始化时构建广播动作到 zzjz 的映射。 */
    static boolean begin$() {
        // Called only for its effect during initialization; the returned true just gives begin$ a
        // value.
        zzcd.zzc(
                "com.android.vending.billing.PURCHASES_UPDATED", zzjz.PURCHASES_UPDATED_ACTION,
                "com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED",
                zzjz.LOCAL_PURCHASES_UPDATED_ACTION,
                "com.android.vending.billing.ALTERNATIVE_BILLING",
                zzjz.ALTERNATIVE_BILLING_ACTION);
        return true;
    }

    void a(zzlg event);

    void b(@Nullable zzjp eventDetails);

    void c(zzjl payload, int attempt, long latency);

    void d(zzjx clientDetail);

    void e(long timeout);

    void f(zzld errorDetail);

    void g(zzjp eventDetails, long latency, boolean withRetry);

    void h(@Nullable zzlk purchaseDetail);

    void i(@Nullable x_2 billingResult, long latency);

    /**
     * Same inputs as c plus a success flag.
     */
    void j(zzjl payload, int attempt, long latency, boolean success);

    void k(@Nullable zzjl payload, int attempt);

    void l(zzjl payload);

    void m(zzjl payload, long latency, boolean success);

    void n(@Nullable zzjp eventDetails, int attempt);
}
