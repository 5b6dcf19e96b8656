/*
 * Compares Build.MANUFACTURER without regard to case; these checks need no Context and read the
 * value on every call.
 */
package info.selmevia.force.rotation;

import android.os.Build;

/**
 * Brand checks for the vendors whose own settings screens the special-permission list opens.
 */
public class CompatHelper {

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
