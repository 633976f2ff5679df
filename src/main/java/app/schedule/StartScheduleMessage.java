/*
 * Serializes a schedule id and a tick into a JSON string whose type is StartSchedule. Each toJson
 * call builds a fresh JSONObject, and any failure is rethrown unchanged.
 */
package app.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public final class StartScheduleMessage {
    public final int scheduleId;
    public final long tick;

    public StartScheduleMessage(int scheduleId, long tick) {
        this.scheduleId = scheduleId;
        this.tick = tick;
    }

    public String toJson() throws JSONException {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "StartSchedule");
            // The long tick is stored as a JSON number, so scheduleId 3 with tick 1000 yields tick
            // 1000 and scheduleId 3.
            json.put("tick", this.tick);
            json.put("scheduleId", this.scheduleId);
            return json.toString();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable escape without being wrapped.
        throw (T) thrown;
    }
}
