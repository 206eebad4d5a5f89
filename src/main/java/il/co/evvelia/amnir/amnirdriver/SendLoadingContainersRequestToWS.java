/*
 * Asks the server for the containers to load, sending an empty request body. It then opens
 * ContainersActivity with the returned list serialized into an intent extra, or shows a toast when
 * the list is empty or missing. Every path (success, failed reply, offline and exception) stops
 * the main screen's waiting indicator when the main screen exists.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Intent;

import il.co.evvelia.aipmlib.AL;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class SendLoadingContainersRequestToWS extends SendToWS {
    private final MainActivity caller;

    public SendLoadingContainersRequestToWS(MainActivity parent) {
        super("getLoadingContainers", parent, false, 4000);
        this.caller = parent;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        return new JSONObject();
    }

    @Override
    protected void treatJSONReply(JSONObject resObj, boolean httpRequestSucceeded, String errorText) throws JSONException {
        AL.logInfo("In LoadinfContainersRequestToWS treatJsonReply");
        int arrayLen = 0;
        // Starts empty so that a reply without containers takes the toast branch.
        ContainerInfo[] loCont = new ContainerInfo[0];
        if (httpRequestSucceeded) {
            if (resObj.has("containers") && !resObj.isNull("containers")) {
                JSONArray contArray = resObj.getJSONArray("containers");
                loCont = new ContainerInfo[contArray.length()];

                // arrayLen counts the converted entries and ends equal to the array length; it is
                // then the count tested below.
                for (int i = 0; i < loCont.length; i++) {
                    loCont[arrayLen] = Utils.jsonToContainerInfo(contArray.getJSONObject(i));
                    arrayLen++;
                }
                loCont = Arrays.copyOf(loCont, arrayLen);
            }

            if (arrayLen != 0) {
                Intent intent = new Intent(caller, ContainersActivity.class);
                // Passed as a string made by Utils.serializeToString under the EXTRA_CONTAINERS
                // key.
                intent.putExtra(ContainersActivity.EXTRA_CONTAINERS, Utils.serializeToString(loCont));
                this.caller.startActivity(intent);
            } else {
                MainActivity.safeToast(caller.getString(R.string.no_loading_items));
            }

            if (MainActivity.curInstance != null) {
                MainActivity.curInstance.safeStopShowWaiting();
            }
        } else {
            // Sends the error text to the caller directly, while the indicator is stopped through
            // MainActivity.curInstance.
            this.caller.refreshParams(errorText);

            if (MainActivity.curInstance != null) {
                MainActivity.curInstance.safeStopShowWaiting();
            }

            AL.logWarning(errorText);
        }
    }

    @Override
    protected void treatOfflineState() {
        // Offline, both the no-connection toast and stopping the indicator depend on the main
        // screen existing.
        if(MainActivity.curInstance != null) {
            MainActivity.safeToast(caller.getString(R.string.no_connection));
            MainActivity.curInstance.safeStopShowWaiting();
        }
    }

    @Override
    protected void treatError(Throwable ex) {
        AL.logWarning("In LoadingContainersRequest", ex);

        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.refreshParams("Send Loading Containers-request failed");
            MainActivity.curInstance.safeStopShowWaiting();
        }
    }
}
