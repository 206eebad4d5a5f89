/*
 * Shows the containers for a loading step, lets the driver type a load quantity for each row,
 * collects a supplier signature and a driver signature, and hands everything to a background
 * upload. onCreate deserializes the container array from a string extra. The list rows and their
 * quantity watchers share that one array, and each edit is written straight into it. sign and
 * drvSign open the signature screen with separate request codes. onActivityResult keeps the
 * returned image and signer details and updates the two status labels. submit needs both images
 * before it starts the upload and closes. The signatures, their flags and the array are saved and
 * restored when the activity is recreated.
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

/**
 * The TextWatcher and checked-change callbacks on the activity both redraw the list and jump to
 * its top, but the jump happens only while the activity is resumed.
 */
public class ContainersActivity extends AL_Activity<ContainersActivity> implements TextWatcher, CompoundButton.OnCheckedChangeListener {

    /**
     * Intent key whose value is the string that Utils.deSerializeFromString turns back into the
     * container array.
     */
    public static final String EXTRA_CONTAINERS = "extra_containers";
    /**
     * The one array that the adapter displays and that every row watcher writes into, so it holds
     * the quantities that submit sends.
     */
    private ContainerInfo[] containers = null;
    private ListView linesView = null;
    /**
     * Status labels for the supplier and driver signatures, written only by refreshSignStat.
     */
    private TextView signStat = null;
    private TextView drvSignStat = null;

    /**
     * Bundle key under which the container array, with its typed quantities, is saved across
     * recreation.
     */
    private static final String BUNDLE_CONTAINERS = "containers";

    /**
     * Watches the load quantity field of one row and copies each edit into the matching container
     * in the activity's array.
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
                // Empty text counts as 0, so clearing the field resets the quantity. For example
                // "12" stores 12 and "" stores 0. Text such as "1a", or digits beyond the int
                // range such as "3000000000", throws NumberFormatException, which is caught below
                // and leaves the stored value unchanged.
                Integer loadQ = Integer.valueOf(text.isEmpty() ? "0" : text);
                String chngId = this.id.getText().toString();
                // Linear search on id. Only the first container with a matching id is updated, and
                // if nothing matches the edit is dropped.
                for (int i = 0; i < containers.length; i++) {
                    if (containers[i].id.equals(chngId)) {
                        containers[i].loadQty = loadQ;
                        break;
                    }
                }
            } catch (Throwable e) {
                // The error is logged and swallowed, so a bad keystroke never escapes the text
                // callback.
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

    /**
     * View references for one row, created once per inflated row and kept in its tag.
     */
    public class Holder {
        int pos;
        TextView id;
        TextView name;
        TextView qty;
        EditText loadQty;
    }

    /**
     * Keeps its own reference to the array it was given. getCount and getView read that field,
     * which after onCreate or onRestoreInstanceState is the same array object as containers.
     */
    public class LocalAdapter extends ArrayAdapter<ContainerInfo> {
        int layoutResourceId;
        Context context;
        ContainerInfo[] data = null;

        public LocalAdapter(Context context, int layoutResourceId, ContainerInfo[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            // The count comes from the data field itself rather than from ArrayAdapter's internal
            // list.
            return data.length;
        }

        /**
         * Returns true only when txt contains every filter term, ignoring case. For example "Steel
         * Box" with {"box","st"} gives true, and with {"box","x1"} gives false. An empty filter
         * gives true, and so does any exception, such as a null txt, so an error never filters a
         * row out.
         */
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;

            // A new row view gets its holder and its quantity watcher built once. Recycled views reuse
            // the holder stored in their tag, so pos keeps the position the view was first built for.
            if (convertView == null) {
                Activity activity = (Activity) context;
                LayoutInflater inflater = activity.getLayoutInflater();
                // attachToRoot is false because the ListView adds the returned row itself.
                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder = new Holder();
                holder.id = convertView.findViewById(R.id.containerRow_id);
                holder.name = convertView.findViewById(R.id.containerRow_name);
                // The name color is set only when a row is first inflated. Recycled rows already
                // carry it.
                holder.name.setTextColor(getResources().getColor(R.color.point_accuracy_good));
                holder.qty = convertView.findViewById(R.id.containerRow_qty);
                holder.loadQty = convertView.findViewById(R.id.containerRow_loadQty);

                holder.pos = position;
                // The watcher reads the id view at call time, so it follows the row's current
                // container when the view is recycled.
                QuantityListener quantityListener = new QuantityListener(holder.loadQty, holder.id);
                holder.loadQty.addTextChangedListener(quantityListener);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The position indexes the adapter's own array directly.
            ContainerInfo container = data[position];
            holder.id.setText(container.id);
            holder.name.setText(container.name);
            // The number is turned into a string first, because setText with an int would be read
            // as a string resource id.
            holder.qty.setText("" + container.qty);
            if (container.loadQty == 0) {
                // setText fires the row's watcher while the id view already holds this row's id, so
                // the value written back is the one just displayed.
                holder.loadQty.setText("");
            } else {
                holder.loadQty.setText("" + container.loadQty);
            }
            return convertView;
        }

        /**
         * Writes the quantity into both data and containers at the same index i, so both arrays
         * must have the same order and length. In this class they are one array.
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
    }

    /**
     * Request codes that tell onActivityResult which of the two signatures came back.
     */
    public static final int TYPE_SIGN = 1;
    public static final int TYPE_DRV_SIGN = 2;

    /**
     * Redraws every row and, when there is at least one row and the activity is resumed, scrolls
     * back to the first row.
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

    /**
     * Only the control with id urgent triggers the redraw and scroll. Any other button is ignored.
     */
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

        // The locale is loaded before setContentView, so the layout is inflated after it is
        // applied.
        LocaleHelper.loadLocale(this);
        setContentView(R.layout.activity_containers);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        linesView = findViewById(R.id.containers_lines);
        signStat = findViewById(R.id.exitSite_sign_needed);
        drvSignStat = findViewById(R.id.exitSite_drvSign_needed);

        String serCodes = getIntent().getStringExtra(EXTRA_CONTAINERS);
        // The deserialized object is cast to ContainerInfo[], so a value of another type throws
        // ClassCastException here.
        containers  = (ContainerInfo[]) Utils.deSerializeFromString(serCodes);

        // This local refers to the same view as the field, because both are looked up by the same
        // id.
        ListView linesView = findViewById(R.id.containers_lines);

        ArrayAdapter<ContainerInfo> adapter = new LocalAdapter(this,R.layout.containers_row, containers);
        linesView.setAdapter(adapter);
        // Sets both status labels from the flags. After a restore, onRestoreInstanceState reloads
        // the flags and sets the labels again.
        refreshSignStat();
    }

    /**
     * Casts the list's current adapter. The result is null if no adapter has been set.
     */
    private LocalAdapter getAdapter() {
        return (LocalAdapter) linesView.getAdapter();
    }

    /**
     * True only between onResume and onPause. The callbacks use it to decide whether to scroll.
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

    /**
     * Returns without action when Utils.treatReportingWhileDriving reports true. Otherwise it
     * opens SignatureActivity with fixed display texts, and the result arrives in onActivityResult
     * under TYPE_SIGN.
     */
    public void sign(View view) {
        if(Utils.treatReportingWhileDriving(this))
            return;
        Intent newIntent = new Intent(this,SignatureActivity.class);
        newIntent.putExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_TEXT","החתמה על פריטים שהועמסו מהמסגריה");
        newIntent.putExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_SINGNER_ID_TEXT","ת.משלוח (ספק)");
        newIntent.putExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_SINGNER_NAME_TEXT","שם (ספק)");
        startActivityForResult(newIntent, TYPE_SIGN);
    }

    /**
     * Same flow as sign, but the texts come from string resources and the result arrives under
     * TYPE_DRV_SIGN.
     */
    public void drvSign(View view) {
        if(Utils.treatReportingWhileDriving(this))
            return;
        Intent newIntent = new Intent(this,SignatureActivity.class);
        newIntent.putExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_TEXT",getString(R.string.signature_type));
        newIntent.putExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_SINGNER_ID_TEXT",getString(R.string.signature_id_text));
        newIntent.putExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_SINGNER_NAME_TEXT",getString(R.string.signature_name_text));
        startActivityForResult(newIntent, TYPE_DRV_SIGN);
    }

    /**
     * Checks run in order: the driving check, then the supplier image, then the driver image. The
     * first failing check shows a toast and stops, so nothing is sent.
     */
    public void submit(View view) {
        if(Utils.treatReportingWhileDriving(this))
            return;
        if(jpgBytes == null || jpgBytes.length == 0) {
            Toast.makeText(this, getString(R.string.signature_mand), Toast.LENGTH_LONG).show();
            return;
        }

        if(drvJpgBytes == null || drvJpgBytes.length == 0) {
            Toast.makeText(this, getString(R.string.signature_drv_mand), Toast.LENGTH_LONG).show();
            return;
        }

        // The task gets the shared array, both images, the signer details and a file name for each
        // image.
        Utils.executeAsyncTask(new SendLoadingContainersToWS(this, containers,jpgBytes,signerName,signerNumber,"signature.jpg",
                drvJpgBytes,drvSignerName,drvSignerNumber,"drvSignature.jpg"));
        // The activity closes right after the task starts, without waiting for the upload's
        // result.
        finish();
    }

    /**
     * Redraws the rows without scrolling.
     */
    private void refreshAdapter() {
        ArrayAdapter<ContainerInfo> adapter = getAdapter();
        adapter.notifyDataSetChanged();
    }


    /**
     * Stay null until a signature screen returns OK with an image. submit treats null and empty
     * the same way.
     */
    private byte[] jpgBytes = null;
    private byte[] drvJpgBytes = null;
    /**
     * These start as empty strings but take whatever getStringExtra returns, which can be null if
     * the signature screen omits the extra.
     */
    private String signerNumber = "";
    private String signerName = "";
    /**
     * The done flags, not the image bytes, decide what refreshSignStat shows.
     */
    private boolean signDone = false;
    private String drvSignerNumber = "";
    private String drvSignerName = "";
    private boolean drvSignDone = false;

    /**
     * A result with OK and an empty image replaces the stored image and clears the flag, so a
     * failed retry discards an earlier good signature. A result other than OK only shows a toast
     * and keeps the earlier image and flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case TYPE_SIGN:
                    if (resultCode == RESULT_OK) {
                        jpgBytes = data.getByteArrayExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_RESULT");
                        signerNumber = data.getStringExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SIGNER_NUMBER");
                        signerName = data.getStringExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SIGNER_NAME");
                        // An empty or missing image counts as an aborted signature and clears the
                        // done flag. The bytes kept for sending are the compressed, geo-tagged
                        // copy, or the compressed one alone when tagging fails.
                        if (jpgBytes != null && jpgBytes.length > 0) {
                            // The compression result feeds the geo-tagging step. If tagging
                            // returns null, the plain compressed bytes are kept.
                            byte[] compressed = Utils.compressJPEG(jpgBytes, 10000);
                            byte[] stamped = Utils.embedGeoInJpeg(compressed, Utils.knownLocation, false);
                            jpgBytes = stamped != null ? stamped : compressed;
                            signDone = true;
                        } else {
                            Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
                            signDone = false;
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case TYPE_DRV_SIGN:
                    if (resultCode == RESULT_OK) {
                        drvJpgBytes = data.getByteArrayExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_RESULT");
                        drvSignerNumber = data.getStringExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SIGNER_NUMBER");
                        drvSignerName = data.getStringExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SIGNER_NAME");
                        if (drvJpgBytes != null && drvJpgBytes.length > 0) {
                            // Same compress-then-tag step as the supplier signature, applied to
                            // the driver image.
                            byte[] compressed = Utils.compressJPEG(drvJpgBytes, 10000);
                            byte[] stamped = Utils.embedGeoInJpeg(compressed, Utils.knownLocation, false);
                            drvJpgBytes = stamped != null ? stamped : compressed;
                            drvSignDone = true;
                        } else {
                            Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
                            drvSignDone = false;
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Any other request code only produces a toast showing the code.
                default:
                    Toast.makeText(this, "Unknown request " + requestCode, Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable e) {
            // An exception here is logged and skipped, and the labels below are still refreshed.
            AL.logError("Containers error - OnActivityResult requestCode=" + requestCode, e);
        }
        // Runs after every result, including aborted ones, so the labels always match the current
        // flags.
        refreshSignStat();
    }

    /**
     * Sets each label to done or required from its flag alone.
     */
    private void refreshSignStat() {
        if(signDone)
            signStat.setText(getString(R.string.signature_stat_done));
        else
            signStat.setText(getString(R.string.signature_stat_req));

        if(drvSignDone)
            drvSignStat.setText(getString(R.string.signature_stat_done));
        else
            drvSignStat.setText(getString(R.string.signature_stat_req));
    }

    /**
     * Saves both signatures with their flags and signer details, plus the container array, so
     * nothing typed or signed is lost on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByteArray(BUNDLE_SIGN,jpgBytes);
        outState.putBoolean(BUNDLE_SIGN_STAT,signDone);
        outState.putString(BUNDLE_SIGNER_NUMBER,signerNumber);
        outState.putString(BUNDLE_SIGNER_NAME,signerName);

        outState.putByteArray(BUNDLE_DRV_SIGN,drvJpgBytes);
        outState.putBoolean(BUNDLE_DRV_SIGN_STAT,drvSignDone);
        outState.putString(BUNDLE_DRV_SIGNER_NUMBER,drvSignerNumber);
        outState.putString(BUNDLE_DRV_SIGNER_NAME,drvSignerName);

        outState.putSerializable(BUNDLE_CONTAINERS,containers);
    }

    /**
     * Each key is written in onSaveInstanceState and read back under the same name in
     * onRestoreInstanceState.
     */
    private static final String BUNDLE_SIGN = "sign";
    private static final String BUNDLE_SIGN_STAT = "signStat";
    private static final String BUNDLE_SIGNER_NUMBER = "signerNumber";
    private static final String BUNDLE_SIGNER_NAME = "signerName";

    private static final String BUNDLE_DRV_SIGN = "drvSign";
    private static final String BUNDLE_DRV_SIGN_STAT = "drvSignStat";
    private static final String BUNDLE_DRV_SIGNER_NUMBER = "drvSignerNumber";
    private static final String BUNDLE_DRV_SIGNER_NAME = "drvSignerName";

    /**
     * Runs after onCreate, so the values it restores override the state built from the intent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        jpgBytes = savedInstanceState.getByteArray(BUNDLE_SIGN);
        // A missing key reads back as false, which shows the signature as still required.
        signDone = savedInstanceState.getBoolean(BUNDLE_SIGN_STAT);
        signerNumber = savedInstanceState.getString(BUNDLE_SIGNER_NUMBER);
        signerName = savedInstanceState.getString(BUNDLE_SIGNER_NAME);

        drvJpgBytes = savedInstanceState.getByteArray(BUNDLE_DRV_SIGN);
        drvSignDone = savedInstanceState.getBoolean(BUNDLE_DRV_SIGN_STAT);
        drvSignerNumber = savedInstanceState.getString(BUNDLE_DRV_SIGNER_NUMBER);
        drvSignerName = savedInstanceState.getString(BUNDLE_DRV_SIGNER_NAME);

        // The restored array replaces the one read from the intent, in the field and in a new
        // adapter, so the rows show and edit the restored quantities.
        containers = (ContainerInfo[]) savedInstanceState.getSerializable(BUNDLE_CONTAINERS);
        linesView.setAdapter(new LocalAdapter(this,R.layout.containers_row, containers));
        refreshSignStat();
    }

}
