/*
 * Screen where the driver enters a kilometre reading to finish the route. submit accepts only a
 * text that parses to a non-negative int and then starts SendFinishRouteToWS in the background;
 * any other input shows an error. showError goes through runOnUiThread, so it may be called from
 * any thread, and each error beeps.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import il.co.evvelia.aipmlib.lang.AL_Activity;

public class FinishRouteActivity extends AL_Activity<FinishRouteActivity> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.loadLocale(this);
        setContentView(R.layout.activity_finish_route);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        View kmView = findViewById(R.id.finish_route_km);

        // Once the kilometre field gains focus, the soft keyboard is asked to stay visible.
        kmView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        TextView errorMessage = findViewById(R.id.error_message);
        errorMessage.setText("");
    }

    public void submit(View view) {
        clearError();
        String kmStr = ((EditText)findViewById(R.id.finish_route_km)).getText().toString();
        // -1 stays when parsing fails, as with empty text, letters or a value past int range, so
        // "120" is sent but "", "abc" and "-5" show the invalid-input error.
        int km = -1;
        try {
            km = Integer.parseInt(kmStr);
        } catch(Throwable t){
        }
        if(km >= 0) {
            ((TextView) findViewById(R.id.error_message)).setText("");
            // The text is parsed a second time here; it already parsed successfully above, so this
            // gives the same value.
            Utils.executeAsyncTask(new SendFinishRouteToWS(Integer.parseInt(kmStr), FinishRouteActivity.this));
        } else {
            showError(FinishRouteActivity.this.getString(R.string.finishRoute_invalid));
        }
    }

    private void clearError(){
        TextView errorMessage = findViewById(R.id.error_message);
        errorMessage.setText("");
    }

    public void showError(String msg){
        runOnUiThread(new ErrorShower(msg));
    }

    /**
     * Runnable posted by showError that puts the message in the error view and beeps.
     */
    private class ErrorShower implements Runnable{
        String message;

        public ErrorShower(String message){
            this.message = message;
        }

        @Override
        public void run() {
            TextView errorMessage = findViewById(R.id.error_message);
            errorMessage.setText(message);
            Utils.beep();
        }
    }

}
