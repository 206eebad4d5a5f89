/*
 * Drives a driver's work at a point from start of route to exit, undo, reset and skip, and checks
 * both the screens' refusals and what the backend records for each point. The helpers chain
 * together: routeStarted starts driver 1001's route and sends its answers, enter picks a point
 * from the chooser and opens its exit screen, and camera, sign, containers and submit play the
 * screens that the exit screen launches. Robolectric records started screens without running them,
 * so each result is handed back by hand with receiveResult. Backend state is read through
 * Backend.driver, and waits poll the main looper until background replies land.
 */
package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** Work at a point (jobs A6-A8): exit report, undo, details and pictures, skip. */
public class AtPointTest extends AppTestBase {

    /** Driver 1001 starts the route, answers the questions, and opens the main screen. */
    static MainActivity routeStarted() {
        MainActivity main = mainScreen("1001", Utils.PROD_TYPE_AMNIR_ECLIPSE);
        main.startRoute(null);
        // The questions screen is built from the intent that startRoute fired, so the reply task
        // below has that screen as its activity.
        StartRouteActivity questions = Robolectric.buildActivity(StartRouteActivity.class, started(main, StartRouteActivity.class)).setup().get();
        // The replies go straight through the send task rather than through the screen's inputs.
        // Names pair by position with values, so the note is sent empty.
        Utils.executeAsyncTask(new SendStartRouteRepliesToWS(new String[]{"truck", "fuel", "note"}, new String[]{"12-345-67", "40", ""}, questions));
        // Both conditions are needed: the backend flag shows the answers arrived, and the stored
        // next point shows the app handled the reply, which enter compares against.
        waitFor("answers", () -> Backend.driver("1001").answered && Utils.getNextSiteInfo(main) != null);
        return main;
    }

    /** The point chosen from the list is entered, and its exit screen opens. */
    static ExitSiteActivity enter(MainActivity main, int pointId) {
        main.choosePoint(null);
        // The chooser's intent carries every offered point as a serialized SiteInfo array under
        // "extra_points".
        Intent chooser = started(main, PointChooserActivity.class);
        SiteInfo chosen = null;
        // If no offered point has pointId, chosen stays null and that null is what gets handed
        // back.
        for (SiteInfo si : (SiteInfo[]) Utils.deSerializeFromString(chooser.getStringExtra("extra_points")))
            if (si.id == pointId) chosen = si;
        // The planned next point is read before the result is handed back, because the comparison
        // below needs the plan as it stood before the choice.
        SiteInfo next = Utils.getNextSiteInfo(main);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(MainActivity.BACKHINT_POINT_INFO, Utils.serializeToString(chosen)));
        // Choosing a point other than the planned one makes the app ask why. The change-reason
        // combo is answered with 21, which the backend records as changePointReason. For example,
        // the plan says 101: choosing 104 takes this branch, and choosing 101 does not.
        if (next != null && next.id != pointId)
            main.dialogComboSelected(MainActivity.DIALOG_CHANGE_REASON, 21);
        return Robolectric.buildActivity(ExitSiteActivity.class, started(main, ExitSiteActivity.class)).setup().get();
    }

    static String warning() {
        // Gives the message of the most recent alert dialog, or null when none has been shown in
        // this test; the tests read it right after each refused step.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The system camera: writes a small JPEG where the app asked, and reports success. */
    static void camera(Activity from) throws Exception {
        // Activity.class takes the next started intent of any kind, so the action check below is
        // what proves a camera request was made.
        Intent capture = started(from, Activity.class);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pictures", uri.getPathSegments().get(0));   // file_paths.xml: external Pictures/
        // The file is named by the URI's last segment and placed inside the external Pictures dir,
        // where the FileProvider URI points. No camera runs, so this write is the whole capture.
        try (OutputStream out = new FileOutputStream(new File(from.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment()))) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // An empty result intent is enough, because the picture already sits where the app asked
        // for it.
        shadowOf(from).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /** SignatureActivity: a stroke on the Signature view, name and number, save; an accepted result goes back. */
    static SignatureActivity sign(Activity from, String name, String number) {
        Intent intent = started(from, SignatureActivity.class);
        SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        // Down at (5,5) and up at (40,30), both with the same timestamp, give the Signature view
        // one stroke before save.
        long t = SystemClock.uptimeMillis();
        s.mSignature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        s.mSignature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40, 30, 0));
        setText(s, R.id.signerName, name);
        setText(s, R.id.signerNumber, number);
        s.save(null);
        // When save refuses its input, no result is set and nothing is passed back, so the caller
        // can check the toast and the null result.
        if (shadowOf(s).getResultIntent() != null)
            shadowOf(from).receiveResult(intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        return s;
    }

    /** ContainersSiteActivity with the given load quantities, submitted; its result reaches the exit screen when accepted. */
    static ActivityController<ContainersSiteActivity> containers(ExitSiteActivity exit, String... loadQty) {
        press(exit, "Containers report");
        // The started intent is written to a Parcel and read back before it builds the screen, so
        // the screen sees only what survives parcelling.
        ActivityController<ContainersSiteActivity> cont = Robolectric.buildActivity(ContainersSiteActivity.class,
                ContSteps.parcelled(started(exit, ContainersSiteActivity.class), Intent.CREATOR)).setup();
        ListView rows = cont.get().findViewById(R.id.containers_lines);
        // Quantities fill the rows in order, with loadQty[0] going to the first row. Rows beyond
        // the array keep what the screen showed.
        for (int i = 0; i < loadQty.length; i++)
            ((EditText) rows.getChildAt(i).findViewById(R.id.containerRow_loadQty)).setText(loadQty[i]);
        submit(exit, cont.get());
        return cont;
    }

    static void submit(ExitSiteActivity exit, ContainersSiteActivity cont) {
        cont.submit(null);
        // A refused submit sets no result, so the exit screen hears nothing. The screen's own
        // intent serves as the request to match.
        if (shadowOf(cont).getResultIntent() != null)
            shadowOf(exit).receiveResult(cont.getIntent(), shadowOf(cont).getResultCode(), shadowOf(cont).getResultIntent());
    }

    @Test
    public void exitReportWithEveryStep() throws Exception {
        MainActivity main = routeStarted();
        ExitSiteActivity exit = enter(main, 101);
        Backend.Point p = Backend.driver("1001").points.get(101);
        // Entering alone moves the point to "current" on the backend before any exit data is sent.
        assertEquals("current", p.state);

        setText(exit, R.id.exit_site_quantity_value, "5");
        setText(exit, R.id.exit_site_bags_in, "2");
        setText(exit, R.id.exit_site_bags_out, "1");
        setText(exit, R.id.exit_site_containers_value, "2");
        ((Spinner) exit.findViewById(R.id.exitSite_remark)).setSelection(1);
        assertFalse(exit.findViewById(R.id.exit_site_containers_layout).isShown());   // site containers: maintenance only

        // steps still missing: submit refused
        exit.submit(null);
        // Only the general step warning appears, and p.exit staying null shows that nothing was
        // sent.
        assertEquals(exit.getString(R.string.ExitSite_operation_warning), warning());
        assertNull(p.exit);

        // the external scanner (long press on the scan button)
        exit.findViewById(R.id.exitSite_scan).performLongClick();
        // The long press starts the external scanner, picked up as whatever screen is started
        // next. Its reply carries the code in the SCAN_RESULT extra.
        Intent scan = started(exit, Activity.class);
        shadowOf(exit).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7290001"));
        waitFor("scan", () -> exit.curSite.scanDone);

        // The before-start picture comes first; exitRulesRefuseIncompleteInput shows that the
        // reverse order is refused.
        exit.picture(exit.findViewById(R.id.exitSite_pictureBeforeStart));
        camera(exit);
        waitFor("picture before", () -> exit.curSite.pictureBeforeStartDone);
        exit.picture(exit.findViewById(R.id.exitSite_picture));
        camera(exit);
        waitFor("picture after", () -> exit.curSite.pictureDone);

        exit.sign(null);
        sign(exit, "Dana", "12345");
        waitFor("signature", () -> exit.curSite.signDone);
        // The sign-needed label changes to the done text once the signature is accepted.
        assertEquals(exit.getString(R.string.ExitSite_needed_done), ((TextView) exit.findViewById(R.id.exitSite_sign_needed)).getText().toString());

        exit.submit(null);
        // With every step done, submit finishes the screen at once; the report reaches the backend
        // afterwards, hence the wait.
        assertTrue(exit.isFinishing());
        waitFor("exit", () -> Utils.getNextSiteInfo(main) != null);
        assertEquals("visited", p.state);
        assertEquals(5, p.exit.get("quantity").getAsInt());
        // Spinner position 1, chosen above, arrives as remark code 11.
        assertEquals(11, p.exit.get("fieldRemarkKod").getAsInt());
        assertEquals(2, p.exit.get("bagsIn").getAsInt());
        // One picture before and one after make the two pictures.
        assertEquals(2, p.pictures.size());
        assertEquals("Dana", p.signatures.get(0).get("signerName").getAsString());
        assertEquals("7290001", p.scans.get(0).get("value").getAsString());
        // With 101 visited, the plan's next point is 102, and the main screen names it.
        assertEquals(102, Utils.getNextSiteInfo(main).id);
        assertTrue(((TextView) main.findViewById(R.id.next_point_name)).getText().toString().contains("Kiryat Ata School"));
    }

    @Test
    public void undoDetailsPicturesAndReset() {
        MainActivity main = routeStarted();
        // The planned next point is 101, so entering 104 goes through the change reason in enter.
        ExitSiteActivity exit = enter(main, 104);
        Backend.Point p = Backend.driver("1001").points.get(104);
        assertEquals("current", p.state);
        assertEquals(21, p.enter.get("changePointReason").getAsInt());

        exit.pointDetails(null);
        PointInfoActivity info = Robolectric.buildActivity(PointInfoActivity.class, started(exit, PointInfoActivity.class)).setup().get();
        // The point info screen, opened from the exit screen, shows the address the backend holds
        // for 104.
        assertEquals("Herzl 10, Tirat Carmel", ((TextView) info.findViewById(R.id.PointInfo_address)).getText().toString());

        p.site.getAsJsonArray("earlierPictures").add("bm90IGEgcGljdHVyZQ==");   // one that does not decode
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device: no bitmap for it
        exit.pictures(null);
        // Earlier pictures load in the background, so the wait ends only when the slider dialog is
        // the latest dialog.
        waitFor("earlier pictures", () -> ShadowDialog.getLatestDialog() instanceof ImageSliderDialog);
        // The dialog still opens although one entry yields no bitmap.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, exit.curSite.lastImages.size());

        // Undo finishes the screen only after its reply arrives. The point goes back to "open",
        // and the app returns to between points with no current site.
        exit.undo(null);
        waitFor("undo", exit::isFinishing);
        assertEquals("open", p.state);
        assertEquals(Utils.STATUS_BETWEEN_POINTS, Utils.getStatus(main));
        assertNull(Utils.getCurSiteInfo(main));
        assertEquals(101, Utils.getNextSiteInfo(main).id);   // the plan's next point, from the undo's reply
        assertTrue(text(main, R.id.next_point_name).endsWith("Haifa Port"));

        // reset from the menu of the exit screen: back to inactive, main screen follows
        ExitSiteActivity again = enter(main, 104);
        waitFor("entry again", () -> p.enter != null);
        assertEquals(21, p.enter.get("changePointReason").getAsInt());
        // The reset item sits in the exit screen's menu and finishes that screen at once.
        assertTrue(shadowOf(again).clickMenuItem(R.id.all_action_reset));
        assertTrue(again.isFinishing());
        // Idling lets the main screen apply the reset before its status and label are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Utils.STATUS_INACTIVE, Utils.getStatus(main));
        assertTrue(text(main, R.id.main_status).endsWith(main.getString(R.string.status_inactive)));
    }

    @Test
    public void skipWithReasonsThenAllRemaining() throws Exception {
        MainActivity main = routeStarted();
        ExitSiteActivity exit = enter(main, 101);
        exit.skip(null);
        Intent skipIntent = started(exit, SkipPointActivity.class);
        SkipPointActivity skip = Robolectric.buildActivity(SkipPointActivity.class, skipIntent).setup().get();
        Spinner reason = skip.findViewById(R.id.skipPoint_reason);
        // The refusals come in order: first no reason at all, then each picked reason's own
        // requirement.
        skip.submit(null);
        assertEquals(skip.getString(R.string.skipPoint_reason_missing), warning());
        reason.setSelection(2);   // "Customer refused": point 101 needs a signature for it
        skip.submit(null);
        assertEquals(skip.getString(R.string.skipPoint_sign_needed), warning());
        reason.setSelection(1);   // "Container missing": needs a picture
        skip.submit(null);
        assertEquals(skip.getString(R.string.skipPoint_picture_needed), warning());
        // The picture goes through the same camera helper, this time started by the skip screen.
        skip.picture(null);
        camera(skip);
        String done = skip.getString(R.string.ExitSite_needed_done);
        // The done label is polled because the picture is handled asynchronously.
        waitFor("skip picture", () -> done.equals(((TextView) skip.findViewById(R.id.skipPoint_picture_done)).getText().toString()));
        skip.submit(null);
        waitFor("skip", skip::isFinishing);
        // Only after the skip screen's result is handed back does the exit screen finish.
        shadowOf(exit).receiveResult(skipIntent, shadowOf(skip).getResultCode(), shadowOf(skip).getResultIntent());
        assertTrue(exit.isFinishing());
        Backend.Point p = Backend.driver("1001").points.get(101);
        assertEquals("skipped", p.state);
        // Reason position 1 arrives as code 4.
        assertEquals(4, p.skip.get("reasonKod").getAsInt());
        assertEquals(Utils.STATUS_BETWEEN_POINTS, Utils.getStatus(main));

        // all remaining points, from the skip list's first row
        main.skipPoint(null);
        Intent list = started(main, PointChooserActivity.class);
        PointChooserActivity chooser = Robolectric.buildActivity(PointChooserActivity.class, list).setup().get();
        ListView rows = chooser.findViewById(R.id.pointChooser_lines);
        // performItemClick needs a view, so one is built from the adapter for position 0, the row
        // that skips every remaining point.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shadowOf(main).receiveResult(list, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Intent allIntent = started(main, SkipPointActivity.class);
        // The chooser's result leads the main screen to open the skip screen with EXTRA_ALL_POINTS
        // set.
        assertTrue(allIntent.getBooleanExtra(SkipPointActivity.EXTRA_ALL_POINTS, false));
        SkipPointActivity all = Robolectric.buildActivity(SkipPointActivity.class, allIntent).setup().get();
        ((Spinner) all.findViewById(R.id.skipPoint_reason)).setSelection(1);   // "Site closed"
        all.submit(null);
        waitFor("skip all", all::isFinishing);
        shadowOf(main).receiveResult(allIntent, shadowOf(all).getResultCode(), shadowOf(all).getResultIntent());
        // One submit skips every remaining point, 102 to 105; 101 was skipped already.
        for (int id : new int[]{102, 103, 104, 105})
            assertEquals("skipped", Backend.driver("1001").points.get(id).state);
        // No next point remains, so the main screen's next point name is empty.
        assertNull(Utils.getNextSiteInfo(main));
        assertEquals("", text(main, R.id.next_point_name));
    }

    /** The offline copy refreshed while the driver is in his only point holds no open point; he skips that point. */
    @Test
    public void skipInPointWhenTheOfflineCopyHasNoOpenPoint() {
        // Driver 1003's only point is 301.
        MainActivity main = RouteJobsTest.startedRoute("1003", "Hadera Depot");
        ExitSiteActivity exit = enter(main, 301);
        Backend.Point p = Backend.driver("1003").points.get(301);
        // The entry reply must land first, so the refresh below happens while the driver is in the
        // point.
        waitFor("entry", () -> p.state.equals("current"));
        Utils.executeAsyncTask(new SendOfflineDataRequestToWS(main));   // the location service's periodic refresh
        waitFor("empty copy", () -> Utils.getDataForOffline(main).openSites.length == 0);
        exit.skip(null);
        SkipPointActivity skip = Robolectric.buildActivity(SkipPointActivity.class, started(exit, SkipPointActivity.class)).setup().get();
        ((Spinner) skip.findViewById(R.id.skipPoint_reason)).setSelection(2);   // "Customer refused"
        skip.submit(null);
        // The skip is still sent and recorded, although the offline copy lists no open point.
        waitFor("skip", () -> p.state.equals("skipped"));
    }

    @Test
    public void exitRulesRefuseIncompleteInput() {
        ExitSiteActivity exit = enter(routeStarted(), 101);
        // Signing before the bags are filled is refused.
        exit.sign(null);
        assertEquals(exit.getString(R.string.ExitSite_sign_bags_warning), warning());
        // The before-start picture needs the scan first.
        exit.picture(exit.findViewById(R.id.exitSite_pictureBeforeStart));
        assertEquals(exit.getString(R.string.ExitSite_scanOrderWarning), warning());
        ((android.widget.CheckBox) exit.findViewById(R.id.exitSite_chkCantScanBarcode)).performClick();
        // Ticking cannot-scan lifts the scan requirement, yet the after picture is still refused
        // before the before-start picture.
        exit.picture(exit.findViewById(R.id.exitSite_picture));
        assertEquals(exit.getString(R.string.ExitSite_pictureOrderWarning), warning());

        // Quantity checks run in order: missing, then out of range, then zero without a remark.
        exit.submit(null);
        assertEquals(exit.getString(R.string.ExitSite_quantity_missing), warning());
        setText(exit, R.id.exit_site_quantity_value, "25");
        exit.submit(null);
        // The warning is formatted with the range 0 to 20, which 25 exceeds.
        assertEquals(MessageFormat.format(exit.getString(R.string.ExitSize_invalid_quantity), 0, 20), warning());
        setText(exit, R.id.exit_site_quantity_value, "0");
        exit.submit(null);
        assertEquals(exit.getString(R.string.ExitSite_quantity_zero_must_have_remark), warning());
        Spinner remark = exit.findViewById(R.id.exitSite_remark);
        remark.setSelection(3);   // "Nothing to collect": quantity 0 only
        setText(exit, R.id.exit_site_quantity_value, "3");
        exit.submit(null);
        // The remark's own name is filled into the warning.
        assertEquals(MessageFormat.format(exit.getString(R.string.ExitSite_quantity_must_be_zero), "Nothing to collect"), warning());
        remark.setSelection(2);   // "Damaged container": needs a picture
        exit.submit(null);
        assertEquals(MessageFormat.format(exit.getString(R.string.ExitSite_picture_needed_for_remark), "Damaged container"), warning());
        // After all these refusals, nothing has reached the backend.
        assertNull(Backend.driver("1001").points.get(101).exit);

        // the signature screen wants the name, then the number
        setText(exit, R.id.exit_site_bags_in, "1");
        // Bags and containers are filled so that sign passes its bags check and opens the
        // signature screen.
        setText(exit, R.id.exit_site_bags_out, "1");
        setText(exit, R.id.exit_site_containers_value, "1");
        exit.sign(null);
        // A name of a single space counts as missing.
        SignatureActivity s = sign(exit, " ", "");
        assertEquals(s.getString(R.string.signerNameMissing), ShadowToast.getTextOfLatestToast());
        setText(s, R.id.signerName, "Dana");
        s.save(null);
        assertEquals(s.getString(R.string.signerNumberMissing), ShadowToast.getTextOfLatestToast());
        // No result was set, so the exit screen never received a signature.
        assertNull(shadowOf(s).getResultIntent());
    }

    @Test
    public void quantityBeforeAndAfterReportsTheDifference() {
        ExitSiteActivity exit = enter(routeStarted(), 102);
        // Point 102 shows a quantity-after field.
        assertEquals(View.VISIBLE, exit.findViewById(R.id.exit_site_quantity_after_value).getVisibility());
        setText(exit, R.id.exit_site_quantity_value, "3");
        setText(exit, R.id.exit_site_quantity_after_value, "4");
        exit.submit(null);
        // An after quantity of 4 is above the before quantity of 3, so it is refused.
        assertEquals(exit.getString(R.string.ExitSite_quantityValueAfterWarning), warning());
        setText(exit, R.id.exit_site_quantity_after_value, "1");
        exit.submit(null);
        Backend.Point p = Backend.driver("1001").points.get(102);
        waitFor("exit", () -> p.exit != null);
        // The reported quantity is the difference: 3 before minus 1 after gives 2.
        assertEquals(2, p.exit.get("quantity").getAsInt());
    }

    @Test
    public void maintenanceDriverReportsEverySiteContainer() {
        ExitSiteActivity exit = enter(RouteJobsTest.startedRoute("1003", "Hadera Depot"), 301);
        exit.submit(null);
        // Submit is refused until the site's containers are reported.
        assertEquals(exit.getString(R.string.ExitSite_rep_containers), warning());

        // a container left at quantity 0 needs a remark
        ActivityController<ContainersSiteActivity> screen = containers(exit, "3");
        ContainersSiteActivity cont = screen.get();
        // Only the first row got 3; the second stays at 0 without a remark, so submit shows
        // must_remark and sets no result.
        assertNull(shadowOf(cont).getResultIntent());
        assertEquals(cont.getString(R.string.must_remark), ShadowToast.getTextOfLatestToast());
        // the system ends the app while the driver is away, then brings the screen back from its copy of the intent
        // and the saved state: the typed quantity stays on show
        Bundle state = new Bundle();
        // State is saved before stop and destroy, as the system does before ending the process.
        screen.saveInstanceState(state).pause().stop().destroy();
        // The screen is rebuilt from the intent the exit screen started for result and from the
        // saved bundle, both passed through a Parcel.
        cont = Robolectric.buildActivity(ContainersSiteActivity.class, ContSteps.parcelled(shadowOf(exit).getNextStartedActivityForResult().intent, Intent.CREATOR))
                .setup(ContSteps.parcelled(state, Bundle.CREATOR)).get();
        ListView rows = cont.findViewById(R.id.containers_lines);
        assertEquals("3", ((EditText) rows.getChildAt(0).findViewById(R.id.containerRow_loadQty)).getText().toString());
        ((Spinner) rows.getChildAt(1).findViewById(R.id.containerSite_remark)).setSelection(2);
        // The second row's remark, position 2, arrives as code 32, and now the submit passes.
        submit(exit, cont);

        exit.submit(null);   // quantity 0 and "Maintenance done" come filled in
        Backend.Point p = Backend.driver("1003").points.get(301);
        waitFor("exit", () -> p.exit != null);
        // The remark filled in by the containers report is sent as code 66.
        assertEquals(66, p.exit.get("fieldRemarkKod").getAsInt());
        assertEquals(3, p.exit.getAsJsonArray("containersList").get(0).getAsJsonObject().get("loadQty").getAsInt());
        assertEquals(32, p.exit.getAsJsonArray("containersList").get(1).getAsJsonObject().get("remark").getAsInt());
    }
}
