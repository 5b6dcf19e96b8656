/*
 * Carries itself and RepeatableAnnotation, and Java's own Target and Retention restrict it to
 * annotation types at runtime.
 */
package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the targets allowed for the annotated annotation class.
 */
@RepeatableAnnotation
@TargetAnnotation(allowedTargets = {AnnotationTarget.ANNOTATION_CLASS})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface TargetAnnotation {
    // Has no default, so each use must give this array, though it may be empty.
    AnnotationTarget[] allowedTargets();
}
