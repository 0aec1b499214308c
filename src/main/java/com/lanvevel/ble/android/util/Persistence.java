/*
 * Reads the spark alert settings from the default shared preferences, through the application
 * context that init stores. init has to run before either getter; BleApplication.onCreate calls
 * it.
 */
package com.lanvevel.ble.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Reads the settings that SettingsFragment stores. Keys and defaults are the ones
 * res/xml/preferences.xml declares.
 */
public final class Persistence {

    private static final String NOTIFY_ON_SPARK_KEY = "notify_on_spark";
    private static final String NOTIFY_SOUND_DURATION_KEY = "notify_sound_duration";

    private static Context sContext;

    private Persistence() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * In tenths of a second.
     */
    public static int getNotifySoundDuration() {
        // The default 4 is 0.4 s, the tone length DeviceTest expects after a spark.
        return getPreferences().getInt(NOTIFY_SOUND_DURATION_KEY, 4);
    }

    public static boolean shouldNotifyOnSpark() {
        // Alerts stay on until the user turns them off.
        return getPreferences().getBoolean(NOTIFY_ON_SPARK_KEY, true);
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }
}
