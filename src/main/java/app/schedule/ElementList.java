package app.schedule;

import java.util.ArrayList;

import app.xfa.action.XfaAction;

/**
 * The final field fixes which list is held, not the list's contents.
 */
public final class ElementList {
    public final ArrayList<XfaAction> elements;

    public ElementList(ArrayList<XfaAction> xfaActions) {
        this.elements = xfaActions;
    }
}
