/*
 * Two string constants naming the billing client library's package and version.
 */
package app.billing;

import androidx.annotation.NonNull;

public final class BillingInfo {

    @NonNull
    public static final String billingClientVersion = "9.1.0";

    @NonNull
    public static final String billingClientPackage = "com.android.billingclient";

}
