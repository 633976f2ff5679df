package app.layout;

import android.preference.Preference;

import logging.Log2;
import app.settings.AppStatus;
import app.settings.Settings2;

/**
 * The listener on change of licence number
 */
public final class LicenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment owner;
    public LicenceChangeListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Any value differing from Settings2.emailAddress, ignoring case, clears the licensed
        // state.
        if (!newValue.toString().equalsIgnoreCase(Settings2.emailAddress)) {
            Log2.tag("XFA:SettingsFragment").info("Licence code changed, setting licence to false");
            AppStatus.storeLicence(this.owner.getActivity(), false, false);
        }

        // Always true, so the new value is stored either way.
        return true;
    }
}
