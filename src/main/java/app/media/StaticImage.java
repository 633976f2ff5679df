/*
 * Shows one image inside a region. markReady builds a cache key. markFinished, or start when
 * nothing is in flight, looks the bitmap up in the shared ImageCache; on a miss, prepareTask
 * decodes a downsampled copy on a background thread and caches it. setImageTask then runs on the
 * UI thread to build the view, compute its placement and add it off screen, and startImage moves
 * it into place after both start and setImageTask have run, in either order. Flags shared across
 * these threads track progress, and pendingRefs on the cached drawable counts holders so
 * destroyView can release it.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.google.common.base.Strings;

import app.apk.LogWriter;
import app.drawable.RecyclingBitmapDrawable;
import app.layout.Bounds;
import app.layout.FileManager;
import app.layout.ImageCache;
import app.settings.TaskDispatcher;
import logging.Blacklist;
import app.diagnostics.ErrorStatus;
import timber.log.Timber;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.workaround.SelfRecyclingImageView;

/** Encapsulates a MediaWidget that shows a static image */
public final class StaticImage extends MediaWidget {

	/**
	 * Holds the view built by setImageTask. It is null until then and again after destroyView,
	 * which is what isFinished reports.
	 */
	public WeakReference<SelfRecyclingImageView> viewRef;
	/**
	 * Set by setImageTask before prepareDone becomes true, so startImage, which reads it, relies
	 * on setImageTask having run first.
	 */
	public Bounds placement;
	/**
	 * When true, startImage skips any transIn transition and places the view directly.
	 */
	public boolean background;

	public Thread prepareThread = null;
	/**
	 * True from the moment a prepare thread is started until prepareImage returns, so start does
	 * not launch a second thread.
	 */
	public boolean preparing = false;
	/**
	 * Lets setImageTask call startImage itself when start ran before the view existed.
	 */
	public boolean startCalled = false;
	public boolean prepareDone = false;
	/**
	 * Keeps start from running startImage twice; it is cleared by stop and markFinished.
	 */
	public boolean imageStarted = false;
	public String cacheKey = null;
	/**
	 * Shared drawable from ImageCache. Each holder increments its pendingRefs, and destroyView
	 * decrements it before asking it to recycle.
	 */
	public RecyclingBitmapDrawable cachedBitmap = null;
	
	public StaticImage() {
		super();
	}

	@Override
	public final void markReady() {
		ready = true;
		// The key is unique per uri, schedule and region. For example, uri a.png, scheduleId 12
		// and regionId 3 give a.png_12_3, so the same file in another region gets its own cache
		// entry.
		cacheKey = options.get("uri") + "_" + region.layout.layoutInfo.scheduleId + "_" + region.regionId;
		setReady(true);
	}

	@Override
	public final boolean isPlayable() {
		// Playable only while the file manager reports the file at the uri as valid.
		return FileManager.getInstance(player).isFileValid(player, options.get("uri"));
	}

	@Override
	public final View getView() {
		if (viewRef == null) {
			return null;
		}
		return viewRef.get();
	}
	
	@Override
	public final void start(final int position) {
				
		startCalled = true;
		this.background = mediaId.equals("background");
		
		// A null bitmap means preparation has not finished. A thread is started here only if none
		// is running, and setImageTask will call startImage later because startCalled is now true.
		if (cachedBitmap == null) {
			
			// We were not quite finished with caching before start was called
			Timber.tag("XFA:Image").d("start: %s. Not quite finished caching: %s", getDescription(), cacheKey);
			
			if (preparing == false) {
				
				Timber.tag("XFA:Image").d("start: %s. Not preparing by the time we have reached start: %s", getDescription(), cacheKey);
				
				preparing = true;
				prepareThread = new Thread(prepareTask, "PrepareImage" + mediaId);
				prepareThread.setName("PrepareImage");			
				prepareThread.start();
			}			
		} else {
					
			Timber.tag("XFA:Image").d("start: %s. Normal run - image set before start: %s", getDescription(), cacheKey);
			
			// With the bitmap ready, startImage runs directly once the view exists; otherwise
			// setImageTask is posted to the UI thread to build the view.
			if (prepareDone == true) {
				
				Timber.tag("XFA:Image").d("start: %s. Prepare has finished.", getDescription());
				
				if (imageStarted == false) {
					startImage();
				}				
			}
			else {
				player.runOnUiThread(setImageTask);
			}
		}
		// The base start is always given 0, whatever position was passed.
		super.start(0);
	}

	/** Stops the MediaWidget and destroys its view */
	@Override 
	public final void stop() {
		
		Timber.tag("XFA:Image").d("stop: %s", getDescription());
		
		// Flags are reset so the next markFinished begins preparation from scratch.
		prepareDone = false;
		startCalled = false;
		imageStarted = false;
		
		destroyView();
		
		super.stop();
	}

	public final void destroyView() {
		
		Timber.tag("XFA:Image").d("destroyView: %s", getDescription()); 

		// viewRef is nulled in finally, so a failure while removing the view still leaves no stale
		// reference.
		if (viewRef != null) {
			
			try	{
				
				SelfRecyclingImageView v = viewRef.get();
				
				if (v != null) {
					v.setVisibility(View.GONE);
					removeViewFromScene();
					v.setImageDrawable(null);
				}
				viewRef.clear();	
				
			} catch (Exception e) {
				Timber.tag("XFA:Image").e("destroyView: %s, error: %s", getDescription(), e.getMessage());
			} finally {
				viewRef = null;
			}
		}
		
		if (cachedBitmap != null) {
			try	{
				// The decrement happens under the drawable's lock, matching the increments in
				// prepareImage and markFinished, before recycleIfUnused checks whether any holder
				// remains.
				synchronized (cachedBitmap) {
					cachedBitmap.pendingRefs--;
				}
				cachedBitmap.recycleIfUnused();
			} catch (Exception e) {				
				Timber.tag("XFA:Image").e("destroyView: %s, error: %s", getDescription(), e.getMessage());
			} finally {
				cachedBitmap = null;
			}
		}
	}
	

	/** Start the image with the configured transition, or immediately if no transition is present*/
	public final void startImage() {
		
		// Set before the checks below, so an early return still keeps start from calling this
		// again.
		imageStarted = true;
		
		Timber.tag("XFA:Image").d("startImage: %s, dimensions: %s", getDescription(), placement.describe());
		
		if (isReady() == false) {
			return;
		}
		
		// It is possible that a stop has happened between a prepare start and the scheduled job running
		if (isFinished() == false) {
			Timber.tag("XFA:Image").w("startImage: %s, view has gone, this image will be missing.", getDescription());
			return;
		}
						
		boolean transitionStarted = false;
		// Any transition failure falls through to placing the view directly.
		if (options.has("transIn") && !background) {
			try	{
				options.createTransition(region.layout.bounds, getView(), placement).start();
				transitionStarted = true;
			} catch (Exception e) {
				// if a transition is configured and the transition fails, then just carry on.
			}
		}
		
		if (transitionStarted == false) {
			// AbsoluteLayout params take width, height, x and y in that order.
			getView().setLayoutParams(new AbsoluteLayout.LayoutParams(placement.width, placement.height, placement.x, placement.y));
		}
	}
		
	/** Takes the image to display and does the resizing tricks on it. */
	private boolean prepareImage() {
		
		boolean ok = true;		
		InputStream is = null;
		
		String errorDetail = "Unsupported Image. Unknown Error.";
		int errorCode = 3000;		
		
		try	{
			
			// A null key means markReady has not run, and this ends in the general error branch
			// with code 3000.
			if (cacheKey == null) {
				throw new Exception("Cache Identifier is Null");
			}

			if ((this.cachedBitmap = ImageCache.instance.cache.get(cacheKey)) == null) {
				
				BitmapFactory.Options o = new BitmapFactory.Options();
				String uri = options.get("uri");
				
				is = FileManager.getInstance(player).openFile(player, uri);
				// The first pass reads only the dimensions. The stream is then closed and reopened
				// for the real decode.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, o);			
				is.close();
				
				int width_tmp = o.outWidth;
				int height_tmp = o.outHeight;
				int scale = 1;				
				int longestSide = Math.max(width, height);
				
				if (height_tmp > longestSide || width_tmp > longestSide) {
					// Picks the power-of-two sample size nearest the downscale ratio. For example,
					// a 4000-pixel side against a longestSide of 1920 gives log(0.48)/log(0.5) ≈
					// 1.06, which rounds to 1, so scale is 2. Images no larger than longestSide
					// keep scale 1.
					scale = (int) Math.pow(2, (int) Math.round(Math.log(longestSide / (double) Math.max(height_tmp, width_tmp)) / Math.log(0.5)));					
				}

				// Decode with inSampleSize
				o.inJustDecodeBounds = false;
				o.inSampleSize = scale;
				is = FileManager.getInstance(player).openFile(player, uri);

				// decode using new scale
				try {
					this.cachedBitmap = new RecyclingBitmapDrawable (player.getResources(), BitmapFactory.decodeStream(is, null, o));
				} catch (NullPointerException npe) {
					// A NullPointerException from this decode is reported with code 3001.
					errorCode = 3001;
					throw new Exception("Unsupported Image. Unable to decode.");
				}
					
				// Set the dimension attributes that can only be accessed here.
				this.cachedBitmap.setDimensions(o.outWidth, o.outHeight);

				// Add to cache.
				ImageCache.addToCache(this.cacheKey, this.cachedBitmap);
			}
			
			// Counts this widget as a holder, whether the bitmap came from the cache or was just
			// decoded.
			synchronized(cachedBitmap) {
				cachedBitmap.pendingRefs++;
			}
			
		} catch (IOException ioException) {
						
			// Each branch sets the error code: 3000 for I/O, 3002 for out of memory, while the
			// general branch keeps 3000 or the 3001 set by the decode.
			ok = false;
			errorCode = 3000;	
			
			String tmp = "Prepare Image - I/O Exception, please check your selected storage.";
			
			Timber.tag("XFA:Image").e("prepareImage: %s. %s", getDescription(), tmp);
								
			if (Strings.isNullOrEmpty(tmp) == false) {
				errorDetail = tmp;
			}
						
		} catch (OutOfMemoryError oom) {
			
			ok = false;
			errorCode = 3002;
			
			String tmp = "Prepare Image - Out of Memory Error";
						
			Timber.tag("XFA:Image").e("prepareImage: %s. %s", getDescription(), tmp);
			
			if (Strings.isNullOrEmpty(tmp) == false) {
				errorDetail = tmp;				
			}			
			
		} catch (Exception e) {
						
			ok = false;
			
			String detail;
			
			if (Strings.isNullOrEmpty(e.getMessage())) {
				detail = "Prepare Image - Problem decoding image, likely an issue with the image DPI.";				
			} else {
				detail = "Prepare Image - General Error, message = " + e.getMessage();				
			}
			
			Timber.tag("XFA:Image").e("prepareImage: %s. %s", getDescription(), detail);
			
			if (Strings.isNullOrEmpty(detail) == false) {
				errorDetail = detail;				
			}			
		}
		finally	{
			
			// Closes the second stream, or the first one if an exception came before it was
			// closed.
			if (is != null) {
				try	{
					is.close();
				} catch (IOException e) {
					// Failures closing the stream are ignored.
				}
			}
		}
			
		if (ok == false) {

			// On failure, the uri is blacklisted for 300 seconds with the error code and detail,
			// error urls are sent, and any view and bitmap reference are released.
			LocalDateTime endDate = (new LocalDateTime()).plusSeconds(300);
			
			// numericMediaId is taken from mediaId and stays 0 when mediaId is not numeric.
			int numericMediaId = 0;
			try {
				numericMediaId = Integer.parseInt(this.mediaId);
			} catch (NumberFormatException nfe) {
				// Not numeric, keep 0
			}
			
			ErrorStatus es = new ErrorStatus(errorCode, errorDetail, endDate, numericMediaId);
			es.key = options.get("uri");
			Blacklist.add(es);
			sendErrorUrls();
			
			destroyView();
		}
		
		return ok;
	}
	

	/**
	 * Runs on a prepare thread. On success it posts setImageTask to the UI thread, but only while
	 * the widget is still ready.
	 */
	public final PrepareRunnable prepareTask = new PrepareRunnable();
	
	private final class PrepareRunnable implements Runnable {
		
		@Override
		public void run() {

			try {
				
				if (isReady() == false) {
					return;
				}

				boolean prepared = prepareImage();
					
				// Cleared even when preparation fails, so a later start or markFinished can try
				// again.
				preparing = false;
				
				if (isReady() == true && prepared) {						
					player.runOnUiThread(setImageTask);						
				}

			} catch (NullPointerException npe) {
				
				Log.e("Runnable", "Unable to prepareImage");				
			}
		}
	}
	
	/**
	 * Runs on the UI thread and can be posted twice, once by markFinished and once by start.
	 */
	public final SetImageRunnable setImageTask = new SetImageRunnable();
	
	private final class SetImageRunnable implements Runnable {
		
		@Override
		public void run() {

			try {
				
				Timber.tag("XFA:Image").d("setImage: %s", getDescription());

				if (isReady() == false) {
					return;
				}

				// Stops the second posting from building a second view.
				if (prepareDone == true) {
					Timber.tag("XFA:Image").i("setImage: %s, prepare already finished.", getDescription());
					return;
				}

				if (cachedBitmap == null) {
					throw new IllegalArgumentException("Bitmap was not ready when we came to set it");
				}

				// A missing or recycled bitmap is treated as not ready and reported, and the view
				// is not built.
				synchronized (cachedBitmap) {
					
					final Bitmap b = cachedBitmap.getBitmap();
					
					if (b == null || b.isRecycled()) {
						throw new IllegalArgumentException("Bitmap was not ready when we came to set it");
					}
				}

				// Add some options, set the image
				SelfRecyclingImageView imageView = new SelfRecyclingImageView(player.getApplicationContext());
				viewRef = new WeakReference<>(imageView);

				// Calculate where it should go
				int width;
				int height;
				synchronized (cachedBitmap) {
					width = cachedBitmap.width;
				}
				synchronized (cachedBitmap) {
					height = cachedBitmap.height;
				}
				placement = computePlacement(StaticImage.this, width, height);
				// Matched case-insensitively here, while computePlacement compares scaleType
				// exactly, so only a lowercase center triggers aspect fitting there.
				String sc = options.getOrDefault("scaleType", "center");
				ImageView.ScaleType scaleType;
				if (sc.equalsIgnoreCase("stretch")) {
					scaleType = ImageView.ScaleType.FIT_XY;
				} else if (sc.equalsIgnoreCase("fit")) {
					scaleType = ImageView.ScaleType.CENTER_CROP;
				} else {
					scaleType = ImageView.ScaleType.FIT_CENTER;
				}

				imageView.setImageDrawable(cachedBitmap);
				imageView.setScaleType(scaleType);

				// The view is added off screen, and startImage later moves it to placement.
				positionOffScreen(placement);
				addViewToScene();
				// Set only after the view is in the scene, so start's direct startImage path never
				// runs without a view.
				prepareDone = true;

				Timber.tag("XFA:Image").d("setImage: %s, should we call startImage? startCalled: %s.", getDescription(), startCalled);

				if (startCalled == true) {
					startImage();
				}

			} catch (IllegalArgumentException e) {

				// Reported at level 1 through TaskDispatcher, and the view stays unbuilt.
				LogWriter err = new LogWriter(player.getApplicationContext(), 1, "setImage", "Exception setting image: " + e.getMessage());
				TaskDispatcher.report(err, true);

			} catch (NullPointerException npe) {				
				Log.e("Runnable", "Unable to setImage");				
			}
		}
	}

	@Override
	public final boolean isFinished() {
		// True only while a view exists, between setImageTask and destroyView.
		return viewRef != null;
	}
	
	@Override
	public final void destroy() {
		Timber.tag("XFA:Image").d("preDestroy: %s", getDescription());
		
		destroyView();
		
		super.destroy();
		
	}
	
	@Override
	public final void markFinished() {
		
		Timber.tag("XFA:Image").d("preLoad: %s", getDescription());
		
		// While the widget is still stopping, the preload is only recorded in preloadRequested and
		// nothing else changes.
		if (suspended) {
			Timber.tag("XFA:Image").d("preLoad: %s, still stopping", getDescription());
			preloadRequested = true;
			return;
		}
		
		prepareDone = false;
		startCalled = false;
		imageStarted = false;
		
		// A cache hit counts this widget as a holder and posts setImageTask. A miss starts the
		// prepare thread, which does the counting instead.
		cachedBitmap = ImageCache.instance.cache.get(cacheKey);
		
		if (cachedBitmap == null) {
			
			Timber.tag("XFA:Image").i("Not in Cache: %s, %s", cacheKey, getDescription());
			
			preparing = true;
			prepareThread = new Thread(prepareTask, "PrepareImage" + mediaId);
			prepareThread.setName("PrepareImage" + mediaId);			
			prepareThread.start();			
		} else {
						
			Timber.tag("XFA:Image").d("Serve from Cache: %s, %s", cacheKey, getDescription());
			
			synchronized(cachedBitmap) {
				cachedBitmap.pendingRefs++;
			}
						
			if (player != null) {
				player.runOnUiThread(setImageTask);
			}
		}
		
		// Set on both paths, before preparation has completed.
		finished = true;
	}
	
	/**
	 * Compute the placement of the image from its align, valign and scaleType options
	 */
	public static Bounds computePlacement(StaticImage mediaWidget, int w, int h)
	{
		int calculatedWidth = mediaWidget.width;
		int calculatedHeight = mediaWidget.height;
		int calculatedTop = mediaWidget.top;
		int calculatedLeft = mediaWidget.left;

		// Only the center scale type is fitted; any other value keeps the widget's full bounds.
		String sc = mediaWidget.options.getOrDefault("scaleType", "center");
		if (sc.equals("center")) {
			float widthHeightRatio = (float) w / (float) h;
			float screenWidthHeightRatio = (float) mediaWidget.width / (float) mediaWidget.height;
			// A wider image fills the width and is positioned by valign; a taller one fills the
			// height and is positioned by align. For example, a 1000x1000 image in a 1920x1080
			// widget at left 0 has ratio 1.0 < 1.78, so it becomes 1080x1080 with a centred left
			// of (1920-1080)/2 = 420.
			if (widthHeightRatio > screenWidthHeightRatio) {
				calculatedWidth = mediaWidget.width;
				calculatedHeight = (int) (((float) calculatedWidth) / widthHeightRatio);// Maintain aspect ratio

				// valign
				String valign = mediaWidget.options.getOrDefault("valign", "middle"); // Default is Middle
				// Any valign other than middle or bottom keeps the widget's top edge.
				if (valign.equals("middle")) {

					calculatedTop = mediaWidget.top + (mediaWidget.height - calculatedHeight) / 2;
				} else if (valign.equals("bottom")) {
					calculatedTop = mediaWidget.top + mediaWidget.height - calculatedHeight;
				}
			} else {
				calculatedHeight = mediaWidget.height;
				calculatedWidth = (int) (((float) calculatedHeight) * widthHeightRatio);// Maintain aspect ratio

				// Align
				String align = mediaWidget.options.getOrDefault("align", "center"); // Default is Center
				// Any align other than center or right keeps the widget's left edge.
				if (align.equals("center")) {
					calculatedLeft = mediaWidget.left + (mediaWidget.width - calculatedWidth) / 2;
				} else if (align.equals("right")) {
					calculatedLeft = mediaWidget.left + mediaWidget.width - calculatedWidth;
				}
			}
		}
		
		// Bounds is built in the order top, left, width, height.
		Bounds placement = new Bounds(
				calculatedTop,
				calculatedLeft,
				calculatedWidth,
				calculatedHeight);
		
		return placement;
	}
}
