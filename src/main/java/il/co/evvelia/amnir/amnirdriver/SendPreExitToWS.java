/*
 * Uploads one exit step for a point (a signature, a picture or a scanned value) under an operation
 * name chosen from its type. getJSONToSend always sends the point id, sourceAndPoint, the
 * location, beforeStart and isInternal, then adds the fields for that type. Outcomes are passed
 * back only to an ExitSiteActivity or a SkipPointActivity caller, through sendSucceeded or
 * sendFailed with the type. Any Throwable raised inside those callbacks is caught and logged, so
 * it does not propagate out of the handler.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Activity;
import android.util.Base64;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPreExitToWS extends SendToWS {
    private final int type;
    private final int pointId;
    private final double lat;
    private final double lng;
    private final String fileName;
    private final String signerNumber;
    private final String signerName;
    private final String scan;
    private final boolean isInternal;
    private final byte[] data;
    private final String sourceAndPoint;
    private final Activity caller;
    private boolean noBarcode;
    private boolean cannotReadBarcode;

    public SendPreExitToWS(int pointId, String sourceAndPoint, int type,
                           double lat, double lng, String fileName,
                           String scan, boolean noBarcode, boolean cannotReadBarcode,
                           String signerNumber, String signerName, boolean isInternal,
                           byte[] data, Activity caller) {
        // The operation name comes from a static helper because it must be computed before super
        // runs, when no instance fields are set yet.
        super(operationName(type), caller, true, 100);
        this.pointId = pointId;
        this.scan = scan;
        this.noBarcode = noBarcode;
        this.cannotReadBarcode = cannotReadBarcode;
        this.data = data;
        this.type = type;
        this.lat = lat;
        this.lng = lng;
        this.fileName = fileName;
        this.signerNumber = signerNumber;
        this.signerName = signerName;
        this.sourceAndPoint = sourceAndPoint;
        this.isInternal = isInternal;
        this.caller = caller;
    }

    // type 1 is a signature, 3 and 4 are pictures (4 before start), anything else a scan
    private static String operationName(int type) {
        String opName = "";
        switch (type) {
            case ExitSiteActivity.TYPE_SIGN:
                opName = "signature";
                break;
            case ExitSiteActivity.TYPE_PICTURE:
            case ExitSiteActivity.TYPE_PICTURE_BEFORE_START:
                opName = "picture";
                break;
            default:
                opName = "scan";
                break;
        }
        return opName;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        JSONObject obj = new JSONObject()
                .put("pointId", pointId)
                .put("sourceAndPoint",sourceAndPoint)
                .put("lat",lat)
                .put("lng",lng)
                .put("beforeStart",(type == ExitSiteActivity.TYPE_PICTURE_BEFORE_START ? "true" : "false"))
                .put("isInternal",isInternal);
        switch (type) {
            // This case has no break, so a signature request carries the signer number and name
            // and then falls into the picture case, which adds rawData and fileName.
            case ExitSiteActivity.TYPE_SIGN:
                obj.put("signerNumber", signerNumber);
                obj.put("signerName", signerName);
            case ExitSiteActivity.TYPE_PICTURE:
            case ExitSiteActivity.TYPE_PICTURE_BEFORE_START:
                obj.put("rawData", Base64.encodeToString(data, Base64.NO_WRAP))
                   .put("fileName", fileName);
                break;
            default:
                // Scan requests send the scanned value and both barcode flags instead of rawData
                // and fileName; no signer fields are sent.
                obj.put("value",scan);
                obj.put("noBarcode",noBarcode);
                obj.put("cannotReadBarcode",cannotReadBarcode);
                break;
        }
        return obj;
    }

    @Override
    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {
        try {
            if (ok) {
                // The two instanceof checks are independent, so for any other caller type a
                // successful reply has no visible effect.
                if (caller instanceof ExitSiteActivity)
                    ((ExitSiteActivity)caller).getCurrent().sendSucceeded(type);
                if (caller instanceof SkipPointActivity)
                    ((SkipPointActivity)caller).getCurrent().sendSucceeded(type);
            } else {
                AL.logWarning("sendPreExitToWS.treatJSonReply treatReply "+"ok="+ok+" msg="+msg);
                if (caller instanceof ExitSiteActivity)
                    ((ExitSiteActivity)caller).getCurrent().sendFailed(type, msg);
                // For a SkipPointActivity, a failure goes to the activity's own sendFailed, while
                // success goes through getCurrent().
                if (caller instanceof SkipPointActivity)
                    ((SkipPointActivity)caller).sendFailed(type, msg);
            }
        } catch (Throwable ex) {
            AL.logError("In SendPreExit type="+type, ex);
        }
    }

    @Override
    protected void treatOfflineState() {
        // In the offline state, the caller is told sendSucceeded with the same type, just as for a
        // successful reply.
        try {
            if (caller instanceof ExitSiteActivity)
                ((ExitSiteActivity)caller).getCurrent().sendSucceeded(type);
            if (caller instanceof SkipPointActivity)
                ((SkipPointActivity)caller).getCurrent().sendSucceeded(type);
        } catch (Throwable ex) {
            AL.logError("In SendPreExit.treatOfflineState type="+type, ex);
        }
    }

    @Override
    protected void treatError(Throwable ex) {
        // The refresh is wrapped separately, so an exception from refreshParams is logged with the
        // type rather than thrown out of the error handler.
        AL.logWarning("In SendPreExitToWS", ex) ;
        try {
            if (MainActivity.curInstance != null)
                MainActivity.curInstance.refreshParams("Send Exit-point failed");
        } catch (Throwable ex2) {
            AL.logError("In SendPreExit.treatError type="+type, ex2);
        }
    }
}
