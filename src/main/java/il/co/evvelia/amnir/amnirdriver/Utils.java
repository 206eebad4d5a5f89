/*
 * Static helpers for the driver app, all kept in one class. Most methods read or write one key
 * each in the private preferences file PREFERENCES_NAME. Objects such as SiteInfo, DataForOffline,
 * VisitedAndSkipped, and KodAndText or int arrays are stored there as Base64 text made by
 * serializeToString and read back by deSerializeFromString. Server replies come in through
 * jsonToSiteInfo, treatNextPoint and treatReplyGlobals, which fill that stored state, and the
 * stored product type selects service addresses, send intervals and the production/test split. The
 * rest covers photos (temporary file, GPS EXIF tags, JPEG shrinking), planar distances in meters
 * and a speed warning driven by the static knownLocation fields.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import il.co.evvelia.aipmlib.AL;
import il.co.evvelia.aipmlib.AL_Info;
import il.co.evvelia.aipmlib.AL_Pref;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; the private constructor below keeps the class from being instantiated.
 */
public class Utils {
    /**
     * The formatters are shared statics built with Locale.US, so digits and separators do not
     * follow the device language. They format and parse in the device's default time zone and
     * write no zone offset.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat revSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SimpleDateFormat exifDateTimeFormat = new SimpleDateFormat("yyyy:MM:dd (HH:mm:ss)", Locale.US);
    private static final SimpleDateFormat formatDateToHHMMSS = new SimpleDateFormat("HH:mm:ss", Locale.US);


    /**
     * Media type codes for getOutputMediaFile and getOutputMediaFileUri; only MEDIA_TYPE_IMAGE
     * yields a file, and any other value gives null from getOutputMediaFile.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public static final String NOT_SELECTED_YET = "---";


    /**
     * Name of the single private preferences file that every Context-based getter and setter here
     * uses, and the file clearAllPreferences empties. These key fields are not final; changing a
     * value makes data stored under the old text unreachable.
     */
    public static String PREFERENCES_NAME = "preferences";

    /**
     * Keys inside that file. Each set/get pair below must use the same key, and a key's stored
     * type (string, int or boolean) must stay the same, because SharedPreferences throws
     * ClassCastException when a key is read as another type.
     */
    public static String PREFERENCES_ROUTE_ID = "route_id";
    public static String PREFERENCES_DRIVER_ID = "driver_id";
    public static String PREFERENCES_STATUS = "preferences_status";
    public static String PREFERENCES_PROD_TYPE = "prod_type";
    public static String PREFERENCES_LOC_SENDER_ACTIVE = "loc_sender_active";
    public static String PREFERENCES_CUR_SITE_INFO = "preferences_cur_site_info";
    public static String PREFERENCES_NEXT_SITE_INFO = "preferences_next_site_info";
    public static String PREFERENCES_OPEN_POINTS_EXIST = "preferences_open_points_exist";
    public static String PREFERENCES_SKIP_REASONS = "preferences_skip_reasons";
    public static String PREFERENCES_OPERATION_SKIP_REASONS = "preferences_operation_skip_reasons";
    public static String PREFERENCES_FIELD_REMARKS = "preferences_field_remarks";
    public static String PREFERENCES_CONTAINERS_REMARKS = "preferences_containers_remarks";
    public static String PREFERENCES_SKIP_REASONS_INSIDE_POINT = "preferences_skip_reasons_inside_point";
    public static String PREFERENCES_REASONS_REQUIRING_PICTURE = "preferences_reasons_requiring_picture";
    public static String PREFERENCES_REMARKS_REQUIRING_PICTURE = "preferences_remarks_requiring_picture";
    public static String PREFERENCES_SERVER_VERSION = "preferences_server_version";
    public static String PREFERENCES_REMARKS_FOR_QUANTITY_ZERO = "preferences_remarks_for_quantity_zero";
    public static String PREFERENCES_REMARKS_FOR_QUANTITY_ANY = "preferences_remarks_for_quantity_any";
    public static String PREFERENCES_DATA_FOR_OFFLINE = "preferences_data_for_offline";
    public static String PREFERENCES_UPGRADE_NEEDED = "upgradeNeeded";
    public static String PREFERENCES_GPS_NEEDED = "gpsNeeded";
    public static String PREFERENCES_BG_LOCATION_PERMISSION_NEEDED = "bgLocationPermissionNeeded";
    public static String PREFERENCES_IS_PILOT = "isPilot";
    public static String PREFERENCES_IS_RECLAMATE_PO = "isReclamatePo";
    public static String PREFERENCES_TAMIR_EXTERNAL_ID = "tamirExternalId";
    public static String PREFERENCES_VISAITED_AND_SKIPPED = "visitedAndSkipped";
    public static String PREFERENCES_DAILY_SRVS_TARGET = "daily_srvs_target";
    public static String PREFERENCES_DAILY_WEIGHT_TARGET = "daily_weight_target";
    public static String PREFERENCES_RULE_168 = "rule_168";
    public static String PREFERENCES_IS_MAINT = "is_maint";
    public static String PREFERENCES_CONT_EMPLOYEES = "preferences_cont_employees";
    public static String PREFERENCES_REPORTED_POINTS = "reported_points";

    /**
     * Last known location and its time in milliseconds since the epoch. Within this class they are
     * only read, by treatReportingWhileDriving, which treats a time more than 5 seconds old as no
     * usable location; with the starting time of 0, that check fails until both are assigned.
     */
    public static Location knownLocation = null;
    public static long knownLocationTime = 0;

    /**
     * Product type codes stored under PREFERENCES_PROD_TYPE; they select the service address, the
     * intervals and production mode. 9 is what getProdType returns when nothing is stored.
     */
    public static final int PROD_TYPE_AMNIR = 0;
    public static final int PROD_TYPE_AMNIR_TEST = 1;
    public static final int PROD_TYPE_AMNIR_ECLIPSE = 2;

    public static final int PROD_TYPE_AMNIR_ECLIPSE_Y = 5;

    public static final int PROD_TYPE_TEST = 3;
    public static final int PROD_TYPE_TEST_ECLIPSE = 4;
    public static final int PROD_TYPE_UNKNOWN = 9;


    /**
     * Status codes stored under PREFERENCES_STATUS. The tens digit gives the place (2 between
     * points, 3 in a point) and the units digit gives 1 online or 2 offline, which is what
     * isOffline tests; STATUS_INACTIVE is also getStatus's default.
     */
    public static final int STATUS_INACTIVE = 1;
    public static final int STATUS_BETWEEN_POINTS = 21;
    public static final int STATUS_BETWEEN_POINTS_OFFLINE = 22;
    public static final int STATUS_IN_POINT = 31;
    public static final int STATUS_IN_POINT_OFFLINE = 32;

    public static int CHANGE_POINR_REASON_NO_CHANGE = -1;
    public static int CHANGE_POINR_REASON_NO_PLAN = -2;
    public static int CHANGE_POINR_REASON_UNKNOWN = -3;

    public static final int NO_SITE = -1;

    private Utils(){
        // no instances
    }

    /**
     * Returns null when connected and a localized "no network" message otherwise, so callers test
     * for null rather than for a boolean.
     */
    public static String checkNetworkAvailability(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, which counts here as
        // not connected.
        boolean isConnected = networkInfo != null && networkInfo.isConnected();

        return isConnected ? null : context.getResources().getString(R.string.no_network);
    }



    /**
     * Formats in local time with no zone suffix, using the shared formatter.
     */
    public static String dateToJsonString(Date date) {
        // Date.toGMTString() gives: 3 Sep 2013 16:45:23 GMT
        // Required is : 2013-09-03T16:45:23
        return sdf.format(date);
    }

    /**
     * Date part only, in local time; getDataForOffline compares this form with a stored date
     * string.
     */
    public static String dateOnlyToJsonString(Date date) {
        // Date.toGMTString() gives: 3 Sep 2013 16:45:23 GMT
        // Required is : 2013-09-03
        return dateOnlyFormat.format(date);
    }

    /** create Date object from String
     * @param source must be in format YYYY-MM-DD hh:mm:ss
     * @return the Date object
     */
    public static Date jsonStringToDate(String source) {
        // Expects a space between date and time ("yyyy-MM-dd HH:mm:ss"), not the 'T' that
        // dateToJsonString writes, so its output does not parse here.
        try {
            return revSdf.parse(source);
        } catch (ParseException e) {
            AL.logWarning("Source = [" + source + "]", e);
            // The failure is logged with the source text and rethrown unchecked, keeping only the
            // message, so callers that must survive bad input have to catch RuntimeException.
            throw new RuntimeException(e.getMessage());
        }

    }

    // returns the product type stored in the preferences
    public static int getProdType(Context context) {
        // PROD_TYPE_UNKNOWN (9) comes back when no type was ever stored; getWsAddress then returns
        // an empty string and the interval methods take their default branches.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(PREFERENCES_PROD_TYPE, PROD_TYPE_UNKNOWN);
    }

    public static String getProdTypeName(Context context) {
        String[] names = context.getResources().getStringArray(R.array.prod_types_array);
        // The resource array is indexed directly by the stored code, so it needs an entry at every
        // code in use, including 9 when nothing is stored; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return names[getProdType(context)];
    }

    public static void setProdType(Context context, int prodType) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCES_PROD_TYPE, prodType);
        // commit() writes synchronously and blocks until the file is written; its boolean result
        // is not checked here or in the other setters.
        editor.commit();
    }

    public static int getDriverIdAsInt(Context context) {
        String s = getDriverId(context);
        int i;
        try {
            // Any parse failure, including a non-numeric id, maps to -1, while the stored default
            // "0" gives 0. Example: "123" gives 123 and "abc" gives -1.
            i = Integer.parseInt(s);
        } catch (Throwable t) {
            i = -1;
        }
        return i;
    }

    /**
     * The text "0" when unset; getDriverIdAsInt reads that as 0, and getExternalIdForTamir puts it
     * into ids as it is.
     */
    public static String getDriverId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(PREFERENCES_DRIVER_ID, "0");
    }

    public static boolean getIsRule168(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCES_RULE_168, false);
    }

    /**
     * An empty string, not null, when no route is stored.
     */
    public static String getRouteId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(PREFERENCES_ROUTE_ID, "");
    }

    public static boolean getIsMaint(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCES_IS_MAINT, false);
    }

    /**
     * versionCode of this app's own package, found by getPackageName(); -1 if the package manager
     * cannot find it.
     */
    public static int getClientVersion(Context context) {
        int vers;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            vers = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            vers = -1;
        }
        return vers;
    }

    /**
     * Read through AL_Pref, not through the PREFERENCES_NAME file that the Context-based getters
     * use. treatReplyGlobals writes it, and -1 means no version is known.
     */
    public static long getServerVersion() {
        return AL_Pref.getLong(PREFERENCES_SERVER_VERSION, -1L);
    }

    public static void setDataForOffline(Context context, DataForOffline dataForOffline) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        if (dataForOffline != null) {
            // Passing null removes the key, which getDataForOffline then reports as null. Every
            // object and array setter below follows the same set-or-remove pattern.
            editor.putString(PREFERENCES_DATA_FOR_OFFLINE, serializeToString(dataForOffline));
        } else {
            editor.remove(PREFERENCES_DATA_FOR_OFFLINE);
        }

        editor.commit();
    }

    /**
     * Returned boxed; 0 when never set.
     */
    public static Integer getDailySrvsTarget(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        return preferences.getInt(PREFERENCES_DAILY_SRVS_TARGET, 0);
    }

    public static Integer getDailyWeightTarget(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        return preferences.getInt(PREFERENCES_DAILY_WEIGHT_TARGET, 0);
    }

    public static Integer getReportedPoints(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        return preferences.getInt(PREFERENCES_REPORTED_POINTS, 0);
    }


    /**
     * The stored value is a serialized snapshot, so later changes to the SiteInfo object are not
     * kept unless it is set again.
     */
    public static void setCurSiteInfo(Context context, SiteInfo siteInfo) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        if (siteInfo != null) {
            editor.putString(PREFERENCES_CUR_SITE_INFO, serializeToString(siteInfo));
        } else {
            editor.remove(PREFERENCES_CUR_SITE_INFO);
        }

        editor.commit();

    }

    public static void setNextSiteInfo(Context context, SiteInfo siteInfo) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        if (siteInfo != null) {
            editor.putString(PREFERENCES_NEXT_SITE_INFO, serializeToString(siteInfo));
        } else {
            editor.remove(PREFERENCES_NEXT_SITE_INFO);
        }
        editor.commit();

    }

    /**
     * Stored as the text "true" or "false" so that a removed key can mean a third state, unknown,
     * which getOpenSitesExist returns as null.
     */
    public static void setOpenPointsExist(Context context, Boolean openPointsExist) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        if (openPointsExist != null) {
            editor.putString(PREFERENCES_OPEN_POINTS_EXIST, openPointsExist.toString());
        } else {
            editor.remove(PREFERENCES_OPEN_POINTS_EXIST);
        }
        editor.commit();
    }

    public static void setGpsNeeded(Context context, boolean isNeeded) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCES_GPS_NEEDED, isNeeded);
        editor.commit();
    }

    public static void setBgLocPermNeeded(Context context, boolean isNeeded) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCES_BG_LOCATION_PERMISSION_NEEDED, isNeeded);
        editor.commit();
    }

    public static boolean getBgLocPermNeeded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(Utils.PREFERENCES_BG_LOCATION_PERMISSION_NEEDED, Boolean.FALSE);
    }


    public static boolean getGpsNeeded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(Utils.PREFERENCES_GPS_NEEDED, Boolean.FALSE);
    }

    public static void setUpgradeNeeded(Context context, boolean isNeeded) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCES_UPGRADE_NEEDED, isNeeded);
        editor.commit();
    }

    public static boolean getUpgradeNeeded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(Utils.PREFERENCES_UPGRADE_NEEDED, Boolean.FALSE);
    }

    /**
     * Three-state result: null when the key is absent, that is, when the last reply did not carry
     * the flag.
     */
    public static Boolean getOpenSitesExist(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_OPEN_POINTS_EXIST, null);
        // Boolean.valueOf gives true only for "true" in any letter case; any other stored text
        // reads as false.
        return s == null ? null : Boolean.valueOf(s);
    }

    public static SiteInfo getCurSiteInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_CUR_SITE_INFO, null);
        // Throws ClassCastException if the key holds an object of another class; text that cannot
        // be deserialized yields null through deSerializeFromString.
        return s == null ? null : (SiteInfo)deSerializeFromString(s);
    }

    /**
     * The code/text lists and the int arrays below share one scheme: the whole array is serialized
     * into one string, null removes the key, and the getter returns null both when the key is
     * absent and when the text cannot be read.
     */
    public static void setPossibleFieldRemarks(Context context, KodAndText[] items) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (items != null) {
            editor.putString(PREFERENCES_FIELD_REMARKS, serializeToString(items));
        } else {
            editor.remove(PREFERENCES_FIELD_REMARKS);
        }
        editor.commit();
    }

    public static KodAndText[] getPossibleFieldRemarks(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_FIELD_REMARKS, null);
        return s == null ? null : (KodAndText[])deSerializeFromString(s);
    }

    public static void setContainersRemarks(Context context, KodAndText[] items) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (items != null) {
            editor.putString(PREFERENCES_CONTAINERS_REMARKS, serializeToString(items));
        } else {
            editor.remove(PREFERENCES_CONTAINERS_REMARKS);
        }
        editor.commit();
    }

    public static KodAndText[] getContainersRemarks(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_CONTAINERS_REMARKS, null);
        return s == null ? null : (KodAndText[])deSerializeFromString(s);
    }

    public static void setPossibleSkipReasons(Context context, KodAndText[] items) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (items != null) {
            editor.putString(PREFERENCES_SKIP_REASONS, serializeToString(items));
        } else {
            editor.remove(PREFERENCES_SKIP_REASONS);
        }
        editor.commit();
    }

    public static void setPossibleSkipReasonsInsidePoint(Context context, KodAndText[] items) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (items != null) {
            editor.putString(PREFERENCES_SKIP_REASONS_INSIDE_POINT, serializeToString(items));
        } else {
            editor.remove(PREFERENCES_SKIP_REASONS_INSIDE_POINT);
        }
        editor.commit();
    }

    public static KodAndText[] getPossibleSkipReasons(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_SKIP_REASONS, null);
        return s == null ? null : (KodAndText[])deSerializeFromString(s);
    }

    public static KodAndText[] getPossibleSkipReasonsInsidePoint(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_SKIP_REASONS_INSIDE_POINT, null);
        return s == null ? null : (KodAndText[])deSerializeFromString(s);
    }

    public static void setPossibleOperationSkipReasons(Context context, KodAndText[] items) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (items != null) {
            editor.putString(PREFERENCES_OPERATION_SKIP_REASONS, serializeToString(items));
        } else {
            editor.remove(PREFERENCES_OPERATION_SKIP_REASONS);
        }
        editor.commit();
    }

    public static KodAndText[] getPossibleOperationSkipReasons(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_OPERATION_SKIP_REASONS, null);
        return s == null ? null : (KodAndText[])deSerializeFromString(s);
    }

    public static void setSkipReasonsRequiringPicture(Context context, int[] items) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (items != null) {
            editor.putString(PREFERENCES_REASONS_REQUIRING_PICTURE, serializeToString(items));
        } else {
            editor.remove(PREFERENCES_REASONS_REQUIRING_PICTURE);
        }
        editor.commit();
    }

    public static void setRemarksForQuantityAny(Context context, int[] items) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (items != null) {
            editor.putString(PREFERENCES_REMARKS_FOR_QUANTITY_ANY, serializeToString(items));
        } else {
            editor.remove(PREFERENCES_REMARKS_FOR_QUANTITY_ANY);
        }
        editor.commit();
    }

    public static int[] getRemarksForQuantityAny(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_REMARKS_FOR_QUANTITY_ANY, null);
        return s == null ? null : (int[]) deSerializeFromString(s);
    }

    public static void setRemarksForQuantityZero(Context context, int[] items) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (items != null) {
            editor.putString(PREFERENCES_REMARKS_FOR_QUANTITY_ZERO, serializeToString(items));
        } else {
            editor.remove(PREFERENCES_REMARKS_FOR_QUANTITY_ZERO);
        }
        editor.commit();
    }

    public static int[] getRemarksForQuantityZero(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_REMARKS_FOR_QUANTITY_ZERO, null);
        return s == null ? null : (int[])deSerializeFromString(s);
    }


    public static void setRemarksRequiringPicture(Context context, int[] items) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (items != null) {
            editor.putString(PREFERENCES_REMARKS_REQUIRING_PICTURE, serializeToString(items));
        } else {
            editor.remove(PREFERENCES_REMARKS_REQUIRING_PICTURE);
        }
        editor.commit();
    }

    public static int[] getSkipReasonsRequiringPicture(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_REASONS_REQUIRING_PICTURE, null);
        return s == null ? null : (int[])deSerializeFromString(s);
    }

    public static int[] getRemarksRequiringPicture(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_REMARKS_REQUIRING_PICTURE, null);
        return s == null ? null : (int[])deSerializeFromString(s);
    }


    public static void setContEmployees(Context context, KodAndText[] items) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (items != null) {
            editor.putString(Utils.PREFERENCES_CONT_EMPLOYEES, serializeToString(items));
        } else {
            editor.remove(PREFERENCES_CONT_EMPLOYEES);
        }
        editor.commit();
    }

    public static KodAndText[] getContEmployees(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_CONT_EMPLOYEES, null);
        return s == null ? null : (KodAndText[]) deSerializeFromString(s);
    }



    /**
     * This getter also treats an empty stored string as absent; in every case an absent or
     * unreadable value yields null.
     */
    public static SiteInfo getNextSiteInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_NEXT_SITE_INFO, null);
        return (s == null || s.length() == 0) ? null : (SiteInfo)deSerializeFromString(s);
    }

    public static DataForOffline getDataForOffline(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String s = preferences.getString(PREFERENCES_DATA_FOR_OFFLINE, null);
        // An empty string counts as nothing stored, and so does stored text that cannot be
        // deserialized.
        DataForOffline dfo = (s == null || s.length() == 0) ? null : (DataForOffline)deSerializeFromString(s);
        // see if not of previous day
        if (dfo != null) {
            // Compares today's local date in yyyy-MM-dd form with the dataDate stored inside the
            // object, and any difference, earlier or later, drops the data. For example, data
            // saved just before midnight is removed at the first read after midnight.
            String currentDate = dateOnlyToJsonString(new Date());
            if (!currentDate.equals(dfo.dataDate)) {
                // Removing the key here means one out-of-date read clears the data for every later
                // caller, not only for this one.
                setDataForOffline(context, null);
                dfo = null;
            }
        }
        return dfo;
    }


    /**
     * Stored as text; getDriverIdAsInt converts it when a number is needed.
     */
    public static void setDriverId(Context context, String driverId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCES_DRIVER_ID, driverId);
        editor.commit();
    }

    public static void setIsRule168(Context context, boolean is168) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCES_RULE_168, is168);
        editor.commit();
    }

    public static void setRouteId(Context context, String routeId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCES_ROUTE_ID, routeId);
        editor.commit();
    }

    public static void setIsMaint(Context context, boolean isMaint) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCES_IS_MAINT, isMaint);
        editor.commit();
    }

    public static void setLocSenderActive(Context context, boolean locSenderActive) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCES_LOC_SENDER_ACTIVE, locSenderActive);
        editor.commit();
    }

    /**
     * Any int is accepted; getStatusName shows "??" for a code that is not one of the STATUS_
     * constants.
     */
    public static void setStatus(Context context, int status) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCES_STATUS, status);
        editor.commit();
    }

    /**
     * target must not be null, because it is unboxed for putInt and a null throws
     * NullPointerException; the same holds for setDailyWeightTarget and setReportedPoints.
     */
    public static void setDailySrvsTarget(Context context, Integer target) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCES_DAILY_SRVS_TARGET, target);
        editor.commit();
    }

    public static void setDailyWeightTarget(Context context, Integer target) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCES_DAILY_WEIGHT_TARGET, target);
        editor.commit();
    }

    public static void setReportedPoints(Context context, Integer points) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREFERENCES_REPORTED_POINTS, points);
        editor.commit();
    }

    /**
     * STATUS_INACTIVE when no status is stored, for example after clearAllPreferences.
     */
    public static int getStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(PREFERENCES_STATUS, STATUS_INACTIVE);
    }

    /**
     * True in the two offline statuses, 22 and 32 (see OfflineDataPusher.setOffline / setOnline).
     */
    public static boolean isOffline(Context context) {
        int status = getStatus(context);
        return status == STATUS_BETWEEN_POINTS_OFFLINE || status == STATUS_IN_POINT_OFFLINE;
    }

    /**
     * Back to STATUS_INACTIVE with no current or next site.
     */
    public static void resetStatus(Context context) {
        // Passing null to both site setters removes their keys, so getCurSiteInfo and
        // getNextSiteInfo return null afterwards.
        setStatus(context, STATUS_INACTIVE);
        setCurSiteInfo(context, null);
        setNextSiteInfo(context, null);
    }

    /**
     * Stores the reply's next point ("nextPoint", a site; absent or null means none) and
     * "openPointsExist" (absent or null is stored as unknown). A next point that cannot be read
     * is logged and stored as none.
     */
    public static void treatNextPoint(JSONObject reply, Context context) {
        // Starts as null, so a missing, null or unreadable next point all end with the key being
        // removed.
        SiteInfo nextSite = null;
        try {
            if (reply.has("nextPoint") && !reply.isNull("nextPoint"))
                nextSite = jsonToSiteInfo(reply.getJSONObject("nextPoint"));
        } catch (JSONException e) {
            AL.logWarning("in treatNextPoint", e);
        }
        // Written on every call, so a reply without "nextPoint" clears any next site stored from
        // an earlier reply.
        setNextSiteInfo(context, nextSite);
        // optBoolean gives false for a value that is neither a boolean nor the text
        // "true"/"false"; an absent key or JSON null passes null, which removes the stored flag.
        setOpenPointsExist(context, reply.has("openPointsExist") && !reply.isNull("openPointsExist") ? reply.optBoolean("openPointsExist") : null);
    }

    /**
     * Maps the stored code to a localized label and falls back to "??" for an unlisted code.
     */
    public static String getStatusName(Context context) {
        int status = getStatus(context);
        switch (status) {
            case STATUS_INACTIVE:
                return context.getString(R.string.status_inactive);
            case STATUS_BETWEEN_POINTS:
                return context.getString(R.string.status_between_points);
            case STATUS_BETWEEN_POINTS_OFFLINE:
                return context.getString(R.string.status_between_points_offline);
            case STATUS_IN_POINT:
                return context.getString(R.string.status_in_point);
            case STATUS_IN_POINT_OFFLINE:
                return context.getString(R.string.status_in_point_offline);
        }
        return "??";
    }

    public static boolean getIsLocSenderActive(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREFERENCES_LOC_SENDER_ACTIVE, false);
    }

    /**
     * Convenience form that first looks up the stored product type.
     */
    public static String getWsAddress(Context context, String operation) {
        return getWsAddress(getProdType(context), operation);
    }

    public static String getTamirAddress(Context context) {
        return isProduction(context) ? "https://reports.example/RestServices/api/DataImport/DriverReports" : "https://reports-qa.example/RestServices/api/DataImport/DriverReports";
    }

    /**
     * Picks the service endpoint for the product type and appends the operation as an "operation"
     * query parameter, without URL encoding.
     */
    public static String getWsAddress(int prodType, String operation) {
        String endUrl = "";
        switch (prodType) {
            case PROD_TYPE_AMNIR:
                endUrl = "https://ws.example:7529/prod/drivers/service_driver";
                break;
            case PROD_TYPE_AMNIR_TEST:
                endUrl = "https://ws.example:7529/test/prod/drivers/service_driver";
                break;
            case PROD_TYPE_TEST:
                endUrl = "https://ws.example:7529/test/testmain/hd/service_driver";
                break;
            case PROD_TYPE_AMNIR_ECLIPSE:
                endUrl = "https://ws.example:7529/test/prod/eclipse/service_driver";
                break;
            case PROD_TYPE_TEST_ECLIPSE:
                endUrl = "https://ws.example:7529/test/testmain/TestMain/service_driver";
                break;
            case PROD_TYPE_AMNIR_ECLIPSE_Y:
                endUrl = "https://ws.example:7537/test/prod/eclipse_y/service_yy";
                break;
        }
        // A code with no case, such as the unset 9, leaves endUrl empty, and the method returns ""
        // without the parameter, so callers can test for an empty result.
        return endUrl.length() == 0 ? endUrl : endUrl + "?operation=" + operation;
    }

    /**
     * Only the production type 0 forces location reporting.
     */
    public static boolean forceReportLocation(Context context) {
        int prodType = getProdType(context);
        return prodType == PROD_TYPE_AMNIR;
    }

    /**
     * Seconds between location sends: 60 for codes 0 and 1, 30 for 2, 3, 4 and 5, and 15 for any
     * other value, including the unset 9.
     */
    public static int getSendIntervalSeconds(Context context) {

        int prodType = Utils.getProdType(context);
        switch (prodType) {
            case Utils.PROD_TYPE_AMNIR:
            case Utils.PROD_TYPE_AMNIR_TEST:
                return 60;
            case Utils.PROD_TYPE_AMNIR_ECLIPSE:
            case Utils.PROD_TYPE_TEST:
            case Utils.PROD_TYPE_AMNIR_ECLIPSE_Y:
            case Utils.PROD_TYPE_TEST_ECLIPSE:
                return 30;
            default:
                return 15;
        }
    }

    /**
     * 900 seconds for every known product code and 120 for any other value, such as the unset 9.
     */
    public static int getOfflineRequestIntervalSeconds(Context context) {

        int prodType = Utils.getProdType(context);
        switch (prodType) {
            case Utils.PROD_TYPE_AMNIR:
            case Utils.PROD_TYPE_AMNIR_TEST:
            case Utils.PROD_TYPE_AMNIR_ECLIPSE:
            case Utils.PROD_TYPE_AMNIR_ECLIPSE_Y:
            case Utils.PROD_TYPE_TEST:
            case Utils.PROD_TYPE_TEST_ECLIPSE:
                return 900;
            default:
                return 120;
        }
    }

    /**
     * Fixed at 180 whatever the product type.
     */
    public static int getMaxSiteConfirmWait() {
        return 180;
    }

    /**
     * Returns true whatever the context.
     */
    public static boolean isTamirActive(Context context) {
        return true;
    }

    /**
     * Only writes the message to the log; nothing appears on screen and the context is not read.
     */
    public static void showWarning(String message, Context context) {
        AL.logWarning(message);
    }

    /**
     * Wraps getOutputMediaFile's result as a file URI; the file already exists on disk when the
     * URI is returned.
     */
    public static Uri getOutputMediaFileUri(int type) throws IOException {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a temporary File for saving an image; returns null for other media types */
    public static File getOutputMediaFile(int type) throws IOException {

        // App-specific external pictures folder. When external storage is unavailable this can be
        // null, and File.createTempFile then uses the system temporary directory.
        File mediaStorageDir = AL_Info.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE){
            // createTempFile inserts a random part between prefix and suffix, so two calls in the
            // same second still get different names. The file is created empty and is not deleted
            // automatically.
            mediaFile = File.createTempFile("IMG_" + timeStamp, ".jpg", mediaStorageDir);
        } else {
            return null;
        }

        return mediaFile;
    }

    public static void beep() {
        // A new ToneGenerator is made on each call and released once its tone has ended.
        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        // A 200 ms tone on the alarm stream at volume 100, the top of ToneGenerator's 0–100 range.
        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        // The release is posted to the main looper 300 ms later, so the method returns at once and
        // the 100 ms margin keeps the release from cutting the tone short.
        new Handler(Looper.getMainLooper()).postDelayed(toneG::release, 300);
    }

    /**
     * Copies server-wide values from a reply into AL_Pref. The two driver flags change only when
     * the reply carries them as non-null values, so a reply without them keeps the earlier values;
     * the server version, in contrast, is written on every call.
     */
    public static void treatReplyGlobals(JSONObject result) {
        if (result.has("isReclamatePoDriver") && !(result.isNull("isReclamatePoDriver"))) {
            // Read before the put so that a change can be logged.
            boolean oldIsReclamatePoDriver = isReclamatePoDriver();
            boolean isReclamatePoDriver;
            try {
                // getBoolean also accepts the text "true" or "false"; any other value throws and
                // is stored as false.
                isReclamatePoDriver = result.getBoolean("isReclamatePoDriver");
            } catch (JSONException e) {
                isReclamatePoDriver = false;
            }
            AL_Pref.put(PREFERENCES_IS_RECLAMATE_PO, isReclamatePoDriver);
            if (isReclamatePoDriver != oldIsReclamatePoDriver) {
                AL.logInfo("isReclamatePoDriver changed from " + oldIsReclamatePoDriver + " to " + isReclamatePoDriver);
            }
        }
        if (result.has("isPilotDriver") && !(result.isNull("isPilotDriver"))) {
            boolean oldIsPilotDriver = isPilotDriver();
            boolean isPilotDriver;
            try {
                isPilotDriver = result.getBoolean("isPilotDriver");
            } catch (JSONException e) {
                isPilotDriver = false;
            }
            AL_Pref.put(PREFERENCES_IS_PILOT, isPilotDriver);
            if (isPilotDriver != oldIsPilotDriver) {
                AL.logInfo("isPilot changed from " + oldIsPilotDriver + " to " + isPilotDriver);
            }
        }
        // A missing, null or non-numeric version is stored as -1, the same value getServerVersion
        // returns when nothing is stored.
        long serverVersion = -1;
        if (result.has("serverVersion") && !result.isNull("serverVersion")) {
            try {
                serverVersion = result.getLong("serverVersion");
            } catch (JSONException e) {
                serverVersion = -1;
            }
        }
        AL_Pref.put(PREFERENCES_SERVER_VERSION, serverVersion);

    }

    /**
     * Turns decimal degrees into the EXIF GPS strings used by embedGeoInJpeg: the sign goes into
     * the reference letter and the magnitude into convert.
     */
    public static class GPS {

        /**
         * Zero counts as positive, so the zero coordinates written in privacy mode are tagged "N"
         * and "E".
         */
        public static String latitudeRef(double y) {
            return y < 0 ? "S" : "N";
        }

        public static String longitudeRef(double x) {
            return x < 0 ? "W" : "E";
        }

        /**
         * Returns the absolute value of a latitude or longitude formatted as EXIF
         * degrees/minutes/seconds rationals, e.g. 3/1,25/1,46500/1000,
         *
         * @param latitude the latitude or longitude
         * @return String comma delimited degrees, minutes and seconds
         */
        public static final synchronized String convert(double latitude) {
            // The method is synchronized, so calls from different threads run one at a time even
            // though each builds its own StringBuilder.
            StringBuilder sb = new StringBuilder(20);

            // The sign is dropped here; latitudeRef and longitudeRef carry it.
            latitude = Math.abs(latitude);
            int degree = (int) latitude;

            // Works on the fraction left after whole degrees: for 32.5, 32.5*60 = 1950, minus
            // 32*60 = 1920, leaves 30 minutes.
            latitude *= 60;
            latitude -= degree * 60.0d;

            int minute = (int) latitude;
            latitude *= 60;
            latitude -= minute * 60.0d;

            // Seconds are kept in thousandths by truncation. Finishing the 32.5 example: the
            // minute is 30, 30*60 - 30*60 = 0, so second is 0 and the result is
            // "32/1,30/1,0/1000,". For -34.25 the result is "34/1,15/1,0/1000,".
            int second = (int) (latitude * 1000.0d);

            sb.setLength(0);
            sb.append(degree);
            sb.append("/1,");
            sb.append(minute);
            sb.append("/1,");
            sb.append(second);
            sb.append("/1000,");

            return sb.toString();
        }

    }

    public static boolean isPilotDriver() {
        return AL_Pref.getBoolean(PREFERENCES_IS_PILOT, false);
    }

    public static boolean isReclamatePoDriver() {
        return AL_Pref.getBoolean(PREFERENCES_IS_RECLAMATE_PO, false);
    }

    /**
     * Copies picture from JPEG byte array to EXIF interleaved-format byte array, including GPS information
     *
     * @param jpeg - picture info as JPEG byte array
     * @param location - can be null
     * @param privacy - when true, zero coordinates are written instead of the real location
     * @return EXIF interleaved-format picture, or null on failure
     */
    public static byte[] embedGeoInJpeg(byte[] jpeg, Location location, boolean privacy) {

        // The EXIF time is the location's own time when a location is given and the current time
        // otherwise, and it is written even in privacy mode.
        String geoDateTime = Utils.exifDateTimeFormat.format((location != null) ? new Date(location.getTime()) : new Date());

        double lng = 0.0d;
        double lat = 0.0d;

        // In privacy mode, or with no location, both coordinates stay 0.0 and are written as
        // 0/1,0/1,0/1000 with references N and E.
        if (!privacy) {
            lng = (location != null) ? location.getLongitude() : 0.0d;
            lat = (location != null) ? location.getLatitude() : 0.0d;
        }

        byte[] result = null;

        try {
            // ExifInterface here edits a file by path, so the bytes make a round trip through a
            // temporary JPEG in the pictures folder.
            File f = Utils.getOutputMediaFile(Utils.MEDIA_TYPE_IMAGE);

            String filePathName = f.getPath();

            // Write JPEG image to file
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(jpeg);
            fos.close();

            // Only the four GPS tags and TAG_DATETIME are set; other tags read from the JPEG stay
            // when saveAttributes rewrites the file.
            ExifInterface jpegExif = new ExifInterface(filePathName);
            jpegExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Utils.GPS.convert(lat));
            jpegExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Utils.GPS.convert(lng));
            jpegExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, Utils.GPS.latitudeRef(lat));
            jpegExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, Utils.GPS.longitudeRef(lng));

            jpegExif.setAttribute(ExifInterface.TAG_DATETIME, geoDateTime);


            // saveAttributes rewrites the file, so its length is taken only after this call.
            jpegExif.saveAttributes();

            // The result is sized from the saved file, so it holds the image with its new EXIF
            // block and its length can differ from the input's.
            int fileLen = (int) f.length();
            int readTotal = 0, readCurrent;
            result = new byte[fileLen];
            InputStream bis;
            try {
                bis = new FileInputStream(f);

                readCurrent = bis.read(result, 0, fileLen);

                while (readCurrent > 0 && readTotal < fileLen - 1) {
                    readTotal += readCurrent;
                    readCurrent = bis.read(result, readTotal, fileLen - readTotal);
                }
                bis.close();
            } catch (IOException e) {
                AL.logWarning(e);
            }

            // The temporary file is removed once its bytes have been read into memory.
            f.delete();
        } catch (IOException e) {
            AL.logWarning("in embedGeoInJpeg", e);
            e.printStackTrace();
        }


        return result;
    }


    /**
     * Builds a SiteInfo from one point object of a reply. Each field is set only when its key is
     * present and not JSON null; otherwise it keeps the SiteInfo default. A value of the wrong
     * kind, such as text where getInt expects a number, throws JSONException and the whole point
     * is lost, and treatNextPoint then stores no next point.
     */
    public static SiteInfo jsonToSiteInfo(JSONObject jsonObject) throws JSONException {
        SiteInfo siteInfo = new SiteInfo();
        if (jsonObject.has("id") && !jsonObject.isNull("id")) {
            siteInfo.id = jsonObject.getInt("id");
        }
        if (jsonObject.has("name") && !jsonObject.isNull("name")) {
            siteInfo.name = jsonObject.getString("name");
        }


        if (jsonObject.has("quantityType") && !jsonObject.isNull("quantityType")) {
            siteInfo.quantityType = jsonObject.getString("quantityType");
        }
        if (jsonObject.has("quantityMinValue") && !jsonObject.isNull("quantityMinValue")) {
            siteInfo.quantityMinValue = jsonObject.getInt("quantityMinValue");
        }
        if (jsonObject.has("quantityMaxValue") && !jsonObject.isNull("quantityMaxValue")) {
            siteInfo.quantityMaxValue = jsonObject.getInt("quantityMaxValue");
        }


        if (jsonObject.has("address") && !jsonObject.isNull("address")) {
            siteInfo.address = jsonObject.getString("address");
        }
        if (jsonObject.has("sourceAndPoint") && !jsonObject.isNull("sourceAndPoint")) {
            siteInfo.sourceAndPoint = jsonObject.getString("sourceAndPoint");
        }
        if (jsonObject.has("contactName") && !jsonObject.isNull("contactName")) {
            siteInfo.contactName = jsonObject.getString("contactName");
        }
        if (jsonObject.has("contactPhone") && !jsonObject.isNull("contactPhone")) {
            siteInfo.contactPhone = jsonObject.getString("contactPhone");
        }
        if (jsonObject.has("driverRemark") && !jsonObject.isNull("driverRemark")) {
            siteInfo.driverRemark = jsonObject.getString("driverRemark");

            // replace line break characters in the remark with spaces
            siteInfo.driverRemark = siteInfo.driverRemark.replaceAll("\r\n", " ");
            // The two-character sequence is replaced first, so "a\r\nb" becomes "a b" with one
            // space; the single-character replacements then catch any lone line feed or carriage
            // return.
            siteInfo.driverRemark = siteInfo.driverRemark.replaceAll("\n", " ");
            siteInfo.driverRemark = siteInfo.driverRemark.replaceAll("\r", " ");
        }
        if (jsonObject.has("first") && !jsonObject.isNull("first")) {
            siteInfo.isFirst = jsonObject.getBoolean("first");
        }
        if (jsonObject.has("last") && !jsonObject.isNull("last")) {
            siteInfo.isLast = jsonObject.getBoolean("last");
        }

        if (jsonObject.has("driverAssistant") && !jsonObject.isNull("driverAssistant")) {
            siteInfo.isDriverAssistant = jsonObject.getBoolean("driverAssistant");
        }

        if (jsonObject.has("lat") && !jsonObject.isNull("lat")) {
            siteInfo.lat = jsonObject.getDouble("lat");
        }
        if (jsonObject.has("lng") && !jsonObject.isNull("lng")) {
            siteInfo.lng = jsonObject.getDouble("lng");
        }
        if (jsonObject.has("lastVisitLat") && !jsonObject.isNull("lastVisitLat")) {
            siteInfo.lastVisitLat = jsonObject.getDouble("lastVisitLat");
        }
        if (jsonObject.has("lastVisitLng") && !jsonObject.isNull("lastVisitLng")) {
            siteInfo.lastVisitLng = jsonObject.getDouble("lastVisitLng");
        }
        if (jsonObject.has("lastVisitAccuracy") && !jsonObject.isNull("lastVisitAccuracy")) {
            siteInfo.lastVisitAccuracy = jsonObject.getInt("lastVisitAccuracy");
        }

        if (jsonObject.has("last") && !jsonObject.isNull("last")) {
            siteInfo.isLast = jsonObject.getBoolean("last");
        }


        if (jsonObject.has("pictureNeeded") && !jsonObject.isNull("pictureNeeded")) {
            siteInfo.pictureNeeded = jsonObject.getBoolean("pictureNeeded");
        }

        if (jsonObject.has("pictureBeforeStartNeeded") && !jsonObject.isNull("pictureBeforeStartNeeded")) {
            siteInfo.pictureBeforeStartNeeded = jsonObject.getBoolean("pictureBeforeStartNeeded");
        }
        if (jsonObject.has("bagsNeeded") && !jsonObject.isNull("bagsNeeded")) {
            siteInfo.bagsNeeded = jsonObject.getBoolean("bagsNeeded");
        }
        if (jsonObject.has("containersNeeded") && !jsonObject.isNull("containersNeeded")) {
            siteInfo.containersNeeded = jsonObject.getBoolean("containersNeeded");
        }
        if (jsonObject.has("signNeeded") && !jsonObject.isNull("signNeeded")) {
            siteInfo.signNeeded = jsonObject.getBoolean("signNeeded");
        }
        if (jsonObject.has("scanNeeded") && !jsonObject.isNull("scanNeeded")) {
            siteInfo.scanNeeded = jsonObject.getBoolean("scanNeeded");
        }

        if (jsonObject.has("visited") && !jsonObject.isNull("visited")) {
            siteInfo.visited = jsonObject.getBoolean("visited");
        }
        if (jsonObject.has("skipped") && !jsonObject.isNull("skipped")) {
            siteInfo.skipped = jsonObject.getBoolean("skipped");
        }
        if (jsonObject.has("status") && !jsonObject.isNull("status")) {
            siteInfo.status = jsonObject.getInt("status");
        }

        // Copied element by element into an int array; each element must be numeric, or getInt
        // throws and the whole site fails.
        if (jsonObject.has("skipReasonsRequiringSignature") && !jsonObject.isNull("skipReasonsRequiringSignature")) {
            JSONArray jsonArray = jsonObject.getJSONArray("skipReasonsRequiringSignature");
            siteInfo.skipReasonsRequiringSignature = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                siteInfo.skipReasonsRequiringSignature[i] = jsonArray.getInt(i);
            }
        }

        if (jsonObject.has("noLocationRep") && !jsonObject.isNull("noLocationRep")) {
            siteInfo.noLocationRep = jsonObject.getBoolean("noLocationRep");
        }

        if (jsonObject.has("isTamir") && !jsonObject.isNull("isTamir")) {
            siteInfo.isTamir = jsonObject.getBoolean("isTamir");
        }

        if (jsonObject.has("isTamirNoSend") && !jsonObject.isNull("isTamirNoSend")) {
            siteInfo.isTamirNoSend = jsonObject.getBoolean("isTamirNoSend");
        }

        if (jsonObject.has("isQuantityAfter") && !jsonObject.isNull("isQuantityAfter")) {
            siteInfo.isQuantityAfter = jsonObject.getBoolean("isQuantityAfter");
        }

        if (jsonObject.has("barcode") && !jsonObject.isNull("barcode")) {
            siteInfo.barcode = jsonObject.getString("barcode");
        }

        if (jsonObject.has("noPicNeededForRmk") && !jsonObject.isNull("noPicNeededForRmk")) {
            siteInfo.noPicNeededForRmk = jsonObject.getBoolean("noPicNeededForRmk");
        }

        // Each container object must carry "id", "name" and "qty"; jsonToContainerInfo throws when
        // one is missing, and that aborts the whole site.
        if (jsonObject.has("containers") && !jsonObject.isNull("containers")) {
            JSONArray jsonArray = jsonObject.getJSONArray("containers");
            siteInfo.containers = new ContainerInfo[jsonArray.length()];
            for (int i = 0; i < siteInfo.containers.length; i++) {
                ContainerInfo conInf = jsonToContainerInfo(jsonArray.getJSONObject(i));
                siteInfo.containers[i] = conInf;
            }
        }


        return siteInfo;
    }

    /**
     * Uses getString and getInt without has/isNull checks, so all three keys are required;
     * getString turns a numeric id into its text.
     */
    public static ContainerInfo jsonToContainerInfo(JSONObject conObject) throws JSONException {
        ContainerInfo containerInfo = new ContainerInfo();
        containerInfo.id = conObject.getString("id");
        containerInfo.name = conObject.getString("name");
        containerInfo.qty = conObject.getInt("qty");
        return containerInfo;
    }

    /**
     * Writes loadQty and remark rather than the qty that jsonToContainerInfo reads, so the two
     * methods are not inverses. JSONObject.put with a null value removes the key, so null fields
     * are left out of the object.
     */
    public static JSONObject containerInfoToJson(ContainerInfo containerInfo) throws JSONException {
        JSONObject conObject = new JSONObject();
        conObject.put("id", containerInfo.id);
        conObject.put("name", containerInfo.name);
        conObject.put("loadQty", containerInfo.loadQty);
        conObject.put("remark", containerInfo.remark);
        return conObject;
    }


    /*
    Write the object to a Base64 string.
     */
    public static String serializeToString(Serializable s) {
        // Standard Java serialization, then Base64 with NO_WRAP so the result has no line breaks
        // and fits in one preference string. The argument's class and everything it references
        // must be Serializable; otherwise writeObject throws, and that is logged and rethrown as
        // an Error.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(s);
            oos.close();
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            AL.logWarning(e);
            throw new Error("Serialize error: " + e.getMessage());
        }

    }

    /*
        Read the object from Base64 string.
        */
    public static Object deSerializeFromString(String s)  {
        Object o = null;
        ObjectInputStream ois = null;
        // Must be decoded with the same NO_WRAP flag that serializeToString uses.
        byte [] data = Base64.decode(s, Base64.NO_WRAP );
        try {

            ois = new ObjectInputStream(
                    new ByteArrayInputStream(data ));
            // Any failure here, such as bytes cut short or a stored class that no longer matches
            // its current definition, is logged and gives null, which callers treat like an absent
            // value.
            o  = ois.readObject();
        } catch (Exception e) {
            AL.logWarning(e);
        } finally {
            try {
                if (ois != null) ois.close();
            } catch (Throwable th){}
        }

        return o;
    }

    /**
     * Builds the current local time as HH:mm:ss, with each part padded to two digits; for example,
     * 9:05:07 becomes "09:05:07".
     */
    public static String nowHhmmss() {
        GregorianCalendar now = new GregorianCalendar();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);

        StringBuilder sb = new StringBuilder();
        if (hour < 10) sb.append('0');
        sb.append(hour);
        sb.append(':');
        if (minute < 10) sb.append('0');
        sb.append(minute);
        sb.append(':');
        if (second < 10) sb.append('0');
        sb.append(second);
        return sb.toString();
    }

    /**
     * compress jpeg byte array, trying to reach the size limit
     * @return compressed jpeg, or null on failure
     */
    public static byte[] compressJPEG(byte[] jpeg, int sizeLimit) {
        //1. Trying to compress only quality
        //2. Trying to compress quality after scaling down by half
        //3. If nothing fits, return the last (scaled, lowest quality) result

        // if file size < sizeLimit, do nothing and return
        if (jpeg.length <= sizeLimit)
            return jpeg;

        // read image
        Bitmap bitmap = null;
        // Input at or under the limit comes back as the same array. Otherwise the first
        // re-encoding within the limit wins: full size at qualities 99, 90, 70 and 50, then half
        // size at 90 down to 1. If none fits, the half-size quality-1 result is returned even
        // though it exceeds the limit.
        ByteArrayOutputStream compressedByteArrayOutputStream = null;
        byte[] compressed = null;
        try {

            //Read the bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            ByteArrayInputStream bitmapInputStream = new ByteArrayInputStream(jpeg);
            // decodeStream returns null for data it cannot decode; the next compress call then
            // throws, and the catch returns null.
            bitmap = BitmapFactory.decodeStream(bitmapInputStream, null, options);
            bitmapInputStream.close();

            ////1. Trying to compress quality
            int[] qualities = new int[]{99, 90, 70, 50};
            for (int curQuality : qualities) {
                // The buffer size is only a starting capacity; a negative sizeLimit makes this
                // constructor throw, which also ends in null.
                compressedByteArrayOutputStream = new ByteArrayOutputStream(sizeLimit);
                bitmap.compress(Bitmap.CompressFormat.JPEG, curQuality, compressedByteArrayOutputStream);
                compressed = compressedByteArrayOutputStream.toByteArray();
                compressedByteArrayOutputStream.close();
                if (compressed.length <= sizeLimit) {
                    return compressed;
                }
            }

            ////2. Trying to compress quality + scale
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.5), (int) (bitmap.getHeight() * 0.5), true);
            // Halving a 4000x3000 bitmap gives 2000x1500, a quarter of the pixels. A side of 1
            // pixel truncates to 0, which createScaledBitmap rejects, so such images end in null.
            // The original is recycled only when a new bitmap was made, because createScaledBitmap
            // can return the same object.
            if (bitmap != bitmap2)
                bitmap.recycle();

            //Trying to compress quality again
            int[] qualities2 = new int[]{90, 70, 50, 20, 10, 1};
            // Quality goes down to 1; after the last pass, compressed holds the quality-1 result
            // that is returned when nothing fit.
            for (int curQuality : qualities2) {
                compressedByteArrayOutputStream = new ByteArrayOutputStream(sizeLimit);
                bitmap2.compress(Bitmap.CompressFormat.JPEG, curQuality, compressedByteArrayOutputStream);
                compressed = compressedByteArrayOutputStream.toByteArray();
                if (compressed.length <= sizeLimit) {
                    return compressed;
                }
            }

            // 3. return whatever you managed to get to
            return compressed;

        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Signed north–south distance in meters between two latitudes in degrees, using a cosine
     * series in the mean latitude for meters per degree. At the equator the factor is 111132.954 -
     * 559.822 + 1.175 = 110574.307, so a 0.01 degree step there is about 1105.7 m, and a southward
     * step gives a negative value.
     */
    private static double latDiffToMeters(double lat1, double lat2) {
        double medLat = Math.toRadians((lat1 + lat2) * 0.5); // we need radians
        return (lat2 - lat1) * (111132.954 - 559.822*Math.cos(2*medLat) + 1.175*Math.cos(4*medLat));
    }


    /**
     * Signed east–west distance in meters for a longitude difference at a given latitude, using
     * the radius of that latitude's circle on an ellipsoid with the two radii below.
     */
    private static double lngDiffToMeters(double lng1, double lng2, double lat) {
        final double EQUATOR = 6378137.0;
        final double POLAR = 6356752.3142;

        // we need latitude in radians
        double latRad = Math.toRadians(lat);

        // calculate local earth radius (r changes depending on the latitude as the earth is not a sphere)
        double ratio = POLAR / EQUATOR;
        double tan = Math.tan(latRad);
        double atan = Math.atan(ratio * tan);
        double cos = Math.cos(atan);
        // At latitude 0 the cosine is 1 and localR equals EQUATOR; toward the poles localR shrinks
        // toward 0.
        double localR = EQUATOR * cos;

        // For the found r calculate the distance between longitudes:
        // the (diff in longitude)/360 part of the circle perimeter (2PI * r).
        double meters = Math.PI * localR * (lng2 - lng1) / 180;
        // At latitude 0, one degree gives π·6378137/180, about 111319.5 m.
        return meters;
    }

    /**
     * Treats the two differences as the legs of a flat right triangle. Example: (0,0) to (0,1)
     * gives x ≈ 111319.5 and y = 0, about 111.3 km; the legs' signs do not matter because both are
     * squared.
     */
    public static double airDistanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double y = latDiffToMeters(lat1, lat2);
        double x = lngDiffToMeters(lng1, lng2, (lat1+lat2)*0.5);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * The chosen format resource gets sourceAndPoint as {0} and name as {1}, and isTamir selects
     * between the two formats; MessageFormat treats single quotes in the pattern as quoting.
     */
    public static String getPointName(SiteInfo info, Context context) {
        return MessageFormat.format(context.getString(info.isTamir ? R.string.Utils_point_name_format_tamir : R.string.Utils_point_name_format), info.sourceAndPoint, info.name);
    }

    /**
     * THREAD_POOL_EXECUTOR lets tasks run in parallel rather than one at a time on AsyncTask's
     * default serial executor.
     */
    public static void executeAsyncTask(AsyncTask asyncTask) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static String getVersionName(Context context) {
        String versionName = "Unknown";
        try {
            // Looks up the package by a fixed name rather than by getPackageName() as
            // getClientVersion does; if that name is not installed, the result stays "Unknown".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("il.co.evvelia.amnir.amnirdriver", 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return  versionName;
    }

    /**
     * Warns the driver with a beep and a short toast when the last location shows a speed of at
     * least 13 km/h after its uncertainty is subtracted. A location older than 5 seconds, a
     * missing location or one without speed skips the warning. The method returns false on every
     * path, so the warning is its only effect.
     */
    public static boolean treatReportingWhileDriving(Context context) {
        if (Utils.knownLocationTime < System.currentTimeMillis() - (1000 * 5)) // if the last known location time is longer than 5 seconds, it is 'old' location
            return false;

        if (Utils.knownLocation == null)
            return false;

        // Works on a copy, so a new location stored in knownLocation during the check does not
        // change the values read below.
        Location location = new Location(Utils.knownLocation);

        if (!location.hasSpeed())
            return false;

        float speed = location.getSpeed();

        float accuracy = 0;
        if (location.hasSpeedAccuracy())
            accuracy = location.getSpeedAccuracyMetersPerSecond();

        // The threshold is in km/h; speed and accuracy are converted from m/s by multiplying by
        // 3.6 before the comparison.
        float maxSpeedKmhToAllowReport = 13;

        // convert from m/s to kmh
        speed *= 3.6f;
        accuracy *= 3.6f;

        // Subtracting the accuracy gives the lowest speed consistent with the reading. Example: 5
        // m/s with 1 m/s accuracy is 18 - 3.6 = 14.4 km/h, not under 13, so the warning shows; 3
        // m/s with no accuracy is 10.8 km/h and passes quietly.
        if ((speed - accuracy) < maxSpeedKmhToAllowReport) {
            // let the report happen
            return false;
        }

        // the driver seems to be driving: warn with the measured speed

        int speedInt = Math.round(speed);
        int accuracyInt = Math.round(accuracy);

        // let's show the driver the speed we think he is moving
        String message;
        // The message shows the rounded speed and, when known, the rounded uncertainty; a
        // double-quote character is passed as the second argument.
        if (location.hasSpeedAccuracy()) {
            message = MessageFormat.format(context.getString(R.string.Utils_drive_reject), "" + speedInt, "\"", "" + accuracyInt);
        } else {
            message = MessageFormat.format(context.getString(R.string.Utils_drive_reject_unknown), "" + speedInt, "\"");
        }

        Utils.beep();

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        return false;
    }

    // return true if the app is running with production parameters
    public static boolean isProduction(Context context) {
        // Only code 0 counts as production; every other code, including the unset 9, counts as
        // test.
        return getProdType(context) == PROD_TYPE_AMNIR;
    }

    /**
     * Builds driverId_siteId_time with a "test_" prefix outside production. The time is 12
     * local-time digits, two each for year, month, day, 24-hour hour, minute and second; for
     * example, driver "17" and site 42 give "test_17_42_" followed by those digits.
     */
    public static String getExternalIdForTamir(Context context, int siteId, long timestamp) {
        // driverId_siteId_yyLLddhhmmss
        String date = new SimpleDateFormat("yyLLddHHmmss", Locale.US).format(new Date(timestamp));

        // add test_ if it is not production
        String preid = isProduction(context) ? "" : "test_";

        return preid + Utils.getDriverId(context) + "_" + siteId + "_" + date;
    }


    /**
     * Returns the stored record, or creates and stores a fresh VisitedAndSkipped when nothing is
     * stored, when the text cannot be read or when the record's isResetNeeded says so; callers
     * therefore never get null.
     */
    public static VisitedAndSkipped getVisitedAndSkipped(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        String s = preferences.getString(PREFERENCES_VISAITED_AND_SKIPPED, null);
        VisitedAndSkipped visitedAndSkipped;
        if (s == null || s.length() == 0) {
            visitedAndSkipped = new VisitedAndSkipped(context);
            setVisitedAndSkipped(context, visitedAndSkipped);

        } else {
            visitedAndSkipped = (VisitedAndSkipped) deSerializeFromString(s);
            // The stored object decides whether it is out of date; one that cannot be deserialized
            // is replaced as well.
            if (visitedAndSkipped == null || visitedAndSkipped.isResetNeeded(context)) {
                // reset the contents
                visitedAndSkipped = new VisitedAndSkipped(context);
                setVisitedAndSkipped(context, visitedAndSkipped);
            }
        }
        return visitedAndSkipped;
    }

    public static void setVisitedAndSkipped(Context context, VisitedAndSkipped visitedAndSkipped) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        if (visitedAndSkipped != null) {
            editor.putString(PREFERENCES_VISAITED_AND_SKIPPED, serializeToString(visitedAndSkipped));
        } else {
            editor.remove(PREFERENCES_VISAITED_AND_SKIPPED);
        }

        editor.commit();
    }

    /**
     * store the site visit or skip in preferences, and in offline mode remove the site from the open sites
     */
    public static void treatSiteVisitedOrSkipped(int siteId, boolean visited, Context context) {
        // Reading through getVisitedAndSkipped may first reset an out-of-date record, in which
        // case the id is added to the fresh one.
        VisitedAndSkipped visitedAndSkipped = getVisitedAndSkipped(context);
        if (visited) {
            visitedAndSkipped.addVisited(siteId);
        }
        else {
            visitedAndSkipped.addSkipped(siteId);
        }
        setVisitedAndSkipped(context, visitedAndSkipped);

        // This read can also drop data from an earlier day; then there is nothing to trim, and
        // only the visit record changes.
        DataForOffline dfo = getDataForOffline(context);
        if (dfo != null) {
            // in offline mode, we need also to remove the site from dfo
            // create new empty array of required size
            int reqLength = Math.max(dfo.openSites.length - 1, 0);
            // One slot fewer than the open sites, since exactly one entry is expected to match; an
            // empty list gives length 0 and is stored back empty.
            SiteInfo[] newArr = new SiteInfo[reqLength];
            int newArrLength = 0;
            // Copies every entry whose id differs. With ids 4, 7, 9 and siteId 7, the new array is
            // filled exactly with 4 and 9. With siteId 5 nothing matches, so the third kept entry
            // finds the array full and the method returns before storing; the offline data stays
            // as it was, while the visit record above is already saved.
            for (SiteInfo siteInfo : dfo.openSites) {
                if (siteInfo.id != siteId) {
                    // the site is not in the open sites: leave them unchanged
                    if (newArrLength >= reqLength)
                        return;
                    newArr[newArrLength++] = siteInfo;
                }
            }
            // Replaces the array inside the copy that was read; setDataForOffline then serializes
            // it back, and that is what makes the change last.
            dfo.openSites = newArr;

            setDataForOffline(context, dfo);
        }

    }


    /**
     * Empties every key in the PREFERENCES_NAME file, including driver id, route, product type and
     * status, so the getters then return their defaults, for example PROD_TYPE_UNKNOWN and
     * STATUS_INACTIVE.
     */
    public static void clearAllPreferences(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(Utils.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  settings.edit();
        editor.clear();
        editor.commit();
    }

}
