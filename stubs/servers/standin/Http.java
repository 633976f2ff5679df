// Helpers the stand-in servers share (for the tests and the README's start command).
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Http {
    private Http() {
    }

    /** The fields of a query or a form ("a=1&b=2"), decoded; none for null. */
    public static Map<String, String> fields(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                if (pair.contains("=")) {
                    fields.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }
}
