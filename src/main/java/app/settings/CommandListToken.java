package app.settings;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

import uk.org.galrivio.command.Command;

/** The Gson type of the commands the CMS sends (preference "commands"). */
public final class CommandListToken extends TypeToken<ArrayList<Command>> {
}
