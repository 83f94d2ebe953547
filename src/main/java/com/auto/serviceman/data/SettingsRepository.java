/*
 * Turns any PreferencesHelper into a DataManager by delegation, so callers depend on DataManager
 * while storage stays with the helper passed in.
 */
package com.auto.serviceman.data;

import io.reactivex.Single;

import com.auto.serviceman.data.local.preferences.PreferencesHelper;
import com.auto.serviceman.data.model.Settings;

/**
 * Passes both calls straight to the helper and returns its Single results unchanged.
 */
public class SettingsRepository implements DataManager {

    /**
     * Set once in the constructor with no null check, so a null helper fails on the first get or
     * save call.
     */
    private final PreferencesHelper preferences;

    public SettingsRepository(PreferencesHelper preferences) {
        this.preferences=preferences;
    }

    @Override
    public Single<Settings> getSettings() {
        return preferences.getSettings();
    }

    @Override
    public Single<Boolean> saveSettings(Settings settings) {
        return preferences.saveSettings(settings);
    }

}
