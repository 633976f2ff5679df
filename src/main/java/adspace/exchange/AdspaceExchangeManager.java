/*
 * Keeps a queue of ad creatives fetched from an ad exchange, parses its VAST-style XML answers
 * into Creative objects, follows wrapper redirects, and hands out one ad at a time. refreshAds
 * fills the ads list from a top-level request, and getAd either takes the first playable queued ad
 * or, for widgets, makes a fresh request, then runs geofence, media type, aspect ratio, file
 * presence and fault checks. Served ads and ads failing those checks are removed from the queue,
 * while one whose file is still downloading stays queued. requestAds also records share-of-voice
 * and duration headers, partner rate limits and prefetch URLs, which prefetchAll later downloads
 * through batchPrefetch. setActive starts prefetching and a daily alarm on activation, or cancels
 * the alarm and empties the queue on deactivation.
 */
package adspace.exchange;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.cocoahero.android.geojson.Point;
import com.google.common.base.Strings;

import app.layout.FileManager;
import app.layout.LocationTracker;

import app.schedule.AdStateEvent;
import app.schedule.AdsUpdatedEvent;
import app.schedule.UnwrapRequestEvent;

import app.settings.AppStatus;
import app.settings.TaskDispatcher;
import app.settings.AppSettings;

import de.greenrobot.event.EventBus;

import exceptions.NoAdException;

import geo.GeoFence;

import logging.Blacklist;
import timber.log.Timber;

import tasks.ReportFaultyCreative;
import tasks.ReportUnsupportedType;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import jobs.ReportDownloading;
import jobs.ReportInvalidDimensions;
import jobs.ReportOutsideGeofence;

import dates.TimeConstants;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.alarms.AdspaceExchangeReceiver;

public final class AdspaceExchangeManager {
   /** The ad exchange's address for the display's requests, unless the "adspaceExchangeUrl" setting names another. */
   public static final String EXCHANGE_URL = "https://exchange.xibo-adspace.com/vast/device";

   /**
    * Used for file lookups, creative downloads and the alarm service.
    */
   public final Context context;
   /**
    * Set at the start of every refreshAds call; the constructor starts it one day before
    * construction time.
    */
   public LocalDateTime lastRefresh;
   /**
    * Seconds to wait between wrapper requests per partner, taken from a wrapper's rate-limit
    * extension in requestAds and read by isCoolingDown.
    */
   public final HashMap<String, Integer> partnerRateLimits;
   /**
    * When requestAds last unwrapped an ad for each partner, stamped before the HTTP call so failed
    * attempts count too.
    */
   public final HashMap<String, LocalDateTime> partnerLastRequest;
   /**
    * Monitor held around reads and writes of ads in refreshAds, getAvailableAd and removeAd.
    */
   public final Object lock = new Object();
   /**
    * Last state passed to setActive, compared there so the alarm is only set or cancelled on a
    * change.
    */
   public boolean active = false;
   /**
    * Raised when a response brings a prefetch URL not seen before; refreshAds or a widget getAd
    * clears it and posts AdsUpdatedEvent.
    */
   public boolean adsUpdatePending = false;
   /**
    * Entries are a plain URL or "url||urlKey||nameKey"; the copy-on-write list lets prefetchAll
    * iterate a snapshot while requestAds appends.
    */
   public final CopyOnWriteArrayList<String> prefetchUrls = new CopyOnWriteArrayList<>();
   /**
    * Creatives from top-level requests, possibly with unresolved wrappers among them;
    * getAvailableAd serves the first playable one.
    */
   public final ArrayList<Creative> ads = new ArrayList<>();
   /**
    * Parsed from the x-adspace-sov header of a top-level response; zero or less makes refreshAds
    * request even when not forced.
    */
   public int shareOfVoice = 0;
   /**
    * Reset to 10 before each top-level response's x-adspace-avg-duration header is read, so a
    * missing header restores it.
    */
   public int averageDuration = 10;

   public AdspaceExchangeManager(Context context) {
      this.context = context;
      this.lastRefresh = (new LocalDateTime()).minusDays(1);
      this.partnerRateLimits = new HashMap<>();
      this.partnerLastRequest = new HashMap<>();
   }

   /**
    * Pings each error URL with a blocking GET after filling [TIMESTAMP] and [ERRORCODE]; e.g.
    * "...?c=[ERRORCODE]" with 302 becomes "...?c=302". A failure is logged per URL and the loop
    * moves on to the next one.
    */
   public static void reportErrors(ArrayList<String> urls, int errorCode) {
      for (String url : urls) {
         try {
            OkHttpClient client = AppStatus.newHttpClientBuilder()
               .connectTimeout(10L, TimeUnit.SECONDS)
               .build();
            url = url.replace("[TIMESTAMP]", (new LocalDateTime()).toString(TimeConstants.TIMESTAMP_FORMAT))
               .replace("[ERRORCODE]", "" + errorCode);
            Timber.tag("AdspaceExchangeManager").i("reportError: %s", url);
            // The body is closed only to release the connection; the response content is ignored.
            ResponseBody body = client.newCall((new Request.Builder()).url(url).build()).execute().body();
            if (body != null) {
               body.close();
            }
         } catch (Exception e) {
            Timber.tag("AdspaceExchangeManager").e("reportError: %s. e = %s", url, e.getMessage());
         }
      }
   }

   /**
    * Downloads a JSON list from url and queues a CreativeFetcher for each named file not already
    * valid on disk. With both keys given, entries are objects and the keys name the URL and
    * file-name properties; with either key null, entries are plain URL strings.
    */
   public final void batchPrefetch(HttpUrl url, String urlKey, String nameKey) {
      Timber.tag("AdspaceExchangeManager").i("batchPrefetch: %s", url.toString());

      try {
         Response response = AppStatus.newHttpClientBuilder().connectTimeout(10L, TimeUnit.SECONDS).build()
            .newCall((new Request.Builder()).url(url).build()).execute();

         String body;
         try {
            // Throwing here still runs the finally block that closes the body, and the outer catch
            // logs it.
            if (!response.isSuccessful() || response.body() == null) {
               throw new Exception("Prefetch failed: " + response.code());
            }

            body = response.body().string();
            // An empty body means there is nothing to fetch, so it returns before any JSON
            // parsing.
            if (Strings.isNullOrEmpty(body)) {
               Timber.tag("AdspaceExchangeManager").i("batchPrefetch: nothing to fetch");
               return;
            }
         } finally {
            if (response.body() != null) {
               response.body().close();
            }
         }

         Gson parser = new Gson();
         if (urlKey != null && nameKey != null) {
            // Entries are objects, the keys name the properties holding the url and the file name
            List<JsonObject> entries = parser.fromJson(body, new AdListTypeToken().getType());
            if (entries.size() > 0) {
               for (JsonObject entry : entries) {
                  String fileUrl = entry.get(urlKey).getAsString();
                  String fileName = "axe_" + entry.get(nameKey).getAsString();
                  // Names holding a slash, backslash or NUL are skipped, so each file stays a
                  // single path component.
                  if (!isPlainFileName(fileName)) {
                     Timber.tag("AdspaceExchangeManager").w("batchPrefetch: invalid file name %s", fileName);
                     continue;
                  }
                  // Files already valid are not fetched again, which makes repeated prefetches
                  // cheap.
                  if (!FileManager.getInstance(this.context).isFileValid(this.context, fileName)) {
                     CreativeFetcher fetcher = new CreativeFetcher(this.context, fileUrl, fileName);
                     // The fetcher runs on the dispatcher's executor, so this method returns
                     // before downloads finish.
                     fetcher.reporter = TaskDispatcher.instance;
                     fetcher.reporter.executor.execute(fetcher);
                  }
               }
            }
         } else {
            List<String> fileUrls = parser.fromJson(body, new StringListTypeToken().getType());
            if (fileUrls.size() > 0) {
               for (String fileUrl : fileUrls) {
                  String fileName = "axe_" + Uri.parse(fileUrl).getLastPathSegment();
                  if (!isPlainFileName(fileName)) {
                     Timber.tag("AdspaceExchangeManager").w("batchPrefetch: invalid file name %s", fileName);
                     continue;
                  }
                  if (!FileManager.getInstance(this.context).isFileValid(this.context, fileName)) {
                     CreativeFetcher fetcher = new CreativeFetcher(this.context, fileUrl, fileName);
                     fetcher.reporter = TaskDispatcher.instance;
                     fetcher.reporter.executor.execute(fetcher);
                  }
               }
            } else {
               Timber.tag("AdspaceExchangeManager").w("batchPrefetch: Nothing to prefetch");
            }
         }
      } catch (Exception e) {
         Timber.tag("AdspaceExchangeManager").e("batchPrefetch: e = %s", e.getMessage());
      }
   }

   /**
    * True when the name contains no forward slash, backslash or NUL character.
    */
   private static boolean isPlainFileName(String fileName) {
      return fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0 && fileName.indexOf('\0') < 0;
   }

   /**
    * Synchronized so two refreshes can't run at once. Without force it only requests when share of
    * voice is zero or less or the queue is empty; e.g. share 20 with three queued ads makes no
    * request, though lastRefresh is still updated.
    */
   public final synchronized void refreshAds(boolean force) {
      this.lastRefresh = new LocalDateTime();
      if (force || this.shareOfVoice <= 0 || this.ads.size() <= 0) {
         // Builds base/request/{hardwareKey}?ownerKey={serverAddress}; if the setting can't be
         // parsed, HttpUrl.parse gives null and this chain throws out of refreshAds.
         HttpUrl.Builder builder = HttpUrl.parse(AppSettings.adspaceExchangeUrl)
            .newBuilder()
            .addPathSegment("request")
            .addPathSegment(AppSettings.hardwareKey)
            .addQueryParameter("ownerKey", AppSettings.serverAddress);
         // Coordinates are only sent once the tracker has a location.
         if (LocationTracker.locationUpdated) {
            builder.addQueryParameter("lat", "" + LocationTracker.lastLocation.getLatitude())
               .addQueryParameter("lng", "" + LocationTracker.lastLocation.getLongitude());
         }

         // isWidget false means a wrapper is unwrapped now only when it opens immediately and its
         // partner isn't cooling down; otherwise it is queued unresolved.
         ArrayList<Creative> received = this.requestAds(builder.build(), null, false);
         synchronized(this.lock) {
            // Received ads are appended, not merged by name, under the same lock the readers use.
            this.ads.addAll(received);
            if (this.adsUpdatePending) {
               this.adsUpdatePending = false;
               EventBus.getDefault().post(new AdsUpdatedEvent());
            }
         }
      }
   }

   /**
    * Returns an ad that passed every check or throws NoAdException naming the failed step. Widgets
    * make a fresh request; others take from the queue, and both then pass the checks in order:
    * geofence, media type, aspect ratio (non-widgets only), file on disk, fault blacklist.
    */
   public final Creative getAd(String partner, int width, int height, boolean isWidget) throws NoAdException {
      Timber.tag("AdspaceExchangeManager").i("getAd: width = %s, height = %s, isWidget = %s, partner = %s", width, height, isWidget, partner);
      Creative ad;
      if (isWidget) {
         HttpUrl.Builder builder = HttpUrl.parse(AppSettings.adspaceExchangeUrl)
            .newBuilder()
            .addPathSegment("request")
            .addPathSegment(AppSettings.hardwareKey)
            .addQueryParameter("ownerKey", AppSettings.serverAddress)
            .addQueryParameter("isUseWidget", "1");
         if (LocationTracker.locationUpdated) {
            builder.addQueryParameter("lat", new StringBuilder("").append(LocationTracker.lastLocation.getLatitude()).toString())
               .addQueryParameter("lng", new StringBuilder("").append(LocationTracker.lastLocation.getLongitude()).toString());
         }

         if (!Strings.isNullOrEmpty(partner)) {
            builder.addQueryParameter("partner", partner);
         }

         // Passing isWidget true forces any wrapper to be unwrapped during this request.
         ArrayList<Creative> received = this.requestAds(builder.build(), null, true);
         if (received.size() == 0) {
            throw new NoAdException();
         }

         ad = received.get(0);
         // The first received ad is used; a wrapper still unresolved after the request is refused.
         if (ad.isWrapper && !ad.resolved) {
            throw new NoAdException("Wrapper not resolved");
         }

         if (this.adsUpdatePending) {
            this.adsUpdatePending = false;
            EventBus.getDefault().post(new AdsUpdatedEvent());
         }
      } else {
         // Queue path: nothing is requested here, so an empty queue fails at once.
         if (this.ads.size() <= 0) {
            throw new NoAdException();
         }

         try {
            // getAvailableAd may post an unwrap request even when it returns an ad.
            ad = this.getAvailableAd();
         } catch (Exception e) {
            Timber.tag("AdspaceExchangeManager").w("getAd: no ad returned, e = %s", e.getMessage());
            // AdStateEvent is posted before the failure is rethrown as NoAdException.
            EventBus.getDefault().post(new AdStateEvent());
            throw new NoAdException("No ad returned");
         }
      }

      // Geofenced ads are only active while the player is inside the fence
      boolean geoActive;
      if (!ad.geoFenced) {
         geoActive = true;
      } else {
         geoActive = false;
         // Without any location update a geofenced ad stays inactive and is dropped below.
         if (LocationTracker.locationUpdated) {
            Point current = new Point(
               LocationTracker.scheduleLocation.getLatitude(),
               LocationTracker.scheduleLocation.getLongitude(),
               LocationTracker.scheduleLocation.getAltitude()
            );
            try {
               // The fence test is cached on the ad and only rerun when the schedule location
               // differs from the last point checked.
               if (ad.point == null || !ad.point.equals(current)) {
                  ad.insideGeoFence = GeoFence.contains(current, ad.geoFence);
                  ad.point = current;
               }

               geoActive = ad.insideGeoFence;
            } catch (JSONException e) {
               Timber.tag("Ad").w("isGeoActive: e = %s", e.getMessage());
            }
         }
      }

      if (!geoActive) {
         AsyncTask.execute(new ReportOutsideGeofence(this, 1, ad));
         this.removeAd(ad);
         throw new NoAdException("Outside geofence");
      } else {
         // Type is chosen by MIME prefix: "video/mp4" gives video, "image/png" gives image,
         // anything else is reported and dropped.
         if (ad.mimeType.startsWith("video")) {
            ad.contentType = "video";
         } else {
            if (!ad.mimeType.startsWith("image")) {
               AsyncTask.execute(new ReportUnsupportedType(this, 2, ad));
               this.removeAd(ad);
               throw new NoAdException("Type not recognised");
            }

            ad.contentType = "image";
         }

         // Ratios are compared as exact doubles: a 1280x720 ad fits a 1920x1080 region (both
         // 16/9), but a 1366x768 ad does not.
         if (!isWidget && (double)width / (double)height != (double)ad.width / (double)ad.height) {
            AsyncTask.execute(new ReportInvalidDimensions(this, 1, ad));
            this.removeAd(ad);
            throw new NoAdException("Dimensions invalid");
         } else {
            // A missing file starts a download and throws, but the ad stays queued so a later call
            // can serve it once the file exists.
            if (!FileManager.fileFor(this.context, ad.getFileName()).exists()) {
               ad.download(this.context, true);
               AsyncTask.execute(new ReportDownloading(this, 1, ad));
               throw new NoAdException("Currently downloading");
            } else if (Blacklist.isBlacklisted(ad.getFileName())) {
               // A blacklisted creative is downloaded again only while its download count is one
               // or less, then dropped either way.
               if (ad.downloadCount <= 1) {
                  ad.download(this.context, true);
               }

               AsyncTask.execute(new ReportFaultyCreative(this, 2, ad));
               this.removeAd(ad);
               throw new NoAdException("Creative in fault state");
            } else {
               ad.download(this.context, false);
               // removeAd drops every queued entry with this name before returning, so the next
               // call moves on to another ad.
               this.removeAd(ad);
               EventBus.getDefault().post(new AdStateEvent());
               Timber.tag("AdspaceExchangeManager").i("getAd: returning %s", ad.name);
               return ad;
            }
         }
      }
   }

   /**
    * Under the lock, returns the first ad that is not a wrapper or is a resolved wrapper.
    * Unresolved wrappers ahead of it that aren't already resolving trigger one UnwrapRequestEvent;
    * e.g. [unresolved wrapper, inline] returns the inline ad and posts the event, while [wrapper
    * already resolving] posts nothing and throws.
    */
   public final Creative getAvailableAd() throws Exception {
      if (this.ads.size() > 0) {
         synchronized(this.lock) {
            Creative available = null;
            boolean needsUnwrap = false;
            for (Creative ad : this.ads) {
               if (!ad.isWrapper || ad.resolved) {
                  available = ad;
                  break;
               }

               if (!needsUnwrap && !ad.resolving) {
                  needsUnwrap = true;
               }
            }

            if (needsUnwrap) {
               Timber.tag("AdspaceExchangeManager").i("getAvailableAd: will call to unwrap an ad, there are %s", this.ads.size());
               EventBus.getDefault().post(new UnwrapRequestEvent());
            }

            if (available != null) {
               return available;
            }
         }
      }

      // Also reached when the queue is empty or holds only unresolved wrappers.
      throw new Exception("No ad at this time");
   }

   public final int getDuration() {
      return this.averageDuration;
   }

   public final int getAdCount() {
      return this.ads.size();
   }

   public final int getShareOfVoice() {
      return this.shareOfVoice;
   }

   /**
    * True only when the partner has a positive limit and its last request plus that many seconds
    * is still in the future. Example: limit 60, last request 10:00:00, now 10:00:30 gives true; at
    * exactly 10:01:00 isAfter is false, so it gives false.
    */
   public final boolean isCoolingDown(String partner) {
      if (Strings.isNullOrEmpty(partner)) {
         return false;
      } else if (!this.partnerRateLimits.containsKey(partner)) {
         return false;
      } else {
         int rateLimit = this.partnerRateLimits.get(partner);
         if (rateLimit <= 0) {
            return false;
         } else if (!this.partnerLastRequest.containsKey(partner)) {
            return false;
         } else {
            LocalDateTime lastRequest = this.partnerLastRequest.get(partner);
            return lastRequest != null ? lastRequest.plusSeconds(rateLimit).isAfter(new LocalDateTime()) : false;
         }
      }
   }

   /**
    * First fetches the exchange's own prefetch list, which holds plain URL strings, then each
    * collected prefetch URL in turn.
    */
   public final void prefetchAll() {
      Timber.tag("AdspaceExchangeManager").i("prefetch");
      HttpUrl url = HttpUrl.parse(AppSettings.adspaceExchangeUrl)
         .newBuilder()
         .addPathSegment("prefetch")
         .addPathSegment(AppSettings.hardwareKey)
         .addQueryParameter("cmsUrl", AppSettings.serverAddress)
         .build();
      this.batchPrefetch(url, null, null);
      Iterator<String> iterator = this.prefetchUrls.iterator();

      while(iterator.hasNext()) {
         String prefetchUrl = iterator.next();

         try {
            String address;
            String urlKey;
            String nameKey;
            // Entries are either a plain url or "url||urlKey||nameKey"
            if (prefetchUrl.contains("||")) {
               String[] parts = prefetchUrl.split("\\|\\|");
               address = parts[0];
               urlKey = parts[1];
               nameKey = parts[2];
            } else {
               address = prefetchUrl;
               urlKey = null;
               nameKey = null;
            }

            HttpUrl parsed = HttpUrl.parse(address);
            // Unparseable addresses are skipped without logging.
            if (parsed != null) {
               this.batchPrefetch(parsed, urlKey, nameKey);
            }
         } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("Invalid prefetch url: ");
            message.append(prefetchUrl);
            Timber.tag("AdspaceExchangeManager").w(message.toString());
         }
      }

   }

   /**
    * Matching ignores case and removes every queued entry with that name, not just the first.
    */
   public final void removeAd(Creative ad) {
      Timber.tag("AdspaceExchangeManager").i("removeAd: %s", ad.name);
      synchronized(this.lock) {
         Iterator<Creative> iterator = this.ads.iterator();

         while(iterator.hasNext()) {
            Creative existing = iterator.next();
            if (existing.name.equalsIgnoreCase(ad.name)) {
               iterator.remove();
            }
         }
      }

   }

   /**
    * Fills [LAT] and [LNG] from the last location, or with empty strings when none is known, then
    * unwraps into wrapperAd. If HttpUrl.parse gives null the call throws; requestAds catches that
    * around its nested call and skips the ad.
    */
   public final ArrayList<Creative> requestWrapper(String url, Creative wrapperAd) {
      if (url.contains("[LAT]") || url.contains("[LNG]")) {
         if (LocationTracker.locationUpdated) {
            url = url.replace("[LAT]", new StringBuilder("").append(LocationTracker.lastLocation.getLatitude()).toString())
               .replace("[LNG]", new StringBuilder("").append(LocationTracker.lastLocation.getLongitude()).toString());
         } else {
            url = url.replace("[LAT]", "").replace("[LNG]", "");
         }
      }

      return this.requestAds(HttpUrl.parse(url).newBuilder().build(), wrapperAd, false);
   }

   /**
    * Requests url and turns each ad element of the XML answer into a Creative, returning what was
    * kept; failures return the ads gathered so far. With wrapperAd set, the answer fills in that
    * same object, so fields and error or impression URLs accumulate across nested wrappers.
    */
   public final ArrayList<Creative> requestAds(HttpUrl url, Creative wrapperAd, boolean isWidget) {
      Timber.tag("AdspaceExchangeManager").i("request: url: %s, wrapperAd: %s", url.toString(), wrapperAd == null ? null : wrapperAd.name);
      ArrayList<Creative> received = new ArrayList<>();
      if (wrapperAd != null && !Strings.isNullOrEmpty(wrapperAd.partner)) {
         this.partnerLastRequest.put(wrapperAd.partner, new LocalDateTime());
      }

      try {
         // A wrapper whose httpMethod is POST gets a POST with an empty body; every other request
         // is a plain GET.
         Response response = AppStatus.newHttpClientBuilder().connectTimeout(10L, TimeUnit.SECONDS).build()
            .newCall(wrapperAd != null && wrapperAd.httpMethod.equalsIgnoreCase("POST")
               ? (new Request.Builder()).post(RequestBody.create(null, new byte[0])).url(url).build()
               : (new Request.Builder()).url(url).build())
            .execute();

         String body;
         try {
            if (!response.isSuccessful() || response.body() == null) {
               throw new Exception("Request failed");
            }

            body = response.body().string();
         } finally {
            if (response.body() != null) {
               response.body().close();
            }
         }

         // Share of voice and average duration only come with a top level request
         if (wrapperAd == null) {
            String shareOfVoiceHeader = response.header("x-adspace-sov", "");
            if (!Strings.isNullOrEmpty(shareOfVoiceHeader)) {
               try {
                  this.shareOfVoice = Integer.parseInt(shareOfVoiceHeader);
               } catch (Exception e) {
                  Timber.tag("AdspaceExchangeManager").w("Error parsing SOV header: " + e.getMessage());
               }
            }

            this.averageDuration = 10;
            String durationHeader = response.header("x-adspace-avg-duration", "");
            if (!Strings.isNullOrEmpty(durationHeader)) {
               try {
                  this.averageDuration = Integer.parseInt(durationHeader);
               } catch (Exception e) {
                  Timber.tag("AdspaceExchangeManager").w("Error parsing SOV header: " + e.getMessage());
               }
            }
         }

         // Entity reference expansion is turned off before parsing.
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setExpandEntityReferences(false);
         Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
         // An empty root makes the outer catch return an empty list and report 303 for a wrapper.
         if (!document.getDocumentElement().hasChildNodes()) {
            throw new Exception("No ads returned this time.");
         }

         NodeList adNodes = document.getDocumentElement().getChildNodes();
         boolean added = false;
         // Each ad element is handled in its own try, so one malformed ad is logged and skipped
         // without losing the others.
         for (int nodeIndex = 0; nodeIndex < adNodes.getLength(); nodeIndex++) {
            // When unwrapping, the response fills in the wrapper ad itself
            Creative ad = wrapperAd;
            try {
               Node node = adNodes.item(nodeIndex);
               if (!(node instanceof Element)) {
                  continue;
               }

               Element adElement = (Element) node;
               if (wrapperAd == null) {
                  ad = new Creative();
                  ad.name = adElement.getAttribute("id");
               } else {
                  // Each ad element in a nested answer adds one to the depth, which caps the
                  // wrapper chain below.
                  wrapperAd.wrapperDepth++;
               }

               NodeList wrappers = adElement.getElementsByTagName("Wrapper");
               if (wrappers.getLength() > 0) {
                  ad.isWrapper = true;
                  // Past the depth cap the ad is reported with code 302 and skipped.
                  if (ad.wrapperDepth >= 5) {
                     reportErrors(ad.errorUrls, 302);
                     continue;
                  }

                  NodeList wrapperNodes = wrappers.item(0).getChildNodes();
                  for (int childIndex = 0; childIndex < wrapperNodes.getLength(); childIndex++) {
                     Node wrapperNode = wrapperNodes.item(childIndex);
                     if (!(wrapperNode instanceof Element)) {
                        continue;
                     }

                     Element wrapperElement = (Element) wrapperNode;
                     switch (wrapperElement.getNodeName()) {
                        case "VASTAdTagURI":
                           ad.wrapperUrl = wrapperElement.getTextContent().trim();
                           break;
                        case "Error":
                           ad.errorUrls.add(wrapperElement.getTextContent().trim());
                           break;
                        case "Impression":
                           ad.impressionUrls.add(wrapperElement.getTextContent().trim());
                           break;
                        case "Extensions": {
                           NodeList extensions = wrapperElement.getElementsByTagName("Extension");
                           for (int extensionIndex = 0; extensionIndex < extensions.getLength(); extensionIndex++) {
                              Node extensionNode = extensions.item(extensionIndex);
                              if (!(extensionNode instanceof Element)) {
                                 continue;
                              }

                              Element extension = (Element) extensionNode;
                              switch (extension.getAttribute("type")) {
                                 case "prefetch":
                                 case "xiboPrefetch": {
                                    String prefetchUrl = extension.getTextContent();
                                    // Only a new URL raises adsUpdatePending, so a repeated answer
                                    // does not trigger another update event.
                                    if (!this.prefetchUrls.contains(prefetchUrl)) {
                                       this.prefetchUrls.add(prefetchUrl);
                                       this.adsUpdatePending = true;
                                    }
                                    break;
                                 }
                                 case "validType":
                                 case "xiboValidType":
                                    // Split on commas as written, e.g. "video/mp4,image/png" gives
                                    // two entries; the word all accepts any type.
                                    ad.validTypes = Arrays.asList(extension.getTextContent().split(","));
                                    break;
                                 case "validDuration":
                                 case "xiboValidDuration":
                                    ad.validDuration = extension.getTextContent();
                                    break;
                                 case "xiboMaxDuration":
                                    // A non-numeric value throws here and drops the whole ad
                                    // through the per-node catch.
                                    ad.maxDuration = Integer.parseInt(extension.getTextContent());
                                    break;
                                 case "xiboIsWrapperOpenImmediately":
                                    ad.openImmediately = Integer.parseInt(extension.getTextContent()) == 1;
                                    break;
                                 case "xiboPartner":
                                    ad.partner = extension.getTextContent();
                                    break;
                                 case "xiboIsWrapperRateLimit":
                                    ad.rateLimit = Integer.parseInt(extension.getTextContent());
                                    break;
                                 case "xiboFileScheme":
                                    ad.fileScheme = extension.getTextContent().trim();
                                    break;
                                 case "xiboExtendUrl":
                                    ad.extendUrl = extension.getTextContent().trim();
                                    break;
                                 case "xiboHttpMethod":
                                    ad.httpMethod = extension.getTextContent().trim();
                                    break;
                                 default:
                                    break;
                              }
                           }
                           break;
                        }
                        default:
                           break;
                     }
                  }

                  // A wrapper without a tag URI can't be followed, so it is reported with 302 and
                  // skipped.
                  if (Strings.isNullOrEmpty(ad.wrapperUrl)) {
                     reportErrors(ad.errorUrls, 302);
                     continue;
                  }

                  ad.resolved = false;
                  // Recorded here so isCoolingDown can check the partner on this and later
                  // requests.
                  if (ad.rateLimit > 0 && !Strings.isNullOrEmpty(ad.partner)) {
                     this.partnerRateLimits.put(ad.partner, ad.rateLimit);
                  }

                  try {
                     // Reads as isWidget or (openImmediately and not cooling down); other wrappers
                     // go into the list unresolved for a later unwrap request.
                     if (isWidget || ad.openImmediately && !this.isCoolingDown(ad.partner)) {
                        // Nested results count as added even when the nested request returned
                        // nothing.
                        received.addAll(this.requestWrapper(ad.wrapperUrl, ad));
                     } else {
                        received.add(ad);
                     }
                  } catch (Exception e) {
                     continue;
                  }

                  added = true;
               } else {
                  NodeList inlines = adElement.getElementsByTagName("InLine");
                  if (inlines.getLength() <= 0) {
                     continue;
                  }

                  NodeList inlineNodes = ((Element) inlines.item(0)).getChildNodes();
                  for (int childIndex = 0; childIndex < inlineNodes.getLength(); childIndex++) {
                     Node inlineNode = inlineNodes.item(childIndex);
                     if (!(inlineNode instanceof Element)) {
                        continue;
                     }

                     Element inlineElement = (Element) inlineNode;
                     switch (inlineElement.getNodeName()) {
                        case "AdTitle":
                           // The title is read but not kept
                           inlineElement.getTextContent();
                           break;
                        case "Error": {
                           String errorUrl = inlineElement.getTextContent().trim();
                           // Placeholder URLs of about:blank are left out so no ping goes to them.
                           if (!errorUrl.equalsIgnoreCase("about:blank")) {
                              // The wrapper's extendUrl is appended; the wrapper part was parsed
                              // in an earlier response, so the suffix is already set here.
                              ad.errorUrls.add(errorUrl + ad.extendUrl);
                           }
                           break;
                        }
                        case "Impression": {
                           String impressionUrl = inlineElement.getTextContent().trim();
                           if (!impressionUrl.equalsIgnoreCase("about:blank")) {
                              ad.impressionUrls.add(impressionUrl + ad.extendUrl);
                           }
                           break;
                        }
                        case "Creatives": {
                           // Only the first Creative, its first Duration and first MediaFile are
                           // read; a missing one gives a null item and the ad is dropped by the
                           // per-node catch.
                           Element creativeElement = (Element) inlineElement.getElementsByTagName("Creative").item(0);
                           ad.adId = creativeElement.getAttribute("id");
                           ad.duration = ((Element) creativeElement.getElementsByTagName("Duration").item(0)).getTextContent().trim();
                           Element mediaFile = (Element) creativeElement.getElementsByTagName("MediaFile").item(0);
                           ad.width = Integer.parseInt(mediaFile.getAttribute("width"));
                           ad.height = Integer.parseInt(mediaFile.getAttribute("height"));
                           ad.mimeType = mediaFile.getAttribute("type");
                           ad.url = mediaFile.getTextContent().trim();
                           break;
                        }
                        case "Extensions": {
                           NodeList extensions = inlineElement.getElementsByTagName("Extension");
                           for (int extensionIndex = 0; extensionIndex < extensions.getLength(); extensionIndex++) {
                              Node extensionNode = extensions.item(extensionIndex);
                              if (extensionNode instanceof Element) {
                                 Element extension = (Element) extensionNode;
                                 if (extension.getAttribute("type").equals("geoFence")) {
                                    ad.geoFenced = true;
                                    ad.geoFence = extension.getTextContent().trim();
                                 }
                              }
                           }
                           break;
                        }
                        default:
                           break;
                     }
                  }

                  // A resolved wrapper has to meet the constraints its wrapper declared
                  if (ad.isWrapper) {
                     if (ad.validTypes != null && ad.validTypes.size() > 0 && !ad.validTypes.contains("all")
                           && !ad.validTypes.contains(ad.mimeType)) {
                        reportErrors(ad.errorUrls, 200);
                        continue;
                     }

                     if (!Strings.isNullOrEmpty(ad.validDuration)
                           && Creative.parseDuration(ad.validDuration) != Creative.parseDuration(ad.duration)) {
                        reportErrors(ad.errorUrls, 202);
                        continue;
                     }

                     if (ad.maxDuration > 0 && Creative.parseDuration(ad.duration) > ad.maxDuration) {
                        reportErrors(ad.errorUrls, 202);
                        continue;
                     }

                     // Only an unwrapped ad that passed all three checks is marked resolved and
                     // becomes playable.
                     ad.resolved = true;
                  }

                  received.add(ad);
                  added = true;
               }
            } catch (Exception e) {
               Timber.tag("AdspaceExchangeManager").e("request: processing node: e = %s", e.getMessage());
            }
         }

         // No kept ad means the outer catch handles it like any other failure.
         if (!added) {
            throw new Exception("No ads returned this time.");
         }

         return received;
      } catch (Exception e) {
         Timber.tag("AdspaceExchangeManager").w("request: e = %s", e.getMessage());
         // Code 303 is only reported when unwrapping; a failed top-level request just returns the
         // empty list.
         if (wrapperAd != null && wrapperAd.isWrapper) {
            reportErrors(wrapperAd.errorUrls, 303);
         }

         return received;
      }
   }

   public final void setActive(boolean active) {
      Timber.tag("AdspaceExchangeManager").i("setActive: %s", active);
      // On activation, prefetching runs off the calling thread and a one-shot alarm is set a day
      // ahead in elapsed realtime.
      if (this.active != active && active) {
         AsyncTask.execute(this::prefetchAll);
         Context context = this.context;
         int requestCode = AdspaceExchangeReceiver.REQUEST_CODE;
         ((AlarmManager)context.getSystemService("alarm"))
            .set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TimeUnit.DAYS.toMillis(1L), PendingIntent.getBroadcast(context, requestCode, new Intent(context, AdspaceExchangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      } else if (this.active != active) {
         Context context = this.context;
         int requestCode = AdspaceExchangeReceiver.REQUEST_CODE;
         ((AlarmManager)context.getSystemService("alarm"))
            .cancel(PendingIntent.getBroadcast(context, requestCode, new Intent(context, AdspaceExchangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
         this.ads.clear();
      }

      this.active = active;
   }

   /**
    * Same result as isCoolingDown.
    */
   public final boolean isRateLimited(String partner) {
      return isCoolingDown(partner);
   }

   /**
    * Same as requestWrapper.
    */
   public final ArrayList<Creative> resolveWrapper(String url, Creative wrapperAd) {
      return requestWrapper(url, wrapperAd);
   }

   /**
    * Same as getAd, with the same NoAdException cases.
    */
   public final Creative requestCreative(String partner, int width, int height, boolean isWidget) throws NoAdException {
      return getAd(partner, width, height, isWidget);
   }
}
