/*
 * Kinds of declaration an annotation may apply to, as listed by TargetAnnotation.allowedTargets;
 * getEntries returns them in declaration order.
 */
package app.annotations;

import kotlin.SinceKotlin;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AnnotationTarget {
    CLASS,

    ANNOTATION_CLASS,

    TYPE_PARAMETER,

    PROPERTY,

    FIELD,

    LOCAL_VARIABLE,

    VALUE_PARAMETER,

    CONSTRUCTOR,

    FUNCTION,

    PROPERTY_GETTER,

    PROPERTY_SETTER,

    TYPE,

    EXPRESSION,

    FILE,

    @SinceKotlin(version = "1.1")
    TYPEALIAS,
    ;

    @nullness.NonNullReturn
    public static EnumEntries<AnnotationTarget> getEntries() {
        return $ENTRIES;
    }

    /**
     * Enum constants are initialised before other static fields, so values() already holds every
     * constant when this runs.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
