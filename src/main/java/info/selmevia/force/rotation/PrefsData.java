package info.selmevia.force.rotation;

/**
 * Plain data record. The strings start empty and never null, and the flags and drawable ids start
 * false and zero.
 */
public class PrefsData {
    public String key = "";
    public String title = "";
    public String description = "";
    public boolean enabled;
    public boolean active;
    public int preview1ResId;
    public int preview2ResId;

    public PrefsData() {
        this.enabled = false;
        this.active = false;
        this.preview1ResId = 0;
        this.preview2ResId = 0;
    }
}
