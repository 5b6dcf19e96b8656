/*
 * Construction throws JSONException when the JSON lacks a type key; nothing is stored.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class h5 {
    h5(JSONObject messageJson) throws JSONException {
        messageJson.getString("type");
    }
}
