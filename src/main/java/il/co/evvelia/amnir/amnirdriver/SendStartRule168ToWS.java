package il.co.evvelia.amnir.amnirdriver;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fire-and-forget request with an empty body (only the common fields) that may be sent offline;
 * it waits up to 1000 ms for a reply. Replies, offline state and errors are all ignored.
 */
public class SendStartRule168ToWS extends SendToWS {


    public SendStartRule168ToWS(Activity caller ) {
        super("updStartRule168", caller, true, 1000L );
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject();
    }

    @Override
    protected void treatJSONReply(JSONObject json, boolean isOK, String message) throws JSONException {
        // do nothing
    }

    @Override
    protected void treatOfflineState() {
        // do nothing
    }

    @Override
    protected void treatError(Throwable e) {
        // do nothing
    }
}
