package app.startup;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import kotlin.jvm.internal.Intrinsics;

public final class StreamUtils {
    /**
     * Copies 8192 chars at a time until read returns -1. The reader is not closed here.
     */
    public static final String readAll(Reader reader) throws IOException {
        StringWriter stringWriter = new StringWriter();
        char[] cArr = new char[8192];
        int read = reader.read(cArr);
        while (read >= 0) {
            stringWriter.write(cArr, 0, read);
            read = reader.read(cArr);
        }
        String stringWriter2 = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(stringWriter2, "buffer.toString()");
        return stringWriter2;
    }
}
