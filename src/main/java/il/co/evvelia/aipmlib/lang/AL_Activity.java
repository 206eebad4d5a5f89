/*
 * Base activity that keeps a modal hourglass dialog alive across pause, resume and recreation, and
 * makes screens wait for a fresh, accurate location. The hourglass end time and reason are kept in
 * fields saved to the instance bundle, so onResume can reopen the dialog for the seconds left. A
 * WaitShowStopper posted on the shared main-thread Handler closes the dialog when that time runs
 * out. waitForGps starts fused location updates that write AL_LocationUtils.knownLocation and
 * knownLocationTime, shows the hourglass, and runs a GpsWaiter that polls those statics until they
 * are fresh and accurate or the wait ends; it then closes the hourglass on the activity returned
 * by getCurrent.
 */
package il.co.evvelia.aipmlib.lang;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.R;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Parent of all activities. Brings in the showing of hourglass independant of the current
 * activity, and watching for valid location (GPS).
 *
 */
public class AL_Activity<T extends AL_Activity> extends AppCompatActivity {
    //////////////////////////
    ////// Hourglass
    //////////////////////////
    public static Handler mainHandler = null;
    /**
     * Dialog shown by startShowWaiting; null when no hourglass is on screen. It is dismissed and
     * cleared in onPause and stopShowWaiting.
     */
    private ProgressDialog waitingDialog = null;
    /**
     * Timeout task posted on mainHandler. It is removed on pause and on stop so it can't fire
     * after its dialog is gone.
     */
    private WaitShowStopper waitShowStopper = null;
    /**
     * Wall-clock millis at which the hourglass should end; 0 means none. It is kept across
     * recreation so onResume can show the dialog again for the time left.
     */
    private long showHourglassUntil = 0L;
    private String hourGlassReason = null;
    /**
     * True only between onResume and onPause. startShowWaiting builds a dialog only while this is
     * set, so a call made while paused just records the end time.
     */
    private boolean isInteractive = false;
    // map of all currently loaded activities by their class.
    private final static Map<Class, AL_Activity> currentActivities =
            Collections.synchronizedMap(new HashMap<>());

    ///////////////////////////
    ///////////////////// GPS checking
    ///////////////////////////
    private static final int REQUEST_LOCATION_PERMISSION = 777;
    // constantly tracking the location. mainly setting AL_LocationUtils.knownLocation
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Receives fused location updates and copies the latest fix into the AL_LocationUtils statics;
     * it is created in onCreate.
     */
    private LocationCallback mLocationCallback;
    /**
     * Background poller started by waitForGps; onPostExecute sets it back to null.
     */
    private GpsWaiter gpsWaiter = null;

    //////////////////////////////////
    //////////// lifecycle
    //////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate saved=" + (savedInstanceState != null), false);
        super.onCreate(savedInstanceState);
        // Recreated on every onCreate and shared statically by all instances. Hourglass timeouts
        // and safeStopShowWaiting post through it, so an instance must have run onCreate before
        // those are used.
        mainHandler = new Handler(getMainLooper());

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Only getLastLocation is read, so earlier fixes in a batched result are dropped.
        // knownLocationTime takes the fix's own time, not the time it was delivered, and that is
        // what the age checks in waitForGps and GpsWaiter measure.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        AL_LocationUtils.knownLocation = location;
                        AL_LocationUtils.knownLocationTime = location.getTime();
                        log("location: " + location.getLatitude() + "," + location.getLongitude() +
                                ":" + Math.round(location.getAccuracy()) + " " +
                                AL_Activity.this.getClass().getName(), false);
                    }
                }
            }
        };

        // On recreation the hourglass end time and reason come back here; onRestoreInstanceState
        // reads the same keys again later.
        if (savedInstanceState != null) {
            showHourglassUntil = savedInstanceState.getLong("showHourglassUntil", 0L);
            log("onCreate - until=" + showHourglassUntil, false);
            hourGlassReason = savedInstanceState.getString("hourGlassReason", "");
        }
    }

    @Override
    protected void onStart() {
        log("onStart", false);
        super.onStart();
        // Add current activity to list of activities. Use current activity-type as the key.
        currentActivities.put(getClass(), this);
    }

    @Override
    protected void onStop() {
        log("onStop", false);
        super.onStop();
        // The two-argument remove drops the entry only if it still maps to this instance, so a
        // newer instance of the same class that started first keeps its entry.
        currentActivities.remove(getClass(), this);
    }

    @Override
    protected void onDestroy() {
        log("onDestroy", false);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log("onSaveInstanceState until=" + showHourglassUntil, false);
        super.onSaveInstanceState(outState);
        // The end time is saved as an absolute timestamp, so after recreation the remaining
        // seconds come from the clock and the wait is not restarted.
        outState.putLong("showHourglassUntil", showHourglassUntil);
        outState.putString("hourGlassReason", hourGlassReason);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult", false);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        log("onPause", false);
        isInteractive = false;
        super.onPause();
        // The dialog is dismissed on pause, but showHourglassUntil stays set so onResume can
        // reopen it. Errors from dismiss are only logged.
        if (waitingDialog != null) {
            try {
                waitingDialog.dismiss();
            } catch (Throwable e) {
                AL.logInfo("stopShowWaiting Ignored: " + e.getMessage());
            }
            waitingDialog = null;
        }
        // The timeout is removed as well; onResume posts a new one for the remaining time.
        removeWaitShowStopper();
    }

    @Override
    protected void onResume() {
        log("onResume", false);
        super.onResume();
        isInteractive = true;
        // Example: an end time 12,500 ms ahead gives 12 seconds by integer division. Less than one
        // second left, or a past or zero end time, shows no dialog.
        int seconds = (int) ((showHourglassUntil - System.currentTimeMillis()) / 1000L);
        if (seconds >= 1) {
            startShowWaiting(seconds, hourGlassReason);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        log("onRestoreInstanceState", false);
        super.onRestoreInstanceState(savedInstanceState);
        showHourglassUntil = savedInstanceState.getLong("showHourglassUntil", 0L);
        hourGlassReason = savedInstanceState.getString("hourGlassReason", "");
    }

    @Override
    protected void onRestart() {
        log("onRestart", false);
        super.onRestart();
    }


    //////////////////////////////////
    ////////// Location tracking
    //////////////////////////////////
    private void startTrackingLocation() {

        // Permission is requested only when neither fine nor coarse location is granted; either
        // one is enough to start updates.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
            // Returns without tracking; onRequestPermissionsResult calls this method again once
            // the user grants.
            return;
        }

        mFusedLocationClient.requestLocationUpdates(getLocationRequest(),
                mLocationCallback,
                null /* Looper */);

    }

    private void stopTrackingLocation() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    private LocationRequest getLocationRequest() {
        // High accuracy, about one update per second, never more often than every 500 ms, with
        // batching held to at most one second.
        return LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
                .setFastestInterval(500)
                .setMaxWaitTime(1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult", false);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only grantResults[0] is checked; that entry belongs to fine location, the
                    // first permission requested.
                    startTrackingLocation();
                } else {

                    // permission denied. Notify the user.
                    AL.beep();
                    // On denial or cancel no location arrives, so a running GpsWaiter just polls
                    // until its time is up.
                    Toast.makeText(this, getString(R.string.no_gps_permission), Toast.LENGTH_LONG).show();
                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    ///////////////////////////
    ///////////////////// Hourglass stuff
    ///////////////////////////

    protected void startShowWaiting(int seconds, String reason) {
        long now = System.currentTimeMillis();
        // Example: seconds=30 with now=1,000,000 gives an end time of 1,030,000, which
        // onSaveInstanceState keeps and onResume turns back into remaining seconds.
        showHourglassUntil = now + seconds * 1000;
        log("startShowWaiting  reason=" + reason + " until=" + showHourglassUntil, false);
        try {
            hourGlassReason = reason;
            // While paused, only the end time and reason are recorded, and onResume shows the
            // dialog then.
            if (isInteractive()) {
                // If a dialog is already showing, the end time moves but no new timeout is posted,
                // so the existing WaitShowStopper still fires at its earlier time.
                if (waitingDialog == null || !waitingDialog.isShowing()) {
                    waitShowStopper = new WaitShowStopper();
                    mainHandler.postDelayed(waitShowStopper, seconds*1000);
                    waitingDialog = new ProgressDialog(this);
                    waitingDialog.setIndeterminate(true);
                    waitingDialog.setMessage(MessageFormat.format(this.getResources().getString(R.string.hourglass_message), reason));
                    // Not cancelable, so the back button can't close it; only stopShowWaiting,
                    // onPause or the timeout do.
                    waitingDialog.setCancelable(false);
                    waitingDialog.show();
                }
            }
        } catch (Throwable e) {
            // Any failure in building or showing the dialog is logged, not thrown, and the end
            // time and reason stay set.
            AL.logWarning(e);
        }
    }

    protected void stopShowWaiting() {
        log("stopShowWaiting reason=" + hourGlassReason + " isDialog=" + (waitingDialog!=null), false);
        if (waitingDialog != null) {
            try {
                waitingDialog.dismiss();
            } catch (Throwable e) {
                AL.logInfo("ExitSiteActivity stopShowWaiting Ignored: " + e.getMessage());
            }
            waitingDialog = null;
        }
        removeWaitShowStopper();
        waitShowStopper = null;
        // Clearing the end time keeps onResume from reopening the hourglass.
        showHourglassUntil = 0L;
        hourGlassReason = "";
    }

    private void removeWaitShowStopper(){
        // mainHandler stays null until some instance has run onCreate.
        if (waitShowStopper!=null && mainHandler!=null){
            mainHandler.removeCallbacks(waitShowStopper);
        }
    }

    public void safeStopShowWaiting(){
        // Posts to the main thread so this can be called from background threads; the dialog and
        // the timeout are then handled only on the main looper.
        mainHandler.post(()->stopShowWaiting());
    }

    protected boolean isInteractive(){
        return isInteractive;
    }

    /**
     * Messages appear only in debug builds unless withStack is true. withStack adds no stack trace
     * here; it only forces the message out.
     */
    void log(String msg, boolean withStack) {
        if (withStack|| AL.isDebug()) {
            msg = "AL_Activity: " + getClass().getSimpleName() + " " + hashCode() + " " + msg;
            AL.logInfo(msg);
        }
    }

    /**
     * Timeout action for the hourglass. It logs an error, beeps and shows a toast only when a
     * dialog was actually up, but it clears the hourglass state every time. The failure text is
     * formatted before stopShowWaiting empties the reason.
     */
    private class WaitShowStopper implements Runnable {
        public void run() {
            boolean activeDialog = waitingDialog != null;
            if (activeDialog) {
                log("waiting too long for " + hourGlassReason, false);
                AL.logError(AL_Activity.this.getClass().getSimpleName() + " waiting too long for " + hourGlassReason);
            }
            String s = MessageFormat.format(getString(R.string.hourglass_failure), hourGlassReason);
            stopShowWaiting();
            if (activeDialog) {
                AL.beep();
                Toast.makeText(AL_Activity.this, s, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * current instance of single or multiple activity
     * @return current activity
     */
    public T getCurrent() {
        // if given class is not found - use current activity. May happen mostly in activities that
        // can be displayed multiple times
        AL_Activity activity = currentActivities.get(getClass());
        // After onStop removes the entry, or while another instance of the class is registered,
        // the lookup does not return this; a null result falls back to this instance.
        if (activity == null) {
            activity = this;
        }
        log("getCurrent returning " + activity.hashCode(), false);
        return (T) activity;
    }

    ///////////////////////////
    ///////////////////// GPS checking
    ///////////////////////////

    /**
     * stop waiting for GPS if waiting, and stop tracking the location
     */
    protected void stopWaitForGps() {
        // The hourglass is closed only when a wait is running, while location updates are stopped
        // in every case.
        if (gpsWaiter != null) {
            log("stop GPS-waiter", false);
            // cancel(true) interrupts the polling thread, and the loop exits on isCancelled. A
            // cancelled AsyncTask does not run onPostExecute, so the hourglass is closed here
            // instead.
            gpsWaiter.cancel(true);
            stopShowWaiting();
        }
        stopTrackingLocation();
    }

    /**
     * check if gps is operational & is within parameters. If not - display waiting screen in order to force
     * user to wait for gps-location correction
     *
     * @param uptoSeconds          max amount of seconds to wait for a valid location.
     * @param withinMaxAgeSeconds  for valid location, its age can be no older than this setting.
     */
    protected void waitForGps(int uptoSeconds, int withinMaxAgeSeconds) {
        // knownLocationTime is 0 before any fix, which makes the age very large and forces a wait.
        long age = System.currentTimeMillis() - AL_LocationUtils.knownLocationTime;
        // Example: withinMaxAgeSeconds=10 with a fix 4,000 ms old passes, and one 12,000 ms old
        // starts a wait. This check ignores accuracy, while GpsWaiter also requires it.
        if (age <= withinMaxAgeSeconds * 1000L) {
            log("Gps OK", false);
        } else {
            // Only one poller runs at a time; an earlier one is cancelled before it is replaced.
            if (gpsWaiter != null) gpsWaiter.cancel(true);
            gpsWaiter = new GpsWaiter(withinMaxAgeSeconds, uptoSeconds);
            // Tracking starts before the hourglass so fixes can arrive while it shows; without
            // permission this only asks for it.
            startTrackingLocation();
            // show gps-hourglass. while this is on - user can't interact with screen
            startShowWaiting(uptoSeconds, getString(R.string.waiting_for_gps));
            log("starting GPS-checker", false);
            AL.executeAsyncTask(gpsWaiter);
        }
    }

    /**
     * Background poller that checks the shared location statics every 100 ms. It never reads the
     * location itself and relies on mLocationCallback to update them.
     */
    private class GpsWaiter extends AsyncTask {
        boolean okNow = false;
        int maxLocationAgeSeconds;
        int maxWaitSeconds;

        public GpsWaiter(int maxLocationAgeSeconds, int maxWaitSeconds) {
            this.maxLocationAgeSeconds = maxLocationAgeSeconds;
            this.maxWaitSeconds = maxWaitSeconds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Polling stops one second before the hourglass timeout, so onPostExecute closes the
            // dialog before WaitShowStopper fires and shows its failure toast. Example:
            // maxWaitSeconds=20 polls for up to 19,000 ms, while 1 second or less doesn't poll at
            // all.
            long operationEnd = System.currentTimeMillis() + (maxWaitSeconds * 1000L) - 1000;
            while (!isCancelled() && System.currentTimeMillis() < operationEnd) {
                log("GPS-check", false);
                long age = System.currentTimeMillis() - AL_LocationUtils.knownLocationTime;
                // Success needs all three: an age strictly under the limit, a location present,
                // and accuracy under 50 m.
                if (age < maxLocationAgeSeconds * 1000L && AL_LocationUtils.knownLocation != null &&
                        (AL_LocationUtils.knownLocation.getAccuracy() < 50d )) { // better accuracy than 50m.
                    okNow = true;
                    break;
                }
                try {
                    // The interrupt from cancel(true) lands here, and the loop then exits through
                    // isCancelled.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore...
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Closes the hourglass on the instance now registered for this class. After recreation
            // this may not be the instance that started the wait.
            getCurrent().stopShowWaiting();
            // This is the field of the outer instance that created the task.
            gpsWaiter = null;
            if (okNow) {
                log("GPS-checked, ok=true", false);
            } else {
                String s;
                if (AL_LocationUtils.knownLocation !=null){
                    long age = System.currentTimeMillis() - AL_LocationUtils.knownLocationTime;
                    s = "Location age = " + age + " , accuracy=" + AL_LocationUtils.knownLocation.getAccuracy();
                } else {
                    s = "No known location";
                }

                // withStack=true, so a failed check is logged even outside debug builds.
                log("GPS-check failed - " +s, true);
            }
        }
    }
}
