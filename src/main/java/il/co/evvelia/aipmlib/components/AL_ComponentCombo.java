/*
 * A horizontal widget that pairs an AutoCompleteTextView with an arrow button that opens the full
 * suggestion list. setSource builds the shown labels from an integer-keyed map and keeps a
 * key-to-label map. getValue turns the current text back into a key by exact match, and setValue
 * writes a key's label into the field. Both read mapKeyValue, which stays null until setSource has
 * run, so setSource must be called first.
 */
package il.co.evvelia.aipmlib.components;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import il.co.evvelia.aipmlib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class AL_ComponentCombo extends LinearLayout {
    private AutoCompleteTextView internalTextView;
    private ImageButton imageButton;
    private Integer currentValue;
    TreeMap<Integer, String> mapKeyValue;
    /**
     * Lets the anonymous selection listener call setValue on the enclosing widget.
     */
    AL_ComponentCombo thisClass = this;



    public AL_ComponentCombo(final Context context, AttributeSet attrs) {
        super(context, attrs);
        createChildControls(context, attrs);
    }

    private void createChildControls(final Context context, AttributeSet attrs) {


        this.setOrientation(HORIZONTAL);
        this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        internalTextView = new AutoCompleteTextView(context);

        internalTextView.setSingleLine();
        internalTextView.setTextAppearance(R.style.FieldValue);
        internalTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // setRawInputType replaces the input-type value set on the line above without changing the
        // transformation method that setInputType chose.
        internalTextView.setRawInputType(InputType.TYPE_TEXT_VARIATION_FILTER);

        internalTextView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentValue = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (currentValue != null) {
                    // Restores the label of the remembered key into the field and then clears the
                    // key, so it is applied at most once.
                    thisClass.setValue(currentValue);
                    currentValue = null;
                }

            }
        });


        // Weight 1 lets the text field take all the width the button does not need.
        this.addView(internalTextView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));


        imageButton = new ImageButton(context);
        imageButton.setImageResource(R.drawable.arrow_down_float2);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focuses and selects the whole text, so the next keystroke replaces it, then
                // opens the list of all adapter items.
                internalTextView.requestFocus();
                final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                internalTextView.selectAll();
                internalTextView.showDropDown();
            }
        });


        this.addView(imageButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


    }

    /**
     * TreeMap iterates keys in ascending order, so list position i holds the label of the i-th
     * smallest key. Labels are trimmed. With showKey the key is prefixed, e.g. key 7 and value "
     * Red " give "7 Red". Each call replaces both the adapter and mapKeyValue.
     */
    public void setSource(TreeMap<Integer, String> source, boolean showKey) {
        ArrayList<String> list = new ArrayList<>();
        mapKeyValue = new TreeMap<>();
        for (Integer key : source.keySet()) {
            if (showKey) {
                list.add(key + " " + source.get(key).trim());
                mapKeyValue.put(key, key + " " + source.get(key).trim());
            }
            else {
                list.add(source.get(key).trim());
                mapKeyValue.put(key, source.get(key).trim());
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getContext(), R.layout.combo, list);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        internalTextView.setAdapter(dataAdapter);
    }
    public String getText(){
        return internalTextView.getText().toString();
    }
    public void setText(String text){
        internalTextView.setText(text);
    }


    /**
     * Scans keys in ascending order and returns the first whose label equals the text exactly, so
     * duplicate labels resolve to the smallest key. Partial or edited text such as "Re" matches
     * nothing and yields 0.
     */
    public Integer getValue() {

        String description = internalTextView.getText().toString();
        for (Integer key : mapKeyValue.keySet()) {
            if (mapKeyValue.get(key) != null && mapKeyValue.get(key).equals(description))
                return key;
        }
        return 0;

    }

    /**
     * An id absent from the map gives null, which the text view shows as empty text.
     */
    public void setValue(Integer id) {

        internalTextView.setText(mapKeyValue.get(id));

    }


}
