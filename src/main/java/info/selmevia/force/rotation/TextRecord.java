/*
 * A plain data holder whose public fields callers set directly. Every field starts as an empty
 * string, never null.
 */
package info.selmevia.force.rotation;

/**
 * One row of the special-permission list. type and brand pick the screen a tap opens; an empty
 * subtitle hides the second line of the row.
 */
public class TextRecord {
    public String title = "";
    public String type = "";
    public String brand = "";
    public String subtitle = "";
}
