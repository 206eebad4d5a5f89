/*
 * Requests a list of points ("getPoints") for MainActivity and opens PointChooserActivity with the
 * result. The points are serialized into "extra_points", and backHint is passed both as
 * "extra_type" and as the request code. getJSONToSend sends the stored filter flags with
 * forOffline false. treatJSONReply drops points the device has already recorded as visited or
 * skipped unless those were requested, records rule168, and stops the waiting indicator.
 * treatOfflineState builds the list from stored DataForOffline instead; the constructor calls it
 * directly when open points are asked for and offline data exists.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Intent;

import il.co.evvelia.aipmlib.AL;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPointsRequestToWS  extends SendToWS {
    private final MainActivity caller;
    private final boolean open;
    private final boolean visited;
    private final boolean skipped;
    private final boolean current;
    private final boolean last;
    private final boolean driverAssistant;
    /**
     * Used both as the "extra_type" extra and as the startActivityForResult request code, so the
     * chooser's result comes back to the caller under this same value.
     */
    private final int backHint;

    public SendPointsRequestToWS(boolean open, boolean visited, boolean skipped, boolean current, boolean last, int backHint, MainActivity caller, boolean driverAssistant) {
        super("getPoints", caller, false, 1000);
        this.caller = caller;
        this.open = open;
        this.visited = visited;
        this.skipped = skipped;
        this.current = current;
        this.last = last;
        this.driverAssistant = driverAssistant;
        this.backHint = backHint;

        // When offline data is stored, a list of open points is built locally from it and the
        // network request is cancelled before it is sent; other lists are asked of the server.
        if (open && Utils.getDataForOffline(getCallerContext()) != null) {
            treatOfflineState();
            cancel(true);
        }
    }

    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {
        AL.logInfo("In SendPointsRequestToWS treatJsonReply");
        if (ok) {
            SiteInfo[] points = new SiteInfo[0];
            if (reply.has("points") && !reply.isNull("points")) {
                // VisitedAndSkipped is the device's own record of visited and skipped point ids,
                // read once before the loop.
                VisitedAndSkipped vas = Utils.getVisitedAndSkipped(caller);
                JSONArray a = reply.getJSONArray("points");
                int len = a.length();
                SiteInfo[] tmp = new SiteInfo[len];
                int cnt = 0;
                for (int i=0; i<len; ++i) {
                    SiteInfo sp = Utils.jsonToSiteInfo(a.getJSONObject(i));
                    // A point is kept when visited points were requested or it is not locally
                    // visited, and the same test applies to skipped. For example, with
                    // visited=false and skipped=true, a locally visited point is dropped while a
                    // locally skipped one is kept.
                    if ( (visited || !vas.isVisited(sp.id)) && (skipped || !vas.isSkipped(sp.id)) )
                        tmp[cnt++] = sp;
                }
                // tmp is sized for the case where every point is kept, and copyOf trims it to cnt.
                // For example, 5 points with 2 filtered out give the chooser 3.
                points = Arrays.copyOf(tmp, cnt);
            }
            if (reply.has("rule168") && !reply.isNull("rule168")) {
                boolean rule168 = reply.getBoolean("rule168");
                Utils.setIsRule168(caller, rule168);
            }
            Intent intent = new Intent(caller, PointChooserActivity.class);
            intent.putExtra("extra_points", Utils.serializeToString(points));
            intent.putExtra("extra_type", backHint);
            // The chooser opens even when no points pass the filter, with an empty array.
            caller.startActivityForResult(intent, backHint);
            if (MainActivity.curInstance != null)
                MainActivity.curInstance.safeStopShowWaiting();
        } else {
            // On a failed reply, the message goes to caller.refreshParams and the log, and no
            // chooser is opened.
            caller.refreshParams(msg);
            if (MainActivity.curInstance != null)
                MainActivity.curInstance.safeStopShowWaiting();
            AL.logWarning(msg);
        }
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject()
                .put("open", open)
                .put("visited", visited)
                .put("skipped", skipped)
                .put("current", current)
                .put("last", last)
                .put("driverAssistant", driverAssistant)
                .put("forOffline", false);
    }

    @Override
    protected void treatOfflineState() {
        DataForOffline offlineData = Utils.getDataForOffline(getCallerContext());
        AL.logInfo("SendPointRequestToWs - offline - open="+open+" offlineData="+(offlineData != null));
        VisitedAndSkipped vas = Utils.getVisitedAndSkipped(caller);

        // Offline, only a request for open points shows a list; the waiting indicator is stopped
        // in every case.
        if (MainActivity.curInstance != null)
            MainActivity.curInstance.safeStopShowWaiting();
        if (open) {
            // With no stored offline data, no chooser opens at all.
            if (offlineData == null)
                return;
            SiteInfo[] tmpPoints = new SiteInfo[offlineData.openSites.length];
            int cnt = 0;
            for (SiteInfo sp : offlineData.openSites) {
                // A point must pass every clause. Driver-assistant points pass only when
                // driverAssistant is set, and last points only when last is set. Because open is
                // true in this branch, the point's own visited and skipped flags must both be
                // false, so a point stored as visited or skipped is always left out here. Finally,
                // the local VisitedAndSkipped record filters as in treatJSONReply.
                if ( (!sp.isDriverAssistant || driverAssistant) && (!sp.visited || visited) &&
                        (!sp.skipped || skipped) && (!sp.isLast || last) &&
                        (!open || (!sp.visited && !sp.skipped)) && (visited || !vas.isVisited(sp.id)) &&
                        (skipped || !vas.isSkipped(sp.id)))
                    tmpPoints[cnt++] = sp;
            }
            SiteInfo[] points = Arrays.copyOf(tmpPoints, cnt);
            Intent intent = new Intent(caller, PointChooserActivity.class);
            intent.putExtra("extra_points", Utils.serializeToString(points));
            intent.putExtra("extra_type", backHint);
            caller.startActivityForResult(intent, backHint);
        }
    }

    @Override
    protected void treatError(Throwable ex) {
        // The failure is logged, and the main screen is refreshed and its waiting indicator
        // stopped only when a MainActivity instance exists.
        AL.logWarning("In SendPointsRequest", ex);
        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.refreshParams("Send Point-request failed");
            MainActivity.curInstance.safeStopShowWaiting();
        }
    }
}
