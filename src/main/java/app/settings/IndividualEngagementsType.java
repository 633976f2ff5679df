package app.settings;

import java.util.ArrayList;

import app.apk.LocationRecord;

/** The individual engagements type. */
public final class IndividualEngagementsType extends com.google.gson.reflect.TypeToken<ArrayList<LocationRecord>> {
    /**
     * Instantiates a new individual engagements type.
     */
    public IndividualEngagementsType() {
        super();
    }
}
