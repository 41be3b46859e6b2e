/*
 * Keeps two preference values in static fields so callers need no Context to read them. The fields
 * stay as they are until the matching load method runs again.
 */
package apps;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Cached app filter values, reloaded from the default preferences when they change.
 */
public final class AppFilterHelper {
    public static String selectedPackage;
    public static Set<String> filterPackages = new HashSet<>();

    public static void loadSelectedPackage(Context context) {
        selectedPackage = PreferenceManager.getDefaultSharedPreferences(context).getString("SELECTED_PKG", null);
    }

    public static void loadFilterPackages(Context context) {
        // Copies the stored set into a new HashSet so later changes to filterPackages never touch
        // the set SharedPreferences returned. A missing key gives an empty set.
        filterPackages = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("FILTER_PKG", new HashSet<String>()));
    }
}
