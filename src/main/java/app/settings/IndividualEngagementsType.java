package app.settings;

import java.util.ArrayList;

import app.apk.Engagement;

/** The individual engagements type. */
public final class IndividualEngagementsType extends com.google.gson.reflect.TypeToken<ArrayList<Engagement>> {
    /**
     * Instantiates a new individual engagements type.
     */
    public IndividualEngagementsType() {
        super();
    }
}
