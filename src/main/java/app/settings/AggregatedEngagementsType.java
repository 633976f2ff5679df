package app.settings;

import java.util.ArrayList;

import app.apk.Engagement;

/** The aggregated engagements type. */
public final class AggregatedEngagementsType extends com.google.gson.reflect.TypeToken<ArrayList<Engagement>> {
    /**
     * Instantiates a new aggregated engagements type.
     */
    public AggregatedEngagementsType() {
        super();
    }
}
