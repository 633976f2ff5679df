/*
 * Checks that a fresh display is not licensed locally, that a remote check with an empty licence
 * code throws, and that the licence status stays false afterwards.
 */
package app.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckerTest {
    @Test
    public void anUnlicensedDisplayStaysUnlicensed() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(LicenceChecker.checkLocalLicence(context));

        // An empty licence code, so the remote check has nothing to present.
        AppSettings.emailAddress = "";
        try {
            LicenceChecker.checkRemoteLicence(context);
            fail("a check without a licence code must not pass");
        } catch (Exception expected) {
            // refused
        }
        assertFalse(AppStatus.isLicensed(context));
    }
}
