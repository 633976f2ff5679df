package logging;

import java.util.HashMap;

import com.google.gson.reflect.TypeToken;

import app.diagnostics.ErrorStatus;

/** The Gson type of the saved fault list: the Blacklist's entries by key. */
public final class FaultsTypeToken extends TypeToken<HashMap<String, ErrorStatus>> {
}
