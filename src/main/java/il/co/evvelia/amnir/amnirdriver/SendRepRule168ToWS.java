/*
 * Sends an empty "updRule168" request; all four hooks are empty, so this class ignores the reply,
 * the offline state and any error.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class SendRepRule168ToWS extends SendToWS {

    public SendRepRule168ToWS(Activity caller) {
        super("updRule168", caller, true, 1000);
    }

    @Override
    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {

    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject();
    }

    @Override
    protected void treatOfflineState() {

    }

    @Override
    protected void treatError(Throwable ex) {

    }
}
