/*
 * Passes files in app storage to other apps through a FileProvider content URI, either to send
 * (ACTION_SEND) or to view (ACTION_VIEW). The MIME type is chosen from the file extension.
 * createShortTermFile writes bytes, optionally after a UTF-8 byte order mark, into an "others"
 * folder under the app's private files directory. Both intent helpers add FLAG_ACTIVITY_NEW_TASK
 * when the context is not an Activity, which starting an activity from such a context requires.
 */
package il.co.evvelia.aipmlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

public class AL_FileUtils {

    public static final String APPLICATION_TYPE_CSV = "text/csv";
    public static final String APPLICATION_TYPE_PDF = "application/pdf";
    public static final String APPLICATION_TYPE_XLSX = "application/vnd.ms-excel";
    public static final String APPLICATION_TYPE_TEXT = "text/plain";

    public static final String CSV_ENCODING = "UTF-8";

    /**
     * getUriForFile throws unless a FileProvider is declared with the authority "<package
     * name>.provider". Only .pdf and .xlsx get their own type; anything else, including .csv, goes
     * out as text/plain. A given address is sent as a one-element EXTRA_EMAIL array. An
     * ActivityNotFoundException is not caught here.
     */
    public static void shareFile(Context c, String whatToShare, File file, String sendToEmailOrNull) {
        Uri uri = FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", file);
        final Intent intents = new Intent(Intent.ACTION_SEND);
        if (file.getName().endsWith(".pdf"))
            intents.setDataAndType(uri, APPLICATION_TYPE_PDF);
        else if (file.getName().endsWith(".xlsx"))
            intents.setDataAndType(uri, APPLICATION_TYPE_XLSX);
        else
            intents.setDataAndType(uri, APPLICATION_TYPE_TEXT);
        intents.putExtra(Intent.EXTRA_STREAM, uri);
        intents.putExtra(Intent.EXTRA_SUBJECT, whatToShare);
        if (sendToEmailOrNull != null) {
            intents.putExtra(Intent.EXTRA_EMAIL, new String[]{sendToEmailOrNull});
        }
        if (!(c instanceof Activity))
            intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intents);
    }

    public static void showFile(Context c, String whatToShow, File file) {
        Uri uri = FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (file.getName().endsWith(".pdf"))
            intent.setDataAndType(uri, APPLICATION_TYPE_PDF);
        else if (file.getName().endsWith(".xlsx"))
            intent.setDataAndType(uri, APPLICATION_TYPE_XLSX);
        else
            intent.setDataAndType(uri, APPLICATION_TYPE_TEXT);
        // setFlags replaces all flags, so it must run before the addFlags calls or it would erase
        // them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Lets the receiving viewer read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(c instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app can display the type, the user sees an error and a warning is logged,
        // instead of the exception propagating.
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AL.showError(e, "Cannot view...", c);
            AL.logWarning("Cannot view...", e);
        }
    }

    /**
     * The three-byte UTF-8 byte order mark.
     */
    private final static byte[] UTF8_PREFIX = {(byte)0xef, (byte)0xbb, (byte)0xbf};

    /**
     * Replaces any file of the same name under others/. A write failure is only shown to the user,
     * and a File for the path is still returned, so that file may be missing or partial.
     */
    public static File createShortTermFile(Context context, String fileName, byte[] bytes, boolean utf8BOM) {
        File retFile;
        File fileDir = new File(context.getFilesDir(), "others");
        if (!fileDir.exists())
            fileDir.mkdir();
        retFile = new File(fileDir, fileName);
        if (retFile.exists()) {
            retFile.delete();
            retFile = new File(fileDir, fileName);
        }
        try (FileOutputStream fos = new FileOutputStream(retFile)) {
            if (utf8BOM)
                fos.write(UTF8_PREFIX);
            fos.write(bytes);
        } catch (Throwable e) {
            AL.showError(e, "??", context);
        }
        return new File(fileDir, fileName);
    }
}
