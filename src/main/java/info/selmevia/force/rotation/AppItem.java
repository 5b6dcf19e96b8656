/*
 * Mutable holder for one app's icon, title, package name, sort position and selection state.
 */
package info.selmevia.force.rotation;

import android.graphics.drawable.Drawable;

public class AppItem {

    public Drawable icon = null;
    public String title = "";
    public String packageName = "";
    public int sortOrder = -999;
    public boolean selected = false;

}
