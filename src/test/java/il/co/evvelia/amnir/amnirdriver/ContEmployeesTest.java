/*
 * Checks the contractor-employee report. The main screen opens one report screen per contractor,
 * and each screen refuses bad input with a toast, one check at a time. Accepted reports reach the
 * backend, after which the main screen offers no more. bornIn sets a date through the picker
 * dialog. refused presses confirm and matches the latest toast.
 */
package il.co.evvelia.amnir.amnirdriver;

import static il.co.evvelia.amnir.amnirdriver.ContSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.Backend;

/** Job A13: the contractor employee report, its refusals, and the "no employee" report. */
public class ContEmployeesTest extends AppTestBase {

    private static void bornIn(ContEmployeesRepActivity a, int year) {
        // The date is set through the dialog and confirmed with its positive button; month 0, day
        // 15 is January 15. Idling lets the screen take the date.
        a.openDatePicker(null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void refused(ContEmployeesRepActivity a, int why) {
        a.confirm(null);
        assertEquals(a.getString(why), toast());
    }

    @Test
    public void reportsAreCheckedRecordedAndTakeTheContractorOffTheList() throws Exception {
        MainActivity m = onRoute("1001");
        m.contEmployees(null);
        // Two report screens start, one per contractor still to report (501 and 502 below). Both
        // intents are taken before either screen is built.
        Intent first = started(m, ContEmployeesRepActivity.class), second = started(m, ContEmployeesRepActivity.class);

        ActivityController<ContEmployeesRepActivity> shown = Robolectric.buildActivity(ContEmployeesRepActivity.class, first).setup();
        ContEmployeesRepActivity a = shown.get();
        a.firstName.setText("Yossi");
        a.lastName.setText("Levi");
        // Refusals come in this order: an 11-digit id, then a 9-digit id with its own message,
        // then the missing birth date, then a 2015 birth year, then the missing picture. 123456782
        // passes the id checks.
        a.empId.setText("12345678901");
        refused(a, R.string.invalid_id);
        a.empId.setText("123456781");
        refused(a, R.string.invalid_id_num);
        a.empId.setText("123456782");
        refused(a, R.string.msut_birth_date);
        bornIn(a, 2015);
        refused(a, R.string.msut_birth_day);
        bornIn(a, 1990);
        refused(a, R.string.msut_id_pic);
        a.picture(null);
        Intent camera = started(a, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera's work is done by writing a JPEG at the path the screen chose.
        Files.write(Paths.get(a.takenPictureAbsolutePath), jpeg());
        // Recreation must keep takenPictureAbsolutePath for the result below to find the picture;
        // the birth date is set again afterwards.
        a = shown.recreate().get();   // the screen is recreated while the camera app is in front
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
        bornIn(a, 1990);
        a.confirmRead.setChecked(true);
        a.confirm(null);
        waitFor("first report", a::isFinishing);

        ContEmployeesRepActivity b = Robolectric.buildActivity(ContEmployeesRepActivity.class, second).setup().get();
        // The second screen reports no employee with only a remark: no name, id, date or picture.
        b.noEmp.setChecked(true);
        b.remarks.setText("No employee today");
        b.confirm(null);
        waitFor("second report", b::isFinishing);

        List<JsonObject> reports = Backend.driver("1001").contEmpReports;
        // Both contractors are recorded as reported.
        assertEquals(Backend.driver("1001").reportedContractors, new java.util.HashSet<>(java.util.Arrays.asList(501, 502)));
        assertEquals(a.contId.intValue(), reports.get(0).get("contId").getAsInt());
        assertEquals(123456782, reports.get(0).get("empId").getAsInt());
        assertTrue(reports.get(0).get("pic").getAsString().length() > 0);
        assertEquals(b.contId.intValue(), reports.get(1).get("contId").getAsInt());
        assertTrue(reports.get(1).get("noEmp").getAsBoolean());
        // With every contractor reported, the button shows a toast and starts no report screen.
        m.contEmployees(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(m.getString(R.string.main_no_cont_employees), toast());
        for (Intent i; (i = shadowOf(m).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(i.getComponent()).contains("ContEmployeesRepActivity"));
    }
}
