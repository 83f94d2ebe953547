package com.auto.serviceman.data;

import b.a.e_2;

import com.auto.serviceman.data.local.preferences.PreferencesHelper;
import com.auto.serviceman.data.model.Settings;

/**
 * Passes both calls straight to the helper and returns its e_2 results unchanged.
 */
public class SettingsRepository implements DataManager {

    private final PreferencesHelper preferences;

    public SettingsRepository(PreferencesHelper preferences) {
        this.preferences=preferences;
    }

    @Override
    public e_2<Settings> getSettings() {
        return preferences.getSettings();
    }

    @Override
    public e_2<Boolean> saveSettings(Settings settings) {
        return preferences.saveSettings(settings);
    }

}
