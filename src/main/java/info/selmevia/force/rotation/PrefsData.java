package info.selmevia.force.rotation;

/**
 * Plain data record. The strings start empty and never null, and the flags and counters start
 * false and zero.
 */
public class PrefsData {
    public String label = "";
    public String url = "";
    public String note = "";
    public boolean enabled;
    public boolean active;
    public int count;
    public int limit;

    public PrefsData() {
        this.enabled = false;
        this.active = false;
        this.count = 0;
        this.limit = 0;
    }
}
