/*
 * Reports to the server, under the request name "tamir", the outcome of an earlier message about a
 * point: its ids, timestamp and size, whether it came before the start, the response code and
 * text, and optionally the request without its picture. The request may be sent offline, and its
 * wait is 0, so the reply deadline the base class passes to the queue equals the scheduling time.
 * A reply is only logged as success or failure, an error is logged, and the offline state is
 * ignored.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONException;
import org.json.JSONObject;

public class SendTamirToWS extends SendToWS {

    private final Context caller;
    private final int pointId;
    private final String externalId;
    private final String messageTimeStamp;
    private final int    messageSize;
    private final boolean  beforeStart;
    private final String   responseMessage;
    private final int      responseCode;
    private final String   requestMinusPicture;



    public  SendTamirToWS( int pointId,
                            String externalId,
                            String messageTimeStamp,
                        int    messageSize,
                        boolean  beforeStart,
                        String   responseMessage,
                        int      responseCode,
                        String   requestMinusPicture,
                        Context caller ) {
        // canSendOffline is true and maxWaitMillis is 0.
        super("tamir", caller, true,  0 );
        this.caller = caller;

        this.pointId = pointId;
        this.externalId = externalId;
        this.messageTimeStamp = messageTimeStamp;
        this.messageSize = messageSize;
        this.beforeStart = beforeStart;
        this.responseMessage = responseMessage;
        this.responseCode = responseCode;
        this.requestMinusPicture = requestMinusPicture;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        // These keys are always put; with the org.json library, putting a null String removes that
        // key, so a null externalId, timestamp or response message is left out of the request.
        JSONObject theJson = new JSONObject()
                .put( "pointId"           , this.pointId           )
                .put( "externalId"        , this.externalId        )
                .put( "messageTimeStamp"  , this.messageTimeStamp  )
                .put( "messageSize"       , this.messageSize       )
                .put( "beforeStart"       , this.beforeStart       )
                .put( "responseMessage"   , this.responseMessage   )
                .put( "responseCode"      , this.responseCode      )
                ;

        // Added only when not blank; for example, a value of "   " trims to length 0 and is
        // omitted.
        if ( this.requestMinusPicture!=null && this.requestMinusPicture.trim().length()>0 ) {
            theJson.put( "requestMinusPicture"   , this.requestMinusPicture   );
        }

        return theJson;

    }

    @Override
    protected void treatJSONReply(JSONObject theJson, boolean isOK, String message) throws JSONException {
            if ( isOK ) {
                // do nothing
                AL.logInfo( "SendTamirToWS succeeded" );
            } else {
                // The server message is only logged; no state changes on failure.
                AL.logWarning( "SendTamirToWS failed, message="+message );
            }
    }

    @Override
    protected void treatOfflineState() {
        // do nothing
    }

    @Override
    protected void treatError(Throwable e) {
        // Errors are logged with the exception and nothing else happens.
        AL.logWarning( "In SendTamirToWS", e );
    }
}
