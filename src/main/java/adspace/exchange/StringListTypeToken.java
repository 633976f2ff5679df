/*
 * Gson type token for reading a JSON array of strings as a List.
 */
package adspace.exchange;

import java.util.List;

import com.google.gson.reflect.TypeToken;

public final class StringListTypeToken extends TypeToken<List<String>> {
}
