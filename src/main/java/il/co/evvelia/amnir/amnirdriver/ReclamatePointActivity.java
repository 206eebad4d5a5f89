/*
 * Asks the driver to scan a barcode at a point and then sends a reclamation request for that
 * point. The point id, name and source string come in through intent extras. The scan flows from
 * BarcodeFetcherActivity back through onActivityResult into the scanTaken field and the on-screen
 * label. submit refuses to proceed until a scan exists. It then marks the point, starts the
 * request in the background and returns success to the caller without waiting for the server. The
 * id, source and scan are kept across recreation through the saved instance state.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.lang.AL_Activity;
import il.co.evvelia.amnir.amnirdriver.vision.BarcodeFetcherActivity;

public class ReclamatePointActivity extends AL_Activity<ReclamatePointActivity>
									   implements AdapterView.OnItemSelectedListener	
{
	String takenScan = null;

    public static String EXTRA_POINT_ID = "il.co.evvelia.amnir.amnirdriver.ReclamatePointActivity.EXTRA_POINT_ID";
    public static String EXTRA_POINT_NAME = "il.co.evvelia.amnir.amnirdriver.ReclamatePointActivity.EXTRA_POINT_NAME";
	public static String EXTRA_SCAN_TAKEN = "il.co.evvelia.amnir.amnirdriver.ReclamatePointActivity.EXTRA_SCAN_TAKEN";
	public static String EXTRA_SOURCE_AND_POINT = "il.co.evvelia.amnir.amnirdriver.ReclamatePointActivity.EXTRA_SOURCE_AND_POINT";
    /**
     * A value of -1 means the launching intent carried no point id.
     */
    private int pointId = -1;
    private String pointName = "";
	private String sourceAndPoint = "";
	private String scanTaken = "";
	
    public static final String EXTRA_SUCCEEDED = "il.co.evvelia.amnir.amnirdriver.ReclamatePointActivity.Succeeded";
    public static final String EXTRA_ERROR_MESSAGE = "il.co.evvelia.amnir.amnirdriver.ReclamatePointActivity.ErrorMessage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocaleHelper.loadLocale(this); //resets the language to whatever set within AMNiR app

		setContentView(R.layout.activity_reclamate_point);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Intent i = getIntent();
		pointName = i.getStringExtra(EXTRA_POINT_NAME);
		pointId = i.getIntExtra(EXTRA_POINT_ID, -1);
		sourceAndPoint = i.getStringExtra(EXTRA_SOURCE_AND_POINT);

		((TextView) findViewById(R.id.reclamate_point_name)).setText(pointName);
		TextView tvScanTaken = findViewById(R.id.reclamatePoint_scan_result);

		// scanTaken is still "" at this point; onRestoreInstanceState runs later and shows the
		// restored scan.
		tvScanTaken.setText(scanTaken);
	}

	public void submit(View v)
	{
		// A scan is required: without one the user is shown a message and stays on this screen.
		if(scanTaken.isEmpty())
		{
			AL.getReplyConfirmation(getString(R.string.reclamate_point_scan_needed), this, true);
			return;
		}
		Utils.treatSiteVisitedOrSkipped(pointId, true, this);
		// The request runs asynchronously, so the result returned below reports only that the
		// request was started, not the server's answer.
		Utils.executeAsyncTask(new SendReclamateRequestToWS(pointId, sourceAndPoint, pointName, scanTaken, this));
		Toast.makeText(this, getString(R.string.reclamate_point_request_sent), Toast.LENGTH_SHORT).show();
		
		Intent backHint = new Intent();
		
	    backHint.putExtra(EXTRA_SUCCEEDED, true);
	    backHint.putExtra(EXTRA_ERROR_MESSAGE, "");

	    setResult(RESULT_OK,backHint);
        finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The point name is not saved here; it is read again from the intent in onCreate.
		outState.putInt(EXTRA_POINT_ID, pointId);
		outState.putString(EXTRA_SOURCE_AND_POINT, sourceAndPoint);
		outState.putString(EXTRA_SCAN_TAKEN, scanTaken);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// If a key were missing, getInt would give 0 rather than the -1 used in onCreate.
		pointId = savedInstanceState.getInt(EXTRA_POINT_ID);
		sourceAndPoint = savedInstanceState.getString(EXTRA_SOURCE_AND_POINT);
		scanTaken = savedInstanceState.getString(EXTRA_SCAN_TAKEN);
		((TextView) findViewById(R.id.reclamatePoint_scan_result)).setText(scanTaken);
	}


	/**
	 * Request code used to match the barcode scanner's reply in onActivityResult.
	 */
	public static final int TYPE_SCAN = 1;
	public void scan(View v)
	{
		internalScan();
	}


	private void internalScan()
	{
		Intent intent = BarcodeFetcherActivity.scanIntentBuilder(this).build();
		startActivityForResult(intent, TYPE_SCAN);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
		case TYPE_SCAN:
			if(resultCode == RESULT_OK)
			{
				// Both the label and the field are updated, so submit and onSaveInstanceState see
				// the new scan.
				String scanTaken = BarcodeFetcherActivity.getScanResult(intent);
				TextView tv = findViewById(R.id.reclamatePoint_scan_result);
				tv.setText(scanTaken);
				this.scanTaken = scanTaken;
			}
			else
				Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this, "Unknown request " + requestCode, Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	private class Toaster implements Runnable
	{
		String message;
		
		public Toaster(String message)
		{
			this.message = message;
		}

		@Override
		public void run() {
			Toast.makeText(ReclamatePointActivity.this, message, Toast.LENGTH_SHORT).show();
		}
	}

}
