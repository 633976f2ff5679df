package tv;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's TV inputs, shared by every TV widget: the first visible passthrough input of each
 * input type (TvInputInfo.TYPE_*), by input id. TvMedia creates the instance and fills the map.
 */
public final class TvInputRegistry {
    public static TvInputRegistry instance;

    public final Context context;
    public final Map<Integer, String> inputs = new HashMap<>();

    public TvInputRegistry(Context context) {
        this.context = context;
    }
}
