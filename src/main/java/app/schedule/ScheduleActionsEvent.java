/*
 * Wraps an XfaAction list; the final field keeps the caller's list itself, not a copy.
 */
package app.schedule;

import java.util.ArrayList;

import app.xfa.action.XfaAction;

public final class ScheduleActionsEvent {
    public final ArrayList<XfaAction> elements;

    public ScheduleActionsEvent(ArrayList<XfaAction> xfaActions) {
        this.elements = xfaActions;
    }
}
