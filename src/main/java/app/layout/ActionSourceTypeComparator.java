/*
 * Orders XfaAction entries by ascending getSourceType(); as a raw Comparator, any non-XfaAction
 * argument throws ClassCastException.
 */
package app.layout;

import java.util.Comparator;

import app.xfa.action.XfaAction;

public final class ActionSourceTypeComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        XfaAction entry1 = (XfaAction) a;
        XfaAction entry2 = (XfaAction) b;

        return Integer.compare(entry1.getSourceType(), entry2.getSourceType());
    }
}
