/*
 * Provides a Robolectric base for the service tests. Before each test a new service is created and
 * connected, and the default shared preferences are opened. The helpers that write a preference or
 * send a broadcast then drain the main looper, so the service's reaction has happened before the
 * test asserts. The view helpers read visibility, the source resource id of a drawable and a
 * background colour, and build the tint filter expected on icons.
 */
package com.nornedor.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the service as Android does: create, then connect once the user enables it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    MAccessibilityService service;
    SharedPreferences prefs;

    @Before
    public void connect() {
        // LocalBroadcastManager keeps one instance for the whole JVM: drop the earlier tests' one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        service = start();
    }

    static MAccessibilityService start() {
        MAccessibilityService service = Robolectric.buildService(MAccessibilityService.class).create().get();
        // Called directly after create, since Robolectric's service controller does not bind an
        // accessibility service by itself.
        service.onServiceConnected();
        // Runs the work that connecting posted to the main looper, so views exist when the test
        // begins.
        idle();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the paused main-looper clock and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    void put(String key, int value) {
        // commit writes synchronously; the idle that follows runs whatever the change posted to
        // the main looper.
        prefs.edit().putInt(key, value).commit();
        idle();
    }

    void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
        idle();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static int background(View view) {
        // Throws ClassCastException if the background is anything but a ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
