/*
 * Tests the reclamation job and the barcode scanner screen. In the first test a driver on route
 * picks a point and tries to submit before scanning, which is refused. The driver then scans
 * through BarcodeFetcherActivity and submits. The main screen then marks the point visited and the
 * stub backend records the reclamation as visited. Results travel between the screens by hand
 * through receiveResult. A second test opens the scanner without a camera and checks that a tap on
 * its overlay leaves it open.
 */
package il.co.evvelia.amnir.amnirdriver;

import static il.co.evvelia.amnir.amnirdriver.ContSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import il.co.evvelia.amnir.amnirdriver.vision.BarcodeFetcherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Backend;

/** Job A12: a reclamation driver reclaims a point by the barcode the scanner screen reads. */
public class ReclamationTest extends AppTestBase {

    @Test
    public void pointIsReclaimedByItsScannedBarcode() {
        MainActivity m = onRoute("1002");
        m.reclamate(null);
        Intent chooser = started(m, PointChooserActivity.class);
        // The chooser's extra holds a serialized SiteInfo array; its first entry is the Akko
        // point, id 201 in the checks below.
        SiteInfo akko = ((SiteInfo[]) Utils.deSerializeFromString(chooser.getStringExtra(PointChooserActivity.EXTRA_POINTS)))[0];
        shadowOf(m).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.BACKHINT_POINT_INFO, Utils.serializeToString(akko)));
        Intent reclaim = started(m, ReclamatePointActivity.class);
        ReclamatePointActivity r = Robolectric.buildActivity(ReclamatePointActivity.class, reclaim).setup().get();
        assertEquals(Utils.getPointName(akko, m), ((TextView) r.findViewById(R.id.reclamate_point_name)).getText().toString());

        // Submitting with no barcode yet keeps the screen open and shows the scan-needed message
        // instead.
        r.submit(null);
        assertFalse(r.isFinishing());
        assertEquals(r.getString(R.string.reclamate_point_scan_needed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        r.scan(null);
        Intent scan = started(r, BarcodeFetcherActivity.class);
        assertEquals(BarcodeFetcherActivity.DO_SCAN, scan.getStringExtra(BarcodeFetcherActivity.OPERATION));
        // The scanner's reply "RC201" comes back under REPLY and is shown in the result field
        // before the second submit.
        shadowOf(r).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(BarcodeFetcherActivity.REPLY, "RC201"));
        assertEquals("RC201", ((TextView) r.findViewById(R.id.reclamatePoint_scan_result)).getText().toString());
        r.submit(null);

        assertTrue(r.isFinishing());
        // The reclaim screen's result is passed back to the main screen as the system would, which
        // records 201 as visited locally at once.
        shadowOf(m).receiveResult(reclaim, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        assertTrue(Utils.getVisitedAndSkipped(m).isVisited(201));
        // The backend hears of the reclamation asynchronously, so its record is awaited rather
        // than read at once.
        waitFor("reclamation", () -> Backend.driver("1002").points.get(201).reclamation != null);
        assertEquals("visited", Backend.driver("1002").points.get(201).state);
    }

    @Test
    public void scannerScreenOpensAndTakesATapWithoutACamera() {
        // The scan intent comes from the activity's own builder, so the extras match what the app
        // itself sends.
        Intent scan = BarcodeFetcherActivity.scanIntentBuilder(RuntimeEnvironment.getApplication()).build();
        BarcodeFetcherActivity b = Robolectric.buildActivity(BarcodeFetcherActivity.class, scan).setup().get();
        assertEquals(View.VISIBLE, b.findViewById(R.id.viewFinder).getVisibility());
        // With no camera, the capture button stays hidden while the view finder is still shown.
        assertEquals(View.GONE, b.findViewById(R.id.camera_capture_button).getVisibility());

        View overlay = b.findViewById(R.id.graphic_overlay);   // a tap to focus before any camera is bound
        // A down and an up 80 ms later at the same spot make a tap; no camera is bound yet, and
        // the tap must not end the activity.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 100, 100, 0));
        assertFalse(b.isFinishing());
    }
}
