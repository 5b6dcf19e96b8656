/*
 * Plain mutable holder of two public string fields and two public int fields, read and written
 * directly with no logic of its own.
 */
package info.selmevia.force.rotation;

public class ConfigHolder {
    public String label = "";
    public int mode = 0;
    public String text = "";
    public int count = 0;
}
