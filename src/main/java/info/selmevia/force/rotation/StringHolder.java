/*
 * Holds one package-private string field, which starts as an empty string.
 */
package info.selmevia.force.rotation;

public class StringHolder {
    String text = "";
}
