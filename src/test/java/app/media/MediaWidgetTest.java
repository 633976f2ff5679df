package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.layout.DisplayManager;
import app.layout.FileManager;
import app.layout.Layout;
import app.layout.Region;
import app.layout.ScheduledScene;
import app.settings.CachedFile;
import standin.cms.CmsStandin;
import standin.exchange.ExchangeStandin;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

@RunWith(RobolectricTestRunner.class)
public class MediaWidgetTest {
    // XLF type, render, options, the class createWidget makes and the view its start shows (null: none)
    private static final Object[][] TYPES = {
        {"image", "native", "<uri>a.png</uri>", StaticImage.class, SelfRecyclingImageView.class},
        {"video", "native", "<uri>v.mp4</uri>", FileMedia.class, View.class},
        {"localvideo", "native", "<uri>http%3A%2F%2F127.0.0.1%3A9%2Fv.mp4</uri>", UriMedia.class, View.class},
        {"hls", "native", "<uri>http%3A%2F%2F127.0.0.1%3A9%2Fv.m3u8</uri>", HlsMedia.class, View.class},
        {"text", "native", "", TextMedia.class, WebView.class},
        {"webpage", "native", "<uri>http%3A%2F%2F127.0.0.1%3A9%2F</uri><modeid>1</modeid>", WebPageMedia.class, WebView.class},
        {"flash", "native", "<uri>f.swf</uri>", FlashMedia.class, WebView.class},
        {"ticker", "html", "", PreNavigateMedia.class, WebView.class},
        {"embedded", "native", "", EmbedMedia.class, WebView.class},
        {"datasetview", "native", "", DataSetViewMedia.class, WebView.class},
        {"htmlpackage", "native", "<uri>p.htz</uri>", HtmlPackageWidget.class, WebView.class},
        {"clock", "html", "", PreNavigateMedia.class, WebView.class},
        {"shellcommand", "native", "<commandCode>ok</commandCode>", ShellCommandWidget.class, null},
        {"audio", "native", "<uri>s.mp3</uri>", AudioMedia.class, null},
        {"spacer", "native", "", BlankMedia.class, null},
        {"ssp", "native", "<partnerId>p</partnerId>", AdMedia.class, null},
    };

    /**
     * Builds the whole app environment inside the test, so every widget type runs against the same
     * player, display manager and scene.
     */
    @Test
    public void everyWidgetTypeStartsAndStopsThroughItsOwnClass() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each external files directory is marked mounted so library files can be written and
        // read.
        for (File location : app.getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(location, "mounted");
        }
        File content = Files.createTempDirectory("content").toFile();
        CmsStandin cms = new CmsStandin(content, Files.createTempDirectory("out").toFile(), 0);
        ExchangeStandin exchange = new ExchangeStandin(Files.createTempDirectory("ads").toFile(), null, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("commands", "[{\"code\":\"ok\",\"commandString\":\"true\"}]")
                .putString("adspaceExchangeUrl", exchange.url("/vast/device")).commit();
        cms.useAsCms(app);
        // setup takes the Player through create, start and resume, so its display manager and
        // scene exist.
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
        Player player = controller.get();
        DisplayManager dm = player.displayManager;

        // Region i holds media i for TYPES row i, so widgets can later be matched to rows by
        // index; each media lasts 30 s and carries the raw text hello.
        StringBuilder xlf = new StringBuilder("<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\">");
        for (int i = 0; i < TYPES.length; i++) {
            xlf.append("<region id=\"").append(i).append("\" width=\"100\" height=\"100\" top=\"0\" left=\"0\"><options/><media id=\"").append(i)
                    .append("\" type=\"").append(TYPES[i][0]).append("\" render=\"").append(TYPES[i][1]).append("\" duration=\"30\"><options>")
                    .append(TYPES[i][2]).append("</options><raw><text>hello</text></raw></media></region>");
        }
        // The layout goes to the CMS content folder and is copied into the library as 7.xlf, which
        // createLayout(7) refers to.
        Files.write(new File(content, "7.xlf").toPath(), xlf.append("</layout>").toString().getBytes());
        Files.copy(new File(content, "7.xlf").toPath(), FileManager.fileFor(app, "7.xlf").toPath());
        // a.png is a copy of the library's splash.png, so the image widget has a real image to
        // decode.
        Files.copy(FileManager.fileFor(app, "splash.png").toPath(), FileManager.fileFor(app, "a.png").toPath());
        // Sixteen zero bytes stand in for video and audio; playback runs on Robolectric's shadow
        // media player, not a real decoder.
        Files.write(FileManager.fileFor(app, "v.mp4").toPath(), new byte[16]);
        Files.write(FileManager.fileFor(app, "s.mp3").toPath(), new byte[16]);
        // The HTML package is a zip holding one empty index.html.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(FileManager.fileFor(app, "p.htz")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
        }
        for (String file : new String[] {"7.xlf", "a.png", "v.mp4", "s.mp3"}) {
            FileManager.getInstance(app).putChecksum(file, CachedFile.md5Of(FileManager.fileFor(app, file)));
        }
        // Registers s.mp3 with the shadow player as 30000 ms long with no preparation delay, so
        // the audio widget can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(FileManager.fileFor(app, "s.mp3"))), new ShadowMediaPlayer.MediaInfo(30000, 0));

        // As a schedule pass leaves it when the CMS enables ads
        dm.getAdspaceManager().setActive(true);
        // The layout is built on the activity's display bounds and drawn into the display
        // manager's scene.
        Layout layout = new Layout(player, dm.getDisplayBounds(), ScheduledScene.createLayout(7), dm.scene);
        layout.constructFromFile();
        assertTrue(layout.canRun());
        layout.start();
        // Runs 2 s of main-looper time so every widget's start work completes.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        for (int i = 0; i < TYPES.length; i++) {
            MediaWidget widget = layout.regions.get(i).currentMedia();
            assertEquals(TYPES[i][3], widget.getClass());
            Class<?> view = (Class<?>) TYPES[i][4];
            if (view == null) {
                // A widget with no view must at least have set its end time.
                assertTrue(TYPES[i][0] + " timed", widget.endUptimeMillis > 0);
            } else {
                // The view must have the expected type and be attached directly to the scene's
                // layout.
                assertTrue(TYPES[i][0] + " shown", view.isInstance(widget.getView()) && widget.getView().getParent() == dm.scene.layout);
            }
        }
        // TYPES.length - 3 is 13, the audio row: 16 rows, with spacer and ssp after audio.
        AudioMedia audio = (AudioMedia) layout.regions.get(TYPES.length - 3).currentMedia();
        // The player is held now because it is checked again after the layout is destroyed.
        android.media.MediaPlayer audioPlayer = audio.mediaPlayer;
        assertTrue(audioPlayer.isPlaying());

        layout.stop(true);
        layout.destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ViewGroup scene = dm.scene.layout;
        // Every view this layout added has a tag starting with its instanceId and an underscore;
        // none may remain after destroy.
        for (int i = 0; i < scene.getChildCount(); i++) {
            assertTrue(!scene.getChildAt(i).getTag().toString().startsWith(layout.instanceId + "_"));
        }
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(audioPlayer).getState());
        controller.pause().stop().destroy();
        cms.close();
        exchange.close();
    }

    @Test
    public void aRegionPlaysTheWidgetsItCanAndTheirChildAudioAgainOnEachStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (File location : app.getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(location, "mounted");
        }
        CmsStandin cms = new CmsStandin(Files.createTempDirectory("content").toFile(), Files.createTempDirectory("out").toFile(), 0);
        cms.useAsCms(app);
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
        Player player = controller.get();
        // Regions are named a to e so they can be indexed by letter below.
        String region = "<region width=\"100\" height=\"100\" top=\"0\" left=\"0\" id=\"";
        String spacer = "<media type=\"spacer\" render=\"native\" duration=\"30\" id=\"";
        String xlf = "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\">"
                + region + "a\"><options/>" + spacer + "2\"><options/><raw/></media></region>"
                // A looping region whose only widget in date is its second
                + region + "b\"><options><loop>1</loop></options>" + spacer + "3\" toDt=\"2000-01-01 00:00:00\"><options/><raw/></media>"
                + spacer + "4\"><options/><raw/></media></region>"
                // A cycle group of two, whose stored position came from a larger group
                + region + "c\"><options/>" + spacer + "5\" cyclePlayback=\"1\" parentWidgetId=\"g\" playCount=\"2\"><options/><raw/></media>"
                + spacer + "6\" cyclePlayback=\"1\" parentWidgetId=\"g\" playCount=\"2\"><options/><raw/></media></region>"
                + region + "d\"><options/>" + spacer + "7\"><options/><raw/><audio><uri>s.mp3</uri></audio></media></region>"
                // An audio file the device cannot play
                + region + "e\"><options/><media id=\"8\" type=\"audio\" render=\"native\" duration=\"30\"><options><uri>bad.mp3</uri></options><raw/></media></region>"
                + "</layout>";
        // The layout is written straight into the library, with no CMS content, since only region
        // behaviour is under test.
        Files.write(FileManager.fileFor(app, "8.xlf").toPath(), xlf.getBytes());
        Files.write(FileManager.fileFor(app, "s.mp3").toPath(), new byte[16]);
        // Eight bytes with no media info registered with the shadow player makes bad.mp3
        // unplayable, but its checksum still marks it as present.
        Files.write(FileManager.fileFor(app, "bad.mp3").toPath(), new byte[8]);
        for (String file : new String[] {"8.xlf", "s.mp3", "bad.mp3"}) {
            FileManager.getInstance(app).putChecksum(file, CachedFile.md5Of(FileManager.fileFor(app, file)));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(FileManager.fileFor(app, "s.mp3"))), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Position 3 is beyond the two widgets of group g, and its play count is 0.
        FileManager.getInstance(app).cyclePositions.put("g", 3);
        FileManager.getInstance(app).cyclePlayCounts.put("g", 0);

        Layout layout = new Layout(player, player.displayManager.getDisplayBounds(), ScheduledScene.createLayout(8), player.displayManager.scene);
        try {
            layout.constructFromFile();
            String[] played = new String[5];
            Region[] regions = new Region[5];
            for (Region r : layout.regions) {
                StringBuilder ids = new StringBuilder();
                for (MediaWidget widget : r.media) {
                    ids.append(widget.mediaId).append(' ');
                }
                // Index from the first letter, a to 0 through e to 4, so the result does not
                // depend on region order.
                played[r.regionId.charAt(0) - 'a'] = ids.toString().trim();
                regions[r.regionId.charAt(0) - 'a'] = r;
            }
            // Region b drops widget 3, whose toDt has passed, and is expected to hold widget 4
            // twice; region c keeps one widget of the group, 5; region e keeps its audio widget.
            assertEquals(List.of("2", "4 4", "5", "7", "8"), List.of(played));

            layout.start();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // Region d's widget 7 carries s.mp3 as child audio.
            MediaWidget parent = regions[3].currentMedia();
            assertTrue(parent.childWidgets.get(0).mediaPlayer.isPlaying());
            // A stop followed by start(0) must set the child audio playing again, not just the
            // first time.
            parent.stop();
            parent.start(0);
            assertTrue(parent.childWidgets.get(0).mediaPlayer.isPlaying());
            // The unplayable audio ends as a failed play does, after a second
            assertTrue(regions[4].currentMedia().durationElapsed);
            layout.stop(true);
            layout.destroy();
        } finally {
            controller.pause().stop().destroy();
            cms.close();
        }
    }
}
