/*
 * Adds no behaviour to BottomSheetDialog; it only gives the sheet its own type and passes the
 * theme resource straight to the superclass.
 */
package info.selmevia.force.rotation;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet AgeGate.showAgeGateDialog fills with the birthdate form.
 */
public class AgeGateDialog extends BottomSheetDialog {

    public AgeGateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
