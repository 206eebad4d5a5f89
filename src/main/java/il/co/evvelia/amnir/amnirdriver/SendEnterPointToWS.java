/*
 * Reports to the server that the driver entered a collection point, sending the point id, the
 * source-and-point text, the change reason and the scanned barcode. A successful reply sets the
 * current site from curPoint and lets Utils.treatNextPoint handle the following point. It then
 * moves the status to in-point and refreshes the main screen before telling the caller's current
 * instance the outcome. Offline, the site is looked up in the stored offline data and the same
 * status change is made locally.
 */
package il.co.evvelia.amnir.amnirdriver;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class SendEnterPointToWS extends SendToWS {
    private final int pointId;
    private final String sourceAndPoint;
    private int changePointReason;
    private final MainActivity caller;
    private final String barcode;

    public SendEnterPointToWS(int pointId, String sourceAndPoint, int changePointReason, MainActivity parent, String barcode)
    {
        super("enterPoint", parent, true, 0);
        this.pointId = pointId;
        this.sourceAndPoint = sourceAndPoint;
        this.changePointReason = changePointReason;
        this.caller = parent;
        this.barcode = barcode;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject()
                .put("pointId", pointId)
                .put("sourceAndPoint", sourceAndPoint)
                .put("changePointReason", changePointReason)
                .put("barcode", barcode);
    }
    @Override
    protected void treatJSONReply(JSONObject resObj, boolean httpRequestSucceeded, String errorText) throws JSONException {
        if  (httpRequestSucceeded) {
            boolean alreadyInPoint = false;

            // A missing or null alreadyInPoint counts as false.
            if (resObj.has("alreadyInPoint") && !resObj.isNull("alreadyInPoint"))
                alreadyInPoint = resObj.getBoolean("alreadyInPoint");

            if (alreadyInPoint) {
                boolean isExitSiteActive = ExitSiteActivity.isActive();
                AL.logInfo("already in point , ExitSiteActivity isActive = " + isExitSiteActive);
                // When the server says the driver is already in the point and the exit-site screen
                // is open, nothing is changed and the caller gets neither a success nor a failure
                // callback.
                if (isExitSiteActive) {
                    return;
                }
            }

            JSONObject curPoint = null;
            if (resObj.has("curPoint") && !resObj.isNull("curPoint"))
                curPoint = resObj.getJSONObject("curPoint");
            // A null curPoint clears the stored current site.
            if (curPoint != null)
                Utils.setCurSiteInfo(getCallerContext(), Utils.jsonToSiteInfo(curPoint));
            else
                Utils.setCurSiteInfo(getCallerContext(), null);
            Utils.treatNextPoint(resObj, getCallerContext());
            Utils.setStatus(getCallerContext(), Utils.STATUS_IN_POINT);
            if (MainActivity.curInstance != null) {
                MainActivity.curInstance.statusChanged();
                MainActivity.curInstance.refreshParams(null);
            }
        } else {
            if (MainActivity.curInstance != null)
                MainActivity.curInstance.refreshParams(errorText);
            AL.logWarning(errorText);
        }
        // The outcome goes to caller.getCurrent(), whereas treatError and treatOfflineState call
        // the caller directly.
        if (httpRequestSucceeded)
            caller.getCurrent().enterPointSucceeded(pointId, barcode);
        else
            caller.getCurrent().enterPointFailed(pointId, "", errorText);
    }

    @Override
    protected void treatError(Throwable ex) {
        // Passes the exception message as the failure reason with an empty second argument, as the
        // failed-reply path does.
        caller.enterPointFailed(pointId, "", ex.getMessage());
        AL.logWarning("In SendEnterPointToWS", ex);

        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.refreshParams("Send Enter-point failed");
        }
    }

    @Override
    protected void treatOfflineState() {
        SiteInfo[] openSites =Utils.getDataForOffline(getCallerContext()).openSites;
        SiteInfo curSite = null;
        // Picks the first open site with the entered id; if none matches, the current site is
        // stored as null.
        for (SiteInfo openSite : openSites) {
            if (openSite.id == pointId) {
                curSite = openSite;
                break;
            }
        }
        Utils.setCurSiteInfo(getCallerContext(), curSite);
        Utils.setNextSiteInfo(getCallerContext(), null);

        // The offline form of the in-point status is used only when Utils.isOffline is true.
        Utils.setStatus(getCallerContext(), (Utils.isOffline(getCallerContext()) ? Utils.STATUS_IN_POINT_OFFLINE : Utils.STATUS_IN_POINT));
        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.statusChanged();
            MainActivity.curInstance.refreshParams(null);
        }
        caller.enterPointSucceeded(pointId, barcode);
    }
}
