/*
 * Callback receiving an x_2 result plus an f_2 token holder that may be null.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 接收计费结果和外部交易令牌的回调接口
 */
@c3
public interface g_2 {

    void a(@NonNull x_2 billingResult,
            @Nullable f_2 externalTransactionToken);
}
