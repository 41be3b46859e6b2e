package util;

import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.nornedor.services.MAccessibilityService;

/**
 * Display rules read from the default preferences and the system settings.
 */
public final class DisplayHelper {
    public static boolean isShowInLock(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SHOW_IN_LOCK", false);
    }

    public static boolean isStatusHidden(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("HIDE_STATUS", false);
    }

    /**
     * Elements stay hidden while the status is hidden.
     */
    public static boolean shouldHideElements(Context context) {
        return isStatusHidden(context);
    }

    /**
     * True when the enabled accessibility services list this app's MAccessibilityService.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices == null) {
            return false;
        }
        ComponentName service = new ComponentName(context, MAccessibilityService.class);
        for (String name : enabledServices.split(":")) {
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }
}
