package il.co.evvelia.amnir.amnirdriver;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Undoes the entry to a point. The exit screen learns the outcome through undoSucceeded or
 * undoFailed; on success the reply's next point is stored afterwards.
 */
public class SendUndoEnterPointToWS extends SendToWS {
    private final int pointId;
    private final String sourceAndPoint;
    private final ExitSiteActivity caller;

    public SendUndoEnterPointToWS(int pointId, String sourceAndPoint, ExitSiteActivity caller) {
        super("undoEnterPoint", caller, true, 10000);
        this.caller = caller;
        this.pointId = pointId;
        this.sourceAndPoint = sourceAndPoint;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject().put("pointId", pointId).put("sourceAndPoint", sourceAndPoint);
    }

    @Override
    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {
        if (ok) {
            // The exit screen learns of the success before the next point is stored. The main
            // screen is redrawn last, so it shows the new next point.
            caller.undoSucceeded();
            Utils.treatNextPoint(reply, getCallerContext());
            if (MainActivity.curInstance != null)
                MainActivity.curInstance.refreshParams(null);
        } else
            caller.undoFailed(msg);
    }

    /**
     * Offline, the undo stays queued and is sent later, like the entry it undoes.
     */
    @Override
    protected void treatOfflineState() {
        // Offline is reported to the exit screen as a success.
        caller.undoSucceeded();
    }

    @Override
    protected void treatError(Throwable ex) {
        AL.logWarning("In SendUndoEnterPointToWS", ex);
        // The exception's message goes to the exit screen as the failure text.
        caller.undoFailed("Operation failed: " + ex.getMessage());
    }
}
