/*
 * Wraps one XfaAction in a final field that is set at construction.
 */
package app.schedule;

import app.xfa.action.XfaAction;

public final class ExecuteActionEvent {
    public final XfaAction item;

    public ExecuteActionEvent(XfaAction item) {
        this.item = item;
    }
}
