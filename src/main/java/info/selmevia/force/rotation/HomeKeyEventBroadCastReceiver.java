package info.selmevia.force.rotation;

import android.content.BroadcastReceiver;

/**
 * The type of BGService's home-key receiver field, which BGService unregisters if it was set.
 */
public abstract class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
}
