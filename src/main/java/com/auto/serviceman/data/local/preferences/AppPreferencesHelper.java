/*
 * Keeps Settings in one process-wide instance and persists that whole instance as a single JSON
 * string in a private SharedPreferences file. getInstance refreshes the file handle on every call.
 * On the first call only, it rebuilds the instance from the stored JSON, or creates an empty one
 * when nothing is stored. getSettings returns the in-memory copy, and saveSettings replaces that
 * copy and then writes it out. Both steps run only when the returned Single is subscribed.
 */
package com.auto.serviceman.data.local.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;

import io.reactivex.Single;

import com.auto.serviceman.data.model.Settings;
import com.google.gson.Gson;

@Keep
public class AppPreferencesHelper implements PreferencesHelper {

    /**
     * The same string serves as the preferences file name and as the key of the one stored entry.
     */
    private static final String NAME = "com.auto.serviceman_" + AppPreferencesHelper.class.getSimpleName();

    /**
     * Static and reassigned on each getInstance call, so save relies on getInstance having run at
     * least once.
     */
    private static SharedPreferences pref;
    private static AppPreferencesHelper instance;
    private static Gson gson = new Gson();

    /**
     * The only instance field, so the stored JSON holds just this object, because Gson skips
     * static fields by default.
     */
    private Settings settings = new Settings();

    private AppPreferencesHelper() {}

    public static synchronized AppPreferencesHelper getInstance(Context context) {
        pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (instance == null) {
            String data = pref.getString(NAME, null);
            if (data == null) {
                instance = new AppPreferencesHelper();
            } else {
                instance = gson.fromJson(data, AppPreferencesHelper.class);
            }
        }

        return instance;
    }

    private void save(){
        SharedPreferences.Editor editor = pref.edit();
        // Serializes the static instance rather than this, which is the same object whenever the
        // helper came from getInstance.
        editor.putString(NAME, gson.toJson(instance));
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure, so the Single still yields true.
        editor.apply();
    }

    @Override
    public Single<Settings> getSettings() {
        return Single.fromCallable(() -> settings);
    }

    @Override
    public Single<Boolean> saveSettings(Settings settings) {
        return Single.fromCallable(() -> {
            this.settings = settings;
            save();
            return true;
        });
    }

}
