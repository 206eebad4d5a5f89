/*
 * Asks the server, with an empty body under the request name "getTomorrow", for tomorrow's points;
 * the request cannot be sent offline and waits up to 10000 ms. On success each entry of "points"
 * becomes a SiteInfo, and PointChooserActivity is started for a result with the serialized array.
 * backHint is passed both as the "extra_type" extra and as the request code. A failed reply shows
 * the message, beeps and logs, the offline state does nothing, and errors put a fixed text on the
 * main screen.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Intent;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendTomorrowRequestToWS extends SendToWS {

    private final MainActivity caller;
    private final int backHint;


    public SendTomorrowRequestToWS( int backHint, MainActivity caller  ) {
        super("getTomorrow", caller, false, 10000 );
        this.caller = caller;
        this.backHint = backHint;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject();
    }


    @Override
    protected void treatJSONReply(JSONObject theJson, boolean isOK, String message) throws JSONException {
        AL.logInfo( "In SendTomorrowRequestToWS treatJsonReply" );
            if ( isOK ) {
                // With no "points" key, the chooser still opens with an empty array.
                SiteInfo[] sites = new SiteInfo[0];
                if ( theJson.has("points") && !theJson.isNull("points")  ) {
                    JSONArray pointsArray  = theJson.getJSONArray("points");
                    int size = pointsArray.length();
                    sites = new SiteInfo[size];
                    for ( int i=0 ; i<size ; i++  ) {
                        sites[i] = Utils.jsonToSiteInfo( pointsArray.getJSONObject(i) );
                    }
                }


                Intent nextIntent = new Intent( this.caller, PointChooserActivity.class );
                nextIntent.putExtra( "extra_points", Utils.serializeToString( sites ) );
                nextIntent.putExtra( "extra_type"  , this.backHint );
                // The same backHint value is both the extra and the request code, so the result
                // comes back tagged with it.
                this.caller.startActivityForResult( nextIntent, this.backHint );

            } else {
                // The failure message goes to the activity held by this request, not to
                // MainActivity.curInstance.
                this.caller.refreshParams( message );
                Utils.beep();
                AL.logWarning( message );
            }
    }

    @Override
    protected void treatOfflineState() {
    }

    @Override
    protected void treatError(Throwable e) {
        AL.logWarning("In SendTomorrowRequestToWS", e );
        if ( MainActivity.curInstance!=null ) {
            MainActivity.curInstance.refreshParams("Send tomorrow-request failed");
        }
    }
}
