/*
 * Shows the containers passed in the intent extra as rows where the driver types an unloaded
 * quantity, gets a signature from SignatureActivity, and on submit sends the containers and
 * signature in a background task. onCreate deserializes the `containers` array and builds a
 * LocalAdapter over that same array, so each QuantityListener writes typed quantities straight
 * into what submit sends. sign starts SignatureActivity with request code TYPE_SIGN.
 * onActivityResult compresses and geo-tags the returned image and marks the signature as done. The
 * signature, signer details and containers are saved and restored across recreation, and
 * `isInteractive` (true only between onResume and onPause) gates scrolling the list.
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
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.lang.AL_Activity;

public class ContainersUnLoadActivity extends AL_Activity<ContainersUnLoadActivity> implements TextWatcher, CompoundButton.OnCheckedChangeListener {
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; a key must be the same
     * in both or that value comes back empty.
     */
    private static final String BUNDLE_SIGN = "sign";
    private static final String BUNDLE_SIGN_STAT = "signStat";
    private static final String BUNDLE_SIGNER_NUMBER = "signerNumber";
    private static final String BUNDLE_SIGNER_NAME = "signerName";
    private static final String BUNDLE_CONTAINERS = "containers";

    /**
     * Request code given to startActivityForResult in sign and matched in onActivityResult; any
     * other code only produces an "Unknown request" toast.
     */
    public static final int TYPE_SIGN = 1;
    /**
     * Array given to the adapter in onCreate and onRestoreInstanceState, so edits made through a
     * row land in the array that submit serializes and sends.
     */
    private ContainerInfo[] containers = null;
    private ListView linesView = null;
    private TextView signStat = null;
    private boolean isInteractive = false;
    private String signerNumber = "";
    private String signerName = "";

    @Override
    public void afterTextChanged(Editable s) {
        try {
            LocalAdapter adapter = getAdapter();
            adapter.notifyDataSetChanged();
            if (adapter.data.length > 0 && isInteractive) {
                linesView.smoothScrollToPositionFromTop(0, 0);
            }
        } catch (Throwable t) {
            AL.logError("aft-txt-ch", t);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public class Holder {
        int pos;
        TextView id;
        TextView name;
        TextView qty;
        EditText loadQty;
    }

    /**
     * Keeps its own reference to the row array and reports data.length as the count, so rows come
     * from that array rather than the base adapter's list.
     */
    public class LocalAdapter extends ArrayAdapter<ContainerInfo> {
        int layoutResourceId;
        Context context;
        ContainerInfo data[] = null;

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

        /**
         * True only when every filter term occurs in dta, ignoring case: "Blue Bin" with ["bl",
         * "bin"] gives true, and with ["red"] gives false. An empty filter gives true, and so does
         * an exception such as a null dta, which is logged.
         */
        private boolean match(String dta, String[] filter) {
            try {
                for (String f : filter) {
                    if (!dta.toLowerCase().contains(f.toLowerCase())) {
                        return false;
                    }
                }
            } catch (Throwable t) {
                AL.logError("match", t);
            }
            return true;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder = null;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new Holder();
                holder.id = row.findViewById(R.id.containerRow_id);
                holder.name = row.findViewById(R.id.containerRow_name);
                // The name colour is set once at inflation, so recycled rows keep it without
                // resetting it.
                holder.name.setTextColor(ContainersUnLoadActivity.this.getResources().getColor(R.color.point_accuracy_good));
                holder.qty = row.findViewById(R.id.containerRow_qty);
                holder.loadQty = row.findViewById(R.id.containerRow_loadQty);
                holder.pos = pos;
                // One watcher per row, added when it is inflated; it looks up its container by the
                // id text shown at that moment, so it follows the row when recycled.
                QuantityListener textListener = new QuantityListener(holder.loadQty, holder.id);
                holder.loadQty.addTextChangedListener(textListener);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            ContainerInfo containerInfo = data[pos];
            // The id is set before the quantity on purpose, because setting the quantity text
            // fires this row's QuantityListener, which finds its container by the id text shown at
            // that moment.
            holder.id.setText(containerInfo.id);
            holder.name.setText(containerInfo.name);
            holder.qty.setText("" + containerInfo.qty);
            // A quantity of 0 shows as an empty field; the watcher turns empty text back into 0,
            // so the stored value stays 0.
            if (containerInfo.loadQty == 0) {
                holder.loadQty.setText("");
            } else {
                holder.loadQty.setText("" + containerInfo.loadQty);
            }


            return row;
        }

        /**
         * Linear search by id that updates only the first match, in both `data` and `containers`
         * at the same index; an id that is not found changes nothing.
         */
        private void saveChange(Integer loadQty, String id) {
            for (int i = 0; i < this.data.length; i++) {
                if (this.data[i].id.equals(id)) {
                    this.data[i].loadQty = loadQty;
                    containers[i].loadQty = loadQty;
                    break;
                }
            }
        }

    }

    /**
     * Writes the number typed in one row's quantity field into the matching element of
     * `containers`, using the row's id view to find it.
     */
    public class QuantityListener implements TextWatcher {

        TextView id;
        EditText loadQty;

        public QuantityListener(EditText loadQty, TextView id) {
            this.loadQty = loadQty;
            this.id = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Empty text counts as 0, and "12" stores 12; non-numeric or overflowing text
                // throws NumberFormatException, which is logged, and the stored quantity stays as
                // it was. With duplicate ids only the first container gets the value.
                String v = s.toString();
                if (v.isEmpty()) {
                    v = "0";
                }
                int loadQty = Integer.valueOf(v);
                String strId = id.getText().toString();
                for (int i = 0; i < containers.length; i++) {
                    if (containers[i].id.equals(strId)) {
                        containers[i].loadQty = loadQty;
                        break;
                    }
                }
            } catch (Throwable t) {
                AL.logError("QuantityListener", t);
            }

        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.urgent) {
            LocalAdapter adapter = getAdapter();
            adapter.notifyDataSetChanged();
            if (adapter.data.length > 0 && isInteractive) {
                linesView.smoothScrollToPositionFromTop(0, 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.loadLocale(this);
        setContentView(R.layout.activity_containers_unload);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        linesView = findViewById(R.id.containers_lines);
        signStat = findViewById(R.id.exitSite_sign_needed);

        String data = getIntent().getStringExtra(EXTRA_CONTAINERS);
        // The intent extra holds the containers as a serialized string; this array becomes the
        // shared `containers` field.
        containers = (ContainerInfo[]) Utils.deSerializeFromString(data);
        // This local variable finds the same view as the `linesView` field, so getAdapter, which
        // reads the field, returns the adapter set here.
        ListView linesView = findViewById(R.id.containers_lines);
        linesView.setAdapter(new LocalAdapter(ContainersUnLoadActivity.this, R.layout.containers_unload_row, containers));
        refreshSignStat();

    }

    private LocalAdapter getAdapter() {
        return (LocalAdapter) linesView.getAdapter();
    }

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

    private byte jpgBytes[] = null;
    public static final String EXTRA_CONTAINERS = "extra_containers";

    public void sign(View view) {
        // Does nothing when Utils.treatReportingWhileDriving returns true.
        if(Utils.treatReportingWhileDriving(ContainersUnLoadActivity.this)) return;
        Intent intent = new Intent(ContainersUnLoadActivity.this, SignatureActivity.class);
        // These three extras carry the prompt texts that SignatureActivity shows for the
        // signature, the signer's id and the signer's name.
        intent.putExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_TEXT", getString(R.string.unloading_signature_type));
        intent.putExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_SINGNER_ID_TEXT", getString(R.string.unloading_signature_id_text));
        intent.putExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_SINGNER_NAME_TEXT", getString(R.string.unloading_signature_name_text));
        startActivityForResult(intent, TYPE_SIGN);
    }

    public void submit(View view) {
        if(Utils.treatReportingWhileDriving(ContainersUnLoadActivity.this)) return;
        // A signature is required; with no bytes the driver sees a toast and nothing is sent.
        if (jpgBytes == null || jpgBytes.length == 0) {
            Toast.makeText(ContainersUnLoadActivity.this, getString(R.string.unloading_signature_mand), Toast.LENGTH_LONG).show();
            return;
        }
        // The task gets the current containers and signer details, and the activity finishes right
        // away without waiting for the send to complete.
        Utils.executeAsyncTask(new SendUnloadingContainersToWS(ContainersUnLoadActivity.this, containers, jpgBytes, signerName, signerNumber, "signature.jpg"));
        ContainersUnLoadActivity.this.finish();
    }

    private void refreshAdapter() {
        LocalAdapter adapter = getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Drives the status text; it is set true only when a non-empty signature image comes back, and
     * saved with the instance state.
     */
    private boolean signDone = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case TYPE_SIGN:
                    if (resultCode == Activity.RESULT_OK) {
                        jpgBytes = data.getByteArrayExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_RESULT");
                        signerNumber = data.getStringExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SIGNER_NUMBER");
                        signerName = data.getStringExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SIGNER_NAME");
                        if (jpgBytes != null && jpgBytes.length > 0) {
                            // Size limit passed to compressJPEG; the compressed and geo-tagged
                            // result replaces the returned image, or the compressed one alone when
                            // tagging fails.
                            int maxSize = 10000;
                            byte[] compressed = Utils.compressJPEG(jpgBytes, maxSize);
                            byte[] stamped = Utils.embedGeoInJpeg(compressed, Utils.knownLocation, false);
                            jpgBytes = stamped != null ? stamped : compressed;
                            signDone = true;
                        } else {
                            Toast.makeText(ContainersUnLoadActivity.this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
                            signDone = false;
                        }
                    } else {
                        Toast.makeText(ContainersUnLoadActivity.this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    Toast.makeText(ContainersUnLoadActivity.this, "Unknown request " + requestCode, Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable t) {
            AL.logError("Containers error - OnActivityResult requestCode=" + requestCode, t);
        }
        refreshSignStat();
    }

    /**
     * Sets the status text from `signDone`; it needs the `signStat` view found in onCreate.
     */
    private void refreshSignStat() {
        if (signDone) {
            signStat.setText(getString(R.string.signature_stat_done));
        } else {
            signStat.setText(getString(R.string.signature_stat_req));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByteArray(BUNDLE_SIGN, jpgBytes);
        outState.putBoolean(BUNDLE_SIGN_STAT, signDone);
        outState.putString(BUNDLE_SIGNER_NUMBER, signerNumber);
        outState.putString(BUNDLE_SIGNER_NAME, signerName);
        outState.putSerializable(BUNDLE_CONTAINERS, containers);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Android calls this after onCreate, so these values override the fresh state onCreate
        // built from the intent.
        jpgBytes = inState.getByteArray(BUNDLE_SIGN);
        signDone = inState.getBoolean(BUNDLE_SIGN_STAT);
        signerNumber = inState.getString(BUNDLE_SIGNER_NUMBER);
        signerName = inState.getString(BUNDLE_SIGNER_NAME);
        // The restored array replaces the field and gets a new adapter, so the rows show and edit
        // what submit sends.
        containers = (ContainerInfo[]) inState.getSerializable(BUNDLE_CONTAINERS);
        linesView.setAdapter(new LocalAdapter(ContainersUnLoadActivity.this, R.layout.containers_unload_row, containers));
        refreshSignStat();
    }
}
