/*
 * Sends a "reclamatePoint" request with the point id, the scanned barcode and sourceAndPoint. The
 * reply and offline hooks are empty, so the outcome is not acted on in this class. Errors are
 * logged and reported through MainActivity.refreshParams when an instance exists.
 */
package il.co.evvelia.amnir.amnirdriver;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONException;
import org.json.JSONObject;

public class SendReclamateRequestToWS extends SendToWS {
    private final int pointId;
    private final String pointName;
    private final String sourceAndPoint;
    private final String scanedBarcode;
    private final ReclamatePointActivity caller;
    public SendReclamateRequestToWS(int pointId, String sourceAndPoint, String pointName, String scanedBarcode, ReclamatePointActivity caller) {
        super("reclamatePoint", caller, true, 1000);
        this.caller = caller;
        this.pointId = pointId;
        this.pointName = pointName;
        this.sourceAndPoint = sourceAndPoint;
        this.scanedBarcode = scanedBarcode;
    }

    @Override
    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {

    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        // The JSON key is spelled "scanedBarcode" exactly as written; renaming it would change
        // what the server receives.
        return new JSONObject().put("pointId",pointId).put("scanedBarcode",scanedBarcode).put("sourceAndPoint",sourceAndPoint);
    }

    @Override
    protected void treatOfflineState() {

    }

    @Override
    protected void treatError(Throwable ex) {
        AL.logWarning("In SendReclamatePointToWS", ex) ;
        if (MainActivity.curInstance != null)
            MainActivity.curInstance.refreshParams("Send Reclamate-point failed");
    }
}
