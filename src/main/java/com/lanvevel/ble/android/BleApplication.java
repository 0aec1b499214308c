package com.lanvevel.ble.android;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.lanvevel.ble.android.util.NotificationUtils;
import com.lanvevel.ble.android.util.Persistence;

/**
 * Hands the application context to the static helpers and applies the stored dark mode choice.
 */
public class BleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationUtils.init(this);
        Persistence.init(this);

        // The same mapping as SettingsFragment.onPreferenceChange: "0" is light, "1" is dark, and
        // anything else follows the system.
        final String darkMode = PreferenceManager.getDefaultSharedPreferences(this).getString("dark_mode", "2");
        switch (darkMode) {
            case "0":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "1":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }
}
