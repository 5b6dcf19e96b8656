// Stand-in for a billing library marker annotation (com.android.billingclient.api.i6) that billing 9.1.0
// ships only under another name; it marks a type and has no members.
package com.android.billingclient.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@interface i6 {
}
