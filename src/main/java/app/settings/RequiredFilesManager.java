package app.settings;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import app.apk.ErrorMessages;
import app.layout.FileManager;
import timber.log.Timber;
import app.zalsanex.XmdsBase;
import app.zalsanex.XmdsClientFactory;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Manages the required files.
 */
public final class RequiredFilesManager {
  public final Context context;
  /**
   * Rebuilt from scratch on each populateRequiredFiles call, in document order.
   */
  public final ArrayList<CachedFile> requiredFiles = new ArrayList<>();
  /**
   * Collects the storedAs names from <purge>/<item> elements.
   */
  public final ArrayList<String> purgeList = new ArrayList<>();

  public RequiredFilesManager(Context context) {
    this.context = context;
  }

  /**
   * This load is best effort: if rf.xml is missing or malformed, parsing fails before
   * populateRequiredFiles runs, so requiredFiles keeps its previous contents.
   */
  public void initialiseFromCache() {
    try {
      loadFromFile();
    } catch (Exception e) {
      Timber.tag("XFA:RequiredFiles")
          .d(ErrorMessages.appendExceptionMessage(e, new StringBuilder("initialiseFromCache: failed ")));
    }
  }

  public void loadFromFile() {
    try {
      FileInputStream fs = FileManager.getInstance(context).openFile(context, "rf.xml");

      InputSource source = new InputSource(fs);

      DocumentBuilder docBuilder =
          DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document doc = docBuilder.parse(source);

      // Process the document
      populateRequiredFiles(doc);
    } catch (Exception e) {
      // sneakyThrow lets checked exceptions such as IOException or SAXException escape without
      // being declared or wrapped, so callers see the original type.
      throw sneakyThrow(e);
    }
  }

  public void loadFromXml(String xml) {
    try {
      InputSource source = new InputSource(new StringReader(xml));

      DocumentBuilder docBuilder =
          DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document doc = docBuilder.parse(source);

      // Process the document
      populateRequiredFiles(doc);
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  public void populateRequiredFiles(Document doc) {
    this.requiredFiles.clear();

    XmdsBase client = XmdsClientFactory.create(context);
    // The version instructions are written only when getXmdsVersion() is 3 or lower, and a write
    // failure is only logged.
    if (client.getXmdsVersion() <= 3) {
      try {
        Files.write(
            doc.getDocumentElement().getAttribute("version_instructions").getBytes(),
            FileManager.fileFor(context, "version.json"));
      } catch (Exception e) {
        Timber.tag("XFA:RequiredFiles")
            .d("populateRequiredFiles: Unable to set version information. e: %s", e.getMessage());
      }
    }

    NodeList files = doc.getElementsByTagName("file");
    for (int i = 0; i < files.getLength(); i++) {
      Node node = files.item(i);
      if (node instanceof Element) {
        Element element = (Element) node;
        // Blacklist entries are skipped entirely and never reach requiredFiles.
        if (element.getAttribute("type").equals("blacklist")) {
          continue;
        }

        CachedFile rf = new CachedFile(context);
        rf.type = element.getAttribute("type");
        rf.objectId = element.getAttribute("id");

        if (rf.type.equals("resource")) {
          try {
            rf.layoutId = Integer.parseInt(element.getAttribute("layoutid"));
            // An empty or unreadable updated time keeps the layout id
            try {
              rf.updatedSeconds = Integer.parseInt(element.getAttribute("updated"));
            } catch (NumberFormatException e) {
              rf.updatedSeconds = 0;
            }
          } catch (NumberFormatException e) {
            // A non-numeric layoutid resets both fields. For example, layoutid="" gives 0 and 0
            // whatever updated holds, while layoutid="12" with updated="" gives 12 and 0.
            rf.layoutId = 0;
            rf.updatedSeconds = 0;
          }

          rf.regionId = element.getAttribute("regionid");
          rf.mediaId = element.getAttribute("mediaid");
        } else if (rf.type.equalsIgnoreCase("widget")) {
          try {
            // A widget entry whose id is not numeric is dropped, because the continue skips the
            // add at the end of the loop.
            rf.widgetId = Integer.parseInt(element.getAttribute("id"));
          } catch (NumberFormatException ignored) {
            continue;
          }

          try {
            rf.maxAgeMinutes = Integer.parseInt(element.getAttribute("updateInterval"));
          } catch (NumberFormatException e) {
            // A missing or non-numeric updateInterval defaults to 120 minutes.
            rf.maxAgeMinutes = 120;
          }
        } else {
          rf.fileName = element.getAttribute("path");
          rf.expectedHash = element.getAttribute("md5");
          try {
            rf.fileSize = Integer.parseInt(element.getAttribute("size"));
          } catch (NumberFormatException e) {
            // A missing or non-numeric size becomes 0.
            rf.fileSize = 0L;
          }

          String saveAs = element.getAttribute("saveAs");

          try {
            // With download="http", the path serves as the URL, and the file is stored under
            // saveAs. When saveAs is empty, the last path segment is used instead: a path of
            // "a/b/clip.mp4" is saved as "clip.mp4".
            if (element.getAttribute("download").equals("http")) {
              rf.rawName = true;
              rf.url = rf.fileName;

              if (Strings.isNullOrEmpty(saveAs)) {
                saveAs = rf.fileName.substring(rf.fileName.lastIndexOf('/') + 1);
              }

              rf.fileName = saveAs;
            }
          } catch (Exception e) {
            // Any failure while deriving the name clears rawName.
            rf.rawName = false;
          }

          if (rf.type.equalsIgnoreCase("dependency")) {
            // fileType is read only for dependency entries.
            rf.fileType = element.getAttribute("fileType");
          }

          if (rf.type.equals("layout")) {
            // A layout with a non-empty code maps that code to its numeric id in FileManager's
            // layoutCodes. A non-numeric id throws NumberFormatException out of
            // populateRequiredFiles.
            if (!Strings.isNullOrEmpty(element.getAttribute("code"))) {
              FileManager fileManager = FileManager.getInstance(context);
              int layoutId = Integer.parseInt(rf.objectId);
              fileManager.layoutCodes.put(element.getAttribute("code"), layoutId);
            }
          }
        }

        // Every element that reaches this point is added, including those filled in with defaults.
        requiredFiles.add(rf);
      }
    }

    // Handle the purge list.
    NodeList fileList = doc.getElementsByTagName("purge");
    for (int i = 0; i < fileList.getLength(); i++) {
      Node node = fileList.item(i);

      if (node instanceof Element) {
        Element element = (Element) node;
        // getElementsByTagName searches all descendants, so items nested at any depth under a
        // purge element are collected.
        NodeList items = element.getElementsByTagName("item");

        for (int j = 0; j < items.getLength(); j++) {
          Node item = items.item(j);

          if (item instanceof Element) {
            Element dep = (Element) item;
            purgeList.add(dep.getAttribute("storedAs"));
          }
        }
      }
    }
  }

  // Rethrows the original exception without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so thrown is rethrown as it is; the RuntimeException
    // return type only lets callers write "throw sneakyThrow(e)".
    throw (T) thrown;
  }
}
