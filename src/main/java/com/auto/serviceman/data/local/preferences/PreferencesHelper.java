package com.auto.serviceman.data.local.preferences;

import io.reactivex.Single;

import com.auto.serviceman.data.model.Settings;

/**
 * Read and write contract for Settings. Both results come wrapped in Single.
 */
public interface PreferencesHelper {

    Single<Settings> getSettings();

    Single<Boolean> saveSettings(Settings settings);

}
