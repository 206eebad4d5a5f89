/*
 * Shows the stored route state and starts each route step, mostly by handing work to async
 * web-service senders that report back through public callbacks such as refreshParams,
 * treatPreUnload and enterPointSucceeded, which hop to the UI thread. Point choices return through
 * onActivityResult with request codes 201 to 203, and scans with REQUEST_SCAN. Either one leads to
 * entering, skipping or reclamating a point. Entering a point other than the planned next one goes
 * through a change-reason dialog, with the chosen point held in pendingPoint until
 * dialogComboSelected sends it. The static curInstance lets background code reach the live screen
 * and is null when no screen exists.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.lang.AL_Activity;
import il.co.evvelia.aipmlib.lang.AL_DialogBoolean;
import il.co.evvelia.aipmlib.lang.AL_DialogCombo;

import java.text.MessageFormat;

/**
 * Launcher screen: shows the stored route state and starts every action of the route. Other
 * screens and the senders reach it through curInstance while it exists.
 */
public class MainActivity extends AL_Activity<MainActivity> implements AL_DialogBoolean.AL_DialogBooleanListener, AL_DialogCombo.AL_DialogComboListener {
	/**
	 * backHints of PointChooserActivity (also its request codes) and the other request codes.
	 */
	public static final int
			TYPE_ENTER_POINT = 201,
			TYPE_SKIP_POINT = 202,
			TYPE_RECLAMATE_POINT = 203,
			TYPE_TOMORROW = 204,
			REQUEST_SCAN = 2,
			REQUEST_SKIP_SITE = 21,
			REQUEST_RECLAMATE = 31;

	/**
	 * Dialog ids; dialogComboSelected and dialogConfirmed switch on them to tell which reply
	 * arrived.
	 */
	public static final int
			DIALOG_CHANGE_REASON = 1,
			DIALOG_UNLOAD_WITH_OPEN_POINTS = 2,
			DIALOG_LANGUAGE = 3;

	/**
	 * Extra key of the result intent that carries the chosen SiteInfo as a serialized string;
	 * onActivityResult turns it back with Utils.deSerializeFromString.
	 */
	public static final String BACKHINT_POINT_INFO = "il.aipm.amnir.amnirDriver.BACKHINT_POINT_INFO";
	/**
	 * Indexed by the language dialog's option ids 0 to 3, so its order pairs by index with
	 * R.array.main_languages; picking option 1 stores "en".
	 */
	public static final String[] LANGUAGES = {"iw", "en", "ar", "ru"};

	/**
	 * Row ids of PointChooserActivity that are not real points.
	 */
	private static final int ALL_REMAINING_POINTS = -1;
	/**
	 * onActivityResult ignores a returned row with this id.
	 */
	private static final int NO_REAL_POINT = -2;

	/**
	 * Set in onCreate and onResume and cleared in onDestroy; static so senders and other screens
	 * can call back without holding a reference.
	 */
	public static MainActivity curInstance = null;

	/**
	 * The point waiting for a change reason, and the barcode that chose it (null when chosen from
	 * the list).
	 */
	private SiteInfo pendingPoint = null;
	private String pendingBarcode = null;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleHelper.loadLocale(this);
		AL.init(this);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Published only after the layout is set, since callbacks through curInstance look up
		// views.
		curInstance = this;

		Spinner spinner = findViewById(R.id.prod_type_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.prod_types_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		int prodType = Utils.getProdType(this);
		// A stored value outside 0..count-1, such as a negative one, leaves the spinner on its
		// default row.
		if (prodType >= 0 && prodType < adapter.getCount())
			spinner.setSelection(prodType);
		((EditText) findViewById(R.id.driver_id_edit)).setText(Utils.getDriverId(this));

		// Fills every text line with no error message.
		showParams(null);
	}

	@Override protected void onResume() {
		super.onResume();
		curInstance = this;
		showParams(null);
		// Each resume retries pushing the data queued while offline.
		Utils.executeAsyncTask(new OfflineDataPusher(this));
		// The sender is re-ensured only when the stored flag says it was turned on.
		if (Utils.getIsLocSenderActive(this))
			LocReportService.ensureLocSenderActiveIfNeeded(this);
		// Reopens the exit screen if the stored status shows the driver is still inside a point.
		launchExitPointIfNeeded();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Cleared only when it still points here, so destroying an older instance does not drop a
		// newer screen's reference.
		if (curInstance == this)
			curInstance = null;
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_all, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.all_action_reset) {
			// The stored status is reset first, so the redraw shows the reset state.
			Utils.resetStatus(this);
			forceResetStatus();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// region >> shown state

	/**
	 * Redraws every shown value from the stored state; msg (null for success) goes to the error
	 * line. Safe from any thread.
	 */
	public void refreshParams(final String msg) {
		// Senders call this from worker threads, so the redraw is posted to the UI thread.
		runOnUiThread(() -> showParams(msg));
	}

	public void statusChanged() {
		runOnUiThread(() -> showText(R.id.main_status, MessageFormat.format(getString(R.string.main_status), Utils.getStatusName(this))));
	}

	public void forceResetStatus() {
		refreshParams(null);
	}

	public void forceRefreshUpgrade() {
		runOnUiThread(() -> showWarnings());
	}

	public void forceRefreshGpsNeeded() {
		runOnUiThread(() -> showWarnings());
	}

	public void showFinMessage(final String finMessage) {
		runOnUiThread(() -> showText(R.id.main_fin_message, finMessage));
	}

	public void sendStartRouteRepliesFailed(String msg) {
		Utils.beep();
		refreshParams(msg);
	}

	private void showParams(String msg) {
		statusChanged();
		int prodType = Utils.getProdType(this);
		String[] prodTypes = getResources().getStringArray(R.array.prod_types_array);
		// An out-of-range product type, e.g. a stored -1, shows the unset text instead of a name.
		showText(R.id.main_prod_type, MessageFormat.format(getString(R.string.main_prod_type),
				(prodType >= 0 && prodType < prodTypes.length) ? Utils.getProdTypeName(this) : getString(R.string.main_prod_type_unset)));
		showText(R.id.main_driver, MessageFormat.format(getString(R.string.main_driver), Utils.getDriverId(this)));
		showText(R.id.main_route, MessageFormat.format(getString(R.string.main_route), Utils.getRouteId(this)));
		// The format's three arguments, in order: daily services target, daily weight target and
		// reported points, each passed as a string.
		showText(R.id.main_targets, MessageFormat.format(getString(R.string.main_targets),
				String.valueOf(Utils.getDailySrvsTarget(this)), String.valueOf(Utils.getDailyWeightTarget(this)), String.valueOf(Utils.getReportedPoints(this))));
		SiteInfo next = Utils.getNextSiteInfo(this);
		showText(R.id.next_point_name, next == null ? "" : Utils.getPointName(next, this));
		// null clears the error line.
		showText(R.id.error_message, msg == null ? "" : msg);
		showText(R.id.main_loc_sender, getString(Utils.getIsLocSenderActive(this) ? R.string.main_loc_sender_on : R.string.main_loc_sender_off));
		showWarnings();
	}

	private void showWarnings() {
		findViewById(R.id.main_upgrade_warning).setVisibility(Utils.getUpgradeNeeded(this) ? View.VISIBLE : View.GONE);
		findViewById(R.id.main_gps_warning).setVisibility(Utils.getGpsNeeded(this) ? View.VISIBLE : View.GONE);
	}

	private void showText(int viewId, String text) {
		TextView tv = findViewById(viewId);
		// A view id absent from the current layout is skipped.
		if (tv != null)
			tv.setText(text);
	}

	/**
	 * For background threads: posts the text to the UI thread; does nothing without a main screen.
	 */
	public static void safeSetText(final int viewId, final String text) {
		// Read once into a local, so a concurrent onDestroy cannot null it between the check and
		// the post.
		final MainActivity main = curInstance;
		if (main != null)
			main.runOnUiThread(() -> main.showText(viewId, text));
	}

	public static void safeToast(final String text) {
		// Falls back to the application context so a toast can still show with no main screen;
		// with neither, the text is only logged.
		final Context ctx = curInstance != null ? curInstance : GlobalApplication.getAppContext();
		if (ctx == null) {
			AL.logWarning(text);
			return;
		}
		// Posted to the main looper because callers may be on worker threads.
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, text, Toast.LENGTH_LONG).show());
	}
	// endregion

	// region >> settings

	public void setDriver(View view) {
		// Trimmed, so a field of only spaces counts as empty and is not stored.
		String driverId = ((EditText) findViewById(R.id.driver_id_edit)).getText().toString().trim();
		if (driverId.isEmpty()) {
			AL.showWarning(getString(R.string.main_driver_missing), this, true);
			return;
		}
		Utils.setDriverId(this, driverId);
		refreshParams(null);
	}

	public void setProdType(View view) {
		// Stores the spinner position as the product type; showParams maps it back to a name.
		Utils.setProdType(this, ((Spinner) findViewById(R.id.prod_type_spinner)).getSelectedItemPosition());
		refreshParams(null);
	}

	/**
	 * No request can be sent before a product type is chosen.
	 */
	private boolean isSetUp() {
		// The check is on the stored web-service address being non-empty.
		if (Utils.getWsAddress(this, "").length() == 0) {
			AL.showWarning(getString(R.string.main_prod_type_missing), this, true);
			return false;
		}
		return true;
	}

	public void changeLanguage(View view) {
		// Option ids 0 to 3 index LANGUAGES in dialogComboSelected.
		AL_DialogCombo.showDialog(DIALOG_LANGUAGE, getString(R.string.main_language), new int[]{0, 1, 2, 3},
				getResources().getStringArray(R.array.main_languages), this, false, true);
	}

	public void startLocSender(View view) {
		LocReportService.startLocSender(this);
		// Updates only this line instead of a full redraw.
		showText(R.id.main_loc_sender, getString(R.string.main_loc_sender_on));
	}

	public void stopLocSender(View view) {
		LocReportService.stopLocSender(this);
		showText(R.id.main_loc_sender, getString(R.string.main_loc_sender_off));
	}
	// endregion

	// region >> route actions

	public void startRoute(View view) {
		if (!isSetUp()) return;
		startShowWaiting(30, getString(R.string.main_waiting_server));
		Utils.executeAsyncTask(new SendStartRouteToWS(this, 20000));
	}

	public void choosePoint(View view) {
		requestPoints(TYPE_ENTER_POINT);
	}

	public void skipPoint(View view) {
		requestPoints(TYPE_SKIP_POINT);
	}

	public void reclamate(View view) {
		// Only drivers allowed to reclamate get the point list.
		if (!Utils.isReclamatePoDriver()) {
			AL.showWarning(getString(R.string.main_not_reclamate_driver), this, true);
			return;
		}
		requestPoints(TYPE_RECLAMATE_POINT);
	}

	private void requestPoints(int backHint) {
		if (!isSetUp()) return;
		startShowWaiting(30, getString(R.string.main_waiting_server));
		Utils.executeAsyncTask(new SendPointsRequestToWS(true, false, false, false, true, backHint, this, false));
	}

	public void tomorrow(View view) {
		if (!isSetUp()) return;
		Utils.executeAsyncTask(new SendTomorrowRequestToWS(TYPE_TOMORROW, this));
	}

	/**
	 * The external scanner's result chooses the point to enter by its barcode.
	 */
	public void scanPoint(View view) {
		if (!isSetUp()) return;
		// Targets the external scanner app's package; its result arrives in onActivityResult under
		// REQUEST_SCAN, with the code in SCAN_RESULT.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");
		try {
			startActivityForResult(intent, REQUEST_SCAN);
		} catch (ActivityNotFoundException anfe) {
			// Without the scanner app installed the start throws, and the driver gets a warning
			// instead.
			AL.showWarning(getString(R.string.ExitSite_no_scanner_warning), this, true);
		}
	}

	public void takeAssistant(View view) {
		treatAssistant(true);
	}

	public void skipAssistant(View view) {
		treatAssistant(false);
	}

	private void treatAssistant(boolean take) {
		if (!isSetUp()) return;
		SiteInfo next = Utils.getNextSiteInfo(this);
		// Only a planned next point flagged as a driver-assistant point can be taken or skipped
		// here.
		if (next == null || !next.isDriverAssistant) {
			AL.showWarning(getString(R.string.main_no_assistant_point), this, true);
			return;
		}
		startShowWaiting(30, getString(R.string.main_waiting_server));
		// The take flag and the next point's id go to the server.
		Utils.executeAsyncTask(new SendTreatAssistantToWS(take, next.id, this));
	}

	public void loading(View view) {
		if (!isSetUp()) return;
		startShowWaiting(30, getString(R.string.main_waiting_server));
		Utils.executeAsyncTask(new SendLoadingContainersRequestToWS(this));
	}

	public void unloading(View view) {
		if (!isSetUp()) return;
		Utils.executeAsyncTask(new SendPreUnloadToWS(this));
	}

	/**
	 * openPoints is the count of points still open; the driver confirms before unloading with
	 * points left.
	 */
	public void treatPreUnload(int openPoints) {
		// E.g. 3 open points shows a confirmation naming 3, and Yes arrives in dialogConfirmed,
		// which then calls launchUnload; 0 unloads at once.
		if (openPoints > 0)
			AL_DialogBoolean.showDialog(DIALOG_UNLOAD_WITH_OPEN_POINTS,
					MessageFormat.format(getString(R.string.main_unload_open_points), String.valueOf(openPoints)), this, true, true);
		else
			launchUnload();
	}

	private void launchUnload() {
		SiteInfo curSite = Utils.getCurSiteInfo(this);
		// Unloading needs a current site with at least one container; otherwise only a toast
		// shows.
		if (curSite == null || curSite.containers == null || curSite.containers.length == 0) {
			safeToast(getString(R.string.no_loading_items));
			return;
		}
		Intent intent = new Intent(this, ContainersUnLoadActivity.class);
		// The containers travel to the unload screen as a serialized string extra.
		intent.putExtra(ContainersUnLoadActivity.EXTRA_CONTAINERS, Utils.serializeToString(curSite.containers));
		startActivity(intent);
	}

	public void contEmployees(View view) {
		KodAndText[] conts = Utils.getContEmployees(this);
		boolean started = false;
		if (conts != null)
			for (KodAndText cont : conts)
				if (cont.kod != 0) {
					Intent intent = new Intent(this, ContEmployeesRepActivity.class);
					intent.putExtra(ContEmployeesRepActivity.CONT_ID, cont.kod);
					intent.putExtra(ContEmployeesRepActivity.CONT_NAME, cont.text);
					startActivity(intent);
					started = true;
				}
		// The toast shows only when no screen was started, including when the list is null.
		if (!started)
			safeToast(getString(R.string.main_no_cont_employees));
	}

	public void rule168(View view) {
		if (!isSetUp()) return;
		Utils.executeAsyncTask(new SendRule168ToWS(this));
		// The screen opens when the stored rule-168 flag is set; otherwise a toast says there is
		// none.
		if (Utils.getIsRule168(this))
			startActivity(new Intent(this, Rule168Activity.class));
		else
			safeToast(getString(R.string.main_no_rule168));
	}

	public void finishRoute(View view) {
		if (!isSetUp()) return;
		startActivity(new Intent(this, FinishRouteActivity.class));
	}
	// endregion

	// region >> entering a point

	/**
	 * A point other than the planned next one needs a change reason from the driver.
	 */
	private void enterPoint(SiteInfo point, String barcode) {
		// The planned next point decides which change reason goes with the entry.
		SiteInfo next = Utils.getNextSiteInfo(this);
		// With no planned next point, the entry is sent with the no-plan reason.
		if (next == null)
			sendEnterPoint(point, barcode, Utils.CHANGE_POINR_REASON_NO_PLAN);
		else if (next.id == point.id)
			sendEnterPoint(point, barcode, Utils.CHANGE_POINR_REASON_NO_CHANGE);
		else {
			KodAndText[] reasons = Utils.getPossibleOperationSkipReasons(this);
			// Fewer than two entries means only the placeholder exists, so there is nothing to
			// choose and the unknown reason is sent.
			if (reasons == null || reasons.length < 2) {
				sendEnterPoint(point, barcode, Utils.CHANGE_POINR_REASON_UNKNOWN);
				return;
			}
			// entry 0 is the "---" placeholder
			int[] ids = new int[reasons.length - 1];
			// ids[k] and texts[k] come from reasons[k+1]; e.g. 4 reasons give 3 dialog options.
			String[] texts = new String[reasons.length - 1];
			for (int ii = 1; ii < reasons.length; ii++) {
				ids[ii - 1] = reasons[ii].kod;
				texts[ii - 1] = reasons[ii].text;
			}
			// Held until dialogComboSelected; a new choice overwrites any earlier pending point.
			pendingPoint = point;
			pendingBarcode = barcode;
			AL_DialogCombo.showDialog(DIALOG_CHANGE_REASON, getString(R.string.main_change_reason), ids, texts, this, true, true);
		}
	}

	private void sendEnterPoint(SiteInfo point, String barcode, int changePointReason) {
		Utils.executeAsyncTask(new SendEnterPointToWS(point.id, point.sourceAndPoint, changePointReason, this, barcode));
	}

	public void enterPointSucceeded(int pointId, final String barcode) {
		// Opens the exit screen on the UI thread, passing the barcode when the entry was by scan.
		runOnUiThread(() -> launchExitPoint(barcode));
	}

	public void enterPointFailed(int pointId, String barcode, String errorMessage) {
		refreshParams(errorMessage);
	}

	/**
	 * Opens the exit screen when the driver is in a point and it is not open already.
	 */
	public void launchExitPointIfNeeded() {
		int status = Utils.getStatus(this);
		// Both the online and the offline in-point status count, and the exit screen is not opened
		// again while it is active.
		if ((status == Utils.STATUS_IN_POINT || status == Utils.STATUS_IN_POINT_OFFLINE) && !ExitSiteActivity.isActive())
			launchExitPoint(null);
	}

	private void launchExitPoint(String barcode) {
		// Nothing opens without a stored current site.
		if (Utils.getCurSiteInfo(this) == null)
			return;
		Intent intent = new Intent(this, ExitSiteActivity.class);
		if (barcode != null)
			intent.putExtra(ExitSiteActivity.EXTRA_BY_BARCODE, barcode);
		startActivity(intent);
	}

	/**
	 * The open point whose barcode is the scanned one, from today's offline copy.
	 */
	private SiteInfo findPointByBarcode(String barcode) {
		DataForOffline dfo = Utils.getDataForOffline(this);
		// Without an offline copy, no barcode can be matched.
		if (dfo == null || dfo.openSites == null)
			return null;
		VisitedAndSkipped vas = Utils.getVisitedAndSkipped(this);
		// The first open site with the same barcode that is not already visited or skipped wins.
		for (SiteInfo site : dfo.openSites)
			if (barcode.equals(site.barcode) && !vas.contains(site.id))
				return site;
		return null;
	}
	// endregion

	// region >> dialogs and results

	@Override
	public void dialogComboSelected(int dialogId, int selectedOptionId) {
		switch (dialogId) {
			case DIALOG_CHANGE_REASON:
				// selectedOptionId is the reason's kod, taken from the ids array built in
				// enterPoint.
				if (pendingPoint != null)
					sendEnterPoint(pendingPoint, pendingBarcode, selectedOptionId);
				// Cleared even when nothing was pending, so a later selection cannot reuse an old
				// point.
				pendingPoint = null;
				pendingBarcode = null;
				break;
			case DIALOG_LANGUAGE:
				// Stores the locale and recreates the screen; the new onCreate then loads it.
				LocaleHelper.setLocale(this, LANGUAGES[selectedOptionId]);
				recreate();
				break;
		}
	}

	@Override
	public void dialogConfirmed(int dialogId, AL_DialogBoolean.Reply reply) {
		if (dialogId == DIALOG_UNLOAD_WITH_OPEN_POINTS && reply == AL_DialogBoolean.Reply.Yes)
			launchUnload();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data are ignored, scans included.
		if (resultCode != RESULT_OK || data == null)
			return;
		try {
			switch (requestCode) {
				case TYPE_ENTER_POINT:
				case TYPE_SKIP_POINT:
				case TYPE_RECLAMATE_POINT: {
					SiteInfo si = (SiteInfo) Utils.deSerializeFromString(data.getStringExtra(BACKHINT_POINT_INFO));
					// A missing point or the NO_REAL_POINT row does nothing.
					if (si == null || si.id == NO_REAL_POINT)
						return;
					if (requestCode == TYPE_ENTER_POINT)
						enterPoint(si, null);
					else if (requestCode == TYPE_SKIP_POINT)
						launchSkip(si);
					else {
						Intent intent = new Intent(this, ReclamatePointActivity.class);
						intent.putExtra(ReclamatePointActivity.EXTRA_POINT_ID, si.id);
						intent.putExtra(ReclamatePointActivity.EXTRA_POINT_NAME, Utils.getPointName(si, this));
						intent.putExtra(ReclamatePointActivity.EXTRA_SOURCE_AND_POINT, si.sourceAndPoint);
						startActivityForResult(intent, REQUEST_RECLAMATE);
					}
					break;
				}
				case REQUEST_SCAN: {
					String barcode = data.getStringExtra("SCAN_RESULT");
					// The barcode is trimmed both for matching and for the entry that is sent.
					SiteInfo si = barcode == null ? null : findPointByBarcode(barcode.trim());
					if (si == null) {
						Utils.beep();
						// The warning shows the barcode as scanned, or null when the result had
						// none.
						AL.showWarning(MessageFormat.format(getString(R.string.main_barcode_not_found), barcode), this, true);
					} else
						enterPoint(si, barcode.trim());
					break;
				}
				case REQUEST_SKIP_SITE:
					// Success clears the error line; failure shows the skip screen's message.
					refreshParams(data.getBooleanExtra(SkipPointActivity.EXTRA_SUCCEEDED, false) ? null : data.getStringExtra(SkipPointActivity.EXTRA_ERROR_MESSAGE));
					break;
				case REQUEST_RECLAMATE:
					refreshParams(data.getBooleanExtra(ReclamatePointActivity.EXTRA_SUCCEEDED, false) ? null : data.getStringExtra(ReclamatePointActivity.EXTRA_ERROR_MESSAGE));
					break;
			}
		} catch (Throwable err) {
			// Any error while handling a result is logged rather than thrown.
			AL.logError("MainActivity onActivityResult requestCode=" + requestCode, err);
		}
	}

	/**
	 * Row id -1 of the 202 list stands for all remaining points.
	 */
	private void launchSkip(SiteInfo si) {
		boolean all = si.id == ALL_REMAINING_POINTS;
		Intent intent = new Intent(this, SkipPointActivity.class);
		intent.putExtra(SkipPointActivity.EXTRA_ALL_POINTS, all);
		intent.putExtra(SkipPointActivity.EXTRA_POINT_ID, si.id);
		// For all points the row's own name is shown; otherwise the formatted point name.
		intent.putExtra(SkipPointActivity.EXTRA_POINT_NAME, all ? si.name : Utils.getPointName(si, this));
		intent.putExtra(SkipPointActivity.EXTRA_SOURCE_AND_POINT, si.sourceAndPoint);
		// Chosen from the list, so the skip screen loads the plain skip reasons, not the in-point
		// ones.
		intent.putExtra(SkipPointActivity.EXTRA_CUR_SITE, false);
		startActivityForResult(intent, REQUEST_SKIP_SITE);
	}
	// endregion
}
