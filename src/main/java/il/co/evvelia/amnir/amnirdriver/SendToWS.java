/*
 * Base for the server requests, running as an AsyncTask. onPreExecute resolves the URL and builds
 * the body from the subclass's getJSONToSend plus fields added to every request. doInBackground
 * passes the body to MessagePusher.scheduleMessage and parses the returned text, and onPostExecute
 * calls exactly one hook: treatOfflineState, treatError or treatJSONReply (through
 * treatJsonReply). The phases share results only through instance fields (urlString, jsonRequest,
 * jsonReply, doOffline, errorDuringSend), so they depend on AsyncTask's order: pre, then
 * background, then post.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Info;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SendToWS  extends AsyncTask {

    /**
     * Set in doInBackground when the queue returns no reply text; in onPostExecute it takes
     * precedence over every other outcome.
     */
    private boolean doOffline = false;

    private final String requestName;
    private final Context callerContext;
    private final boolean canSendOffline;
    /**
     * Both stay -1 unless the explicit-driver constructor sets them, and they are read only when
     * overrideSettings is true.
     */
    private int prodType = -1;
    private int driverId = -1;
    private boolean overrideSettings;
    private long maxWaitMillis;

    JSONObject jsonRequest = null;
    JSONObject jsonReply = null;

    boolean isOK = false;
    private String message = null;
    private JSONException errorDuringSend = null;
    private String urlString;


    /**
     * Uses the given driverId and prodType instead of stored settings: the URL is resolved from
     * prodType and the driverId is sent as given. Requests built this way are never allowed
     * offline.
     */
    protected SendToWS(String requestName, Context caller,
                       int driverId, int prodType, long maxWaitMillis) {
        this.requestName = requestName;
        this.callerContext = caller;
        this.canSendOffline = false;
        this.driverId = driverId;
        this.prodType = prodType;
        this.overrideSettings = true;
        this.maxWaitMillis = maxWaitMillis;
    }


    /**
     * Uses stored settings for the URL and the driverId; prodType and driverId keep their -1
     * defaults and are not read.
     */
    protected SendToWS(String requestName, Context caller, boolean canSendOffline, long maxWaitMillis) {
        this.requestName = requestName;
        this.callerContext = caller;
        this.canSendOffline = canSendOffline;
        this.overrideSettings = false;
        this.maxWaitMillis = maxWaitMillis;
    }

    protected Context getCallerContext() {
        return callerContext;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // The URL comes from prodType in override mode, and from the caller's stored settings
            // otherwise.
            if ( this.overrideSettings ) {
                this.urlString =  Utils.getWsAddress( this.prodType, this.requestName );
            } else {
                this.urlString =  Utils.getWsAddress( this.callerContext, this.requestName );
            }
        } catch ( Exception e) {
            // On a URL failure the subclass hook runs first, then a warning is shown and the task
            // is cancelled; jsonRequest has not been built at this point.
            treatError( e );
            Utils.showWarning( e.getMessage(), this.callerContext);
            this.cancel( true );
            return;
        }
        // Read before the body is built, so the route stored at this moment is the one sent.
        String routeId = Utils.getRouteId( this.callerContext );

        try {
            // get json data with desired parameters to send
            this.jsonRequest = getJSONToSend();

            // add params which are -always- at the request:
            this.jsonRequest.put( "clientVersion", Utils.getClientVersion( this.callerContext ) );

            // Typed as Object because the stored-settings path uses whatever Utils.getDriverId
            // returns, while override mode boxes the int.
            Object dIdToSend = this.overrideSettings ? Integer.valueOf( this.driverId ) : Utils.getDriverId(this.callerContext);
            this.jsonRequest.put( "driverId"     , dIdToSend );

            // This path always marks the data as not offline.
            this.jsonRequest.put( "isOfflineData",      false  );
            this.jsonRequest.put( "creationDate"     ,  Utils.dateOnlyToJsonString( new Date() ) );
            this.jsonRequest.put( "creationDateTime" ,  Utils.dateToJsonString( new Date() ) );

            this.jsonRequest.put( "deviceId"     , AL_Info.getDeviceId() );
            this.jsonRequest.put( "language"     ,  LocaleHelper.getLanguage( this.callerContext )  );

            // A null or empty route id is sent as the string "0".
            if ( (routeId!=null) && (routeId.length()>0) ) {
                this.jsonRequest.put( "routeId"        , routeId );
            } else {
                this.jsonRequest.put( "routeId", "0" );
            }


            // A current site with noLocationRep set replaces the coordinates with zeros, but speed
            // is still reported.
            SiteInfo curSiteInfo = Utils.getCurSiteInfo(this.callerContext);
            boolean onlySpeed = false;
            if ( curSiteInfo!=null ) {
                onlySpeed = curSiteInfo.noLocationRep;
            }
            // With no known location, none of lat, lng, accuracy or speedMps is added.
            Location knownLocation = Utils.knownLocation;
            if ( knownLocation != null ) {
                if ( !onlySpeed ) {
                    // round the coordinates to 6 decimal places
                    long   mult6      = 1000000;
                    // Rounding example: 32.1234567 × 1,000,000 = 32123456.7, which rounds to
                    // 32123457 and divides back to 32.123457.
                    double lat        = Math.round( knownLocation.getLatitude () * mult6 ) / (double) mult6;
                    double lng        = Math.round( knownLocation.getLongitude() * mult6 ) / (double) mult6 ;
                    // Math.round on the float accuracy gives an int; for example, 7.6 m becomes 8.
                    int    accuracy   = Math.round( knownLocation.getAccuracy() ); // we are NOT interested in the fraction part of the accuracy

                    this.jsonRequest.put( "lat"              ,  lat      );
                    this.jsonRequest.put( "lng"              ,  lng      );
                    this.jsonRequest.put( "accuracy"         ,  accuracy );

                } else {
                    // if no location reporting is needed, report 0 for things:
                    this.jsonRequest.put( "lat"              ,  (double) 0 );
                    this.jsonRequest.put( "lng"              ,  (double) 0 );
                    this.jsonRequest.put( "accuracy"         ,  (double) 0 );
                }


                // Speed is added only when the fix carries one; for example, 3.47 m/s × 10 = 34.7
                // rounds to 35, giving 3.5.
                if ( knownLocation.hasSpeed() ) {
                    // speed in meters per second, rounded to one decimal place
                    double speedMps        = Math.round( knownLocation.getSpeed () * 10 ) / (double) 10;

                    this.jsonRequest.put( "speedMps"              ,  speedMps      );
                }
            }
            // Every request built here is flagged as going through the message queue.
            this.jsonRequest.put( "byMessageQue",  true  );


        } catch (JSONException e) {
            // A JSON failure while building is passed to the subclass, and the task is cancelled.
            treatError( e );
            this.cancel( true);
            return;
        }

    }


    @Override
    protected Object doInBackground( Object[] objects) {

        // The reply deadline is this time plus maxWaitMillis; with a wait of 0 both bounds are
        // equal.
        long curTime = System.currentTimeMillis();

        AL.logInfo( "SendToWs scheduling " + this.requestName + " wait="+this.maxWaitMillis );
        // A null return is the signal for the offline path; any non-null text must parse as a JSON
        // object.
        String message = MessagePusher.scheduleMessage( this.callerContext, this.requestName, this.jsonRequest, curTime, curTime+this.maxWaitMillis, this.canSendOffline, this.urlString );

        if ( message!=null ) {
            try {
                JSONObject resultJSON = new JSONObject( message );
                this.jsonReply = resultJSON;
                // Global reply handling runs here in the background, before the subclass sees the
                // reply in onPostExecute.
                Utils.treatReplyGlobals( resultJSON );
            } catch (JSONException jsonException) {
                AL.logWarning( "Error when treating reply from msgQ", jsonException );
                // After a parse error jsonReply stays null and doOffline stays false;
                // onPostExecute hands the error to treatError.
                errorDuringSend = jsonException;
            }
        }
        else {
            doOffline = true;
        }

        // The result is not read; onPostExecute decides only from the fields set above.
        return "";
    }


    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // Order of checks: no reply, then a parse error, then a normal reply; only one hook runs.
        if ( doOffline ) {
            treatOfflineState();
        } else if ( errorDuringSend!=null ) {
            treatError( errorDuringSend );
        } else {
            treatJsonReply();
        }

    }

    private void treatJsonReply() {
            try {
                // A missing or null "ok" counts as success.
                if ( (!this.jsonReply.has("ok")) || this.jsonReply.isNull( "ok") ) {
                    this.isOK = true;
                } else {
                    this.isOK = this.jsonReply.getBoolean( "ok");
                }
                // getString throws when "message" is absent, so such a reply goes to treatError
                // even when ok is true; a JSONException thrown by the subclass's treatJSONReply is
                // caught the same way.
                this.message = this.jsonReply.getString("message");
                treatJSONReply(jsonReply,  this.isOK, this.message );

            } catch (JSONException e) {
                this.treatError( e );
                this.cancel( true );
            }
    }



    protected abstract JSONObject getJSONToSend() throws JSONException;
    protected abstract void treatJSONReply( JSONObject json, boolean isOK, String message ) throws JSONException;
    protected abstract void treatOfflineState();
    protected abstract void treatError( Throwable e );


}
