package com.auto.serviceman.data.local.preferences;

import b.a.e_2;

import com.auto.serviceman.data.model.Settings;

/**
 * Read and write contract for Settings. Both results come wrapped in e_2.
 */
public interface PreferencesHelper {

    e_2<Settings> getSettings();

    e_2<Boolean> saveSettings(Settings settings);

}
