/*
 * Listens to Android location providers, decides whether each new fix beats the last accepted one,
 * and keeps the result in static fields shared by every instance. A fix is judged on its age
 * against the last accepted fix first, then on accuracy and provider. An accepted fix that also
 * moves the schedule location is sent to the CMS as latitude and longitude through a
 * StatusUpdateTask, and an UpdateScheduleEvent is posted on the EventBus. start must run before
 * findLastLocation or onProviderEnabled, because both use the LocationManager that start stores.
 */
package app.layout;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.apk.LogWriter;
import timber.log.Timber;
import de.greenrobot.event.EventBus;
import app.schedule.UpdateScheduleEvent;
import app.settings.TaskDispatcher;
import app.settings.StatusUpdateTask;

import org.json.JSONObject;

public final class LocationTracker implements LocationListener {
    /**
     * Replaced only by an accepted fix that is more than two minutes newer than it or more than
     * 100 metres from it.
     */
    public static Location scheduleLocation;
    /**
     * Last accepted fix, and the baseline every new fix is compared against.
     */
    public static Location lastLocation;
    /**
     * Set true on each accepted fix and never cleared in this class.
     */
    public static boolean locationUpdated = false;

    public final Context context;
    /**
     * These provider flags are set by onProviderEnabled and cleared by onProviderDisabled.
     */
    public boolean passiveEnabled;
    public LocationManager locationManager;
    public boolean networkEnabled;
    public boolean gpsEnabled;

    public LocationTracker(Context context) {
        this.context = context;
    }

    /**
     * Listens on every provider that is enabled now; onProviderEnabled records each one and asks
     * it for updates. Must run on a thread with a Looper, such as the UI thread.
     */
    public final void start() {
        // onProviderEnabled calls requestLocationUpdates on this manager, so it has to be stored
        // before the loop below runs.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // getProviders(true) returns only the providers that are enabled now.
        for (String provider : locationManager.getProviders(true)) {
            onProviderEnabled(provider);
        }
    }

    /**
     * Return the last known location from the best enabled provider.
     * @return the last known location, or null
     */
    public final Location findLastLocation() {
        if (locationManager == null) {
            Timber.tag("XFA:GeoManager").e("getLastKnownLocation: location manager not running.");
            return null;
        }

        // With no provider flagged, return null without asking the manager.
        if (!passiveEnabled && !gpsEnabled && !networkEnabled) {
            Timber.tag("XFA:GeoManager").i("getLastKnownLocation: no providers enabled.");
            return null;
        }

        String provider;
        // Providers are tried in the order gps, then network, then passive.
        if (gpsEnabled)
            provider = LocationManager.GPS_PROVIDER;
        else if (networkEnabled)
            provider = LocationManager.NETWORK_PROVIDER;
        else
            provider = LocationManager.PASSIVE_PROVIDER;

        try {
            // This can still be null when the chosen provider has no cached fix.
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException s) {
            Timber.tag("XFA:GeoManager").e("Security exception with %s provider", provider);
        } catch (Exception e) {
            // We failed to get the last location!
        }

        // A security error or any other failure also ends here with null.
        return null;
    }

    /**
     * Notify the CMS of the current location
     * @param location - Location changed
     */
    public final void reportLocation(Location location) {
        // findLastLocation can return null, so a null location is logged and dropped.
        if (location == null) {
            Timber.tag("XFA:GeoManager").i("notifyLocationToCms: location is null");
            return;
        }

        try {
            // Build a JSON array to send
            JSONObject submitData = new JSONObject();

            // Only latitude and longitude are sent; accuracy, time and provider are not.
            submitData.put("latitude", location.getLatitude());
            submitData.put("longitude", location.getLongitude());

            // Send this array
            TaskDispatcher.submit(new StatusUpdateTask(context, submitData));
        } catch (Exception e) {
            // Log this to the File logger
            TaskDispatcher.report(new LogWriter(context, 2, "XFA:GeoManager", e.getMessage()), true);
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (location != null) {
            Location lastLocation = LocationTracker.lastLocation;

            Timber.tag("XFA:GeoManager").i("isBetterLocation: new: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s", location.getTime(), location.getLatitude(), location.getLongitude(), location.getProvider(), location.getAltitude(), location.getAccuracy(), location.getBearing(), location.getSpeed());

            // Two minutes and fifteen minutes, in milliseconds, compared against fix times from
            // Location.getTime.
            long MAX_TIME_DIFFERENCE = 120 * 1000;
            long MAX_TIME_VARIANCE = 15 * 60 * 1000;
            boolean isBetter = false;
            // With no earlier fix, the first non-null fix is always accepted.
            if (lastLocation == null) {
                // Any location is better than none
                isBetter = true;
            } else {
                Timber.tag("XFA:GeoManager").i("isBetterLocation: current: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s", lastLocation.getTime(), lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getProvider(), lastLocation.getAltitude(), lastLocation.getAccuracy(), lastLocation.getBearing(), lastLocation.getSpeed());

                // Check whether the new location fix is newer or older
                long timeDelta = location.getTime() - lastLocation.getTime();
                // For example, a timeDelta of 150000 ms exceeds 120000, so the fix counts as
                // significantly newer; -150000 counts as significantly older.
                boolean isSignificantlyNewer = timeDelta > MAX_TIME_DIFFERENCE;
                boolean isSignificantlyOlder = timeDelta < -MAX_TIME_DIFFERENCE;
                boolean isNewer = timeDelta > 0;
                Timber.tag("XFA:GeoManager").d("isBetterLocation: timeDelta=%s, isSignificantlyNewer=%s, isSignificantlyOlder=%s, isNewer=%s", timeDelta, isSignificantlyNewer, isSignificantlyOlder, isNewer);

                // If the time difference exceeds the maximum variance, accept the update
                boolean isNewTimeVeryDifferent = Math.abs(timeDelta) > MAX_TIME_VARIANCE;
                // The variance test runs first, so a fix more than 15 minutes older is accepted
                // too: a timeDelta of -1000000 has an absolute value above 900000.
                if (isNewTimeVeryDifferent) {
                    Timber.tag("XFA:GeoManager").i("isBetterLocation: timeDelta exceeds max variance, accept update.");
                    isBetter = true;
                } else if (isSignificantlyNewer) {
                    isBetter = true;
                } else if (isSignificantlyOlder) {
                    // If the new location is more than two minutes older, it must be worse
                    isBetter = false;
                } else {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
                    // Accuracy is a radius in metres, so a positive delta means the new fix is
                    // worse; the cast to int drops the fraction.
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    // For example, new accuracy 30 against old 10 gives a delta of 20, less
                    // accurate but within 200, so a newer fix from the same provider is still
                    // accepted.
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    // Check if the old and new location are from the same provider
                    boolean isFromSameProvider = location.getProvider().equals(lastLocation.getProvider());
                    Timber.tag("XFA:GeoManager").d("isBetterLocation: accuracyDelta=%s, isLessAccurate=%s, isMoreAccurate=%s, isSignificantlyLessAccurate=%s, isFromSameProvider=%s", accuracyDelta, isLessAccurate, isMoreAccurate, isSignificantlyLessAccurate, isFromSameProvider);

                    // Determine location quality using a combination of timeliness and accuracy
                    if (isMoreAccurate) {
                        isBetter = true;
                    } else if (isNewer && !isLessAccurate) {
                        isBetter = true;
                    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                        isBetter = true;
                    }
                }
            }
            // An accepted fix replaces scheduleLocation only when there was none, or when it is
            // more than 120000 ms newer or more than 100 metres away; a fix 60 s later and 50 m
            // away keeps the old one.
            if (isBetter) {
                Timber.tag("XFA:GeoManager").i("onLocationChanged: accepting better location");

                // Should we take this update, or use the one currently in our store?
                if (scheduleLocation == null
                || location.getTime() - scheduleLocation.getTime() > MAX_TIME_DIFFERENCE
                || location.distanceTo(LocationTracker.scheduleLocation) > 100) {
                    // Only this branch reports to the CMS and posts the schedule event, so small
                    // moves never trigger a schedule update.
                    Timber.tag("XFA:GeoManager").i("onLocationChanged: taking location update for schedule");
                    scheduleLocation = location;

                    // Report to the CMS
                    reportLocation(location);

                    // GeoTag switching
                    EventBus.getDefault().post(new UpdateScheduleEvent());
                } else
                    Timber.tag("XFA:GeoManager").i("onLocationChanged: keeping original schedule location");

                // The last location is updated for every accepted fix, even when the schedule
                // location is kept.
                LocationTracker.lastLocation = location;
                LocationTracker.locationUpdated = true;
                return;
            }
        }

        // Reached for a null location or for a fix judged not better.
        Timber.tag("XFA:GeoManager").i("onLocationChanged: discarding worse location");
    }

    @Override
    public final void onProviderDisabled(String provider) {
        Timber.tag("XFA:GeoManager").i("onProviderDisabled: %s", provider);
        // Provider names other than these three leave every flag unchanged.
        if (provider.equals(LocationManager.GPS_PROVIDER))
            gpsEnabled = false;
        else if (provider.equals(LocationManager.NETWORK_PROVIDER))
            networkEnabled = false;
        else if (provider.equals(LocationManager.PASSIVE_PROVIDER))
            passiveEnabled = false;
    }

    @Override
    public final void onProviderEnabled(String provider) {
        Timber.tag("XFA:GeoManager").i("onProviderEnabled: %s", provider);
        if (provider.equals(LocationManager.GPS_PROVIDER))
            gpsEnabled = true;
        else if (provider.equals(LocationManager.NETWORK_PROVIDER))
            networkEnabled = true;
        else if (provider.equals(LocationManager.PASSIVE_PROVIDER))
            passiveEnabled = true;

        try {
            // Asks for updates at most every 2000 ms and 45 metres, delivered to onLocationChanged
            // on this listener.
            locationManager.requestLocationUpdates(provider, 2000, 45, this);
        } catch (SecurityException s) {
            Timber.tag("XFA:GeoManager").e("Security exception with %s provider", provider);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // Status changes are only logged and do not change the provider flags.
        Timber.tag("XFA:GeoManager").i("onStatusChanged: %s, status: %s", provider, status);
    }
}
