/*
 * Final utility class whose one static method takes nothing and does nothing.
 */
package info.selmevia.force.rotation;

public final class NoOpUtils {

    public static void doNothing() {
    }
}
