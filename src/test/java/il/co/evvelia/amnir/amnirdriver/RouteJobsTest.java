/*
 * Drives the main screen's route jobs end to end against the stub backend. The backend holds
 * per-driver data for drivers 1001, 1002 and 1003, which the tests read and change to set up each
 * case; driver 9999 is unknown to it. Shared helpers start a route, open the point chooser or the
 * start-route question screen from the intent the main screen launched, and reach the input of one
 * question row. Child screens are built from those intents and their results handed back through
 * receiveResult. Background requests are awaited, and the main looper is idled where the screens
 * post work.
 */
package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** Route jobs from the main screen: settings (A1), start (A2), choose (A3), tomorrow (A4), enter (A5), assistant (A9), finish (A15). */
public class RouteJobsTest extends AppTestBase {

    /** Starts the route of a driver without questions: the next point shows, and today's offline copy arrives. */
    static MainActivity startedRoute(String driver, String nextPoint) {
        MainActivity main = mainScreen(driver, Utils.PROD_TYPE_AMNIR_ECLIPSE);
        main.startRoute(null);
        // Only the lifecycle of the start screen is run and nothing is answered, so this helper
        // fits drivers whose start has no questions, as 1002 and 1003 are used here.
        Robolectric.buildActivity(StartRouteActivity.class, started(main, StartRouteActivity.class)).setup();
        // The offline copy is fetched in the background; waiting for it keeps the chooser tests
        // that follow from depending on its timing.
        waitFor("offline copy", () -> Utils.getDataForOffline(main) != null);
        assertTrue(text(main, R.id.next_point_name).endsWith(nextPoint));
        assertTrue(text(main, R.id.main_status).endsWith(main.getString(R.string.status_between_points)));
        return main;
    }

    static PointChooserActivity chooser(MainActivity main, Intent[] request) {
        // The launched intent is returned through the one-element array so a caller can hand the
        // chooser's result back with it, as a5 does.
        request[0] = started(main, PointChooserActivity.class);
        return Robolectric.buildActivity(PointChooserActivity.class, request[0]).setup().get();
    }

    static ListView lines(Activity chooser) {
        return chooser.findViewById(R.id.pointChooser_lines);
    }

    @Test
    public void a1_settingsThroughControlsAndErrorLine() {
        // A freshly built main screen; driver and product type are set through the controls rather
        // than stored first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.driver_id_edit)).setText("9999");
        main.setDriver(null);
        ((Spinner) main.findViewById(R.id.prod_type_spinner)).setSelection(Utils.PROD_TYPE_TEST);
        main.setProdType(null);
        assertEquals(Utils.PROD_TYPE_TEST, Utils.getProdType(main));
        assertTrue(text(main, R.id.main_prod_type).contains("Test"));
        assertTrue(text(main, R.id.main_driver).contains("9999"));
        assertTrue(text(main, R.id.main_status).endsWith(main.getString(R.string.status_inactive)));
        // No route has started, so no next point is shown.
        assertEquals("", text(main, R.id.next_point_name));

        // The unknown driver 9999 makes the start fail, and the backend's message appears on the
        // error line.
        main.startRoute(null);   // the backend does not know the driver
        waitFor("error line", () -> text(main, R.id.error_message).contains("Unknown driver 9999"));
        ((EditText) main.findViewById(R.id.driver_id_edit)).setText("1003");
        main.setDriver(null);
        // The looper is idled before the check so that work posted by setDriver has run and the
        // error line has been cleared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1003", Utils.getDriverId(main));
        assertEquals("", text(main, R.id.error_message));
    }

    /** The question screen of driver 1001's route start, laid out: rows truck (choice), fuel (number), note. */
    static ListView questions(StartRouteActivity[] screen, Intent request) {
        // The screen is returned through screen[0] so the caller can submit it. The looper is
        // idled so the rows are laid out before getChildAt reads them.
        screen[0] = Robolectric.buildActivity(StartRouteActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen[0].findViewById(R.id.startRoute_lines);
    }

    static View answer(ListView lines, int row) {
        // Each row is a ViewGroup whose second child is the input: a Spinner for the truck, an
        // EditText for the fuel and the note.
        return ((ViewGroup) lines.getChildAt(row)).getChildAt(1);
    }

    @Test
    public void a2_startRouteAnsweringItsQuestions() {
        MainActivity main = mainScreen("1001", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        main.startRoute(null);
        StartRouteActivity[] screen = new StartRouteActivity[1];
        ListView lines = questions(screen, started(main, StartRouteActivity.class));
        assertEquals(3, lines.getChildCount());
        ((Spinner) answer(lines, 0)).setSelection(1);
        // Only the truck is set, so the local check refuses the submit with a toast and the screen
        // stays open.
        screen[0].submit(null);   // the mandatory fuel is empty
        assertEquals("Please fill in: Fuel (litres)", ShadowToast.getTextOfLatestToast());
        assertFalse(screen[0].isFinishing());

        ((EditText) answer(lines, 1)).setText("40");
        screen[0].submit(null);
        assertTrue(screen[0].isFinishing());
        waitFor("next point", () -> text(main, R.id.next_point_name).endsWith("Haifa Port"));
        assertTrue(text(main, R.id.main_status).endsWith(main.getString(R.string.status_between_points)));
        Backend.Driver d = Backend.driver("1001");
        // Spinner position 1 stands for truck "12-345-67"; the fuel is sent as the text typed.
        assertEquals("12-345-67", d.answers.get("truck"));
        assertEquals("40", d.answers.get("fuel"));
        assertTrue(text(main, R.id.main_route).contains("R-1001"));
    }

    @Test
    public void a2_answersRefusedByTheBackendShowOnTheErrorLine() {
        MainActivity main = mainScreen("1001", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        main.startRoute(null);
        StartRouteActivity[] screen = new StartRouteActivity[1];
        ListView lines = questions(screen, started(main, StartRouteActivity.class));
        ((Spinner) answer(lines, 0)).setSelection(1);
        ((EditText) answer(lines, 1)).setText("forty");
        // "forty" fills the mandatory field, so it passes the local check; the backend refuses it,
        // the error line shows why, and no answers are stored or next point shown.
        screen[0].submit(null);
        waitFor("error line", () -> text(main, R.id.error_message).equals("Not a number: Fuel (litres)"));
        assertFalse(Backend.driver("1001").answered);
        assertEquals("", text(main, R.id.next_point_name));
    }

    @Test
    public void a2_refusedStartWhileTheMainScreenIsGone() {
        MainActivity main = mainScreen("9999", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        Utils.setRouteId(main, "R-9999");
        SendStartRouteToWS start = new SendStartRouteToWS(main, 20000);
        // The start request is run directly, without the question screen, so the main screen can
        // be dropped while its reply is still pending.
        Utils.executeAsyncTask(start);
        MainActivity.curInstance = null;   // the main screen was destroyed before the reply came
        waitFor("refusal", () -> start.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // Every started activity is drained, and none may be the question screen that a refused
        // start with a live main screen would open.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(StartRouteActivity.class.getName()));
        assertEquals("R-9999", Utils.getRouteId(main));
    }

    /** Stored copies an older build wrote can't be read back: the lists come from the backend instead. */
    @Test
    public void a3_chooseWithUnreadableStoredCopies() {
        MainActivity main = startedRoute("1002", "Akko Hotel");
        // commit writes at once, so choosePoint reads the replaced values rather than the good
        // copies stored by startedRoute.
        main.getSharedPreferences(Utils.PREFERENCES_NAME, 0).edit().putString(Utils.PREFERENCES_DATA_FOR_OFFLINE, "AAAA")
                .putString(Utils.PREFERENCES_VISAITED_AND_SKIPPED, "AAAA").commit();
        main.choosePoint(null);
        assertEquals(2, lines(chooser(main, new Intent[1])).getAdapter().getCount());
        // At least one getPoints request went to the backend in place of the stored copy.
        assertFalse(Backend.received("getPoints").stream().allMatch(r -> r.get("forOffline").getAsBoolean()));
    }

    /** Visited points are not in the offline copy: they are asked of the backend. */
    @Test
    public void a3_visitedPointsWhileAnOfflineCopyIsStored() {
        MainActivity main = startedRoute("1002", "Akko Hotel");
        // 201 is marked visited at the backend only; the stored offline copy still holds the state
        // from before.
        Backend.driver("1002").points.get(201).state = "visited";
        Utils.executeAsyncTask(new SendPointsRequestToWS(false, true, false, false, true, MainActivity.TYPE_ENTER_POINT, main, false));
        ListView lines = lines(chooser(main, new Intent[1]));
        // Only point 201 is listed, the one that is visited, so the list was fetched from the
        // backend.
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals(201, ((SiteInfo) lines.getAdapter().getItem(0)).id);
    }

    @Test
    public void a2_answersOfRowsScrolledOutOfSight() {
        JsonArray asked = Backend.driver("1001").data.getAsJsonArray("parameters");
        // Fifteen copies of the third question, named note1 to note15, make 18 rows, more than the
        // list lays out at once.
        for (int i = 1; i <= 15; i++) {
            JsonObject q = asked.get(2).getAsJsonObject().deepCopy();
            q.addProperty("name", "note" + i);
            asked.add(q);
        }
        MainActivity main = mainScreen("1001", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        main.startRoute(null);
        StartRouteActivity[] screen = new StartRouteActivity[1];
        ListView lines = questions(screen, started(main, StartRouteActivity.class));
        // Fewer than 18 laid-out children means some rows are out of sight, which is the case
        // under test.
        assertTrue(lines.getChildCount() < 18);
        ((Spinner) answer(lines, 0)).setSelection(1);
        ((EditText) answer(lines, 1)).setText("40");
        // Scrolling to row 17 and idling lays out the end of the list, so the last child is then
        // note15's row.
        lines.setSelection(17);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) answer(lines, lines.getChildCount() - 1)).setText("last");
        screen[0].submit(null);
        assertTrue(screen[0].isFinishing());
        waitFor("answers", () -> Backend.driver("1001").answered);
        assertEquals("40", Backend.driver("1001").answers.get("fuel"));
        assertEquals("last", Backend.driver("1001").answers.get("note15"));
    }

    @Test
    public void a3_emptyListPlaceholderChoosesNothing() {
        // Driver 1003 gets an empty points array, so the chooser has nothing real to offer.
        Backend.driver("1003").data.add("points", new JsonArray());
        MainActivity main = mainScreen("1003", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        main.startRoute(null);
        waitFor("offline copy", () -> Utils.getDataForOffline(main) != null);
        main.choosePoint(null);
        PointChooserActivity chooser = chooser(main, new Intent[1]);
        // An empty list still shows one placeholder row; clicking it finishes the chooser with
        // RESULT_CANCELED rather than a point.
        assertEquals(1, lines(chooser).getAdapter().getCount());
        lines(chooser).performItemClick(null, 0, 0);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }

    @Test
    public void a3_chooseFromTheOfflineCopyWithFilterUrgentAndDetails() {
        MainActivity main = startedRoute("1002", "Akko Hotel");
        main.choosePoint(null);
        Intent[] request = new Intent[1];
        PointChooserActivity chooser = chooser(main, request);
        // Every getPoints request carried forOffline, so the list was built from the stored copy.
        assertTrue(Backend.received("getPoints").stream().allMatch(r -> r.get("forOffline").getAsBoolean()));   // served locally
        ListView lines = lines(chooser);
        assertEquals(2, lines.getAdapter().getCount());
        ((EditText) chooser.findViewById(R.id.filter)).setText("beach");
        assertEquals(1, lines.getAdapter().getCount());
        ((EditText) chooser.findViewById(R.id.filter)).setText("");
        ((CheckBox) chooser.findViewById(R.id.urgent)).setChecked(true);
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("1 of 2", text(chooser, R.id.selected));

        // A long press on row 0 opens the point's details, which show its address.
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, 0);
        Intent info = started(chooser, PointInfoActivity.class);
        PointInfoActivity details = Robolectric.buildActivity(PointInfoActivity.class, info).setup().get();
        assertEquals("Beach Rd, Nahariya", text(details, R.id.PointInfo_address));
    }

    @Test
    public void a4_tomorrowIsViewOnly() {
        MainActivity main = mainScreen("1001", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        main.tomorrow(null);
        PointChooserActivity chooser = chooser(main, new Intent[1]);
        ListView lines = lines(chooser);
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("Afula Market", ((SiteInfo) lines.getAdapter().getItem(1)).name);
        // The tomorrow list has no item click listener, so a point can be viewed but not chosen.
        assertNull(lines.getOnItemClickListener());
    }

    @Test
    public void a5_enterChosenPointWithChangeReason() {
        MainActivity main = startedRoute("1002", "Akko Hotel");
        main.choosePoint(null);
        Intent[] request = new Intent[1];
        PointChooserActivity chooser = chooser(main, request);
        // Row 1 is not the planned next point, so the main screen asks for a reason; reason 21 is
        // then sent as changePointReason.
        lines(chooser).performItemClick(null, 1, 0);   // not the planned next point
        shadowOf(main).receiveResult(request[0], Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        main.dialogComboSelected(MainActivity.DIALOG_CHANGE_REASON, 21);
        Intent exit = started(main, ExitSiteActivity.class);
        // A point chosen from the list passes no barcode on to the exit screen.
        assertFalse(exit.hasExtra(ExitSiteActivity.EXTRA_BY_BARCODE));
        assertTrue(text(main, R.id.main_status).endsWith(main.getString(R.string.status_in_point)));
        assertEquals(202, Utils.getCurSiteInfo(main).id);
        waitFor("entry at the backend", () -> Backend.driver("1002").points.get(202).state.equals("current"));
        assertEquals(21, Backend.driver("1002").points.get(202).enter.get("changePointReason").getAsInt());
    }

    @Test
    public void a5_enterPointFoundByBarcode() {
        MainActivity main = startedRoute("1002", "Akko Hotel");
        main.scanPoint(null);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // "RC999" matches no open point and only shows a dialog; the second scan, "RC201", enters
        // point 201 and passes the barcode on.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RC999"));
        assertEquals("No open point has the barcode RC999", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        main.scanPoint(null);
        scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RC201"));
        assertEquals("RC201", started(main, ExitSiteActivity.class).getStringExtra(ExitSiteActivity.EXTRA_BY_BARCODE));
        assertEquals(201, Utils.getCurSiteInfo(main).id);
        waitFor("entry at the backend", () -> Backend.driver("1002").points.get(201).state.equals("current"));
    }

    /** Driver 1001 on route with 101 and 102 done, so the assistant point 103 is next. */
    static MainActivity atAssistantPoint() {
        MainActivity main = mainScreen("1001", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        main.startRoute(null);
        Intent questions = started(main, StartRouteActivity.class);
        // 101 and 102 are marked visited after the start request but before the answers are
        // submitted, so the next point given is the assistant point 103.
        Backend.driver("1001").points.get(101).state = "visited";
        Backend.driver("1001").points.get(102).state = "visited";
        StartRouteActivity[] screen = new StartRouteActivity[1];
        ListView lines = questions(screen, questions);
        ((Spinner) answer(lines, 0)).setSelection(2);
        ((EditText) answer(lines, 1)).setText("5");
        screen[0].submit(null);
        waitFor("assistant point", () -> text(main, R.id.next_point_name).contains("Nesher Mall"));
        return main;
    }

    @Test
    public void a9_takeAssistantPoint() {
        MainActivity main = atAssistantPoint();
        main.takeAssistant(null);
        waitFor("taken", () -> Backend.driver("1001").points.get(103).assistantTaken);
        // Once the point is taken it is no longer flagged as an assistant point, though its name
        // stays the same.
        waitFor("normal point", () -> !Utils.getNextSiteInfo(main).isDriverAssistant);
        assertTrue(text(main, R.id.next_point_name).contains("Nesher Mall"));
        // Skipping is checked on the device first, so no skipAssistant request reaches the
        // backend.
        main.skipAssistant(null);   // no longer an assistant point: refused before sending
        assertEquals(main.getString(R.string.main_no_assistant_point), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(Backend.received("skipAssistant").isEmpty());
    }

    @Test
    public void a9_skipAssistantPoint() {
        MainActivity main = atAssistantPoint();
        main.skipAssistant(null);
        // Skipping moves the next point on to Tirat Carmel Clinic, and the backend marks 103
        // skipped.
        waitFor("next point", () -> text(main, R.id.next_point_name).endsWith("Tirat Carmel Clinic"));
        assertTrue(Backend.driver("1001").points.get(103).state.equals("skipped"));
    }

    @Test
    public void a15_finishRouteWithKilometres() {
        MainActivity main = startedRoute("1003", "Hadera Depot");
        main.finishRoute(null);
        FinishRouteActivity finish = Robolectric.buildActivity(FinishRouteActivity.class, started(main, FinishRouteActivity.class)).setup().get();
        EditText km = finish.findViewById(R.id.finish_route_km);
        // Both "-5" and an empty field are refused with the invalid message, and the looper is
        // idled each time before the error line is read; no endRoute request is sent.
        for (String refused : new String[]{"-5", ""}) {
            km.setText(refused);
            finish.submit(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(finish.getString(R.string.finishRoute_invalid), text(finish, R.id.error_message));
        }
        assertTrue(Backend.received("endRoute").isEmpty());
        km.setText("120");
        finish.submit(null);
        // The summary reports 0 points done and the 120 km typed, and the backend stores the same
        // km and marks the route ended.
        waitFor("summary", () -> text(main, R.id.main_fin_message).equals("Route ended: 0 points done, 120 km."));
        assertTrue(finish.isFinishing());
        assertEquals(Integer.valueOf(120), Backend.driver("1003").km);
        assertTrue(Backend.driver("1003").ended);
        assertTrue(text(main, R.id.main_status).endsWith(main.getString(R.string.status_inactive)));
    }
}
