/*
 * Checks the licence screen with no email address set: the existing-licence info stays hidden, and
 * pressing the licence button with an empty code starts no licenceTask and marks the code field as
 * required.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.signage.jaesggaklo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckActivityTest {
    @Test
    public void anUnlicensedDisplayOpensTheFormAndAnEmptyCodeIsNotChecked() {
        AppSettings.emailAddress = "";
        LicenceCheckActivity activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.wizard_licence_existing_info).getVisibility());

        activity.findViewById(R.id.wizard_licence_button).performClick();

        // A null licenceTask shows that the check stopped at validation, before any task was
        // created.
        assertNull(activity.licenceTask);
        assertEquals(activity.getString(R.string.wizard_error_field_required), activity.licenceCodeField.getError().toString());
    }
}
