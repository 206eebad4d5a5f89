/*
 * Tells the server that the assistant is taken or skipped at a point; the request name is chosen
 * by take, the body holds only pointId, and the request may be sent offline. On success the
 * current site is cleared, Utils.treatNextPoint reads the next point from the reply, and the
 * status moves to between points. Offline, both the current and next sites are cleared and the
 * status becomes the offline or the online between-points value. Every path, errors included,
 * clears the main screen's wait indicator when that screen exists.
 */
package il.co.evvelia.amnir.amnirdriver;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONException;
import org.json.JSONObject;

public class SendTreatAssistantToWS extends SendToWS {


    private final int pointId;
    private final boolean take;
    private final MainActivity caller;


    public SendTreatAssistantToWS( boolean take, int pointId,  MainActivity caller  ) {
        // take chooses "takeAssistant" or "skipAssistant"; offline sending is allowed, with a
        // 10000 ms wait.
        super( take ? "takeAssistant" : "skipAssistant", caller, true, 10000 );
        this.caller = caller;
        this.pointId = pointId;
        this.take = take;
    }


    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject().put( "pointId", this.pointId );
    }

    @Override
    protected void treatJSONReply(JSONObject theJson, boolean isOK, String message) throws JSONException {
            if ( isOK ) {

                // The current site is cleared before treatNextPoint reads the next point from the
                // reply, and the status is set after both.
                Utils.setCurSiteInfo( this.getCallerContext(), null );

                Utils.treatNextPoint( theJson, this.getCallerContext() );

                Utils.setStatus( this.getCallerContext(), Utils.STATUS_BETWEEN_POINTS );

                if ( MainActivity.curInstance!=null ){
                    MainActivity.curInstance.statusChanged();
                    MainActivity.curInstance.refreshParams( null );
                }

            } else {
                // The failure message goes to the activity held by this request.
                this.caller.refreshParams( message );
                AL.logWarning( message );
            }
        // Runs after both branches, so success and failure both clear the wait indicator.
        if ( MainActivity.curInstance!=null ) {
            MainActivity.curInstance.safeStopShowWaiting ();
        }
    }

    @Override
    protected void treatOfflineState() {
        // Without a reply the next point is unknown, so both the current and next sites are
        // cleared.
        Utils.setCurSiteInfo( this.getCallerContext(), null );
        Utils.setNextSiteInfo( this.getCallerContext(), null );

        // The status depends on Utils.isOffline; for example, when it is true the status becomes
        // STATUS_BETWEEN_POINTS_OFFLINE.
        Utils.setStatus( this.getCallerContext(), Utils.isOffline( this.getCallerContext()) ?  Utils.STATUS_BETWEEN_POINTS_OFFLINE :  Utils.STATUS_BETWEEN_POINTS );

        if ( MainActivity.curInstance!=null ){
            MainActivity.curInstance.statusChanged();
            MainActivity.curInstance.refreshParams( null  );
        }
        if ( MainActivity.curInstance!=null ) {
            MainActivity.curInstance.safeStopShowWaiting ();
        }
    }

    @Override
    protected void treatError(Throwable e) {
        // Errors are logged, then a fixed failure text is shown and the wait indicator is cleared
        // on the main screen.
        AL.logWarning( "In SendTreatAssistantToWS", e );
        if ( MainActivity.curInstance!=null ) {
            MainActivity.curInstance.refreshParams( "Send Treat-assistant failed" );
            MainActivity.curInstance.safeStopShowWaiting ();
        }
    }
}
