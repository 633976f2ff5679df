package app.settings;

import java.util.ArrayList;

import app.apk.LocationRecord;

/** The aggregated engagements type. */
public final class AggregatedEngagementsType extends com.google.gson.reflect.TypeToken<ArrayList<LocationRecord>> {
    /**
     * Instantiates a new aggregated engagements type.
     */
    public AggregatedEngagementsType() {
        super();
    }
}
