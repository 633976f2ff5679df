package app.settings;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

/** The Gson type of the display's tags (preference "tags"). */
public final class TagListToken extends TypeToken<ArrayList<Tag>> {
}
