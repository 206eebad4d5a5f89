/*
 * Builds the "updLoadingContainers" request, which uploads a batch of containers together with two
 * signatures: one from a signer and one from the driver, each with a name, a number and a file
 * name. The constructor only keeps its arguments. getJSONToSend turns both signature byte arrays
 * into Base64 text and each container into JSON through Utils.containerInfoToJson. The reply,
 * offline and error hooks are all empty, so this class does nothing with the outcome of the send.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendLoadingContainersToWS extends SendToWS {
    private final ContainerInfo[] containers;
    private final byte[] data;
    private final String signerName;
    private final String signerNumber;
    private final String fileName;
    private final byte[] drvSign;
    private final String drvSignerName;
    private final String drvSignerNumber;
    private final String drvFileName;
    private final ContainersActivity parent;

    public SendLoadingContainersToWS(ContainersActivity context, ContainerInfo[] containers, byte[] data,
                                     String signerName, String signerNumber, String fileName, byte[] drvSign,
                                     String drvSignerName, String drvSignerNumber, String drvFileName) {
        super("updLoadingContainers", context, true, 2000);
        parent = context;
        this.containers = containers;
        this.data = data;
        this.signerName = signerName;
        this.signerNumber = signerNumber;
        this.fileName = fileName;
        this.drvSign = drvSign;
        this.drvSignerName = drvSignerName;
        this.drvSignerNumber = drvSignerNumber;
        this.drvFileName = drvFileName;
    }

    @Override
    protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        // NO_WRAP keeps the Base64 text on a single line, so it fits inside a JSON string value
        // without embedded line breaks.
        String sign = Base64.encodeToString(data, Base64.NO_WRAP);
        // The local drvSign shadows the byte-array field, so the field must be read as
        // this.drvSign. From here on, the name refers to the Base64 text that is put into the
        // JSON.
        String drvSign = Base64.encodeToString(this.drvSign, Base64.NO_WRAP);
        JSONArray cont = new JSONArray();
        // Containers keep their array order in the JSON array; an empty containers array sends an
        // empty "containers" list.
        for (int i=0; i<containers.length; ++i) {
            cont.put(Utils.containerInfoToJson(containers[i]));
        }
        return new JSONObject()
                .put("containers", cont)
                .put("signerNumber", signerNumber)
                .put("signerName", signerName)
                .put("sign", sign)
                .put("fileName", fileName)
                .put("drvSignerNumber", drvSignerNumber)
                .put("drvSignerName", drvSignerName)
                .put("drvSign", drvSign)
                .put("drvFileName", drvFileName);
    }

    @Override
    protected void treatOfflineState() {

    }

    @Override
    protected void treatError(Throwable ex) {

    }
}
