/*
 * Declares an empty final class with no declared members.
 */
package info.selmevia.force.rotation;

public final class Placeholder {}
