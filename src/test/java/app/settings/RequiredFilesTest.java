/*
 * Checks how RequiredFilesManager turns a required-files document into CachedFile entries and how
 * FileDownloadTask and RemoteResourceTask fetch them from a local CMS. Downloads run on
 * TaskDispatcher's executor, so the tests submit tasks and then poll the executor until it is idle
 * before checking the files on disk, the checksums FileManager records and the requests the server
 * saw. FileManager is reached through getInstance and its state carries between calls, which is
 * why the second test plants a stale checksum itself before downloading.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import app.layout.FileManager;
import standin.cms.CmsStandin;

@RunWith(RobolectricTestRunner.class)
public class RequiredFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The bytes served as the media file; the first test hashes them so the md5 in its XML matches
     * what arrives.
     */
    private final byte[] image = "an image of some bytes".getBytes(StandardCharsets.UTF_8);
    private CmsStandin cms;

    @Before
    public void configure() throws Exception {
        cms = new CmsStandin();
        cms.useAsCms(context);
        AppStatus.setXmdsVersion(context, 7);
    }

    @After
    public void stopCms() {
        cms.close();
    }

    /**
     * Polls every 20 ms until the executor has no running task and an empty queue, giving up after
     * 10 s so a stuck download fails the assertions instead of hanging the test.
     */
    private static void waitForFileQueue() throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while ((TaskDispatcher.instance.executor.getActiveCount() > 0 || !TaskDispatcher.instance.executor.getQueue().isEmpty())
                && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
    }

    @Test
    public void requiredFilesAreParsedDownloadedAndReported() throws Exception {
        String md5 = Hashing.md5().hashBytes(image).toString();
        RequiredFilesManager manager = new RequiredFilesManager(context);
        // A media file, a layout with a code, two resources whose names are built from layoutid,
        // regionid and mediaid, and a purge list.
        manager.loadFromXml("<files>"
                + "<file type=\"media\" id=\"12\" path=\"12.png\" md5=\"" + md5 + "\" size=\"" + image.length + "\"/>"
                + "<file type=\"layout\" id=\"5\" path=\"5\" md5=\"x\" size=\"10\" code=\"lobby\"/>"
                + "<file type=\"resource\" id=\"7\" layoutid=\"5\" regionid=\"r1\" mediaid=\"m1\" updated=\"0\"/>"
                + "<file type=\"resource\" id=\"8\" layoutid=\"6\" regionid=\"r2\" mediaid=\"m2\" updated=\"\"/>"
                + "<purge><item storedAs=\"old.png\"/></purge></files>");

        // Purge items are kept apart from the required files, so only the four file entries are
        // counted.
        assertEquals(4, manager.requiredFiles.size());
        CachedFile media = manager.requiredFiles.get(0);
        assertEquals("media", media.type);
        assertEquals("12", media.objectId);
        assertEquals("12.png", media.fileName);
        // The layout's code is mapped to its numeric id, here lobby to 5.
        assertEquals(Integer.valueOf(5), FileManager.getInstance(context).layoutCodes.get("lobby"));
        assertEquals("old.png", manager.purgeList.get(0));

        CachedFile resource = manager.requiredFiles.get(2);
        // A resource's file name is set only by resolveStatus: layout 5, region r1 and media m1
        // give 5_r1_m1.html.
        resource.resolveStatus();
        assertEquals("5_r1_m1.html", resource.fileName);
        // A resource with no updated time keeps its layout
        manager.requiredFiles.get(3).resolveStatus();
        assertEquals("6_r2_m2.html", manager.requiredFiles.get(3).fileName);

        // As the collection queues them: the media file by SOAP chunks, the resource as HTML
        media.resolveStatus();
        // Nothing is on disk yet, so the media file starts out of date.
        assertFalse(media.upToDate);
        cms.soapBytes("getFile", image);
        cms.soapString("getResource", "<html>resource</html>");
        cms.soapString("mediaInventory", "true");
        // Registers both as the current downloads so the inventory sent after the last one can
        // list them.
        FileManager.setDownloads(new ArrayList<>(List.of(media, resource)));
        TaskDispatcher.submit(new FileDownloadTask(context, media));
        TaskDispatcher.submit(new RemoteResourceTask(context, resource));
        waitForFileQueue();

        // The media file is requested by its id and type rather than by its path.
        assertTrue(cms.requestsFor("getFile").get(0).contains("<fileId i:type=\"d:string\">12</fileId><fileType i:type=\"d:string\">media</fileType>"));
        assertArrayEquals(image, Files.toByteArray(FileManager.fileFor(context, "12.png")));
        // A completed download records the file's md5 under its file name.
        assertEquals(md5, FileManager.getInstance(context).checksums.get("12.png"));
        assertEquals("<html>resource</html>", Files.asCharSource(FileManager.fileFor(context, "5_r1_m1.html"), StandardCharsets.UTF_8).read());

        // The last download reports the inventory, which must be well-formed XML
        String inventory = CmsStandin.property(cms.requestsFor("mediaInventory").get(0), "mediaInventory");
        Element files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(inventory.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element file = (Element) files.getElementsByTagName("file").item(0);
        assertEquals("12", file.getAttribute("id"));
        // complete="1" marks the media file as fully downloaded.
        assertEquals("1", file.getAttribute("complete"));
    }

    @Test
    public void aChunkThatDoesNotMatchTheHashIsDropped() throws Exception {
        RequiredFilesManager manager = new RequiredFilesManager(context);
        // An md5 of 0123 cannot match the bytes served, so the received data must be rejected.
        manager.loadFromXml("<files><file type=\"media\" id=\"13\" path=\"13.png\" md5=\"0123\" size=\"" + image.length + "\"/></files>");
        CachedFile media = manager.requiredFiles.get(0);
        media.resolveStatus();
        cms.soapBytes("getFile", image);
        // A checksum recorded beforehand must be removed, not kept, when the new data fails the
        // hash check.
        FileManager.getInstance(context).putChecksum("13.png", "stale");

        TaskDispatcher.submit(new FileDownloadTask(context, media));
        waitForFileQueue();

        assertFalse(media.upToDate);
        assertEquals(null, FileManager.getInstance(context).checksums.get("13.png"));
    }
}
