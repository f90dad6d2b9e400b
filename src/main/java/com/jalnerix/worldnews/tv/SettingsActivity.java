package com.jalnerix.worldnews.tv;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the settings that the other screens and the background sync read from the default
 * SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
