package app.layout;

import android.os.Bundle;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.util.Date;

import q0.r1_2;

import logging.Log2;
import uk.org.galrivio.player.Xibo;

/**
 * Logs detected ANRs; also rebuilds a media configuration from a bundle.
 */
public final class AnrHandler implements ANRWatchDog.ANRListener, q0.h_2.a_2 {
    @Override
    public q0.h_2 c(Bundle bundle) {
        return new r1_2.f_2(
                bundle.getLong(r1_2.f_2.i, -9223372036854775807L),
                bundle.getLong(r1_2.f_2.j, -9223372036854775807L),
                bundle.getLong(r1_2.f_2.k, -9223372036854775807L),
                bundle.getFloat(r1_2.f_2.l, -3.4028235E38F),
                bundle.getFloat(r1_2.f_2.m, -3.4028235E38F)
        );
    }

    @Override
    public void onAppNotResponding(ANRError error) {
        Date lastActivity = Xibo.lastActivityTime;
        Log2.forTag("ANR")
                .error("Application Not Responding detected. E: %s, StackTrace: %s",
                        error.getMessage(), Log.getStackTraceString(error));
    }
}
