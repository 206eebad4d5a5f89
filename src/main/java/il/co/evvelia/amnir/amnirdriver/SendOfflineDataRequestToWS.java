/*
 * Asks the server ("getPoints") for open points to keep for offline use, with fixed filter flags
 * and forOffline set to true. On a successful reply, treatJSONReply converts each returned point
 * to a SiteInfo and stores them all as DataForOffline through Utils.setDataForOffline, along with
 * today's date and the plan's point total. It also records the rule168 flag when the reply carries
 * one. Errors are logged and reported through MainActivity.refreshParams when an instance exists.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;

import il.co.evvelia.aipmlib.AL;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendOfflineDataRequestToWS extends SendToWS {

    public SendOfflineDataRequestToWS(Context caller) {
        super("getPoints",caller,true,10000);
    }

    @Override
    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {
        if (ok) {
            SiteInfo[] points = new SiteInfo[0];
            // A missing or null "points" leaves the empty array, so offline data is still stored,
            // just with no sites.
            if (reply.has("points") && !reply.isNull("points")) {
                JSONArray arr = reply.getJSONArray("points");
                int len = arr.length();
                points = new SiteInfo[len];
                for (int i=0; i<len; ++i) {
                    SiteInfo si = Utils.jsonToSiteInfo(arr.getJSONObject(i));
                    // Every stored offline point gets its name prefixed; for example, "Depot"
                    // becomes "* Depot".
                    si.name = "* "+si.name;
                    points[i] = si;
                }
            }
            DataForOffline offline = new DataForOffline();
            offline.openSites = points;
            // Only the date part of the device clock at reply time is stored, not the time of day.
            offline.dataDate = Utils.dateOnlyToJsonString(new Date());

            if (reply.has("totalPointsInPlan") && !reply.isNull("totalPointsInPlan")) {
                offline.totPointsInPlan = reply.getInt("totalPointsInPlan");
            } else {
                // -1 stands for an unknown total, used when the reply lacks "totalPointsInPlan" or
                // has it null.
                offline.totPointsInPlan = -1;
            }
            Utils.setDataForOffline(getCallerContext(), offline);

            // rule168 is only written when present, so an absent or null value leaves the stored
            // flag as it was.
            if (reply.has("rule168") && !reply.isNull("rule168")) {
                boolean rule168 = reply.getBoolean("rule168");
                Utils.setIsRule168(getCallerContext(), rule168);
            }
        }
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject()
                .put("open", true)
                .put("visited", false)
                .put("skipped",false)
                .put("current", false)
                .put("last", true)
                .put("driverAssistant", true)
                .put("forOffline",true);
    }

    @Override
    protected void treatOfflineState() {

    }

    @Override
    protected void treatError(Throwable ex) {
        AL.logWarning("In SendEnterPointToWS", ex) ;
        if (MainActivity.curInstance != null)
            MainActivity.curInstance.refreshParams("Send Enter-point failed");
    }
}
