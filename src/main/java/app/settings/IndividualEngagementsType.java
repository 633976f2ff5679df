package app.settings;

import java.util.ArrayList;

import app.apk.LocationRecord;

/** The individual engagements type. */
public final class IndividualEngagementsType extends w2.a_2<ArrayList<LocationRecord>> {
    /**
     * Instantiates a new individual engagements type.
     */
    public IndividualEngagementsType() {
        super();
    }
}
