// Stand-in for a billing library marker class (com.android.billingclient.api.d5) that billing 9.1.0 ships
// only under another name; l0's constructor takes it only to tell itself apart, so it is empty.
package com.android.billingclient.api;

final class d5 {
}
