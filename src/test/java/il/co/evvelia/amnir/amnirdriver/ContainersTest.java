/*
 * Tests loading containers and unloading them at a point or outside one. They check the required
 * signatures, that typed quantities survive a device rotation, and the reports the backend
 * receives. Helpers idle the main looper before touching list rows, recreate screens, and press
 * the unloading button, answering its open-points question when one is due. Signature results are
 * fed back with ContSteps.signed instead of running the signature screen.
 */
package il.co.evvelia.amnir.amnirdriver;

import static il.co.evvelia.amnir.amnirdriver.ContSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.ExifInterface;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;

import com.google.gson.JsonObject;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Backend;

/** Jobs A10 (loading containers) and A11 (unloading containers). */
public class ContainersTest extends AppTestBase {

    private static void typeQuantity(ListView lines, int row, String qty) {
        // Idling first runs pending UI work, so the row exists when getChildAt reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) lines.getChildAt(row).findViewById(R.id.containerRow_loadQty)).setText(qty);
    }

    /** The device is turned: the screen is made anew, and the row shows the quantity typed before. */
    private static <T extends Activity> T turned(ActivityController<T> screen, int row, String qty) {
        // recreate runs the save and restore of a configuration change on the same controller.
        T a = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lines = a.findViewById(R.id.containers_lines);
        assertEquals(qty, ((EditText) lines.getChildAt(row).findViewById(R.id.containerRow_loadQty)).getText().toString());
        return a;
    }

    /** The signature the backend got is the compressed copy with the location written in. */
    private static void assertGeoTagged(JsonObject report, String field) throws IOException {
        // The field holds the JPEG as Base64 without line wraps; an EXIF GPS latitude tag shows
        // that the location was written in.
        byte[] jpg = Base64.decode(report.get(field).getAsString(), Base64.NO_WRAP);
        assertNotNull(field, new ExifInterface(new ByteArrayInputStream(jpg)).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
    }

    @Test
    public void loadingNeedsBothSignaturesAndIsRecorded() throws IOException {
        MainActivity m = mainScreen("1001", Utils.PROD_TYPE_AMNIR);
        m.loading(null);
        ActivityController<ContainersActivity> screen = Robolectric.buildActivity(ContainersActivity.class, started(m, ContainersActivity.class)).setup();
        ContainersActivity c = screen.get();
        ListView lines = c.findViewById(R.id.containers_lines);
        // Two container lines are offered; the second gets the quantity.
        assertEquals(2, lines.getAdapter().getCount());
        typeQuantity(lines, 1, "3");

        c.submit(null);
        // Without signatures, submit is refused with the supplier-signature message first, then
        // with the driver's.
        assertEquals(c.getString(R.string.signature_mand), toast());
        c.sign(null);
        shadowOf(c).receiveResult(started(c, SignatureActivity.class), Activity.RESULT_OK, signed("Supplier", "S-7"));
        c.submit(null);
        assertEquals(c.getString(R.string.signature_drv_mand), toast());
        c.drvSign(null);
        shadowOf(c).receiveResult(started(c, SignatureActivity.class), Activity.RESULT_OK, signed("Driver", "D-1"));
        // The rotation comes after both signatures, so they and the quantity must survive
        // recreation for the submit to pass.
        c = turned(screen, 1, "3");
        c.submit(null);

        assertTrue(c.isFinishing());
        waitFor("loading report", () -> Backend.driver("1001").loadings.size() == 1);
        JsonObject report = Backend.driver("1001").loadings.get(0);
        // Containers are reported in list order: index 1 is L2, holding the 3 typed into row 1.
        JsonObject l2 = report.getAsJsonArray("containers").get(1).getAsJsonObject();
        assertEquals("L2", l2.get("id").getAsString());
        assertEquals(3, l2.get("loadQty").getAsInt());
        assertEquals("Supplier", report.get("signerName").getAsString());
        assertEquals("D-1", report.get("drvSignerNumber").getAsString());
        assertGeoTagged(report, "sign");
        assertGeoTagged(report, "drvSign");
    }

    /** Presses the main screen's unloading button; with points still open, the backend's count is asked about first and Yes pressed. */
    private static void unload(MainActivity m, int open) {
        press(m, "Unloading containers");
        if (open > 0) {
            // The count is formatted into the question as a string, so 3 reads as "3".
            String question = MessageFormat.format(m.getString(R.string.main_unload_open_points), String.valueOf(open));
            // The count arrives from the backend in the background, so the wait lasts until the
            // latest dialog shows exactly this question.
            waitFor(question, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Idling lets the press, or the Yes answer, start its screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unloadingAtAPointReportsWithSignature() throws IOException {
        MainActivity m = RouteJobsTest.startedRoute("1003", "Hadera Depot");
        // Entering 301 first makes this an unloading at a point.
        AtPointTest.enter(m, 301);
        waitFor("entry", () -> "current".equals(Backend.driver("1003").points.get(301).state));
        unload(m, 0);   // no other point is open: no question
        ActivityController<ContainersUnLoadActivity> screen = Robolectric.buildActivity(ContainersUnLoadActivity.class, started(m, ContainersUnLoadActivity.class)).setup();
        ContainersUnLoadActivity u = screen.get();
        ListView lines = u.findViewById(R.id.containers_lines);
        assertEquals(2, lines.getAdapter().getCount());
        typeQuantity(lines, 0, "2");

        u.submit(null);
        // Unloading needs only the one signature.
        assertEquals(u.getString(R.string.unloading_signature_mand), toast());
        u.sign(null);
        shadowOf(u).receiveResult(started(u, SignatureActivity.class), Activity.RESULT_OK, signed("Depot", "U-5"));
        u = turned(screen, 0, "2");
        u.submit(null);

        waitFor("unloading report", () -> Backend.driver("1003").unloadings.size() == 1);
        JsonObject report = Backend.driver("1003").unloadings.get(0);
        JsonObject c1 = report.getAsJsonArray("containers").get(0).getAsJsonObject();
        assertEquals("C1", c1.get("id").getAsString());
        assertEquals(2, c1.get("loadQty").getAsInt());
        assertGeoTagged(report, "sign");
    }

    @Test
    public void unloadingWithOpenPointsAsksFirstAndOutsideAPointHasNothing() {
        MainActivity m = onRoute("1001");
        unload(m, 3);
        // After Yes, driver 1001 is outside any point and has nothing to unload, which is shown as
        // a toast.
        assertEquals(m.getString(R.string.no_loading_items), toast());
    }
}
