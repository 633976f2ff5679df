/*
 * Serializes the start of a sequence into a JSON string typed StartSequence. The string carries
 * the schedule id, sequence number, region, tick and video pause tick. toJson builds a new
 * JSONObject on each call, so repeated calls give equal output. Any throwable raised while
 * building it reaches the caller unchanged through rethrowUnchecked.
 */
package app.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public final class StartSequenceMessage {
    public final int scheduleId;
    public final int sequence;
    public final String region;
    public final long tick;
    public final long videoPauseTick;

    public StartSequenceMessage(int scheduleId, int sequence, String region, long tick, long videoPauseTick) {
        this.scheduleId = scheduleId;
        this.sequence = sequence;
        this.region = region;
        this.tick = tick;
        this.videoPauseTick = videoPauseTick;
    }

    public String toJson() throws JSONException {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "StartSequence");
            json.put("tick", this.tick);
            json.put("videoPauseTick", this.videoPauseTick);
            json.put("scheduleId", this.scheduleId);
            json.put("sequence", this.sequence);
            // A null region makes put remove the key, so the output then has no region entry.
            json.put("region", region);
            return json.toString();
        } catch (Throwable t) {
            // The catch covers every put and the final toString alike.
            throw rethrowUnchecked(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
