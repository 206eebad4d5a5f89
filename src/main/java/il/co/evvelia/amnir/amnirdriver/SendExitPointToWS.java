/*
 * Reports leaving a collection point together with what was done there: quantity, skip reason and
 * remark with their codes, bag and container counts, barcode state, and a per-container list with
 * its own remark. On success or offline handling it increments the stored count of reported
 * points, clears the current site, sets the between-points status and refreshes the main screen.
 * Online, the next point comes from the reply through Utils.treatNextPoint; offline, it is
 * cleared. Failures only log and show the error text on the main screen.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Activity;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class SendExitPointToWS extends SendToWS {

    private final int pointId;
    private final String sourceAndPoint;
    private final int quantity;
    private final String actionSkipReason;
    private final int actionSkipReasonKod;
    private final String remarkText;
    private final int remarkKod;
    private final int bagsIn;
    private final int bagsOut;
    private final int containers;
    private final int inOutPoint;
    private final int barcodeStat;
    private ContainerInfo[] containersList;
    private String containersRemark;
    private Activity ctx;

    public SendExitPointToWS(int pointId, String sourceAndPoint, int quantity, String actionSkipReason,
                             int actionSkipReasonKod, String remarkText, int remarkKod,
                             int bagsIn, int bagsOut, int containers, int inOutPoint, int barcodeStat,
                             ContainerInfo[] containersList, String containersRemark, Activity parent)
    {
        super("exitPoint", parent, true, 10000);
        this.ctx = parent;
        this.pointId = pointId;
        this.quantity = quantity;
        this.actionSkipReason = actionSkipReason;
        this.actionSkipReasonKod = actionSkipReasonKod;
        this.remarkText = remarkText;
        this.remarkKod = remarkKod;
        this.bagsIn = bagsIn;
        this.bagsOut = bagsOut;
        this.containers = containers;
        this.sourceAndPoint = sourceAndPoint;
        this.inOutPoint = inOutPoint;
        this.barcodeStat = barcodeStat;
        this.containersList = containersList;
        this.containersRemark = containersRemark;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {

        // The list is always sent, as an empty array when containersList is null or empty.
        JSONArray containersListJson = new JSONArray();

        if (containersList != null && containersList.length > 0)
            for (int i = 0; i < containersList.length; i++)
                containersListJson.put(Utils.containerInfoToJson(containersList[i]));

        // Some JSON keys differ from the field names: actionSkipReasonKod goes out as
        // skipReasonKod, remarkText as fieldRemark and remarkKod as fieldRemarkKod.
        return new JSONObject()
                .put("pointId", pointId)
                .put("sourceAndPoint", sourceAndPoint)
                .put("quantity", quantity)
                .put("actionSkipReason", actionSkipReason)
                .put("skipReasonKod", actionSkipReasonKod)
                .put("fieldRemark", remarkText)
                .put("fieldRemarkKod", remarkKod)
                .put("bagsIn", bagsIn)
                .put("bagsOut", bagsOut)
                .put("containers", containers)
                .put("inOutPoint", inOutPoint)
                .put("barcodeStat", barcodeStat)
                .put("containersList", containersListJson)
                .put("containersRemark", containersRemark);
    }
    @Override
    protected void treatJSONReply(JSONObject resObj, boolean httpRequestSucceeded, String errorText) throws JSONException {
        if (httpRequestSucceeded) {
            // Counts one more reported point, e.g. 4 stored becomes 5; the offline path does the
            // same.
            int reportedPoints = Utils.getReportedPoints(ctx);
            reportedPoints++;
            Utils.setReportedPoints(ctx, reportedPoints);

            Utils.setCurSiteInfo(getCallerContext(), null);
            // Reads the next point from the reply after the current site has been cleared.
            Utils.treatNextPoint(resObj, getCallerContext());
            Utils.setStatus(getCallerContext(), Utils.STATUS_BETWEEN_POINTS);
            if (MainActivity.curInstance != null) {
                MainActivity.curInstance.statusChanged();
                MainActivity.curInstance.refreshParams(null);
            }
        } else {
            // On failure the stored points, sites and status stay as they were.
            AL.logWarning(errorText);

            if (MainActivity.curInstance != null) {
                MainActivity.curInstance.refreshParams(errorText);
            }
        }
    }

    @Override
    protected void treatOfflineState() {
        int reportedPoints = Utils.getReportedPoints(ctx);
        reportedPoints++;
        Utils.setReportedPoints(ctx, reportedPoints);
        Utils.setNextSiteInfo(getCallerContext(), null);
        Utils.setCurSiteInfo(getCallerContext(), null);
        // The offline between-points status is chosen only when Utils.isOffline reports offline
        // mode.
        Utils.setStatus(getCallerContext(), (Utils.isOffline(getCallerContext()) ? Utils.STATUS_BETWEEN_POINTS_OFFLINE : Utils.STATUS_BETWEEN_POINTS));

        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.statusChanged();
            MainActivity.curInstance.refreshParams(null);
        }
    }

    @Override
    protected void treatError(Throwable ex) {
        // No state is changed and the parent activity is not notified.
        AL.logWarning("In SendExitPointToWS", ex);

        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.refreshParams("Send Exit-point failed");
        }
    }
}
