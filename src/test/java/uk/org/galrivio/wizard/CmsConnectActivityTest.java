/*
 * Drives the CMS connection screen under Robolectric with the three connection settings emptied.
 * Pressing connect must start no connectTask and must mark each field as required. Ticking the
 * show-key box must turn the key field into visible-password text. The use-code link must lead to
 * CmsConnectCodeActivity, which is then built from that same intent.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;

import com.signage.jaesggaklo.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class CmsConnectActivityTest {
    @Test
    public void emptyFieldsAreRefusedAndUseCodeOpensTheCodeSetup() {
        // AppSettings fields are static, so they are reset before the activity is built; otherwise
        // a value left by another test in the same JVM would carry over.
        AppSettings.serverAddress = "";
        AppSettings.serverKey = "";
        AppSettings.displayName = "";
        CmsConnectActivity activity = Robolectric.buildActivity(CmsConnectActivity.class).setup().get();

        activity.findViewById(R.id.wizard_cms_connect_button).performClick();
        assertNull(activity.connectTask);
        String required = activity.getString(R.string.wizard_error_field_required);
        assertEquals(required, activity.urlField.getError().toString());
        assertEquals(required, activity.serverKeyField.getError().toString());
        assertEquals(required, activity.displayNameField.getError().toString());

        // Showing the key keeps it plain text
        ((CheckBox) activity.findViewById(R.id.showKeyCheckBox)).setChecked(true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, activity.serverKeyField.getInputType());

        activity.findViewById(R.id.cms_connect_use_code).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next;
        // Any activities started ahead of the code screen are skipped; if none matches,
        // getNextStartedActivity returns null and next.getComponent() throws, which fails the
        // test.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(CmsConnectCodeActivity.class.getName()));
        Robolectric.buildActivity(CmsConnectCodeActivity.class, next).setup();
    }
}
