/*
 * Reads the overlay's colours, styles, position, height and gesture action codes from the default
 * SharedPreferences on every call, so a changed preference shows up on the next read. The only
 * cached value is the measured status bar height, used as the fallback for Y_HEIGHT. Several
 * getters just return another getter, so each alias pair such as getTextColor and getTimeColor
 * reads one key and always agrees; renaming a key in one getter changes its aliases too.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * The service's settings, read live from the default preferences that SettingsChangeListener
 * follows.
 */
public class AppFilterHelper {
    public final SharedPreferences preferences;
    /**
     * Stays 0 until setStatusBarHeight runs, so getYHeight returns 0 if Y_HEIGHT is unset before
     * then.
     */
    private int statusBarHeight;

    public AppFilterHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getDefaultColor() {
        // The background defaults to black, and every other colour defaults to white.
        return preferences.getInt("default_color", Color.BLACK);
    }

    public int getBackgroundColor() {
        return getDefaultColor();
    }

    public int getElementColor() {
        return preferences.getInt("element_color", Color.WHITE);
    }

    public int getAccentColor() {
        return getElementColor();
    }

    public int getTimeColor() {
        return preferences.getInt("time_color", Color.WHITE);
    }

    public int getTextColor() {
        return getTimeColor();
    }

    public int getBatteryColor() {
        return preferences.getInt("baterry_color", Color.WHITE);
    }

    public int getSecondaryColor() {
        return getBatteryColor();
    }

    public int getSignalColor() {
        return preferences.getInt("song_color", Color.WHITE);
    }

    public int getMobileDataColor() {
        return preferences.getInt("3g_color", Color.WHITE);
    }

    public int getDataColor() {
        return getMobileDataColor();
    }

    /**
     * Wifi and data colours both read the 3g_color key through getMobileDataColor.
     */
    public int getWifiColor() {
        return getMobileDataColor();
    }

    public int getStatusStyle() {
        return preferences.getInt("STATUS_STYLE", 0);
    }

    public int getThemeMode() {
        return getStatusStyle();
    }

    public int getSignalStyle() {
        return preferences.getInt("SIGNAL_STYLE", 0);
    }

    public int getYPosition() {
        return preferences.getInt("Y_POS", 0);
    }

    public int getTopMargin() {
        return getYPosition();
    }

    /**
     * Stores the measured status bar height in dp, the Y_HEIGHT default.
     */
    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public int getYHeight() {
        // A stored Y_HEIGHT always wins. For example, with Y_HEIGHT unset and
        // setStatusBarHeight(24), this returns 24.
        return preferences.getInt("Y_HEIGHT", statusBarHeight);
    }

    public int getHeight() {
        return getYHeight();
    }

    // performCutoutAction codes for swipe up, swipe down, swipe left, swipe right and long press;
    // 0 is no action.
    public int getSwipeUpAction() {
        return preferences.getInt("GESTURE_SWIPE_UP", 0);
    }

    public int getSwipeDownAction() {
        return preferences.getInt("GESTURE_SWIPE_DOWN", 0);
    }

    public int getSwipeLeftAction() {
        return preferences.getInt("GESTURE_SWIPE_LEFT", 0);
    }

    public int getSwipeRightAction() {
        return preferences.getInt("GESTURE_SWIPE_RIGHT", 0);
    }

    public int getLongPressAction() {
        return preferences.getInt("GESTURE_LONG_PRESS", 0);
    }
}
