/*
 * Mutable holder pairing a PermissionInfo with granted, enabled and protection-level values, which
 * default to null, false and 0.
 */
package info.selmevia.force.rotation;

import android.content.pm.PermissionInfo;

public class PermissionState {

    public PermissionInfo permissionInfo = null;
    public boolean granted = false;
    public int protectionLevel = 0;
    public boolean enabled = false;

    public PermissionState() {
    }
}
