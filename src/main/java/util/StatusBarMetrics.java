package util;

import android.content.Context;

/**
 * Pixel conversions and the system status bar height.
 */
public class StatusBarMetrics {
    public final Context context;

    public StatusBarMetrics(Context context) {
        this.context = context;
    }

    public float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the framework's status_bar_height in pixels, or 0 where the platform has none.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
