/*
 * Receives the server's start-route reply as a JSON string extra, then either finishes at once or
 * shows one row per requested parameter. When the reply has no "parameters", or the list is empty,
 * it records the current point and status through Utils, notifies MainActivity and closes.
 * Otherwise each parameter's fields are copied into parallel arrays. LocalAdapter reads those
 * arrays to build the rows. submit reads the same rows back, checks the mandatory answers and
 * sends the names with their answers to the server in the background.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.lang.AL_Activity;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the driver for the parameters the server requires to start a route.
 * If the server reply holds no parameters, the route is started directly.
 */
public class StartRouteActivity extends AL_Activity<StartRouteActivity> {
	/**
	 * Key of the intent extra that carries the raw server reply as JSON text.
	 */
	public static final String EXTRA_JSON = "il.co.evvelia.amnir.amnirdriver.startRoute.EXTRA_JSON";
	/**
	 * Values of a parameter's "type" field; a string question with listed values is shown as a
	 * spinner, and one without values as a text field.
	 */
	public static final int TYPE_STRING = 1;
	public static final int TYPE_INT = 2;
	/**
	 * First spinner entry, standing for no choice yet; it is never sent as an answer, and an
	 * optional question left on it gets an empty reply.
	 */
	private static final String NOT_SELECTED_YET = "---";
	private String sReply = null;
	private JSONObject reply = null;
	/**
	 * Parallel arrays with one slot per parameter in server order, filled in onCreate; index i in
	 * each array describes the same question and the same list row.
	 */
	private String[] names = null;
	private int[] types = null;
	private String[] texts = null;
	private boolean[] mandatory = null;
	private String[][] values = null;
	/**
	 * Answers collected by submit, aligned index by index with names.
	 */
	private String[] replies = null;
	private LocalAdapter localAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		LocaleHelper.loadLocale(this);

		setContentView(R.layout.activity_start_route);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ListView lvList = findViewById(R.id.startRoute_lines);

		sReply = getIntent().getStringExtra(EXTRA_JSON);

		try{
			reply = new JSONObject(sReply);

			// A missing or null "parameters" entry is handled like an empty array: nothing is
			// asked.
			if (reply.has("parameters") && !reply.isNull("parameters")){
				JSONArray paramArray = null;
				try{
					paramArray = reply.getJSONArray("parameters");

					int numItems = paramArray.length();
					if (numItems == 0){
						noNeedToAsk();
						return;
					}else{
						names = new String[numItems];
						types = new int[numItems];
						texts = new String[numItems];
						values = new String[numItems][];
						mandatory = new boolean[numItems];

						for (int i = 0; i < paramArray.length(); i++){
							JSONObject item = paramArray.getJSONObject(i);
							names[i] = item.getString("name");
							types[i] = item.getInt("type");
							texts[i] = item.getString("text");
							mandatory[i] = item.getBoolean("mandatory");

							// A question without "values" gets an empty array, which both the
							// adapter and submit take as a free-text field instead of a spinner.
							if (!item.has("values") || item.isNull("values"))
								values[i] = new String[0];
							else{
								JSONArray jsonValues = item.getJSONArray("values");
								values[i] = new String[jsonValues.length()];
								for (int j = 0; j < values[i].length; j++)
									values[i][j] = jsonValues.getString(j);
							}
						}

						localAdapter = new LocalAdapter(numItems);
						lvList.setAdapter(localAdapter);
					}
				}catch (Throwable t){
					// A malformed parameter shows the error and leaves the list without an
					// adapter.
					AL.showError(t, "Error in start-route", this);
				}
			}else{
				noNeedToAsk();
				return;
			}
		}catch (JSONException e){
			AL.showError(e, "Error reading server reply", this);
			// If the reply cannot be read, the error is shown and the activity stays open with an
			// empty list.
			reply = null;
		}

		// Reached only after the rows were built or an error was shown, since both skip paths
		// return first; keeps the keyboard up for typing answers.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Handles a reply that needs no answers: it stores the current point, lets Utils handle the
	 * next point, sets the driver status, refreshes MainActivity when it exists and closes this
	 * screen.
	 */
	private void noNeedToAsk(){
		Toast.makeText(this, getString(R.string.already_on_route), Toast.LENGTH_SHORT).show();
		SiteInfo siteInfo = null;
		try {
			// A present "curPoint" means the driver is at a point; if it fails to parse, siteInfo
			// stays null and the status below becomes between points.
			siteInfo = reply.has("curPoint")
					&& !reply.isNull("curPoint") ? Utils
					.jsonToSiteInfo(reply.getJSONObject("curPoint"))
					: null;
		} catch (JSONException e) {
			AL.showError(e, "Error parsing cur-point", this);
			if (MainActivity.curInstance != null)
				MainActivity.curInstance.refreshParams(getString(R.string.problem_in_startRoute_reply));
		}
		Utils.setCurSiteInfo(this, siteInfo);
		Utils.treatNextPoint(reply, this);

		if (siteInfo != null)
			Utils.setStatus(this, Utils.STATUS_IN_POINT);
		else
			Utils.setStatus(this, Utils.STATUS_BETWEEN_POINTS);

		if (MainActivity.curInstance != null){
			MainActivity.curInstance.statusChanged();
			// MainActivity's parameters are refreshed only when Utils now holds a next point.
			siteInfo = Utils.getNextSiteInfo(this);
			if (siteInfo!=null)
				MainActivity.curInstance.refreshParams(null);
			//following line is to launch exit point app in case there is no
			//other exit point on the same route
			MainActivity.curInstance.launchExitPointIfNeeded();
		}
		finish();
	}

	@Override
	protected void onStart(){
		super.onStart();
	}



	/**
	 * Validates and sends the answers, reading them from the cached row views rather than from the
	 * adapter's data.
	 */
	public void submit(View view){
		try{
			ListView lvList = findViewById(R.id.startRoute_lines);

			int numItems = localAdapter.getCount();
			replies = new String[numItems];

			int mistakenIndex = -1;
			// The loop stops at the first unanswered mandatory question, so only that question is
			// reported.
			for (int i = 0; i < numItems && mistakenIndex < 0; i++){
				// With a null convertView, getView returns the row cached in rows, so this view
				// still holds what the driver typed even if it scrolled away; child 1 of each row
				// layout is the value widget.
				RelativeLayout layout = (RelativeLayout) localAdapter.getView(i, null, lvList);
				View valueView = layout.getChildAt(1);
				switch (types[i]){
					case TYPE_INT:
					case TYPE_STRING:
						if (values[i].length == 0){
							replies[i] = ((EditText) valueView).getText().toString();
							if (mandatory[i] && replies[i].trim().length() == 0)
								mistakenIndex = i;
						}else{
							replies[i] = (String) ((Spinner) valueView).getSelectedItem();
							// For example, with values ["A","B"] the spinner shows
							// ["---","A","B"]; leaving it on "---" blocks a mandatory question and
							// sends "" for an optional one.
							if (replies[i].equals(NOT_SELECTED_YET)){
								if (mandatory[i])
									mistakenIndex = i;
								else
									replies[i] = "";
							}
						}
						break;
				}
			}

			if (mistakenIndex >= 0){
				Toast.makeText(
						this,
						MessageFormat.format(
								getResources()
										.getString(R.string.startRoute_error_mask),
								texts[mistakenIndex]), Toast.LENGTH_SHORT)
						.show();

				Utils.beep();
			}else{
				// The send runs asynchronously and the activity closes without waiting for the
				// server's answer.
				Utils.executeAsyncTask(new SendStartRouteRepliesToWS(names, replies, this));
				Toast.makeText(this, getString(R.string.sendStartRouteRepliesOk),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}catch (Throwable t){
			AL.showError(t, "Error when sending parameters to server", this);
		}
	}

	public class LocalAdapter extends BaseAdapter{
		/**
		 * Number of questions, fixed when the adapter is created.
		 */
		private final int count;
		// Each question keeps its one row, so answers in rows scrolled out of sight stay readable.
		private final View[] rows;

		/**
		 * Giving every position its own view type keeps ListView from handing a row built for one
		 * question to a question with a different layout.
		 */
		@Override
		public int getViewTypeCount(){
			return count;
		}

		public LocalAdapter(int count){
			super();
			this.count = count;
			this.rows = new View[count];
		}

		@Override
		public int getCount(){
			return count;
		}

		@Override
		public Object getItem(int pos){
			// An item is identified only by its position, which indexes the parallel arrays.
			return pos;
		}

		@Override
		public long getItemId(int pos){
			return pos;
		}

		@Override
		public int getItemViewType(int position){
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			RelativeLayout view = null;
			try{
				TextView tvTxt = null;

				// With no view to recycle, the row cached earlier is reused, so a question's
				// widgets and answer are created only once.
				if (convertView == null)
					convertView = rows[position];
				if (convertView != null){
					view = (RelativeLayout) convertView;
					tvTxt = (TextView) view.getChildAt(0);
				}

				switch (types[position]){
					case TYPE_INT:
						if (view == null){
							view = (RelativeLayout) LayoutInflater.from(
									StartRouteActivity.this).inflate(
									R.layout.sub_layout_int, null);
							tvTxt = view
									.findViewById(R.id.sub_layout_int_label);
						}
						break;

					case TYPE_STRING:
						if (values[position].length == 0){
							if (view == null){
								view = (RelativeLayout) LayoutInflater.from(
										StartRouteActivity.this).inflate(
										R.layout.sub_layout_string, null);
								tvTxt = view
										.findViewById(R.id.sub_layout_string_label);
							}
						}else if (view == null){
							view = (RelativeLayout) LayoutInflater.from(
									StartRouteActivity.this).inflate(
									R.layout.sub_layout_spinner, null);
							tvTxt = view
									.findViewById(R.id.sub_layout_spinner_label);

							// The values are shifted one place to make room for the placeholder,
							// e.g. 2 values give a 3-entry list with "---" at index 0.
							String[] items = new String[values[position].length + 1];
							items[0] = NOT_SELECTED_YET;
							System.arraycopy(values[position], 0, items, 1,
									items.length - 1);

							Spinner mySpinner = view
									.findViewById(R.id.sub_layout_spinner_value);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									StartRouteActivity.this,
									android.R.layout.simple_spinner_item, items);
							adapter.setDropDownViewResource(
									android.R.layout.simple_spinner_dropdown_item);
							mySpinner.setAdapter(adapter);
						}
						break;
				}

				tvTxt.setText(texts[position]);
				// Caches the row for later getView calls and for submit.
				rows[position] = view;
			}catch (Throwable t){
				AL.showError(t, "in startroute", StartRouteActivity.this);
				// After showing the error, null is returned instead of a row.
				return null;
			}
			return view;
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Tells MainActivity to recheck its status when the driver leaves without submitting.
		if (MainActivity.curInstance != null)
			MainActivity.curInstance.statusChanged();
	}

	/**
	 * Shows its text as a short toast against this activity when run.
	 */
	private class Toaster implements Runnable{
		String text;

		public Toaster(String text){
			this.text = text;
		}


		@Override
		public void run(){
			Toast.makeText(StartRouteActivity.this, text, Toast.LENGTH_SHORT)
					.show();
		}
	}
}
