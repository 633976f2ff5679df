package app.wizard.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.signage.jaesggaklo.R;

import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * Editor-action-listener that attempts to connect to the CMS when the editor action
 * is the CMS address action or a plain enter key.
 */
public final class CmsConnectEditorActionListener implements TextView.OnEditorActionListener {
    public final CmsConnectActivity activity;

    public CmsConnectEditorActionListener(final CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(final TextView textField, final int identifier, final KeyEvent event) {
        final CmsConnectActivity activity = this.activity;

        // IME_NULL is the id a plain Enter key reports, so Enter connects as well. True consumes
        // the action; false leaves other ids to default handling.
        if (identifier == R.id.wizard_cms_url || identifier == EditorInfo.IME_NULL) {
            // Attempt connection
            activity.attemptConnect();
            return true;
        }

        return false;
    }
}
