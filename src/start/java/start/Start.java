// The start (README): runs the player in its host, Robolectric, against the stand-in CMS and the
// other stand-ins (push messages, ad exchange, licence server, display control port, code setup)
// for a number of seconds on the main looper's clock, printing the app's log. Not one of the
// tests: it runs only with the build's "start" profile.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;

import standin.cms.CmsStandin;
import standin.codesetup.CodeSetupStandin;
import standin.display.DisplayControlStandin;
import standin.exchange.ExchangeStandin;
import standin.licence.LicenceStandin;
import standin.push.PushStandin;
import timber.log.Timber;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.wizard.CmsConnectCodeActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final long STEP = 100;
    /** The length the host's media player gives every media file it plays, in milliseconds. */
    private static final int MEDIA_LENGTH = 30000;
    /** The host's H.264 decoder, and the size of its input and output buffers. */
    private static final String AVC_DECODER = "host.avc.decoder";
    private static final int CODEC_BUFFER = 1 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final long begin = SystemClock.uptimeMillis();
    /** The started services still running, by class name, with the id of their last start. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStart = new HashMap<>();
    private int startId;
    /** Says which settings the code setup saves (the preferences hold their listeners weakly). */
    private SharedPreferences.OnSharedPreferenceChangeListener saved;

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("start.seconds", 60);
        File content = new File(System.getProperty("start.content", "stubs/servers/content"));
        File output = new File(System.getProperty("start.output", "target/cms-output"));
        File messages = new File(System.getProperty("start.messages", "stubs/servers/push-messages.txt"));
        File ads = new File(System.getProperty("start.ads", "stubs/servers/ads"));
        String codeClaim = System.getProperty("start.codeClaim");
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                say("VDIWEA".charAt(priority - 2) + "/" + tag + ": " + message);
            }
        });

        // Services the app binds are created and bound for real, as Android does
        System.setProperty("robolectric.bindRealServices", "true");
        // The machine's disk, for the app's storage; its external files folders stand mounted
        disk(app.getFilesDir());
        for (File location : app.getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(location, "mounted");
            disk(location);
        }
        // The host's media player decodes no file: it plays each for a fixed length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH, 0));
        // Nor does its codec decode video: its H.264 decoder, which the codec list names, passes each sample through
        ShadowMediaCodec.addDecoder(AVC_DECODER, new ShadowMediaCodec.CodecConfig(CODEC_BUFFER, CODEC_BUFFER, (in, out) -> out.put(in)));
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AVC_DECODER).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        if (System.getProperty("start.manufacturer") != null) {
            ShadowBuild.setManufacturer(System.getProperty("start.manufacturer"));
        }

        try (CmsStandin cms = new CmsStandin(content, output, 0);
                PushStandin push = new PushStandin(0);
                ExchangeStandin exchange = new ExchangeStandin(ads, output, 0);
                LicenceStandin licence = new LicenceStandin(0);
                DisplayControlStandin display = new DisplayControlStandin(0, false);
                CodeSetupStandin codeSetup = new CodeSetupStandin(new File(output.getParentFile(), "code-setup"), 0)) {
            System.out.println("Stand-in CMS at " + cms.url("") + ", content " + content + ", output " + output);
            System.out.println("Stand-ins: push messages at " + push.address() + " (" + messages + "), ad exchange at "
                    + exchange.url("/vast/device") + " (" + ads + "), licence server at " + licence.url() + ", display control port "
                    + display.port() + ", code setup at " + codeSetup.url());
            push.report = line -> say("Push: " + line);
            exchange.report = line -> say("Exchange: " + line);
            licence.report = line -> say("Licence server: " + line);
            display.report = line -> say("Display control: " + line);
            codeSetup.report = line -> say("Code setup: " + line);
            // The CMS names its push-message server and the display's commands in its registration answer
            cms.xmrNetworkAddress = push.address();
            cms.commands.put("backlightOff", "tpv|backlightoff");
            // The exchange asks for the whole hour: the player's playlist is then its ad alone. With a
            // smaller share the splash screen, which is all an unlicensed player has to play, comes
            // first and restarts the playlist each time it plays, so the ad would never come.
            exchange.shareOfVoice = 3600;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // Where the player reaches the other stand-ins: the push-message server as a display
            // registered before holds it, and the app's settings for the others
            prefs.edit().putString("xmrNetworkAddress", push.address()).putBoolean("isAdspaceEnabled", true)
                    .putString("adspaceExchangeUrl", exchange.url("/vast/device")).putString("licenceServer", licence.url())
                    .putString("displayControlPort", "" + display.port()).putString("codeSetupAddress", codeSetup.url()).commit();
            if (codeClaim != null) {
                saved = (preferences, key) -> {
                    if (key != null && key.startsWith("server")) {
                        say("Setting saved: " + key + " = " + preferences.getString(key, ""));
                    }
                };
                prefs.registerOnSharedPreferenceChangeListener(saved);
            } else if (!Boolean.getBoolean("start.unconfigured")) {
                // As the connect wizard and the licence wizard leave them
                prefs.edit().putString("serverAddress", cms.url("")).putString("serverKey", "key")
                        .putString("displayName", "Display 1").putString("emailAddress", "display1@example.org").commit();
            }
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Player.class);
            Robolectric.buildActivity(Player.class, launch).setup();
            // The system's sticky broadcast of the network state: Android hands it to the player's
            // network receiver after its registration, by the main looper (Robolectric would at once)
            app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            push.play(messages);
            CmsConnectCodeActivity codeScreen = null;
            long claimAt = 0;
            if (codeClaim != null) {
                // Its user opens the code setup from the connect wizard
                codeScreen = Robolectric.buildActivity(CmsConnectCodeActivity.class).setup().get();
            }

            int requests = 0;
            long realStart = System.nanoTime();
            for (long step = 1; step * STEP <= seconds * 1000; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
                runServices();
                fireAlarms();
                for (; requests < cms.requests.size(); requests++) {
                    String request = cms.requests.get(requests);
                    say("CMS request: " + request.split("\n")[0]);
                    if (request.split("\n")[0].endsWith("method=registerDisplay") && request.contains("<xmrChannel")) {
                        // The CMS has the push-message server send to the channel the display registers with, under its key
                        push.display(CmsStandin.property(request, "xmrChannel"), CmsStandin.property(request, "serverKey"));
                    }
                }
                for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                    say("Activity started: " + started.getComponent().getClassName());
                }
                if (codeScreen != null && claimAt == 0 && codeScreen.codeText.getText().length() > 0) {
                    claimAt = step + 50;
                } else if (claimAt == step) {
                    // 5 s after the code shows, its user types it into the CMS, which claims it
                    String[] cmsAndKey = !codeClaim.contains(",") ? new String[] {cms.url(""), "key"} : codeClaim.split(",", 2);
                    say("Code " + codeScreen.codeText.getText() + " claimed for the CMS at " + cmsAndKey[0]);
                    codeSetup.claim(codeScreen.codeText.getText().toString(), cmsAndKey[0], cmsAndKey[1]);
                }
                // Real time keeps pace with the clock, for the app's threads and the network
                long ahead = step * STEP - (System.nanoTime() - realStart) / 1000000;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        }
        System.out.println("Output folder " + output + ": " + Arrays.toString(output.list()));
    }

    /** Prints a line after the seconds on the main looper's clock. */
    private void say(String line) {
        System.out.printf("%7.1f %s%n", (SystemClock.uptimeMillis() - begin) / 1000.0, line);
    }

    private static void disk(File location) {
        int blocks = (int) Math.min(Integer.MAX_VALUE, location.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, location.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(location, blocks, free, free);
    }

    /**
     * Runs the services the app started, as Android does: created once, then a start command for
     * each start. The app starts its IntentServices and binds its other services; Robolectric lists
     * the bound ones among the started too, and binds them itself.
     */
    private void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!IntentService.class.isAssignableFrom(Class.forName(name))) {
                say("Service bound: " + name);
                continue;
            }
            say("Service started: " + name);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            lastStart.put(name, ++startId);
            service.withIntent(intent).startCommand(0, startId);
        }
        // One stopped by itself after its last start is destroyed
        services.entrySet().removeIf(entry -> {
            ShadowService shadow = shadowOf(entry.getValue().get());
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStart.get(entry.getKey())) {
                entry.getValue().destroy();
                return true;
            }
            return false;
        });
    }

    /** Fires the app's alarms that are due: RTC ones by the wall clock, the others by the elapsed time. */
    private void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                say("Alarm fired: " + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
                alarms.fireAlarm(alarm);
            }
        }
    }
}
