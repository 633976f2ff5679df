package app.layout;

import android.preference.Preference;

import app.schedule.SuCheckRequestEvent;
import de.greenrobot.event.EventBus;

public final class SuCheckClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Only posts the request; the check runs in SettingsFragment.onEventAsync. Returning true
     * marks the click handled.
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Report we would like the result to be sent back to the settings.
        EventBus.getDefault().post(new SuCheckRequestEvent());
        return true;
    }

}
