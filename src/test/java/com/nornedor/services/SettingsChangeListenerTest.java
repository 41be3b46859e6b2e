/*
 * Checks the service's reaction to each preference key: each test writes keys through the base
 * helpers and then inspects the service's views and window layout params. Some tests first seed an
 * icon with a known image, so a replaced image shows the setting took effect and an unchanged one
 * shows it was ignored. Sizes are asserted in pixels, at two pixels per dp.
 */
package com.nornedor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.LinearLayout;

import com.mylan.nornedor.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.annotation.Config;

import apps.AppFilterHelper;

/**
 * Settings changed in the default preferences, as the settings screen writes them. The screen is
 * xhdpi (density 2), so every scaled size doubles.
 */
@Config(qualifiers = "xhdpi")
public class SettingsChangeListenerTest extends ServiceTestBase {

    @Test
    public void statusStyleAppliesThemeColours() {
        put("element_color", Color.RED);
        // Under the default style the element colour does not yet reach the hotspot icon; style 3
        // applies it to the hotspot and silent icons, while the battery icon gets a fixed grey.
        assertFalse(tint(Color.RED).equals(service.hotspotIcon.getColorFilter()));
        put("STATUS_STYLE", 3);
        assertEquals(tint(Color.RED), service.hotspotIcon.getColorFilter());
        assertEquals(tint(Color.RED), service.silentIcon.getColorFilter());
        assertEquals(tint(Color.parseColor("#404040")), service.batteryIcon.getColorFilter());

        put("HIDE_STATUS", true);
        // With the status hidden, changing style still leaves a black background.
        put("STATUS_STYLE", 1);
        assertEquals(Color.BLACK, background(service.rootView));
    }

    @Test
    public void colourSettingsRecolourTheirElements() {
        put("default_color", Color.BLUE);
        assertEquals(Color.BLUE, background(service.rootView));
        put("element_color", Color.GREEN);
        assertEquals(Color.GREEN, service.timeClock.getCurrentTextColor());
        assertEquals(tint(Color.GREEN), service.chargeIcon.getColorFilter());
        put("time_color", Color.RED);
        assertEquals(Color.RED, service.timeClock.getCurrentTextColor());
        put("baterry_color", Color.YELLOW);
        assertEquals(Color.YELLOW, service.batteryPercentText.getCurrentTextColor());
        assertEquals(tint(Color.YELLOW), service.batteryStrokeIcon.getColorFilter());
        put("song_color", Color.CYAN);
        assertEquals(tint(Color.CYAN), service.signalIcon.getColorFilter());
        put("3g_color", Color.MAGENTA);
        assertEquals(tint(Color.MAGENTA), service.mobileDataIcon.getColorFilter());
        assertEquals(tint(Color.MAGENTA), service.wifiIcon.getColorFilter());
    }

    @Test
    public void visibilitySettingsShowAndHideTheBarAndElements() {
        put("CONTROL_GESTURE", false);
        // Turning the gesture setting off hides the whole bar, and the full-screen setting shows
        // it again.
        assertFalse(shown(service.rootView));
        put("SHOW_IN_FULL_SCREEN", true);
        assertTrue(shown(service.rootView));

        put("SHOW_IN_LOCK", true);
        assertTrue(shown(service.animalIcon));
        put("HIDE_STATUS", true);
        // A hidden status gives a background of 0, which is fully transparent, and hides every
        // element; showing it again restores black.
        assertEquals(0, background(service.rootView));
        assertFalse(shown(service.timeClock) || shown(service.signalIcon) || shown(service.batteryIcon) || shown(service.animalIcon));
        put("HIDE_STATUS", false);
        assertTrue(shown(service.timeClock) && shown(service.signalIcon) && shown(service.batteryIcon) && shown(service.animalIcon));
        assertEquals(Color.BLACK, background(service.rootView));

        put("BATTERY_STYLE", 1);
        assertFalse(shown(service.batteryPercentText));
        put("BATTERY_STYLE", 0);
        assertTrue(shown(service.batteryPercentText));
    }

    private int islandImage() {
        // The island image is read from the parent layout's background, not from an ImageView.
        return shadowOf(service.islandParentLayout.getBackground()).getCreatedFromResId();
    }

    @Test
    public void iconStyleSettingsPickTheirImages() {
        put("NOTCH_STYLE", 1);
        assertEquals(R.drawable.daodong, islandImage());
        put("LTE_STYLE", 5);
        assertEquals(R.drawable.signal_mi_lte, image(service.mobileDataIcon));
        // Seeds a known image so the assertion shows the style change replaced it.
        service.signalIcon.setImageResource(R.drawable.song_mi_0);
        put("SIGNAL_STYLE", 3);
        assertEquals(R.drawable.song_mi_4, image(service.signalIcon));
    }

    @Test
    public void styleValuesOutOfRangeLeaveTheIcon() {
        put("NOTCH_STYLE", 4);
        // A valid value followed by an invalid one keeps the image from the valid value: 4 gives
        // water, and 6 then changes nothing.
        put("NOTCH_STYLE", 6);
        assertEquals(R.drawable.water, islandImage());
        put("LTE_STYLE", 0);
        put("LTE_STYLE", -1);
        assertEquals(R.drawable.signal_mi_2g, image(service.mobileDataIcon));
        service.signalIcon.setImageResource(R.drawable.song_la_level1);
        // An out-of-range value leaves the seeded image untouched.
        put("SIGNAL_STYLE", 6);
        assertEquals(R.drawable.song_la_level1, image(service.signalIcon));
        put("BATTERY_STYLE", 1);
        // Style 2 keeps the percent text hidden, as style 1 left it.
        put("BATTERY_STYLE", 2);
        assertFalse(shown(service.batteryPercentText));
    }

    @Test
    public void positionAndHeightSettingsMoveAndResizeTheWindow() {
        put("Y_POS", 10);
        // At density 2, a position of 10 dp becomes y = 20 px and a height of 30 dp becomes 60 px.
        assertEquals(20, service.layoutParams.y);
        put("Y_HEIGHT", 30);
        assertEquals(60, service.layoutParams.height);
        put("CONTROL_GESTURE", true);
        // Enabling the gesture does not change the height.
        assertEquals(60, service.layoutParams.height);
    }

    @Test
    public void heightSetsPercentPaddingStepsAndIslandRatio() {
        // Each row holds a height in dp, the expected top padding of the percent text and the
        // island width in pixels. The padding rises in steps: 8, then 10 twice, then 12. Each
        // width is the pixel height times 5.125, rounded; for example 26 dp is 52 px, and 52 ×
        // 5.125 = 266.5, giving 267.
        int[][] heightPaddingIslandWidth = {{24, 8, 246}, {26, 10, 267}, {28, 10, 287}, {29, 12, 297}};
        for (int[] row : heightPaddingIslandWidth) {
            put("Y_HEIGHT", row[0]);
            assertEquals(row[1], service.batteryPercentText.getPaddingTop());
            // The right padding stays 4 at every height.
            assertEquals(4, service.batteryPercentText.getPaddingRight());
            LinearLayout.LayoutParams island = (LinearLayout.LayoutParams) service.islandParentLayout.getLayoutParams();
            assertEquals(row[2], island.width);
            assertEquals(2 * row[0], island.height);
        }
    }

    @Test
    public void appFilterSettingsReloadTheirCachedValues() {
        // Writes through prefs directly, with no idle afterwards, so the cached static value must
        // already be updated when commit returns.
        prefs.edit().putString("SELECTED_PKG", "com.example.mail").commit();
        assertEquals("com.example.mail", AppFilterHelper.selectedPackage);
        prefs.edit().putStringSet("FILTER_PKG", new HashSet<>(Arrays.asList("com.a", "com.b"))).commit();
        assertEquals(new HashSet<>(Arrays.asList("com.a", "com.b")), AppFilterHelper.filterPackages);
    }
}
