/*
 * Drives the finder and the report screen through ExampleCaller under Robolectric, as a user
 * would. After each step that starts a screen, next checks that the intent names the expected
 * activity and builds that activity from the same intent, so its extras reach it as in a real
 * start. Rows are built straight from each list's adapter, so clicks and field reads go through
 * the views the adapter hands out. The report test also reads the request the caller's Sender kept
 * and the file the screen saved.
 */
package il.co.evvelia.aipmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import il.co.evvelia.aipmlib.components.AL_ComponentParameter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

/** L1 finder and L2 report screen, opened by the example caller as any caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibScreensTest {

    /**
     * setup creates, starts and resumes the activity from the recorded intent; the assertion first
     * checks that the component's class name matches.
     */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static View row(ListView list, int i) {
        // A null convert view makes the adapter build a fresh row for position i, so reading after
        // a data change needs a new call.
        return list.getAdapter().getView(i, null, list);
    }

    static void filter(FinderActivity f, String s) {
        ((EditText) f.findViewById(R.id.edFilter)).setText(s);
    }

    @Test
    public void finderNarrowsTheListAndReturnsOneOrManyCodes() {
        ExampleCaller caller = Robolectric.setupActivity(ExampleCaller.class);
        caller.site.requestFocus();
        // The typed letters match two of the three names.
        caller.site.setText("port");     // letters typed in the field open the finder on them
        FinderActivity finder = next(caller, FinderActivity.class);
        ListView list = finder.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Case is ignored and each word must match, so only the one name holding both words stays.
        filter(finder, "ash PORT");
        assertEquals(1, list.getAdapter().getCount());
        filter(finder, "port");
        // In the many-value finder, taps mark rows and the OK button returns them, joined by
        // commas in code order.
        row(list, 0).performClick();
        row(list, 1).performClick();
        finder.btnOkClick(null);
        assertEquals("10,20", caller.site.getText().toString());
        assertTrue(finder.isFinishing());
        caller.site.clearFocus();        // leaving the field checks each of the codes
        // The value reflects the text only after leaving the field has checked the codes.
        assertEquals("10,20", caller.site.getValue());

        AL_ComponentParameter one = new AL_ComponentParameter(caller);
        TreeMap<String, String> sites = new TreeMap<>();
        sites.put("10", "Haifa port");
        sites.put("30", "Jerusalem depot");
        // false gives a single-value field, whose finder closes on the first tap with no OK
        // button.
        one.setFinderData(sites, false);
        one.performClick();
        one.performClick();              // a double tap opens the finder unfiltered
        finder = next(caller, FinderActivity.class);
        filter(finder, "jeru");
        row(finder.getListView(), 0).performClick();
        assertEquals("30", one.getText().toString());
        assertTrue(finder.isFinishing());
    }

    @Test
    public void reportScreenFillsParametersAndSendsThroughTheCallersSender() throws Exception {
        // The saved set has id 5 and name "Night"; its values reach the report's parameters by
        // matching programField to the parameter names.
        CatReportParameters night = new CatReportParameters(new JSONObject("{header:{setId:5,userId:3,name:'Night'},"
                + "parameters:[{programField:'route',fieldValue:'12'},{programField:'driver',fieldValue:'Dana'},"
                + "{programField:'company',fieldValue:'42'}]}"));
        TreeMap<Integer, CatReportParameters> sets = new TreeMap<>();
        sets.put(5, night);
        ExampleCaller caller = Robolectric.setupActivity(ExampleCaller.class);
        // The serialized map becomes the screen's table of saved parameter sets.
        caller.openReport(AL_Conversions.serializeToString(sets));
        ReportViewerActivity viewer = next(caller, ReportViewerActivity.class);
        ListView list = viewer.getListView();
        assertEquals(2, list.getAdapter().getCount());      // the hidden parameter is not shown
        // Before any set is chosen, route shows its default "7".
        assertEquals("7", ((EditText) row(list, 0).findViewById(R.id.parameter_int)).getText().toString());

        viewer.parSets.setValue(5);                          // the saved set "5 - Night"
        // The choice updates the list through posted work, so the looper runs before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", ((EditText) row(list, 0).findViewById(R.id.parameter_int)).getText().toString());
        ((EditText) row(list, 1).findViewById(R.id.parameter_rtl)).setText("Dan");
        ((RadioButton) viewer.findViewById(R.id.type_xlsx)).setChecked(true);
        // This Sender replies at once, so by the next line the request is stored, the file written
        // and the share intent started.
        viewer.createAndShare(null);

        JSONObject request = ExampleCaller.Sender.lastRequest;
        // Choosing the xlsx type made outputType 2.
        assertEquals(2, request.getInt("outputType"));
        assertEquals("DailyReport", request.getString("reportClassName"));
        // The hidden company comes first with its default value, then the shown parameters in list
        // order with their edited values.
        String sent = "[{\"name\":\"company\",\"value\":\"42\"},{\"name\":\"route\",\"value\":\"12\"},{\"name\":\"driver\",\"value\":\"Dan\"}]";
        assertEquals(sent, request.getJSONArray("parameters").toString());
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("office@mail.example", share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The screen saves the reply under files/others using the reply's fileName.
        byte[] file = Files.readAllBytes(new File(viewer.getFilesDir(), "others/daily.txt").toPath());
        // The decoded content is written with a UTF-8 byte order mark in front.
        assertEquals("\uFEFF" + sent, new String(file, StandardCharsets.UTF_8));
        assertTrue(viewer.isFinishing());

        caller.openReport(null);                              // the last sent values come back
        list = next(caller, ReportViewerActivity.class).getListView();
        assertEquals("12", ((EditText) row(list, 0).findViewById(R.id.parameter_int)).getText().toString());
        assertEquals("Dan", ((EditText) row(list, 1).findViewById(R.id.parameter_rtl)).getText().toString());
    }
}
