/*
 * Memberless annotation with default class retention; the getEntries methods carry it.
 */
package nullness;

public @interface NonNullReturn {
}
