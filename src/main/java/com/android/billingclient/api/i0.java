package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 外部交易令牌结果的回调接口
 */
@Deprecated
@f6
public interface i0 {
    /**
     * @param billingResult 请求的结果
     * @param externalTransactionTokenHolder 一个外部交易令牌
     */
    void a(@NonNull x_2 billingResult,
            @Nullable h0 externalTransactionTokenHolder);
}
