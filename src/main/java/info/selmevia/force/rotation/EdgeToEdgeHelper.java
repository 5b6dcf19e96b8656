/*
 * Makes an activity draw behind the system bars and display cutout, then pads the content view and
 * adds overlay views to keep it readable. applyEdgeToEdge checks the API level and target SDK and
 * turns off decor fitting. It finds or adds tagged overlays on the decor, a colorPrimary strip at
 * the top and black strips at the sides. It then installs two inset listeners: one pads the
 * content view, and the other sizes the overlays and sets the navigation bar appearance. Overlays
 * are found again by tag and the original padding is kept in a view tag, so repeated calls reuse
 * both instead of stacking.
 */
package info.selmevia.force.rotation;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Apply edge-to-edge and predictable inset padding for targetSdk 36+ on API 35+.
 * No-op otherwise.
 */
public final class EdgeToEdgeHelper {

    /**
     * These tags let later calls find the overlays with findViewWithTag instead of adding
     * duplicates. The class-name prefix keeps them apart from other tags.
     */
    private static final String statusBarTag = EdgeToEdgeHelper.class.getName() + ".statusBarOverlay";
    private static final String leftBarTag = EdgeToEdgeHelper.class.getName() + ".leftBarOverlay";
    private static final String rightBarTag = EdgeToEdgeHelper.class.getName() + ".rightBarOverlay";

    private EdgeToEdgeHelper() {
    }

    /**
     * Enables edge-to-edge and applies system bar + display cutout padding to the Activity content view.
     */
    public static void applyEdgeToEdge(Activity activity) {
        if (!shouldEdgeToEdge(activity)) {
            return;
        }

        final Window window = activity.getWindow();
        final View decor = window.getDecorView();
        final View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }

        // Lets content lay out under the system bars, and the padding listener below moves it back
        // inside them.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        final int statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimary);

        // These are null when the decor view is not a ViewGroup.
        final View statusBar = getOrCreateStatusBar(activity, decor);
        if (statusBar != null) {
            statusBar.setBackgroundColor(statusBarColor);
        }
        final View leftBar = getOrCreateSideBar(activity, decor, leftBarTag, Gravity.LEFT);
        final View rightBar = getOrCreateSideBar(activity, decor, rightBarTag, Gravity.RIGHT);

        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(window, decor);
        if (wic != null) {
            // Light status bar appearance is chosen only when isDarkColor says colorPrimary is not
            // dark.
            wic.setAppearanceLightStatusBars(!isDarkColor(statusBarColor));
        }

        // The base padding is captured on the first call and kept in a tag, outside the listener,
        // so each inset dispatch and each repeated call add to the original padding instead of
        // accumulating.
        if (!(content.getTag(R.id.edgeToEdgeBasePadding) instanceof int[])) {
            content.setTag(R.id.edgeToEdgeBasePadding, new int[]{content.getPaddingLeft(),
                    content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()});
        }
        final int[] basePadding = (int[]) content.getTag(R.id.edgeToEdgeBasePadding);
        final int basePaddingLeft = basePadding[0];
        final int basePaddingTop = basePadding[1];
        final int basePaddingRight = basePadding[2];
        final int basePaddingBottom = basePadding[3];

        // Padding is the base plus the inset on every dispatch. For example, a base top of 16 px
        // and a 63 px status bar inset give 79 px each time, never 142.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            content.setPadding(
                    basePaddingLeft + insets.left,
                    basePaddingTop + insets.top,
                    basePaddingRight + insets.right,
                    basePaddingBottom + insets.bottom);

            return windowInsets;
        });

        // Sizes the overlays to the current insets: the top strip's height follows the top inset,
        // and the side strips follow the left and right insets. The insets are returned unconsumed
        // so they still reach the content view's listener.
        ViewCompat.setOnApplyWindowInsetsListener(decor, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            setViewHeight(statusBar, insets.top);
            setViewWidth(leftBar, insets.left);
            setViewWidth(rightBar, insets.right);
            // Treated as gesture navigation when there is no bottom inset but a side inset exists.
            // For example, bottom 0 and right 48 gives true and turns light navigation bar
            // appearance off, while bottom 48 gives false and turns it on.
            boolean isGestureNav = insets.bottom == 0 && (insets.left > 0 || insets.right > 0);

            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decor);
            if (controller != null) {
                controller.setAppearanceLightNavigationBars(!isGestureNav);
            }
            return windowInsets;
        });

        // Dispatch insets now so the overlays and padding get sized.
        ViewCompat.requestApplyInsets(decor);
    }

    /**
     * Returns the existing tagged view if there is one. Otherwise it adds a black, zero-width,
     * full-height strip at the given edge of the decor, kept out of clicks, focus and
     * accessibility. Returns null when the decor is not a ViewGroup.
     */
    @Nullable
    private static View getOrCreateSideBar(Activity activity, View decor, String tag, int gravity) {
        View existing = decor.findViewWithTag(tag);
        if (existing != null) {
            return existing;
        }
        if (!(decor instanceof ViewGroup)) {
            return null;
        }

        View bar = new View(activity);
        bar.setTag(tag);
        bar.setBackgroundColor(Color.BLACK);
        bar.setClickable(false);
        bar.setFocusable(false);
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
        ((ViewGroup) decor).addView(bar, lp);
        return bar;
    }

    /**
     * Works the same way at the top edge, adding a full-width strip with zero height until insets
     * arrive. The caller sets its colour on each call.
     */
    @Nullable
    private static View getOrCreateStatusBar(Activity activity, View decor) {
        View existing = decor.findViewWithTag(statusBarTag);
        if (existing != null) {
            return existing;
        }
        if (!(decor instanceof ViewGroup)) {
            return null;
        }

        View bar = new View(activity);
        bar.setTag(statusBarTag);
        bar.setClickable(false);
        bar.setFocusable(false);
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP);
        ((ViewGroup) decor).addView(bar, lp);
        return bar;
    }

    /**
     * Reads RGB from an ARGB int, ignoring alpha, and weights the channels by brightness. Mid grey
     * 0xFF808080 gives 128, which is not below 128, so it counts as light.
     */
    private static boolean isDarkColor(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        double luminance = 0.299 * r + 0.587 * g + 0.114 * b;
        return luminance < 128;
    }

    /**
     * Negative sizes clamp to 0. An unchanged size returns early, so no new layout params are set.
     */
    private static void setViewHeight(@Nullable View view, int heightPx) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            return;
        }
        int targetHeight = Math.max(0, heightPx);
        if (lp.height == targetHeight) {
            return;
        }
        lp.height = targetHeight;
        view.setLayoutParams(lp);
    }

    /**
     * Same rules as setViewHeight, applied to width.
     */
    private static void setViewWidth(@Nullable View view, int widthPx) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            return;
        }
        int targetWidth = Math.max(0, widthPx);
        if (lp.width == targetWidth) {
            return;
        }
        lp.width = targetWidth;
        view.setLayoutParams(lp);
    }

    private static boolean shouldEdgeToEdge(Activity activity) {
        if (activity == null) {
            return false;
        }
        // VANILLA_ICE_CREAM is API 35. Both the device level and the app's target SDK must meet
        // their thresholds, and a null activity returns false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && activity.getApplicationInfo().targetSdkVersion >= 36;
    }
}
