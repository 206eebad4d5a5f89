/*
 * Collects a handwritten signature together with the signer's name and number, and returns them to
 * the calling activity as an activity result. onCreate adds a Signature drawing view to the
 * layout's linear container, wires the Clear and Cancel buttons, and fills optional labels from
 * intent extras. save, which takes a View like a click handler, checks the input and finishes with
 * the JPEG bytes and both text fields. Cancel also finishes with RESULT_OK, but only a "status"
 * extra of "cancel" marks that case.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import il.co.evvelia.aipmlib.lang.AL_Activity;

public class SignatureActivity extends AL_Activity<SignatureActivity> {

    /**
     * Result keys read back by the caller (signature bytes, name, number), followed by input keys
     * for optional label texts.
     */
    public static final String EXTRA_RESULT = "il.co.evvelia.amnir.amnirdriver.EXTRA_RESULT";
    public static final String EXTRA_SIGNER_NAME = "il.co.evvelia.amnir.amnirdriver.EXTRA_SIGNER_NAME";
    public static final String EXTRA_SIGNER_NUMBER = "il.co.evvelia.amnir.amnirdriver.EXTRA_SIGNER_NUMBER";
    public static final String EXTRA_SHOW_TEXT = "il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_TEXT";
    public static final String EXTRA_SHOW_SINGNER_ID_TEXT = "il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_SINGNER_ID_TEXT";
    public static final String EXTRA_SHOW_SINGNER_NAME_TEXT = "il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_SINGNER_NAME_TEXT";
    /**
     * Hold the label extras read in onCreate; each becomes null when the caller did not pass that
     * extra.
     */
    String textToShow = "";
    String textToSigerIdLabel = "";
    String textToSigerNameLabel = "";

    Signature mSignature;
    Button mClear, mGetSign, mCancel;
    View mView;
    LinearLayout mContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.loadLocale(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signature);

        mContent = findViewById(R.id.linearLayout);
        // The drawing view is built in code and added to fill the container, so its size follows
        // the linearLayout from the layout file.
        mSignature = new Signature(this, null);
        mSignature.setBackgroundColor(Color.WHITE);
        mContent.addView(mSignature, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mClear = findViewById(R.id.clear);
        mGetSign = findViewById(R.id.getsign);
        mCancel = findViewById(R.id.cancel);
        mView = mContent;


        mClear.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                mSignature.clear();
            }
        });


        // The caller has to tell cancel from save by the "status" key, because both return
        // RESULT_OK; the save path never sets "status".
        mCancel.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View v) {
                Bundle conData = new Bundle();
                conData.putString("status", "cancel");

                Intent intent = new Intent();
                intent.putExtras(conData);
                setResult(RESULT_OK, intent);       // canceled must be OK (canceled as reason)
                finish();
            }});

        // The text label is shown only for a present, non-empty extra; otherwise it is set to GONE
        // so it takes no space.
        textToShow = getIntent().getStringExtra(EXTRA_SHOW_TEXT);
        TextView txtLabel = findViewById(R.id.signature_text_to_show);
        if((textToShow!=null)&&(textToShow.length()>0)){
            txtLabel.setVisibility(View.VISIBLE);
            txtLabel.setText(textToShow);
        }
        else
            txtLabel.setVisibility(View.GONE);

        // The signer id and name labels are overridden only by non-empty extras, so the layout's
        // own text stays otherwise.
        textToSigerIdLabel = getIntent().getStringExtra(EXTRA_SHOW_SINGNER_ID_TEXT);
        TextView txtSnum = findViewById(R.id.signerIdLabel);
        if((textToSigerIdLabel!=null)&&(textToSigerIdLabel.length()>0))
            txtSnum.setText(textToSigerIdLabel);
        textToSigerNameLabel = getIntent().getStringExtra(EXTRA_SHOW_SINGNER_NAME_TEXT);
        TextView txtSName = findViewById(R.id.signerNameLabel);
        if((textToSigerNameLabel!=null)&&(textToSigerNameLabel.length()>0))
            txtSName.setText(textToSigerNameLabel);

        {
            EditText et = this.findViewById(R.id.signerNumber);
            // Gaining focus on the signer number field forces the keyboard to stay visible; losing
            // focus leaves the mode unchanged.
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(b)
                        SignatureActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
        }
        // Asks for the keyboard to be shown when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }
    protected void onDestroy() {
        Log.w("GetSignature", "onDestory");
        super.onDestroy();
    }

    /**
     * Checks run in order: a drawn signature, then the name, then the number. The first failure
     * beeps, shows a toast and returns without finishing, so the user can correct it. Trimming
     * means a value such as "  " counts as missing, but the untrimmed text is what gets returned.
     */
    public void save(View v) {
        if (mSignature.isEmpty()){
            Utils.beep();
            Toast.makeText(this, getString(R.string.signarure_PleaseSign), Toast.LENGTH_SHORT).show();
            return;
        }
        String signerNumber = ((EditText)findViewById(R.id.signerNumber)).getText().toString();
        String name = ((EditText)findViewById(R.id.signerName)).getText().toString();

        if(name.trim().length() == 0){
            Utils.beep();
            Toast.makeText(this, getString(R.string.signerNameMissing), Toast.LENGTH_SHORT).show();
            return;
        }

        if(signerNumber.trim().length() == 0){
            Utils.beep();
            Toast.makeText(this, getString(R.string.signerNumberMissing), Toast.LENGTH_SHORT).show();
            return;
        }


        mView.setDrawingCacheEnabled(true);
        // The JPEG bytes go straight into the result intent under EXTRA_RESULT.
        byte[] img = mSignature.getAsJpg();

        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT, img);
        intent.putExtra(EXTRA_SIGNER_NAME, name);
        intent.putExtra(EXTRA_SIGNER_NUMBER, signerNumber);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
