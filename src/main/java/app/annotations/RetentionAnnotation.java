/*
 * Runtime annotation for annotation types that holds an AnnotationRetention level, RUNTIME when no
 * value is given.
 */
package app.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@TargetAnnotation(allowedTargets = {AnnotationTarget.ANNOTATION_CLASS})
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface RetentionAnnotation {

    AnnotationRetention value() default AnnotationRetention.RUNTIME;
}
