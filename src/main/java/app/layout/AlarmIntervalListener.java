/*
 * Reschedules a repeating broadcast alarm when an interval preference changes. The new value is
 * read as seconds and turned into milliseconds. Only when that differs from
 * AppSettings.collectInterval is an RTC alarm set to fire now and then once per interval, aimed at
 * XmdsServiceReceiver.
 */
package app.layout;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.preference.Preference;

import java.util.Calendar;

import app.settings.AppSettings;
import uk.org.galrivio.alarms.LicenceServiceReceiver;

public final class AlarmIntervalListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;

    public AlarmIntervalListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsFragment settingsFragment = fragment;
        // A value of "30" gives 30000 ms; text that is not a number throws NumberFormatException.
        int newInterval = Integer.parseInt(newValue.toString()) * 1000;
        int currentInterval = AppSettings.collectInterval;
        if (newInterval != currentInterval) {
            // The same request code and FLAG_UPDATE_CURRENT give the same PendingIntent each time,
            // so AlarmManager replaces the earlier alarm instead of adding another.
            Intent intent = new Intent(settingsFragment.getActivity(), uk.org.galrivio.alarms.XmdsServiceReceiver.class);
            ((AlarmManager) settingsFragment.getActivity().getSystemService("alarm")).setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), Integer.parseInt(newValue.toString()) * 1000L, PendingIntent.getBroadcast(settingsFragment.getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Returning true lets the preference save the new value, even when the interval is
        // unchanged.
        return true;
    }
}
