/*
 * Asks the driver to confirm the site they arrived at: the proposed site, one picked from a list,
 * or none, and reports the answer through SiteConfirmToWS. Parameters come from the launching
 * intent in onStart, or from setParams called on the running instance through the static
 * curInstance. The static lastUpdated and lastDone are shared by all instances. Each new parameter
 * set stamps lastUpdated and posts a Killer that closes the screen after
 * Utils.getMaxSiteConfirmWait() seconds unless a newer stamp has replaced it. Once an answer or
 * Back sets lastDone, a later onStart finishes at once until setIsDone(false) clears it.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.lang.AL_Activity;

import java.text.MessageFormat;
import java.util.Date;

public class SiteConfirmActivity extends AL_Activity<SiteConfirmActivity> {

    /**
     * Keys used both as intent extras and as saved-state keys; STAT_LAST_UPDATE is used only in
     * the saved state.
     */
    public static final String
            EXTRA_LAT = "il.aipm.amnir.amnirDriver.ExtraLat",
            EXTRA_LNG = "il.aipm.amnir.amnirDriver.ExtraLng",
            EXTRA_PROPOSED_ID = "il.aipm.amnir.amnirDriver.ExtraPropId",
            STAT_LAST_UPDATE = "il.aipm.amnir.amnirDriver.lastUpdate",
            EXTRA_PROPOSED_NAME = "il.aipm.amnir.amnirDriver.ExtraPropName",
            EXTRA_CHOICE_NAMES = "il.aipm.amnir.amnirDriver.ExtraChNames",
            EXTRA_CHOICE_IDS = "il.aipm.amnir.amnirDriver.ExtraChIds",
            EXTRA_ARRIVAL_TIME = "il.aipm.amnir.amnirDriver.arrivalTime";

    /**
     * Set in onCreate and onStart and cleared in onStop and onDestroy, so it is non-null only
     * while an instance is started.
     */
    public static SiteConfirmActivity curInstance = null;  // no need to save in state
    /**
     * Stamp of the latest parameter set; a Killer acts only if its own stamp still equals this
     * value.
     */
    private static long lastUpdated = 0;
    /**
     * Set by every answer and by Back; onStart checks it to close a screen that was already
     * answered.
     */
    private static boolean lastDone = false;
    /**
     * Bound to the main looper, so the Killer timeout and the posted showQuestion run on the UI
     * thread.
     */
    public static Handler mainHandler = null;  // inited in onCreate

    private double confirmedLat = 0, confirmedLng = 0;
    private int proposedId = 0;
    private String proposedName = null;
    private String[] choiceSiteNames = null;
    private int[] choiceSiteIds = null;
    private String sArrivalTime = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.loadLocale(this);

        setContentView(R.layout.activity_site_confirm);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        curInstance = this;

        // handler on the main looper
        mainHandler = new Handler(this.getMainLooper());
    }

    @Override
    protected void onStart(){
        super.onStart();

        Intent intent = this.getIntent();
        if(intent != null){
            // Missing extras fall back to 0 for numbers and null for strings and arrays.
            confirmedLat = intent.getDoubleExtra(EXTRA_LAT, 0);
            confirmedLng = intent.getDoubleExtra(EXTRA_LNG, 0);
            proposedId = intent.getIntExtra(EXTRA_PROPOSED_ID, 0);
            proposedName = intent.getStringExtra(EXTRA_PROPOSED_NAME);
            choiceSiteNames = intent.getStringArrayExtra(EXTRA_CHOICE_NAMES);
            choiceSiteIds = intent.getIntArrayExtra(EXTRA_CHOICE_IDS);
            sArrivalTime = intent.getStringExtra(EXTRA_ARRIVAL_TIME);

            // When already answered, the activity finishes without arming a timer. Otherwise it
            // stamps the time and arms a Killer; for example, a wait of 60 gives a delay of 60000
            // ms.
            if(lastDone){
                AL.logInfo("done in start");
                this.finish();
            }else{
                lastUpdated = System.currentTimeMillis();
                mainHandler.postDelayed(new Killer(lastUpdated), Utils.getMaxSiteConfirmWait() * 1000);
            }

        }

        showQuestion();

        curInstance = this;

    }

    /**
     * Whole minutes since arrival, using integer division. Arrival 90 s ago gives 1, so the "now"
     * message is used. Arrival 330 s ago gives 5, so the minutes message is formatted with 5 and
     * the proposed site name. Any delta under 2 uses the "now" text.
     */
    private void showQuestion(){
        Date arrD = Utils.jsonStringToDate(sArrivalTime);
        long deltaInMin = (new Date().getTime() - arrD.getTime())/(60 * 1000);

        String qText = null;
        if(deltaInMin < 2)
            qText = MessageFormat.format(getResources().getString(R.string.site_confirm_activity_message_now), proposedName);
        else
            qText = MessageFormat.format(getResources().getString(R.string.site_confirm_activity_message_minutes), deltaInMin, proposedName);

        ((TextView) this.findViewById(R.id.conf_site_name)).setText(qText);



    }

    /**
     * Saves the choice arrays, coordinates, arrival time and the timer stamp so they survive
     * re-creation.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundledInstanceState){
        super.onSaveInstanceState(bundledInstanceState);
        bundledInstanceState.putIntArray(EXTRA_CHOICE_IDS, choiceSiteIds);
        bundledInstanceState.putStringArray(EXTRA_CHOICE_NAMES, choiceSiteNames);
        bundledInstanceState.putDouble(EXTRA_LAT, confirmedLat);
        bundledInstanceState.putDouble(EXTRA_LNG, confirmedLng);
        bundledInstanceState.putString(EXTRA_ARRIVAL_TIME, sArrivalTime);

        bundledInstanceState.putLong(STAT_LAST_UPDATE, lastUpdated);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        choiceSiteIds =  savedInstanceState.getIntArray(EXTRA_CHOICE_IDS);
        choiceSiteNames = savedInstanceState.getStringArray(EXTRA_CHOICE_NAMES);
        confirmedLat = savedInstanceState.getDouble(EXTRA_LAT);
        confirmedLng = savedInstanceState.getDouble(EXTRA_LNG);
        sArrivalTime = savedInstanceState.getString(EXTRA_ARRIVAL_TIME);

        // Restores the static stamp, so a pending Killer whose stamp matches it can still close
        // the screen.
        lastUpdated = savedInstanceState.getLong(STAT_LAST_UPDATE);
    }

    /**
     * "None" reports -1 and "yes" reports proposedId. Any other button opens a list of
     * choiceSiteNames; the tapped index is looked up in choiceSiteIds, so both arrays must be
     * parallel. Every answer reports, marks the screen done and finishes.
     */
    public void buttonClicked(View v){
        Button b = (Button)v;
        if(b.getId() == R.id.site_conf_none){
            reportConfirm(-1);
            setIsDone(true);
            this.finish();
            return;
        }
        if(b.getId() == R.id.site_conf_yes){
            reportConfirm(proposedId);
            setIsDone(true);
            this.finish();
            return;
        }

        // choice has been clicked

        try{
            AlertDialog.Builder ab = new AlertDialog.Builder(this)
                .setItems(choiceSiteNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        reportConfirm(choiceSiteIds[which]);
                        setIsDone(true);
                        SiteConfirmActivity.this.finish();
                        return;
                    }
                })
            .setTitle(getResources().getString(R.string.site_select_dialog_title));
            AlertDialog ad = ab.create();
            ad.show();
        }catch (Throwable e){
            // A failure while building the chooser is shown through AL.showError, and the screen
            // stays open.
            AL.showError(e, "Prepare-chooser error", this);
        }

    }

    /**
     * Starts the report asynchronously and returns at once; the caller finishes the activity right
     * after, while the task keeps this activity as its context.
     */
    private void reportConfirm(int chosenId){
        Utils.executeAsyncTask(new SiteConfirmToWS(this, confirmedLat, confirmedLng, chosenId));
    }

    @Override
    protected void onStop() {
        super.onStop();

        curInstance = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        curInstance = null;
        mainHandler = null;
    }

    /**
     * Replaces all parameters on the live instance and restamps lastUpdated, so a Killer armed for
     * earlier parameters does nothing. It then arms a new Killer and posts showQuestion to the
     * main thread to redraw the question. lastDone is left unchanged.
     */
    public void setParams(double argConfirmedLat, double argConfirmedLng, int argProposedId, String argProposedName, String[] argChoiceNames, int[] argChoiceIds, String argSArrivalTime){
        proposedId = argProposedId;



        proposedName = argProposedName;
        confirmedLat = argConfirmedLat;
        confirmedLng = argConfirmedLng;
        choiceSiteIds = argChoiceIds;
        choiceSiteNames =  argChoiceNames;
        sArrivalTime = argSArrivalTime;

        lastUpdated = System.currentTimeMillis();
        mainHandler.postDelayed(new Killer(lastUpdated), Utils.getMaxSiteConfirmWait() * 1000);

        if (mainHandler != null){
            mainHandler.post(new Runnable(){
                @Override
                public void run (){
                    showQuestion();
                }
            });
        }
    }

    public static void setIsDone(boolean argDone){
        lastDone = argDone;
    }

    /**
     * Back counts as answered for lastDone, but no confirmation is reported.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        setIsDone(true);
    }



    /**
     * Captures the stamp in force when it was posted. Example: parameters at t=1000 post
     * Killer(1000); setParams at t=5000 sets lastUpdated to 5000, so Killer(1000) returns and only
     * Killer(5000) can finish the screen. It also does nothing once no instance is started.
     */
    public static class Killer implements Runnable{

        private final long lastUpdatedForKill;
        public Killer(final long argLastUpdated){
            lastUpdatedForKill = argLastUpdated;
        }
        public void run(){
            if(curInstance == null)
                return;
            if(lastUpdated != lastUpdatedForKill) // new params already added
                return;

            curInstance.finish();

        }


    }

}
