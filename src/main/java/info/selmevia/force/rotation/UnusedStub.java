/*
 * Final class with an empty body and only the default constructor.
 */
package info.selmevia.force.rotation;

public final class UnusedStub {}
