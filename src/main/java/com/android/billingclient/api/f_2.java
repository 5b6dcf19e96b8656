/*
 * Parses a JSON string once at construction and keeps its externalTransactionToken value, which
 * a() then returns unchanged.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部交易令牌的持有者，从 JSON 的 externalTransactionToken 字段中读取令牌。
 */
@zzc
@KeepForSdk
public final class f_2 {
    private final String a;

    f_2(String externalTransactionTokenJson) throws JSONException {
        // Malformed JSON throws JSONException out of the constructor, while a missing key does not
        // throw because optString falls back to its default.
        this.a = new JSONObject(externalTransactionTokenJson)
                .optString("externalTransactionToken");
    }

    /** 返回外部交易令牌字符串 */
    @NonNull
    public String a() {
        return this.a;
    }
}
