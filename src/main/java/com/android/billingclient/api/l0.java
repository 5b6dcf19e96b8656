/*
 * Collects int product types into a HashSet through builder a_2 and freezes them into an l0, whose
 * b() gives package code the list. Duplicates collapse, so calling b(2) after a() leaves one
 * entry, and order follows HashSet iteration.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class l0 {

    public static final class a_2 {
        private final Set a = new HashSet();

        @NonNull
        public a_2 a() {
            this.a.add(2);
            return this;
        }

        @NonNull
        public a_2 b(int productType) {
            this.a.add(Integer.valueOf(productType));
            return this;
        }

        @NonNull
        public l0 c() {
            return new l0(this.a, null);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface b_2 {
        int j0 = 0;
        int k0 = 2;
    }

    private final ArrayList a;

    l0(Set productTypes, zzdz marker) {
        // The set is copied into a new ArrayList, so later builder calls do not change it; b()
        // returns this same list.
        this.a = new ArrayList(Collections.unmodifiableList(new ArrayList(productTypes)));
    }

    @NonNull
    public static a_2 a() {
        return new a_2();
    }

    final ArrayList b() {
        return this.a;
    }
}
