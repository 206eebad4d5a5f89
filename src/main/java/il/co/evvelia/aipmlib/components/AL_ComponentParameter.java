/*
 * An edit text for a code that is checked against a list of code and description pairs, with a
 * finder screen for searching them. setFinderData loads the pairs and calls init, which attaches
 * the text watcher and the tap and focus handlers; none of these exist before that call. Typing
 * three or more characters that AL_Conversions.checkOnlyDigits rejects, while the view has focus,
 * opens the finder with the typed text. The finder's pick returns through resultSelected. On focus
 * loss the text is checked: an unknown code raises a confirmation dialog, and a known one fills
 * the description view and the stored value.
 */
package il.co.evvelia.aipmlib.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import il.co.evvelia.aipmlib.AL_Conversions;
import il.co.evvelia.aipmlib.FinderActivity;
import il.co.evvelia.aipmlib.FinderData;
import il.co.evvelia.aipmlib.lang.AL_DialogConfirmation;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class AL_ComponentParameter extends AppCompatEditText implements TextWatcher, FinderActivity.AL_ComponentParameterListener {
    /**
     * One-shot flag that stops the text change caused by a finder result from reopening the
     * finder; the next afterTextChanged clears it.
     */
    private boolean fromFinder = false;
    private boolean inFocus = false;
    private ArrayList<FinderData> finderDataLines;
    public TextView descriptionComponent;
    private String mValue;
    private String title;
    private boolean isMultiple = false;
    private Context context;
    private AttributeSet attrs;
    /**
     * Wall-clock millis of a pending first tap, or 0 when no tap is pending.
     */
    private long timeBetweenClicks;

    public AL_ComponentParameter(Context context) {
        super(context);
        this.context = context;
    }

    public AL_ComponentParameter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
    }


    @Override
    public void resultSelected(String value){
        // Set before setText because setText runs afterTextChanged synchronously.
        fromFinder = true;

        this.setText(value);
    }

    public ArrayList<FinderData> getFinderDataLines() {
        return finderDataLines;
    }

    private void setFinderDataLines(ArrayList<FinderData> finderDataLines) {
        this.finderDataLines = finderDataLines;
    }

    public void setFinderData(TreeMap<String,String> data){
        // Multiple mode is on unless the caller turns it off.
        setFinderData(data,true);
    }

    public void setFinderData(TreeMap<String,String> data,boolean  isMultiple){
        this.isMultiple = isMultiple;


        finderDataLines = new ArrayList<>();

        // Keys and values are trimmed, and the list keeps the TreeMap's ascending key order.
        for (String key : data.keySet()) {

            String value = data.get(key);

            FinderData singleElement = new FinderData(false,key.trim(), value.trim());
            finderDataLines.add(singleElement);

        }

        init();

    }
    public void setDescriptionComponent(TextView descriptionComponent) {
        this.descriptionComponent = descriptionComponent;
    }


    private AL_ComponentParameter self  = this ;

    private void init(){
        this.addTextChangedListener(this);


        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Detects a double tap. The first tap stores its time, and a second tap within 500
                // ms opens the finder with an empty search and resets. A slower second tap becomes
                // the new first tap. For example, taps at 0 and 300 ms open the finder, while taps
                // at 0 and 800 ms only move the pending time to 800.
                if(timeBetweenClicks==0){
                    //create a time stamp
                    timeBetweenClicks = new Date().getTime();
                }
                else {
                    long nowTime = new Date().getTime();
                    if(nowTime -timeBetweenClicks> 500){
                        timeBetweenClicks = nowTime;
                        return;
                    }
                    FinderActivity.showFinder(self,context,getFinderDataLines(),"",isMultiple);
                    timeBetweenClicks = 0 ;
                }


            }
        });
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focus flag is updated first, so the setText in setValue below runs
                // afterTextChanged with inFocus false and cannot open the finder.
                setInFocus(hasFocus);
                if (!hasFocus){
                    if (descriptionComponent!=null)descriptionComponent.setText("");

                    String description = checkCodeExists(getText().toString());

                    // Empty text skips the dialog and falls through to store an empty value.
                    if (description.isEmpty()&&!getText().toString().isEmpty()){
                        // The context must be an AppCompatActivity or the cast throws. On this
                        // path mValue keeps its previous value.
                        AL_DialogConfirmation.showConfirmationDialog("קוד לא קיים "+getText().toString()+"  ",(AppCompatActivity) context,true);
                    }
                    else {

                        if (descriptionComponent!=null)descriptionComponent.setText(description);
                        setValue(getText().toString());
                    }

                }
            }
        });
    }

    /**
     * Returns "" when nothing matches or no data is set; an entry with an empty description
     * therefore counts as missing. In multiple mode the codes come joined by ",": each one must
     * exist, and their descriptions are joined the same way.
     */
    private String checkCodeExists(String code){
        String description = "";
        if (isMultiple && code.contains(",")) {
            // E.g. "12, 15" with both codes known gives "descA,descB". The -1 limit keeps a
            // trailing empty part, so "12," also checks an empty code.
            for (String single : code.split(",", -1)) {
                String singleDescription = checkCodeExists(single.trim());
                if (singleDescription.isEmpty()) return "";
                description += (description.isEmpty() ? "" : ",") + singleDescription;
            }
            return description;
        }
        if (finderDataLines!=null)
            for (FinderData data: finderDataLines) {
                // The first entry whose id equals the code wins.
                if (data.getId().equals(code))return data.getDescription();

            }
        return description;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void setInFocus(boolean inFocus) {
        this.inFocus = inFocus;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only non-empty text of length 3 or more that checkOnlyDigits rejects can open the
        // finder; any other text clears fromFinder.
        if (!getText().toString().isEmpty()) {
            String searchString = getText().toString();
            boolean isDigit = AL_Conversions.checkOnlyDigits(searchString);


            if (!isDigit&&searchString.length()>2) {

                if (!fromFinder && inFocus) {
                    FinderActivity.showFinder(this,context,getFinderDataLines(),searchString,isMultiple);
                }
                else fromFinder = false;
            }
            else fromFinder = false;
        }
    }

    public String getValue() {
        return mValue;
    }

    /**
     * setText here runs afterTextChanged, so a call made while the view has focus may open the
     * finder.
     */
    public void setValue(String value) {

        this.mValue = value;
        setText(value);

    }
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
