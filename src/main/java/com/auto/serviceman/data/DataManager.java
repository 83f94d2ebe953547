/*
 * Groups the settings read and write contract under one data-access type, which the presenters
 * hold.
 */
package com.auto.serviceman.data;

import com.auto.serviceman.data.local.preferences.PreferencesHelper;

public interface DataManager extends PreferencesHelper {

}
