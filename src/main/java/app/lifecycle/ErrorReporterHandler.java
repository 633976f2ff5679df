package app.lifecycle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import app.reporting.AcraLog;

/**
 * Invocation handler for the error reporter that logs a warning for every
 * method call and otherwise ignores it.
 */
public final class ErrorReporterHandler implements InvocationHandler {
    /**
     * Logs a warning for the current method invocation and returns null afterwards.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {
        // The warning names which of the two states applies, so the log shows why the call was
        // dropped.
        final String context = AcraLog.isSenderProcess()
                ? "in SenderService process"
                : "before ACRA#init (if you did call #init, check if your configuration is valid)";

        AcraLog.log.warn(
                AcraLog.TAG,
                "ErrorReporter#" + method.getName() + " called " + context + ". THIS CALL WILL BE IGNORED!"
        );

        // Every proxied call is swallowed and yields null.
        return null;
    }
}
