/*
 * Gson type token for reading a JSON array of objects as a List of JsonObject.
 */
package adspace.exchange;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

public final class AdListTypeToken extends TypeToken<List<JsonObject>> {
}
