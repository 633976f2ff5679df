package app.layout;

import android.preference.Preference;

import timber.log.Timber;
import app.settings.AppStatus;
import app.settings.AppSettings;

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
        // Any value differing from AppSettings.emailAddress, ignoring case, clears the licensed
        // state.
        if (!newValue.toString().equalsIgnoreCase(AppSettings.emailAddress)) {
            Timber.tag("XFA:SettingsFragment").i("Licence code changed, setting licence to false");
            AppStatus.storeLicence(this.owner.getActivity(), false, false);
        }

        // Always true, so the new value is stored either way.
        return true;
    }
}
