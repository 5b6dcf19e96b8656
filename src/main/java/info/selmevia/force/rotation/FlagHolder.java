/*
 * Boxes one boolean, false by default, in an object so that anonymous listeners can change it.
 */
package info.selmevia.force.rotation;

/**
 * A mutable flag that AgeGate's text watchers share with the code that fills in the date fields.
 */
public class FlagHolder {
    boolean ignoreTextChanges;
}
