/*
 * Runs a fixed 30-minute break countdown (1800000 ms) and shows it as mm:ss text and as a progress
 * bar that drains from full. Starting the break launches a CountDownTimer and queues a start
 * report. When the timer ends, or the button is pressed while it runs, resetTimer clears the rule
 * flag, queues a second report and closes the screen. onStop saves the remaining time, the running
 * flag and the wall-clock end time to the "prefs" preferences and cancels the timer. onStart reads
 * them back, so a break survives the screen going to the background.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.lang.AL_Activity;
import il.co.evvelia.aipmlib.lang.AL_DialogBoolean;

import java.util.Locale;

public class Rule168Activity extends AL_Activity implements AL_DialogBoolean.AL_DialogBooleanListener, View.OnLongClickListener {

    private TextView mTextViewCountDown;
    private Button mButtonStartPause;
    private Button mButtonAbort;
    private ProgressBar progressBar;
    private int CurrentProgress = 0;

    /**
     * Break length: 1800000 ms is 30 minutes. PROGRESS_BAR_MAX has the same value, so a full break
     * fills the bar exactly.
     */
    private static final long START_TIME_IN_MILLIS = 1800000;
    private static final int PROGRESS_BAR_MAX = 1800000;

    private CountDownTimer mCountDownTimer;

    private boolean mTimerRunning;

    private long mTimeLeftInMillis;
    /**
     * Wall-clock time at which the break ends, kept so onStart can work out the time left after
     * the activity was stopped.
     */
    private long mEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule168);

        mTextViewCountDown = findViewById(R.id.text_view_countdown);
        mButtonStartPause = findViewById(R.id.button_start_pause);
        mButtonAbort = findViewById(R.id.button_abort);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setMax(PROGRESS_BAR_MAX);

        mButtonStartPause.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // While the break runs, this button ends it early through resetTimer,
                        // which also closes the activity; otherwise it starts the countdown.
                        if (mTimerRunning) {
                            resetTimer();
                        } else {
                            startTimer();
                        }
                    }
                });

        mButtonAbort.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    private void startTimer()
    {
        // Computes the end time from the clock before starting, e.g. 1800000 ms left at time T
        // gives T+1800000.
        mEndTime = System.currentTimeMillis() + mTimeLeftInMillis;

        // Ticks once a second, and each tick stores the remaining time so onStop can save it.
        mCountDownTimer = new CountDownTimer(mTimeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimeLeftInMillis = millisUntilFinished;
                updateCountDownText();
            }

            @Override
            public void onFinish() {
                resetTimer();
            }
        }.start();

        mTimerRunning = true;
        updateButtons();

        // Queued every time startTimer runs, including when onStart resumes a running break.
        Utils.executeAsyncTask(new SendStartRule168ToWS(Rule168Activity.this));
    }

    private void resetTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mTimerRunning = false;
        // Restores the full 30 minutes before updateButtons runs, so the under-one-second rule
        // does not hide the start button.
        mTimeLeftInMillis = START_TIME_IN_MILLIS;
        updateCountDownText();
        updateButtons();

        Utils.setIsRule168(this, false);
        Utils.executeAsyncTask(new SendRepRule168ToWS(Rule168Activity.this));

        // Closes the activity after every reset, whether it came from the button, the timer ending
        // or an expired saved break.
        finish();
    }

    private void updateCountDownText() {
        // Splits the time into whole minutes and seconds, e.g. 90500 ms gives 90 s, shown as
        // 01:30. The cast to int holds because the value never exceeds 1800000.
        int minutes = (int) (mTimeLeftInMillis / 1000) / 60;
        int seconds = (int) (mTimeLeftInMillis / 1000) % 60;

        String timeLeftFormatted = String.format(Locale.getDefault(),"%02d:%02d", minutes, seconds);

        mTextViewCountDown.setText(timeLeftFormatted);
        progressBar.setProgress((int)mTimeLeftInMillis);
    }

    private void updateButtons() {
        if (mTimerRunning) {
            mButtonStartPause.setText(getString(R.string.rule_168_take_break));
            mButtonAbort.setVisibility(View.INVISIBLE);
        } else {
            mButtonStartPause.setText(getString(R.string.rule_168_start_break));
            mButtonAbort.setVisibility(View.VISIBLE);

            // A stopped timer with under one second left hides the start button, since there is
            // nothing left to count.
            if (mTimeLeftInMillis < 1000) {
                mButtonStartPause.setVisibility(View.INVISIBLE);
            } else {
                mButtonStartPause.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("millisLeft", mTimeLeftInMillis);
        editor.putBoolean("timerRunning", mTimerRunning);
        editor.putLong("endTime", mEndTime);

        // apply writes in the background, and the timer is cancelled afterwards so no ticks run
        // while the activity is stopped.
        editor.apply();

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        // The defaults give a fresh, stopped 30-minute break on first launch.
        mTimeLeftInMillis = prefs.getLong("millisLeft", START_TIME_IN_MILLIS);
        mTimerRunning = prefs.getBoolean("timerRunning", false);

        updateCountDownText();
        updateButtons();

        if (mTimerRunning) {
            mEndTime = prefs.getLong("endTime", 0);
            // Recomputes the remaining time from the saved end time, so time spent in the
            // background still counts; e.g. an end at T+600000 read at T+200000 leaves 400000 ms
            // (06:40).
            mTimeLeftInMillis = mEndTime - System.currentTimeMillis();

            // A break that ended while stopped is finished through resetTimer, which reports and
            // closes; otherwise the countdown restarts with whatever time is left.
            if (mTimeLeftInMillis < 0) {
                resetTimer();
            } else {
                startTimer();
            }
        } else if (mTimeLeftInMillis == 0) {
            resetTimer();
        }
    }

    @Override
    public void dialogConfirmed(int requestID, AL_DialogBoolean.Reply dialogResult) {
    }

    @Override
    public void onBackPressed() {
        // Shows a warning instead of calling super, so the back key does not leave the break
        // screen.
        AL.showWarning(getString(R.string.ExitSite_back_warning), this, true);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false so the long click is not consumed.
        return false;
    }
}
