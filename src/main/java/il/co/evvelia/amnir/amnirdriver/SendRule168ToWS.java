/*
 * Sends an empty "checkRule168" request on behalf of MainActivity; every hook is empty, so the
 * reply, the offline state and errors are ignored in this class.
 */
package il.co.evvelia.amnir.amnirdriver;

import org.json.JSONException;
import org.json.JSONObject;

public class SendRule168ToWS extends SendToWS {
    private final MainActivity parent;

    public SendRule168ToWS(MainActivity parent) {
        super("checkRule168", parent, false, 2000);
        this.parent = parent;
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
