/*
 * Checks how ScheduleHelper reads a schedule and picks what may play now. The tests write layout
 * files and a schedule document into the app's files directory and register each file's checksum
 * with the FileManager singleton. They then load the schedule and assert on getValidScheduleItems.
 * The geo-aware test steers selection through LocationTracker's static fields, which
 * forgetLocation resets after every test. The share-of-voice test skips file loading and calls
 * buildSequence directly with hand-made scenes and stored durations.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the content as UTF-8, then records a checksum under the same name so the file counts
     * as held in the library; layout 7 below has no stored file and is expected to be dropped.
     */
    private void store(String name, String content) throws Exception {
        Files.write(new File(context.getFilesDir(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        FileManager.getInstance(context).putChecksum(name, "md5-" + name);
    }

    @Test
    public void scheduleFileGivesTheItemsValidNow() throws Exception {
        store("1.xlf", "<layout/>");
        store("5.xlf", "<layout/>");
        store("6.xlf", "<layout/>");
        store("schedule.xml", "<schedule>"
                + "<default file=\"1\"/>"
                + "<layout file=\"5\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\" scheduleid=\"9\"/>"
                + "<layout file=\"6\" fromdt=\"2000-01-01 00:00:00\" todt=\"2001-01-01 00:00:00\" priority=\"0\" scheduleid=\"10\"/>"
                + "<layout file=\"7\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\" scheduleid=\"11\"/>"
                + "<command code=\"reboot\" date=\"2030-05-01 10:00:00\"/>"
                + "</schedule>");

        // Null is passed for the other collaborators; loadFromFile reads the schedule.xml written
        // above.
        ScheduleHelper manager = new ScheduleHelper(context, null, new StatManager(context), null);
        manager.loadFromFile();

        // Four items: the default plus all three layouts, including the expired one and the
        // missing one, so loading alone filters nothing.
        assertEquals(4, manager.scheduleItems.size());
        assertEquals("reboot", manager.commands.get(0).code);
        // 6 has ended and 7.xlf was never downloaded.
        ArrayList<ScheduledScene> valid = manager.getValidScheduleItems();
        // Of 1, 5, 6 and 7, layout 6 is past its todt and 7 has no file, leaving 1 and 5, with the
        // default first.
        assertEquals(2, valid.size());
        assertEquals(1, valid.get(0).layoutId);
        assertTrue(valid.get(0).isDefault);
        assertEquals(5, valid.get(1).layoutId);
        // The scheduleId comes from layout 5's scheduleid attribute.
        assertEquals(9, valid.get(1).scheduleId);
    }

    @After
    public void forgetLocation() {
        // These fields are static and outlive the test, so a location set in one test would leak
        // into the next.
        LocationTracker.locationUpdated = false;
        LocationTracker.scheduleLocation = null;
    }

    /**
     * Builds a GeoJSON polygon whose closed ring repeats its first corner, giving five points, 1
     * degree either side of the centre, listed longitude first; for (51.5, -0.12) it spans
     * latitude 50.5 to 52.5 and longitude -1.12 to 0.88.
     */
    private static String square(double lat, double lon) {
        return "{\"type\":\"Polygon\",\"coordinates\":[[[" + (lon - 1) + "," + (lat - 1) + "],[" + (lon + 1) + "," + (lat - 1) + "],["
                + (lon + 1) + "," + (lat + 1) + "],[" + (lon - 1) + "," + (lat + 1) + "],[" + (lon - 1) + "," + (lat - 1) + "]]]}";
    }

    @Test
    public void geoAwareLayoutsPlayOnlyInsideTheirArea() throws Exception {
        store("30.xlf", "<layout/>");
        store("31.xlf", "<layout/>");
        // The geoLocation attribute is single-quoted because the GeoJSON inside it contains double
        // quotes.
        String geo = " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\" isGeoAware=\"1\" geoLocation='";
        store("schedule.xml", "<schedule>"
                + "<layout file=\"30\" scheduleid=\"1\"" + geo + square(51.5, -0.12) + "'/>"
                + "<layout file=\"31\" scheduleid=\"2\"" + geo + square(40.7, -74.0) + "'/>"
                + "</schedule>");
        ScheduleHelper manager = new ScheduleHelper(context, null, new StatManager(context), null);
        manager.loadFromFile();

        // Before the first fix no geo-aware layout plays.
        assertEquals(0, manager.getValidScheduleItems().size());

        // The fix lies in the first square only; the second spans latitude 39.7 to 41.7, so only
        // layout 30 is expected.
        Location here = new Location("gps");
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        LocationTracker.scheduleLocation = here;
        LocationTracker.locationUpdated = true;
        ArrayList<ScheduledScene> valid = manager.getValidScheduleItems();
        assertEquals(1, valid.size());
        assertEquals(30, valid.get(0).layoutId);
    }

    @Test
    public void shareOfVoiceSequenceEndsWhenStoredDurationsAreZero() {
        // Layouts not yet played to their end have a stored duration of 0.
        FileManager.getInstance(context).layoutDurations.put(20, 0);
        FileManager.getInstance(context).layoutDurations.put(21, 0);
        ScheduledScene interrupt = new ScheduledScene();
        interrupt.layoutId = 20;
        interrupt.shareOfVoice = 600;
        ScheduledScene normal = new ScheduledScene();
        normal.layoutId = 21;
        ArrayList<ScheduledScene> valid = new ArrayList<>();
        valid.add(interrupt);
        valid.add(normal);

        // The second argument is null; the sequence comes only from the valid list and the stored
        // durations.
        ArrayList<ScheduledScene> sequence = new ScheduleHelper(context, null, new StatManager(context), null).buildSequence(valid, null);

        // 600 s of the hour are the interrupt's, played 60 s at a time; the rest is filled with
        // the normal layout.
        int interrupts = 0;
        for (ScheduledScene item : sequence) {
            if (item == interrupt) interrupts++;
        }
        // 600 s split into 60 s plays gives 10 interrupt entries; 60 entries of 60 s fill 3600 s,
        // so the other 50 are the normal layout.
        assertEquals(10, interrupts);
        assertEquals(60, sequence.size());
    }
}
