/*
 * Collects report parameters from the user, sends a report request and then opens or shares the
 * file that comes back. A caller configures a Creator and calls start, which serializes it into
 * the Intent. onCreate restores it, builds rows for the visible parameters, applies the values
 * last sent for the same report and can offer preset sets in a spinner. Edits flow into each
 * Parameter's inputValue through the text watchers and the checkbox listener. The buttons call
 * sendRequest, which builds JSON and creates the sender by reflection. treatSendReply decodes the
 * returned file and shows or shares it according to forView.
 */
package il.co.evvelia.aipmlib;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import il.co.evvelia.aipmlib.components.AL_ComponentSpinner;
import il.co.evvelia.aipmlib.lang.AL_Constants;
import il.co.evvelia.aipmlib.lang.AL_Key;
import il.co.evvelia.aipmlib.lang.NameAndValue;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the checkbox listener itself, so every Boolean row shares one listener that finds its
 * parameter through the row's tag.
 */
public class ReportViewerActivity extends ListActivity implements CompoundButton.OnCheckedChangeListener
{
    public AL_ComponentSpinner parSets;
    /**
     * Deserialized copy taken from the Intent; edits change this copy only, never the Creator the
     * caller built.
     */
    Creator creator = null;
    /**
     * Set by the button handlers just before a request, so treatSendReply knows whether to open
     * the file or share it.
     */
    boolean forView = false;

    /**
     * Range and date kinds get no dedicated widget; getView shows them as a single free-text
     * field, like their plain counterparts.
     */
    public enum ParameterType {LtrString, RtlString, Int, Decimal, Boolean, Date, DateTime, LtrStringRange, IntRange, DecimalRange, DateRange, DateTimeRange}

    /**
     * Builder handed out by create, whose setters return this for chaining. start serializes the
     * whole object, parameters included, into the Intent, so every field and each Parameter must
     * stay Serializable.
     */
    public static class Creator implements Serializable
    {
        private String applicationId;
        private String defaultEmail;
        private String reportClassname = null;
        private int documentNumber = 0;
        private ArrayList<Parameter> parameters = new ArrayList<>();
        private Integer detailsLevel = null;
        private String requestSenderClassName = null;
        private String title = null;
        private String catRepParametersTable = null;

        /**
         * Class-name form: sendRequest treats a non-null reportClassname as a normal report and
         * sends reportClassName.
         */
        private Creator(String _className)
        {
            reportClassname = _className;
        }

        /**
         * Document-number form: reportClassname stays null, which makes sendRequest flag the
         * request as isRepGen.
         */
        private Creator(int _documentNumber)
        {
            documentNumber = _documentNumber;
        }

        public Creator setApplicationId(String applicationId)
        {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * Parameters are kept in call order, which is also their row order on screen; a hidden one
         * is never shown and is sent with its default value.
         */
        public Creator addParameter(String _fieldName, String _title, ParameterType _parameterType, String _defaultValue, boolean _isHidden)
        {
            Parameter p = new Parameter();
            p.name = _fieldName;
            p.title = _title;
            p.type = _parameterType;
            p.defaultValue = _defaultValue;
            p.hidden = _isHidden;
            parameters.add(p);
            return this;
        }

        public Creator setDetailsLevel(Integer _detailsLevel)
        {
            detailsLevel = _detailsLevel;
            return this;
        }

        public Creator setDefaultEmail(String email)
        {
            defaultEmail = email;
            return this;
        }

        public String getTitle()
        {
            return title;
        }

        public Creator setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public Creator setCatRepParametersTable(String parTable)
        {
            catRepParametersTable = parTable;
            return this;
        }

        /**
         * Records the sender's class name so the activity can instantiate it by reflection later;
         * that class needs a public no-argument constructor and must be a ReportRequestSender.
         */
        public void start(Context context, Class<?> sender)
        {
            requestSenderClassName = sender.getName();
            Intent intent = new Intent(context, ReportViewerActivity.class);
            intent.putExtra("creator", AL_Conversions.serializeToString(this));
            context.startActivity(intent);
        }

        /**
         * Deserializes the stored table on every call and maps each set id to a label, e.g. set id
         * 3 named Monthly gives "3 - Monthly"; returns null when no table was set.
         */
        public TreeMap<Object, String> getCatRepParametersForSpinner()
        {
            if (catRepParametersTable == null || catRepParametersTable.length() == 0)
                return null;

            TreeMap<Integer, CatReportParameters> parList = (TreeMap<Integer, CatReportParameters>) AL_Conversions.deSerializeFromString(catRepParametersTable);
            CatReportParameters[] reps = parList.values().toArray(new CatReportParameters[parList.size()]);
            TreeMap<Object, String> result = new TreeMap<>();
            for (CatReportParameters crp : reps)
                result.put(crp.setId, crp.setId + " - " + crp.name);

            return result;
        }

        /**
         * Scans the deserialized sets for the first whose id equals setId and copies its
         * field/value pairs; an unknown id yields an empty list, a missing table yields null.
         */
        public ArrayList<NameAndValue> getCatRepParametersSet(Integer setId)
        {
            if (catRepParametersTable == null || catRepParametersTable.length() == 0)
                return null;

            TreeMap<Integer, CatReportParameters> parList = (TreeMap<Integer, CatReportParameters>) AL_Conversions.deSerializeFromString(catRepParametersTable);
            CatReportParameters[] reps = parList.values().toArray(new CatReportParameters[parList.size()]);
            ArrayList<NameAndValue> result = new ArrayList<>();
            for (CatReportParameters crp : reps)
                if (crp.setId.intValue() == setId.intValue())
                {
                    for (CatReportParameters.CatReportParameter par : crp.parameters)
                        result.add(new NameAndValue(par.programField, par.fieldValue));
                    break;
                }
            return result;
        }

    }

    /**
     * defaultValue is what a row starts from; inputValue holds what the user entered and is what
     * sendRequest sends for visible rows; id is the row index among visible parameters only.
     */
    private static class Parameter implements Serializable
    {
        private ParameterType type;
        private String name;
        private String title;
        private String defaultValue;
        private String inputValue;
        private int id;
        private boolean hidden;
    }

    ///////////////////////////////////////////////////////////////////

    public static Creator create(String _className)
    {
        return new Creator(_className);
    }

    public static Creator create(int _documentNumber)
    {
        return new Creator(_documentNumber);
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Only the parameter checkbox is handled; its direct parent must be the row view that
        // getView tagged with the Parameter.
        if (buttonView.getId() == R.id.parameter_checkbox)
        {
            View parent = (View) buttonView.getParent();
            Parameter parameter = (Parameter) parent.getTag(R.id.CREATE_REPORT_PARAMETER_TAG);
            // Stored as the strings true/false so getView's case-insensitive check reads it back.
            parameter.inputValue = isChecked ? "true" : "false";
        }
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);

        Intent intent = getIntent();
        String s = intent.getStringExtra("creator");
        creator = (Creator) AL_Conversions.deSerializeFromString(s);
        toolbar.setTitle(creator.getTitle());

        // The adapter is attached before saved values are applied, so updateParameters can rebuild
        // it and copy the restored defaults into the rows.
        setListAdapter(new MyAdapter(this, R.layout.report_parameter_row));

        // Values last sent for this report become the new defaults; hidden parameters were saved
        // too and are overwritten the same way.
        ArrayList<NameAndValue> savedParameters = (ArrayList<NameAndValue>) AL_Pref.getSerializable(savedParametersKey());
        if (savedParameters != null)
            updateParameters(savedParameters);

        parSets = findViewById(R.id.parSets);
        TreeMap<Object, String> list = creator.getCatRepParametersForSpinner();
        // With no preset table the spinner gets neither a source nor a listener.
        if (list != null)
        {
            parSets.setSource(list, 50, true);
            parSets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Choosing a set replaces the defaults with that set's values and rebuilds the
                    // rows, discarding anything typed so far.
                    ArrayList<NameAndValue> setArray = creator.getCatRepParametersSet(parSets.getValue());
                    updateParameters(setArray);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }
    }

    public void createAndShow(View view)
    {
        forView = true;
        sendRequest(true);
    }

    public void createAndShare(View view)
    {
        forView = false;
        sendRequest(false);
    }

    /**
     * Each parameter's default becomes the value of the entry with the same trimmed name, and a
     * parameter with no match ends up with an empty default. An empty parSet leaves every default
     * untouched because the inner loop never runs. Example: parSet [from=1] on parameters from and
     * to gives from=1 and an empty to.
     */
    public void updateParameters(ArrayList<NameAndValue> parSet)
    {
        if (parSet == null)
            return;
        for (Parameter par1 : creator.parameters)
        {
            for (NameAndValue par2 : parSet)
            {
                par1.defaultValue = "";
                if (par1.name.trim().equals(par2.name.trim()))
                {
                    par1.defaultValue = par2.value;
                    break;
                }
            }
        }
        // The adapter's notifyDataSetChanged override copies the new defaults into each
        // inputValue.
        MyAdapter adapter = (MyAdapter) getListAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** The parameters are saved per report class, or per document number when there is no class. */
    private String savedParametersKey()
    {
        // Example: document number 12 with no class name gives the key document12.
        return creator.reportClassname != null ? creator.reportClassname : "document" + creator.documentNumber;
    }

    private void sendRequest(boolean isForView)
    {
        RadioButton xlsxButton = findViewById(R.id.type_xlsx);
        RadioButton pdfButton = findViewById(R.id.type_pdf);
        RadioButton textButton = findViewById(R.id.type_text);

        // Excel wins if its button is checked, then text; PDF is the fallback even when none of
        // the three is checked.
        int type = xlsxButton.isChecked() ? AL_Constants.OUTPUT_TYPE_EXCEL : (textButton.isChecked() ? AL_Constants.OUTPUT_TYPE_TEXT : AL_Constants.OUTPUT_TYPE_PDF);

        ArrayList<NameAndValue> inputParameters = new ArrayList<>();
        // Hidden parameters go first with their defaults, then visible ones in row order with what
        // the user entered.
        for (Parameter par : creator.parameters)
        {
            if (par.hidden)
                inputParameters.add(new NameAndValue(par.name, par.defaultValue));
        }

        // Reading inputValue relies on the watchers and the checkbox listener having copied each
        // edit into its Parameter.
        for (Parameter par : ((MyAdapter) getListAdapter()).inputParameters)
            inputParameters.add(new NameAndValue(par.name, par.inputValue));

        boolean isRepGen = creator.reportClassname == null;
        JSONObject json;
        try
        {
            // Request body: outputType, isRepGen, an optional applicationId, then either
            // documentNumber and detailsLevel or reportClassName, and finally a parameters array
            // of name/value objects.
            json = new JSONObject().
                    put("outputType", type).
                    put("isRepGen", isRepGen);
            if (creator.applicationId != null)
                json = json.put("applicationId", creator.applicationId);

            if(isRepGen)
                json = json.
                        put("documentNumber", creator.documentNumber).
                        put("detailsLevel", creator.detailsLevel);
            else
                json = json.
                        put("reportClassName", creator.reportClassname);

            // Saved before the request is sent, so these values come back next time even if the
            // request later fails.
            AL_Pref.put(savedParametersKey(), inputParameters);
            JSONArray jsonParameters = new JSONArray();
            for (NameAndValue par : inputParameters)
            {
                JSONObject o = new JSONObject().put("name", par.name).put("value", par.value);
                jsonParameters.put(o);
            }

            json = json.put("parameters", jsonParameters);
        }
        catch (JSONException e)
        {
            AL.showError(e, "Cannot create JSON", this);
            AL.logError("Cannot create JSON" , e);
            return;
        }

        ReportRequestSender sender = null;
        try
        {
            // Uses the class recorded in Creator.start; a missing class or an inaccessible
            // constructor shows an error and nothing is sent.
            sender = (ReportRequestSender) Class.forName(creator.requestSenderClassName).newInstance();
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
        {
            AL.showError(e, "Cannot create Sender", this);
            AL.logError("Cannot create Sender" , e);
            return;
        }
        // createRealInstance receives this activity together with the request JSON.
        sender.createRealInstance(json, this).doExecute();
    }

    /**
     * Reads fileName, Base64 content and an optional stringEncoding, writes them to a short-term
     * file, opens or shares that file according to forView, then closes the activity. A malformed
     * field shows an error and leaves the activity open.
     */
    public void treatSendReply(JSONObject json)
    {
        String fileName = null;
        byte[] content = null;
        String stringEncoding = null;
        try
        {
            if (json.has("fileName") && !json.isNull("fileName"))
                fileName = json.getString("fileName");

            if (json.has("content") && !json.isNull("content"))
                content = Base64.decode(json.getString("content"), Base64.DEFAULT);

            if (json.has("stringEncoding") && !json.isNull("stringEncoding"))
            {
                stringEncoding = json.getString("stringEncoding");
                // Decoding only checks that the named charset is supported; an unknown name
                // becomes a JSONException and is handled as a bad reply.
                try { new String(content, stringEncoding); } // just test
                catch(Exception e) { throw new JSONException(e.getMessage()); }
            }
        }
        catch (JSONException e)
        {
            AL.showError(e, "Report reply handling error", this);
            AL.logWarning("Report reply handling error", e);
            return;
        }

        // Any encoding name ending in 8, such as UTF-8, marks the file as UTF-8 text; no encoding
        // means false.
        boolean isUtf8 = stringEncoding != null ? stringEncoding.endsWith("8") : false;
        File f = AL_FileUtils.createShortTermFile(this, fileName, content, isUtf8);

        String title = creator.title;
        if (title == null)
            title = getString(R.string.default_title_for_share);
        if (forView)
            AL_FileUtils.showFile(this, title, f);
        else
            AL_FileUtils.shareFile(this, title, f, creator.defaultEmail);
        // Runs after the file is handed off, so the parameter screen is gone when the user
        // returns.
        finish();
    }

    /**
     * Shows and logs a failure; when s is null the throwable's message is used, so t must then be
     * non-null.
     */
    public void treatSendError(String s, Throwable t)
    {
        if (s == null)
            s = t.getMessage();
        AL.showWarning(s, this, true);
        AL.logWarning(s, t);
    }

    ///////////////////////////////////////////////////////////////////

    private class MyAdapter extends ArrayAdapter<Parameter>
    {
        /**
         * Visible parameters only, in declaration order, holding the same Parameter objects as
         * creator.parameters, so edits reach sendRequest through them.
         */
        private ArrayList<Parameter> inputParameters = new ArrayList<>();

        public MyAdapter(Context context, int resource)
        {
            super(context, resource);
            for (Parameter x : creator.parameters)
            {
                if (!x.hidden)
                {
                    // id is the visible index, e.g. parameters a, hidden b and c get ids 0 for a
                    // and 1 for c.
                    x.id = inputParameters.size();
                    x.inputValue = x.defaultValue;
                    inputParameters.add(x);
                }
            }
        }

        /**
         * Rebuilds the visible list and resets each inputValue to its default, so typed values are
         * lost; changeNoRebuild refreshes the views without that reset.
         */
        @Override
        public void notifyDataSetChanged()
        {
            inputParameters.clear();
            for (Parameter x : creator.parameters)
            {
                if (!x.hidden)
                {
                    x.id = inputParameters.size();
                    x.inputValue = x.defaultValue;
                    inputParameters.add(x);
                }
            }

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return inputParameters.size();
        }

        @Override
        public Parameter getItem(int i)
        {
            return inputParameters.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return inputParameters.get(i).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so each branch below sets the visibility and value of every
            // widget again.
            if (convertView == null)
            {
                convertView = getLayoutInflater().
                        inflate(R.layout.report_parameter_row, parent, false);
            }

            Parameter parameter = getItem(position);
            // The tag is set before setChecked below, so the shared checkbox listener writes into
            // this row's parameter when the state changes.
            convertView.setTag(R.id.CREATE_REPORT_PARAMETER_TAG, parameter);

            TextView nameTextView = convertView.findViewById(R.id.parameter_name);
            nameTextView.setText(parameter.title);

            EditText ltrEditText = convertView.findViewById(R.id.parameter_ltr);
            EditText rtlEditText = convertView.findViewById(R.id.parameter_rtl);
            EditText integerEditText = convertView.findViewById(R.id.parameter_int);
            EditText decimalEditText = convertView.findViewById(R.id.parameter_decimal);
            CheckBox checkBox = convertView.findViewById(R.id.parameter_checkbox);
            View[] all = {ltrEditText, rtlEditText, integerEditText, decimalEditText, checkBox};

            // Old watchers are removed before setText; otherwise filling a recycled row would fire
            // the previous row's watcher and overwrite that other parameter's value.
            final Watcher ltrWatcher = (Watcher) ltrEditText.getTag(R.id.CREATE_REPORT_PARAMETER_WATCHER);
            if (ltrWatcher != null)
                ltrEditText.removeTextChangedListener(ltrWatcher);

            final Watcher rtlWatcher = (Watcher) rtlEditText.getTag(R.id.CREATE_REPORT_PARAMETER_WATCHER);
            if (rtlWatcher != null)
                rtlEditText.removeTextChangedListener(rtlWatcher);

            final Watcher integerWatcher = (Watcher) integerEditText.getTag(R.id.CREATE_REPORT_PARAMETER_WATCHER);
            if (integerWatcher != null)
                integerEditText.removeTextChangedListener(integerWatcher);

            final Watcher decimalWatcher = (Watcher) decimalEditText.getTag(R.id.CREATE_REPORT_PARAMETER_WATCHER);
            if (decimalWatcher != null)
                decimalEditText.removeTextChangedListener(decimalWatcher);

            Watcher watcher;
            switch(parameter.type)
            {
                case LtrString:
                case LtrStringRange:
                case Date:
                case DateTime:
                case DateRange:
                case DateTimeRange:

                    // Dates are entered as plain left-to-right text, with no picker.
                    for (View v : all)
                        if (v != ltrEditText)
                            v.setVisibility(View.GONE);

                    ltrEditText.setVisibility(View.VISIBLE);
                    ltrEditText.setText(parameter.inputValue);
                    watcher = new Watcher(parameter);
                    ltrEditText.setTag(R.id.CREATE_REPORT_PARAMETER_WATCHER, watcher);
                    ltrEditText.addTextChangedListener(watcher);
                    break;

                case RtlString:
                    for (View v : all)
                        if (v != rtlEditText)
                            v.setVisibility(View.GONE);

                    rtlEditText.setVisibility(View.VISIBLE);
                    rtlEditText.setText(parameter.inputValue);
                    watcher = new Watcher(parameter);
                    rtlEditText.setTag(R.id.CREATE_REPORT_PARAMETER_WATCHER, watcher);
                    rtlEditText.addTextChangedListener(watcher);
                    break;

                case Int:
                case IntRange:
                    for (View v : all)
                        if (v != integerEditText)
                            v.setVisibility(View.GONE);

                    integerEditText.setVisibility(View.VISIBLE);
                    integerEditText.setText(parameter.inputValue);
                    watcher = new Watcher(parameter);
                    integerEditText.setTag(R.id.CREATE_REPORT_PARAMETER_WATCHER, watcher);
                    integerEditText.addTextChangedListener(watcher);
                    break;

                case Decimal:
                case DecimalRange:
                    for (View v : all)
                        if (v != decimalEditText)
                            v.setVisibility(View.GONE);

                    decimalEditText.setVisibility(View.VISIBLE);
                    decimalEditText.setText(parameter.inputValue);
                    watcher = new Watcher(parameter);
                    decimalEditText.setTag(R.id.CREATE_REPORT_PARAMETER_WATCHER, watcher);
                    decimalEditText.addTextChangedListener(watcher);
                    break;

                case Boolean:
                    for (View v : all)
                        if (v != checkBox)
                            v.setVisibility(View.GONE);

                    checkBox.setVisibility(View.VISIBLE);
                    // Anything but true in any case, null included, shows unchecked.
                    boolean checked = "true".equalsIgnoreCase(parameter.inputValue);
                    checkBox.setChecked(checked);
                    // On a recycled row the previous listener is this same activity, so setChecked
                    // above writes the shown state into this row's parameter.
                    checkBox.setOnCheckedChangeListener(ReportViewerActivity.this);
                    break;
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids are the visible indices assigned on each rebuild.
            return true;
        }

        /**
         * Redraws the rows without rebuilding the list or resetting inputValue.
         */
        public void changeNoRebuild()
        {
            super.notifyDataSetChanged();
        }
    }

    /**
     * One watcher per shown text field; after every edit it copies the full text into its
     * parameter, which is what sendRequest later sends.
     */
    private class Watcher implements TextWatcher
    {
        Parameter parameter;

        public Watcher(Parameter parameter)
        {
            this.parameter = parameter;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            parameter.inputValue = editable.toString();
        }
    }
}
