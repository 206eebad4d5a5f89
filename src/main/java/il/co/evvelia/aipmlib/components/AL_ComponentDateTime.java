/*
 * A horizontal date-time field made of a plus button, a label showing "dd.MM.yyyy HH:mm" and a
 * minus button, all backed by one Calendar that holds the value. Tapping the label opens a date
 * picker and then a time picker. The buttons shift the calendar field chosen by setWhatToChange by
 * howMany units. setPicker redraws the label from the calendar and re-registers the label's click
 * listener with the calendar's current values, so every change to the calendar is followed by a
 * call to it.
 */
package il.co.evvelia.aipmlib.components;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import il.co.evvelia.aipmlib.R;

import java.util.Calendar;
import java.util.Date;

public class AL_ComponentDateTime extends LinearLayout {
    private TextView internalTextView;
    private Calendar internalCalendar;
    private Context context;
    private String mDate, mTime;
    private ImageButton incDate;
    private ImageButton decDate;
    /**
     * These public ids are Calendar field constants meant for setWhatToChange; HOUR is the 12-hour
     * field, and stepping it still moves the time by whole hours.
     */
    public final int MINUTE = Calendar.MINUTE;
    public final int HOUR = Calendar.HOUR;
    public final int DAY = Calendar.DAY_OF_MONTH;
    /**
     * By default each button press moves the value by one hour.
     */
    private int whatToChange = HOUR;
    private int howMany = 1;

    public AL_ComponentDateTime(Context context) {
        super(context);
        this.internalCalendar = Calendar.getInstance();
        this.context = context;
        this.init(context);
    }

    public AL_ComponentDateTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.internalCalendar = Calendar.getInstance();
        this.context = context;
        this.init(context);
    }

    private void init(Context context) {
        this.setOrientation(HORIZONTAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.internalTextView = new TextView(context);
        this.internalTextView.setSingleLine();
        this.internalTextView.setInputType(InputType.TYPE_CLASS_DATETIME);
        // Forces left-to-right so the digits and separators keep their order inside a
        // right-to-left layout.
        this.internalTextView.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        this.internalTextView.setTextAppearance(R.style.FieldValue);
        this.decDate = new ImageButton(context);
        this.decDate.setImageResource(R.drawable.ic_remove);
        this.incDate = new ImageButton(context);
        this.incDate.setImageResource(R.drawable.ic_add);
        this.decDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                incDecDate(false);
            }
        });
        this.incDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                incDecDate(true);
            }
        });
        // The plus button is added first and the minus button last, with the weighted label taking
        // the space between them.
        this.addView(this.incDate, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.addView(this.internalTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0F));
        this.addView(this.decDate, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.setPicker();
    }

    public void setWhatToChange(int whatToChange) {
        this.whatToChange = whatToChange;
    }

    public void setHowMany(int howMany) {
        this.howMany = howMany;
    }

    /**
     * Works on a copy of the current time and then writes it back through setValueMillis, which
     * also redraws. The field is set to its current value plus or minus howMany. The default
     * lenient Calendar normalises overflow, e.g. with DAY, howMany 1 and day 31 of a 31-day month,
     * the new day 32 rolls over into day 1 of the next month.
     */
    private void incDecDate(boolean increase) {
        Calendar c_temp = Calendar.getInstance();
        c_temp.setTimeInMillis(this.getValueMillis());
        int inc_how_many = increase ? this.howMany : this.howMany * -1;
        int toChange = c_temp.get(this.whatToChange);
        c_temp.set(this.whatToChange, toChange + inc_how_many);
        this.setValueMillis(c_temp.getTimeInMillis());
    }


    /**
     * Captured once per call, these finals are the values the date and time dialogs open with. The
     * month is 0-based in Calendar and is shown plus one, e.g. month index 2 and day 5 become
     * "05.03".
     */
    private void setPicker() {
        final int mYear = this.internalCalendar.get(Calendar.YEAR);
        final int mMonth = this.internalCalendar.get(Calendar.MONTH);
        final int mDay = this.internalCalendar.get(Calendar.DAY_OF_MONTH);
        final int mHour = this.internalCalendar.get(Calendar.HOUR_OF_DAY);
        final int mMinute = this.internalCalendar.get(Calendar.MINUTE);
        this.mDate = this.twoDigits(mDay) + "." + this.twoDigits(mMonth + 1) + "." + mYear;
        this.mTime = this.twoDigits(mHour) + ":" + this.twoDigits(mMinute);
        this.internalTextView.setText(this.mDate + " " + this.mTime);
        final DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Stores the chosen date and redraws through setPicker. It then posts the time
                // dialog to run 10 ms later on the current thread's Handler. That dialog starts
                // from mHour and mMinute as captured when this listener was built.
                AL_ComponentDateTime.this.internalCalendar.set(Calendar.YEAR, year);
                AL_ComponentDateTime.this.internalCalendar.set(Calendar.MONTH, monthOfYear);
                AL_ComponentDateTime.this.internalCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                AL_ComponentDateTime.this.mDate = AL_ComponentDateTime.this.twoDigits(dayOfMonth) + "." + AL_ComponentDateTime.this.twoDigits(monthOfYear + 1) + "." + year;
                AL_ComponentDateTime.this.setPicker();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The final true argument selects the 24-hour clock, which matches the
                        // HH:mm format of the label.
                        TimePickerDialog timePicker = new TimePickerDialog(AL_ComponentDateTime.this.context, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth, new TimePickerDialog.OnTimeSetListener() {
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                AL_ComponentDateTime.this.internalCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                AL_ComponentDateTime.this.internalCalendar.set(Calendar.MINUTE, minute);
                                AL_ComponentDateTime.this.mTime = AL_ComponentDateTime.this.twoDigits(hourOfDay) + ":" + AL_ComponentDateTime.this.twoDigits(minute);
                                AL_ComponentDateTime.this.internalTextView.setText(AL_ComponentDateTime.this.mDate +" "+AL_ComponentDateTime.this.mTime);
                                AL_ComponentDateTime.this.setPicker();
                            }
                        }, mHour, mMinute, true);
                        timePicker.show();
                    }
                }, 10L);
            }
        };
        this.internalTextView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dp = new DatePickerDialog(AL_ComponentDateTime.this.context, android.R.style.Theme_Holo_Light_Dialog_MinWidth, mDateListener, mYear, mMonth, mDay);
                dp.show();
            }
        });
    }

    /**
     * Returns the cached strings, which equal the label text after any call to setPicker.
     */
    public String getDateTimeString() {
        return this.mDate +" "+this.mTime;
    }

    public Date getValue() {
        return this.internalCalendar.getTime();
    }

    /**
     * A null date is ignored and the current value is kept.
     */
    public void setValue(Date value) {
        if (value != null) {
            this.internalCalendar.setTime(value);
            this.setPicker();
        }

    }

    public Long getValueMillis() {
        return this.internalCalendar.getTimeInMillis();
    }

    /**
     * The Long parameter is unboxed, so null throws a NullPointerException.
     */
    public void setValueMillis(Long millis) {
        this.internalCalendar.setTimeInMillis(millis);
        this.setPicker();
    }

    private String twoDigits(int n) {
        return this.addLeadCharToString(n + "", '0', 2);
    }


    /**
     * Prepends c until str reaches length, e.g. "7" becomes "07". Strings already at or over
     * length, such as a four-digit year, are returned unchanged.
     */
    private String addLeadCharToString(String str, char c, int length) {
        int currentLenght = str.length();
        for (int i = 0; i < length - currentLenght; ++i) {
            str = new String(new char[]{c}) + str;
        }
        return str;
    }
}
