/*
 * Runs an accessibility service that draws a custom status bar overlay window, keeps its icons in
 * step with system state, and turns touches on the overlay into global actions. onServiceConnected
 * inflates the layout, adds it as an accessibility overlay, wires gesture listeners and registers
 * receivers, a preference listener, a content observer and a signal listener; onDestroy removes
 * them. The receivers update view visibility, images and the shared connection flags. Gestures map
 * to numbered actions in performCutoutAction, most of which send a local broadcast that
 * actionReceiver, registered in onCreate, turns into performGlobalAction.
 */
package com.nornedor.services;

import android.accessibilityservice.AccessibilityService;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nornedor.views.StatusBarParentView;
import com.mylan.nornedor.R;

import java.util.ArrayList;

import config.AppFilterHelper;

import app.statusbar.GravityCenterTopTask;
import app.statusbar.GravityTopEndTask;
import app.statusbar.GravityTopStartTask;
import app.statusbar.SettingsChangeListener;

import util.DisplayHelper;
import util.StatusBarMetrics;
import util.TorchController;
import util.TouchGestureListener;

public class MAccessibilityService extends AccessibilityService {
    /**
     * Set to this service in onServiceConnected. Receivers are registered and unregistered through
     * it, and onDestroy treats a non-null value as the sign that they were registered.
     */
    public Context serviceContext;
    public StatusBarParentView statusBarParentView;
    /**
     * The overlay root inside statusBarParentView. Its visibility is what hideStatusBar and
     * showStatusBar toggle, and its background is what applyThemeColors paints.
     */
    public View rootView;
    public FrameLayout signalLayout;
    public ImageView animalIcon;
    public TextClock timeClock;
    /**
     * View fields stay null until onServiceConnected looks them up. Every receiver, listener and
     * coloring method below dereferences them without a null check.
     */
    public TextView batteryPercentText, networkNameText;
    public ImageView batteryIcon, batteryChargeIcon, batteryStrokeIcon, chargeIcon, signalIcon, silentIcon, wifiIcon, hotspotIcon, mobileDataIcon,airplaneIcon;
    public FrameLayout wifiPadding, hotspotPadding, mobileDataPadding, chargePadding;
    public WindowManager windowManager;
    /**
     * One LayoutParams object is reused for the whole life of the window. hideStatusBar,
     * showStatusBar and updateCutoutLayout mutate it in place rather than building new params.
     */
    public WindowManager.LayoutParams layoutParams;
    public LinearLayout islandParentLayout, islandTopLayout, leftTouchLayout, rightTouchLayout;
    /**
     * Created in onServiceConnected. It supplies the stored colors, gesture action codes, heights,
     * top margin, theme mode and signal style read throughout this class.
     */
    public AppFilterHelper settings;
    public StatusBarMetrics statusBarMetrics;
    /**
     * Content URI of the secure setting that lists enabled accessibility services.
     * SettingsObserver watches it and ignores changes to any other URI.
     */
    public static final Uri ENABLED_SERVICES_URI = Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    private ArrayList<String>installedApps = new ArrayList<>();
    private ArrayList<String> appsWithoutIcon = new ArrayList<>();
    // Window flags of the status bar overlay
    public int windowFlags = 8913704;
    /**
     * Default shared preferences. They hold CONTROL_GESTURE and are watched by prefsListener until
     * onDestroy unregisters it.
     */
    public SharedPreferences prefs;
    /**
     * Becomes true only at the end of view setup in onServiceConnected. onConfigurationChanged
     * checks it before touching the overlay.
     */
    public boolean isConnected = false;
    /**
     * Written by connectivityReceiver and cleared by airplaneReceiver. When airplane mode turns
     * off, airplaneReceiver reads these two flags to decide which icons to restore.
     */
    public boolean wifiConnected = false;
    public boolean mobileConnected = false;
    public boolean airplaneMode = false;
    public boolean charging = false;

    public TelephonyManager telephonyManager;
    public PhoneSignalListener phoneSignalListener;
    public SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Handles the battery, ringer, hotspot, screen and user-present broadcasts from the filter
     * built in onServiceConnected. Each action is tested by a separate if rather than else-if, so
     * one intent can only enter the branch whose action it fits. The keyguard lookup below still
     * runs for every intent.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {

            // A charging or full status shows the charge views and picks a green level image. Any
            // other status hides the charge views and clears charging.
            if (intent.getAction().matches("android.intent.action.BATTERY_CHANGED")) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Are we charging / charged?
                if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                    // When DisplayHelper asks for elements to be hidden, a charging status changes
                    // nothing here. charging and the charge views then keep whatever state they
                    // had before.
                    if (!DisplayHelper.shouldHideElements(MAccessibilityService.this)) {
                        charging = true;
                        chargePadding.setVisibility(View.VISIBLE);
                        chargeIcon.setVisibility(View.VISIBLE);
                        batteryChargeIcon.setVisibility(View.VISIBLE);
                        // Both extras default to -1 when absent. With both missing the percent
                        // works out to 100 × -1 / -1 = 100.
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                        // percent level
                        int percent = (int)(100.0f * level / scale);

                        // The tiers step by tens with an exclusive lower edge. Level 45 of scale
                        // 100 gives 45, which fails > 50 and passes > 40, so pin_50_green shows.
                        // Only exactly 100 picks pin_100_green, and 20 or below, negatives
                        // included, picks pin_20_green.
                        if (percent == 100) {
                            batteryChargeIcon.setImageResource(R.drawable.pin_100_green);
                        } else if (percent > 80) {
                            batteryChargeIcon.setImageResource(R.drawable.pin_90_green);
                        } else if (percent > 70) {
                            batteryChargeIcon.setImageResource(R.drawable.pin_80_green);
                        } else if (percent > 60) {
                            batteryChargeIcon.setImageResource(R.drawable.pin_70_green);
                        } else if (percent > 50) {
                            batteryChargeIcon.setImageResource(R.drawable.pin_60_green);
                        } else if (percent > 40) {
                            batteryChargeIcon.setImageResource(R.drawable.pin_50_green);
                        } else if (percent > 30) {
                            batteryChargeIcon.setImageResource(R.drawable.pin_40_green);
                        } else if (percent > 20) {
                            batteryChargeIcon.setImageResource(R.drawable.pin_30_green);
                        } else if (percent <= 20) {
                            batteryChargeIcon.setImageResource(R.drawable.pin_20_green);
                        }
                    }
                } else {
                    charging = false;
                    chargePadding.setVisibility(View.GONE);
                    chargeIcon.setVisibility(View.GONE);
                    batteryChargeIcon.setVisibility(View.GONE);
                }

            }
            // The hotspot icon and its padding show only when the state extra modulo 10 equals 3.
            // A missing extra reads as 0 and hides them.
            if (intent.getAction().matches("android.net.wifi.WIFI_AP_STATE_CHANGED") ) {
                if (3 == (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) % 10))
                {
                    hotspotIcon.setVisibility(View.VISIBLE);
                    hotspotPadding.setVisibility(View.VISIBLE);
                } else {
                    hotspotIcon.setVisibility(View.GONE);
                    hotspotPadding.setVisibility(View.GONE);
                }
            }

                // The ringer mode is read from AudioManager rather than from the intent. Modes 0
                // and 1 (silent and vibrate) show silentIcon, and mode 2 (normal) hides it.
                if (intent.getAction().matches("android.media.RINGER_MODE_CHANGED")) {
                int dndState = 0;
                AudioManager am = (AudioManager) statusBarMetrics.context.getSystemService(Context.AUDIO_SERVICE);
                // A null AudioManager leaves the mode at 0, which shows the silent icon.
                if (am != null) {
                    dndState = am.getRingerMode();
                } else {
                    dndState = 0;
                }
                Log.d("dndState", dndState + "");
                if (dndState == 1 || dndState == 0) {
                    silentIcon.setVisibility(View.VISIBLE);
                } else if (dndState == 2) {
                    silentIcon.setVisibility(View.GONE);
                }
            }


            // This lookup is fetched for every broadcast the receiver gets, although only the
            // screen and user-present branch below reads it.
            KeyguardManager keyguardManager = (KeyguardManager) serviceContext.getSystemService(Context.KEYGUARD_SERVICE);
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)
                    || intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
                    || intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                // While the keyguard restricts input, the carrier name takes the clock's place,
                // subject to the DisplayHelper hide check. Once unlocked, the name hides and the
                // clock returns under the same check.
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    if (!DisplayHelper.shouldHideElements(MAccessibilityService.this)) {
                            networkNameText.setVisibility(View.VISIBLE);
                    }
                    timeClock.setVisibility(View.GONE);

                    // In theme mode 2 the locked bar first takes its look from applyThemeColors.
                    // It then forces every listed element to white, overriding any stored colors
                    // that applyThemeColors applied.
                    if (settings.getThemeMode() == 2) {
                        applyThemeColors();
                        timeClock.setTextColor(Color.parseColor("#ffffff"));
                        networkNameText.setTextColor(Color.parseColor("#ffffff"));
                        batteryStrokeIcon.setColorFilter(Color.parseColor("#ffffff"));
                        signalIcon.setColorFilter(Color.parseColor("#ffffff"));
                        wifiIcon.setColorFilter(Color.parseColor("#ffffff"));
                        mobileDataIcon.setColorFilter(Color.parseColor("#ffffff"));
                        airplaneIcon.setColorFilter(Color.parseColor("#ffffff"));
                        chargeIcon.setColorFilter(Color.parseColor("#ffffff"));
                        silentIcon.setColorFilter(Color.parseColor("#ffffff"));
                        batteryIcon.setColorFilter(Color.parseColor("#ffffff"));
                    }
                } else {
                    // The name is hidden without consulting DisplayHelper, while showing the clock
                    // still respects the hide check.
                    networkNameText.setVisibility(View.GONE);
                    if (!DisplayHelper.shouldHideElements(MAccessibilityService.this)) {
                            timeClock.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    };

    /**
     * Keeps the percent text and the plain battery level image current. It is registered on its
     * own for ACTION_BATTERY_CHANGED, so it runs alongside the battery branch of stateReceiver.
     */
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // pct is derived the same way as in stateReceiver. Level 73 of scale 100 gives 73,
                // which passes > 70 and shows pin_80. The text shows the bare number with no
                // percent sign.
                int pct = (int) ((level * 100.0f) / scale);
                batteryPercentText.setText(String.valueOf(pct));
                if (pct == 100) {
                    batteryIcon.setImageResource(R.drawable.pin_100);
                } else if (pct > 80) {
                    batteryIcon.setImageResource(R.drawable.pin_90);
                } else if (pct > 70) {
                    batteryIcon.setImageResource(R.drawable.pin_80);
                } else if (pct > 60) {
                    batteryIcon.setImageResource(R.drawable.pin_70);
                } else if (pct > 50) {
                    batteryIcon.setImageResource(R.drawable.pin_60);
                } else if (pct > 40) {
                    batteryIcon.setImageResource(R.drawable.pin_50);
                } else if (pct > 30) {
                    batteryIcon.setImageResource(R.drawable.pin_40);
                } else if (pct > 20) {
                    batteryIcon.setImageResource(R.drawable.pin_30);
                } else if (pct <= 20) {
                    batteryIcon.setImageResource(R.drawable.pin_20);
                }
        }
    };

    /**
     * On each connectivity change this picks one data icon from the current mobile and Wi-Fi
     * states. The choice is stored in mobileConnected and wifiConnected for airplaneReceiver to
     * read later.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                ConnectivityManager connection_manager =
                        (ConnectivityManager)
                                getSystemService(CONNECTIVITY_SERVICE);

                // getNetworkInfo returns null for a network type the device lacks; that network
                // then counts as not connected.
                NetworkInfo    mobile_info = connection_manager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
                // A network that reports connecting counts the same as connected in the checks
                // below.
                NetworkInfo.State mobileState = mobile_info == null ? null : mobile_info.getState();

                NetworkInfo    wifi_info = connection_manager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
                NetworkInfo.State wifiState = wifi_info == null ? null : wifi_info.getState();


                // Mobile is checked first. When both networks report connected or connecting, only
                // the mobile icon shows and wifiConnected is false; mobileDataPadding is not
                // touched on this path.
                if(mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING){
                    Log.d("TAI", "Mobile");
                    wifiConnected = false;
                    mobileConnected = true;
                    wifiIcon.setVisibility(View.GONE);
                    wifiPadding.setVisibility(View.GONE);
                    if (!DisplayHelper.shouldHideElements(MAccessibilityService.this)) {
                        mobileDataIcon.setVisibility(View.VISIBLE);
                    }
                }
                else if(wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING){
                    Log.d("TAI", "Wifi");
                    wifiConnected = true;
                    mobileConnected = false;
                    if (!DisplayHelper.shouldHideElements(MAccessibilityService.this)) {
                        wifiIcon.setVisibility(View.VISIBLE);
                        wifiPadding.setVisibility(View.VISIBLE);
                    }
                    mobileDataIcon.setVisibility(View.GONE);
                }
                else {
                    // With neither network active, both flags clear and both icons hide regardless
                    // of the DisplayHelper hide check.
                    wifiConnected = false;
                    mobileConnected = false;
                    wifiIcon.setVisibility(View.GONE);
                    mobileDataIcon.setVisibility(View.GONE);

                    wifiPadding.setVisibility(View.GONE);
                    Log.d("TAI", "OFF");
                }
            }
            catch( NullPointerException e )
            {
                // Any exception, including a null ConnectivityManager, is only logged, so the
                // icons and flags keep their previous state.
                Log.d("error", e.getMessage() );
            }
            catch( RuntimeException e )
            {
                Log.d("error", e.getMessage() );
            }
            catch( Exception e )
            {
                Log.d("error", e.getMessage() );
            }
        }
    };

    /**
     * Reacts to airplane mode toggles through the boolean "state" extra. The extra defaults to
     * false when absent, which takes the off path.
     */
    public BroadcastReceiver airplaneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            boolean state = intent.getBooleanExtra("state", false);
            // Turning airplane mode on hides every network and signal view and clears both
            // connection flags. The off branch can therefore restore only icons whose flag
            // connectivityReceiver has set again in the meantime.
            if (state) {
                airplaneIcon.setVisibility(View.VISIBLE);
                airplaneMode = true;
                wifiPadding.setVisibility(View.GONE);
                wifiIcon.setVisibility(View.GONE);
                mobileDataIcon.setVisibility(View.GONE);
                wifiConnected = false;
                mobileConnected = false;
                mobileDataPadding.setVisibility(View.GONE);
                signalIcon.setVisibility(View.GONE);
                signalLayout.setVisibility(View.GONE);

            } else {
                airplaneIcon.setVisibility(View.GONE);
                signalLayout.setVisibility(View.VISIBLE);
                airplaneMode = false;
                if (wifiConnected) {
                    wifiIcon.setVisibility(View.VISIBLE);
                    wifiPadding.setVisibility(View.VISIBLE);
                }
                if (mobileConnected) {
                    mobileDataIcon.setVisibility(View.VISIBLE);
                }
                // signalLayout returns unconditionally above. mobileDataPadding and signalIcon
                // come back only when DisplayHelper does not ask for elements to be hidden.
                if (!DisplayHelper.shouldHideElements(MAccessibilityService.this)) {
                    mobileDataPadding.setVisibility(View.VISIBLE);
                    signalIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Reads the camera cutout position and count from stored preferences and shifts
     * islandTopLayout away from the cutout. It needs layoutParams and islandTopLayout, so it can
     * run only after onServiceConnected has created them.
     */
    public final void updateCutoutLayout() {
        // The defaults are position 2 and count 1. Results go into the public fields
        // cutoutPosition and cutoutWidth rather than into locals.
        cutoutPosition = settings.preferences.getInt("CAM_POS", 2);
        int cutoutCount = settings.preferences.getInt("CAM_COUNT", 1);
        // The width is 25 units per cutout, scaled by scaledDensity; with scaledDensity 2.75 a
        // count of 2 gives (int)(50 × 2.75) = 137 px. A count other than 1, 2 or 3 keeps the
        // 25-unit width and leaves layoutParams.width unchanged.
        cutoutWidth = (int) (25 * getResources().getDisplayMetrics().scaledDensity);

        if (cutoutCount == 1) {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (cutoutCount == 2) {
            cutoutWidth = (int) (50 * getResources().getDisplayMetrics().scaledDensity);
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (cutoutCount == 3) {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            cutoutWidth = (int) (75 * getResources().getDisplayMetrics().scaledDensity);
        }

        FrameLayout.LayoutParams islandTopLayoutParams = (FrameLayout.LayoutParams) islandTopLayout.getLayoutParams();

        // Position 1: Gravity Top Start
        if (cutoutPosition == 1) {
            // The gravity task is posted 100 ms later on a new Handler bound to the calling
            // thread's looper, while the margins below apply at once. Position 1 reserves
            // cutoutWidth on the left.
            new Handler().postDelayed(new GravityTopStartTask(this), 100);
            islandTopLayoutParams.leftMargin = cutoutWidth;
            islandTopLayoutParams.rightMargin = 0;
        }



        else if (cutoutPosition == 2)  {
            // Position 2 clears both margins. A position other than 1, 2 or 3 posts no task and
            // keeps the previous margins, which setLayoutParams then reapplies.
            new Handler().postDelayed(new GravityCenterTopTask(this), 100);
            islandTopLayoutParams.leftMargin = 0;
            islandTopLayoutParams.rightMargin = 0;
        }

        // Position 3: Gravity Top End
        else if (cutoutPosition == 3) {
            // Position 3 mirrors position 1 and reserves cutoutWidth on the right.
            new Handler().postDelayed(new GravityTopEndTask(this), 100);
            islandTopLayoutParams.leftMargin = 0;
            islandTopLayoutParams.rightMargin = cutoutWidth;
        }


        // Apply the modified margins to the top layout
        islandTopLayout.setLayoutParams(islandTopLayoutParams);
        islandParentLayout.requestLayout();
    }

    /**
     * These are starting values only. updateCutoutLayout assigns both before it reads them, and
     * afterwards cutoutWidth holds pixels.
     */
    public int cutoutPosition = 1;
    public int cutoutWidth = 25;
    /**
     * Hides the overlay in landscape and shows it in portrait, but only once isConnected shows the
     * views exist. It then caps the font scale at 1.3 by rewriting the configuration and
     * scaledDensity, so every later size derived from scaledDensity in this class uses the capped
     * value.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isConnected) {
            int orientation = getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                hideStatusBar();
            } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                showStatusBar();
            }
                Log.d("myOrientation", isConnected + " / " + orientation);
        }

        Log.d("myOrientation", isConnected + " ");
        float fontScale = newConfig.fontScale;
        if (fontScale > 1.3)
        {
            fontScale = 1.3f;
            newConfig.fontScale = fontScale;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // With density 2.75 and a requested scale of 1.5, scaledDensity becomes 1.3 × 2.75 =
            // 3.575 instead of 4.125.
            metrics.scaledDensity = fontScale * metrics.density;
            getResources().updateConfiguration(newConfig, metrics);
        }
    }


    /**
     * Maps a stored gesture action code to a behaviour. Codes 1–6 and 9 send a local broadcast
     * carrying the matching GLOBAL_ACTION constant, 7 opens quick settings, 8 opens notifications,
     * 10 toggles the torch and 11 opens the still-image camera. Any other code only logs.
     */
    public void performCutoutAction(int action) {
            switch (action) {
            case 1:
                // Each broadcast case first sets this service's component to enabled without
                // killing the app, then sends the intent through LocalBroadcastManager.
                // actionReceiver, registered in onCreate for the same action strings, performs the
                // action.
                ComponentName cn = new ComponentName(getApplicationContext(), MAccessibilityService.class);
                getApplicationContext().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent intent = new Intent("com.example.actionbutton.GLOBAL_ACTION_HOME");
                intent.putExtra("action",  AccessibilityService.GLOBAL_ACTION_HOME);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                break;
            case 2:
                ComponentName cn1 = new ComponentName(getApplicationContext(), MAccessibilityService.class);
                getApplicationContext().getPackageManager().setComponentEnabledSetting(cn1, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent intent1 = new Intent("com.example.actionbutton.GLOBAL_ACTION_BACK");
                intent1.putExtra("action",  AccessibilityService.GLOBAL_ACTION_BACK);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent1);
                break;
            case 3:
                ComponentName cn2 = new ComponentName(getApplicationContext(), MAccessibilityService.class);
                getApplicationContext().getPackageManager().setComponentEnabledSetting(cn2, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent intent2 = new Intent("com.example.actionbutton.GLOBAL_ACTION_TAKE_SCREENSHOT");
                intent2.putExtra("action",  AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent2);
                break;
            case 4:
                ComponentName cn3 = new ComponentName(getApplicationContext(), MAccessibilityService.class);
                getApplicationContext().getPackageManager().setComponentEnabledSetting(cn3, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent intent3 = new Intent("com.example.actionbutton.GLOBAL_ACTION_POWER_DIALOG");
                intent3.putExtra("action",  AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent3);
                break;
            case 5:
                ComponentName cn4 = new ComponentName(getApplicationContext(), MAccessibilityService.class);
                getApplicationContext().getPackageManager().setComponentEnabledSetting(cn4, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent intent4 = new Intent("com.example.actionbutton.GLOBAL_ACTION_RECENTS");
                intent4.putExtra("action",  AccessibilityService.GLOBAL_ACTION_RECENTS);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent4);
                break;
            case 6:
                ComponentName cn5 = new ComponentName(getApplicationContext(), MAccessibilityService.class);
                getApplicationContext().getPackageManager().setComponentEnabledSetting(cn5, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent intent5 = new Intent("com.example.actionbutton.GLOBAL_ACTION_LOCK_SCREEN");
                intent5.putExtra("action",  AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent5);
                break;
            case 7:
                openQuickSettings();
                break;
            case 8:
                openNotifications();
                break;
            case 9:
                ComponentName cn7 = new ComponentName(getApplicationContext(), MAccessibilityService.class);
                getApplicationContext().getPackageManager().setComponentEnabledSetting(cn7, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Intent intent7 = new Intent("com.example.actionbutton.GLOBAL_ACTION_ACCESSIBILITY_ALL_APPS");
                intent7.putExtra("action", AccessibilityService.GLOBAL_ACTION_ACCESSIBILITY_ALL_APPS);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent7);
                break;
            case 10:
                // Toggle the flashlight
                try {
                    // The torch state lives in TorchController.torchEnabled; the camera manager is
                    // never asked for it. The torch is set on the first id that getCameraIdList
                    // returns.
                    if (TorchController.torchEnabled) {
                        try {
                            TorchController.cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                            if (TorchController.cameraManager != null) {
                                String cameraId = TorchController.cameraManager.getCameraIdList()[0];
                                TorchController.cameraManager.setTorchMode(cameraId, false);
                            }
                        } catch (CameraAccessException  | RuntimeException e) {
                        }
                        // Turning the torch off clears the flag even when setTorchMode threw.
                        // Turning it on sets the flag only after setTorchMode succeeds, so a
                        // failed enable leaves it false and the next call tries to enable again.
                        TorchController.torchEnabled = false;
                    } else {
                        try {
                            TorchController.cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                            if (TorchController.cameraManager != null) {
                                String cameraId = TorchController.cameraManager.getCameraIdList()[0];
                                TorchController.cameraManager.setTorchMode(cameraId, true);
                                TorchController.torchEnabled = true;
                            }
                        } catch (CameraAccessException e) {

                            e.getReason();
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 11:
                try {
                    Intent intent11 = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    // The camera is started only when some activity resolves the intent. NEW_TASK
                    // is required because a service context has no activity task to start into.
                    if (intent11.resolveActivity(getPackageManager()) != null) {
                        intent11.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent11);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                break;
        }
        Log.d("Notch clicked", "Notch clicked");
    }

    final Handler handler1 = new Handler();
    /**
     * In Java, instance field initializers, including handler, run before this constructor body,
     * so the observer receives a ready Handler. settingsObserver is static, so each new instance
     * replaces the previous one.
     */
    public MAccessibilityService() {
        settingsObserver = new SettingsObserver(handler);
    }

    /**
     * Builds and shows the overlay once the system binds the service. layoutParams and the
     * inflated view must exist before addView. The view fields must be found before
     * updateCutoutLayout, applyThemeColors and the signal listener touch them, and isConnected
     * turns true only after that.
     */
    @Override
    public void onServiceConnected() {
        serviceContext = this;
        serviceContext.setTheme(R.style.AppTheme);
        // settings and statusBarMetrics are read by receivers, listeners and applyThemeColors, so
        // they are created before anything that can call those.
        settings = new AppFilterHelper(this);


        statusBarMetrics = new StatusBarMetrics(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams();
        // The top margin is a setting in dp-like units, converted here with scaledDensity. The
        // window starts 0 px tall, and hideStatusBar or showStatusBar at the end of this method
        // sets the real height.
        layoutParams.y = (int)((settings.getTopMargin()) * getResources().getDisplayMetrics().scaledDensity);
        // TYPE_ACCESSIBILITY_OVERLAY lets an accessibility service add a window without a separate
        // draw-over-apps permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        layoutParams.gravity =  Gravity.CENTER;
        layoutParams.flags =  windowFlags;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = (int) (0 * getResources().getDisplayMetrics().scaledDensity);
        layoutParams.format = PixelFormat.TRANSLUCENT;

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated without a parent; the window becomes its parent when addView runs below.
        statusBarParentView = (StatusBarParentView) layoutInflater.inflate(R.layout.status_bar, null);
        rootView = statusBarParentView.findViewById(R.id.statusbar_parent);

        islandParentLayout = statusBarParentView.findViewById(R.id.island_parent_layout);
        // Clipping to the outline keeps child content inside the island's background shape.
        islandParentLayout.setClipToOutline(true);
        islandTopLayout = statusBarParentView.findViewById(R.id.island_top_layout);

        leftTouchLayout = statusBarParentView.findViewById(R.id.layout_left_touch);
        rightTouchLayout = statusBarParentView.findViewById(R.id.layout_right_touch);

        // The left and right touch areas share every gesture mapping from settings except double
        // tap: left opens notifications and right opens quick settings. Each handler swallows its
        // exceptions so a failed action cannot reach touch dispatch.
        TouchGestureListener leftGestureListener = new TouchGestureListener(this) {
            @Override
            public void onSwipeUp() {
                try {
                    performCutoutAction(settings.getSwipeUpAction());
                } catch (Exception error) {
                    error.getMessage();
                }
            }

            @Override
            public void onSwipeDown() {
                try {
                    performCutoutAction(settings.getSwipeDownAction());
                } catch (Exception error) {
                    error.getMessage();
                }
            }

            @Override
            public void onDoubleTap() {
                try {
                    openNotifications();
                } catch (Exception error) {
                    error.getMessage();
                }
            }

            @Override
            public void onSwipeLeft() {
                try {
                    performCutoutAction(settings.getSwipeLeftAction());
                } catch (Exception error) {
                    error.getMessage();
                }
            }

            @Override
            public void onSwipeRight() {
                try {
                    performCutoutAction(settings.getSwipeRightAction());
                } catch (Exception error) {
                    error.getMessage();
                }
            }

            @Override
            public void onLongPress() {
                try {
                    performCutoutAction(settings.getLongPressAction());
                } catch (Exception error) {
                    error.getMessage();
                }
            }
        };


        leftTouchLayout.setOnTouchListener(leftGestureListener);


        // Identical to leftGestureListener except that double tap opens quick settings.
        TouchGestureListener rightGestureListener = new TouchGestureListener(this) {
            @Override
            public void onSwipeUp() {
                try {
                    performCutoutAction(settings.getSwipeUpAction());
                } catch (Exception error) {
                    error.getMessage();
                }
            }

            @Override
            public void onSwipeDown() {
                try {
                    performCutoutAction(settings.getSwipeDownAction());
                } catch (Exception error) {
                    error.getMessage();
                }
            }

            @Override
            public void onDoubleTap() {
                try {
                    openQuickSettings();
                } catch (Exception error) {
                    error.getMessage();
                }
            }

            @Override
            public void onSwipeLeft() {
                try {
                    performCutoutAction(settings.getSwipeLeftAction());
                } catch (Exception error) {
                    error.getMessage();
                }
            }

            @Override
            public void onSwipeRight() {
                try {
                    performCutoutAction(settings.getSwipeRightAction());
                } catch (Exception error) {
                    error.getMessage();
                }
            }

            @Override
            public void onLongPress() {
                try {
                    performCutoutAction(settings.getLongPressAction());
                } catch (Exception error) {
                    error.getMessage();
                }
            }


        };

        rightTouchLayout.setOnTouchListener(rightGestureListener);

        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        // Short-edges cutout mode, available from API 28, lets the overlay draw into the display
        // cutout area.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // A failed addView only shows a toast; the rest of setup continues.
        try {
            windowManager.addView(statusBarParentView, layoutParams);
        } catch (Exception error) {
            Toast.makeText(this, "Unfortunately something didn't work. Please try again or contact the developer.", Toast.LENGTH_LONG).show();
        }

        prefs =  PreferenceManager.getDefaultSharedPreferences(this);
        // SettingsChangeListener receives this service. It is registered on prefs further down and
        // removed in onDestroy.
        prefsListener = new SettingsChangeListener(this);

        // Screen, user-present, battery, ringer, Bluetooth connection and hotspot actions all go
        // to stateReceiver. Connectivity, battery level and airplane mode each get a receiver of
        // their own.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // These registrations come before the view fields are found below. Broadcasts, including
        // the sticky battery one, are delivered on the main thread, which this method occupies
        // until it returns, so onReceive first runs with the views already set.
        serviceContext.registerReceiver(connectivityReceiver,connectivityFilter);
        serviceContext.registerReceiver(stateReceiver, filter);

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        serviceContext.registerReceiver(batteryReceiver, batteryFilter);

        IntentFilter airFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        serviceContext.registerReceiver(airplaneReceiver, airFilter);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // Watches the list of enabled accessibility services so SettingsObserver can react when
        // this service is turned off.
        getContentResolver().registerContentObserver(ENABLED_SERVICES_URI, false, settingsObserver);

        // CHANGING transitions, which LayoutTransition leaves off by default, animate bound
        // changes of the island's children.
        islandParentLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        batteryPercentText = statusBarParentView.findViewById(R.id.txt_battery_percent);
        timeClock = statusBarParentView.findViewById(R.id.element_time);
        networkNameText = statusBarParentView.findViewById(R.id.element_network_name);
        batteryIcon = statusBarParentView.findViewById(R.id.element_battery);
        batteryChargeIcon = statusBarParentView.findViewById(R.id.element_battery_when_charge);
        batteryStrokeIcon = statusBarParentView.findViewById(R.id.element_battery_stroke);
        signalIcon = statusBarParentView.findViewById(R.id.element_song);
        chargeIcon = statusBarParentView.findViewById(R.id.element_charge);
        silentIcon = statusBarParentView.findViewById(R.id.silent_element);
        signalLayout = statusBarParentView.findViewById(R.id.layout_song);
        wifiIcon = statusBarParentView.findViewById(R.id.status_wifi);
        hotspotIcon = statusBarParentView.findViewById(R.id.status_hotspot);
        mobileDataIcon = statusBarParentView.findViewById(R.id.status_song);
        airplaneIcon = statusBarParentView.findViewById(R.id.element_airplane_mode);
        wifiPadding = statusBarParentView.findViewById(R.id.padding_wifi);
        hotspotPadding = statusBarParentView.findViewById(R.id.padding_hotspot);
        mobileDataPadding = statusBarParentView.findViewById(R.id.padding_song);
        chargePadding = statusBarParentView.findViewById(R.id.padding_charge);

        // Runs now that islandTopLayout and layoutParams exist. The margins it sets come from the
        // preferences CAM_POS and CAM_COUNT.
        updateCutoutLayout();



        // Converts the system status bar height from px to dp by dividing by densityDpi/160. For
        // example, 96 px at 440 dpi gives 96 / 2.75 = 34.9, truncated to 34. That value is stored
        // in settings and computed again on the next line.
        settings.setStatusBarHeight((int) ((StatusBarMetrics.getStatusBarHeight(serviceContext) / (getResources().getDisplayMetrics().densityDpi / 160f))));


        int statusBarHeight = (int) ((StatusBarMetrics.getStatusBarHeight(serviceContext) / (getResources().getDisplayMetrics().densityDpi / 160f)));



        // The island is sized from that dp height back to px through scaledDensity, with a width
        // of 673/131 of the height. For 34 dp and scaledDensity 2.75, height is 93 px and width is
        // 2.75 × 34 × 673 / 131 = 480 px. Because scaledDensity includes font scale, larger text
        // settings enlarge the island.
        islandParentLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(getResources().getDisplayMetrics().scaledDensity * statusBarHeight * 673f / 131f), (int)(statusBarHeight * getResources().getDisplayMetrics().scaledDensity)));

        animalIcon = statusBarParentView.findViewById(R.id.animal);
            animalIcon.setBackgroundResource(R.drawable.cute_cat);

            // The cast requires the cute_cat background to be an AnimationDrawable. setVisible
            // with restart true resets it to the first frame before start runs it.
            AnimationDrawable frameAnimation = (AnimationDrawable) animalIcon.getBackground();
            frameAnimation.setCallback(animalIcon);
            frameAnimation.setVisible(true, true);
            frameAnimation.start();

        // From here on, onConfigurationChanged may show or hide the bar, because every field it
        // relies on is set.
        isConnected = true;

        applyThemeColors();

        TelephonyManager operatorManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // The carrier name is read only here; nothing else in this class sets it again.
        String networkOperator = operatorManager.getNetworkOperatorName();
        networkNameText.setText(networkOperator);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneSignalListener = new PhoneSignalListener();
        // PhoneSignalListener is registered for signal strength changes; onDestroy stops it with
        // LISTEN_NONE.
        telephonyManager.listen(phoneSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // CONTROL_GESTURE, default true, decides the initial visibility. Either call also gives
        // the window, created 0 px tall, its real height from settings.
        if (prefs.getBoolean("CONTROL_GESTURE", true)) {
            showStatusBar();
        } else {
            hideStatusBar();
        }
        super.onServiceConnected();
    }

    /**
     * Resolves which app currently answers the HOME intent and returns its package name, or null
     * when nothing resolves. onAccessibilityEvent compares event packages against this value.
     */
    public final String getHomePackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = null;
        if (resolveInfo != null && resolveInfo.activityInfo != null)
        {
            currentHomePackage = resolveInfo.activityInfo.packageName;
        }
        return currentHomePackage;
    }


    /**
     * Picks signalIcon's image from the signal level and the signal style stored in settings. Any
     * level other than 0 to 3 falls to the default case and shows the full-strength image. A style
     * outside 0 to 5 leaves the current image unchanged.
     */
    public class PhoneSignalListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (signalStrength != null) {
                if (settings.getSignalStyle() == 0) {
                    switch (signalStrength.getLevel()) {
                        case 4: default: signalIcon.setImageResource(R.drawable.song_mi_4);
                            break;
                        case 3: signalIcon.setImageResource(R.drawable.song_mi_3);
                            break;
                        case 2: signalIcon.setImageResource(R.drawable.song_mi_2);
                            break;
                        case 1: signalIcon.setImageResource(R.drawable.song_mi_1);
                            break;
                        case 0: signalIcon.setImageResource(R.drawable.song_mi_0);
                            break;
                    }
                }
                else if (settings.getSignalStyle() == 1) {
                    switch (signalStrength.getLevel()) {
                        case 4: default: signalIcon.setImageResource(R.drawable.song_2sim);
                            break;
                        case 3: signalIcon.setImageResource(R.drawable.song_2sim_level3);
                            break;
                        case 2: signalIcon.setImageResource(R.drawable.song_2sim_level2);
                            break;
                        case 1: signalIcon.setImageResource(R.drawable.song_2sim_level1);
                            break;
                        case 0: signalIcon.setImageResource(R.drawable.song_2sim_level0);
                            break;
                    }
                }
                else if (settings.getSignalStyle() == 2) {
                    switch (signalStrength.getLevel()) {
                        case 4: default: signalIcon.setImageResource(R.drawable.song_s2);
                            break;
                        case 3: signalIcon.setImageResource(R.drawable.song_s2_level3);
                            break;
                        case 2: signalIcon.setImageResource(R.drawable.song_s2_level2);
                            break;
                        case 1: signalIcon.setImageResource(R.drawable.song_s2_level1);
                            break;
                        case 0: signalIcon.setImageResource(R.drawable.song_s2_level0);
                            break;
                    }
                }
                else if (settings.getSignalStyle() == 3) {
                    switch (signalStrength.getLevel()) {
                        case 4: default: signalIcon.setImageResource(R.drawable.song_2sim_s2);
                            break;
                        case 3: signalIcon.setImageResource(R.drawable.song_2sim_s2_level3);
                            break;
                        case 2: signalIcon.setImageResource(R.drawable.song_2sim_s2_level2);
                            break;
                        case 1: signalIcon.setImageResource(R.drawable.song_2sim_s2_level1);
                            break;
                        case 0: signalIcon.setImageResource(R.drawable.song_2sim_s2_level0);
                            break;
                    }
                }
                else if (settings.getSignalStyle() == 4) {
                    switch (signalStrength.getLevel()) {
                        case 4: default: signalIcon.setImageResource(R.drawable.song_ios7);
                            break;
                        case 3: signalIcon.setImageResource(R.drawable.song_ios7_level3);
                            break;
                        case 2: signalIcon.setImageResource(R.drawable.song_ios7_level2);
                            break;
                        case 1: signalIcon.setImageResource(R.drawable.song_ios7_level1);
                            break;
                        case 0: signalIcon.setImageResource(R.drawable.song_ios7_level0);
                            break;
                    }
                }
                else if (settings.getSignalStyle() == 5) {
                    switch (signalStrength.getLevel()) {
                        case 4: default: signalIcon.setImageResource(R.drawable.song_la);
                            break;
                        case 3: signalIcon.setImageResource(R.drawable.song_la_level3);
                            break;
                        case 2: signalIcon.setImageResource(R.drawable.song_la_level2);
                            break;
                        case 1: signalIcon.setImageResource(R.drawable.song_la_level1);
                            break;
                        case 0: signalIcon.setImageResource(R.drawable.song_la_level0);
                            break;
                    }
                }
                Log.d("PhoneStateListener", signalStrength.getLevel() + " - Style" + settings.getSignalStyle());
            }
        }
    }

    /**
     * Colors the bar either from the wallpaper or from stored colors. Below API 33 it needs
     * READ_EXTERNAL_STORAGE to read the wallpaper and returns with nothing changed without it. On
     * API 33 and later it applies the colors from settings, with a fixed dark gray for
     * batteryIcon.
     */
    @SuppressLint("SetTextI18n")
    public void applyThemeColors() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            final WallpaperManager manager = WallpaperManager.getInstance(this);
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                return;

            Drawable wallpaperDrawable = manager.getDrawable();
            Bitmap bitmap;
            // Turns the wallpaper into a Bitmap. A BitmapDrawable's own non-null bitmap is used
            // directly; anything else is drawn onto a new ARGB_8888 bitmap of its intrinsic size,
            // or 1×1 when that size is not positive.
            if(wallpaperDrawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) wallpaperDrawable;
                if(bitmapDrawable.getBitmap() != null)
                    bitmap = bitmapDrawable.getBitmap();
                else {
                    if(wallpaperDrawable.getIntrinsicWidth() <= 0 || wallpaperDrawable.getIntrinsicHeight() <= 0)
                        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    else
                        bitmap = Bitmap.createBitmap(wallpaperDrawable.getIntrinsicWidth(),
                                wallpaperDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    wallpaperDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    wallpaperDrawable.draw(canvas);
                }
            } else {
                if(wallpaperDrawable.getIntrinsicWidth() <= 0 || wallpaperDrawable.getIntrinsicHeight() <= 0)
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                else
                    bitmap = Bitmap.createBitmap(wallpaperDrawable.getIntrinsicWidth(), wallpaperDrawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                wallpaperDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                wallpaperDrawable.draw(canvas);
            }

            int bitmapWidth = bitmap.getWidth();
            // The crop height is the status bar height scaled from screen width to bitmap width,
            // and the division happens in createBitmap below. A 1440-wide bitmap, a 96 px status
            // bar and a 1080 px screen give 1440 × 96 / 1080 = 128 rows, taken from the top-left
            // corner.
            int bitmapHeight = bitmap.getWidth() * StatusBarMetrics.getStatusBarHeight(this);

            DisplayMetrics realMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealMetrics(realMetrics);
            int realWidth = realMetrics.widthPixels;

            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight / realWidth);
            Drawable bitmapDrawable = new BitmapDrawable(croppedBitmap);
            rootView.setBackground(bitmapDrawable);

            // In wallpaper mode every element is white regardless of the stored colors.
            timeClock.setTextColor(Color.parseColor("#ffffff"));
            networkNameText.setTextColor(Color.parseColor("#ffffff"));
            batteryStrokeIcon.setColorFilter(Color.parseColor("#ffffff"));
            signalIcon.setColorFilter(Color.parseColor("#ffffff"));
            wifiIcon.setColorFilter(Color.parseColor("#ffffff"));
            mobileDataIcon.setColorFilter(Color.parseColor("#ffffff"));
            airplaneIcon.setColorFilter(Color.parseColor("#ffffff"));
            chargeIcon.setColorFilter(Color.parseColor("#ffffff"));
            batteryPercentText.setTextColor(Color.parseColor("#ffffff"));
            silentIcon.setColorFilter(Color.parseColor("#ffffff"));
            hotspotIcon.setColorFilter(Color.parseColor("#ffffff"));
            batteryIcon.setColorFilter(Color.parseColor("#ffffff"));
        } else {
            rootView.setBackgroundColor(settings.getBackgroundColor());
            timeClock.setTextColor(settings.getTextColor());
            networkNameText.setTextColor(settings.getTextColor());
            batteryStrokeIcon.setColorFilter(settings.getSecondaryColor());
            signalIcon.setColorFilter(settings.getSignalColor());
            wifiIcon.setColorFilter(settings.getWifiColor());
            mobileDataIcon.setColorFilter(settings.getDataColor());
            airplaneIcon.setColorFilter(settings.getAccentColor());
            chargeIcon.setColorFilter(settings.getAccentColor());
            batteryPercentText.setTextColor(settings.getSecondaryColor());
            silentIcon.setColorFilter(settings.getAccentColor());
            hotspotIcon.setColorFilter(settings.getAccentColor());
            batteryIcon.setColorFilter(Color.parseColor("#404040"));
        }
    }

    /**
     * hideStatusBar and showStatusBar differ only in rootView visibility. Both give the window the
     * stored height times scaledDensity, full width and windowFlags, so the window keeps its size
     * while the content is hidden.
     */
    public void hideStatusBar() {
        rootView.setVisibility(View.GONE);

        layoutParams.height = (int) (settings.getHeight() * getResources().getDisplayMetrics().scaledDensity);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags =  windowFlags;
        windowManager.updateViewLayout(rootView, layoutParams);
    }
    public void showStatusBar() {
        rootView.setVisibility(View.VISIBLE);

        layoutParams.height = (int) (settings.getHeight() * getResources().getDisplayMetrics().scaledDensity);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags =  windowFlags;
        windowManager.updateViewLayout(rootView, layoutParams);
    }
    /**
     * Uses the same local broadcast route as performCutoutAction, so the notification shade opens
     * through actionReceiver and performGlobalAction.
     */
    public void openNotifications() {
        ComponentName cn = new ComponentName(getApplicationContext(), MAccessibilityService.class);
        getApplicationContext().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        final Intent intent = new Intent("com.example.actionbutton.GLOBAL_ACTION_NOTIFICATIONS");
        intent.putExtra("action",  AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Same route as openNotifications, with the quick settings action instead.
     */
    public void openQuickSettings() {
        ComponentName cn = new ComponentName(getApplicationContext(), MAccessibilityService.class);
        getApplicationContext().getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        final Intent intent = new Intent("com.example.actionbutton.GLOBAL_ACTION_QUICK_SETTINGS");
        intent.putExtra("action", AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Acts only in theme mode 2 and only when elements are not hidden. A foreground window change
     * from the launcher, system UI or the listed packages gets the wallpaper look; any other app
     * gets the stored colors.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (settings.getThemeMode() == 2) {
            if (!DisplayHelper.shouldHideElements(this)) {
                try {
                    if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

                        // A null package name throws here and is caught below, leaving the colors
                        // unchanged.
                        String packageName = event.getPackageName().toString();

                        Log.d("AccessibilityEvent", packageName + " / " + getHomePackage(this));

                            // getHomePackage resolves the launcher on every matching event. A null
                            // result never equals a package name, so only the fixed names can
                            // match then.
                            if (packageName.equals(getHomePackage(this)) || packageName.equals("com.android.systemui") || packageName.equals("com.google.android.googlequicksearchbox") || packageName.equals("miui.systemui.plugin")) {
                                applyThemeColors();
                            } else {
                                rootView.setBackgroundColor(settings.getBackgroundColor());
                                timeClock.setTextColor(settings.getTextColor());
                                networkNameText.setTextColor(settings.getTextColor());
                                batteryStrokeIcon.setColorFilter(settings.getSecondaryColor());
                                signalIcon.setColorFilter(settings.getSignalColor());
                                wifiIcon.setColorFilter(settings.getWifiColor());
                                mobileDataIcon.setColorFilter(settings.getDataColor());
                                airplaneIcon.setColorFilter(settings.getAccentColor());
                                chargeIcon.setColorFilter(settings.getAccentColor());
                                batteryPercentText.setTextColor(settings.getSecondaryColor());
                                silentIcon.setColorFilter(settings.getAccentColor());
                                hotspotIcon.setColorFilter(settings.getAccentColor());
                                batteryIcon.setColorFilter(Color.parseColor("#404040"));
                            }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Left empty: nothing in this class changes state when the system interrupts the service.
     */
    @Override
    public void onInterrupt() {

    }
    /**
     * Registers actionReceiver for all nine action strings that performCutoutAction,
     * openNotifications and openQuickSettings send. This runs in onCreate, before
     * onServiceConnected wires any gesture, so the receiver is in place first.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("com.example.actionbutton.GLOBAL_ACTION_TAKE_SCREENSHOT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("com.example.actionbutton.GLOBAL_ACTION_LOCK_SCREEN"));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("com.example.actionbutton.GLOBAL_ACTION_POWER_DIALOG"));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("com.example.actionbutton.GLOBAL_ACTION_RECENTS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("com.example.actionbutton.GLOBAL_ACTION_QUICK_SETTINGS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("com.example.actionbutton.GLOBAL_ACTION_NOTIFICATIONS"));
        LocalBroadcastManager. getInstance(this).registerReceiver(actionReceiver, new IntentFilter("com.example.actionbutton.GLOBAL_ACTION_HOME"));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("com.example.actionbutton.GLOBAL_ACTION_BACK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("com.example.actionbutton.GLOBAL_ACTION_ACCESSIBILITY_ALL_APPS"));

    }

    /**
     * Performs the GLOBAL_ACTION constant carried in the "action" extra, which reads -1 when
     * missing. When performGlobalAction returns false, a short "Not supported" toast shows.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int action = intent.getIntExtra("action", -1);

            final boolean success = performGlobalAction(action);
            if (!success) {
                Toast.makeText(context, "Not supported", Toast.LENGTH_SHORT).show();
            }
        }
    };
    @Override
    public void onDestroy() {
        // All cleanup runs in one try, so a throw from any step skips the steps after it. The
        // window may never have been added, so its removal has a try of its own.
        try {
            // Both fields stay null when onServiceConnected never ran, so removal is skipped in
            // that case.
            if (windowManager != null && rootView != null) {
                try {
                    windowManager.removeView(rootView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (telephonyManager != null && phoneSignalListener != null) {
                telephonyManager.listen(phoneSignalListener, PhoneStateListener.LISTEN_NONE);
            }

            if(prefs != null && prefsListener != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
            }

            // The receiver fields are set at construction, so these checks in effect test
            // serviceContext. Because it is assigned only in onServiceConnected, a null value
            // means the receivers were never registered.
            if (stateReceiver != null && serviceContext != null) {
                serviceContext.unregisterReceiver(stateReceiver);
            }

            if (connectivityReceiver != null && serviceContext != null) {
                serviceContext.unregisterReceiver(connectivityReceiver);
            }

            if (batteryReceiver != null && serviceContext != null) {
                serviceContext.unregisterReceiver(batteryReceiver);
            }

            if (airplaneReceiver != null && serviceContext != null) {
                serviceContext.unregisterReceiver(airplaneReceiver);
            }

            // actionReceiver was registered in onCreate, so it is unregistered whether or not the
            // service ever connected, provided no earlier step threw.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    /**
     * Defers to the default service behaviour.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created while the service is constructed and handed to SettingsObserver. Its pending
     * callbacks are cleared when the service is disabled.
     */
    public final Handler handler = new Handler();

    /**
     * Reacts only to changes of the enabled accessibility services list.
     */
    public class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (ENABLED_SERVICES_URI.equals(uri))
            {
                // Once DisplayHelper reports this service disabled, pending handler work is
                // dropped and the observer unregisters itself. While the service stays enabled, it
                // remains registered.
                if (!DisplayHelper.isAccessibilityServiceEnabled(MAccessibilityService.this))
                {
                    // Our accessibility service has been disabled.
                    handler.removeCallbacksAndMessages(null);

                    // Unregisters through the static field, which holds the observer from the most
                    // recently constructed instance.
                    try {getContentResolver().unregisterContentObserver(settingsObserver);}
                    catch (Throwable t) {/* OK, just don't sweat it */}
                }
            }
        }
    }

    /**
     * Assigned in the constructor and passed to registerContentObserver in onServiceConnected.
     */
    public static SettingsObserver settingsObserver;
}
