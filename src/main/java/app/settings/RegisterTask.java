/*
 * Registers the display with the CMS over XMDS and applies the configuration it returns. register
 * sends the device details and licence state. It reads readiness from a plain-text reply when the
 * XMDS version is 3 and from the root code attribute of an XML reply otherwise, then publishes the
 * result in AppStatus.registerStatus and AppStatus.registered. On an XML READY reply it stores
 * version instructions and checksums, and calls applyConfig to write the CMS settings into default
 * SharedPreferences and reload AppSettings. It may then move to a new CMS address or to HTTPS
 * through saveServerDetails, and every attempt ends with a timezone check against the CMS setting.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.signage.jaesggaklo.R;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTimeZone;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.apk.ErrorMessages;
import app.apk.LogWriter;
import app.zalsanex.XmdsClientFactory;
import app.errors.NetworkException;
import com.google.gson.Gson;
import timber.log.Timber;
import app.zalsanex.XmdsBase;
import uk.org.galrivio.command.Command;

public final class RegisterTask
{
    public Context context;

    public RegisterTask(Context context)
    {
        this.context = context;
    }

    /**
     * Throws nothing: a SoapFault sets status_register_error and any other exception sets
     * status_register_general_error, and both leave registered false; the timezone check after the
     * try still runs.
     */
    public final void register()
    {
        // Get the response and store the settings.
        AppStatus.registerStatus = context.getString(R.string.status_register_config_init);

        // The same timestamp goes into every status message this call writes, formatted by
        // dateFormat.
        Date lastChecked = new Date();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try
        {
            // Register with the default server
            XmdsBase xmds = XmdsClientFactory.create(this.context);

            String displayName = "";

            try
            {
                displayName = AppStatus.getDisplayName(this.context);
            }
            catch (NetworkException ignored) {}

            // The reply is sent the version name and code, MAC address, XMR channel, public key
            // and the licence wording from licenceResult.
            String response = xmds.registerDisplay(AppStatus.getVersionName(this.context), AppStatus.getVersionCode(this.context), DeviceId.getMacAddress(this.context), AppSettings.getXmrChannel(), AppStatus.publicKey, licenceResult());

            boolean isReady = false;

            // Version 3 responds with plain text
            if (xmds.getXmdsVersion() == 3)
            {
                // Needs this exact sentence, ignoring case; any other reply text is shown in the
                // status after a leading space.
                isReady = response.equalsIgnoreCase("Display is active and ready to start.");

                if (isReady)
                    AppStatus.registerStatus = context.getString(R.string.status_register_config_checked_at, context.getString(R.string.status_registered), dateFormat.format(lastChecked));
                else
                    AppStatus.registerStatus = context.getString(R.string.status_register_config_checked_at, " " + response, dateFormat.format(lastChecked));
            }
            else
            {
                // Parse the response and see if "READY" is in the status message
                DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource source = new InputSource(new StringReader(response));
                Document doc = b.parse(source);
                Element rootNode = doc.getDocumentElement();

                // DOM getAttribute returns an empty string for a missing attribute, so a reply
                // without code counts as not ready.
                isReady = rootNode.getAttribute("code").equalsIgnoreCase("READY");

                if (!isReady) {
                    AppStatus.registerStatus = context.getString(R.string.status_register_config_checked_at, " " + rootNode.getAttribute("message"), dateFormat.format(lastChecked));
                } else {
                    AppStatus.registerStatus = context.getString(R.string.status_register_config_checked_at, context.getString(R.string.status_registered), dateFormat.format(lastChecked));

                    try {
                        // Version instructions from the CMS
                        String versionInstructions = rootNode.getAttribute("version_instructions");

                        // A reply without version_instructions stores an empty string here.
                        AppSettings.pendingUpdate = versionInstructions;
                    } catch (Exception e) {
                        TaskDispatcher.report(new LogWriter(this.context, "XFA:Register", "Unable to set version information."), true);
                    }

                    // Apply the configuration provided by the CMS
                    applyConfig(this.context, doc);

                    // Read after applyConfig has reloaded AppSettings, so a timeSyncFromCms value
                    // sent in this same reply already takes effect.
                    if (AppSettings.timeSyncFromCms) {
                        // Collect the current date from the Server
                        try {
                            String dateFormated = rootNode.getAttribute("date");
                            // localDate wins whenever it is non-empty; date is the fallback.
                            String localDateFormated = rootNode.getAttribute("localDate");

                            // Set the device date/time
                            AppStatus.setSystemClock(this.context, Strings.isNullOrEmpty(localDateFormated) ? dateFormated : localDateFormated, AppSettings.dateTimeFormat);
                        } catch (Exception e) {
                            TaskDispatcher.report(new LogWriter(this.context, "XFA:Register", "Unable to set date/time."), true);
                        }
                    }

                    // Checksums from this reply are kept so later required-files and schedule
                    // checks can compare against them.
                    AppStatus.lastRequiredFilesHash = rootNode.getAttribute("checkRf");
                    AppStatus.lastScheduleHash = rootNode.getAttribute("checkSchedule");

                    // Check to see if there is a new cmsAddress and key
                    String newCmsAddress = AppSettings.newCmsAddress;
                    String newCmsKey = AppSettings.newCmsKey;

                    boolean validDetails = !Strings.isNullOrEmpty(newCmsAddress) && !Strings.isNullOrEmpty(newCmsKey);

                    // A move is tried only when both the new address and key are non-empty and the
                    // address differs from the current one, ignoring case; these values may have
                    // arrived through applyConfig just above.
                    if (validDetails && !AppSettings.serverAddress.equalsIgnoreCase(newCmsAddress)) {
                        try
                        {
                            // Try and register with those details
                            XmdsBase newXmds = XmdsClientFactory.createClient(this.context, newCmsAddress + "/xmds.php", AppSettings.newCmsKey);

                            // Registers with the same device details against newCmsAddress plus
                            // "/xmds.php", using the new key.
                            String newResponse = newXmds.registerDisplay(AppStatus.getVersionName(this.context), AppStatus.getVersionCode(this.context), DeviceId.getMacAddress(this.context), AppSettings.getXmrChannel(), AppStatus.publicKey, licenceResult());

                            if (newXmds.getXmdsVersion() == 3)
                            {
                                // A version 3 reply overwrites isReady, so a refusal here also
                                // leaves registered false even though the current CMS accepted the
                                // display.
                                isReady = newResponse.equalsIgnoreCase("Display is active and ready to start.");
                                if (!isReady) AppStatus.registerStatus = context.getString(R.string.status_register_config_checked_at, " " + newResponse, dateFormat.format(lastChecked));
                            }
                            else
                            {
                                // Parse the response and see if READY is in the status message
                                DocumentBuilder newB = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                InputSource newSource = new InputSource(new StringReader(newResponse));
                                Document newDoc = newB.parse(newSource);
                                Element newRootNode = newDoc.getDocumentElement();

                                boolean newReady = newRootNode.getAttribute("code").equalsIgnoreCase("READY");

                                if (!newReady) {
                                    // A refusal from the new CMS turns the whole result not ready,
                                    // although configuration already applied from the current CMS
                                    // stays in place.
                                    isReady = false;
                                    AppStatus.registerStatus = context.getString(R.string.status_register_config_checked_at, " " + newRootNode.getAttribute("message"), dateFormat.format(lastChecked));
                                } else {
                                    // Determine if this new XMDS feeds us back somewhere similar.
                                    if (newResponse.contains(AppSettings.serverAddress)) {
                                        // Throw an exception as we cant move to this address.
                                        throw new Exception("Incoming transfer will transfer back to us");
                                    }

                                    // We have got a good configuration from the new XMDS
                                    applyConfig(this.context, newDoc);
                                }
                            }

                            // Save the new details
                            if (isReady) saveServerDetails(newCmsAddress, newCmsKey);
                        } catch (Exception e) {
                            // Any failure in the move, including the transfer-back check that
                            // throws when the new reply contains the current address, is only
                            // logged; saveServerDetails is skipped and the outcome of the current
                            // registration stands.
                            Timber.tag("XFA:Register").e("New CMS details fail register check. e = %s", e.getMessage());
                        }
                    }

                    if (AppSettings.forceHttps && !AppSettings.serverAddress.startsWith("https://")) {
                        String newAddress = AppSettings.xmdsUrl.replace("http://", "https://");

                        try {
                            // The register call's reply is not inspected: only an exception
                            // prevents the HTTPS address from being saved.
                            XmdsBase newXmds = XmdsClientFactory.createClient(this.context, newAddress, AppSettings.serverKey);

                            // Register with the new XMDS
                            newXmds.registerDisplay(AppStatus.getVersionName(this.context), AppStatus.getVersionCode(this.context), DeviceId.getMacAddress(this.context), AppSettings.getXmrChannel(), AppStatus.publicKey, licenceResult());

                            // Save it.
                            saveServerDetails(AppSettings.serverAddress.replace("http://", "https://"), AppSettings.serverKey);
                        } catch (Exception e) {
                            TaskDispatcher.report(new LogWriter(this.context, 2, "XFA:Register", "Cannot move to HTTPS as requested. " + e.getMessage()), true);
                        }
                    }
                }
            }

            // registered mirrors the final isReady; serverChanged is cleared only when no
            // exception escaped, because both catch blocks skip this line.
            AppStatus.registered = isReady;
            AppSettings.serverChanged = false;
        } catch (SoapFault s) {
            TaskDispatcher.report(new LogWriter(this.context, "XFA:Register", "CMS has sent an error: " + s.getMessage()), true);
            AppStatus.registerStatus = context.getString(R.string.status_register_error, s.getMessage());
            AppStatus.registered = false;
        } catch (Exception e) {
            TaskDispatcher.report(new LogWriter(this.context, "XFA:Register", ErrorMessages.appendExceptionMessage(e, new StringBuilder("Error in Register: "))), true);
            AppStatus.registerStatus = context.getString(R.string.status_register_general_error, e.getMessage());
            AppStatus.registered = false;
        }

        // Check if the display timezone has been changed
        String deviceTz = DateTimeZone.getDefault().toString();

        // The device's default timezone ID is compared with the CMS setting; any difference is
        // reported to the CMS as "timeZone" through a StatusUpdateTask.
        if (!deviceTz.equals(AppSettings.displayTimeZone)) {
            try {
                // Tell CMS
                TaskDispatcher.submit(new StatusUpdateTask(this.context, "timeZone", deviceTz));
            } catch (Exception e) {
                TaskDispatcher.report(new LogWriter(this.context, 2, "Register - Check", ErrorMessages.appendExceptionMessage(e, new StringBuilder("Unable to notify display timezone. E = "))), true);
            }
        }
    }

    // The licence state as the status report words it
    private String licenceResult()
    {
        // Returns one of three fixed wordings; licenceType is compared case-sensitively with
        // "trial", so any other value counts as a full licence.
        if (!AppStatus.isLicensed(this.context))
            return "Not licenced";
        return AppStatus.licenceType.equals("trial") ? "Trial" : "Licensed fully";
    }

    /**
     * Looks only at direct element children of the root. commands and tags become JSON lists, and
     * every other element is stored under its own name as a string or boolean. All edits go
     * through one editor applied at the end, so an exception before apply discards them and is
     * logged at level 1 without reloading settings.
     */
    public static void applyConfig(Context context, Document doc)
    {
        try
        {
            // Apply the configuration provided by the CMS
            Element rootNode = doc.getDocumentElement();

            // Get a list of child nodes
            NodeList nl = rootNode.getChildNodes();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            // Iterate over the top level elements and add properties to profile
            for (int i = 0; i < nl.getLength(); i++)
            {
                Node current = nl.item(i);

                // Text and whitespace nodes between elements are skipped.
                if (current instanceof Element)
                {
                    Element element = (Element) current;

                    // Is this a list of commands
                    if (current.getNodeName().equals("commands")) {
                        // This is a list of commands we understand
                        List<Command> commands = new ArrayList<>();

                        // Iterate over the children
                        NodeList cl = current.getChildNodes();

                        for (int j = 0; j < cl.getLength(); j++) {
                            Node currentCommand = cl.item(j);

                            if (currentCommand instanceof Element) {
                                Command command = new Command();
                                // The element's own name becomes the command code.
                                command.code = currentCommand.getNodeName();

                                NodeList settings = currentCommand.getChildNodes();

                                // A command element with no child nodes at all is dropped; one
                                // with only text children is still added, without commandString or
                                // validationString set.
                                if (settings.getLength() > 0) {
                                    for (int k = 0; k < settings.getLength(); k++) {
                                        Node setting = settings.item(k);

                                        if (setting instanceof Element) {
                                            if (setting.getNodeName().equals("commandString"))
                                                command.commandString = setting.getTextContent();
                                            else if (setting.getNodeName().equals("validationString"))
                                                command.validationString = setting.getTextContent();
                                        }
                                    }

                                    commands.add(command);
                                }
                            }
                        }

                        // Convert into a JSON string and write to prefs
                        Gson serializer = new Gson();
                        // Replaces the whole stored command list; a reply without a commands
                        // element leaves the previous list untouched.
                        editor.putString("commands", serializer.toJson(commands));
                    }
                    // Is this a list of tag values
                    else if (current.getNodeName().equals("tags")) {
                        // List (of Tag)
                        List<Tag> tags = new ArrayList<>();

                        // Iterate over the children
                        NodeList cl = current.getChildNodes();

                        for (int j = 0; j < cl.getLength(); j++) {
                            Node currentTag = cl.item(j);

                            if (currentTag instanceof Element) {
                                Tag tag = new Tag();

                                NodeList tagNodes = currentTag.getChildNodes();

                                for (int k = 0; k < tagNodes.getLength(); k++) {
                                    Node tagNode = tagNodes.item(k);

                                    if (tagNode instanceof Element) {
                                        if (tagNode.getNodeName().equals("tagName"))
                                            tag.key = tagNode.getTextContent();
                                        else if (tagNode.getNodeName().equals("tagValue"))
                                            tag.value = tagNode.getTextContent();
                                    }
                                }

                                // Every tag element is added, even when tagName or tagValue is
                                // missing.
                                tags.add(tag);
                            }
                        }

                        // Convert into a JSON string and write to prefs
                        Gson serializer = new Gson();
                        editor.putString("tags", serializer.toJson(tags));
                    }
                    else
                    {
                        // Empty when the element has no type attribute, which routes it to string
                        // storage below.
                        String type = element.getAttribute("type");

                        // Special case for emailAddress
                        if(element.getNodeName().equals("emailAddress"))
                        {
                            // Should this be cms provided or user provided
                            if(Strings.isNullOrEmpty(element.getTextContent())) {
                                editor.putBoolean("licenceProvidedByCms", false);
                                // An empty emailAddress only clears licenceProvidedByCms; continue
                                // skips storing emailAddress itself, so the previous value is
                                // kept.
                                continue;
                            }

                            editor.putBoolean("licenceProvidedByCms", true);
                        }

                        // Checkbox settings and screenShotRequested become true only for the exact
                        // text "1"; for example "0" or "true" both store false.
                        if (!type.equalsIgnoreCase("checkbox") && !element.getNodeName().equals("screenShotRequested"))
                            editor.putString(element.getNodeName(), element.getTextContent());
                        else
                            editor.putBoolean(element.getNodeName(), element.getTextContent().equals("1"));
                    }
                }
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so loadSettings below already sees the new values.
            editor.apply();

            // Reload the settings from the preferences
            AppSettings.loadSettings(prefs, context, true);
        } catch (Exception e) {
            TaskDispatcher.report(new LogWriter(context, 1, "XFA:Register", e.getMessage()), true);
        }
    }

    /**
     * Uses the application context, then reloads AppSettings so later calls pick up the stored
     * address and key.
     */
    public final void saveServerDetails(String address, String key)
    {
        Context newContext = this.context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("serverAddress", address);
        editor.putString("serverKey", key);
        editor.apply();

        AppSettings.loadSettings(prefs, newContext, true);
    }
}
