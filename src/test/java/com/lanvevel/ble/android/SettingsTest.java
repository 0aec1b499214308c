/*
 * Checks the settings screen reached from the menu: Up back to the scanner, the 5 s test tone, and
 * the dark mode list, whose choice applies at once through its change listener and again from
 * BleApplication.onCreate at the next start.
 */
package com.lanvevel.ble.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;

import com.lanvevel.ble.android.fragments.BLEScannerFragment;
import com.lanvevel.ble.android.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

public class SettingsTest extends AppTestBase {

    private SettingsFragment openSettings() {
        grantAll();
        launch();
        shadowOf(activity).clickMenuItem(R.id.settings);
        idle();
        return (SettingsFragment) shown();
    }

    @Test
    public void settingsOpenFromMenuAndUpReturns() {
        openSettings();
        assertEquals("Settings", activity.getSupportActionBar().getSubtitle());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(shown() instanceof BLEScannerFragment);
    }

    @Test
    public void testSoundPlaysForFiveSeconds() {
        final List<AudioTrack> tones = recordTones();
        // The test tone lasts 5 s, not the stored alert length.
        openSettings().findPreference("notify_test").performClick();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tones.get(0).getPlayState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tones.get(0).getPlayState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tones.get(0).getPlayState());
    }

    @Test
    public void darkModeAppliesAtOnceAndAgainWhenTheAppStarts() {
        // A night system, so that no choice here changes the screen's mode and recreates it.
        RuntimeEnvironment.setQualifiers("+night");
        final ListPreference darkMode = openSettings().findPreference("dark_mode");
        // With nothing stored the value is "2", shown as System default.
        assertEquals("System default", darkMode.getSummary());
        // What the list dialog does with the user's choice.
        if (darkMode.callChangeListener("1")) darkMode.setValue("1");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark", darkMode.getSummary());
        if (darkMode.callChangeListener("2")) darkMode.setValue("2");
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals("System default", darkMode.getSummary());
        // setValue alone stores "0" without calling the listener, so the mode stays as it is until
        // the app starts again.
        darkMode.setValue("0");

        controller.pause().stop().destroy();
        // A day system, so the light mode about to be set matches it.
        RuntimeEnvironment.setQualifiers("+notnight");
        // The new start reads the stored "0" and sets light mode.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Light", ((ListPreference) openSettings().findPreference("dark_mode")).getSummary());
    }
}
