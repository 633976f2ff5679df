package b3;

import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

/**
 * The settings screen's helper that hides a disabled option: removes the fragment's preference
 * named key from its category.
 */
public final class PreferenceHider {
    public static void hide(PreferenceFragment fragment, String key, PreferenceCategory category) {
        category.removePreference(fragment.findPreference(key));
    }
}
