/*
 * Runs a foreground service whose background thread reports the device location at a configurable
 * interval, with one persistent notification showing status. The static startLocSender and
 * stopLocSender store the on/off choice, turn the boot receiver on or off and start or stop the
 * service; onCreate builds the notification and starts the RealSender thread. The thread connects
 * a GoogleApiClient for fused location updates, which store the latest fix in Utils, and each pass
 * launches async tasks for the location report, offline-data requests and upgrade checks. Status
 * text comes back when the thread starts this service again with an action that onStartCommand
 * turns into a notification update. The static isActive flag, set in onCreate and cleared in
 * onDestroy, gates both the thread's wait loop and those notification updates.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.lang.AL_LocationUtils;

public class LocReportService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "Amnir";
    private static final String UPDATE_NOTI_OK = "UPDATE_NOTI_OK";
    private static final String UPDATE_NOTI_ERR = "UPDATE_NOTI_ERROR";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final long lastReportTime = 0;
    /**
     * Read by RealSender's thread and written on the service's main thread, so it is only accessed
     * through the synchronized static accessors.
     */
    private static boolean isActive;
    /**
     * These epoch-millisecond timestamps start at 0, so the first pass through the wait loop after
     * the process starts sends an offline-data request and an upgrade check. Being static, they
     * survive a service restart within the same process.
     */
    private static long lastOfflineDataRequestTime;
    private static long lastUpgradeCheckTime;

    private static synchronized void setIsActive(boolean active)
    {
        isActive = active;
    }

    public static synchronized boolean isActive()
    {
        return isActive;
    }
    /**
     * The same id is used for notify, startForeground and cancel, so every status update replaces
     * the one notification.
     */
    private static final int mId = 7;
    /**
     * Created in onCreate, changed by onStartCommand for each status update and set to null in
     * onDestroy.
     */
    NotificationCompat.Builder mBuilder = null;
    NotificationManager mNotificationManager = null;
    private RealSender realSender = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        // Title and text start empty; onStartCommand fills in the text later from status messages.
        mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.noti_loc_sender)
                .setContentTitle("")
                .setContentText("")
                .setOngoing(true);

        Toast.makeText(this, getResources().getString(R.string.loc_sender_started), Toast.LENGTH_SHORT).show();
        String contentTitle = getResources().getString(R.string.loc_sender_content_title);
        String content = getResources().getString(R.string.loc_sender_start_title);

        // The channel has to exist before the notification built for NOTIFICATION_CHANNEL_ID is
        // posted below.
        createNotificationChannel();
        realSender = new RealSender(this);
        realSender.start();

        // Marks the service running, which lets RealSender's wait loop continue and lets note()
        // post notification updates.
        setIsActive(true);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(mId, mBuilder.build());

        // Calling startForeground promptly satisfies the startForegroundService contract; it
        // reuses mId, so no second notification appears.
        startForeground(mId, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call, including the status updates sent by note(), has to
        // be answered with startForeground, so it is repeated on each command.
        startForeground(mId, mBuilder.build());
        // A null intent comes when the system recreates the sticky service after its process was
        // killed; only the foreground state is restored then.
        if(intent != null){
            // OK updates show the normal icon and error updates the animated error icon, both with
            // the new text; any other action leaves the notification unchanged.
            if(UPDATE_NOTI_OK.equals(intent.getAction())){
                String newMessage = intent.getStringExtra(EXTRA_MESSAGE);
                mBuilder.setContentText(newMessage)
                        .setSmallIcon(R.drawable.noti_loc_sender);
                mNotificationManager.notify(mId, mBuilder.build());
            }
            else if(UPDATE_NOTI_ERR.equals(intent.getAction())){
                String newMessage = intent.getStringExtra(EXTRA_MESSAGE);
                mBuilder.setContentText(newMessage)
                        .setSmallIcon(R.drawable.noti_error_animated);
                mNotificationManager.notify(mId, mBuilder.build());
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the active flag and interrupting the thread's sleep let its inner wait loop
        // exit at once. setNeedExit then ends the outer loop.
        stopForeground(true);
        setIsActive(false);
        Toast.makeText(this, getResources().getString(R.string.loc_sender_ended), Toast.LENGTH_SHORT).show();
        if (realSender != null) {
            realSender.setNeedExit();
            realSender.interrupt();
            realSender = null;
        }
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mId);
        mBuilder = null;
        super.onDestroy();
    }

    /**
     * Always tries to start the service and only logs a failure to do so. Returns false when Utils
     * reports a network problem, after marking OfflineDataPusher offline and showing the problem
     * text; otherwise it clears the error text and returns true.
     */
    public static boolean startLocSender(Context context){
        AL.logInfo("LocReportService startLocSender");
        Utils.setLocSenderActive(context, true);
        // Enables Launch on boot:
        {
            ComponentName receiver = new ComponentName(context, BootResponder.class);
            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }

        boolean result = true;
        String networkProb = Utils.checkNetworkAvailability(context);

        Intent locReportIntent = new Intent(context, LocReportService.class);

        try {
            // startForegroundService can throw when the app may not start a foreground service
            // from its current state; catching it lets the network check below still update the
            // UI.
            context.startForegroundService(locReportIntent);
        }catch (Throwable e){
            AL.logWarning(e);
        }
        if (networkProb != null) {
            OfflineDataPusher.setOffline(context);
            MainActivity.safeSetText(R.id.error_message, networkProb);
            result = false;
        } else{
            MainActivity.safeSetText(R.id.error_message, "");
        }

        return result;
    }

    /**
     * Reverses startLocSender: clears the stored flag, turns off the boot receiver, stops the
     * service (whose onDestroy ends the thread) and clears the error text.
     */
    public static void stopLocSender(Context context){
        AL.logInfo("LocReportService stopLocSender");

        Utils.setLocSenderActive(context, false);

        // Prevent launch on boot:
        {
            ComponentName receiver = new ComponentName(context, BootResponder.class);
            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

        Intent locReportIntent = new Intent(context, LocReportService.class);
        context.getApplicationContext().stopService(locReportIntent);
        MainActivity.safeSetText(R.id.error_message, "");

    }

    /**
     * Worker thread that owns the GoogleApiClient and is also its connection and location
     * listener, so the send loop and the callbacks share its fields.
     */
    class RealSender extends Thread implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener {
        LocReportService parent;
        /**
         * onDestroy sets this from another thread, so it is read and written through the
         * synchronized needExit() and setNeedExit().
         */
        public boolean needExit = false;
        private long lastMessageTime = 0;
        private boolean lastWasOk = true;
        long lastSendTime = 0;
        GoogleApiClient mGoogleApiClient = null;
        /**
         * Holds a label for the last connection event or failure.
         */
        public String position = "Start";

        public RealSender(LocReportService parent) {
            super("location_sender");
            this.parent = parent;
        }
        public void run() {
            AL.logInfo("RealSender starting r.s.hash=" + hashCode() + " l.r.s hash=" + LocReportService.this.hashCode());

            String msg;

            {
                this.lastSendTime = SystemClock.elapsedRealtime();

                try {
                    mGoogleApiClient = new GoogleApiClient.Builder(parent)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();
                    // connect returns at once; location updates begin only after onConnected runs.
                    mGoogleApiClient.connect();
                    // Each outer pass posts a status note, sends the location report and then waits one send interval.
                    // Example: an interval of 60 gives nextSend = now + 60000 ms.
                    while (!needExit()) {
                        // A non-null result is the problem text and is shown as an error note;
                        // null means the network is usable, and the empty OK note then clears the
                        // error text.
                        String networkProb = Utils.checkNetworkAvailability(parent.getBaseContext());
                        int nIntervalSeconds = Utils.getSendIntervalSeconds(parent);
                        if (networkProb != null) {
                            msg = networkProb;
                            note(msg, false, false);
                        } else {
                            msg = "";
                            note(msg, true, true);
                        }
                        // The report task is launched on every pass, whether or not the network
                        // check found a problem.
                        Utils.executeAsyncTask(new ReportLocToWS(this, parent));

                        long nextSend = System.currentTimeMillis() + (nIntervalSeconds * 1000);

                        // A wake before nextSend loops back here, re-checks both flags and sleeps
                        // for what is left of the interval.
                        while (!needExit() &&
                                LocReportService.isActive()) {
                            long currTime = System.currentTimeMillis();
                            if (currTime >= nextSend)
                                break;
                            try {
                                sleep(nextSend - currTime);
                            } catch (InterruptedException e) {
                            }

                            // Example: an offline interval of 300 sends a request once more than
                            // 300000 ms have passed since the last one. This and the upgrade check
                            // run only after a sleep in this loop, so each can fire at most once
                            // per send interval.
                            if ((System.currentTimeMillis() - lastOfflineDataRequestTime) > (Utils.getOfflineRequestIntervalSeconds(parent) * 1000)) {
                                Utils.executeAsyncTask(new SendOfflineDataRequestToWS(parent));
                                lastOfflineDataRequestTime = System.currentTimeMillis();
                            }

                            if (System.currentTimeMillis() - lastUpgradeCheckTime > (30 * 60 * 1000)) {
                                // Checks for upgraded version of Amnir driver every 30 minutes (and on app start)
                                Utils.executeAsyncTask(new UpgradeChecker(parent));
                                lastUpgradeCheckTime = System.currentTimeMillis();
                            }

                        }
                    }
                } catch (Throwable t) {
                    AL.logWarning("LocReportService failed - ", t);
                } finally {
                    // Each cleanup call swallows its own error, so a failure in
                    // removeLocationUpdates still lets disconnect run.
                    if(mGoogleApiClient != null) {
                        try {
                            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                        } catch (Throwable t) {
                        }
                        try {
                            mGoogleApiClient.disconnect();
                        } catch (Throwable t) {
                        }
                    }
                }
            }
        }

        /**
         * Synchronized so calls from the send loop and the connection callbacks do not interleave.
         * While the service is active it posts the message to the notification by starting the
         * service with an OK or error action. ok=false also writes the message as error text and
         * clears the next point name; ok=true writes it only when showError is set.
         */
        synchronized void note(String message, boolean ok, boolean showError) {
            if(isActive()) {
                Intent locReportIntent = new Intent(parent, LocReportService.class);
                locReportIntent.setAction( ok ? UPDATE_NOTI_OK : UPDATE_NOTI_ERR);
                locReportIntent.putExtra(EXTRA_MESSAGE, message);
                parent.startForegroundService(locReportIntent);
            }
            lastMessageTime = SystemClock.elapsedRealtime();
            lastWasOk = ok;

            if (!ok) {
                MainActivity.safeSetText(R.id.error_message, message);
                MainActivity.safeSetText(R.id.next_point_name, "");
            } else if(showError) {
                MainActivity.safeSetText(R.id.error_message, message);
            }
        }

        synchronized boolean needExit() {
            return needExit;
        }

        synchronized void setNeedExit() {
            needExit = true;
        }

        @Override
        public void onConnected(Bundle bundle) {
            try {
                position = "onConnected";
                // Asks for high-accuracy fixes every 1000 ms and accepts them as often as every
                // 500 ms, regardless of the send interval.
                LocationRequest mLocationRequest = new LocationRequest();
                Utils.getSendIntervalSeconds(parent);
                int locationRequestInterval = 1000;
                mLocationRequest.setInterval(locationRequestInterval);
                mLocationRequest.setFastestInterval(500);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                try {
                    // A SecurityException here is reported as an error note with showError set,
                    // and the GPS check below still runs.
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                } catch (SecurityException se) {
                    note("LocationServives unavailable " + se.getMessage(), false, true);
                }
                Utils.executeAsyncTask(new GpsNeededChecker(parent));
            } catch (Throwable t) {
                position = "catch " + t.getClass().getName();
                note("reqLocUpd F " + t.getMessage(), false, false);
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            position = "conn susp " + i;
            // Reconnects at once; onConnected then requests location updates again.
            mGoogleApiClient.connect();
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            note("connection failed:" + connectionResult.getErrorMessage(), false, false);
        }

        @Override
        public void onLocationChanged(Location location) {
            // ensureLocSenderActiveIfNeeded compares against this timestamp to detect that
            // location updates have stopped arriving.
            Utils.knownLocationTime = System.currentTimeMillis();
            Utils.knownLocation = location;
            AL_LocationUtils.setKnownLocation(location, System.currentTimeMillis());
            String lastLoc = location.getLatitude() +  "," + location.getLongitude() + ";" + location.getAccuracy();
        }
    }

    /**
     * Setting the sound to null makes the channel silent. Creating a channel whose id already
     * exists does not change its importance or sound, so calling this on every onCreate is
     * harmless.
     */
    private void createNotificationChannel() {
        String name = "Amnir";
        String description = "Amnir";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.setSound(null, new AudioAttributes.Builder().build());

        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns at once when the stored status is inactive. Otherwise, if more than 60000 ms have
     * passed since the last fix (including when knownLocationTime is still 0), it restarts the
     * sender with a full stop and start.
     */
    public static void ensureLocSenderActiveIfNeeded(Context context) {
        final String className = context.getClass().getName();
        final String classNameSimple = className.substring(className.lastIndexOf('.') + 1);

        int nStatus = Utils.getStatus(context);

        if(nStatus==Utils.STATUS_INACTIVE)
            return;

        // If we don't have the location-change for a full minute - restart location service:
        if(System.currentTimeMillis() - Utils.knownLocationTime > 1000 * 60)
        {
            // stopLocSender turns off the boot receiver and the stored flag, and startLocSender
            // turns both back on right away.
            LocReportService.stopLocSender(context);
            LocReportService.startLocSender(context);
        }
    }
}
