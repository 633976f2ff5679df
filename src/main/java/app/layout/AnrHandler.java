/*
 * Receives ANR reports from ANRWatchDog and logs each one through Timber at error level under the
 * tag "ANR", with the error's message and full stack trace as text.
 */
package app.layout;

import android.os.Bundle;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.util.Date;

import timber.log.Timber;
import uk.org.galrivio.player.Xibo;

/**
 * Logs detected ANRs.
 */
public final class AnrHandler implements ANRWatchDog.ANRListener {
    @Override
    public void onAppNotResponding(ANRError error) {
        Date lastActivity = Xibo.lastActivityTime;
        Timber.tag("ANR")
                .e("Application Not Responding detected. E: %s, StackTrace: %s",
                        error.getMessage(), Log.getStackTraceString(error));
    }
}
