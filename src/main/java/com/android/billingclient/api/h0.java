/*
 * Same parsing as f_2: the JSON is read once in the constructor, its externalTransactionToken
 * string is kept for a(), and malformed JSON throws JSONException.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部交易令牌的持有者，从 JSON 的 externalTransactionToken 字段中读取令牌。
 */
@zzi
public final class h0 {
    private final String a;

    h0(String externalTransactionTokenJson) throws JSONException {
        this.a = new JSONObject(externalTransactionTokenJson)
                .optString("externalTransactionToken");
    }

    /** 返回外部交易令牌字符串 */
    @NonNull
    public String a() {
        return this.a;
    }
}
