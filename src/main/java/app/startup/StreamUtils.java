/*
 * Reads a character stream to its end and returns it as one String, copying up to 8192 characters
 * at a time through a StringWriter.
 */
package app.startup;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import kotlin.jvm.internal.Intrinsics;

public final class StreamUtils {
    public static final String readAll(Reader reader) throws IOException {
        StringWriter stringWriter = new StringWriter();
        char[] chars = new char[8192];
        int read = reader.read(chars);
        // read returns -1 only at end of stream. A count of 0 just loops again. The reader is not
        // closed here, so the caller keeps that job.
        while (read >= 0) {
            stringWriter.write(chars, 0, read);
            read = reader.read(chars);
        }
        String text = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(text, "buffer.toString()");
        return text;
    }
}
