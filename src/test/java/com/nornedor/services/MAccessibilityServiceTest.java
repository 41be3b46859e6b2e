/*
 * Drives MAccessibilityService under Robolectric through the broadcasts, preference changes,
 * telephony callbacks, configuration changes, touches and action codes it reacts to. Each test
 * then checks the overlay's views, its window parameters, and the global actions recorded by the
 * shadow service. Every test works on the service instance set up by ServiceTestBase. The helpers
 * here build battery intents, network states, signal levels and touch sequences. Some steps run
 * the looper before asserting, because their results only appear after queued work runs.
 */
package com.nornedor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerImpl;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.mylan.nornedor.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import util.TorchController;

public class MAccessibilityServiceTest extends ServiceTestBase {

    /**
     * Gives access to the Robolectric shadow of the window manager, so a test can list the views
     * added as windows.
     */
    private ShadowWindowManagerImpl windowManager() {
        return Shadow.extract((WindowManagerImpl) service.getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void connectShowsTheOverlayWithItsViews() {
        assertTrue(windowManager().getViews().contains(service.rootView));
        assertTrue(shown(service.rootView));
        // The framework's status bar is 24 px at density 1, so the window gets that height.
        assertEquals(24, service.layoutParams.height);
        // Right after connect, with no battery, network or airplane broadcast yet, only the clock,
        // signal and battery icons are expected to be visible.
        assertTrue(shown(service.timeClock) && shown(service.signalIcon) && shown(service.batteryIcon));
        assertFalse(shown(service.chargeIcon) || shown(service.wifiIcon) || shown(service.airplaneIcon));
    }

    @Test
    public void connectHidesTheBarWhenGestureControlIsOff() {
        // The preference is written before this second service starts, so its connect reads it.
        // The bar is still added but left GONE, and the window height still comes from the status
        // bar height.
        put("CONTROL_GESTURE", false);
        MAccessibilityService hidden = start();
        assertEquals(View.GONE, hidden.rootView.getVisibility());
        assertEquals(24, hidden.layoutParams.height);
    }

    /**
     * Builds an ACTION_BATTERY_CHANGED intent. A null scale leaves EXTRA_SCALE out so the
     * missing-scale path can be tested.
     */
    private Intent battery(int status, int level, Integer scale) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level);
        return scale == null ? intent : intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    @Test
    public void batteryBroadcastSetsPercentAndLevelIcon() {
        send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 57, 100));
        // A level of 57 out of 100 shows as the text 57 and picks pin_60.
        assertEquals("57", service.batteryPercentText.getText().toString());
        assertEquals(R.drawable.pin_60, image(service.batteryIcon));
    }

    @Test
    public void batteryThresholds() {
        // Boundary checks: only 100 gives pin_100, both 99 and 81 give pin_90, and 80 drops to
        // pin_80.
        send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 100, 100));
        assertEquals(R.drawable.pin_100, image(service.batteryIcon));
        send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 99, 100));
        assertEquals(R.drawable.pin_90, image(service.batteryIcon));
        send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 81, 100));
        assertEquals(R.drawable.pin_90, image(service.batteryIcon));
        send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80, 100));
        assertEquals(R.drawable.pin_80, image(service.batteryIcon));
        // Without a scale the percent is negative and the lowest icon shows.
        send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 90, null));
        assertEquals(R.drawable.pin_20, image(service.batteryIcon));
        // The charge icon takes the same lowest step in its green variant.
        assertEquals(R.drawable.pin_20_green, image(service.batteryChargeIcon));
    }

    @Test
    public void chargingShowsGreenChargeIconsAndDischargingHidesThem() {
        // A level of 45 out of 100 while charging sets the charging flag and shows the green
        // pin_50 icon.
        send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, 100));
        assertTrue(service.charging);
        assertTrue(shown(service.chargeIcon) && shown(service.chargePadding) && shown(service.batteryChargeIcon));
        assertEquals(R.drawable.pin_50_green, image(service.batteryChargeIcon));
        // FULL counts as charging, so the green icon moves to the 100 step.
        send(battery(BatteryManager.BATTERY_STATUS_FULL, 100, 100));
        assertEquals(R.drawable.pin_100_green, image(service.batteryChargeIcon));

        // NOT_CHARGING clears the flag and hides all three charge views, even at a full level.
        send(battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 100, 100));
        assertFalse(service.charging);
        assertFalse(shown(service.chargeIcon) || shown(service.chargePadding) || shown(service.batteryChargeIcon));
    }

    @Test
    public void hotspotStateModuloTenShowsTheIcon() {
        // 13 and 11 are the framework's hotspot enabled and disabled states; taken modulo ten they
        // become 3 and 1.
        send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra(WifiManager.EXTRA_WIFI_STATE, 13));
        assertTrue(shown(service.hotspotIcon) && shown(service.hotspotPadding));
        send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra(WifiManager.EXTRA_WIFI_STATE, 11));
        assertFalse(shown(service.hotspotIcon) || shown(service.hotspotPadding));
    }

    @Test
    public void ringerModeShowsSilentIconForSilentAndVibrate() {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is set before the broadcast because the service reads the current mode
        // when the broadcast arrives. Vibrate counts as silent for the icon.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertTrue(shown(service.silentIcon));
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertFalse(shown(service.silentIcon));
    }

    @Test
    public void lockScreenSwapsClockForCarrierName() {
        KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        // Once the keyguard reports restricted input mode, the screen-on broadcast shows the
        // carrier name in place of the clock.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(shown(service.networkNameText));
        assertFalse(shown(service.timeClock));

        shadowOf(keyguard).setinRestrictedInputMode(false);
        // USER_PRESENT with the keyguard cleared brings the clock back.
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(shown(service.timeClock));
        assertFalse(shown(service.networkNameText));
    }

    /**
     * Puts mobile and wifi NetworkInfo into the shadow ConnectivityManager, then sends
     * CONNECTIVITY_ACTION so both are read again. A null mobile state removes the mobile entry.
     */
    private void network(NetworkInfo.State mobile, NetworkInfo.State wifi) {
        ConnectivityManager connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile == null ? null : ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void connectivityShowsWifiOrMobileDataWithMobileFirst() {
        network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED);
        assertTrue(shown(service.wifiIcon) && shown(service.wifiPadding));
        assertFalse(shown(service.mobileDataIcon));

        // A CONNECTING mobile link already counts as data and takes priority over a connected
        // wifi.
        network(NetworkInfo.State.CONNECTING, NetworkInfo.State.CONNECTED);
        assertTrue(shown(service.mobileDataIcon));
        assertFalse(shown(service.wifiIcon) || shown(service.wifiPadding));

        // With both disconnected, neither icon is shown.
        network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        assertFalse(shown(service.mobileDataIcon) || shown(service.wifiIcon));

        // A device without a mobile radio has no mobile network info.
        network(null, NetworkInfo.State.CONNECTED);
        assertTrue(shown(service.wifiIcon));
    }

    @Test
    public void airplaneModeHidesSignalAndNetworkAndRestoresSignal() {
        network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED);
        // The airplane broadcast carries its on/off value in the state extra.
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertTrue(shown(service.airplaneIcon));
        // Airplane mode hides the signal icon, its layout, the wifi icon and the mobile padding.
        assertFalse(shown(service.signalIcon) || shown(service.signalLayout) || shown(service.wifiIcon) || shown(service.mobileDataPadding));

        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertFalse(shown(service.airplaneIcon));
        assertTrue(shown(service.signalIcon) && shown(service.signalLayout) && shown(service.mobileDataPadding));
        // The connection flags were cleared, so wifi waits for the next connectivity broadcast.
        assertFalse(shown(service.wifiIcon));
    }

    @Test
    public void hideStatusSuppressesIconsThatBroadcastsWouldShow() {
        // While HIDE_STATUS is on, charging, wifi and airplane-off broadcasts must not show their
        // icons.
        put("HIDE_STATUS", true);
        send(battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, 100));
        network(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED);
        assertFalse(shown(service.chargeIcon) || shown(service.wifiIcon));
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertFalse(shown(service.signalIcon));

        // Clearing HIDE_STATUS is expected to take effect with no looper run. Wifi, signal and
        // clock come back, while the charge icon stays hidden.
        put("HIDE_STATUS", false);
        assertTrue(shown(service.wifiIcon) && shown(service.signalIcon) && shown(service.timeClock));
        assertFalse(shown(service.chargeIcon));
    }

    /**
     * A SignalStrength whose getLevel returns any chosen level, including levels outside the
     * framework's 0 to 4 range.
     */
    private static SignalStrength level(int level) {
        return new SignalStrength() {
            @Override
            public int getLevel() {
                return level;
            }
        };
    }

    @Test
    public void signalStrengthPicksIconByStyleAndLevel() {
        // Calls the listener the service registered on its TelephonyManager directly. With the
        // default style 0, level 1 gives song_mi_1.
        shadowOf(service.telephonyManager).getListener().onSignalStrengthsChanged(level(1));
        assertEquals(R.drawable.song_mi_1, image(service.signalIcon));
        // Style 4 switches icon families, so level 2 gives song_ios7_level2.
        put("SIGNAL_STYLE", 4);
        shadowOf(service.telephonyManager).getListener().onSignalStrengthsChanged(level(2));
        assertEquals(R.drawable.song_ios7_level2, image(service.signalIcon));
    }

    @Test
    public void signalOutsideItsRangesFallsBackOrKeepsTheIcon() {
        put("SIGNAL_STYLE", 1);
        // Under style 1, level 7 is out of range and falls back to song_2sim.
        shadowOf(service.telephonyManager).getListener().onSignalStrengthsChanged(level(7));
        assertEquals(R.drawable.song_2sim, image(service.signalIcon));
        // The preference is written through prefs directly, and the icon is preset. Level 3 under
        // style 8 is expected to leave that preset icon unchanged.
        prefs.edit().putInt("SIGNAL_STYLE", 8).commit();
        service.signalIcon.setImageResource(R.drawable.song_la_level0);
        shadowOf(service.telephonyManager).getListener().onSignalStrengthsChanged(level(3));
        assertEquals(R.drawable.song_la_level0, image(service.signalIcon));
    }

    /**
     * Layout params of islandTopLayout, whose side margin holds the cutout width.
     */
    private FrameLayout.LayoutParams island() {
        return (FrameLayout.LayoutParams) service.islandTopLayout.getLayoutParams();
    }

    @Test
    public void cameraCutoutSetsIslandMarginAndWindowGravity() {
        // Two cameras at position 1 give a 50 left margin and START gravity. Position 3 moves the
        // margin to the right and the gravity to END.
        put("CAM_COUNT", 2);
        put("CAM_POS", 1);
        idleFor(100);
        assertEquals(50, island().leftMargin);
        assertEquals(0, island().rightMargin);
        assertEquals(Gravity.START | Gravity.TOP, service.layoutParams.gravity);

        put("CAM_POS", 3);
        idleFor(100);
        assertEquals(0, island().leftMargin);
        assertEquals(50, island().rightMargin);
        assertEquals(Gravity.END | Gravity.TOP, service.layoutParams.gravity);
    }

    /**
     * The margin is 25 per camera: 3 gives 75 and 1 gives 25. These values are expected right
     * after each put, with no looper run.
     */
    @Test
    public void cutoutWidthPerCameraCount() {
        put("CAM_POS", 1);
        put("CAM_COUNT", 3);
        assertEquals(75, island().leftMargin);
        put("CAM_COUNT", 1);
        assertEquals(25, island().leftMargin);
        put("CAM_COUNT", 3);
        // A count of 7 gives the one-camera margin of 25, not the 75 just set.
        put("CAM_COUNT", 7);
        assertEquals(25, island().leftMargin);
        // Position 2 leaves no side margin.
        put("CAM_POS", 2);
        assertEquals(0, island().leftMargin);
    }

    @Test
    public void landscapeHidesAndPortraitShowsAndFontScaleIsCapped() {
        // Changing the qualifiers and passing the new configuration hides the bar in landscape and
        // shows it again in portrait.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        assertEquals(View.GONE, service.rootView.getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        assertTrue(shown(service.rootView));

        // A copy with fontScale 2 is expected to be capped in place to 1.3. scaledDensity must
        // then equal density times 1.3.
        Configuration large = new Configuration(service.getResources().getConfiguration());
        large.fontScale = 2f;
        service.onConfigurationChanged(large);
        assertEquals(1.3f, large.fontScale, 0.001f);
        assertEquals(1.3f * service.getResources().getDisplayMetrics().density, service.getResources().getDisplayMetrics().scaledDensity, 0.001f);
    }

    /**
     * The down time shared by every event of one gesture. MotionEvent needs it for the detector to
     * treat the events as one sequence.
     */
    private long downTime;

    private void touch(View view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Sends down, two moves and up over 30 ms, starting at (200, 50). The split moves give the
     * velocity tracker samples, so a dy of -150 reaches fling speed.
     */
    private void swipe(View view, float dx, float dy) {
        downTime = SystemClock.uptimeMillis();
        touch(view, downTime, MotionEvent.ACTION_DOWN, 200, 50);
        touch(view, downTime + 10, MotionEvent.ACTION_MOVE, 200 + dx / 3, 50 + dy / 3);
        touch(view, downTime + 20, MotionEvent.ACTION_MOVE, 200 + 2 * dx / 3, 50 + 2 * dy / 3);
        touch(view, downTime + 30, MotionEvent.ACTION_UP, 200 + dx, 50 + dy);
        idle();
    }

    /**
     * Two 50 ms taps at one point, 150 ms apart, which is within the platform's double-tap
     * timeout.
     */
    private void doubleTap(View view) {
        long start = SystemClock.uptimeMillis();
        downTime = start;
        touch(view, start, MotionEvent.ACTION_DOWN, 20, 10);
        touch(view, start + 50, MotionEvent.ACTION_UP, 20, 10);
        downTime = start + 150;
        touch(view, start + 150, MotionEvent.ACTION_DOWN, 20, 10);
        touch(view, start + 200, MotionEvent.ACTION_UP, 20, 10);
        idle();
    }

    /**
     * Global actions recorded in order by the shadow service; every gesture and action-code
     * assertion reads this list.
     */
    private List<Integer> globalActions() {
        return ((ShadowAccessibilityService) Shadow.extract(service)).getGlobalActionsPerformed();
    }

    @Test
    public void gesturesRunTheConfiguredGlobalActions() {
        // Steps in order: swipe up on the left area (code 1), swipe right on the right area (code
        // 5), a double tap on each area, then a held press (code 2). The expected list shows the
        // left double tap giving notifications and the right giving quick settings, with no
        // preference set for them.
        put("GESTURE_SWIPE_UP", 1);
        put("GESTURE_SWIPE_RIGHT", 5);
        put("GESTURE_LONG_PRESS", 2);
        swipe(service.leftTouchLayout, 10, -150);
        swipe(service.rightTouchLayout, 150, 40);
        doubleTap(service.leftTouchLayout);
        doubleTap(service.rightTouchLayout);
        // A down with no up, plus a second of looper time, lets the long-press timeout fire.
        downTime = SystemClock.uptimeMillis();
        touch(service.leftTouchLayout, downTime, MotionEvent.ACTION_DOWN, 20, 10);
        idleFor(1000);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
                AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
                AccessibilityService.GLOBAL_ACTION_BACK), globalActions());
    }

    @Test
    public void actionCodesReachTheirGlobalActions() {
        // The array index is the action code, from 1 for home to 9 for all apps. Index 0 is unused
        // because code 0 performs nothing, which the final size of 9 confirms.
        int[] expected = {0, AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_BACK,
                AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
                AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
                AccessibilityService.GLOBAL_ACTION_ACCESSIBILITY_ALL_APPS};
        for (int code = 1; code <= 9; code++) {
            service.performCutoutAction(code);
            idle();
            assertEquals(expected[code], (int) globalActions().get(code - 1));
        }
        service.performCutoutAction(0);
        idle();
        assertEquals(9, globalActions().size());
    }

    /** A host that refuses every global action. */
    @Implements(AccessibilityService.class)
    public static class RefusingAccessibilityService extends ShadowAccessibilityService {
        @Implementation
        protected boolean performGlobalAction(int action) {
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingAccessibilityService.class)
    public void refusedGlobalActionToasts() {
        // The refusing shadow makes performGlobalAction return false for code 3, and the service
        // is expected to report that with the Not supported toast.
        service.performCutoutAction(3);
        idle();
        assertEquals("Not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void torchActionTogglesTheTorch() {
        CameraManager cameraManager = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // torchEnabled is static and so outlives a test, hence the reset. Each code 10 call flips
        // both camera 0's torch mode and the flag.
        TorchController.torchEnabled = false;
        service.performCutoutAction(10);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        assertTrue(TorchController.torchEnabled);
        service.performCutoutAction(10);
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertFalse(TorchController.torchEnabled);
    }

    @Test
    public void stillCameraActionStartsTheCameraOnlyWhenOneResolves() {
        // Code 11 starts nothing while no still-image camera activity resolves.
        service.performCutoutAction(11);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Still";
        // Once an activity resolves, the intent must carry FLAG_ACTIVITY_NEW_TASK, which starting
        // an activity from a service context needs.
        shadowOf(service.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), camera);
        service.performCutoutAction(11);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void perAppThemeColoursTheBarByForegroundPackage() {
        // time_color is red and STATUS_STYLE is 2. While locked, the clock shows white. After a
        // window-state event from an app package, it takes the red with a black background.
        put("time_color", Color.RED);
        put("STATUS_STYLE", 2);
        KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(Color.WHITE, service.timeClock.getCurrentTextColor());

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.app");
        service.onAccessibilityEvent(event);
        assertEquals(Color.RED, service.timeClock.getCurrentTextColor());
        assertEquals(Color.BLACK, background(service.rootView));
    }

    @Test
    public void disablingTheServiceUnregistersTheSettingsObserver() {
        ContentResolver resolver = service.getContentResolver();
        // The observer is a static field of the service and is registered for
        // ENABLED_SERVICES_URI. The delayed task then checks that disabling also drops pending
        // handler work.
        assertTrue(shadowOf(resolver).getContentObservers(MAccessibilityService.ENABLED_SERVICES_URI).contains(MAccessibilityService.settingsObserver));
        AtomicBoolean ran = new AtomicBoolean();
        service.handler.postDelayed(() -> ran.set(true), 1000);

        // While this service stays listed as enabled, a change notification keeps the observer
        // registered.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(service, MAccessibilityService.class).flattenToString());
        resolver.notifyChange(MAccessibilityService.ENABLED_SERVICES_URI, null);
        idle();
        assertFalse(shadowOf(resolver).getContentObservers(MAccessibilityService.ENABLED_SERVICES_URI).isEmpty());

        // An empty list means disabled. The observer must unregister, and the task posted for 1000
        // ms must not run even after 2000 ms.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        resolver.notifyChange(MAccessibilityService.ENABLED_SERVICES_URI, null);
        idleFor(2000);
        assertTrue(shadowOf(resolver).getContentObservers(MAccessibilityService.ENABLED_SERVICES_URI).isEmpty());
        assertFalse(ran.get());
    }

    @Test
    public void destroyRemovesTheOverlayAndStopsListening() {
        // After onDestroy, the overlay is removed. Battery broadcasts, Y_POS changes and
        // openNotifications are then expected to change nothing.
        service.onDestroy();
        assertFalse(windowManager().getViews().contains(service.rootView));
        send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 57, 100));
        assertFalse("57".equals(service.batteryPercentText.getText().toString()));
        put("Y_POS", 40);
        assertEquals(0, service.layoutParams.y);
        service.openNotifications();
        idle();
        assertTrue(globalActions().isEmpty());
    }
}
