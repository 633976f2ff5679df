/*
 * Runs the full player in Robolectric against a CmsStandin CMS. The CMS's files under
 * stubs/servers/content are also written into the player's library with their checksums, so
 * layouts play without a download. Most tests first wait for layout 1, then act through the
 * EventBus, the push-message listener or the layout manager. runUntil then waits for the player,
 * the CMS's output folder or its request log to show the result. The activity, CMS and output
 * folder are built anew for each test, while the EventBus default instance, AppSettings and the
 * DatabaseHelper instance are shared by the process.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import app.apk.DatabaseHelper;
import app.schedule.CollectNowEvent;
import app.schedule.CommandActionEvent;
import app.schedule.HeartBeatEvent;
import app.schedule.InfoScrapeEvent;
import app.schedule.LayoutChangeAction;
import app.schedule.WebHookTriggerActionEvent;
import app.schedule.RevertToScheduleEvent;
import app.schedule.ScreenShotRequested;
import app.schedule.UpdateScheduleEvent;
import app.schedule.DisplayResizeEvent;
import app.settings.AppStatus;
import app.settings.CachedFile;
import app.settings.AppSettings;
import de.greenrobot.event.EventBus;
import standin.cms.CmsStandin;
import standin.push.PushStandin;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmr.XmrMessage;
import uk.org.galrivio.xmds.XmdsService;

/**
 * The display plays the stand-in CMS's content (stubs/servers/content), put in its library as a
 * collection leaves it: the schedule, two layouts and an image.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File content = new File("stubs/servers/content");
    private File output;
    private CmsStandin cms;
    private ActivityController<Player> controller;
    private DisplayManager dm;

    @Before
    public void startThePlayerWithTheContentInItsLibrary() throws Exception {
        // The external files folders read as mounted before the player starts, as on a device with
        // its storage ready.
        for (File location : app.getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(location, "mounted");
        }
        // The CMS writes what the player reports here; reported() and the screenshot check read
        // it.
        output = Files.createTempDirectory("cms").toFile();
        cms = new CmsStandin(content, output, 0);
        cms.useAsCms(app);
        // ISO-8859-1 maps each byte to one char and back, so placeholder.png survives the string
        // round trip unchanged.
        for (String name : new String[] {"schedule.xml", "1.xlf", "2.xlf", "placeholder.png"}) {
            library(name, Files.readString(new File(content, name).toPath(), StandardCharsets.ISO_8859_1));
        }
        // setup() drives the activity through create, start and resume, so the display manager
        // exists once it returns.
        controller = Robolectric.buildActivity(Player.class).setup();
        dm = controller.get().displayManager;
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        cms.close();
    }

    private void library(String name, String text) throws Exception {
        File file = FileManager.fileFor(app, name);
        Files.writeString(file.toPath(), text, StandardCharsets.ISO_8859_1);
        // Records the MD5 of the bytes just written, under the same name.
        FileManager.getInstance(app).putChecksum(name, CachedFile.md5Of(file));
    }

    /** Runs the main looper's clock, with real time for the app's threads, until the test holds. */
    private void runUntil(int seconds, BooleanSupplier test) throws InterruptedException {
        // Each step moves the looper's clock 100 ms and sleeps 20 ms of real time, so a limit of
        // 15 s allows up to 150 steps, about 3 s of real time. The check after the loop fails the
        // test if time ran out.
        for (int i = 0; i < seconds * 10 && !test.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(test.getAsBoolean());
    }

    /** Runs a collection as the host does: the display starts the collection service, which runs it. */
    private void collect() throws InterruptedException {
        EventBus.getDefault().post(new CollectNowEvent());
        // The collection service is only queued as started. It is taken off the queue and its
        // onHandleIntent is run on this thread, as Robolectric does not run started services by
        // itself.
        runUntil(5, () -> shadowOf(app).peekNextStartedService() != null);
        Intent collection = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(XmdsService.class, collection).create().get().onHandleIntent(collection);
    }

    private boolean reported(String file, String text) {
        try {
            return Files.readString(new File(output, file).toPath()).contains(text);
        } catch (IOException e) {
            // A report not yet written counts as not matching yet, so runUntil keeps waiting.
            return false;
        }
    }

    private boolean playing(int layoutId) {
        Layout layout = dm.layoutManager.currentLayout;
        // The id alone is not enough; isActive() must also hold for the current layout.
        return layout != null && layout.layoutId == layoutId && layout.isActive();
    }

    @Test
    public void theScheduledLayoutsPlayInTurnAndEachPlayIsRecorded() throws Exception {
        // The schedule plays layout 1 first and moves on to layout 2 afterwards.
        runUntil(15, () -> playing(1));
        runUntil(10, () -> playing(2));

        // The play of layout 1 is written on the app's background queue
        runUntil(5, () -> {
            try (Cursor stat = DatabaseHelper.getInstance(app).getDatabase().rawQuery(
                    "SELECT COUNT(*) FROM stat WHERE type = 'layout' AND layoutid = 1", null)) {
                stat.moveToFirst();
                return stat.getInt(0) > 0;
            }
        });
    }

    @Test
    public void aLayoutChangeReplacesTheScheduleUntilTheDisplayRevertsToIt() throws Exception {
        runUntil(15, () -> playing(1));

        // Arguments as in the push message of the sealed-message test: replace mode, layout 2,
        // duration 0, no download.
        EventBus.getDefault().post(new LayoutChangeAction("replace", 2, 0, false));
        runUntil(5, () -> playing(2));
        assertTrue(dm.layoutManager.currentLayout.layoutInfo.isOverride);

        EventBus.getDefault().post(new RevertToScheduleEvent());
        // Both must hold: the scheduled layout back in place and no layout action left pending.
        runUntil(15, () -> !dm.layoutManager.currentLayout.layoutInfo.isOverride && dm.layoutActions.isEmpty());
    }

    @Test
    public void thePreviousLayoutOfTheFirstEntryIsTheLast() throws Exception {
        runUntil(15, () -> playing(1));

        // Layout 1 is the first entry of the schedule
        dm.layoutManager.sequenceIndex = 0;
        dm.layoutManager.showPreviousLayout();
        runUntil(2, () -> playing(2));
    }

    @Test
    public void aDisplayShrunkToACornerPlaysTheNextLayoutThere() throws Exception {
        // Waits until a next layout is lined up as well as layout 1 playing.
        runUntil(15, () -> playing(1) && dm.layoutManager.nextLayout != null);

        EventBus.getDefault().post(new DisplayResizeEvent(50, "bottom-right"));
        // Its text starts off screen and moves into place
        runUntil(10, () -> playing(2) && ((AbsoluteLayout.LayoutParams) dm.layoutManager.currentLayout.regions.get(0).currentMedia().getView().getLayoutParams()).x >= 0);
        Layout layout = dm.layoutManager.currentLayout;
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) layout.regions.get(0).currentMedia().getView().getLayoutParams();
        // Unequal offsets let the two checks below tell x from y.
        assertTrue(layout.offsetX != layout.offsetY);
        assertEquals(layout.offsetX, params.x);
        assertEquals(layout.offsetY, params.y);
    }

    @Test
    public void aPushMessageSealedForTheDisplayIsOpenedAndActioned() throws Exception {
        runUntil(15, () -> playing(1));

        // The message is sealed for the display's own channel with the server key, as the CMS
        // would send it. onMessage is then called directly rather than through a push connection.
        String channel = AppSettings.getXmrChannel();
        String message = PushStandin.message("changeLayout", "layoutId=2", "duration=0", "downloadRequired=false", "changeMode=replace");
        dm.xmrListener.onMessage(new XmrMessage("M", channel, PushStandin.seal(message, channel, AppSettings.serverKey)));
        runUntil(5, () -> playing(2));
    }

    @Test
    public void anOverlayPlaysAboveTheScheduledLayout() throws Exception {
        String schedule = Files.readString(new File(content, "schedule.xml").toPath());
        // Adds an overlay of layout 2 whose validity window spans the present, so it is due at
        // once.
        library("schedule.xml", schedule.replace("</schedule>", "<overlays><overlay file=\"2\" fromdt=\"2000-01-01 00:00:00\""
                + " todt=\"2070-01-01 00:00:00\" scheduleid=\"3\" priority=\"0\"/></overlays></schedule>"));
        runUntil(15, () -> playing(1) && dm.overlays.size() == 1 && dm.overlays.get(0).isActive());

        ViewGroup scene = dm.scene.layout;
        // Views added later sit on top, so the last child is the topmost.
        View top = scene.getChildAt(scene.getChildCount() - 1);
        // The views of a layout carry tags that start with its instance id and an underscore.
        assertTrue(top.getTag().toString().startsWith(dm.overlays.get(0).instanceId + "_"));
    }

    @Test
    public void aWebhookRunsTheScheduleActionItNames() throws Exception {
        String schedule = Files.readString(new File(content, "schedule.xml").toPath());
        // Adds a next action triggered by the code skip, whose window spans the present.
        library("schedule.xml", schedule.replace("</schedule>", "<actions><action scheduleid=\"4\" fromdt=\"2000-01-01 00:00:00\""
                + " todt=\"2070-01-01 00:00:00\" priority=\"1\" actionType=\"next\" triggerCode=\"skip\"/></actions></schedule>"));
        runUntil(15, () -> playing(1) && dm.webhookActions.size() == 1);

        EventBus.getDefault().post(new WebHookTriggerActionEvent("skip", 0));
        runUntil(3, () -> playing(2));
    }

    @Test
    public void theHeartbeatProbesTheCmsAndClearsViewsNoLayoutOwns() throws Exception {
        runUntil(15, () -> playing(1));
        View stray = new View(app);
        // Tagged like a layout's view, but with an id that no playing layout has.
        stray.setTag("12345_stray");
        dm.scene.layout.addView(stray);
        // Marked unreachable, so seeing it available again shows that the heartbeat probed the
        // CMS.
        Xibo.xmdsAvailable = false;

        EventBus.getDefault().post(new HeartBeatEvent());
        runUntil(5, () -> Xibo.isXmdsAvailable() && stray.getParent() == null);
        assertTrue(playing(1));
    }

    @Test
    public void aScreenshotAndTheInfoScreenReachTheCms() throws Exception {
        runUntil(15, () -> playing(1));

        // Reports go to the CMS after a collection has registered with it
        collect();
        EventBus.getDefault().post(new ScreenShotRequested());
        EventBus.getDefault().post(new InfoScrapeEvent());
        // The info screen lands in status.json, and screenshots land as files named screenshot- in
        // the output folder.
        runUntil(10, () -> reported("status.json", "statusDialog") && output.list((d, n) -> n.startsWith("screenshot-")).length > 0);
    }

    @Test
    public void aCollectionBringsLayoutCodesWidgetDataAndDependenciesForTheDisplayToUse() throws Exception {
        // The content with a code on layout 2, a webhook that navigates to it, widget 7's data and a dependency
        File shaped = Files.createTempDirectory("content").toFile();
        Files.copy(new File(content, "placeholder.png").toPath(), new File(shaped, "placeholder.png").toPath());
        Files.copy(new File(content, "1.xlf").toPath(), new File(shaped, "1.xlf").toPath());
        String schedule = Files.readString(new File(content, "schedule.xml").toPath()).replace("</schedule>", "<actions><action scheduleid=\"4\""
                + " fromdt=\"2000-01-01 00:00:00\" todt=\"2070-01-01 00:00:00\" priority=\"1\" actionType=\"navLayout\" triggerCode=\"go\""
                + " layoutCode=\"second\"/></actions></schedule>");
        String second = Files.readString(new File(content, "2.xlf").toPath()).replace("<layout ", "<layout code=\"second\" ");
        Files.writeString(new File(shaped, "schedule.xml").toPath(), schedule);
        Files.writeString(new File(shaped, "2.xlf").toPath(), second);
        Files.writeString(new File(shaped, "7.json").toPath(), "{\"data\":[]}");
        new File(shaped, "dependencies").mkdir();
        Files.writeString(new File(shaped, "dependencies/fonts.css").toPath(), "body { margin: 0 }");
        // The library copies are updated too, so the running schedule already holds the action and
        // the layout code.
        library("schedule.xml", schedule);
        library("2.xlf", second);

        try (CmsStandin shapedCms = new CmsStandin(shaped, output, 0)) {
            shapedCms.useAsCms(app);
            AppStatus.storeLicence(app, true, true);
            // The host's disk, with room for the files
            ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
            collect();
            // The dependency is checked against its MD5 once downloaded
            runUntil(10, () -> FileManager.fileFor(app, "7.json").exists() && FileManager.getInstance(app).checksums.containsKey("fonts.css"));
            // Expects one getData request for widget 7 and a getDependency request typed as an
            // asset.
            assertEquals(1, shapedCms.requestsFor("getData").size());
            assertTrue(shapedCms.requestsFor("getDependency").get(0).contains("<fileType i:type=\"d:string\">asset</fileType>"));

            // Layout 1 plays for 5 s from its start: the webhook, not the schedule, brings layout 2 within 2 s
            runUntil(15, () -> playing(2));
            // Then waits for layout 1 again with the webhook action loaded, so the next switch to
            // layout 2 is the webhook's.
            runUntil(15, () -> playing(1) && dm.webhookActions.size() == 1);
            EventBus.getDefault().post(new WebHookTriggerActionEvent("go", 0));
            runUntil(2, () -> playing(2));

            String channel = AppSettings.getXmrChannel();
            // A dataUpdate for widget 7 makes the display fetch that widget's data again, which
            // shows as a second getData request.
            dm.xmrListener.onMessage(new XmrMessage("M", channel, PushStandin.seal(PushStandin.message("dataUpdate", "widgetId=7"), channel, AppSettings.serverKey)));
            runUntil(5, () -> shapedCms.requestsFor("getData").size() == 2);
        }
    }

    @Test
    public void aCommandActionRunsTheDisplayCommandItNames() throws Exception {
        // The command's shell string touches this file, so the file's existence shows the command
        // ran.
        File ran = new File(app.getFilesDir(), "ran");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("commands",
                "[{\"code\":\"mark\",\"commandString\":\"touch " + ran.getAbsolutePath() + "\"}]").commit();
        cms.useAsCms(app);

        EventBus.getDefault().post(new CommandActionEvent("mark"));
        runUntil(5, ran::exists);
    }
}
