/*
 * Screen on which a driver reports an employee of the contractor whose id and name arrive in the
 * launching intent. In picture(), a file is created, its path is recorded and the camera is
 * launched to write into it. onActivityResult then reads, deletes, compresses and previews that
 * photo. confirm() runs the checks in a fixed order; the first one that fails shows a toast and
 * stops. It then hands the report to an async SendContEmpRepToWS. When "no employee" is ticked,
 * only a remark is required and an empty report is sent. changeLanguage cycles the information
 * text through three languages.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Images;
import il.co.evvelia.aipmlib.AL_Info;
import il.co.evvelia.aipmlib.lang.AL_Activity;
import il.co.evvelia.aipmlib.lang.AL_DialogConfirmation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

public class ContEmployeesRepActivity extends AL_Activity<ContEmployeesRepActivity> {

    /**
     * Intent extra keys. A missing CONT_ID reads as 0, and a missing CONT_NAME reads as null,
     * which the header text shows as "null".
     */
    public static final String CONT_ID = "CONT_ID";
    public static final String CONT_NAME = "CONT_NAME";


    /**
     * Written in picture(), read in onActivityResult, and kept in the saved state so it survives
     * the activity being recreated while the camera is open.
     */
    String takenPictureAbsolutePath = null;
    TextView contDet;
    ImageView pic1Image;
    EditText empId, firstName, lastName, remarks;
    /**
     * Compressed JPEG bytes of the ID photo. This stays null until a photo is returned, and
     * confirm refuses an employee report while it is null.
     */
    byte[] pic1 = null;
    /**
     * Used both as the startActivityForResult request code and as the media type given to
     * Utils.getOutputMediaFile.
     */
    public final static int TYPE_PICTURE_1 = 1;
    private static final String BUNDLE_PIC_ABS_PATH = "picAbsPath";

    private DatePickerDialog datePickerDialog;
    private Button dateButton;

    Integer contId = 0;
    String contName = "";

    CheckBox noEmp,confirmRead;

    TextView inform;

    /**
     * Indices that changeLanguage cycles through. rus_lang is the upper bound, and after it the
     * index wraps back to heb_lang.
     */
    private static final int heb_lang = 0;
    private static final int arabic_lang = 1;
    private static final int rus_lang = 2;

    /**
     * Starts at Hebrew, so the first tap switches the text to Arabic.
     */
    int current_lang=0;


    private static Uri takenPictureUri;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.loadLocale(this);
        setContentView(R.layout.activity_cont_employees_rep);
        final Intent intent = getIntent();
        contId = intent.getIntExtra(CONT_ID, 0);
        contName = intent.getStringExtra(CONT_NAME);
        contDet = findViewById(R.id.contDetails);
        contDet.setText("קבלן "+contId+" "+contName);
        // The listener built here reads the dateButton field only when a date is picked, by which
        // time the field below has been assigned.
        initDatePicker();
        dateButton = findViewById(R.id.datePickerButton);
        firstName = findViewById(R.id.first_name);
        lastName= findViewById(R.id.last_name);
        empId= findViewById(R.id.emp_id);
        pic1Image= findViewById(R.id.pic1Image);
        // Hidden until a photo has been taken.
        pic1Image.setVisibility(View.GONE);
        noEmp= findViewById(R.id.no_emp);
        confirmRead= findViewById(R.id.confirmRead);
        inform= findViewById(R.id.inform);
        remarks= findViewById(R.id.remarks);
        if (savedInstanceState != null)
            takenPictureAbsolutePath = savedInstanceState.getString(BUNDLE_PIC_ABS_PATH);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_PIC_ABS_PATH, takenPictureAbsolutePath);
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case TYPE_PICTURE_1:
            {
                if (resultCode == RESULT_OK) {
                    // takenPictureAbsolutePath is set in picture() before the camera starts and
                    // survives recreation through the saved state.
                    File takenPictureFile = new File(takenPictureAbsolutePath);
                    // The buffer is sized to the file length, cast to int.
                    int picLen = (int)takenPictureFile.length();
                    Toast.makeText(this, "picLen="+picLen, Toast.LENGTH_SHORT).show();
                    byte[] mediaData = new byte[picLen];
                    try (InputStream instream = new FileInputStream(takenPictureFile)) {
                        // A single read may return fewer bytes than requested, so the following
                        // loop keeps reading into the rest of the buffer while bytes keep
                        // arriving.
                        int currBytesRead = instream.read(mediaData, 0, picLen);
                        int totBytesRead = 0;
                        while ( (currBytesRead > 0) && (totBytesRead < (picLen -1)) )
                        {
                            totBytesRead += currBytesRead;
                            currBytesRead = instream.read(mediaData, totBytesRead, picLen - totBytesRead);
                        }
                    } catch (IOException e) {
                        AL.showError(e, "Cannot read picture result",
                                this);
                        return;
                    }
                    // The temporary camera file is removed once its bytes are in memory.
                    takenPictureFile.delete();
                    // The preview bitmap is decoded from the compressed bytes, so the screen shows
                    // the same image that will be sent.
                    mediaData = AL_Images.compressJpegToSize(mediaData, 1500, 150000);
                    Bitmap bp = BitmapFactory.decodeByteArray(mediaData, 0, mediaData.length);
                    pic1 = mediaData;
                    pic1Image.setImageBitmap(bp);
                    pic1Image.setVisibility(View.VISIBLE);
                }
            }
            break;
            default:
                // Any request code other than TYPE_PICTURE_1 gets only a toast.
                Toast.makeText(this, "Unknown request "+requestCode, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void openDatePicker(View view) {
        datePickerDialog.show();
    }

    public void picture(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final Uri mediaFileUri;
        try {

            // The file comes first so that its path is recorded before the camera starts.
            File photoFile = Utils.getOutputMediaFile(TYPE_PICTURE_1);
            takenPictureAbsolutePath = photoFile.getAbsolutePath();
            // On API level 23 and above, a content URI is built through FileProvider with the
            // application ID as authority. Older levels use a plain file URI.
            if (AL_Info.getAndroidLevel() >= 23)
            {
                mediaFileUri = FileProvider.getUriForFile(this,
                        BuildConfig.APPLICATION_ID,
                        photoFile);
            } else {
                mediaFileUri = Uri.fromFile(photoFile);
            }
            takenPictureUri = mediaFileUri;
        } catch (Exception e) {
            AL.showError(e, "Cannot take picture",
                    this);
            return;
        }
        // EXTRA_OUTPUT makes the camera write the full image to that URI. This is why the result
        // is read from the file rather than from the returned intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        try {
            startActivityForResult(takePictureIntent, TYPE_PICTURE_1);
        } catch (SecurityException e) {
            String errtxt = e.getMessage();
            // A SecurityException whose message mentions "Permission" shows the camera-permission
            // dialog. Any other one shows the generic error.
            if (errtxt.contains("Permission")) {
                AL_DialogConfirmation.showConfirmationDialog(getString(R.string.ExitSite_noCamersPermission), this, true);
            } else {
                AL.showError(e, "Cannot take picture",
                        this);
            }
        } catch (Throwable th) {
            AL.beep();
            AL.logInfo("--> " + th.getLocalizedMessage());
            AL.logInfo("--> " + th.getClass().getName());
            AL.showError(th, "Cannot take picture",
                    this);
        }
    }

    /**
     * Collects the form and validates it in this order: first name, last name, ID presence, ID
     * format, check digit, birth date, age, photo, confirmation.
     */
    public void confirm(View view) {
        Integer id = 0;
        String first = "";
        String last="";
        String rem = remarks.getText().toString().trim();
        String day ="";
        if (!noEmp.isChecked()) {
            first = firstName.getText().toString().trim();
            if (first.isEmpty()) {
                Toast.makeText(this, getString(R.string.msut_first_name), Toast.LENGTH_SHORT).show();
                return;
            }
            last = lastName.getText().toString().trim();
            if (last.isEmpty()) {
                Toast.makeText(this, getString(R.string.msut_last_name), Toast.LENGTH_SHORT).show();
                return;
            }
            id = 0;
            if (empId.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.msut_id), Toast.LENGTH_SHORT).show();
                return;
            }
            // An ID has at most 9 digits; anything else is refused before it is read as a number.
            if (!empId.getText().toString().matches("\\d{1,9}")) {
                Toast.makeText(this, getString(R.string.invalid_id), Toast.LENGTH_SHORT).show();
                return;
            }
            // Nine digits at most means the value is at most 999,999,999, which fits in an int.
            id = Integer.valueOf(empId.getText().toString());
            String resp = checkValidityIdNumber(id);
            // An empty string from checkValidityIdNumber means the ID passed.
            if (!resp.isEmpty()) {
                Toast.makeText(this, resp, Toast.LENGTH_SHORT).show();
                return;
            }
            // The button text is a d/m/y date once the picker has set it; until then the driver is
            // asked to choose one.
            day = dateButton.getText().toString();
            if (!day.matches("\\d+/\\d+/\\d+")) {
                Toast.makeText(this, getString(R.string.msut_birth_date), Toast.LENGTH_SHORT).show();
                return;
            }
            // The tokens are taken in day/month/year order, matching makeDateString.
            StringTokenizer tokenizer = new StringTokenizer(day, "/");
            Integer d = Integer.valueOf(tokenizer.nextToken());
            Integer m = Integer.valueOf(tokenizer.nextToken());
            Integer y = Integer.valueOf(tokenizer.nextToken());
            // GregorianCalendar months are zero-based, so 6 in the text becomes 5.
            Calendar cal = new GregorianCalendar(y, m - 1, d);
            Date birthDay = cal.getTime();
            int diffYears = getDiffYears(birthDay, new Date());
            // Example: born 15/6/2006 and checked on 14/6/2024 gives 18 − 1 = 17, so the report is
            // refused.
            if (diffYears < 18) {
                Toast.makeText(this, getString(R.string.msut_birth_day), Toast.LENGTH_SHORT).show();
                return;
            }

            if (pic1 == null) {
                Toast.makeText(this, getString(R.string.msut_id_pic), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!confirmRead.isChecked()) {
                Toast.makeText(this, getString(R.string.msut_confirm), Toast.LENGTH_SHORT).show();
                return;
            }

            // The final false marks a report with an employee. The date is sent as the d/m/y text
            // from the button.
            AL.executeAsyncTask(new SendContEmpRepToWS(this, first, last, id, day, pic1, contId, rem, false));

        } else {
            if (rem.isEmpty()) {
                Toast.makeText(this, getString(R.string.msut_remark_no_emp), Toast.LENGTH_SHORT).show();
                return;
            }
            // A no-employee report sends empty names, id 0, no date and no photo, with the flag
            // set to true.
            AL.executeAsyncTask(new SendContEmpRepToWS(this, "", "", 0, "", null, contId, rem, true));
        }
    }

    /**
     * The dialog opens on today's date. Picking a date writes it to the button as d/m/y.
     */
    private void initDatePicker() {

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, so 1 is added before display.
                String date = makeDateString(day, month + 1, year);
                dateButton.setText(date);
            }
        };

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateSetListener, year, month, day);


    }

    private String makeDateString(int day, int month, int year) {
        return day + "/" + month + "/" + year;

    }


    /**
     * Example: for 123456782 the check digit is 2. The remaining digits, read from the right
     * (8,7,6,5,4,3,2,1), are weighted 2,1,2,1,…, which gives 16→7, 7, 12→3, 5, 8, 3, 4 and 1.
     * These sum to 38, and 10 − 8 = 2, so the ID passes.
     */
    public String checkValidityIdNumber(final int id)
    {
        // Values up to 999 are refused outright, before the check digit is computed.
        if (id <= 999) {
            return getString(R.string.invalid_id);
        }
        // check digit: digits weighted alternately by 2 and 1, two-digit products summed digit by digit
        final int lastDigit = id % 10;
        int currId = id / 10;
        int idSum = 0;
        int sumFactor = 2;
        int factLoc = 0;
        while (currId > 0) {
            final int currDig = currId % 10;
            currId = currId / 10;
            int currDigTimeFact = currDig * sumFactor;
            idSum += (currDigTimeFact / 10) + (currDigTimeFact % 10);
            factLoc++;
            sumFactor = sumFactor + ((factLoc % 2)==0 ? 1 : -1);
        }
        int calcLastDigit = 10 - (idSum % 10);
        // The extra modulo turns 10 into 0 when the sum is a multiple of 10.
        calcLastDigit = calcLastDigit % 10;
        if (calcLastDigit != lastDigit) {
            return (getString(R.string.invalid_id_num));
        } else
            return "";
    }

    /**
     * Counts whole years from first to last. The year difference drops by one when last's month
     * and day fall before first's.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    public static Calendar getCalendar(Date date) {
        // Locale.US gives a Gregorian calendar whatever the device locale is.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Closes the screen after a successful save.
     */
    public void saveSucceeded() {
        finish();
    }

    public void changeLanguage(View view) {
        current_lang++;
        if (current_lang > rus_lang)
            current_lang = heb_lang;
        // Hebrew and Arabic are shown right-to-left, and Russian left-to-right.
        switch (current_lang){
            case heb_lang:{
                inform.setText(getString(R.string.inform));
                inform.setTextDirection(View.TEXT_DIRECTION_RTL);
                break;
            }
            case arabic_lang:{
                inform.setText(getString(R.string.inform_arabic));
                inform.setTextDirection(View.TEXT_DIRECTION_RTL);
                break;
            }
            case rus_lang:{
                inform.setText(getString(R.string.inform_russian));
                inform.setTextDirection(View.TEXT_DIRECTION_LTR);
                break;
            }


        }
    }
}
