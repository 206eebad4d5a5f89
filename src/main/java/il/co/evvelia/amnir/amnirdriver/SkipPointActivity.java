/*
 * Lets the driver pick a skip reason, refuses a reason whose required picture or signature is not
 * yet uploaded, marks the skip locally and sends it. The picture and signature are captured in
 * other activities, return through onActivityResult and are uploaded with SendPreExitToWS, whose
 * sendSucceeded callback sets the done flags that submit checks. The outcome goes back to the
 * caller as RESULT_OK with a success flag and an error message.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Images;
import il.co.evvelia.aipmlib.AL_Info;
import il.co.evvelia.aipmlib.lang.AL_Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Skips one point, or all remaining points, with a reason. Some reasons need a picture or the
 * site's signature first; both are sent as exit steps through SendPreExitToWS.
 */
public class SkipPointActivity extends AL_Activity<SkipPointActivity> {
	public static final String EXTRA_ALL_POINTS = "il.co.evvelia.amnir.amnirdriver.SkipPointActivity.EXTRA_ALL_POINTS";
	public static final String EXTRA_POINT_ID = "il.co.evvelia.amnir.amnirdriver.SkipPointActivity.EXTRA_POINT_ID";
	public static final String EXTRA_POINT_NAME = "il.co.evvelia.amnir.amnirdriver.SkipPointActivity.EXTRA_POINT_NAME";
	public static final String EXTRA_SOURCE_AND_POINT = "il.co.evvelia.amnir.amnirdriver.SkipPointActivity.EXTRA_SOURCE_AND_POINT";
	public static final String EXTRA_CUR_SITE = "il.co.evvelia.amnir.amnirdriver.SkipPointActivity.EXTRA_CUR_SITE";
	public static final String EXTRA_SUCCEEDED = "il.co.evvelia.amnir.amnirdriver.SkipPointActivity.Succeeded";
	/**
	 * Result extras; the result code is always RESULT_OK, since MainActivity ignores any other
	 * code, and EXTRA_SUCCEEDED carries the outcome.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "il.co.evvelia.amnir.amnirdriver.SkipPointActivity.ErrorMessage";

	/**
	 * Request codes, also the SendPreExitToWS types (1 signature, 3 picture).
	 */
	public static final int TYPE_SIGN = 1, TYPE_PICTURE = 3;

	/**
	 * Saved-state keys, so the pending picture path and both done flags survive a recreation while
	 * the camera or signature screen is open.
	 */
	private static final String BUNDLE_PIC_ABS_PATH = "picAbsPath";
	private static final String BUNDLE_PICTURE_DONE = "pictureDone";
	private static final String BUNDLE_SIGN_DONE = "signDone";

	private boolean allPoints;
	private int pointId;
	private String pointName;
	private String sourceAndPoint;
	/**
	 * The skipped site when it is known here (the current site, or one of today's offline copy);
	 * its skipReasonsRequiringSignature decide when a signature is needed.
	 */
	private SiteInfo site = null;
	/**
	 * Spinner rows in order; row 0 is the placeholder that submit rejects.
	 */
	private KodAndText[] reasons;
	private boolean pictureDone = false;
	private boolean signDone = false;
	/**
	 * The file the camera writes into; it is read back and deleted in onActivityResult.
	 */
	private String takenPictureAbsolutePath = null;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleHelper.loadLocale(this);
		setContentView(R.layout.activity_skip_point);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final Intent intent = getIntent();
		allPoints = intent.getBooleanExtra(EXTRA_ALL_POINTS, false);
		// -1 when the extra is missing.
		pointId = intent.getIntExtra(EXTRA_POINT_ID, -1);
		pointName = intent.getStringExtra(EXTRA_POINT_NAME);
		sourceAndPoint = intent.getStringExtra(EXTRA_SOURCE_AND_POINT);
		final boolean isCurSite = intent.getBooleanExtra(EXTRA_CUR_SITE, false);

		// Skipping the current site uses the in-point reasons and takes over that site's picture
		// and signature flags.
		if (isCurSite) {
			site = Utils.getCurSiteInfo(this);
			reasons = Utils.getPossibleSkipReasonsInsidePoint(this);
			if (site != null) {
				pictureDone = site.pictureDone;
				signDone = site.signDone;
			}
		} else {
			reasons = Utils.getPossibleSkipReasons(this);
			DataForOffline dfo = Utils.getDataForOffline(this);
			// For all points no single site is looked up; the loop keeps the last match for
			// pointId.
			if (!allPoints && dfo != null && dfo.openSites != null)
				for (SiteInfo openSite : dfo.openSites)
					if (openSite.id == pointId)
						site = openSite;
		}
		// Without reasons only the placeholder is shown, so submit always stops at the
		// missing-reason warning.
		if (reasons == null)
			reasons = new KodAndText[]{new KodAndText(0, Utils.NOT_SELECTED_YET)};

		((TextView) findViewById(R.id.skipPoint_point_name)).setText(pointName);
		final String[] texts = new String[reasons.length];
		for (int ii = 0; ii < texts.length; ++ii)
			texts[ii] = reasons[ii].text;
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, texts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) findViewById(R.id.skipPoint_reason)).setAdapter(adapter);

		if (savedInstanceState != null) {
			takenPictureAbsolutePath = savedInstanceState.getString(BUNDLE_PIC_ABS_PATH);
			// Saved values win; the defaults are the ones just taken from the site.
			pictureDone = savedInstanceState.getBoolean(BUNDLE_PICTURE_DONE, pictureDone);
			signDone = savedInstanceState.getBoolean(BUNDLE_SIGN_DONE, signDone);
		}
		showDone();
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString(BUNDLE_PIC_ABS_PATH, takenPictureAbsolutePath);
		state.putBoolean(BUNDLE_PICTURE_DONE, pictureDone);
		state.putBoolean(BUNDLE_SIGN_DONE, signDone);
	}

	private void showDone() {
		((TextView) findViewById(R.id.skipPoint_picture_done)).setText(getString(pictureDone ? R.string.ExitSite_needed_done : R.string.ExitSite_needed_possible));
		((TextView) findViewById(R.id.skipPoint_sign_done)).setText(getString(signDone ? R.string.ExitSite_needed_done : R.string.ExitSite_needed_possible));
	}

	/**
	 * A null or empty list contains nothing.
	 */
	private static boolean contains(int[] kods, int kod) {
		if (kods != null)
			for (int k : kods)
				if (k == kod)
					return true;
		return false;
	}

	public void submit(View view) {
		final int iReason = ((Spinner) findViewById(R.id.skipPoint_reason)).getSelectedItemPosition();
		// Position 0 is the placeholder and -1 means no row, so both are rejected.
		if (iReason <= 0) {
			AL.showWarning(getString(R.string.skipPoint_reason_missing), this, true);
			return;
		}
		final KodAndText reason = reasons[iReason];
		// The picture rule comes from the global list, while the signature rule applies only when
		// the site is known.
		if (!pictureDone && contains(Utils.getSkipReasonsRequiringPicture(this), reason.kod)) {
			AL.showWarning(getString(R.string.skipPoint_picture_needed), this, true);
			return;
		}
		if (!signDone && site != null && contains(site.skipReasonsRequiringSignature, reason.kod)) {
			AL.showWarning(getString(R.string.skipPoint_sign_needed), this, true);
			return;
		}

		// The skip is recorded locally before the request is sent; for all points, every remaining
		// point is marked at once.
		if (allPoints) {
			VisitedAndSkipped vas = Utils.getVisitedAndSkipped(this);
			vas.setSkippedRemaining();
			Utils.setVisitedAndSkipped(this, vas);
		} else
			Utils.treatSiteVisitedOrSkipped(pointId, false, this);

		startShowWaiting(15, getString(R.string.skipPoint_waiting));
		// The sender reports to the main screen only; this screen returns its outcome.
		Utils.executeAsyncTask(new SendSkipRequestToWS(pointId, sourceAndPoint, pointName, allPoints, reason.kod, reason.text, this) {
			@Override
			protected void treatJSONReply(JSONObject reply, boolean ok, String msg) throws JSONException {
				super.treatJSONReply(reply, ok, msg);
				// Success returns an empty message; a refusal returns the server's.
				getCurrent().returnResult(ok, ok ? "" : msg);
			}

			@Override
			protected void treatOfflineState() {
				super.treatOfflineState();
				// Offline counts as success for the caller.
				getCurrent().returnResult(true, "");
			}

			@Override
			protected void treatError(Throwable ex) {
				super.treatError(ex);
				getCurrent().returnResult(false, "Send Skip-point failed");
			}
		});
	}

	private void returnResult(boolean succeeded, String errorMessage) {
		stopShowWaiting();
		Intent backHint = new Intent();
		backHint.putExtra(EXTRA_SUCCEEDED, succeeded);
		backHint.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		setResult(RESULT_OK, backHint);
		finish();
	}

	public void picture(View view) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri tmpUri;
		try {
			File file = Utils.getOutputMediaFile(Utils.MEDIA_TYPE_IMAGE);
			// Kept in a field because the picture branch of onActivityResult reads the file itself
			// and does not need the result intent.
			takenPictureAbsolutePath = file.getAbsolutePath();
			// From API 23 a FileProvider content URI is handed to the camera; older versions get a
			// plain file URI.
			if (AL_Info.getAndroidLevel() >= 23)
				tmpUri = FileProvider.getUriForFile(this, "il.co.evvelia.amnir.amnirdriver", file);
			else
				tmpUri = Uri.fromFile(file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
			startActivityForResult(intent, TYPE_PICTURE);
		} catch (Throwable err) {
			// A file or URI failure shows an error instead of starting the camera.
			AL.showError(err, "Cannot take picture", this);
		}
	}

	public void sign(View view) {
		Intent intent = new Intent(this, SignatureActivity.class);
		// The signature screen shows the point name.
		intent.putExtra(SignatureActivity.EXTRA_SHOW_TEXT, pointName);
		startActivityForResult(intent, TYPE_SIGN);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Passed to embedGeoInJpeg for both uploads.
			final boolean noLocationRep = site != null && site.noLocationRep;
			if (requestCode == TYPE_SIGN && resultCode == RESULT_OK && data != null) {
				final byte[] signature = data.getByteArrayExtra(SignatureActivity.EXTRA_RESULT);
				// A missing or empty signature counts as aborted.
				if (signature == null || signature.length == 0) {
					Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
					return;
				}
				byte[] picToSend = Utils.compressJPEG(signature, 10000);
				byte[] stamped = Utils.embedGeoInJpeg(picToSend, Utils.knownLocation, noLocationRep);
				// The file name tells whether geo stamping worked: signature.jpg when stamped,
				// sig_unstamped.jpg when embedGeoInJpeg returned null.
				String fileName = "sig_unstamped.jpg";
				if (stamped != null) {
					picToSend = stamped;
					fileName = "signature.jpg";
				}
				Utils.executeAsyncTask(new SendPreExitToWS(pointId, sourceAndPoint, TYPE_SIGN, 0d, 0d, fileName, null, false, false,
						data.getStringExtra(SignatureActivity.EXTRA_SIGNER_NUMBER), data.getStringExtra(SignatureActivity.EXTRA_SIGNER_NAME),
						false, picToSend, this));
			} else if (requestCode == TYPE_PICTURE && resultCode == RESULT_OK) {
				File file = new File(takenPictureAbsolutePath);
				// Sized from the file length; the loop reads until the array is full or the stream
				// ends early.
				byte[] bytes = new byte[(int) file.length()];
				try (InputStream in = new FileInputStream(file)) {
					int total = 0, read;
					while (total < bytes.length && (read = in.read(bytes, total, bytes.length - total)) > 0)
						total += read;
				}
				// The temporary file is removed once its bytes are in memory.
				file.delete();
				final byte[] picToSend = AL_Images.compressJpegToSize(bytes, 1500, 150000);
				byte[] stamped = Utils.embedGeoInJpeg(picToSend, Utils.knownLocation, noLocationRep);
				// Falls back to the unstamped picture when stamping returns null.
				Utils.executeAsyncTask(new SendPreExitToWS(pointId, sourceAndPoint, TYPE_PICTURE, 0d, 0d, "picture.jpg", null, false, false,
						null, null, false, stamped != null ? stamped : picToSend, this));
			} else
				Toast.makeText(this, getString(R.string.ExitSite_operation_aborted), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			// A failure to read the camera file is shown to the driver; other errors are only
			// logged.
			AL.showError(e, "Cannot read picture result", this);
		} catch (Throwable err) {
			AL.logError("SkipPoint error - OnActivityResult requestCode=" + requestCode, err);
		}
	}

	/**
	 * Called by SendPreExitToWS, possibly off the UI thread.
	 */
	public void sendSucceeded(final int type) {
		// The flags change on the UI thread, where submit reads them, and then the done lines are
		// redrawn.
		runOnUiThread(() -> {
			if (type == TYPE_SIGN)
				signDone = true;
			else if (type == TYPE_PICTURE)
				pictureDone = true;
			showDone();
		});
	}

	public void sendFailed(int type, final String errorMessage) {
		// A failure only shows a toast; the done flag stays false, so submit keeps asking for the
		// item.
		runOnUiThread(() -> Toast.makeText(SkipPointActivity.this, errorMessage, Toast.LENGTH_SHORT).show());
	}
}
