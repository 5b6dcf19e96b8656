/*
 * Callback interface whose single method receives an x_2 result when an operation completes.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * 操作完成的回调接口
 */
@Deprecated
@f6
public interface f0 {

    void a(@NonNull x_2 billingResult);
}
