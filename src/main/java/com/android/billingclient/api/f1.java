package com.android.billingclient.api;

/**
 * Some useful string methods
 */
public final class f1 {

    /**
     * Appends the number to the text, e.g. (7, "id") gives "id7".
     */
    static String access$3600(int number, String text) {
        return text + number;
    }
}
