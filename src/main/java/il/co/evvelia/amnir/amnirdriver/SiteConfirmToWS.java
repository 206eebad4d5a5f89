/*
 * Sends the chosen site id and coordinates as a JSON POST to the "confirmSite" web-service
 * address, then asks MainActivity to refresh. onPreExecute builds the URL and request on the UI
 * thread and cancels the task if either step fails. doInBackground posts the request and parses
 * the reply into the shared reply field, which onPostExecute reads. A siteId of -1 stands for the
 * "none" answer from SiteConfirmActivity.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Activity;
import android.os.AsyncTask;

import il.co.evvelia.aipmlib.AL;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteConfirmToWS extends AsyncTask {
    /**
     * Filled in stages: url and request in onPreExecute, reply in doInBackground.
     */
    private URL url;
    private JSONObject request = null;
    private JSONObject reply = null;

    private double lat, lng;
    private int siteId;
    private Activity callerActivity;

    public SiteConfirmToWS(Activity argCallerActivity, double argLat, double argLng, int argSiteId){
        lat = argLat;
        lng = argLng;
        siteId = argSiteId;
        callerActivity = argCallerActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            // Any failure to get or parse the address shows a warning and cancels the task.
            this.url = new URL(Utils.getWsAddress(callerActivity, "confirmSite"));
        } catch (Exception ex) {
            Utils.showWarning(ex.getMessage(), callerActivity);
            this.cancel(true);
            return;
        }
        try {
            request = new JSONObject();
            // Request body keys: clientVersion, driverId, siteId, lat and lng.
            request.put("clientVersion", Utils.getClientVersion(callerActivity));
            request.put("driverId", Utils.getDriverId(callerActivity));

            request.put("siteId", siteId);
            request.put("lat", lat);
            request.put("lng", lng);
        } catch (JSONException e) {
            Utils.showWarning(e.getMessage(),callerActivity);
            this.cancel(true);
        }
    }

    @Override
    protected Object doInBackground(Object[] params){

            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json");

                // driverId is read again just before sending, so the value current at send time
                // replaces the one stored in onPreExecute.
                request.put("driverId", Utils.getDriverId(callerActivity));

                OutputStreamWriter out = new OutputStreamWriter(
                        urlConnection.getOutputStream());

                out.write(request.toString());
                out.flush();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));

                int inputCh;
                StringBuilder input = new StringBuilder();

                // Reads the reply one character at a time until end of stream, then parses the
                // whole text as a single JSON object.
                while ((inputCh = in.read()) != -1) {
                    input.append((char) inputCh);
                }

                in.close();

                reply = new JSONObject(input.toString());

                return "";
            } catch (Exception ex) {
                // Any network or parse error logs, shows a warning without an activity and cancels
                // the task. AsyncTask then calls onCancelled instead of onPostExecute.
                AL.logWarning("SiteConfirmToWs", ex);
                Utils.showWarning(ex.getMessage(), null);
                this.cancel(true);
                return null;

            }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        try{
            // The "ok" and "message" keys are required; if either is missing, a JSONException
            // sends control to the warning at the end.
            boolean valid = reply.getBoolean("ok");


            String msg = reply.getString("message");
            // A rejected confirmation refreshes MainActivity with the server message and stops.
            // When no MainActivity instance exists, control falls through to the siteId check
            // below.
            if (!valid && MainActivity.curInstance != null) {
                // refresh points list
                MainActivity.curInstance.refreshParams(msg);

                return;
            }

            // Here the current and next point names are required, while the coordinates and ids
            // are optional. A missing id, or one given as JSON null, stays -1.
            if(siteId != -1){
                // read the current/next point details from the reply
                String currentSiteName = reply.getString("curPointName");
                String nextSiteName = reply.getString("nextPointName");

                Double nextPointLat = null;
                Double nextPointLng = null;
                int nextPointId = -1;
                int curPointId = -1;

                if(reply.has("nextPointLat"))
                    nextPointLat = reply.getDouble("nextPointLat");

                if(reply.has("nextPointLng"))
                    nextPointLng = reply.getDouble("nextPointLng");

                if(reply.has("curPointId") && !reply.isNull("curPointId"))
                    curPointId = reply.getInt("curPointId");
                if(reply.has("nextPointId") && !reply.isNull("nextPointId"))
                    nextPointId = reply.getInt("nextPointId");

                // A refresh with a null message follows a confirmation of a real site; a
                // confirmation of -1 triggers nothing further.
                if(MainActivity.curInstance != null)
                {
                    MainActivity.curInstance.refreshParams(null);
                }

            }


        }
        catch(JSONException ex){
            AL.logWarning("SiteConfirmToWS", ex);
            Utils.showWarning(ex.getMessage(),null);
            return;
        }


    }
}
