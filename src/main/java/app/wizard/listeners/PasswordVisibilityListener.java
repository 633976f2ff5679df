/*
 * Switches the activity's server key field between masked and plain text as a check box toggles,
 * by swapping the field's input type.
 */
package app.wizard.listeners;

import android.text.InputType;
import android.widget.CompoundButton;

import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * Listener to change the visibility of the password in the setup key field.
 */
public final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final CmsConnectActivity activity;

    public PasswordVisibilityListener(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(final CompoundButton checkBox, final boolean checkState) {
        final CmsConnectActivity activity = this.activity;
        // Checked shows the key as visible password text; unchecked masks it again. Both keep
        // TYPE_CLASS_TEXT, so only the masking changes.
        if (checkState) {
            activity.serverKeyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            activity.serverKeyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }
}
