package il.co.evvelia.amnir.amnirdriver;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the unloaded containers with the signer's signature under the "updUnloadingContainers"
 * operation; as SendLoadingContainersToWS, without the driver's signature.
 */
public class SendUnloadingContainersToWS extends SendToWS {
    private final ContainerInfo[] containers;
    private final byte[] data;
    private final String signerName;
    private final String signerNumber;
    private final String fileName;

    public SendUnloadingContainersToWS(ContainersUnLoadActivity context, ContainerInfo[] containers, byte[] data,
                                       String signerName, String signerNumber, String fileName) {
        // All outcomes of this request are ignored, so nothing waits for the reply.
        super("updUnloadingContainers", context, true, 2000);
        this.containers = containers;
        this.data = data;
        this.signerName = signerName;
        this.signerNumber = signerNumber;
        this.fileName = fileName;
    }

    /**
     * The reply, offline state and errors are all ignored: the screen closes as soon as the
     * request is started.
     */
    @Override
    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        // NO_WRAP keeps the signature's Base64 on one line, with no newlines inside the JSON
        // string.
        String sign = Base64.encodeToString(data, Base64.NO_WRAP);
        JSONArray cont = new JSONArray();
        // containers must not be null. An empty array sends an empty list.
        for (int i=0; i<containers.length; ++i) {
            cont.put(Utils.containerInfoToJson(containers[i]));
        }
        return new JSONObject()
                .put("containers", cont)
                .put("signerNumber", signerNumber)
                .put("signerName", signerName)
                .put("sign", sign)
                .put("fileName", fileName);
    }

    /**
     * Left empty on purpose, like treatJSONReply and treatError.
     */
    @Override
    protected void treatOfflineState() {

    }

    @Override
    protected void treatError(Throwable ex) {

    }
}
