/*
 * Reports a skipped point to the server, or all points when allPoints is set, sending the reason
 * text and code with the point id and sourceAndPoint. On a successful reply, it replaces the
 * current site with the reply's "prevPoint" (or clears it), lets Utils.treatNextPoint read the
 * next point, and sets the status from "isInPoint". Offline, it changes local state only when a
 * single point is skipped and that point is the current offline point. When a MainActivity
 * instance exists, it is notified after each state change.
 */
package il.co.evvelia.amnir.amnirdriver;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSkipRequestToWS extends SendToWS {
    private final SkipPointActivity caller;
    private final int pointId;
    private final String pointName;
    private final String sourceAndPoint;
    private final boolean allPoints;
    private final String reason;
    private final int reasonKod;

    public SendSkipRequestToWS(int pointId, String sourceAndPoint, String pointName, boolean allPoints, int reasonKod, String reason, SkipPointActivity caller) {
        super("skipPoint", caller, true, 10000);
        this.caller = caller;
        this.pointId = pointId;
        this.allPoints = allPoints;
        this.reason = reason;
        this.reasonKod = reasonKod;
        this.pointName = pointName;
        this.sourceAndPoint = sourceAndPoint;
    }

    @Override
    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {
        if (ok) {
            // isInPoint defaults to false, so a reply without it sets the status to between
            // points.
            boolean isInPoint = false;
            if (reply.has("isInPoint") && !reply.isNull("isInPoint"))
                isInPoint = reply.getBoolean("isInPoint");
            JSONObject curSiteJson = null;
            if (reply.has("prevPoint") && !reply.isNull("prevPoint"))
                curSiteJson = reply.getJSONObject("prevPoint");
            if (curSiteJson != null) {
                Utils.setCurSiteInfo(getCallerContext(), Utils.jsonToSiteInfo(curSiteJson));
            } else {
                Utils.setCurSiteInfo(getCallerContext(), null);
            }
            Utils.treatNextPoint(reply, getCallerContext());
            Utils.setStatus(getCallerContext(), (isInPoint ? Utils.STATUS_IN_POINT : Utils.STATUS_BETWEEN_POINTS));
            if (MainActivity.curInstance != null) {
                MainActivity.curInstance.statusChanged();
                MainActivity.curInstance.refreshParams(null);
            }
        } else {
            if (MainActivity.curInstance != null)
                MainActivity.curInstance.refreshParams(msg);
            AL.logWarning(msg);
        }
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject()
                .put("pointId", pointId)
                .put("skipAll", allPoints)
                .put("reason", reason)
                .put("reasonKod", reasonKod)
                .put("sourceAndPoint", sourceAndPoint);
    }

    @Override
    protected void treatOfflineState() {
        int status = Utils.getStatus(getCallerContext());
        SiteInfo curSi = Utils.getCurSiteInfo(getCallerContext());
        // All four conditions must hold. For example, skipping point 7 while in
        // STATUS_IN_POINT_OFFLINE with current site 7 clears the current and next site. Skipping
        // all points, or skipping point 8 while at point 7, changes nothing.
        if (!allPoints && (status == Utils.STATUS_IN_POINT_OFFLINE) && (curSi != null) &&
                (curSi.id == pointId)) {
            Utils.setCurSiteInfo(getCallerContext(), null);
            Utils.setNextSiteInfo(getCallerContext(), null);
            // The new status depends on whether Utils.isOffline still reports offline at this
            // moment.
            Utils.setStatus(getCallerContext(), (Utils.isOffline(getCallerContext()) ? Utils.STATUS_BETWEEN_POINTS_OFFLINE : Utils.STATUS_BETWEEN_POINTS));
            if (MainActivity.curInstance != null) {
                MainActivity.curInstance.statusChanged();
                MainActivity.curInstance.refreshParams(null);
            }
        }
    }

    @Override
    protected void treatError(Throwable ex) {
        AL.logWarning("In SendSkipPointToWS", ex);
        if (MainActivity.curInstance != null)
            MainActivity.curInstance.refreshParams("Send Skip-point failed");
    }
}
