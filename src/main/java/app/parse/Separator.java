/*
 * Names the entry type each terminator gives in MapParser: ':' or ',' gives PRIVATE, and '!' or
 * '?' gives REGISTRY.
 */
package app.parse;

import com.google.common.annotations.Beta;
import com.google.common.annotations.GwtCompatible;

@GwtCompatible
@Beta
public enum Separator {
    PRIVATE(':', ','),
    REGISTRY('!', '?');

    public final char firstChar;
    public final char secondChar;

    private Separator(final char firstChar, final char secondChar) {
        this.firstChar = firstChar;
        this.secondChar = secondChar;
    }
}
