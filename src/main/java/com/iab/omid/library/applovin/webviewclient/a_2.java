/*
 * Two static WebView helpers: one wraps a WebView's current client in b_2 when a check passes, the
 * other claims omid-native URLs.
 */
package com.iab.omid.library.applovin.webviewclient;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.iab.omid.library.applovin.attestation.c;
import com.iab.omid.library.applovin.internal.g_2;
import com.iab.omid.library.applovin.internal.j_2;

public class a_2 {

    public static void a(@NonNull WebView webView) {
        // WebView.getWebViewClient exists only from API 26, so the version test must come before
        // reading the existing client.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && c.a(g_2.b().a()).b()) {
            WebViewClient existing = webView.getWebViewClient();
            webView.setWebViewClient(new b_2(existing));
        }
    }

    public static boolean a(String url) {
        // The prefix test is cheap, but only an exact omid-native scheme returns true; null or
        // unparsable input returns false.
        if (url != null && url.startsWith("omid-native")) {
            try {
                Uri uri = Uri.parse(url);
                if ("omid-native".equals(uri.getScheme())) {
                    j_2.b(uri);
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
