/*
 * Sends the end-of-route report with the driven kilometers. On success it resets the stored route
 * state to inactive status, no current or next site and no open points. If the main screen exists,
 * it is refreshed and may show a summary built from the reply's point, kilometer, picture and
 * barcode counts; the finish-route screen is then closed. A failed reply shows the error on that
 * screen, while offline handling and exceptions only log.
 */
package il.co.evvelia.amnir.amnirdriver;

import il.co.evvelia.aipmlib.AL;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class SendFinishRouteToWS extends SendToWS {
    private final int kilometers;
    private final int weightDocNum;
    private final FinishRouteActivity parent;

    public SendFinishRouteToWS(int kilometers, FinishRouteActivity parent) {
        super("endRoute", parent, false, 10000);

        // weightDocNum is always sent as 0.
        weightDocNum = 0;

        this.parent = parent;
        this.kilometers = kilometers;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject()
                .put("kilometers", kilometers)
                .put("weightDocNum", weightDocNum);
    }

    @Override
    protected void treatJSONReply(JSONObject resObj, boolean httpRequestSucceeded, String errorText) throws JSONException
    {
        if (httpRequestSucceeded) {
            Utils.setStatus(getCallerContext(), Utils.STATUS_INACTIVE);
            Utils.setCurSiteInfo(getCallerContext(), null);
            Utils.setNextSiteInfo(getCallerContext(), null);
            Utils.setOpenPointsExist(getCallerContext(), false);

            String succeededText = getCallerContext().getString(R.string.SendFinishRoute_succeeded);
            AL.logInfo(succeededText);

            if (MainActivity.curInstance != null) {
                MainActivity.curInstance.statusChanged();
                MainActivity.safeToast(succeededText);
                // statusChanged runs both before and after this refresh, which is given errorText.
                MainActivity.curInstance.refreshParams(errorText);
                MainActivity.curInstance.statusChanged();

                if (resObj.has("donePoints") && !resObj.isNull("donePoints")) {
                    // A summary is shown only when donePoints, km and noPic are all present and
                    // non-null; otherwise nothing extra appears.
                    if (resObj.has("km") && !resObj.isNull("km") && resObj.has("noPic") && !resObj.isNull("noPic")) {
                        int finishedLocs = (Integer) resObj.get("donePoints");
                        int KMs = (Integer) resObj.get("km");
                        Integer noPic = (Integer) resObj.get("noPic");
                        // The base message takes done points, then kilometers, e.g. 12 and 85. A
                        // picture part is added only when noPic > 0.
                        String finMessage = MessageFormat.format(parent.getString(R.string.end_route_message), finishedLocs, KMs);

                        if (noPic > 0) {
                            finMessage += MessageFormat.format(parent.getString(R.string.end_route_pic), noPic);
                        }

                        // The barcode part needs both counts and is added only when barcodeReq >
                        // 0, with the scanned count first, e.g. 7 of 10.
                        if (resObj.has("barcodeReq") && !resObj.isNull("barcodeReq")) {
                            if (resObj.has("barcodeScanned") && !resObj.isNull("barcodeScanned")) {
                                Integer barcodeReq = (Integer) resObj.get("barcodeReq");
                                Integer barcodeScanned = (Integer) resObj.get("barcodeScanned");

                                if (barcodeReq > 0) {
                                    finMessage += MessageFormat.format(parent.getString(R.string.end_route_barcode), barcodeScanned, barcodeReq);
                                }
                            }
                        }

                        MainActivity.curInstance.showFinMessage(finMessage);
                    }
                }
            }
            // Closes the finish screen on success even when the main screen is gone.
            parent.finish();
        } else {
            // On failure the screen stays open and the route state is left untouched.
            parent.showError(errorText);
        }
    }

    @Override
    protected void treatOfflineState() {
        // Offline, the route is not ended locally; only a warning is logged.
        AL.logWarning("Arrived to treatOfflineState of SendFinishRouteToWS");
    }

    @Override
    protected void treatError(Throwable ex) {
        AL.logWarning("In SendFinishRouteToWS", ex);

        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.refreshParams("Send End-Route failed");
        }
    }
}
