/*
 * Lets the driver pick one delivery point from a list handed over in the launching intent, or only
 * browse that list. The points arrive serialized in EXTRA_POINTS and are deserialized once in
 * onCreate into the points array. LocalAdapter keeps a second, filtered array built from points,
 * the space-separated words typed in the filter box and the urgent checkbox. Typing or toggling
 * the checkbox calls notifyDataSetChanged, which rebuilds that filtered array before redrawing. A
 * tap returns the chosen point to the caller as a serialized extra. A long press opens
 * PointInfoActivity for real points.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.lang.AL_Activity;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Vector;

public class PointChooserActivity extends AL_Activity<PointChooserActivity> implements TextWatcher, CompoundButton.OnCheckedChangeListener
{
	public static final String EXTRA_POINTS = "extra_points";
	public static final String EXTRA_TYPE = "extra_type";
	/**
	 * Full list after onCreate, possibly with one synthetic entry at index 0; the adapter's data
	 * array holds only the filtered subset.
	 */
	private SiteInfo[] points;
	private int type;
	private ListView linesView = null;
	/**
	 * True only between onResume and onPause, so the list scrolls back to the top only while the
	 * screen is in the foreground.
	 */
	private boolean isInteractive = false;
	/**
	 * Ids for synthetic rows, chosen negative so they cannot be mistaken for real point ids by the
	 * checks in the click handlers.
	 */
	private static final int ALL_REMAINING_POINTS = -1;
	private static final int NO_REAL_POINT = -2;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LocaleHelper.loadLocale(this); //resets the language to whatever set within AMNiR app

		setContentView(R.layout.activity_point_chooser);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		linesView = findViewById(R.id.pointChooser_lines);
		TextView tvClearFilter = findViewById(R.id.clearFilter);
		tvClearFilter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// delete all text
				((TextView)findViewById(R.id.filter)).setText("");

				// show the keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(PointChooserActivity.this.findViewById(R.id.filter), InputMethodManager.SHOW_IMPLICIT);
			}
		});
		EditText et=findViewById(R.id.filter);
		et.addTextChangedListener(this);
		final CheckBox cb=findViewById(R.id.urgent);
		cb.setOnCheckedChangeListener(this);
		// The string must be a serialized SiteInfo array; the cast fails on anything else, and an
		// array with no elements gets a placeholder row below.
		points = (SiteInfo[]) Utils.deSerializeFromString(getIntent().getStringExtra(EXTRA_POINTS));
		type = getIntent().getIntExtra(EXTRA_TYPE, 0);
		// With no points, a single placeholder row explains that there is nothing to choose; its
		// status of -1 gives it the "other" name colour.
		if(points.length == 0)
		{
			points = new SiteInfo[1];
			points[0] = new SiteInfo();
			points[0].id = NO_REAL_POINT;
			points[0].name = getString(R.string.no_points_to_choose_from);
			points[0].status = -1;
		}

		else if(type == MainActivity.TYPE_SKIP_POINT)
		{
			SiteInfo[] realPoints = points;
			points = new SiteInfo[realPoints.length + 1];
			System.arraycopy(realPoints, 0, points, 1, realPoints.length);
			points[0] = new SiteInfo();
			points[0].id = ALL_REMAINING_POINTS;
			points[0].name = getString(R.string.all_remaining_points);
			points[0].status = -1;
		}

		// The layout must already be set before this adapter is built, because its constructor
		// calls rebuild, which reads the urgent checkbox and writes the counter text through
		// findViewById.
		final ListView lv = findViewById(R.id.pointChooser_lines);
		lv.setAdapter(new LocalAdapter(this,R.layout.point_chooser_row,points));

		// Tomorrow mode registers no tap listener, so rows are view-only, but the long-press
		// details view below still works.
		if(type == MainActivity.TYPE_TOMORROW)
		{
			TextView tv = this.findViewById(R.id.chooser_guide);
			tv.setText(getString(R.string.point_chooser_guide_short));
			setTitle(getString(R.string.point_chooser_tomorrow_title));
		}
		else
		{
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int realPos, long arg3) {
					// the position refers to the filtered list shown by the adapter
					SiteInfo si = getAdapter().data[realPos];
					// The placeholder closes the screen without a result.
					if(si.id == NO_REAL_POINT) {
						finish();
						return;
					}
					Intent backHint = new Intent();
					// The caller reads the chosen point back from this extra key as a serialized
					// SiteInfo.
					backHint.putExtra("il.aipm.amnir.amnirDriver.BACKHINT_POINT_INFO", Utils.serializeToString(si));
					PointChooserActivity.this.setResult(Activity.RESULT_OK, backHint);
					PointChooserActivity.this.finish();
				}
			});
		}

		// Returning true consumes the long press, so no tap event follows it; synthetic rows
		// ignore the long press but still consume it.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v,
					int pos, long arg3) {
				SiteInfo si = getAdapter().data[pos];
				String siteInfoSerialized = Utils.serializeToString(si);
				if (si.id != NO_REAL_POINT && si.id != ALL_REMAINING_POINTS) {
					Intent intent = new Intent(PointChooserActivity.this, PointInfoActivity.class);
					intent.putExtra(PointInfoActivity.EXTRA_POINT, siteInfoSerialized);
					PointChooserActivity.this.startActivity(intent);
				}

				return true;
			}});

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isInteractive = true;
	}

	@Override
	protected void onPause()
	{
		isInteractive = false;
		super.onPause();
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// notifyDataSetChanged already rebuilds the filter from the current text and scrolls to
		// the top when interactive, so this handler only triggers that refresh.
		try
		{
			LocalAdapter adapter = getAdapter();
			adapter.notifyDataSetChanged();
			if (adapter.getCount() > 0 && isInteractive)
				linesView.smoothScrollToPositionFromTop(0, 0);
		}
		catch (Throwable tr)
		{
			AL.logError("aft-txt-ch", tr);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}


	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
	{
		int resId = arg0.getId();
		// Only the urgent checkbox is handled; other buttons with this listener are ignored.
		if (resId == R.id.urgent)
		{
			LocalAdapter adapter = getAdapter();
			adapter.notifyDataSetChanged();

			if (adapter.getCount()> 0 && isInteractive)
			{
				linesView.smoothScrollToPositionFromTop(0, 0);
			}
		}
	}

	private LocalAdapter getAdapter() {
		return (LocalAdapter) (linesView.getAdapter());
	}

	public class LocalAdapter extends ArrayAdapter<SiteInfo>
	{
		Context context;
		int layoutResourceId;
		SiteInfo[] data = null;

		/**
		 * The array passed to the superclass is not used for display; getCount and getView read
		 * data, which rebuild fills.
		 */
		public LocalAdapter(Context context, int layoutResourceId, SiteInfo[] data)
		{
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			rebuild("");
		}

		@Override
		public int getCount()
		{
			return data.length;
		}

		/**
		 * A name matches when it contains every filter word, ignoring case. For example, "haifa
		 * port" matches "Port of Haifa". An empty filter splits into one empty word, which every
		 * name contains, so all rows show.
		 */
		private boolean match(String name, String[] filterParts)
		{
			 try
			 {
				 for(String p : filterParts)
				 {
					 if(!name.toLowerCase().contains(p.toLowerCase()))
						 return false;
				 }
			 }
			 catch (Throwable e) {  AL.logError("match", e); }
			 return true;
		}

		/**
		 * With the urgent box checked, rows whose status is 0 are dropped, while placeholder rows
		 * with status -1 stay. The counter shows the filtered count over the full count, synthetic
		 * row included, such as 2 of 5.
		 */
		private void rebuild(String pattern)
		{
			 CheckBox cb = findViewById(R.id.urgent);
			 boolean onlyUrgent = cb.isChecked();

			 try
			 {
				 Vector<SiteInfo> vData = new Vector<SiteInfo>();
				 String[] parts = pattern.split(" ");
				 for(int i = 0 ; i< points.length; i++)
				 {
					 SiteInfo cur = points[i];
					 String toCheck = Utils.getPointName(cur, PointChooserActivity.this);
					 if(match(toCheck, parts) && !(onlyUrgent && cur.status == 0))
						 vData.add(cur);
				 }

				 data = new SiteInfo[vData.size()];
				 vData.toArray(data);
				 String msg = MessageFormat.format(getResources().getString(R.string.point_chooser_chosen),
						 				 data.length, points.length);
				 ((TextView) findViewById(R.id.selected)).setText(msg);
			 }
			 catch (Throwable tr) { AL.logError("rebuild", tr);}
		}

		@Override
		public View getView(final int pos, View row, ViewGroup parent)
		{
			Holder holder = null;

			// A recycled row already carries its Holder as a tag, so the views are looked up only
			// when a row is first inflated.
			if (row == null)
			{
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new Holder();
				holder.tvName = (TextView) row.findViewById(R.id.pointChooserRow_pointName);
				holder.tvStatus = (TextView) row.findViewById(R.id.pointChooserRow_pointStatus);
				holder.tvRemark = (TextView) row.findViewById(R.id.pointChooserRow_remark);
				holder.tvAddress = (TextView) row.findViewById(R.id.pointChooserRow_address);
				holder.pos = pos;

				row.setTag(holder);
			}
            else
            	holder = (Holder) (row.getTag());

            SiteInfo info = data[pos];
			Resources resources = getResources();
			holder.tvName.setText(Utils.getPointName(info, PointChooserActivity.this));
			if (info != null && info.driverRemark != null && !info.driverRemark.trim().isEmpty())
			{
				holder.tvRemark.setVisibility(View.VISIBLE);
				holder.tvRemark.setText(info.driverRemark);
			}
			else
				holder.tvRemark.setVisibility(View.GONE);
			if (info != null && info.address != null && !info.address.trim().isEmpty())
			{
				holder.tvAddress.setVisibility(View.VISIBLE);
				holder.tvAddress.setText(info.address);
			}
			else
				holder.tvAddress.setVisibility(View.GONE);
			// Distance is shown in kilometres between the point and its last-visit location, and
			// only when none of the four coordinates is exactly 0.0.
			double lat = info.lat, lng = info.lng, prevLat = info.lastVisitLat, prevLng = info.lastVisitLng;
			if (lat != 0.0 && lng != 0.0 && prevLat != 0.0 && prevLng != 0.0)
			{
				double distance = Utils.airDistanceMeters(lat, lng, prevLat, prevLng);
				distance /= 1000.0;
				String text;
				if (distance >= 10)
				{
					// up to integer
					distance = Math.round(distance);
					text = Integer.toString((int)Math.round(distance));
				}
				else
				{
					// up to .x (one digit after the dot)
					distance = Math.round(distance * 10.0) * 0.1;
					text = new BigDecimal(distance).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
				}
				holder.tvStatus.setText(text);
				// Colour bands in km: below 0.3 good, below 1.5 medium, otherwise bad.
				if (distance < 0.3)
					holder.tvStatus.setTextColor(resources.getColor(R.color.point_accuracy_good));
				else if (distance < 1.5)
					holder.tvStatus.setTextColor(resources.getColor(R.color.point_accuracy_medium));
				else
					holder.tvStatus.setTextColor(resources.getColor(R.color.point_accuracy_bad));
			}
			else
			{
				holder.tvStatus.setText("");
				holder.tvStatus.setTextColor(resources.getColor(R.color.point_accuracy_none));
			}
			// The name colour encodes status: 0 normal, 1 priority, 2 urgent; any other value,
			// including the -1 of synthetic rows, uses the "other" colour.
			switch (info.status)
			{
			case 0:
				holder.tvName.setTextColor(resources.getColor(R.color.point_status_normal));
				break;
			case 1:
				holder.tvName.setTextColor(resources.getColor(R.color.point_status_priority));
				break;
			case 2:
				holder.tvName.setTextColor(resources.getColor(R.color.point_status_urgent));
				break;
			default:
				holder.tvName.setTextColor(resources.getColor(R.color.point_status_other));
			}

			return row;
		}

		@Override
		public void notifyDataSetChanged()
		{
			try
			{
				// The data array is replaced here before the base class redraws, so positions in
				// the click handlers refer to the filtered rows that are shown.
				EditText et = findViewById(R.id.filter);
				String pattern = et.getText().toString();
				rebuild(pattern);

				super.notifyDataSetChanged();

				if (isInteractive)
					linesView.smoothScrollToPositionFromTop(0, 0);
			}
			catch (Throwable tr) { AL.logError("notify", tr); }
		}
	}

	public class Holder
	{
		TextView tvName;
		TextView tvStatus;
		TextView tvRemark;
		TextView tvAddress;
		int pos;
	}
}
