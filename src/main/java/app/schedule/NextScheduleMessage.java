/*
 * Serializes a schedule id into a JSON string with keys type (always NextSchedule) and scheduleId;
 * for example, id 7 yields type NextSchedule and scheduleId 7.
 */
package app.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public final class NextScheduleMessage {
    public final int scheduleId;

    public NextScheduleMessage(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String toJson() throws JSONException {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "NextSchedule");
            json.put("scheduleId", this.scheduleId);
            return json.toString();
        } catch (Throwable t) {
            // A failure from put or toString leaves unwrapped with its original type, even though
            // the method also declares JSONException.
            throw rethrowUnchecked(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the erased T is unchecked, so the throwable itself propagates; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
