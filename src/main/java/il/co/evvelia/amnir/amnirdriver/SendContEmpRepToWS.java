/*
 * Sends a contractor-employee report to the server and closes the report screen afterwards. On
 * success or when offline, it first marks the matching stored contractor employee as handled.
 * getJSONToSend packs the entered fields and an optional Base64 photo. treatJSONReply and
 * treatOfflineState update the stored list, show a toast and finish the activity, while treatError
 * only logs and updates the main screen's status text.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.util.Base64;
import android.widget.Toast;

import il.co.evvelia.aipmlib.AL;

import org.json.JSONException;
import org.json.JSONObject;

public class SendContEmpRepToWS extends SendToWS {

    ContEmployeesRepActivity ctx;
    String firstName;
    String lastName;
    Integer empId;
    String birthDay;
    byte[] pic;
    Integer contId;
    boolean noEmp;
    String remark;


    public SendContEmpRepToWS(ContEmployeesRepActivity ctx, String firstName, String lastName, Integer empId,
                    String birthDay, byte[] pic, Integer contId, String remark, boolean noEmp)
    {
        super("updateContEmployees", ctx, true, 10000);
        this.ctx = ctx;
        this.firstName = firstName;
        this. lastName = lastName;
        this. empId = empId;
        this. birthDay = birthDay;
        this. pic = pic;
        this. contId = contId;
        this.noEmp = noEmp;
        this.remark = remark;
    }

    @Override
    protected JSONObject getJSONToSend() throws JSONException {
        String base64EncodedString = null;

        // NO_WRAP keeps the Base64 text free of line breaks. Without a photo the value stays null,
        // and org.json's put then leaves the "pic" key out.
        if (pic != null)
            base64EncodedString = Base64.encodeToString(pic, Base64.NO_WRAP);

        return new JSONObject()
                .put("firstName", firstName)
                .put("lastName", lastName)
                .put("empId", empId)
                .put("birthDay", birthDay)
                .put("contId", contId)
                .put("noEmp", noEmp)
                .put("remark", remark)
                .put("pic", base64EncodedString);
    }

    @Override
    protected void treatJSONReply(JSONObject resObj, boolean httpRequestSucceeded, String errorText) throws JSONException
    {
        if (httpRequestSucceeded) {
            // Marks the handled contractor by setting kod to 0 in the first entry whose kod equals
            // contId, then saves the whole list back. A missing or empty list is left as it is.
            KodAndText[] contEmployees = Utils.getContEmployees(ctx);

            if (contEmployees != null && contEmployees.length > 0) {
                for (int i = 0; i < contEmployees.length; i++) {
                    if (contEmployees[i].kod == contId) {
                        contEmployees[i].kod = 0;
                        break;
                    }
                }

                Utils.setContEmployees(ctx, contEmployees);
            }

            Toast.makeText(getCallerContext(), R.string.process_succeded, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getCallerContext(), R.string.process_failed, Toast.LENGTH_SHORT).show();
        }

        // The activity is closed after both success and failure, so the user sees only the toast.
        ctx.finish();
    }

    @Override
    protected void treatOfflineState() {

        KodAndText[] contEmployees = Utils.getContEmployees(ctx);

        if (contEmployees != null && contEmployees.length > 0) {
            for (int i = 0; i < contEmployees.length; i++) {
                if (contEmployees[i].kod == contId) {
                    contEmployees[i].kod = 0;
                    break;
                }
            }

            Utils.setContEmployees(ctx, contEmployees);
        }

        // Offline, the report counts as done: the same entry is marked and the success toast is
        // shown.
        Toast.makeText(getCallerContext(), R.string.process_succeded, Toast.LENGTH_SHORT).show();

        ctx.finish();
    }

    @Override
    protected void treatError(Throwable ex) {
        // Does not finish the activity; only the log and the main screen's status text reflect the
        // error.
        AL.logWarning("In SendContEmpRepToWS", ex);

        if (MainActivity.curInstance != null) {
            MainActivity.curInstance.refreshParams("Send Cont Emp Rep failed");
        }
    }
}
