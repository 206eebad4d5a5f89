/*
 * Shows the full details of one delivery point, given as a serialized SiteInfo in EXTRA_POINT, and
 * offers to dial its contact or open its location on a map.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import il.co.evvelia.aipmlib.lang.AL_Activity;

public class PointInfoActivity extends AL_Activity<PointInfoActivity> {

	public static final String EXTRA_POINT = "ExtraPoint";
	SiteInfo point = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocaleHelper.loadLocale(this); //resets the language to whatever set within AMNiR app

		setContentView(R.layout.activity_point_info);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		String siteInfoSerialized = getIntent().getStringExtra(EXTRA_POINT);
		point = (SiteInfo) Utils.deSerializeFromString(siteInfoSerialized);

		((TextView)this.findViewById(R.id.PointInfo_name)).setText(Utils.getPointName(point, this));
		((TextView)this.findViewById(R.id.PointInfo_address)).setText(point.address);
		((TextView)this.findViewById(R.id.PointInfo_remark)).setText(point.driverRemark);
		((TextView)this.findViewById(R.id.PointInfo_contact)).setText(point.contactName);
		((TextView)this.findViewById(R.id.PointInfo_phone)).setText(point.contactPhone);

		// The dial control is enabled only when the phone, once trimmed, is not empty; the code
		// expects contactPhone to be non-null here.
		findViewById(R.id.PointInfo_dial).setEnabled(point.contactPhone.trim().length() > 0);
	}

	public void dial(View view)
	{
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		Uri number = Uri.parse("tel:" + point.contactPhone);
		Intent dial = new Intent(Intent.ACTION_DIAL, number);
		startActivity(dial);
	}

    public void mapByLatLng(View v)
    {
        // The geo URI searches for the point's coordinates with label "A" at zoom 14, for example
        // "geo:0,0?q=32.1,34.8(A)&z=14"; setPackage limits the intent to the Google Maps app.
        Uri uri = Uri.parse("geo:0,0?q=" + point.lat +
        					"," + point.lng + "(A)&z=14");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }
}
