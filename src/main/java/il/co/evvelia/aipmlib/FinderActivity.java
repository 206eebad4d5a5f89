/*
 * A full-screen list picker. The caller passes rows, an initial search text, a single- or
 * multiple-choice flag and a listener through static fields, then starts this activity. In
 * single-choice mode, tapping a row reports its id and closes the picker. In multiple-choice mode,
 * taps toggle each row's chosen flag, and the OK button reports the comma-joined ids. Every text
 * change calls the adapter's notifyDataSetChanged, which first refilters the shared base rows
 * against the text box and then redraws.
 */
package il.co.evvelia.aipmlib;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import il.co.evvelia.aipmlib.components.AL_ComponentParameter;

import java.util.ArrayList;

public class FinderActivity extends ListActivity implements TextWatcher {
    private static AL_ComponentParameterListener listener;
    private static ArrayList<FinderData> baseDataLines;
    private static boolean isMultipleFind;
    private static String searchStr = "";

    private EditText edFilter;
    private MyAdapter myAdapter;
    private Button btnEraseFilter;
    private TextView tvResult;
    private String resultDataStr;

    public static void showFinder(AL_ComponentParameter listener,
                                  Context callingActivity,
                                  ArrayList<FinderData> baseDataLines,
                                  String searchStr,
                                  boolean isMultipleFind) {
        // These must be set before startActivity, because onCreate and the adapter read them.
        // baseDataLines is kept by reference, so chosen flags changed here are visible in the
        // caller's list.
        FinderActivity.listener = listener;
        FinderActivity.baseDataLines = baseDataLines;
        FinderActivity.searchStr = searchStr;
        FinderActivity.isMultipleFind = isMultipleFind;

        callingActivity.startActivity(new Intent(callingActivity, FinderActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finder);

        tvResult = findViewById(R.id.tvResult);
        myAdapter = new MyAdapter(this, R.layout.finder_row);
        edFilter = findViewById(R.id.edFilter);
        btnEraseFilter = findViewById(R.id.btnClearFilter);

        // A preset search text keeps the rows' existing chosen flags. Without one, btnNoClick
        // clears every flag and the result text.
        if (!searchStr.isEmpty()) {
            btnEraseFilter.setText(getString(R.string.filter_erase));
            edFilter.setText(searchStr);
            // Called by hand because the text watcher is not attached yet, so the setText above
            // triggers no rebuild.
            myAdapter.notifyDataSetChanged();
        } else {
            btnNoClick(null);
        }

        // afterTextChanged casts getListAdapter(), which is only set below, so the watcher must be
        // attached after the setText calls made during setup.
        edFilter.addTextChangedListener(this);

        setListAdapter(myAdapter);
    }

    /**
     * Clearing the text fires afterTextChanged, which rebuilds over all rows. resultDataStr is
     * then recomputed from every chosen row, including rows hidden by the filter, before it is
     * reported.
     */
    public void btnOkClick(View target) {
        this.edFilter.setText("");
        listener.resultSelected(this.resultDataStr);
        finish();
    }

    /**
     * The explicit notifyDataSetChanged is needed when this runs from onCreate, where setText("")
     * fires no watcher yet.
     */
    public void btnNoClick(View target) {
        for (FinderData aBaseDataLine : baseDataLines) {
            aBaseDataLine.setChoose(false);
        }
        this.resultDataStr="";
        tvResult.setText("");
        edFilter.setText("");
        myAdapter.notifyDataSetChanged();
    }

    public void btnClearFilterClick(View v)
    {
        this.edFilter.setText("");
        btnEraseFilter.setText(getString(R.string.filter));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing to do
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (edFilter.getText().toString().isEmpty()) {
            btnEraseFilter.setText(getString(R.string.filter));
        } else {
            btnEraseFilter.setText(getString(R.string.filter_erase));
        }
        ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Joins the ids of chosen rows in list order with bare commas. For example, chosen ids 7 and
     * 12 give "7,12", and nothing chosen gives "". rebuild passes in the filtered list, so chosen
     * rows that the filter hides are left out until the text is cleared.
     */
    private void setResultDataString(ArrayList<FinderData> baseDataLines){
        this.resultDataStr = "";
        String divider="";
        for (FinderData aBaseDataLine : baseDataLines) {
            if (aBaseDataLine.getChoose()){
                this.resultDataStr += divider + aBaseDataLine.getId();
                divider = ",";
            }
        }
        tvResult.setText(this.resultDataStr);
    }

    /**
     * Keeps its own filtered list, and the ArrayAdapter storage is left empty, so getCount and
     * getItem read finderDataLines.
     */
    private class MyAdapter extends ArrayAdapter<FinderData> {
        private ArrayList<FinderData> finderDataLines;

        public MyAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            finderDataLines = new ArrayList<FinderData>();
            // Calls rebuild directly with an empty filter because edFilter is not assigned yet
            // when the adapter is built. The first list therefore shows every row.
            rebuild("");
        }

        /**
         * A case-insensitive AND match in which every word must appear as a substring. For
         * example, words "ab" and "cd" both match "xAByCD".
         */
        private boolean match(String str, String[] filters) {
            for (String s : filters)
                if (!str.toLowerCase().contains(s.toLowerCase()))
                    return false;
            return true;
        }

        private void rebuild(String filter) {
            finderDataLines.clear();

            // "".split(" ") gives [""], and an empty word is contained in any string, so an empty
            // filter keeps all rows. Double spaces add empty words that likewise match anything.
            String[] filters = filter.split(" ");
            for (FinderData l : baseDataLines) {
                // A row is kept when all words hit the description or all words hit the id. With
                // description "foo" and id "12", the text "foo 12" matches neither field and the
                // row is dropped.
                boolean isFound = match(l.getDescription(), filters);
                if (!isFound)
                    isFound = match(l.getId(), filters);
                if (isFound)
                    finderDataLines.add(l);
            }
            setResultDataString(finderDataLines);
        }

        @Override
        public void notifyDataSetChanged() {
            // Refilters from the current text box on every refresh, so callers only need
            // notifyDataSetChanged.
            rebuild(edFilter.getText().toString());
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.finderDataLines.size();
        }

        @Override
        public FinderData getItem(int position) {
            return this.finderDataLines.get(position);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.finder_row, parent, false);
            }

            TextView tvId = convertView.findViewById(R.id.id);
            tvId.setText(this.finderDataLines.get(position).getId());

            TextView tvValue = convertView.findViewById(R.id.value);

            String theValue = this.finderDataLines.get(position).getDescription();
            // An empty description is shown as a fixed label followed by the id, so the row is
            // never blank.
            if (theValue.isEmpty())
                theValue = "אין כותרת " + this.finderDataLines.get(position).getId();

            tvValue.setText(theValue);

            final CheckBox checkBox = convertView.findViewById(R.id.checkBox);
            checkBox.setChecked(this.finderDataLines.get(position).getChoose());

            if (!isMultipleFind) {
                checkBox.setVisibility(View.GONE);
            }

            // Views are recycled, so the checkbox and background are reset from this row's flag on
            // every bind rather than kept from an earlier row.
            final View finalConvertView = convertView;
            // Set background color
            if (this.finderDataLines.get(position).getChoose()) {
                finalConvertView.setBackgroundColor(getColor(R.color.colorChoosedRow));
            } else {
                finalConvertView.setBackgroundColor(Color.TRANSPARENT);
            }

            finalConvertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FinderData finderData = myAdapter.finderDataLines.get(position);

                    // Single-choice mode reports the tapped id and closes without toggling the row.
                    if (!isMultipleFind) {
                        edFilter.setText("");
                        listener.resultSelected(finderData.getId());
                        finish();
                        return;
                    }

                    // Toggles the shared FinderData object, so the choice survives refiltering.
                    // The result text is then recomputed from the visible rows.
                    finderData.setChoose(!finderData.getChoose());
                    setResultDataString(myAdapter.finderDataLines);

                    // Set background color
                    if (myAdapter.finderDataLines.get(position).getChoose()) {
                        finalConvertView.setBackgroundColor(getColor(R.color.colorChoosedRow));
                        checkBox.setChecked(true);
                    } else {
                        finalConvertView.setBackgroundColor(Color.TRANSPARENT);
                        checkBox.setChecked(false);
                    }
                }
            });

            // Clicking the checkbox already flips its own checked state, so this handler only
            // toggles the flag and syncs the background.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FinderData finderData = myAdapter.finderDataLines.get(position);

                    finderData.setChoose(!finderData.getChoose());
                    setResultDataString(myAdapter.finderDataLines);

                    // Set background color
                    if (myAdapter.finderDataLines.get(position).getChoose()) {
                        finalConvertView.setBackgroundColor(getColor(R.color.colorChoosedRow));
                    } else {
                        finalConvertView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });

            return convertView;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Receives one tapped id in single-choice mode. In multiple-choice mode it receives the
     * comma-joined ids from OK, which is empty when nothing is chosen.
     */
    public interface AL_ComponentParameterListener {
        void resultSelected(String resultData);
    }
}
