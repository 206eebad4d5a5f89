/*
 * Fetches the pictures stored for a point, decodes them from Base64 into byte arrays and hands
 * them to the exit-site screen for display. Failed replies and exceptions go back to that screen
 * through undoFailed.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.util.Base64;

import il.co.evvelia.aipmlib.AL;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class SendGetPointPicturesToWS extends SendToWS {
    private final int pointId;
    private final ExitSiteActivity caller;

    public SendGetPointPicturesToWS(int pointId, ExitSiteActivity ctx) {
        super("getPointPictures", ctx, false, 10000);
        caller = ctx;
        this.pointId = pointId;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject().put("pointId", this.pointId);
    }

    @Override
    protected void treatJSONReply(JSONObject resObj, boolean httpRequestSucceeded, String errorText) throws JSONException {
        if (httpRequestSucceeded) {
            ArrayList<byte[]> photosByteArrays = new ArrayList<>();

            // A missing or null pictures key means showPicture is not called at all, while an
            // empty array calls it with an empty list.
            if (resObj.has("pictures") && !resObj.isNull("pictures")) {

                JSONArray picArray = resObj.getJSONArray("pictures");

                for (int i = 0; i < picArray.length(); i++) {

                    JSONObject picObject = picArray.getJSONObject(i);

                    // Each element's "pic" string is Base64 without line breaks.
                    byte[] photoByteArray = Base64.decode(picObject.getString("pic"), Base64.NO_WRAP);

                    photosByteArrays.add(photoByteArray);
                }

                this.caller.showPicture(photosByteArrays);
            }
        } else {
            this.caller.undoFailed(errorText);
        }
    }

    @Override
    protected void treatOfflineState() {
    }

    @Override
    protected void treatError(Throwable ex) {
        AL.logWarning("In SendGetPointPicturesToWS", ex);

        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.refreshParams("Send Get Point Pictures failed");
        }

        // Prefixes the exception message so the screen gets a readable reason.
        this.caller.undoFailed("Operation failed: " + ex.getMessage());
    }
}
