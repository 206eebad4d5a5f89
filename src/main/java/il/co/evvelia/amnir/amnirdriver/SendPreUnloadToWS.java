/*
 * Asks the server ("getPoints") for open points that are not visited or skipped before an unload,
 * and passes only their count to MainActivity.treatPreUnload. The request flags are fixed, with
 * last, forOffline and driverAssistant all false. On success, the rule168 flag is stored when
 * present; on a failed reply, the message goes to refreshParams and the log. The offline hook does
 * nothing.
 */
package il.co.evvelia.amnir.amnirdriver;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPreUnloadToWS extends SendToWS {
    private final MainActivity caller;

    public SendPreUnloadToWS(MainActivity caller) {
        super("getPoints", caller, false, 15000);
        this.caller = caller;
    }

    @Override
    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {
        if (ok) {
            // A missing or null "points" gives a count of zero, so treatPreUnload(0) is still
            // called.
            SiteInfo[] points = new SiteInfo[0];
            if (reply.has("points") && !reply.isNull("points")) {
                JSONArray a = reply.getJSONArray("points");
                int len = a.length();
                points = new SiteInfo[len];
                for (int i=0; i<len; ++i)
                    points[i] = Utils.jsonToSiteInfo(a.getJSONObject(i));
            }
            if (reply.has("rule168") && !reply.isNull("rule168")) {
                boolean rule168 = reply.getBoolean("rule168");
                Utils.setIsRule168(caller, rule168);
            }
            // Only the number of points reaches MainActivity; the converted SiteInfo objects are
            // not passed on.
            caller.treatPreUnload(points.length);
        } else {
            caller.refreshParams(msg);
            AL.logWarning(msg);
        }
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject()
                .put("open", true)
                .put("visited", false)
                .put("skipped", false)
                .put("current", false)
                .put("last", false)
                .put("forOffline", false)
                .put("driverAssistant", false);
    }

    @Override
    protected void treatOfflineState() {

    }

    @Override
    protected void treatError(Throwable ex) {
        AL.logWarning("In SendPreUnloadToWS", ex) ;
        if (MainActivity.curInstance != null)
            MainActivity.curInstance.refreshParams("Send Enter-point failed");
    }
}
