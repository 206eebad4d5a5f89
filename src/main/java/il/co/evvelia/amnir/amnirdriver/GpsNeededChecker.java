/*
 * AsyncTask that checks in the background whether GPS must be turned on. This is true only when
 * the location sender is active and the GPS provider is disabled. On the main thread it then
 * stores its flags through Utils and, when a MainActivity instance exists, asks it to refresh its
 * GPS-needed display.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;

public class GpsNeededChecker extends AsyncTask {
    Context ctx;
    boolean gpsNeeded = false;
    boolean bgPermissionNeeded = false;

    public GpsNeededChecker(Context ctx){
        super();
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // With the location sender off, GPS is never reported as needed, and the location service
        // is not queried.
        if(!Utils.getIsLocSenderActive(ctx)) {
            gpsNeeded = false;
            return null;
        }
        LocationManager mLocationManager = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);
        gpsNeeded = !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        Utils.setGpsNeeded(ctx, gpsNeeded);
        Utils.setBgLocPermNeeded(ctx, bgPermissionNeeded);

        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.forceRefreshGpsNeeded();
        }
    }
}
