/*
 * Documented runtime annotation that is itself marked with MarkerAnnotation.
 */
package app.markers;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@MarkerAnnotation
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface MarkedAnnotation {
}
