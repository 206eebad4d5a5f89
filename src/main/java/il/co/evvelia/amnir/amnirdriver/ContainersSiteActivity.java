/*
 * Shows the containers at a site and lets the driver enter a load quantity and choose a remark
 * code for each row, plus a free-text remark for the whole visit. The container array comes in as
 * a serializable intent extra, and the list appears only when the array has at least one element.
 * Row quantity watchers and remark spinner listeners write straight into that array. submit checks
 * the array, then returns it with the trimmed remark as the activity result. Only the array is
 * saved and restored across recreation.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.lang.AL_Activity;

public class ContainersSiteActivity extends AL_Activity<ContainersSiteActivity> implements TextWatcher, CompoundButton.OnCheckedChangeListener {

    /**
     * Intent keys: two carry the input array and remark in, and two carry the edited array and
     * remark back to the caller.
     */
    public static final String EXTRA_CONTAINERS = "extra_containers";
    public static final String EXTRA_REMARK = "extra_remark";
    public static final String EXTRA_RESULT = "extra_result";
    public static final String EXTRA_RESULT_REMARK = "extra_result_remark";

    private ContainerInfo[] containers = null;
    /**
     * The remark received from the caller. The returned remark is read from the edit field
     * instead, so edits there are what come back.
     */
    private String remark = null;
    private ListView linesView = null;
    private EditText remarkText = null;

    /**
     * Parses each edit of a row's quantity field and stores it in the container whose id matches
     * the row's id text. Empty text counts as 0, and unparsable text is logged and leaves the
     * value unchanged.
     */
    public class QuantityListener implements TextWatcher {
        EditText loadQty;
        TextView id;

        public QuantityListener(EditText loadQty, TextView id) {
            this.loadQty = loadQty;
            this.id = id;
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String text = s.toString();
                Integer loadQ = Integer.valueOf(text.isEmpty() ? "0" : text);
                String chngId = this.id.getText().toString();
                // Only the first container with a matching id is updated.
                for (int i = 0; i < containers.length; i++) {
                    if (containers[i].id.equals(chngId)) {
                        containers[i].loadQty = loadQ;
                        break;
                    }
                }
            } catch (Throwable e) {
                AL.logError("QuantityListener", e);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    public class Holder {
        int pos;
        TextView id;
        TextView name;
        TextView qty;
        Spinner fieldRemarkSpinner;
        EditText loadQty;
    }

    public class LocalAdapter extends ArrayAdapter<ContainerInfo> {
        int layoutResourceId;
        Context context;
        ContainerInfo[] data = null;
        /**
         * Loaded once when the adapter is built. The index of each entry is also its position in
         * every row's spinner.
         */
        KodAndText fieldRemarks[] = Utils.getContainersRemarks(ContainersSiteActivity.this);

        public LocalAdapter(Context context, int layoutResourceId, ContainerInfo[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        private boolean match(String txt, String filter[]) {
            try {
                for (int i = 0; i < filter.length; i++) {
                    if (!txt.toLowerCase().contains(filter[i].toLowerCase()))
                        return false;
                }
                return true;
            } catch (Throwable e) {
                AL.logError("match", e);
                return true;
            }
        }

        /**
         * Only delegates to ArrayAdapter.
         */
        @Override
        public void setNotifyOnChange(boolean notifyOnChange) {
            super.setNotifyOnChange(notifyOnChange);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;

            if (convertView == null) {
                Activity activity = (Activity) context;
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder = new Holder();
                holder.id = convertView.findViewById(R.id.containerRow_id);
                holder.name = convertView.findViewById(R.id.containerRow_name);
                holder.name.setTextColor(getResources().getColor(R.color.point_accuracy_good));
                holder.qty = convertView.findViewById(R.id.containerRow_qty);
                holder.loadQty = convertView.findViewById(R.id.containerRow_loadQty);

                holder.pos = position;

                holder.fieldRemarkSpinner = convertView.findViewById(R.id.containerSite_remark);
                // Texts are copied in array order, so spinner position i always stands for
                // fieldRemarks[i].
                String[] remarksList = new String[fieldRemarks.length];
                for (int i=0;i<fieldRemarks.length;i++)
                    remarksList[i] = fieldRemarks[i].text;
                ArrayAdapter<String> remarkAdapter = new ArrayAdapter<String>(ContainersSiteActivity.this,
                        android.R.layout.simple_spinner_item, remarksList);
                remarkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.fieldRemarkSpinner.setAdapter(remarkAdapter);
                // The spinner starts on the first entry without animation. The real selection for
                // the row is set at the end of getView.
                holder.fieldRemarkSpinner.setSelection(0,false);

                // As in the loading screen, one watcher per row, which looks up the container by
                // the current id text.
                QuantityListener quantityListener = new QuantityListener(holder.loadQty, holder.id);
                holder.loadQty.addTextChangedListener(quantityListener);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final int pos = position;
            // The listener is replaced on every bind and captures the position being bound, so a
            // recycled spinner writes to the row it now shows.
            holder.fieldRemarkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position indexes fieldRemarks, and its kod is written to both
                    // arrays at the bound position.
                    KodAndText remark = fieldRemarks[position];
                    containers[pos].remark = remark.kod;
                    data[pos].remark = remark.kod;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ContainerInfo container = data[position];
            holder.id.setText(container.id);
            holder.name.setText(container.name);
            holder.qty.setText("" + container.qty);
            if (container.loadQty == 0) {
                holder.loadQty.setText("");
            } else {
                holder.loadQty.setText("" + container.loadQty);
            }
            // The container's stored code is turned back into a spinner position, so a recycled
            // row shows this container's remark.
            holder.fieldRemarkSpinner.setSelection(getRemarkPosition(container.remark));
            return convertView;
        }

        /**
         * Writes the quantity at the same index in data and containers, so both arrays must share
         * order and length. Here they are one array.
         */
        private void saveChange(Integer loadQty, String id) {
            for (int i=0;i<data.length;i++) {
                if(data[i].id.equals(id)) {
                    data[i].loadQty = loadQty;
                    containers[i].loadQty = loadQty;
                    break;
                }
            }
        }

        /**
         * Returns the index of the first entry whose kod matches, or 0 when none does. For
         * example, with kods 3, 5 and 7, code 7 gives 2 and code 9 gives 0.
         */
        private int getRemarkPosition(int remarkNumber) {
            for (int i=0;i<fieldRemarks.length;i++) {
                if(fieldRemarks[i].kod == remarkNumber)
                    return i;
            }
            return 0;
        }
    }

    /**
     * Redraws the rows and, when there are rows and the activity is resumed, scrolls to the first
     * one.
     */
    @Override
    public void afterTextChanged(Editable s) {
        try {
            ArrayAdapter<ContainerInfo> adapter = getAdapter();
            adapter.notifyDataSetChanged();
            LocalAdapter localAdapter = (LocalAdapter)adapter;

            if( (localAdapter.data.length > 0) && isInteractive) {
                linesView.smoothScrollToPositionFromTop(0,0);
            }


        } catch (Throwable e) {
            AL.logError("aft-txt-ch", e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if( buttonView.getId() == R.id.urgent) {
            ArrayAdapter<ContainerInfo> adapter = getAdapter();
            adapter.notifyDataSetChanged();
            LocalAdapter localAdapter = (LocalAdapter)adapter;

            if( (localAdapter.data.length > 0) && isInteractive) {
                linesView.smoothScrollToPositionFromTop(0,0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.loadLocale(this);
        setContentView(R.layout.activity_containers_site);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        linesView = findViewById(R.id.containers_lines);
        // The extra is cast to ContainerInfo[]. It is null when the caller did not supply one.
        containers  = (ContainerInfo[]) getIntent().getSerializableExtra(EXTRA_CONTAINERS);

        // When the array is null or empty the list is hidden and no adapter is set, so getAdapter
        // returns null from then on.
        if((containers != null) && (containers.length > 0)){
            linesView.setVisibility(View.VISIBLE);
            ListView linesView = findViewById(R.id.containers_lines);

            ArrayAdapter<ContainerInfo> adapter = new LocalAdapter(this,R.layout.containers_site_row, containers);
            linesView.setAdapter(adapter);
        }
        else
            linesView.setVisibility(View.GONE);

        // The caller's remark prefills the free-text field.
        remark = getIntent().getStringExtra(EXTRA_REMARK);
        remarkText = findViewById(R.id.exit_site_quantity_after_value);
        remarkText.setText(remark);
    }

    private LocalAdapter getAdapter() {
        return (LocalAdapter) linesView.getAdapter();
    }

    /**
     * True only between onResume and onPause.
     */
    private boolean isInteractive = false;
    @Override
    protected void onResume() {
        super.onResume();
        isInteractive = true;
    }

    @Override
    protected void onPause() {
        isInteractive = false;
        super.onPause();
    }

    public void submit(View view) {
        if(Utils.treatReportingWhileDriving(this))
            return;

        // A container left without a load quantity needs a remark
        if(containers != null) {
            for (int i = 0; i<containers.length;i++) {
                // A remark of 0 counts as none. For example, quantity 0 with remark 0 blocks the
                // submit, while quantity 0 with remark 5, or quantity 3 with remark 0, passes. The
                // first blocking row shows a toast and stops.
                if(containers[i].loadQty == 0 && containers[i].remark == 0) {
                    Toast.makeText(this, getString(R.string.must_remark), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        Intent result = new Intent();
        // Returns the edited array itself. It is null when no containers were supplied.
        result.putExtra(EXTRA_RESULT,containers);
        // Surrounding whitespace is trimmed from the remark before it is returned.
        String remarkStr = remarkText.getText().toString().trim();
        result.putExtra(EXTRA_RESULT_REMARK,remarkStr);
        setResult(RESULT_OK,result);
        finish();
    }

    /**
     * Only delegates. This screen starts no activity for a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the array so the typed quantities and chosen remarks survive recreation.
        outState.putSerializable(BUNDLE_CONTAINERS,containers);
    }

    private static final String BUNDLE_CONTAINERS = "containers";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored array replaces the one from the intent, in the field and, when the list is
        // shown, in a new adapter.
        containers = (ContainerInfo[]) savedInstanceState.getSerializable(BUNDLE_CONTAINERS);
        if (getAdapter() != null)
            linesView.setAdapter(new LocalAdapter(this,R.layout.containers_site_row, containers));
    }
}
