/*
 * Empty final class with no fields, methods or declared constructor.
 */
package info.selmevia.force.rotation;

public final class UnusedHolder {}
