/*
 * Accepts only names not starting with a dot, skipping hidden files.
 */
package app.layout;

import java.io.File;
import java.io.FilenameFilter;

public final class NonHiddenFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(final File dir, final String name) {
        return !name.startsWith(".");
    }
}
