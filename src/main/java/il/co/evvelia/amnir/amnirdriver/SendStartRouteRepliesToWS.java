/*
 * Sends the start-of-route answers as two JSON arrays, parameterNames and parameterValues, each
 * keeping its source array's order. On success, the status becomes between points, the current
 * site is cleared, and Utils.treatNextPoint reads the next point from the reply before
 * MainActivity is refreshed. On failure, MainActivity.sendStartRouteRepliesFailed gets the
 * message, or the device beeps when no instance exists. Offline, no state is changed; the device
 * beeps and the cannot-access-server warning is shown and logged.
 */
package il.co.evvelia.amnir.amnirdriver;

import il.co.evvelia.aipmlib.AL;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendStartRouteRepliesToWS extends SendToWS {
    private final String[] names;
    private final String[] values;
    private StartRouteActivity caller;
    public SendStartRouteRepliesToWS(String[] names, String[] values, StartRouteActivity caller) {
        super("startRouteReplies", caller, false, 20000);
        this.names = names;
        this.values = values;
        this.caller = caller;
    }

    @Override
    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {
        if (ok) {
            Utils.setStatus(getCallerContext(), Utils.STATUS_BETWEEN_POINTS);
            Utils.setCurSiteInfo(getCallerContext(), null);
            Utils.treatNextPoint(reply, getCallerContext());
            if (MainActivity.curInstance != null) {
                MainActivity.curInstance.statusChanged();
                MainActivity.curInstance.refreshParams(null);
            }
        } else {
            AL.logWarning(msg);
            if (MainActivity.curInstance != null)
                MainActivity.curInstance.sendStartRouteRepliesFailed(msg);
            else
                Utils.beep();
        }
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        // Names and values are paired by index, so names[i] goes with values[i]; their lengths are
        // not checked here.
        JSONArray names = new JSONArray(Arrays.asList(this.names));
        JSONArray values = new JSONArray(Arrays.asList(this.values));
        return new JSONObject()
                .put("parameterNames",  names)
                .put("parameterValues", values);
    }

    @Override
    protected void treatOfflineState() {
        Utils.beep();
        // The warning text comes from the app's string resources, so it follows the device
        // language.
        String msg = getCallerContext().getString(R.string.warn_cannot_access_server);
        MainActivity.safeToast(msg);
        AL.logWarning(msg);
    }

    @Override
    protected void treatError(Throwable ex) {
        AL.logWarning("In sendStartRouteReplies", ex);
        if (MainActivity.curInstance != null)
            MainActivity.curInstance.refreshParams("Send replies failed");
    }
}
