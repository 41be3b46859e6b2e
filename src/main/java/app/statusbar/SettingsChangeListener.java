/*
 * Reacts to each shared-preference change by matching the key against fixed names and reapplying
 * that one setting to the overlay owned by MAccessibilityService. The settings cover colours,
 * element visibility, icon drawables, window height and offset, the island background and package
 * filters. Every view, flag and layout object it touches is a public field of the service, and the
 * listener keeps no state of its own. Most branches end by pushing layoutParams through
 * windowManager.updateViewLayout, requesting layout on islandParentLayout and calling
 * showStatusBar so the change appears at once. The key is tested by independent if statements
 * rather than else-if, so a key that matches two blocks runs both.
 */
package app.statusbar;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.nornedor.services.MAccessibilityService;
import com.mylan.nornedor.R;

import java.util.Objects;

import apps.AppFilterHelper;
import util.DisplayHelper;

public final class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final MAccessibilityService service;

    public SettingsChangeListener(MAccessibilityService service) {
        this.service = service;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // This fails fast with a NullPointerException when the listener was built with a null
        // service.
        Objects.requireNonNull(service);
        if (key.equals("default_color")) {
            service.settings.getDefaultColor();
            // This throws before any view is touched if statusBarMetrics has not been set yet.
            Objects.requireNonNull(service.statusBarMetrics);
            service.rootView.setBackgroundColor(service.settings.getDefaultColor());
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        if (key.equals("element_color")) {
            // One colour tints every text and icon element. The per-element keys below overwrite
            // single elements, so whichever key changed last decides that element's colour.
            service.timeClock.setTextColor(service.settings.getElementColor());
            service.networkNameText.setTextColor(service.settings.getElementColor());
            service.batteryStrokeIcon.setColorFilter(service.settings.getElementColor());
            service.signalIcon.setColorFilter(service.settings.getElementColor());
            service.batteryPercentText.setTextColor(service.settings.getElementColor());
            service.wifiIcon.setColorFilter(service.settings.getElementColor());
            service.mobileDataIcon.setColorFilter(service.settings.getElementColor());
            service.airplaneIcon.setColorFilter(service.settings.getElementColor());
            service.chargeIcon.setColorFilter(service.settings.getElementColor());
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        if (key.equals("time_color")) {
            service.timeClock.setTextColor(service.settings.getTimeColor());
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        if (key.equals("baterry_color")) {
            service.batteryStrokeIcon.setColorFilter(service.settings.getBatteryColor());
            service.batteryPercentText.setTextColor(service.settings.getBatteryColor());
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        if (key.equals("song_color")) {
            // The "song_color" key drives the signal icon tint through getSignalColor.
            service.signalIcon.setColorFilter(service.settings.getSignalColor());
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        // "3g_color" matches this block and the next one, so a single change retints the mobile
        // data icon and then the wifi icon, each with its own colour getter and layout pass.
        if (key.equals("3g_color")) {
            service.mobileDataIcon.setColorFilter(service.settings.getMobileDataColor());
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        if (key.equals("3g_color")) {
            service.wifiIcon.setColorFilter(service.settings.getWifiColor());
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        if (key.equals("SHOW_IN_FULL_SCREEN")) {
            service.showStatusBar();
        }
        if (key.equals("CONTROL_GESTURE")) {
            // This reads the default preferences rather than the sharedPreferences argument. A
            // missing value counts as true and shows the bar.
            if (PreferenceManager.getDefaultSharedPreferences(service.serviceContext).getBoolean("CONTROL_GESTURE", true)) {
                service.showStatusBar();
            } else {
                service.hideStatusBar();
            }
        }
        if (key.equals("SHOW_IN_LOCK")) {
            if (DisplayHelper.isShowInLock(service.serviceContext)) {
                service.animalIcon.setVisibility(View.VISIBLE);
            } else {
                service.animalIcon.setVisibility(View.GONE);
            }
        }
        if (key.equals("HIDE_STATUS")) {
            if (DisplayHelper.isStatusHidden(service.serviceContext)) {
                // Hidden means a transparent background and every element gone.
                service.rootView.setBackgroundColor(Color.TRANSPARENT);
                service.timeClock.setVisibility(View.GONE);
                service.networkNameText.setVisibility(View.GONE);
                service.signalIcon.setVisibility(View.GONE);
                service.batteryIcon.setVisibility(View.GONE);
                service.batteryStrokeIcon.setVisibility(View.GONE);
                service.animalIcon.setVisibility(View.GONE);
                service.wifiIcon.setVisibility(View.GONE);
                service.wifiPadding.setVisibility(View.GONE);
                service.chargePadding.setVisibility(View.GONE);
                service.mobileDataIcon.setVisibility(View.GONE);
                service.batteryPercentText.setVisibility(View.GONE);
                service.airplaneIcon.setVisibility(View.GONE);
                service.chargeIcon.setVisibility(View.GONE);
            } else {
                service.rootView.setBackgroundColor(service.settings.getDefaultColor());
                service.timeClock.setVisibility(View.VISIBLE);
                // networkNameText stays GONE in both branches.
                service.networkNameText.setVisibility(View.GONE);
                service.signalIcon.setVisibility(View.VISIBLE);
                service.batteryIcon.setVisibility(View.VISIBLE);
                service.batteryStrokeIcon.setVisibility(View.VISIBLE);
                service.batteryPercentText.setVisibility(View.VISIBLE);
                // The conditional icons are only switched on when the matching service flag is
                // set. When the flag is clear they keep whatever visibility they already had.
                if (service.charging) {
                    service.chargeIcon.setVisibility(View.VISIBLE);
                    service.chargePadding.setVisibility(View.VISIBLE);
                }
                if (DisplayHelper.isShowInLock(service.serviceContext)) {
                    service.animalIcon.setVisibility(View.VISIBLE);
                }
                if (service.wifiConnected) {
                    service.wifiIcon.setVisibility(View.VISIBLE);
                    service.wifiPadding.setVisibility(View.VISIBLE);
                }
                if (service.mobileConnected) {
                    service.mobileDataIcon.setVisibility(View.VISIBLE);
                }
                // Airplane mode replaces the signal icon, so the signal icon is hidden again after
                // being made visible above.
                if (service.airplaneMode) {
                    service.airplaneIcon.setVisibility(View.VISIBLE);
                    service.signalIcon.setVisibility(View.GONE);
                }
            }
        }
        if (key.equals("CAM_COUNT") || key.equals("CAM_POS")) {
            service.updateCutoutLayout();
            service.showStatusBar();
        }
        if (key.equals("NOTCH_STYLE")) {
            // When the value is missing it defaults to 3. Values 0 to 5 each pick a background
            // drawable; any other value leaves the current background and only re-shows the bar.
            int notchStyle = service.settings.preferences.getInt("NOTCH_STYLE", 3);
            if (notchStyle == 0) {
                service.islandParentLayout.setBackgroundResource(R.drawable.conong_png);
            } else if (notchStyle == 1) {
                service.islandParentLayout.setBackgroundResource(R.drawable.daodong);
            } else if (notchStyle == 2) {
                service.islandParentLayout.setBackgroundResource(R.drawable.taitho);
            } else if (notchStyle == 3) {
                service.islandParentLayout.setBackgroundResource(R.drawable.bkg_empty);
            } else if (notchStyle == 4) {
                service.islandParentLayout.setBackgroundResource(R.drawable.water);
            } else if (notchStyle == 5) {
                service.islandParentLayout.setBackgroundResource(R.drawable.taitho_ngan);
            }
            service.showStatusBar();
        }
        if (key.equals("STATUS_STYLE")) {
            int statusStyle = service.settings.getStatusStyle();
            // Styles 0 and 3 reapply theme colours, and style 1 resets the background to the
            // default colour. Any other value changes nothing before showStatusBar.
            if (statusStyle != 0 && statusStyle != 3) {
                if (statusStyle == 1) {
                    service.rootView.setBackgroundColor(service.settings.getDefaultColor());
                }
            } else {
                service.applyThemeColors();
            }
            service.showStatusBar();
        }
        if (key.equals("LTE_STYLE")) {
            // When the value is missing it defaults to 2. Values 0 to 5 pick one of six
            // mobile-data drawables; any other value keeps the current icon.
            int lteStyle = service.settings.preferences.getInt("LTE_STYLE", 2);
            if (lteStyle == 0) {
                service.mobileDataIcon.setImageResource(R.drawable.signal_mi_2g);
            } else if (lteStyle == 1) {
                service.mobileDataIcon.setImageResource(R.drawable.signal_mi_3g);
            } else if (lteStyle == 2) {
                service.mobileDataIcon.setImageResource(R.drawable.signal_mi_4g);
            } else if (lteStyle == 3) {
                service.mobileDataIcon.setImageResource(R.drawable.signal_mi_5g);
            } else if (lteStyle == 4) {
                service.mobileDataIcon.setImageResource(R.drawable.signal_mi_6g);
            } else if (lteStyle == 5) {
                service.mobileDataIcon.setImageResource(R.drawable.signal_mi_lte);
            }
            service.showStatusBar();
        }
        if (key.equals("SIGNAL_STYLE")) {
            int signalStyle = service.settings.getSignalStyle();
            // Every style from 0 to 5 sets the same drawable. Values outside that range leave the
            // icon untouched.
            if (signalStyle == 0 || signalStyle == 1 || signalStyle == 2 || signalStyle == 3 || signalStyle == 4 || signalStyle == 5) {
                service.signalIcon.setImageResource(R.drawable.song_mi_4);
            }
            service.showStatusBar();
        }
        if (key.equals("BATTERY_STYLE")) {
            // When the value is missing it defaults to 0, which shows the percentage. Values other
            // than 0 and 1 leave its visibility unchanged.
            int batteryStyle = service.settings.preferences.getInt("BATTERY_STYLE", 0);
            if (batteryStyle == 0) {
                service.batteryPercentText.setVisibility(View.VISIBLE);
            } else if (batteryStyle == 1) {
                service.batteryPercentText.setVisibility(View.GONE);
            }
            service.showStatusBar();
        }
        if (key.equals("Y_POS")) {
            // The setting is scaled by scaledDensity and truncated to pixels. For example, 10 at
            // scaledDensity 3.0 gives y = 30.
            service.layoutParams.y = (int) (service.settings.getYPosition() * service.getResources().getDisplayMetrics().scaledDensity);
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.showStatusBar();
        }
        if (key.equals("Y_HEIGHT")) {
            int yHeight = service.settings.getYHeight();
            // The three bands cover every integer, so the percentage text always gets a top
            // padding of 4, 5 or 6 dp converted through dpToPx. The right padding of 4 is in raw
            // pixels.
            if (yHeight <= 24) {
                service.batteryPercentText.setPadding(0, (int) service.statusBarMetrics.dpToPx(4.0f, service), 4, 0);
            } else if (yHeight == 25 || yHeight == 26 || yHeight == 27 || yHeight == 28) {
                service.batteryPercentText.setPadding(0, (int) service.statusBarMetrics.dpToPx(5.0f, service), 4, 0);
            } else if (yHeight >= 29) {
                service.batteryPercentText.setPadding(0, (int) service.statusBarMetrics.dpToPx(6.0f, service), 4, 0);
            }
            // For example, yHeight 24 at scaledDensity 3.0 gives a 72 px window height. The island
            // below then becomes 72 px tall and (int)(72 × 673 / 131) = 369 px wide.
            service.layoutParams.height = (int) (service.getResources().getDisplayMetrics().scaledDensity * yHeight);
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            // Island width keeps a 673:131 aspect ratio to the bar height
            service.islandParentLayout.setLayoutParams(new LinearLayout.LayoutParams((int) ((yHeight * service.getResources().getDisplayMetrics().scaledDensity * 673.0f) / 131.0f), (int) (yHeight * service.getResources().getDisplayMetrics().scaledDensity)));
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        if (key.equals("SELECTED_PKG")) {
            // These package keys only reload AppFilterHelper's cached selections. They touch no
            // view and do not call showStatusBar.
            AppFilterHelper.loadSelectedPackage(service.serviceContext);
        }
        if (key.equals("FILTER_PKG")) {
            AppFilterHelper.loadFilterPackages(service.serviceContext);
        }
        if (key.equals("IPHONE_CALL")) {
            service.settings.preferences.getBoolean("IPHONE_CALL", false);
        }
    }
}
