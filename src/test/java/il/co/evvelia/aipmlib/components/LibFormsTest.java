/*
 * Exercises the form components and dialogs inside an ExampleCaller host under Robolectric.
 * Dialogs appear only after the main looper runs its pending work, so shown runs the looper before
 * taking the latest dialog. press runs it again after a click, so the listener's effect lands
 * before the assertions. Dialog answers are checked through the host's answers list, which its
 * listener methods fill in call order. The host's code field checks its text only when focus
 * leaves it, so the tests set text between requestFocus and clearFocus.
 */
package il.co.evvelia.aipmlib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import il.co.evvelia.aipmlib.EditTextMultiFiltering;
import il.co.evvelia.aipmlib.ExampleCaller;
import il.co.evvelia.aipmlib.lang.AL_DialogBoolean;
import il.co.evvelia.aipmlib.lang.AL_DialogCombo;
import il.co.evvelia.aipmlib.lang.AL_DialogConfirmation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeMap;

/** L3 form components and L4 dialogs, hosted by the example caller. */
@RunWith(RobolectricTestRunner.class)
public class LibFormsTest {

    static Dialog shown() {
        // A dialog posted but not yet run would be missed without this step.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns only the most recent dialog; one opened earlier and still showing is not
        // returned.
        return ShadowDialog.getLatestDialog();
    }

    static void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formComponentsReturnWhatWasChosenOrTyped() {
        ExampleCaller host = Robolectric.setupActivity(ExampleCaller.class);
        AL_ComponentCombo combo = new AL_ComponentCombo(host, null);
        TreeMap<Integer, String> colours = new TreeMap<>();
        // Spaces around the name are trimmed in the shown text, which is the key, a space and the
        // name, as "2 Green" and "1 Red" below.
        colours.put(1, " Red ");
        colours.put(2, "Green");
        combo.setSource(colours, true);
        // Setting the shown text selects the entry whose text matches it.
        combo.setText("2 Green");
        assertEquals(Integer.valueOf(2), combo.getValue());
        combo.setValue(1);
        assertEquals("1 Red", combo.getText());

        AL_ComponentSpinner spinner = new AL_ComponentSpinner(host);
        TreeMap<Object, String> trucks = new TreeMap<>();
        trucks.put(4, "Volvo FH16");
        trucks.put(9, "Scania");
        // The 5 cuts each shown text to five characters, which setValue with a string must match.
        spinner.setSource(trucks, 5, true);
        spinner.setValue(9);
        assertEquals(Integer.valueOf(9), spinner.getValue());
        spinner.setValue("Volvo");                    // shown text, cut to 5 characters
        assertEquals(Integer.valueOf(4), spinner.getValue());

        AL_ComponentDateTime when = new AL_ComponentDateTime(host);
        when.setValue(new GregorianCalendar(2024, Calendar.DECEMBER, 31, 23, 30).getTime());
        when.getChildAt(0).performClick();            // "+" adds an hour
        // Adding an hour from 23:30 on the year's last day rolls day, month and year over, shown
        // as day.month.year hours:minutes.
        assertEquals("01.01.2025 00:30", when.getDateTimeString());
        when.getChildAt(1).performClick();            // date dialog, then time dialog
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2025, Calendar.JANUARY, 5);
        // Sending the positive click to the date dialog runs its listener, which opens the time
        // dialog.
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        date.dismiss();                               // before its slow first drawing
        // The time dialog shows only after a short wait on the main looper, so the clock moves 20
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 7);
        press(time, DialogInterface.BUTTON_POSITIVE);
        // The value takes its date from the first dialog and its time from the second.
        assertEquals(new GregorianCalendar(2025, Calendar.JANUARY, 5, 9, 7).getTime(), when.getValue());
        when.getChildAt(1).performClick();            // another date, then the time dialog is cancelled
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2025, Calendar.JANUARY, 7);
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        date.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the time keeps the new date with the earlier time 09:07 in the shown text.
        assertEquals("07.01.2025 09:07", ((TextView) when.getChildAt(1)).getText().toString());

        AL_ComponentEditText remark = new AL_ComponentEditText(host);
        remark.setMaxLength(5);
        // A click opens an input box whose accepted text becomes the value.
        remark.performClick();
        AlertDialog box = (AlertDialog) shown();
        ((EditText) shadowOf(box).getView()).setText("broken lid");
        press(box, DialogInterface.BUTTON_POSITIVE);
        // The typed "broken lid" is cut to the five-character limit.
        assertEquals("broke", remark.getValue());
        EditTextMultiFiltering code = new EditTextMultiFiltering(host, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.maxLength, "10").build());
        // The later call replaces the limit of 10 from the attribute set.
        code.setMaxLength(3);
        // Appending through the Editable passes the input filters as typing does, so only the
        // first 3 characters stay.
        code.getText().append("12345");               // as typed
        assertEquals("123", code.getText().toString());

        TextView description = new TextView(host);
        // Once a code is accepted, the field writes the code's name into this view.
        host.site.setDescriptionComponent(description);
        host.site.requestFocus();
        host.site.setText("20");
        host.site.clearFocus();                       // leaving the field checks the code
        assertEquals("Ashdod port", description.getText().toString());
        assertEquals("20", host.site.getValue());
    }

    @Test
    public void unknownCodeIsRefusedAndTheLastGoodOneKept() {
        ExampleCaller host = Robolectric.setupActivity(ExampleCaller.class);
        host.site.requestFocus();
        host.site.setText("30");
        // Accepts 30, which becomes the last good value.
        host.site.clearFocus();
        host.site.requestFocus();
        host.site.setText("99");
        // An unknown code shows an alert naming it, and the field's value stays at the last good
        // code.
        host.site.clearFocus();
        assertTrue(shadowOf((AlertDialog) shown()).getMessage().toString().contains("99"));
        assertEquals("30", host.site.getValue());
        host.site.requestFocus();
        host.site.setText("30,99");                   // many values: each code is checked
        host.site.clearFocus();
        // The alert names the whole text, and the value stays 30 because one of the codes is
        // unknown.
        assertTrue(shadowOf((AlertDialog) shown()).getMessage().toString().contains("30,99"));
        assertEquals("30", host.site.getValue());
    }

    @Test
    public void dialogsReportTheAnswerToTheirListeners() {
        ExampleCaller caller = Robolectric.setupActivity(ExampleCaller.class);
        caller.askToLeave();
        // The neutral button reports Neutral; the confirmation's single neutral button reports OK.
        press(shown(), DialogInterface.BUTTON_NEUTRAL);
        AL_DialogConfirmation.showConfirmationDialog(2, "Saved", caller, false);
        press(shown(), DialogInterface.BUTTON_NEUTRAL);
        AL_DialogCombo.showDialog(3, "Reason", new int[] {11, 12}, new String[] {"Closed", "Blocked"}, caller, false, true);
        // Tapping the second item reports its id, 12, not its position.
        shadowOf((AlertDialog) shown()).clickOnItem(1);
        assertEquals(Arrays.asList("1:Neutral", "2:OK", "3:12"), caller.answers);

        // A controller is kept so the activity can be recreated later.
        ActivityController<ExampleCaller> turned = Robolectric.buildActivity(ExampleCaller.class).setup();
        AL_DialogCombo.showDialog(6, "Reason", new int[] {11, 12}, new String[] {"Closed", "Blocked"}, turned.get(), false, true);
        shown();
        turned.recreate();                            // the screen turns while the list is shown
        // After recreation the list dialog is shown again with the same items.
        AlertDialog list = (AlertDialog) shown();
        assertEquals("Blocked", list.getListView().getAdapter().getItem(1));
        shadowOf(list).clickOnItem(1);
        // The answer goes to the recreated activity, whose list starts empty, so it holds only
        // "6:12".
        assertEquals(Arrays.asList("6:12"), turned.get().answers);
    }

    @Test
    public void booleanDialogReportsQuitOnlyWhenQuittingIsAllowed() {
        ExampleCaller caller = Robolectric.setupActivity(ExampleCaller.class);
        // This shorter call uses default button labels, Yes for positive; the first flag lets the
        // back key answer.
        AL_DialogBoolean.showDialog(4, "Pause?", caller, true, false);
        AlertDialog d = (AlertDialog) shown();
        assertEquals("Yes", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With quitting allowed, the back key reports Quit.
        d.onBackPressed();
        // With the first flag false, the back key is ignored and the dialog stays until a button
        // is pressed.
        AL_DialogBoolean.showDialog(5, "Must answer", caller, false, false);
        d = (AlertDialog) shown();
        d.onBackPressed();
        assertTrue(d.isShowing());
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("4:Quit", "5:No"), caller.answers);
    }
}
