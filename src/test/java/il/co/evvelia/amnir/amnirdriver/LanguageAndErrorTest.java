/*
 * Tests, under Robolectric, three behaviours of the language and error handling. Choosing a
 * language on the main screen stores it, applies it to the screen's resources and sends it with
 * the tomorrow request. The contractor screen's notice steps through its language texts. The error
 * dialog shown when a camera picture can't be read copies its own message to the clipboard. The
 * contractor screen comes from one shared builder with fixed extras, and the first test puts the
 * JVM default locale back when it ends.
 */
package il.co.evvelia.amnir.amnirdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Backend;

/** A20: the language picked on the main screen, and the contractor screen's notice; A21: the error dialog. */
public class LanguageAndErrorTest extends AppTestBase {

    /**
     * Runs ContEmployeesRepActivity through its whole setup lifecycle with contractor id 501 and
     * name "Cleaners Ltd" as extras; both tests start from this screen.
     */
    static ContEmployeesRepActivity contractorScreen() {
        return Robolectric.buildActivity(ContEmployeesRepActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContEmployeesRepActivity.class)
                .putExtra(ContEmployeesRepActivity.CONT_ID, 501).putExtra(ContEmployeesRepActivity.CONT_NAME, "Cleaners Ltd")).setup().get();
    }

    @Test
    public void languageIsStoredAppliedAndSent() {
        // The default locale is kept here and restored in the finally block, so a language change
        // made by this test does not leak into the string lookups of later tests.
        Locale was = Locale.getDefault();
        try {
            MainActivity main = mainScreen("1001", Utils.PROD_TYPE_AMNIR_ECLIPSE);
            main.changeLanguage(null);
            // Picks entry 3 of the language dialog; the assertions below show that entry is
            // Russian, stored and applied as "ru".
            main.dialogComboSelected(MainActivity.DIALOG_LANGUAGE, 3);
            // The screen is read again through curInstance, since after the language is applied
            // the current main screen may be another instance than main.
            MainActivity again = MainActivity.curInstance;
            assertEquals("ru", LocaleHelper.getLanguage(RuntimeEnvironment.getApplication()));
            assertEquals("ru", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
            again.tomorrow(null);
            // The tomorrow request completes in the background, so the test waits until the stub
            // backend has logged a getTomorrow call before reading its language field.
            waitFor("a request", () -> !Backend.received("getTomorrow").isEmpty());
            assertEquals("ru", Backend.received("getTomorrow").get(0).get("language").getAsString());

            ContEmployeesRepActivity c = contractorScreen();
            TextView inform = c.findViewById(R.id.inform);
            // With "ru" stored from above, three presses show the Arabic, the Russian and then the
            // plain notice, in that order.
            for (int text : new int[]{R.string.inform_arabic, R.string.inform_russian, R.string.inform}) {
                c.changeLanguage(null);
                assertEquals(c.getString(text), inform.getText().toString());
            }
        } finally {
            Locale.setDefault(was);
        }
    }

    @Test
    public void errorDialogCopiesItsText() {
        ContEmployeesRepActivity c = contractorScreen();
        // picture starts the camera with an output file; deleting that file from the app's
        // Pictures folder makes the returned result unreadable, which is what raises the error
        // dialog.
        c.picture(null);
        Intent camera = shadowOf(c).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        android.net.Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(new java.io.File(c.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), uri.getLastPathSegment()).delete());
        shadowOf(c).receiveResult(camera, Activity.RESULT_OK, new Intent());   // the picture's file is gone
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot read picture result", shadowOf(dialog).getTitle().toString());
        String shown = shadowOf(dialog).getMessage().toString();
        // The message must carry the file's name followed by "(No such file or directory)".
        assertTrue(shown, shown.contains(uri.getLastPathSegment() + " (No such file or directory)"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so any work posted by the button click runs before the
        // clipboard is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ClipboardManager clipboard = c.getSystemService(ClipboardManager.class);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
