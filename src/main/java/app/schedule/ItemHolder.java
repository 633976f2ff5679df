package app.schedule;

import app.xfa.action.XfaAction;

/**
 * Immutable wrapper that holds one action reference.
 */
public final class ItemHolder {
    public final XfaAction item;

    public ItemHolder(XfaAction item) {
        this.item = item;
    }
}
