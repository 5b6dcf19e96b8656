/*
 * Declares an abstract client API and a builder, c, that gathers configuration and then chooses an
 * implementation. q() makes a builder bound to a context. The setter methods record listeners,
 * params and program flags in volatile fields. a() then checks that combination and constructs
 * l_2, or e4 when a manifest meta-data flag is true, passing the builder itself along. A listener
 * passed through e() and one passed to h() are refused in combination, and a() requires r0 params
 * whose a() returns true whenever a y0 listener is set.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.internal.play_billing.zzc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.ExecutorService;

/**
 * Concrete clients come from c.a(), which returns either e4 or l_2 depending on a manifest flag.
 */
public abstract class j_2 {

    /**
     * Each call returns a new builder. The null second argument is ignored by the builder's
     * constructor, and a null context is only caught later, when a() runs.
     */
    @AnyThread
    @NonNull
    public static c q(@NonNull Context context) {
        return new c(context, null);
    }

    @AnyThread
    public abstract void a(@NonNull com.android.billingclient.api.b_2 params, @NonNull com.android.billingclient.api.c listener);

    @AnyThread
    public abstract void b(@NonNull y_2 params, @NonNull z_2 listener);

    @AnyThread
    @c3
    @KeepForSdk
    public abstract void c(@NonNull com.android.billingclient.api.g_2 listener);

    @AnyThread
    @c6
    public abstract void d(@NonNull w_2 params, @NonNull v_2 listener);

    @Deprecated
    @AnyThread
    @f6
    public abstract void e(@NonNull i0 listener);

    @AnyThread
    public abstract void f();

    @AnyThread
    @e5
    public abstract void g(@NonNull j0 params, @NonNull i_2 listener);

    @AnyThread
    @i6
    public abstract void h(@NonNull k0 params, @NonNull o_2 listener);

    @AnyThread
    public abstract int i();

    @AnyThread
    @c3
    @KeepForSdk
    public abstract void j(@NonNull com.android.billingclient.api.d_2 listener);

    @AnyThread
    @c6
    public abstract void k(int type, @NonNull r_2 listener);

    @Deprecated
    @AnyThread
    @f6
    public abstract void l(@NonNull f0 listener);

    @AnyThread
    @NonNull
    public abstract x_2 m(@NonNull String feature);

    @AnyThread
    public abstract boolean n();

    @NonNull
    @UiThread
    public abstract x_2 o(@NonNull Activity activity, @NonNull p_2 params);

    @UiThread
    @k6
    public abstract void p(@NonNull Activity activity, @NonNull p0 params, @NonNull q0 listener);

    @AnyThread
    public abstract void r(@NonNull z0 params, @NonNull t0 listener);

    @AnyThread
    public abstract void s(@NonNull b1 params, @NonNull x0 listener);

    @NonNull
    @UiThread
    @c3
    public abstract x_2 t(@NonNull Activity activity, @NonNull com.android.billingclient.api.e params);

    @UiThread
    @e5
    public abstract void u(@NonNull Activity activity, @NonNull t_2 params, @NonNull s_2 listener);

    @Deprecated
    @NonNull
    @UiThread
    @f6
    public abstract x_2 v(@NonNull Activity activity, @NonNull g0 params);

    @NonNull
    @UiThread
    public abstract x_2 w(@NonNull Activity activity, @NonNull l0 productTypes, @NonNull m0 params);

    @AnyThread
    public abstract void x(@NonNull m_2 listener);

    /**
     * Every field is volatile, so values set on one thread are visible to a() called on another;
     * each setter returns this for chaining.
     */
    @AnyThread
    public static final class c {
        private volatile String a;
        /**
         * Set by g(); a() requires it to be non-null with a() returning true whenever d is set,
         * and ignores it otherwise.
         */
        private volatile r0 b;
        /**
         * Set by i(); whether it is null decides which branch of a() builds the client.
         */
        private volatile y0 d;
        private volatile y4 e;
        private volatile h4 f;
        /**
         * Set by h(); e() throws if this is already set when storing h, and h() throws after
         * storing this if h is already set.
         */
        private volatile d1 g;
        /**
         * Filled only by e() from config.b(), and only for programs 4 or 5.
         */
        @Nullable
        private volatile d0 h;
        @Nullable
        private volatile ExecutorService i;
        /**
         * Program flags: j is set by b(), k by f() or program 3 in e(), and m, n, o, p by programs
         * 1, 2, 4 and 5 in e(). Without d, a() builds only if one of j, k, m, n, o is set, and it
         * rejects p outright.
         */
        private volatile boolean j;
        private volatile boolean k;
        private volatile boolean l;
        private volatile boolean m;
        private volatile boolean n;
        private volatile boolean o;
        private volatile boolean p;
        /**
         * Set by c(); a() does not read it but hands the whole builder to the chosen constructor.
         */
        volatile boolean q;
        volatile com.google.android.gms.internal.play_billing.zzbq r;
        /**
         * Supplied by q(); a() rejects a null value before any other check.
         */
        private final Context c;

        /**
         * Stores only the context; the second parameter is unused.
         */
        c(Context context, g1 marker) {
            this.c = context;
        }

        // Reads the manifest meta-data flag that selects the testing implementation.
        private final boolean j() {
            try {
                Context context = this.c;
                return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData
                    .getBoolean("com.google.android.play.billingclient.enableBillingOverridesTesting", false);
            } catch (Exception e) {
                // Any exception in the lookup, such as a missing metaData bundle, is logged and
                // counted as false, so the flag defaults to off.
                zzc.zzo("BillingClient", "Unable to retrieve metadata value for enableBillingOverridesTesting.", e);
                return false;
            }
        }

        @NonNull
        public j_2 a() {
            Context context = this.c;
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            // Branch with no y0 listener: the client receives only the context and the builder.
            if (this.d == null) {
                // Both g and program 5 need a y0 listener, so either one without d is an error.
                if (this.g != null || this.p) {
                    throw new IllegalArgumentException("Please provide a valid listener for Google Play Billing purchases updates when enabling user choice billing or billing choice.");
                }
                // Otherwise at least one flag must be set; for example, a builder holding only a
                // context throws here, while one after b() passes.
                if (!this.j && !this.k && !this.m && !this.n && !this.o) {
                    throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
                }
                // The manifest flag picks e4 over l_2, and the same test recurs in every branch
                // below.
                if (this.j()) {
                    return new e4(null, context, null, null, this);
                }
                return new l_2(null, context, null, null, this);
            }
            // Once a listener is set, missing r0 params, or params whose a() is false, fail the
            // build.
            if (this.b == null || !this.b.a()) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            if (this.d != null) {
                // With neither g nor h set, the shorter constructor takes only the params, context
                // and listener; otherwise both are passed, one of them possibly null.
                if (this.g == null && this.h == null) {
                    r0 pendingPurchasesParams = this.b;
                    y0 purchasesUpdatedListener = this.d;
                    if (this.j()) {
                        return new e4(null, pendingPurchasesParams, context, purchasesUpdatedListener, null, null, this);
                    }
                    return new l_2(null, pendingPurchasesParams, context, purchasesUpdatedListener, null, null, this);
                }
                r0 pendingPurchasesParams = this.b;
                y0 purchasesUpdatedListener = this.d;
                d1 userChoiceBillingListener = this.g;
                d0 developerProvidedBillingListener = this.h;
                if (this.j()) {
                    return new e4(null, pendingPurchasesParams, context, purchasesUpdatedListener, userChoiceBillingListener, developerProvidedBillingListener, null, null, this);
                }
                return new l_2(null, pendingPurchasesParams, context, purchasesUpdatedListener, userChoiceBillingListener, developerProvidedBillingListener, null, null, this);
            }
            r0 pendingPurchasesParams = this.b;
            if (this.j()) {
                return new e4((String) null, pendingPurchasesParams, context, (y4) null, (h4) null, (ExecutorService) null, this);
            }
            return new l_2((String) null, pendingPurchasesParams, context, (y4) null, (h4) null, (ExecutorService) null, this);
        }

        /**
         * Sets j, which on its own lets a() build without a y0 listener.
         */
        @NonNull
        @c3
        public c b() {
            this.j = true;
            return this;
        }

        @NonNull
        @d4
        public c c() {
            this.q = true;
            return this;
        }

        @NonNull
        @c6
        public c d(int program) {
            // Builds an e0 from the program number and routes it through e(), so both paths share
            // one set of checks; for example, d(0) throws IllegalArgumentException.
            e0.a_2 builder = e0.c();
            builder.b(program);
            this.e(builder.a());
            return this;
        }

        @NonNull
        @h6
        public c e(@NonNull e0 config) {
            // A listener from config is accepted only while g is unset and the program is 4 or 5.
            // It is stored before the switch, which then sets o or p.
            if (config.b() != null) {
                if (this.g != null) {
                    throw new IllegalArgumentException("UserChoiceBillingListener and DeveloperProvidedBillingListener cannot be set at the same time.");
                }
                if (config.a() != 4 && config.a() != 5) {
                    throw new IllegalArgumentException("DeveloperProvidedBillingListener can only be set when enabling the EXTERNAL_PAYMENTS or BILLING_CHOICE program.");
                }
                this.h = config.b();
            }
            // Any number outside 1 to 5, such as 0 or 6, throws. A stored h implies program 4 or
            // 5, so a throw here never leaves h set.
            switch (config.a()) {
                case 1:
                    this.m = true;
                    break;
                case 2:
                    this.n = true;
                    break;
                case 3:
                    this.k = true;
                    break;
                case 4:
                    this.o = true;
                    break;
                case 5:
                    this.p = true;
                    break;
                default:
                    throw new IllegalArgumentException("An invalid BillingProgram has been provided.");
            }
            return this;
        }

        /**
         * Sets the same flag k as e() does for program 3.
         */
        @Deprecated
        @NonNull
        @f6
        public c f() {
            this.k = true;
            return this;
        }

        /**
         * Stored without checks; a() validates it only when d is set.
         */
        @NonNull
        @q6
        public c g(@NonNull r0 params) {
            this.b = params;
            return this;
        }

        @NonNull
        @s6
        public c h(@NonNull d1 listener) {
            this.g = listener;
            if (this.h != null) {
                throw new IllegalArgumentException("UserChoiceBillingListener and DeveloperProvidedBillingListener cannot be set at the same time.");
            }
            return this;
        }

        /**
         * Setting this moves a() onto the branch that requires r0 params.
         */
        @NonNull
        public c i(@NonNull y0 listener) {
            this.d = listener;
            return this;
        }
    }

    /**
     * These annotation types use SOURCE retention, so they are kept only in source; their
     * constants remain usable as plain static values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface a_2 {
        @c6
        int a = 0;
        @e6
        int b = 1;
        @g6
        int c = 3;
        @h6
        int d = 4;
        @e5
        int e = 5;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface d_2 {
        int s = 0;
        int t = 1;
        int u = 2;
        int v = 3;
    }

    @Retention(RetentionPolicy.SOURCE)
    @m6
    public @interface f_2 {
        int F = 0;
        int G = 1;
        int H = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface b_2 {
        @Deprecated
        int f = -3;
        int g = -2;
        int h = -1;
        int i = 0;
        int j = 1;
        int k = 2;
        int l = 3;
        int m = 4;
        int n = 5;
        int o = 6;
        int p = 7;
        int q = 8;
        int r = 12;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface e {
        @NonNull
        String A = "fff";

        @NonNull
        @i6
        String B = "ggg";

        @NonNull
        @c3
        String C = "jjj";

        @NonNull
        @f6
        String D = "kkk";

        @NonNull
        String E = "nnn";

        @NonNull
        String w = "subscriptions";

        @NonNull
        String x = "subscriptionsUpdate";

        @NonNull
        String y = "priceChangeConfirmation";

        @NonNull
        String z = "bbb";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface g_2 {
        @NonNull
        String I = "inapp";

        @NonNull
        String J = "subs";
    }
}
