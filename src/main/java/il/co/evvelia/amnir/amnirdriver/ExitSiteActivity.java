/*
 * Runs the screen where a driver closes out the current site. onCreate loads the current SiteInfo
 * and shows or hides the scan, signature, picture, bag and container controls according to that
 * site's flags. Child activities return their results to onActivityResult, which posts each
 * collected item asynchronously through SendPreExitToWS. sendSucceeded later sets the matching
 * done flag on curSite, stores the site and refreshes the labels. submit checks the remark,
 * quantities and required items before it sends the exit report and clears the in-point state.
 * skip and undo are the other exits, and for tamir sites the pictures also produce tamir records
 * and a once-a-second distance check on the main handler.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Images;
import il.co.evvelia.aipmlib.AL_Info;
import il.co.evvelia.aipmlib.AL_Pref;
import il.co.evvelia.aipmlib.lang.AL_Activity;
import il.co.evvelia.aipmlib.lang.AL_DialogBoolean;
import il.co.evvelia.aipmlib.lang.AL_DialogConfirmation;
import il.co.evvelia.amnir.amnirdriver.vision.BarcodeFetcherActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Listens to its own boolean dialogs, used for the install-scanner prompt. It is also the
 * long-click listener of the scan button, where a long press opens the external scanner app
 * instead of the internal BarcodeFetcherActivity.
 */
@SuppressWarnings("WeakerAccess")
public class ExitSiteActivity extends AL_Activity<ExitSiteActivity> implements AL_DialogBoolean.AL_DialogBooleanListener, View.OnLongClickListener {
	/**
	 * Values 1 to 5 serve as request codes for startActivityForResult and as the type passed to
	 * SendPreExitToWS and back to sendSucceeded. The 10x values are request codes for
	 * BarcodeFetcherActivity, and pictures taken that way are mapped back to 3 or 4 before
	 * sending. The REMARK_KOD values are compared with remark kods, not with request codes.
	 */
	public static final int
			TYPE_SIGN = 1,
			TYPE_SCAN = 2,
			TYPE_PICTURE = 3,
			TYPE_CONTAINERS = 5,
			TYPE_INTERNAL_SCAN = 102,         // only used by barcode scanner - do not confuse with TYPE_SCAN
			TYPE_INTERNAL_PICTURE = 103,      // only used by barcode scanner fo letting the user choose a camera app.
			TYPE_INTERNAL_PICTURE_BEFORE_START = 104,      // only used by barcode scanner fo letting the user choose a camera app.
			REMARK_KOD_MAINT_DONE = 66,
			REQUEST_SKIP_SITE = 21,
			REMARK_KOD_BLOCKED_SITE = 21,
			TYPE_PICTURE_BEFORE_START = 4,
			DIALOG_DO_NOTHING = 0;

	/**
	 * Request code of the yes/no install-scanner dialog. dialogConfirmed matches replies against
	 * it.
	 */
	public static final int
			DIALOG_INSTALL_SCANNER = 31;

	/**
	 * MessageFormat pattern read from resources in every onCreate and filled with a distance in
	 * kilometres by treatDistanceWarning. Because it is static, the most recently created instance
	 * sets it.
	 */
	private static String distanceWarningMask = null;



	/**
	 * A one-element array that is both the value and the lock. It is true between onStart and
	 * onStop, which is what isActive reports to other code.
	 */
	private static final boolean[] isActiveFlag = new boolean[]{false};



	/**
	 * Recreated on the main looper in each onCreate. The too-far refresher is posted to it, and
	 * start/stop do nothing while it is null.
	 */
	public static Handler mainHandler = null;

	/**
	 * Reads the flag under the same monitor that onStart and onStop use when writing it.
	 */
	public static boolean isActive()	{
		synchronized (isActiveFlag)	{
			return isActiveFlag[0]; }}




	/**
	 * When the launching intent carries this extra, onCreate shows its text as the scan result and
	 * sets scanDone. lockPreAndPictureFields then disables the scan controls if the text is not
	 * blank.
	 */
	public static final String EXTRA_BY_BARCODE = "extra_by_barcode";

	private static final String BUNDLE_TAMIR_PIC = "tamirPic";

	@SuppressWarnings("ConstantConditions")
	private static final Uri takenBarcodePictureUri = null;










	/**
	 * Keys shared by onSaveInstanceState and onRestoreInstanceState; both methods must use the
	 * same keys for a value to survive recreation.
	 */
	private static final String BUNDLE_PIC_ABS_PATH					= "picAbsPath";
	private static final String BUNDLE_TAMIR_EXT_ID					= "tamirExtId";
	private static final String BUNDLE_CHECK_No_BARCODE				= "checNoBarcode";
	private static final String BUNDLE_CHECK_CANT_SACAN_BARCODE		= "checkCantScanBarcode";
	private static final String BUNDLE_S_QUANTITY					= "sQuantity";
	private static final String BUNDLE_AFTER_QUANTITY				= "afterQuantity";

	/**
	 * The URI handed to the camera app: a FileProvider content URI on API 23 and up, otherwise a
	 * file URI. The result is read back through takenPictureAbsolutePath, not through this URI.
	 */
	private static Uri takenPictureUri = null;
	/**
	 * Absolute path of the file the external camera writes into. It is saved in the instance state
	 * so the picture can still be found if the activity is recreated while the camera is open.
	 */
	String takenPictureAbsolutePath;



	private static final String BUNDLE_IS	= "tamirPic";

	private static final String SAVE_SCAN_RESULT = "SCAN_RESULT";

	/**
	 * Gets its only value, 0, in the instance initializer and is passed as-is to
	 * SendExitPointToWS.
	 */
	private final int inOutPoint;
	/**
	 * Pending after-finish tamir record built by prepareTamirMessage. Only sendTamirPic writes it
	 * to MainDb, on submit or undo, and then sets it back to null.
	 */
	private TamirPic tamirPic;
	/**
	 * Non-null exactly while a refresher is posted on mainHandler. start and stop use this as
	 * their guard so that at most one is queued.
	 */
	private TooFarRefresher tooFarRefresher;

	/**
	 * Loaded in onCreate and used by nearly every method. SuccessRecorder updates its done flags
	 * on the UI thread and persists it with Utils.setCurSiteInfo.
	 */
	SiteInfo curSite = null;
	/**
	 * Id shared by the before-start and after-finish tamir records. It is created with the
	 * before-start picture and also kept in preferences so the after picture can recover it.
	 */
	private String tamirExternalId = "";

	String takenBarcodePictureAbsolutePath;
	private String byBarcode = null;
	/**
	 * Set once the too-far warning has been shown. While set, treatTamirTooFar keeps updating the
	 * warning even after the distance drops below 40 m.
	 */
	private boolean tamirTooFarShown;

	{
		// inOutPoint is final, so this initializer gives it its only value; the other fields start
		// cleared for each new instance.
		inOutPoint = 0;
		tamirPic = null;
		tooFarRefresher = null;
		takenPictureAbsolutePath = null;
		takenBarcodePictureAbsolutePath = null;
		byBarcode = null;
		tamirTooFarShown = false;
	}

	/**
	 * Each time the screen returns to the foreground, this refreshes three things: the kilometre
	 * distance label, the reset item (its enabled state depends on offline mode) and the tamir
	 * too-far warning.
	 */
	@Override protected void onResume()	{
		super.onResume();
		treatDistanceWarning();
		invalidateOptionsMenu();
		treatTamirTooFar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())	{
			// Clears the stored status, asks the main screen to reset too if an instance exists,
			// and closes this screen without sending anything for the site.
			case R.id.all_action_reset:
				Utils.resetStatus(this);
				if (MainActivity.curInstance != null)
					MainActivity.curInstance.forceResetStatus();
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void dialogConfirmed(int requestCode, AL_DialogBoolean.Reply reply)	{


		// Yes opens the store page of the scanner package through a market URI. Any other reply
		// only shows a cancelled toast.
		switch (requestCode)	{
			case DIALOG_INSTALL_SCANNER:
				if (reply.equals(AL_DialogBoolean.Reply.Yes)) {
					final String appPackageName = "com.google.zxing.client.android";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + appPackageName));
					startActivity(intent);
				}
				else
					Toast.makeText(this, getString(R.string.operation_quit), Toast.LENGTH_SHORT).show();
				break;

		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Only the scan button is handled here. Its long press starts the external scanner
		// (TYPE_SCAN), while a plain click goes to scan and the internal one (TYPE_INTERNAL_SCAN).
		// Returning true consumes the long press.
		switch (view.getId())	{
			case R.id.exitSite_scan:
				externalScan();
				return true;
		}

		return false;
	}

	private void internalScan()	{
		startActivityForResult(BarcodeFetcherActivity.scanIntentBuilder(this).build(), TYPE_INTERNAL_SCAN);
	}

	/**
	 * Sends the site's current container array and remark to ContainersSiteActivity. The edited
	 * values come back under TYPE_CONTAINERS and replace curSite's copies.
	 */
	public void containersRep(View view) {

		Intent intent = new Intent(this, ContainersSiteActivity.class);
		intent.putExtra("extra_containers", curSite.containers);
		intent.putExtra("extra_remark", curSite.containersRemark);
		startActivityForResult(intent, TYPE_CONTAINERS);
	}




	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocaleHelper.loadLocale(this);

		mainHandler = new Handler(getMainLooper());
		distanceWarningMask = getString(R.string.ExitSite_distance_warning);
		setContentView(R.layout.activity_exit_site);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_BY_BARCODE))
			byBarcode = intent.getStringExtra(EXTRA_BY_BARCODE);

		// With no current site there is nothing to close, so the screen finishes at once. The code
		// after this point dereferences curSite freely.
		curSite = Utils.getCurSiteInfo(this);
		if (curSite == null)	{
			finish();
			return; }
		((TextView)findViewById(R.id.exit_site_quantity_label)).setText(curSite.quantityType);

		{
			// Builds the remark spinner from the field remarks and records the position of kod 66,
			// falling back to position 0 if it is absent. Elsewhere position 0 counts as no remark
			// chosen.
			final Spinner spinner = findViewById(R.id.exitSite_remark);
			final KodAndText[] pfrs = Utils.getPossibleFieldRemarks(this);
			final String[] texts = new String[pfrs.length];
			int iMaintDone = 0;
			for (int ii = 0; ii < texts.length; ++ii)	{
				texts[ii] = pfrs[ii].text;
				if (pfrs[ii].kod == REMARK_KOD_MAINT_DONE)
					iMaintDone = ii; }
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, texts);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinnerArrayAdapter);

			final View scanView = findViewById(R.id.exitSite_scan);
			scanView.setOnLongClickListener(this);

			// When a before-start picture is required, the main picture button is relabelled as
			// the after-finish picture. Otherwise both before-start controls are hidden.
			if (curSite.pictureBeforeStartNeeded)	{
				final Button picAfterButton = findViewById(R.id.exitSite_picture);
				picAfterButton.setText(getString(R.string.ExitSite_pictureAfterFinish)); }
			else	{
				findViewById(R.id.exitSite_pictureBeforeStart).setVisibility(View.GONE);
				findViewById(R.id.exitSite_pictureBeforeStart_needed).setVisibility(View.GONE); }

			// The after-quantity field only appears for tamir or quantity-after sites, the same
			// condition submit and takePicture use for their after-quantity checks.
			if (! curSite.isTamir && ! curSite.isQuantityAfter)	{
				findViewById(R.id.exit_site_quantity_after_label).setVisibility(View.GONE);
				findViewById(R.id.exit_site_quantity_after_value).setVisibility(View.GONE); }

			if (! curSite.scanNeeded)	{
				findViewById(R.id.exitSite_scan).setVisibility(View.GONE);
				findViewById(R.id.exitSite_scan_needed).setVisibility(View.GONE);
				findViewById(R.id.exitSite_scan_result).setVisibility(View.GONE);
				findViewById(R.id.exitSite_chkCantScanBarcode).setVisibility(View.GONE);
				findViewById(R.id.exitSite_chkBarcode).setVisibility(View.GONE);
				// In landscape the scan result label is hidden as well when no scan is needed.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					findViewById(R.id.exitSite_scan_result_label).setVisibility(View.GONE); }

			if (! curSite.signNeeded)	{
				findViewById(R.id.exitSite_sign).setVisibility(View.GONE);
				findViewById(R.id.exitSite_sign_needed).setVisibility(View.GONE); }

			if (! Utils.getIsMaint(this))	{
				findViewById(R.id.exit_site_containers_layout).setVisibility(View.GONE); }


			// A barcode given by the launching intent counts as scanned, so submit's missing-scan
			// check passes without a scan.
			if (byBarcode != null)	{
				((TextView)findViewById(R.id.exitSite_scan_result)).setText(byBarcode);
				curSite.scanDone = true; }

			showNeedAll();

			((TextView)findViewById(R.id.exit_site_point_name)).setText(Utils.getPointName(curSite, this));
			((TextView)findViewById(R.id.exit_site_driver_remark)).setText(curSite.driverRemark);

			final View bags_layout = findViewById(R.id.exitSite_bags_layout);
			if (! curSite.bagsNeeded) bags_layout.setVisibility(View.GONE);

			// In maintenance mode both quantities start at "0" and the remark spinner is preset to
			// position iMaintDone. When that position is above 0, the zero quantity comes with a
			// remark, as submit requires.
			if (Utils.getIsMaint(this))	{
				((TextView)findViewById(R.id.exit_site_quantity_value)).setText("0");
				((TextView)findViewById(R.id.exit_site_quantity_after_value)).setText("0");
				spinner.setSelection(iMaintDone); }

			if (! curSite.containersNeeded)	{
				findViewById(R.id.exit_site_containers_label).setVisibility(View.GONE);
				findViewById(R.id.exit_site_containers_value).setVisibility(View.GONE); }

			((EditText)findViewById(R.id.exit_site_quantity_after_value)).addTextChangedListener(
					new TextWatcher() {
						@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						// Warns when the before and after values are the same single digit and the
						// remark spinner is still at position 0.
						@Override public void afterTextChanged(Editable s) {
							if (isVolumesEqual())	{
								int iRemark = spinner.getSelectedItemPosition();
								if (iRemark == 0)
									AL.showWarning(getString(R.string.ExitSite_values_equal), ExitSiteActivity.this, true);
							}


						}
					});

			treatTamirTooFar();

		}



		// A long press on either picture button takes the photo through BarcodeFetcherActivity
		// (foolLens true, internal request codes) instead of an external camera app.
		findViewById(R.id.exitSite_picture).setOnLongClickListener(v -> {
			takePicture(false, true);
			return true;
		});

		findViewById(R.id.exitSite_pictureBeforeStart).setOnLongClickListener(v -> {
			takePicture(true, true);
			return true;
		});



		// Informational dialog only; its positive button just closes it.
		if (Utils.getIsRule168(this)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.rule_168))
					.setMessage(getString(R.string.rule_168_must))
					.setPositiveButton(getString(R.string.rule_168_accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
						}
					});
			// Create the AlertDialog object and show it
			builder.create().show();
		}

		// Gives each of these buttons a tooltip from its content description.
		imageButtonToolTip(R.id.exit_site_submit);
		imageButtonToolTip(R.id.exit_site_skip);
		imageButtonToolTip(R.id.exit_site_undo);



	}


    /**
     * Ids whose views are not ImageButtons are left untouched.
     */
    private void imageButtonToolTip(int resId) {
        if (findViewById(resId) instanceof ImageButton) {
            ImageButton imageButton = findViewById(resId);
            imageButton.setTooltipText(imageButton.getContentDescription());
        }
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_all, menu);
		return true; }

	/**
	 * The reset item is disabled whenever Utils.isOffline reports offline mode; onResume
	 * invalidates the menu so this runs again.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.all_action_reset).setEnabled(! Utils.isOffline(this));
		return true; }

	/**
	 * Pushes curSite's state into the widgets. It sets the status label of each item, enables the
	 * barcode checkboxes only when a scan is needed, restores saved quantities that are not empty,
	 * locks fields already committed and re-evaluates the too-far warning.
	 */
	private void showNeedAll()	{
		// Scan and signature pass their needed flag as possible too, so their buttons are disabled
		// when not needed. Both pictures pass possible=true, so their buttons stay enabled.
		showNeed(R.id.exitSite_scan, R.id.exitSite_scan_needed, curSite.scanNeeded, curSite.scanNeeded, curSite.scanDone);
		CheckBox chkBarcode = ((CheckBox)findViewById(R.id.exitSite_chkBarcode));
		CheckBox chkCantScanBarcode = ((CheckBox)findViewById(R.id.exitSite_chkCantScanBarcode));
		chkBarcode.setChecked(curSite.noBarcode);
		chkBarcode.setEnabled(curSite.scanNeeded);
		chkCantScanBarcode.setChecked(curSite.cantScanBarcode);
		chkCantScanBarcode.setEnabled(curSite.scanNeeded);
		if (! curSite.quantityBefore.isEmpty())	((EditText)findViewById(R.id.exit_site_quantity_value)).setText(curSite.quantityBefore);
		if (! curSite.quantityAfter.isEmpty())	((EditText)findViewById(R.id.exit_site_quantity_after_value)).setText(curSite.quantityAfter);

		showNeed(R.id.exitSite_sign, R.id.exitSite_sign_needed, curSite.signNeeded, curSite.signNeeded, curSite.signDone);
		showNeed(R.id.exitSite_picture, R.id.exitSite_picture_needed, curSite.pictureNeeded, true, curSite.pictureDone);
		showNeed(R.id.exitSite_pictureBeforeStart, R.id.exitSite_pictureBeforeStart_needed, curSite.pictureBeforeStartNeeded, true, curSite.pictureBeforeStartDone);
		lockPreAndPictureFields(curSite.pictureBeforeStartDone, curSite.pictureDone);

		treatTamirTooFar();
	}

	/**
	 * Only disables, never re-enables. A non-blank barcode from the intent locks the scan controls
	 * for any site. On tamir sites, a before-start picture also locks the before quantity and its
	 * own button, and the after picture locks the after quantity and its button.
	 */
	private void lockPreAndPictureFields(boolean beforeStartDone, boolean pictureDone) {
		if (byBarcode != null && byBarcode.trim().length() > 0)	{
			final int[] IDs = new int[]{
					R.id.exitSite_scan,
					R.id.exitSite_chkBarcode,
					R.id.exitSite_chkCantScanBarcode };
			for (int ID : IDs)
				findViewById(ID).setEnabled(false); }
		if (! curSite.isTamir)
			return;
		if (beforeStartDone)	{
			final int[] IDs = new int[]{
					R.id.exitSite_scan,
					R.id.exitSite_chkBarcode,
					R.id.exitSite_chkCantScanBarcode,
					R.id.exit_site_quantity_value,
					R.id.exitSite_pictureBeforeStart};
			for (int ID : IDs)
				findViewById(ID).setEnabled(false); }

		if (pictureDone)	{
			final int[] IDs = new int[]{
					R.id.exit_site_quantity_after_value,
					R.id.exitSite_picture};
			for (int ID : IDs)
				findViewById(ID).setEnabled(false);
		}
	}

	/**
	 * Label priority is: neither needed nor possible, then done, then needed, else possible. For
	 * example, needed=false, possible=true, done=false gives the possible text, and needed=true,
	 * done=true gives the done text.
	 */
	private void showNeed(int resIdButton, int resIdTextView, boolean needed, boolean possible, boolean done)	{
		final Button btn = findViewById(resIdButton);
		final TextView txt = findViewById(resIdTextView);

		btn.setEnabled(needed || possible);
		if (! needed && ! possible)
			txt.setText(getString(R.string.ExitSite_needed_notNeeded));
		else if (done)
			txt.setText(getString(R.string.ExitSite_needed_done));
		else if ((! possible) || needed)
			txt.setText(getString(R.string.ExitSite_needed_needed));
		else
			txt.setText(getString(R.string.ExitSite_needed_possible)); }

	/**
	 * Checks run in this order, stopping at the first warning: picture for remark, quantity versus
	 * remark lists, min/max range, after quantity, required items, bags, containers, container
	 * reports. Only when all pass does it send the exit and leave the point.
	 */
	public void submit(View view) {
		// When the driving check returns true, nothing else happens.
		if (Utils.treatReportingWhileDriving(this)) return;

		final KodAndText[] pfrs = Utils.getPossibleFieldRemarks(this);
		final Spinner spinner = findViewById(R.id.exitSite_remark);
		final int iRemark = spinner.getSelectedItemPosition();
		// The spinner position indexes the list from the same Utils call used to fill the adapter
		// in onCreate. Position 0 still sends its kod, but with an empty remark text.
		final int remarkKod = pfrs[iRemark].kod;
		final String remarkStr = (
				(iRemark > 0)
					? pfrs[iRemark].text
					: "");

		
		// Only a chosen remark (position above 0) can demand a picture, and only when no picture
		// was sent and the site does not waive it.
		if (iRemark > 0 && (! curSite.pictureDone) && (! curSite.noPicNeededForRmk))	{
			final int[] RemarksNeedingPics = Utils.getRemarksRequiringPicture(this);			
			boolean picRemark = false;
			for (int iPRN : RemarksNeedingPics)
				if (iPRN == remarkKod)
					picRemark = true;
			if (picRemark)	{
				AL.showWarning(MessageFormat.format(getString(R.string.ExitSite_picture_needed_for_remark), remarkStr), this, true);
				return; }
		}
		
		// A remark in the zero list forces quantity 0; one in the any list allows zero or more. A
		// zero-list remark is also treated as an any-list one, so it skips the must-be-nonzero
		// check.
		final int[] zeroRemarks = Utils.getRemarksForQuantityZero(this);
		final int[] nonZeroRemarks = Utils.getRemarksForQuantityAny(this);
		boolean isPossiblyZeroQuantityRemark = false;
		if ((zeroRemarks != null) && (zeroRemarks.length > 0))
			for (int ii : zeroRemarks)
				if (ii == remarkKod)	{
					isPossiblyZeroQuantityRemark = true;
					break; }
		boolean isPossiblyNonZeroQuantityRemark = false;
		if ((nonZeroRemarks != null) && (nonZeroRemarks.length > 0))
			for (int ii : nonZeroRemarks)
				if (ii == remarkKod)	{
					isPossiblyNonZeroQuantityRemark = true;
					break; }
		if (isPossiblyZeroQuantityRemark)
			isPossiblyNonZeroQuantityRemark = true;

		final EditText volumeEditText = findViewById(R.id.exit_site_quantity_value);
		final String volAsStr = volumeEditText.getText().toString();

		// Goes on when a quantity was typed or the remark forces zero; an empty field with a zero
		// remark then counts as 0.
		if ((volAsStr != null && volAsStr.trim().length() != 0) || isPossiblyZeroQuantityRemark)	{

			// Stays -1 when the text is not an integer, such as "abc". That value then fails the
			// must-be-nonzero check when the remark is in neither list.
			int volume = -1;
			if (volAsStr != null && volAsStr.trim().length() > 0) {
				try {
					volume = Integer.parseInt(volAsStr);
				} catch (Throwable ignore) { }
			}
			if (volume == 0 && remarkStr.trim().length() == 0)	{
				AL.showWarning(getString(R.string.ExitSite_quantity_zero_must_have_remark), this, true);
				return;
			}


			if (isPossiblyZeroQuantityRemark && (volAsStr == null || volAsStr.trim().length() == 0)) {
				volume = 0;
			}

			if (isPossiblyZeroQuantityRemark && volume != 0)	{
				AL.showWarning(MessageFormat.format(getString(R.string.ExitSite_quantity_must_be_zero), remarkStr), this, true);
				return;
			}
			if ((! isPossiblyNonZeroQuantityRemark) && volume <= 0)	{
				AL.showWarning(MessageFormat.format(getString(R.string.ExitSite_quantity_must_be_nonzero), remarkStr), this, true);
				return;
			}

			// Zero quantities skip the range check. Otherwise a bound of 0 or less means no bound.
			// For example, min 2 and max 10 reject 12, while min 0 and max 10 accept 5.
			if (isPossiblyNonZeroQuantityRemark && volume == 0)	{
				// nothing
			}
			else if (volume == 0)	{
				// nothing
			}
			else {
				final boolean isMinValid = (curSite.quantityMinValue <= 0) || volume >= curSite.quantityMinValue;
				final boolean isMaxValid = (curSite.quantityMaxValue <= 0) || volume <= curSite.quantityMaxValue;
				if (! (isMinValid && isMaxValid))	{
					AL.showWarning(MessageFormat.format(getString(R.string.ExitSize_invalid_quantity), curSite.quantityMinValue, curSite.quantityMaxValue), this, true);
					return; } }

			// For tamir or quantity-after sites, the reported volume is before minus after. For
			// example, before 4 and after 1 sends 3.
			if (curSite.isTamir || curSite.isQuantityAfter)	{
				if (! isVolumeAfterLegal())	{
					AL.showWarning(getString(R.string.ExitSite_quantityValueAfterWarning), this,  true);
					return; }
				else	{
					final EditText quantityAfterEditText = findViewById(R.id.exit_site_quantity_after_value);
					final String quantityAfterAsStr = quantityAfterEditText.getText().toString();
					int quantityAfter = 0;
					if ((quantityAfterAsStr != null) && (quantityAfterAsStr.trim().length() > 0))
						try	{ quantityAfter = Integer.parseInt(quantityAfterAsStr); }
						catch (Throwable ignore) { }
					volume = volume - quantityAfter; }
			}

			final CheckBox chkGetBarcode = findViewById(R.id.exitSite_chkBarcode);
			final CheckBox chkCantGetBarcode = findViewById(R.id.exitSite_chkCantScanBarcode);
			// A missing scan is acceptable when either barcode checkbox is checked.
			boolean isInvalidMissingScan = curSite.scanNeeded && (! curSite.scanDone) && (! (chkGetBarcode.isChecked() || chkCantGetBarcode.isChecked()));
			if (
				(curSite.signNeeded && ! curSite.signDone) ||
				isInvalidMissingScan ||
				(curSite.pictureNeeded && ! curSite.pictureDone) ||
				(curSite.pictureBeforeStartNeeded && ! curSite.pictureBeforeStartDone))
				AL.showWarning(getString(R.string.ExitSite_operation_warning), this, true);
			else	{
				// 1 means the no-barcode box is checked, 2 means can't-scan is checked, and 0
				// means neither. The no-barcode box wins if both are set.
				final int barcodeStatus =
					chkGetBarcode.isChecked()
						? 1
						: (chkCantGetBarcode.isChecked()
								 ? 2
								 : 0);

				final int bagsIn;
				final int bagsOut;
				// Sites without bags report 0 for both. Otherwise both fields must be filled
				// before submitting.
				if (!curSite.bagsNeeded) {
					bagsIn = 0;
					bagsOut = 0;
				}
				else {
					String bagsInStr = ((TextView) findViewById(R.id.exit_site_bags_in)).getText().toString();
					String bagsOutStr = ((TextView) findViewById(R.id.exit_site_bags_out)).getText().toString();
					if (bagsInStr.trim().length() == 0 || bagsOutStr.trim().length() == 0) {
						AL.showWarning(getString(R.string.ExitSite_Bags_empty), this, true);
						return;
					} else {
						bagsIn = Integer.parseInt(bagsInStr);
						bagsOut = Integer.parseInt(bagsOutStr);
					}
				}

				int containers = 0;

				if (!curSite.containersNeeded) {
					containers = 0;
				}
				else {

					String volumeStr = ((TextView) findViewById(R.id.exit_site_containers_value)).getText().toString();
					// An empty container count is allowed only when the computed volume is 0.
					if (volumeStr.trim().length() == 0 && volume != 0) {
						AL.showWarning(getString(R.string.ExitSite_containers_empty), this, true);
						return;
					} else if (volumeStr.trim().length() > 0) {
						containers = Integer.parseInt(volumeStr);
					}
				}

				// Every reported container must have a load quantity or a remark kod other than 0.
				if (curSite.containers != null && curSite.containers.length > 0) {
					for (int ii = 0; ii < curSite.containers.length; ii++) {
						ContainerInfo container = curSite.containers[ii];
						if (container.loadQty == 0 && container.remark == 0) {
							AL.showWarning(getString(R.string.ExitSite_rep_containers), this, true);
							return;
						}
					}
				}


				// Runs in this order: first any pending after-finish tamir record is queued, then
				// the site is marked visited and the exit report is sent asynchronously. The local
				// in-point state is cleared just before finishing.
				sendTamirPic();
				Utils.treatSiteVisitedOrSkipped(curSite.id, true, this);
				Utils.executeAsyncTask(
						new SendExitPointToWS(
								curSite.id, curSite.sourceAndPoint, volume, "", 0,
								remarkStr, remarkKod, bagsIn, bagsOut, containers, inOutPoint,
								barcodeStatus, curSite.containers,curSite.containersRemark,

								this));
				setStateNotInPoint();
				finish();
			} }

		else {
			AL.showWarning(getString(R.string.ExitSite_quantity_missing), this, true);
		}
	}





	/**
	 * The GPS wait started here is stopped in onStop, matching the active flag.
	 */
	@Override public void onStart()	{
		super.onStart();
		synchronized (isActiveFlag)	{
			isActiveFlag[0] = true; }
		waitForGps(12, 25); }

	@Override public void onStop()	{
		super.onStop();

		synchronized (isActiveFlag)	{
			isActiveFlag[0] = false; }
		stopWaitForGps(); }

	/**
	 * Dispatches on the request code. Any exception in a branch is logged together with the
	 * request code instead of propagating.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
		super.onActivityResult(requestCode, resultCode, data);

		try	{			
			if (requestCode == TYPE_CONTAINERS) {
				if (resultCode == RESULT_OK) {
					// The edited containers and remark replace curSite's copies and are stored at
					// once.
					curSite.containers = (ContainerInfo[]) data.getSerializableExtra("extra_result");
					curSite.containersRemark = data.getStringExtra("extra_result_remark");
					Utils.setCurSiteInfo(this, curSite);
				}
			} else if (requestCode == TYPE_SIGN) {
				if (resultCode == RESULT_OK) {
					final byte[] signature = data.getByteArrayExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_RESULT");
					final String number = data.getStringExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SIGNER_NUMBER");
					final String name = data.getStringExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SIGNER_NAME");
					if (signature != null && signature.length > 0) {
						final String fileName;
						// Prepare image to send - reduce to 10k and stamp with GPS info
						byte[] picToSend = Utils.compressJPEG(signature, 10000);
						byte[] stamped = Utils.embedGeoInJpeg(picToSend, Utils.knownLocation, curSite == null ? false : curSite.noLocationRep);
						if (stamped == null)
							fileName = "sig_unstamped.jpg";
						else	{
							picToSend = stamped;
							fileName = "signature.jpg"; }

						// signDone is not set here; it becomes true only when the send reports
						// success through sendSucceeded.
						Utils.executeAsyncTask(
								new SendPreExitToWS(
										curSite.id, curSite.sourceAndPoint, requestCode, 0d, 0d,
										fileName, null, false, false, number, name, false, picToSend, this));
					} else
						Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
			}


			else if (requestCode == TYPE_SCAN)	{
				if (resultCode == RESULT_OK) {
					// Result of the external scanner app, read from its SCAN_RESULT extra.
					final String result = data.getStringExtra("SCAN_RESULT");
					if (isValidBarcode(result)) {
						((TextView)findViewById(R.id.exitSite_scan_result)).setText(result);
						CheckBox chkGetBarcode = ((CheckBox)findViewById(R.id.exitSite_chkBarcode));
						CheckBox chkCantGetBarcode = ((CheckBox)findViewById(R.id.exitSite_chkCantScanBarcode));
						// A scanned code clears both checkboxes, so the send below reports them as
						// unchecked.
						if (result.trim().length() > 0)	{
							chkGetBarcode.setChecked(false);
							chkCantGetBarcode.setChecked(false); }
						Utils.executeAsyncTask(
								new SendPreExitToWS(
										curSite.id, curSite.sourceAndPoint, requestCode, 0d, 0d, null, result,
										chkGetBarcode.isChecked(), chkCantGetBarcode.isChecked(),
										null, null,
										false, null, this));
					}
					else {
						Utils.beep();
						Toast.makeText(this, getString(R.string.ExitSite_invalid_barcode), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
				}
			}


			else if ((requestCode == TYPE_PICTURE) || (requestCode == TYPE_PICTURE_BEFORE_START)
					|| (requestCode == TYPE_INTERNAL_PICTURE) || (requestCode == TYPE_INTERNAL_PICTURE_BEFORE_START))	{
				if (resultCode == RESULT_OK) {
					File file;

					// The internal camera reports its own file name, while the external camera
					// wrote to the path saved in takePicture.
					if ((requestCode == TYPE_INTERNAL_PICTURE) || (requestCode == TYPE_INTERNAL_PICTURE_BEFORE_START))	{
						final String realFileName = BarcodeFetcherActivity.getPictureFilename(data);
						file = new File(realFileName); }
					else
						file = new File(takenPictureAbsolutePath);
					// The whole file is read into one buffer sized by its length, and the loop
					// repeats read calls until the data is in or a read returns nothing.
					int size = (int) file.length();
					Toast.makeText(this, "picLen=" + String.valueOf(size), Toast.LENGTH_SHORT).show();
					byte[] bytes = new byte[size];
					try (InputStream buf = new FileInputStream(file))	{
						int totalBytesReadSoFar = 0;
						int bytesRead = buf.read(bytes, 0, size);
						while ((bytesRead > 0) && (totalBytesReadSoFar < size - 1))	{
							totalBytesReadSoFar += bytesRead;
							bytesRead = buf.read(bytes, totalBytesReadSoFar, size - totalBytesReadSoFar); }

						// The temporary file is removed once its bytes are in memory.
						file.delete();

						// Prepare image to send - reduce to about 150k, and stamp with GPS info
						final byte[] picToSend =
								AL_Images.compressJpegToSize(
										bytes,
										1500,
										150000);

						byte[] extendedPicToSend = Utils.embedGeoInJpeg(picToSend, Utils.knownLocation, curSite == null ? false : curSite.noLocationRep);
						// Maps the internal codes back to the public ones (103 to 3, 104 to 4) and
						// passes fromBarcode to say which camera took the picture.
						boolean fromBarcode = requestCode == TYPE_INTERNAL_PICTURE_BEFORE_START || requestCode == TYPE_INTERNAL_PICTURE;
						int pictureType = requestCode == TYPE_INTERNAL_PICTURE ? TYPE_PICTURE : requestCode;
						pictureType = pictureType == TYPE_INTERNAL_PICTURE_BEFORE_START ? TYPE_PICTURE_BEFORE_START : pictureType;

						Utils.executeAsyncTask(
								new SendPreExitToWS(
										curSite.id, curSite.sourceAndPoint, pictureType, 0d, 0d, "picture.jpg", null, false, false, null, null, fromBarcode, extendedPicToSend, this));
						AL.logInfo("preparing " + String.valueOf(pictureType == TYPE_PICTURE_BEFORE_START));

						boolean beforeStart = pictureType == TYPE_PICTURE_BEFORE_START;
						prepareTamirMessage(bytes, beforeStart);


						// The matching fields are locked right away, without waiting for the send
						// to succeed.
						if (beforeStart)
							lockPreAndPictureFields(true, false);
						else
							lockPreAndPictureFields(false, true);


					}
					catch (IOException e) { AL.showError(e, "Cannot read picture result", this); }







				} else {
					Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
				}
			}



			else if (requestCode == TYPE_INTERNAL_SCAN)	{
				if (resultCode == RESULT_OK) {
					// Result of BarcodeFetcherActivity, handled like the external scan but with a
					// check against other sites.
					final String result = BarcodeFetcherActivity.getScanResult(data);
					if (isValidBarcode(result)) {
						((TextView)findViewById(R.id.exitSite_scan_result)).setText(result);
						CheckBox chkGetBarcode = ((CheckBox)findViewById(R.id.exitSite_chkBarcode));
						CheckBox chkCantGetBarcode = ((CheckBox)findViewById(R.id.exitSite_chkCantScanBarcode));
						chkGetBarcode.setChecked(false);
						chkCantGetBarcode.setChecked(false);
						Utils.executeAsyncTask(
								new SendPreExitToWS(
										curSite.id, curSite.sourceAndPoint, requestCode, 0d, 0d, null, result,
										chkGetBarcode.isChecked(), chkCantGetBarcode.isChecked(),
										null, null,
										false, null, this));

						// If the code differs from this site's barcode and belongs to another open
						// site in the offline data, it warns. The scan has already been sent and
						// shown by then.
						if (! result.equals(curSite.barcode)&& (result.trim().length() > 0))	{
							DataForOffline offlineData = Utils.getDataForOffline(this);
							if (offlineData != null && offlineData.openSites != null && offlineData.openSites.length > 0)
								for (SiteInfo siteInfo : offlineData.openSites)
									if (siteInfo.id != curSite.id && result.equals(siteInfo.barcode))	{
										AL.showWarning(getString(R.string.ExitSite_barcode_mismatch), this, true);
										return; } } }
					else {
						Utils.beep();
						Toast.makeText(this, getString(R.string.ExitSite_invalid_barcode), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
				}
			}




			else if (requestCode == REQUEST_SKIP_SITE) {
				if (resultCode == RESULT_OK) {
					// A successful skip leaves the point the same way submit does; a failure shows
					// the message returned by SkipPointActivity.
					final boolean succeeded = data.getBooleanExtra("il.co.evvelia.amnir.amnirdriver.SkipPointActivity.Succeeded", false);
					final String errorMessage = data.getStringExtra("il.co.evvelia.amnir.amnirdriver.SkipPointActivity.ErrorMessage");

					if (succeeded) {
						setStateNotInPoint();
						finish(); }
					else
						AL.showWarning(errorMessage, this, true); }
				else
					AL.showWarning(getString(R.string.ExitSite_operation_aborted), this, true); }



			else	{
				Toast.makeText(this, "Unknown request " + String.valueOf(requestCode), Toast.LENGTH_SHORT).show(); } }


		catch (Throwable err) { AL.logError("ExitSite error - OnActivityResult requestCode=" + String.valueOf(requestCode), err); } }

	/**
	 * Before opening the signature screen, requires the bag counts and the container count when
	 * those are needed. It builds the text shown to the signer: the bags line, then CRLF, then the
	 * containers line.
	 */
	public void sign(View view) {
		if (Utils.treatReportingWhileDriving(this)) return;
		Intent intent = new Intent(this, SignatureActivity.class);
		String showText = "";
		if (curSite.bagsNeeded)	{
			String valIn = ((TextView) findViewById(R.id.exit_site_bags_in)).getText().toString();
			String valOut = ((TextView) findViewById(R.id.exit_site_bags_out)).getText().toString();
			if (valIn.trim().length() == 0 || valOut.trim().length() == 0)	{
				AL.showWarning(getString(R.string.ExitSite_sign_bags_warning), this, true);
				return; }
			else
				showText += MessageFormat.format(getString(R.string.ExitSite_sign_text), valIn, valOut); }


		if (curSite.containersNeeded)	{
			String value = ((TextView) findViewById(R.id.exit_site_containers_value)).getText().toString();

			if (value.trim().length() == 0)	{
				AL.showWarning(getString(R.string.ExitSite_sign_cont_warning), this, true);
				return; }
			else	{
				if (curSite.bagsNeeded) showText += "\r\n";
				showText += (MessageFormat.format(getString(R.string.ExitSite_sign_containers), value)); } }

		intent.putExtra("il.co.evvelia.amnir.amnirdriver.EXTRA_SHOW_TEXT", showText);
		startActivityForResult(intent, TYPE_SIGN);

		treatDistanceWarning(); }

	public void scan(View view) {
		internalScan();
		treatDistanceWarning();
	}

	/**
	 * setPackage limits the intent to the scanner package. If it is not installed, a dialog offers
	 * to open its store page instead.
	 */
	private void externalScan()	{
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");

		try	{ startActivityForResult(intent, TYPE_SCAN); }
		catch (ActivityNotFoundException anfe)	{ AL_DialogBoolean.showDialog(DIALOG_INSTALL_SCANNER, getString(R.string.ExitSite_no_scanner_warning), this, false, true); } }

	/**
	 * Serves both barcode checkboxes. Checking one unchecks the other and clears the scan text,
	 * and scanDone is reset when no text or box remains. The state is then sent as a
	 * TYPE_INTERNAL_SCAN update with an empty code, and SuccessRecorder's default branch
	 * recomputes the flags.
	 */
	public void barcode(View view) {
		CheckBox chkGetBarcode = findViewById(R.id.exitSite_chkBarcode);
		CheckBox chkCantScanBarcode = findViewById(R.id.exitSite_chkCantScanBarcode);
		TextView txtScanResult = findViewById(R.id.exitSite_scan_result);
		boolean chkBarcodeValue = chkGetBarcode.isChecked();
		boolean chkCantScanBarocdeValue = chkCantScanBarcode.isChecked();
		if(view.getId() == R.id.exitSite_chkBarcode){
			if(chkGetBarcode.isChecked()){
				chkCantScanBarcode.setChecked(false);
				txtScanResult.setText("");
				chkCantScanBarocdeValue = false;
			}
		}else{
			if(chkCantScanBarcode.isChecked()){
				chkGetBarcode.setChecked(false);
				txtScanResult.setText("");
				chkBarcodeValue = false;
			}
		}
		String scanResult = txtScanResult.getText().toString();
		if(scanResult.trim().length() == 0 && !chkBarcodeValue && !chkCantScanBarocdeValue){
			curSite.scanDone = false;
		}
		Utils.executeAsyncTask(
				new SendPreExitToWS(
						curSite.id, curSite.sourceAndPoint, TYPE_INTERNAL_SCAN, 0d, 0d, null, "",
						chkGetBarcode.isChecked(), chkCantScanBarcode.isChecked(),
						null, null,
						false, null, this));
	}

	public void picture(View view) {
		final boolean beforeStart = view.getId() == R.id.exitSite_pictureBeforeStart;
		takePicture(beforeStart, false);
	}

	/**
	 * foolLens chooses the internal camera. Before the camera opens, it checks order rules: a
	 * before-start picture needs a scan or a checkbox when a scan is needed, plus a legal before
	 * quantity on tamir or quantity-after sites; an after picture needs the before-start one when
	 * required, plus a legal after quantity.
	 */
	private void takePicture(boolean beforeStart, boolean foolLens) {
		if (Utils.treatReportingWhileDriving(this)) return;
		CheckBox chkGetBarcode = ((CheckBox)findViewById(R.id.exitSite_chkBarcode));
		CheckBox chkCantGetBarcode = ((CheckBox)findViewById(R.id.exitSite_chkCantScanBarcode));
		if ((beforeStart && curSite.scanNeeded) && (!curSite.scanDone) &&  (!(chkGetBarcode.isChecked() || chkCantGetBarcode.isChecked())))	{
			AL.showWarning(getString(R.string.ExitSite_scanOrderWarning), this, true);
			return;
		}

		if( beforeStart && ( curSite.isTamir || curSite.isQuantityAfter)){
			if(!isVolumeLegal()){
				AL.showWarning(getString(R.string.ExitSite_quantityWarning), this, true);
				return;
			}
		}

		if( !beforeStart && curSite.pictureBeforeStartNeeded && !curSite.pictureBeforeStartDone ){
			AL.showWarning(getString(R.string.ExitSite_pictureOrderWarning), this, true);
			return;
		}
		if( !beforeStart && ( curSite.isTamir || curSite.isQuantityAfter)){
			if(!isVolumeAfterLegal()){
				AL.showWarning(getString(R.string.ExitSite_quantityAfterWarning), this, true);
				return;
			}
		}

		if( !beforeStart && ( curSite.isTamir || curSite.isQuantityAfter)){
			if(!isVolumeAfterLegal()){
				AL.showWarning(getString(R.string.ExitSite_quantityAfterWarning), this, true);
				return;
			}
		}


		// For example, beforeStart with foolLens gives 104 and neither gives 3.
		int actionID = beforeStart ? TYPE_PICTURE_BEFORE_START : TYPE_PICTURE;
		actionID = foolLens ? (beforeStart? TYPE_INTERNAL_PICTURE_BEFORE_START : TYPE_INTERNAL_PICTURE) : actionID;


		// The typed quantity is saved into curSite and stored before leaving the screen, so
		// showNeedAll can restore it afterwards.
		if(beforeStart){
			curSite.quantityBefore = ((EditText)findViewById(R.id.exit_site_quantity_value)).getText().toString();
		}else{
			curSite.quantityAfter = ((EditText)findViewById(R.id.exit_site_quantity_after_value)).getText().toString();
		}
		Utils.setCurSiteInfo(this, curSite);
		if ((actionID == TYPE_INTERNAL_PICTURE_BEFORE_START) || (actionID == TYPE_INTERNAL_PICTURE))	{
			final Intent intent = BarcodeFetcherActivity.pictureIntentBuilder(this).build();
			startActivityForResult(intent, actionID); }
		else	{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri tmpUri;

			try	{
				// On API 23 and up the camera gets a FileProvider content URI under the app's
				// authority; older levels get a plain file URI.
				File file = Utils.getOutputMediaFile(Utils.MEDIA_TYPE_IMAGE);
				this.takenPictureAbsolutePath = file.getAbsolutePath();


				if (AL_Info.getAndroidLevel() >= 23)	{
					tmpUri = FileProvider.getUriForFile(this, "il.co.evvelia.amnir.amnirdriver", file); }

				else
					tmpUri = Uri.fromFile(file);



				takenPictureUri = tmpUri; }


			catch (Exception e) {
				AL.showError(e, "Cannot take picture", this);
				return; }
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
			try	{
				startActivityForResult(intent, actionID); }
			catch (SecurityException se)	{
				String smsg = se.getMessage();
				// Security errors whose message mentions Permission show the no-camera-permission
				// dialog; others are shown as errors.
				if (smsg.contains("Permission"))
					AL_DialogConfirmation.showConfirmationDialog(getString(R.string.ExitSite_noCamersPermission), this, true);
				else
					AL.showError(se, "Cannot take picture", this);
				return; }

		 	catch (Throwable err)	{
		 	    AL.beep();
				AL.logInfo("--> " + err.getLocalizedMessage());
				AL.logInfo("--> " + err.getClass().getName());
				AL.showError(err, "Cannot take picture", this); } }

		treatDistanceWarning();
	}

	/**
	 * The type is the one given to SendPreExitToWS. SuccessRecorder applies it through
	 * runOnUiThread because it touches views and curSite.
	 */
	public void sendSucceeded(int type) {
		final String debugHeader = "ExitSiteActivity.sendSucceeded";

		try	{
			runOnUiThread(new SuccessRecorder(type)); }
		catch (Throwable err)	{
			AL.logError(debugHeader + " type=" + String.valueOf(type), err); } }

	/**
	 * Only shows the error as a toast on the UI thread; no done flag changes.
	 */
	public void sendFailed(int type, String errorMessage) {
		final String debugHeader = "ExitSiteActivity.sendFailed";

		try	{
			runOnUiThread(new Toaster(errorMessage)); }
		catch (Throwable err)	{ AL.logError(debugHeader + " type=" + String.valueOf(type), err); } }

	public void skip(View view) {
		if (Utils.treatReportingWhileDriving(this)) return;
		// picture check - a picture is demanded only when every skip reason requires one
		if (!curSite.pictureDone)
		{
			 boolean isPictureNeeded = true;
			 final KodAndText[] possibleSkipReasonsInsidePoint = Utils.getPossibleSkipReasonsInsidePoint(this);
			 final int[] SkipReasonsNeedingPics = Utils.getSkipReasonsRequiringPicture(this);
			 // Reasons start at index 1, so entry 0 is never examined. With a single entry the
			 // loop does nothing and the picture is still demanded.
			 for	(int iPkr = 1; iPkr < possibleSkipReasonsInsidePoint.length; iPkr++)	{
				boolean isPicNeeded = false;
				for (int kod : SkipReasonsNeedingPics)
					if (kod == possibleSkipReasonsInsidePoint[iPkr].kod)
						isPicNeeded = true;
				if (! isPicNeeded)	{
					isPictureNeeded = false;
					break; }
			 }
			 if(isPictureNeeded)
			 {
				 AL.showWarning(getString(R.string.ExitSite_picture_needed_for_skip), this, true);
				 return;
			 }

		}
		// The result returns under REQUEST_SKIP_SITE, where success clears the in-point state and
		// finishes.
		Intent intent = new Intent(this, SkipPointActivity.class);
		intent.putExtra(SkipPointActivity.EXTRA_ALL_POINTS, false);
		intent.putExtra(SkipPointActivity.EXTRA_POINT_ID, curSite.id);
		intent.putExtra(SkipPointActivity.EXTRA_POINT_NAME, Utils.getPointName(curSite, this));
		intent.putExtra(SkipPointActivity.EXTRA_SOURCE_AND_POINT, curSite.sourceAndPoint);
		intent.putExtra(SkipPointActivity.EXTRA_CUR_SITE, true);
		startActivityForResult(intent, REQUEST_SKIP_SITE);

	}


	/**
	 * Queues any pending tamir after-picture first, then asks the server to undo entering the
	 * point. The outcome arrives through undoSucceeded or undoFailed.
	 */
	public void undo(View view) {
		sendTamirPic();
		Utils.executeAsyncTask(
			new SendUndoEnterPointToWS(
				curSite.id, curSite.sourceAndPoint, this));
		Toast.makeText(this, R.string.message_sent_please_wait, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// Back only shows a warning, so the screen closes only through submit, skip, undo or the
		// reset menu item.
		AL.showWarning(getString(R.string.ExitSite_back_warning), this, true);
	}

	/**
	 * Success leaves the point and finishes, on the UI thread.
	 */
	public void undoSucceeded() {
		runOnUiThread(new ResultCreator(true, "")); }

	public void undoFailed(String errorMessage) {
		runOnUiThread(new ResultCreator(false, errorMessage)); }

	// region >> SAVE STATE
	@Override protected void onSaveInstanceState(Bundle state)	{
		// Saves what onCreate does not rebuild from curSite: the scan text, camera file path,
		// tamir id and pending record, checkbox states, typed quantities, and the enabled state of
		// the lockable fields, keyed by view id.
		super.onSaveInstanceState(state);

		String scanResult = ((TextView)findViewById(R.id.exitSite_scan_result)).getText().toString();
		state.putString(SAVE_SCAN_RESULT, scanResult);
		state.putString(BUNDLE_PIC_ABS_PATH, takenPictureAbsolutePath);
		state.putString(BUNDLE_TAMIR_EXT_ID, this.tamirExternalId);
		int[] enableFlags = new int[]{R.id.exitSite_scan,
				R.id.exitSite_chkBarcode,
				R.id.exitSite_chkCantScanBarcode,
				R.id.exit_site_quantity_value,
				R.id.exit_site_quantity_after_value
		};
		for (int viewId : enableFlags){
			state.putBoolean("component_enabled_" + viewId, findViewById(viewId).isEnabled());
		}
		state.putBoolean("tamirTooFarShown", tamirTooFarShown);
		state.putSerializable(BUNDLE_TAMIR_PIC, this.tamirPic);
		state.putBoolean(BUNDLE_CHECK_No_BARCODE, ((CheckBox)findViewById(R.id.exitSite_chkBarcode)).isChecked());
		state.putBoolean(BUNDLE_CHECK_CANT_SACAN_BARCODE, ((CheckBox)findViewById(R.id.exitSite_chkCantScanBarcode)).isChecked());
		state.putString(BUNDLE_S_QUANTITY, ((EditText)findViewById(R.id.exit_site_quantity_value)).getText().toString());
		state.putString(BUNDLE_AFTER_QUANTITY, ((EditText)findViewById(R.id.exit_site_quantity_after_value)).getText().toString());
	}

	/**
	 * Runs after onCreate, so these values overwrite its defaults. A missing enabled flag defaults
	 * to enabled.
	 */
	@Override protected void onRestoreInstanceState(Bundle state)	{
		super.onRestoreInstanceState(state);

		this.takenPictureAbsolutePath = state.getString(BUNDLE_PIC_ABS_PATH);
		String scanResult = state.getString(SAVE_SCAN_RESULT);
		((TextView)findViewById(R.id.exitSite_scan_result)).setText(scanResult);
		this.tamirExternalId = state.getString(BUNDLE_TAMIR_EXT_ID);
		int[] enableFlags = new int[]{R.id.exitSite_scan,
				R.id.exitSite_chkBarcode,
				R.id.exitSite_chkCantScanBarcode,
				R.id.exit_site_quantity_value,
				R.id.exit_site_quantity_after_value
		};
		for (int viewId : enableFlags){
			findViewById(viewId).setEnabled(state.getBoolean("component_enabled_" + viewId, true));
		}
		this.tamirTooFarShown = state.getBoolean("tamirTooFarShown", false);
		this.tamirPic =((TamirPic) state.getSerializable(BUNDLE_TAMIR_PIC));
		((CheckBox)findViewById(R.id.exitSite_chkBarcode)).setChecked(state.getBoolean(BUNDLE_CHECK_No_BARCODE));
		((CheckBox)findViewById(R.id.exitSite_chkCantScanBarcode)).setChecked(state.getBoolean(BUNDLE_CHECK_CANT_SACAN_BARCODE));
		((EditText)findViewById(R.id.exit_site_quantity_value)).setText(state.getString(BUNDLE_S_QUANTITY));
		((EditText)findViewById(R.id.exit_site_quantity_after_value)).setText(state.getString(BUNDLE_AFTER_QUANTITY));
	}
	// endregion


	public void pointDetails(View view)	{
		// The site is passed to PointInfoActivity as a serialized string.
		String siteAsString = Utils.serializeToString(curSite);
		Intent siteDetailsIntent = new Intent(this, PointInfoActivity.class);
		siteDetailsIntent.putExtra("ExtraPoint", siteAsString);
		startActivity(siteDetailsIntent);
	}

	private class DistanceChecker implements Runnable	{
		public void run()	{
		}
	}

	/**
	 * Returns -1 when the site or device position is unknown, where 0 in either latitude or
	 * longitude counts as unknown. Otherwise it returns the distance truncated to whole metres.
	 */
	private double airDistFromPointMeters()	{
		double siteLat = curSite.lat;
		double siteLng = curSite.lng;

		if ((siteLat == 0) || (siteLng == 0)) return -1;

		double lat = 0;
		double lng = 0;
		final Location kl = Utils.knownLocation;
		if (kl != null)	{
			lat = kl.getLatitude();
			lng = kl.getLongitude(); }

		if ((lat == 0) || (lng == 0)) return -1;

		double dist = Utils.airDistanceMeters(siteLat, siteLng, lat, lng);
		dist = (int) dist;
		return dist; }

	/**
	 * The warning appears from 0.5 km. Below 10 km it is rounded to one decimal (3.46 gives 3.5),
	 * and from 10 km up to whole km (12.7 gives 13). An unknown distance, -1 m, becomes -0.001 km
	 * and hides the label.
	 */
	private void treatDistanceWarning()	{
		double dist = airDistFromPointMeters() / 1000;
		boolean distValid = dist >= 0.5d;
		if (distValid)
			if (dist >= 10d)
				dist = Math.round(dist);
			else
				dist = 0.1d * Math.round(dist * 10);
		TextView warningView = findViewById(R.id.exit_site_distance_warning);
		if (distValid)	{
			String warningText = MessageFormat.format(distanceWarningMask, dist);
			warningView.setText(warningText);
			warningView.setVisibility(View.VISIBLE); }
		else
			warningView.setVisibility(View.GONE); }

	@Override
	protected void onDestroy() {
		// Removes any pending refresher so no posted callback runs after the screen is destroyed.
		stopTooFarRefresher();
		super.onDestroy();
	}

	/**
	 * Clears both the current and the next site and sets the between-points status, using the
	 * offline variant when offline.
	 */
	private void setStateNotInPoint() {
		Utils.setCurSiteInfo(this, null);
		Utils.setNextSiteInfo(this, null);
		final boolean isOffline = Utils.isOffline(this);
		Utils.setStatus(this, isOffline ? Utils.STATUS_BETWEEN_POINTS_OFFLINE : Utils.STATUS_BETWEEN_POINTS); }

	/**
	 * Accepts exactly one character from 0 to 5. indexOf is applied to the untrimmed text, so " 3"
	 * is rejected.
	 */
	private boolean isVolumeLegal(){
		final String volAsStr = ((EditText)findViewById(R.id.exit_site_quantity_value)).getText().toString();
		final String legalValues = "012345";
		if (volAsStr == null || volAsStr.trim().length() != 1 || legalValues.indexOf(volAsStr) < 0)
			return false;
		return true;
	}

	/**
	 * The after value must be one character from 0 to 5. When the before value is also one
	 * character, after may not exceed it, so before 3 with after 4 fails. Otherwise only the after
	 * value is checked.
	 */
	private boolean isVolumeAfterLegal(){
		final String volAfterAsStr = ((EditText)findViewById(R.id.exit_site_quantity_after_value)).getText().toString();
		final String volAsStr = ((EditText)findViewById(R.id.exit_site_quantity_value)).getText().toString();
		final String legalValues = "012345";
		if (volAfterAsStr == null || volAfterAsStr.trim().length() != 1 )
			return false;
		if(volAsStr == null || volAsStr.trim().length() != 1 )
			return legalValues.contains(volAfterAsStr);

		int volAfter =  Integer.parseInt(volAfterAsStr);
		int vol =  Integer.parseInt(volAsStr);
		if(volAfter > vol)
			return  false;
		if ( !legalValues.contains(volAfterAsStr) )
			return false;
		return true;
	}

	/**
	 * True only when both fields hold one character each with the same numeric value, such as "2"
	 * and "2".
	 */
	private boolean isVolumesEqual(){
		final String volAfterAsStr = ((EditText)findViewById(R.id.exit_site_quantity_after_value)).getText().toString();
		final String volAsStr = ((EditText)findViewById(R.id.exit_site_quantity_value)).getText().toString();

		if(volAsStr == null || volAsStr.trim().length() != 1 )
			return false;
		if(volAfterAsStr == null || volAfterAsStr.trim().length() != 1 )
			return false;

		int volAfter =  Integer.parseInt(volAfterAsStr);
		int vol =  Integer.parseInt(volAsStr);
		return volAfter == vol;
	}


	/**
	 * Does nothing unless tamir is active and the site is a tamir site without no-send. A
	 * before-start picture creates a new external id, stores it in preferences, writes the record
	 * to MainDb and pushes it at once. An after picture reuses the id and keeps the record in
	 * tamirPic until sendTamirPic stamps the blocked flag from the final remark.
	 */
	private void prepareTamirMessage( byte[] picture, boolean beforeStart) {
		// -- if site is not allowed to send
		AL.logInfo("is prepare - active=" + String.valueOf(Utils.isTamirActive(this)) + " tamirSite=" + curSite.isTamir );
		if(!Utils.isTamirActive(this)) return;

		// -- if site is not isTamir or no isTamirNoSend
		if(!curSite.isTamir) return;
		if(curSite.isTamirNoSend) return;

		Long started = System.currentTimeMillis() ;
		if(beforeStart){
			this.tamirExternalId = Utils.getExternalIdForTamir(this, curSite.id, System.currentTimeMillis());
			AL_Pref.put(Utils.PREFERENCES_TAMIR_EXTERNAL_ID, this.tamirExternalId);
		}else{
			// The id is looked for in this order: the field, then preferences, then a fresh one
			// made from the site id and the current time.
			if(!(this.tamirExternalId.length() > 0))
				this.tamirExternalId =  AL_Pref.getString(Utils.PREFERENCES_TAMIR_EXTERNAL_ID, "");
			if(this.tamirExternalId.length() == 0){
					AL.logWarning("Tamir external-id got lost -- re-create some id " + this.tamirExternalId);
					this.tamirExternalId = Utils.getExternalIdForTamir(this, curSite.id, System.currentTimeMillis());
			}

		}


		final CheckBox chkGetBarcode = findViewById(R.id.exitSite_chkBarcode);
		final CheckBox chkCantGetBarcode = findViewById(R.id.exitSite_chkCantScanBarcode);
		String barcodeTxt = "";
		// A checked barcode box sends an empty barcode instead of the scan text.
		if ((chkGetBarcode != null && chkGetBarcode.isChecked()) || (chkCantGetBarcode != null && chkCantGetBarcode.isChecked()))	{
			barcodeTxt = ""; }
		else {
			TextView barcodeView = findViewById(R.id.exitSite_scan_result);
			if (barcodeView != null) barcodeTxt = barcodeView.getText().toString(); }


		Location loc = Utils.knownLocation;
		double lat = 0;
		double lng = 0;
		if (loc != null)	{
			lat = loc.getLatitude();
			lng = loc.getLongitude();

			// Rounds to six decimals, for example 32.1234567 to 32.123457.
			lat = Math.round(lat * 1000000) / ((double) 1000000);
			lng = Math.round(lng * 1000000) / ((double) 1000000); }

		String ltxt;
		String lntxt;
		
		if (loc == null)	{
			AL.logInfo("** Preparing tamir with no Location");
			ltxt = "0.0";
			lntxt = "0.0"; }
		else	{
			ltxt = "" + lat;
			lntxt = "" + lng; }


		String value;
		if (beforeStart)
			value = ((EditText) findViewById(R.id.exit_site_quantity_value)).getText().toString();
		else
			value = ((EditText) findViewById(R.id.exit_site_quantity_after_value)).getText().toString();


		// Rewrites the single-digit level: "1" to "25", "2" to "50", "3" to "75", and "4" or "5"
		// to "100". "0" or any other text is sent unchanged.
		switch (value)	{
			case "1": value = "25"; break;
			case "2": value = "50"; break;
			case "3": value = "75"; break;
			case "4":
			case "5": value = "100"; break; }

		// The stored tamir picture is compressed again with 1500 and 50, separately from the copy
		// sent to the server.
		byte[] picToSend = AL_Images.compressJPEG(picture,1500, 50);


		// Record type is "1" for before-start and "2" for after. Recycle type "10" and isBlocked
		// "FALSE" are fixed here; sendTamirPic replaces isBlocked for the after record.
		if(beforeStart){
			MainDb.addTamirMessage(
					this,
					beforeStart?"1":"2",
					this.tamirExternalId,
					barcodeTxt,
					picToSend,
					value,
					ltxt,
					lntxt,
					"10",
					curSite.id,
					"FALSE");
			Utils.executeAsyncTask(new OfflineTamirPusher(this));
			AL.logInfo("prepare-tamir millis=" + String.valueOf(System.currentTimeMillis() - started ));

		}else{

			this.tamirPic = new TamirPic(
					beforeStart?"1":"2",
					this.tamirExternalId,
					barcodeTxt,
					picToSend,
					value,
					ltxt,
					lntxt,
					"10",
					curSite.id,
					"FALSE");
		}


	}

	/**
	 * Acts only for tamir sites whose distance is known. The warning first appears at 40 m or
	 * more, and only while a barcode box is checked. Unchecking both boxes hides it and removes
	 * the pending refresh. Above 47 m the text uses the warning colour.
	 */
	private void treatTamirTooFar()	{
		if (! curSite.isTamir) return;
		final double airDist = airDistFromPointMeters();
		if (airDist < 0) return;
		if (! tamirTooFarShown && airDist < 40) return;

		CheckBox chkBarcode = findViewById(R.id.exitSite_chkBarcode);
		CheckBox chkCantScan = findViewById(R.id.exitSite_chkCantScanBarcode);
		boolean isBarcode = chkBarcode.isChecked() || chkCantScan.isChecked();
		TextView warningView = findViewById(R.id.distance_warning);
		if (! isBarcode)	{
			if (tamirTooFarShown)	{
				warningView.setVisibility(View.GONE);
				tamirTooFarShown = false; }

			stopTooFarRefresher();
			return; }

		if (airDist >= 40)	{
			tamirTooFarShown = true;
			if (warningView.getVisibility() != View.VISIBLE)
				warningView.setVisibility(View.VISIBLE); }

		String warningMsg = MessageFormat.format(getString(R.string.ExitSite_too_far_from_point), airDist);
		warningView.setText(warningMsg);
		final int WARNING_COLOR_METERS = 47;
		if (airDist > WARNING_COLOR_METERS)
			warningView.setTextColor(getResources().getColor(R.color.colorOfWarning));
		else
			warningView.setTextColor(getResources().getColor(R.color.colorPrimary));

		startTooFarRefresher();
	}

	/**
	 * Stops any pending refresher first, so the null guard passes and only one refresher stays
	 * queued.
	 */
	private void startTooFarRefresher()	{
		stopTooFarRefresher();
		if ((mainHandler != null) && (tooFarRefresher == null))	{
			tooFarRefresher = new TooFarRefresher();
			mainHandler.postDelayed(tooFarRefresher, 1000); }}

	private void stopTooFarRefresher()	{
		if ((mainHandler != null) && (tooFarRefresher != null))	{
			mainHandler.removeCallbacks(tooFarRefresher);
			tooFarRefresher = null; } }

	/**
	 * run reschedules itself after every check, whatever treatTamirTooFar decided. The one-second
	 * polling therefore continues until onDestroy removes it.
	 */
	private class TooFarRefresher implements Runnable	{
		public void run()	{
			treatTamirTooFar();
			startTooFarRefresher(); }
	}

	/**
	 * Rejects null, blank, and any code that contains another character, for example "AB-12" or
	 * "AB12 " with a trailing space.
	 */
	private boolean isValidBarcode(String barcode)	{
		if (barcode == null || barcode.trim().length() == 0)
			return false;

		if (containsInvalidChar(barcode)) return false;
		return true;
	}

	// Only ASCII letters and digits are allowed in a barcode
	private boolean containsInvalidChar(String barcode) {
		char[] charArray = barcode.toCharArray();
		for (char ch : charArray)	{
			boolean isBadChar = (ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z');
			if (isBadChar) return true;
		}

		return false;
	}

	/**
	 * Serializable so a pending after-finish record survives in the instance state. It holds the
	 * same fields MainDb.addTamirMessage takes.
	 */
	public static class TamirPic implements Serializable {
		String recordType;
		String externalId;
		String barcode;
		byte[] picture;
		String volume;
		String lat;
		String lng;
		String recycleType;
		int pointId;
		String isBlocked;

		public TamirPic(String recordType, String externalId, String barcode, byte[] picture, String volume, String lat, String lng, String recycleType, int pointId, String isBlocked) {
			this.recordType = recordType;
			this.externalId = externalId;
			this.barcode = barcode;
			this.picture = picture;
			this.volume = volume;
			this.lat = lat;
			this.lng = lng;
			this.recycleType = recycleType;
			this.pointId = pointId;
			this.isBlocked = isBlocked;
		}
	}

	/**
	 * isBlocked is decided from the remark selected at send time and is "TRUE" only for kod 21.
	 * Clearing tamirPic after writing keeps a second call, such as undo then submit, from writing
	 * it twice.
	 */
	public void sendTamirPic() {
		if(this.tamirPic != null && this.tamirPic.picture != null) {
			int siteRemark = Utils.getPossibleFieldRemarks(this)[((Spinner) findViewById(R.id.exitSite_remark)).getSelectedItemPosition()].kod;
			String isBlocked = siteRemark == REMARK_KOD_BLOCKED_SITE ? "TRUE" : "FALSE";

			MainDb.addTamirMessage(
					this,
					this.tamirPic.recordType,
					this.tamirPic.externalId,
					this.tamirPic.barcode,

					this.tamirPic.picture,
					this.tamirPic.volume,
					this.tamirPic.lat,
					this.tamirPic.lng,
					this.tamirPic.recycleType,
					this.tamirPic.pointId,
					isBlocked
			);
			this.tamirPic = null;
			long startedMillis = System.currentTimeMillis();
			Utils.executeAsyncTask(new OfflineTamirPusher(this));
			AL.logInfo("prepare-tamir millis=" + String.valueOf(System.currentTimeMillis() - startedMillis));}


	}
	/**
	 * The default branch covers both scan codes and checkbox updates. scanDone becomes true when
	 * either box is checked or the scan text is not empty.
	 */
	private class SuccessRecorder implements Runnable	{
		private final int type;
		public SuccessRecorder(int type)	{ this.type = type; }
		public void run()	{
			final String debugHeader = "ExitSiteActivity.successRecorder";
			try	{
				switch (type)	{
					case TYPE_SIGN:
						curSite.signDone = true;
						break;

					case TYPE_PICTURE:
						curSite.pictureDone = true;
						break;

					case TYPE_PICTURE_BEFORE_START:
						curSite.pictureBeforeStartDone = true;
						break;

					default:
						CheckBox chkGetBarcode = ((CheckBox)findViewById(R.id.exitSite_chkBarcode));
						CheckBox chkCantGetBarcode = ((CheckBox)findViewById(R.id.exitSite_chkCantScanBarcode));
						TextView scanResultText = findViewById(R.id.exitSite_scan_result);
						curSite.scanDone = chkGetBarcode.isChecked() || chkCantGetBarcode.isChecked() || (scanResultText.getText().toString().length() > 0);
						curSite.noBarcode = chkGetBarcode.isChecked();
						curSite.cantScanBarcode = chkCantGetBarcode.isChecked();
						break ; }
				Utils.setCurSiteInfo(ExitSiteActivity.this, curSite);
				showNeedAll();
			}
			catch (Throwable err)	{
				AL.logError(debugHeader + " type=" + String.valueOf(type), err); } }
	}

	private class ResultCreator	implements Runnable	{
		boolean succeeded;
		String errorMessage;

		public ResultCreator(boolean succeeded, String errorMessage)	{
			this.succeeded = succeeded;
			this.errorMessage = errorMessage; }

		public void run()	{
			if (succeeded)	{
				setStateNotInPoint();
				finish(); }
			else
				AL.showWarning(errorMessage, ExitSiteActivity.this, true); }
	}

	private class Toaster implements Runnable	{
		String message;
		public Toaster(String message)	{
			this.message = message; }
		public void run()	{
			Toast.makeText(ExitSiteActivity.this, message, Toast.LENGTH_SHORT).show(); }
	}

	/**
	 * Images fetched once are cached in curSite.lastImages; otherwise they are requested with
	 * SendGetPointPicturesToWS.
	 */
	public void pictures(View view) {
		if(curSite.lastImages == null)
			Utils.executeAsyncTask(new SendGetPointPicturesToWS(curSite.id, this));
		else
			showPicture(curSite.lastImages);
	}

	/**
	 * Only a non-empty list is cached and shown, so an empty reply leads to a new request next
	 * time.
	 */
	public void showPicture(ArrayList<byte[]>  picture) {
		if (picture.size() > 0) {
			curSite.lastImages = picture;

			ImageSliderDialog dlg = new ImageSliderDialog(this, picture);
			dlg.show();
		} else {
			Toast.makeText(this, getString(R.string.no_photo), Toast.LENGTH_LONG).show();
		}
	}

}
