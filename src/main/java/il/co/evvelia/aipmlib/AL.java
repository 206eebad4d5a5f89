/*
 * Holds the library's shared static state and helpers. init stores the application, registers a
 * lifecycle handler and asks the user for any manifest permission not yet granted. Every log
 * method writes to the Android log under one tag and also to ConsoleLog; sendConsoleLog later
 * shares that text through a send intent. The warning, confirmation and error helpers show toasts
 * or dialogs, and most of them sound a beep from one shared ToneGenerator. init must run before
 * isApplicationVisible or isApplicationInForeground, because both read the handler that init
 * creates.
 */
package il.co.evvelia.aipmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Vector;

/**
 * All state lives in static fields, so an instance carries none; the constructor and finalize only
 * log the instance hash.
 */
public class AL {
    private static final String TAG = "AIPM";
	/**
	 * init passes this code to requestPermissions, and the activity's permission-result callback
	 * receives it back, so it can tell this request apart from its own.
	 */
	public static final int PERMISSION_REQUEST_CODE = 7;

    /**
     * Set by setApplication, which init calls. init reads the package manager through it, and
     * showWarning uses it for the toast when no context is given.
     */
    static Application application;
    static boolean debug = false;
    /**
     * Null until init runs. The two visibility queries dereference it.
     */
    static AipmLifecycleHandler lifecycleHandler;
    /**
     * Created on the first beep and then reused.
     */
    static ToneGenerator toneGen;

    public AL(){
        logInfo("AL created hash=" + this.hashCode());
    }

    /**
     * app must be non-null, since its hash is logged at once.
     */
    public static void setApplication(Application app){
        application = app;
        logInfo("Setting application hash=" + application.hashCode());
    }

    /**
     * Same as init(activity, false): debug logging stays off.
     */
    public static void init(Activity activity){
        init(activity, false);
    }

    /**
     * Each call registers a new handler whose counters start at zero and stores it in the field;
     * handlers from earlier calls stay registered.
     */
    public static void init(Activity activity, boolean isDebug){
        debug = isDebug;
        setApplication(activity.getApplication());

        // register lifecycle monitor
        lifecycleHandler = new AipmLifecycleHandler();
        application.registerActivityLifecycleCallbacks(lifecycleHandler);

        // Automatic permission check for permissions declared in the manifest
        Vector<String> pers = new Vector<>();
        PackageManager pm = application.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares no permissions, so the loop
            // is skipped.
            if(info.requestedPermissions!=null){
                for (String p : info.requestedPermissions){
                    if(ContextCompat.checkSelfPermission(application, p) != PackageManager.PERMISSION_GRANTED){
                        pers.add(p);
                    }
                }
            }
            // The system prompt is requested only when something is missing. For example, if
            // CAMERA is granted and ACCESS_FINE_LOCATION is not, the array holds just
            // ACCESS_FINE_LOCATION.
            if(pers.size() > 0){
                ActivityCompat.requestPermissions(activity, pers.toArray(new String[pers.size()]), PERMISSION_REQUEST_CODE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The handler is already registered at this point, so only the permission check is
            // lost.
            AL.logWarning(e);
        }



    }

    public static boolean isDebug(){
        return debug;
    }
    public static void setDebug(boolean debug){
        AL.debug=debug;
        AL.logInfo("debug set to " + AL.debug);
    }

    // ----------------------------------------------------------
    // Logging
    // ----------------------------------------------------------

    public static void logInfo(String text, Throwable err){
        // The text and the stack trace are joined with CRLF and sent as one entry to both sinks,
        // and the same pattern holds in the other overloads that take a Throwable.
        text+= "\r\n" + Log.getStackTraceString(err);
        Log.i(TAG, text);
        ConsoleLog.addInfo(text);
    }
    public static void logInfo(String text){
        Log.i(TAG, text);
        ConsoleLog.addInfo(text);
    }


    public static void logWarning(String text){
        Log.w(TAG, text);
        ConsoleLog.addWarning(text);
    }

    /**
     * Logs only the stack trace, with no message text.
     */
    public static void logWarning(Throwable err){
        String text= Log.getStackTraceString(err);
        Log.w(TAG, text);
        ConsoleLog.addWarning(text);
    }

    public static void logWarning(String text, Throwable err){
        text+= "\r\n" + Log.getStackTraceString(err);
        Log.w(TAG, text);
        ConsoleLog.addWarning(text);
    }

    public static void logError(String text, Throwable err){
        text+= "\r\n" + Log.getStackTraceString(err);
        Log.e(TAG, text);
        ConsoleLog.addError(text);
    }
    public static void logError(String text){
        Log.e(TAG, text);
        ConsoleLog.addError(text);
    }


    // ----------------------------------------------------------
    // Message boxes
    // ----------------------------------------------------------

    public static void beep() {
        // The alarm stream is used at volume 90 of 100, and the tone lasts 200 ms. One generator
        // serves every beep.
        if (toneGen == null) toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 90);
        toneGen.startTone(ToneGenerator.TONE_PROP_PROMPT, 200);
    }

    /**
     * The null-context fallback applies only to the toast branch. With useDialog set, ctx goes
     * straight to the dialog builder, which needs a context that can show a window.
     */
    public static void showWarning(String strMessage, Context ctx, boolean useDialog){
        logWarning(strMessage);
        if(useDialog){
            getReplyConfirmation(strMessage, ctx, true);

        }else {
			Context c = ctx;
			if (c == null)
				c = AL.application;
            beep();
            Toast.makeText(c, strMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a dialog with one button and returns at once, without waiting for the user. The
     * button's listener is empty, so pressing it only closes the dialog by default.
     */
    public static void getReplyConfirmation(String text, Context ctx, boolean beep){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(text);

        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        if(beep) beep();
        dialog.show();
    }


    /**
     * The dialog body is the full stack trace and the title is msg. Copy puts the trace on the
     * clipboard, and Send opens an email draft with the version, the device and the trace.
     */
    public static void showError(final Throwable err, String msg, Context ctx){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);

        // These values are computed once, when the dialog is built, and captured as finals by the
        // button listeners, so both buttons use the same text.
        final String errorText = AL_Conversions.stacktraceToString(err);
        final String appPath = AL_Info.getApplication().getPackageName();
        final String appName = "Version " + AL_Info.getApplicationVersionName();
        final String deviceId = "Device " + AL_Info.getDeviceId();

        builder.setMessage(errorText);
        builder.setTitle(msg);

        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setPositiveButton("Copy", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClipboardManager clipboard = (ClipboardManager) AL_Info.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Error Text", errorText);
                clipboard.setPrimaryClip(clip);
            }
        });


        builder.setNegativeButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // SENDTO with a bare mailto URI limits handlers to email apps. If none resolves,
                // Send does nothing beyond closing the dialog.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Application error for " + appPath);
                emailIntent.putExtra(Intent.EXTRA_TEXT, appName + "\r\n" + deviceId + "\r\n" + "Error:" + "\r\n" + errorText);
                if (emailIntent.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(emailIntent);
                }
            }
        });

        android.app.AlertDialog dialog = builder.create();
        beep();
        dialog.show();
    }

    /**
     * THREAD_POOL_EXECUTOR lets tasks run in parallel instead of one after another on the default
     * serial executor. No parameters are passed to the task.
     */
    public static void executeAsyncTask(AsyncTask asyncTask) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs when the garbage collector reclaims an instance; it only logs which instance it
        // was.
        logInfo("AL finalized hash=" + this.hashCode());
        super.finalize();
    }


    // ----------------------------------------------------------
    //                     Console Log
    // ----------------------------------------------------------

    public static void truncateConsoleLog(Context ctx){
        ConsoleLog.truncateLog();
    }


    public static void sendConsoleLog(Context ctx, String appName){
        try {
            final int MAX_LEN = 70000;
            String text = ConsoleLog.getConsoleLog();
            // Keeps the last 70000 characters. For example, a log of 100000 characters is cut at
            // index 30000.
            if(text.length() > MAX_LEN) text = text.substring(text.length() - MAX_LEN);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("text/plain");
            String subject = "Console-log of " + appName + " (" + AL_Info.getDeviceId() + ")";
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK,
            // otherwise startActivity throws.
            if (!(ctx instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
        }
        catch(Throwable err){
            // Any failure, including no app able to handle the send, is reported in a dialog shown
            // on ctx, or in a toast when ctx is not an activity and cannot hold a dialog.
            if (ctx instanceof Activity)
                AL.showError(err, "qq", ctx);
            else
                AL.showWarning(err.toString(), ctx, false);
        }

    }

    public static boolean isApplicationVisible() {
        return lifecycleHandler.isApplicationVisible();
    }
    public static boolean isApplicationInForeground() {
        return lifecycleHandler.isApplicationInForeground();
    }

    // ---------------------------------------------------------------------
    // -------------  AipmLifecycleHandler  ---------------------------------
    // ---------------------------------------------------------------------
    public static class AipmLifecycleHandler implements Application.ActivityLifecycleCallbacks {
            /**
             * The counters only ever grow. Visibility and foreground state come from comparing
             * them, not from a list of activities.
             */
            private int resumed = 0;
            private int paused = 0;
            private int started = 0;
            private int stopped = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ++resumed;
                // The state shown here is read back through AL's static queries, which use the
                // handler stored in AL.lifecycleHandler.
                if(isDebug()) logInfo("-- resumed " + activity.getClass().getSimpleName() + " visible=" + isApplicationVisible() + " forg=" + isApplicationInForeground());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                ++paused;
                if(isDebug()) logInfo("-- paused " + activity.getClass().getSimpleName() + " visible=" + isApplicationVisible() + " forg=" + isApplicationInForeground());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                ++started;
                if(isDebug()) logInfo("-- started " + activity.getClass().getSimpleName() + " visible=" + isApplicationVisible() + " forg=" + isApplicationInForeground());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                ++stopped;
                if(isDebug()) logInfo("-- stopped " + activity.getClass().getSimpleName() + " visible=" + isApplicationVisible() + " forg=" + isApplicationInForeground());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            /**
             * True while some activity is between onStart and onStop. For example, A started, B
             * started, then A stopped gives 2 > 1, so the app is visible.
             */
            public boolean isApplicationVisible() {
                return started > stopped;
            }

            /**
             * True while some activity is between onResume and onPause, so it can be false while
             * the app is still visible.
             */
            public boolean isApplicationInForeground() {
                return resumed > paused;
            }
        }

    /**
     * Returns a fixed label; it is not read from the package info.
     */
    public static String getInfoString(){
        return "AipmLib 1.010";
    }



}
