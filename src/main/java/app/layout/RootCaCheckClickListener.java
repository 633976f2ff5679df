package app.layout;

import android.preference.Preference;

import app.schedule.RootCaCheckRequestEvent;
import de.greenrobot.event.EventBus;

/**
 * Posts a RootCaCheckRequestEvent. Returning true marks the click as handled.
 */
public final class RootCaCheckClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        EventBus.getDefault().post(new RootCaCheckRequestEvent());
        return true;
    }
}
