package app.wizard.listeners;

import android.app.Activity;
import android.content.Intent;

/**
 * Task that moves a wizard screen on to the next one: the next screen starts and takes the place
 * of this one.
 */
public final class WizardStepTask implements Runnable {
    public final Activity activity;
    public final Class<? extends Activity> next;

    public WizardStepTask(final Activity activity, final Class<? extends Activity> next) {
        this.activity = activity;
        this.next = next;
    }

    @Override
    public void run() {
        final Activity activity = this.activity;
        activity.startActivity(new Intent(activity, next));
        activity.finish();
    }
}
