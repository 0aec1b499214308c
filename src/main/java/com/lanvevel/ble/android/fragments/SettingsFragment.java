/*
 * Shows the preferences screen from R.xml.preferences and handles two keys. "notify_test" plays a
 * tone that a HandledRunnable later stops. "dark_mode" applies the chosen night mode and shows its
 * entry as the summary. onViewCreated registers the dark mode listener and sets its first summary.
 * onDestroyView stops and releases the tone player.
 */
package com.lanvevel.ble.android.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.github.nisrulz.zentone.ZenTone;
import com.github.nisrulz.zentone.wave_generators.SineWaveGenerator;
import com.github.nisrulz.zentone.wave_generators.WaveByteArrayGenerator;
import com.lanvevel.ble.android.R;
import com.lanvevel.ble.android.util.HandledRunnable;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private final WaveByteArrayGenerator mWaveGenerator = new SineWaveGenerator();
    private final ZenTone mZenTone = new ZenTone();
    /**
     * Only stops the tone; onPreferenceTreeClick gives it to executeSingular with 5000.
     */
    private final HandledRunnable mNotifyResetRunner = new HandledRunnable() {
        @Override
        public void run() {
            mZenTone.stop();
        }
    };

    private ListPreference mDarkMode;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final String key = preference.getKey();
        if (key.equals("notify_test")) {
            // A click while the tone is still playing is consumed and ignored, so tones do not
            // overlap.
            if (mZenTone.isPlaying()) return true;
            mZenTone.play(3600, 100, mWaveGenerator);
            mNotifyResetRunner.executeSingular(5000);
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        if (key.equals("dark_mode")) {
            int nightMode, index = 0;
            // The value picks both the mode and the entry index. For example, "1" gives
            // MODE_NIGHT_YES and index 1, while any value other than "0" or "1" falls to
            // follow-system with index 2. This assumes the entries are listed in that order.
            switch ((String) newValue) {
                case "0":
                    nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                    break;
                case "1":
                    nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                    index = 1;
                    break;
                default:
                    nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                    index = 2;
                    break;
            }
            AppCompatDelegate.setDefaultNightMode(nightMode);
            mDarkMode.setSummary(mDarkMode.getEntries()[index]);
            // Returning true lets the new value be saved; other keys return false, and the change
            // is rejected.
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // The tone player is stopped and released when the view goes away, so a pending stop from
        // the runner may find it already released.
        mZenTone.stop();
        mZenTone.release();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        final ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(R.string.settings);
        }

        // Only dark_mode gets this listener, so onPreferenceChange sees no other key from this
        // screen.
        mDarkMode = findPreference("dark_mode");
        mDarkMode.setSummary(mDarkMode.getEntry());
        mDarkMode.setOnPreferenceChangeListener(this);
    }
}
