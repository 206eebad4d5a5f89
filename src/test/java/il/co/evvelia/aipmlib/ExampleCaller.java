/*
 * Hosts the library's screens and dialogs for the tests. It builds a code field backed by a
 * three-entry code-to-name map, opens the report screen through a builder, and records every
 * dialog answer in one list. The report screen does its sending through the nested Sender. Each of
 * the three listener callbacks appends a "dialogId:answer" string to answers, so a test reads a
 * single ordered list to see which dialogs replied and with what. Sender keeps the request it was
 * given in a static field and replies with a Base64 text file made from the request's parameter
 * array.
 */
package il.co.evvelia.aipmlib;

import android.os.Bundle;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import il.co.evvelia.aipmlib.components.AL_ComponentParameter;
import il.co.evvelia.aipmlib.lang.AL_DialogBoolean;
import il.co.evvelia.aipmlib.lang.AL_DialogCombo;
import il.co.evvelia.aipmlib.lang.AL_DialogConfirmation;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Example of a caller using the library: a code field with a finder, the report screen fed through
 * the caller's ReportRequestSender, and the dialogs answering to the caller.
 */
public class ExampleCaller extends AppCompatActivity implements AL_DialogBoolean.AL_DialogBooleanListener,
        AL_DialogConfirmation.AL_DialogConfirmationListener, AL_DialogCombo.AL_DialogComboListener {
    /**
     * Public and final so tests read it directly; it is never cleared, so answers pile up for the
     * life of this activity instance.
     */
    public final ArrayList<String> answers = new ArrayList<>();
    /**
     * Public so tests can drive the field's focus, text and value directly.
     */
    public AL_ComponentParameter site;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView for the views built
        // here to use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Hands the application to the library before any library component is created below.
        AL.setApplication(getApplication());
        // Keys are strings in a TreeMap, so they sort as text; these three come out as "10", "20",
        // "30".
        TreeMap<String, String> sites = new TreeMap<>();
        sites.put("10", "Haifa port");
        sites.put("20", "Ashdod port");
        sites.put("30", "Jerusalem depot");
        site = new AL_ComponentParameter(this);
        // With true the finder returns several codes joined by commas, as "10,20" in
        // LibScreensTest; with false one tap returns a single code.
        site.setFinderData(sites, true);   // double tap, or typing 3+ letters, opens FinderActivity
        setContentView(site);
    }

    /**
     * The table is a serialized map of saved parameter sets, or null; LibScreensTest reopens with
     * null and gets back the values sent last. The "company" parameter has no label and true as
     * its last argument, and the report list does not show it.
     */
    public void openReport(String catRepParametersTable) {
        ReportViewerActivity.create("DailyReport")
                .setTitle("Daily report")
                .setDefaultEmail("office@mail.example")
                .addParameter("route", "Route", ReportViewerActivity.ParameterType.Int, "7", false)
                .addParameter("driver", "Driver", ReportViewerActivity.ParameterType.RtlString, "", false)
                .addParameter("company", null, ReportViewerActivity.ParameterType.LtrString, "42", true)
                .setCatRepParametersTable(catRepParametersTable)
                .start(this, Sender.class);
    }

    public void askToLeave() {
        // Per LibFormsTest, the first flag lets the back key answer Quit; pressing the third
        // button reports Neutral.
        AL_DialogBoolean.showDialog(1, "Leave the route?", "Yes", "No", "Later", this, true, false);
    }

    @Override
    public void dialogConfirmed(int dialogId, AL_DialogBoolean.Reply option) {
        // Records the reply by name, e.g. "1:Neutral".
        answers.add(dialogId + ":" + option);
    }

    @Override
    public void dialogConfirmed(int dialogId) {
        // A confirmation carries no choice, so "OK" stands for the answer, e.g. "2:OK".
        answers.add(dialogId + ":OK");
    }

    @Override
    public void dialogComboSelected(int dialogId, int selectedOptionId) {
        // Records the option's id, not its position: the second item of ids {11, 12} gives "3:12".
        answers.add(dialogId + ":" + selectedOptionId);
    }

    /**
     * The caller's part of the report screen. A real caller posts the request to its report server
     * off the main thread; this one makes a text report of the parameters it was given.
     */
    public static class Sender implements ReportRequestSender {
        /**
         * Static because the report screen works on its own Sender made by createRealInstance, not
         * on the one the test can reach; each doExecute overwrites it.
         */
        public static JSONObject lastRequest;
        private JSONObject request;
        private ReportViewerActivity viewer;

        @Override
        public ReportRequestSender createRealInstance(JSONObject jsonParams, ReportViewerActivity reportViewerActivity) {
            // The class passed to start only serves to make this call; each request gets a fresh
            // Sender bound to its parameters and its screen.
            Sender s = new Sender();
            s.request = jsonParams;
            s.viewer = reportViewerActivity;
            return s;
        }

        @Override
        public void doExecute() {
            // Stored first, so the test can read the request even if building the reply fails.
            lastRequest = request;
            try {
                // The file content is the JSON text of the parameters array in UTF-8, so the saved
                // file can be compared with the array that was sent.
                byte[] text = request.getJSONArray("parameters").toString().getBytes(StandardCharsets.UTF_8);
                // The reply names the file, gives its bytes in Base64 without line breaks, and
                // says how the text is encoded.
                viewer.treatSendReply(new JSONObject().put("fileName", "daily.txt")
                        .put("content", Base64.encodeToString(text, Base64.NO_WRAP)).put("stringEncoding", "UTF-8"));
            } catch (JSONException e) {
                // A JSON failure goes to the screen's error path instead of the reply path.
                viewer.treatSendError(null, e);
            }
        }
    }
}
