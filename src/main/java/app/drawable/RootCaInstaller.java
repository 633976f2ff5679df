package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.signage.jaesggaklo.R;

import eu.chainfire.libsuperuser.Shell;

import timber.log.Timber;
import app.errors.RootUnavailableException;
import app.settings.AppStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public final class RootCaInstaller
{
    public Context context;

    public RootCaInstaller(Context context)
    {
        this.context = context;
    }

    /**
     * Performs the root commands to install this certificate.
     * @throws RootUnavailableException if root access is not available, root needs to be fully available (and granted) to work.
     * @throws Exception for all other catchable exceptions
     */
    public void installRootCa() throws Exception
    {
        if (Shell.SU.available())
        {
            try
            {
                // Get the certificate file from the resources
                final Resources res = context.getResources();
                final File rootCaOut = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "isrgrootx1.pem.txt");

                // Copy the file to the external storage
                ByteStreams.copy(res.openRawResource(R.raw.isrgrootx1), Files.asByteSink(rootCaOut).openStream());

                // Move the certificate into the user CA store as root
                final List<String> commands = new ArrayList<>();
                commands.add("mkdir -p /data/misc/user/0/cacerts-added");
                commands.add("mv " + rootCaOut.getAbsolutePath() + " /data/misc/user/0/cacerts-added/6187b673.0");
                commands.add("chown system.system /data/misc/user/0/cacerts-added");
                commands.add("chmod 755 /data/misc/user/0/cacerts-added");
                commands.add("chown system.system /data/misc/user/0/cacerts-added/6187b673.0");
                commands.add("chmod 644 /data/misc/user/0/cacerts-added/6187b673.0");
                Shell.run("su", commands.toArray(new String[commands.size()]), false);
            }
            catch (Exception ex)
            {
                Timber.tag("LetsEncryptRootCaInstaller").e("Unable to copy cert from assets. e = %s", ex.getMessage());
                throw ex;
            }
        }
        else
        {
            Timber.tag("LetsEncryptRootCaInstaller").e("Root not available, aborting");
            throw new RootUnavailableException();
        }
    }

    /**
     * Requests a webpage which is served with the Let's Encrypt root certificate.
     * @return true from API 25 on, otherwise true if the page loads successfully
     */
    public static boolean canReachTestPage()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            // No test is done from API 25 on
            return true;
        }

        // Test connection
        try
        {
            final Request request = new Request.Builder().url("https://valid-isrgrootx1.letsencrypt.org/").build();
            return AppStatus.httpClient.newCall(request).execute().isSuccessful();
        }
        catch (Exception e)
        {
            Timber.tag("LetsEncryptRootCaInstaller").e("Cannot call root test page. e = %s", e.getMessage());
            return false;
        }
    }
}
