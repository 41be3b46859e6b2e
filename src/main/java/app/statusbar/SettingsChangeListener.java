package app.statusbar;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornedor.services.MAccessibilityService;
import com.mylan.nornedor.R;

import java.util.Objects;

import apps.AppFilterHelper;
import util.DisplayHelper;
import util.StatusBarMetrics;

/**
 * Applies a changed preference straight to the service's overlay views. Each key is checked in its
 * own if, so one key can run several blocks.
 */
public final class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final MAccessibilityService service;

    public SettingsChangeListener(MAccessibilityService service) {
        this.service = service;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        MAccessibilityService service = this.service;
        Objects.requireNonNull(service);
        // After restyling, the overlay window is updated and the island re-laid out before
        // showStatusBar, so the change shows at once.
        if (key.equals("default_color")) {
            StatusBarMetrics statusBarMetrics = service.statusBarMetrics;
            service.settings.getDefaultColor();
            Objects.requireNonNull(statusBarMetrics);
            service.rootView.setBackgroundColor(service.settings.getDefaultColor());
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        // Element colour paints every icon and text. The per-element keys below only override
        // their own views when those keys change.
        if (key.equals("element_color")) {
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
        // This key drives the signal icon colour.
        if (key.equals("song_color")) {
            service.signalIcon.setColorFilter(service.settings.getSignalColor());
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        if (key.equals("3g_color")) {
            service.mobileDataIcon.setColorFilter(service.settings.getMobileDataColor());
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        // Same key as the block above, so a 3g_color change also recolours the wifi icon.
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
            // CONTROL_GESTURE defaults to true, so an absent value shows the bar.
            if (PreferenceManager.getDefaultSharedPreferences(service.serviceContext).getBoolean("CONTROL_GESTURE", true)) {
                service.showStatusBar();
            } else {
                service.hideStatusBar();
            }
        }
        if (key.equals("SHOW_IN_LOCK")) {
            if (DisplayHelper.isShowInLock(service.serviceContext)) {
                // Visibility 0 is View.VISIBLE and 8 is View.GONE.
                service.animalIcon.setVisibility(0);
            } else {
                service.animalIcon.setVisibility(8);
            }
        }
        if (key.equals("HIDE_STATUS")) {
            if (DisplayHelper.isStatusHidden(service.serviceContext)) {
                // Hidden means a transparent background (colour 0) and every element gone.
                service.rootView.setBackgroundColor(0);
                service.timeClock.setVisibility(8);
                service.networkNameText.setVisibility(8);
                service.signalIcon.setVisibility(8);
                service.batteryIcon.setVisibility(8);
                service.batteryStrokeIcon.setVisibility(8);
                service.animalIcon.setVisibility(8);
                service.wifiIcon.setVisibility(8);
                service.wifiPadding.setVisibility(8);
                service.chargePadding.setVisibility(8);
                service.mobileDataIcon.setVisibility(8);
                service.batteryPercentText.setVisibility(8);
                service.airplaneIcon.setVisibility(8);
                service.chargeIcon.setVisibility(8);
            } else {
                service.rootView.setBackgroundColor(service.settings.getDefaultColor());
                service.timeClock.setVisibility(0);
                service.networkNameText.setVisibility(8);
                service.signalIcon.setVisibility(0);
                service.batteryIcon.setVisibility(0);
                service.batteryStrokeIcon.setVisibility(0);
                service.batteryPercentText.setVisibility(0);
                if (service.charging) {
                    service.chargeIcon.setVisibility(0);
                    service.chargePadding.setVisibility(0);
                }
                if (DisplayHelper.isShowInLock(service.serviceContext)) {
                    service.animalIcon.setVisibility(0);
                }
                if (service.wifiConnected) {
                    service.wifiIcon.setVisibility(0);
                    service.wifiPadding.setVisibility(0);
                }
                if (service.mobileConnected) {
                    service.mobileDataIcon.setVisibility(0);
                }
                // In airplane mode the airplane icon replaces the signal icon.
                if (service.airplaneMode) {
                    service.airplaneIcon.setVisibility(0);
                    service.signalIcon.setVisibility(8);
                }
            }
        }
        // Camera count or position changes rebuild the cutout layout before the bar is shown.
        if (key.equals("CAM_COUNT") || key.equals("CAM_POS")) {
            service.updateCutoutLayout();
            service.showStatusBar();
        }
        if (key.equals("NOTCH_STYLE")) {
            // Default 3 maps to the empty background. Values outside 0–5 leave the current
            // background in place.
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
            int q = service.settings.getStatusStyle();
            // Styles 0 and 3 reapply theme colours, and style 1 restores the default background.
            // Any other value only re-shows the bar.
            if (q != 0 && q != 3) {
                if (q == 1) {
                    service.rootView.setBackgroundColor(service.settings.getDefaultColor());
                }
            } else {
                service.applyThemeColors();
            }
            service.showStatusBar();
        }
        if (key.equals("LTE_STYLE")) {
            // Default 2 selects the 4G icon. Values outside 0–5 keep the current icon.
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
            int n = service.settings.getSignalStyle();
            // Styles 0–5 all use the same drawable; any other value leaves the icon unchanged.
            if (n == 0 || n == 1 || n == 2 || n == 3 || n == 4 || n == 5) {
                service.signalIcon.setImageResource(R.drawable.song_mi_4);
            }
            service.showStatusBar();
        }
        if (key.equals("BATTERY_STYLE")) {
            // Style 0 shows the percent text and 1 hides it. Other values leave it as is.
            int batteryStyle = service.settings.preferences.getInt("BATTERY_STYLE", 0);
            if (batteryStyle == 0) {
                service.batteryPercentText.setVisibility(0);
            } else if (batteryStyle == 1) {
                service.batteryPercentText.setVisibility(8);
            }
            service.showStatusBar();
        }
        if (key.equals("Y_POS")) {
            // Stored position is scaled by scaledDensity, e.g. 10 at 3.0 gives y = 30 px.
            service.layoutParams.y = (int) (((float) service.settings.getYPosition()) * service.getResources().getDisplayMetrics().scaledDensity);
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            service.showStatusBar();
        }
        if (key.equals("Y_HEIGHT")) {
            int f2 = service.settings.getYHeight();
            // Top padding steps with height: up to 24 gives 4dp, 25–28 gives 5dp, 29 and up gives
            // 6dp. The branches cover every int. The right padding of 4 is raw pixels.
            if (f2 <= 24) {
                TextView textView = service.batteryPercentText;
                StatusBarMetrics statusBarMetrics2 = service.statusBarMetrics;
                textView.setPadding(0, (int) statusBarMetrics2.dpToPx(4.0f, service), 4, 0);
            } else if (f2 == 25 || f2 == 26 || f2 == 27 || f2 == 28) {
                TextView textView2 = service.batteryPercentText;
                StatusBarMetrics statusBarMetrics3 = service.statusBarMetrics;
                textView2.setPadding(0, (int) statusBarMetrics3.dpToPx(5.0f, service), 4, 0);
            } else if (f2 >= 29) {
                TextView textView3 = service.batteryPercentText;
                StatusBarMetrics statusBarMetrics4 = service.statusBarMetrics;
                textView3.setPadding(0, (int) statusBarMetrics4.dpToPx(6.0f, service), 4, 0);
            }
            // Height 24 at scaledDensity 3.0 gives a 72 px window and a 369×72 px island
            // (72·673/131 ≈ 369.9, truncated).
            WindowManager.LayoutParams layoutParams = service.layoutParams;
            float f3 = (float) f2;
            layoutParams.height = (int) (service.getResources().getDisplayMetrics().scaledDensity * f3);
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
            // Island width keeps a 673:131 aspect ratio to the bar height
            service.islandParentLayout.setLayoutParams(new LinearLayout.LayoutParams((int) ((f3 * service.getResources().getDisplayMetrics().scaledDensity * 673.0f) / 131.0f), (int) (f3 * service.getResources().getDisplayMetrics().scaledDensity)));
            service.islandParentLayout.requestLayout();
            service.showStatusBar();
        }
        if (key.equals("SELECTED_PKG")) {
            // Reloads the cached selected package whenever the choice changes.
            AppFilterHelper.loadSelectedPackage(service.serviceContext);
        }
        if (key.equals("FILTER_PKG")) {
            // Reloads the cached filter package list whenever it changes.
            AppFilterHelper.loadFilterPackages(service.serviceContext);
        }
        if (key.equals("IPHONE_CALL")) {
            service.settings.preferences.getBoolean("IPHONE_CALL", false);
        }
    }
}
