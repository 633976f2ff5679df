package app.settings;

import java.util.ArrayList;

import app.apk.LocationRecord;

/** The aggregated engagements type. */
public final class AggregatedEngagementsType extends w2.a_2<ArrayList<LocationRecord>> {
    /**
     * Instantiates a new aggregated engagements type.
     */
    public AggregatedEngagementsType() {
        super();
    }
}
