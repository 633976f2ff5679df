package uk.org.galrivio.update;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Environment;

import app.apk.InstallHistory;
import app.settings.AppStatus;
import app.settings.AppSettings;

import eu.chainfire.libsuperuser.Shell;

import com.google.common.io.Files;
import com.signage.jaesggaklo.R;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.org.galrivio.device.DeviceAdmin;

/**
 * Installs the APK with the path specified in the Intent.
 *
 * On a Philips device the APK is copied to external storage and a broadcast
 * asks the device to install it.
 *
 * On a device where the app is a device admin, the APK is installed through a
 * PackageInstaller session.
 *
 * Otherwise the app must be a system application or have SuperUser access,
 * and the APK is installed with a shell command.
 */
public class InstallService extends IntentService {

    /**
     * IntentService runs onHandleIntent on one worker thread, one intent at a time. The name given
     * here names that thread.
     */
    public InstallService() {
        super("UpdateService");
    }

    /**
     * Every path, success or exception, ends by storing the progress message in
     * AppSettings.installStatus, so the outcome is reported on the next run.
     */
    @Override
    @SuppressLint("WrongConstant")
    public final void onHandleIntent(Intent intent) {
        Timber.tag("XFA:UpdateService").i("onHandleIntent: Install service started.");

        StringBuilder message = new StringBuilder();

        // The message starts from the value stored by the previous run, so messages from
        // successive runs build up in installStatus.
        message.append(AppSettings.installStatus);
        message.append("\n");

        message.append(getApplicationContext().getString(R.string.install_service_started));

        message.append("\n");

        try {
            if (intent == null)
                throw new Exception("Update intent is empty");

            String apkLocation = intent.getStringExtra("apkLocation");
            Timber.tag("XFA:UpdateService").i("onHandleIntent: APK Location is %s", apkLocation);

            if (apkLocation == null || apkLocation.isEmpty())
                throw new Exception("The Player has not provided an APK file to install.");

            // A path that InstallHistory reports as the last install is refused, so delivering the
            // same path again does not start a second install.
            if (InstallHistory.isLastInstall(getApplicationContext(), apkLocation))
                throw new Exception("APK already installed");

            message.append("Not already installed.");

            // Check there is a file
            File newApk = new File(apkLocation);
            if (!newApk.exists())
                throw new Exception("Provided APK does not exist");

            // Record the attempt to install
            InstallHistory.recordInstall(getApplicationContext(), apkLocation);

            if (AppStatus.isPhilipsDevice()) {
                Timber.tag("XFA:UpdateService").i("onHandleIntent: Philips device");

                // Copy the file to a location the Philips device has access to.
                File dest = new File(Environment.getExternalStorageDirectory() + File.separator + "update.apk");
                // The fixed name means any earlier update.apk at this location is overwritten.
                Files.asByteSource(newApk).copyTo(Files.asByteSink(dest));

                Timber.tag("XFA:UpdateService").i("onHandleIntent: APK copied to %s", dest.getAbsolutePath());

                // Set all the details
                String packageName = AppStatus.getPackageName(getApplicationContext());

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("php.intent.action.UPDATE_APK");
                broadcastIntent.putExtra("filePath", dest.getAbsolutePath());
                broadcastIntent.putExtra("packageName", packageName);
                broadcastIntent.putExtra("activityName", "uk.org.galrivio.player.Player");
                // Downgrades are allowed here, as they are by the -d option on the shell routes.
                broadcastIntent.putExtra("isAllowDowngrade", true);
                broadcastIntent.putExtra("keep", false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Hidden flag so receivers not running in the foreground also get the broadcast
                    broadcastIntent.addFlags(16777216);
                }

                sendBroadcast(broadcastIntent);

                Timber.tag("XFA:UpdateService").i("onHandleIntent: Broadcast sent, package name: %s", packageName);
            } else if (DeviceAdmin.isDeviceAdmin(getApplicationContext())) {
                // Use the default package installer service
                FileInputStream inputStream = new FileInputStream(newApk);
                // The session is created for this app's own package name, so only an update of
                // this app is installed this way.
                installViaSession(getApplicationContext(),inputStream, getPackageName());
            } else {
                // Are we running as a system app already?
                boolean isSystem = getResources().getBoolean(R.bool.is_system_uid);
                if (isSystem || Shell.SU.available()) {
                    // Set correct permissions
                    List<String> commands = new ArrayList<>();
                    // Single quoting keeps spaces or shell characters in the path from splitting
                    // the command or running as commands.
                    String apkPath = shellQuote(newApk.getAbsolutePath());
                    // Makes the APK world-readable so the installer process can read it.
                    commands.add("chmod 644 " + apkPath);

                    if (AppSettings.installWithAdb) {
                        // New method using ADB
                        commands.add(((AppSettings.installWithLoadedLinkLibraries) ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "") + " adb install -r -d " + apkPath);
                    } else {
                        // Old method using PM
                        commands.add(((AppSettings.installWithLoadedLinkLibraries) ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "") + " pm install -r -d " + apkPath);
                    }

                    List<String> result;
                    // With the system uid a plain sh is enough. Otherwise su is needed for root.
                    if (isSystem)
                        result = Shell.run("sh", commands.toArray(new String[commands.size()]), false);
                    else
                        result = Shell.run("su", commands.toArray(new String[commands.size()]), false);

                    // The output is only logged, never parsed. Reaching the end of this block
                    // counts as installed.
                    if (result != null && result.size() > 0) {
                        Timber.tag("XFA:UpdateService").i("Install command output: ");

                        for (String line : result) {
                            Timber.tag("XFA:UpdateService").i(line);
                        }
                    }
                } else {
                    throw new Exception("Not a system application and SuperUser Mode not enabled, cannot continue.");
                }
            }

            // On the broadcast and session routes the install itself finishes later and elsewhere.
            // This only marks that it was handed off.
            message.append("Installed ");
            message.append(newApk.getName());
        } catch (Exception e) {
            Timber.tag("XFA:UpdateService").e("onHandleIntent: Exception during installation/upgrade: %s. Progress message: %s", e.getMessage(), message.toString());
            message.append(e.getMessage());
        }

        // Save the message to be included in the log on next run.
        AppSettings.installStatus = message.toString();

        Timber.tag("XFA:UpdateService").i("onHandleIntent: Full message: %s", message.toString());
    }

    /**
     * Streams the APK into a PackageInstaller session and commits it. The result arrives later as
     * a broadcast. Any Throwable, including IOException, is rethrown unchanged and undeclared.
     */
    public static void installViaSession(Context context,
                                         FileInputStream inputStream,
                                         String packageName) {

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);

        try {
            int sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            // Offset 0 with length -1 means the total size is not declared up front.
            OutputStream packageInSession = session.openWrite("COSU", 0, -1);
            byte[] buffer = new byte[65536];
            int c;
            while ((c = inputStream.read(buffer)) != -1) {
                packageInSession.write(buffer, 0, c);
            }

            // Flushes the written bytes to storage before the stream is closed and the session
            // committed.
            session.fsync(packageInSession);

            inputStream.close();
            packageInSession.close();

            // The result of the install is broadcast with this intent
            Intent result = new Intent("uk.org.galrivio.player.INSTALL_COMPLETE");
            result.setClass(context, InstallResultReceiver.class);
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras, and is the explicit
            // mutability flag that newer Android versions
            // require.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, result, PendingIntent.FLAG_MUTABLE);
            session.commit(pendingIntent.getIntentSender());
        }
        catch(Throwable ex){
            throw rethrow(ex);
        }
    }

    // Wraps a value in single quotes so the shell treats it as one literal argument
    private static String shellQuote(String value) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it, e.g.
        // it's.apk becomes 'it'\''s.apk'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception escapes without a throws
        // clause. The method never returns; its return type only lets callers write "throw
        // rethrow(ex)".
        throw (T) thrown;
    }
}
