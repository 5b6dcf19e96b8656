/*
 * Three annotation retention levels, from source only to runtime; getEntries returns them as
 * EnumEntries built once from values().
 */
package app.annotations;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AnnotationRetention {

    SOURCE,

    BINARY,

    RUNTIME,
    ;

    @nullness.NonNullReturn
    public static EnumEntries<AnnotationRetention> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
