/*
 * Stores and reads single values in one private SharedPreferences file of the Application held in
 * AL. Each put writes one key and commits synchronously, so the caller waits until the value is on
 * disk. Each getter reads the same file with a caller-supplied default. Serializable values are
 * stored as Base64 text through AL_Conversions and must be read back with getSerializable.
 */
package il.co.evvelia.aipmlib;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class AL_Pref {

    // constructor
    private AL_Pref() { }

    /**
     * Not final, so changing it sends every later put and get to a different file; values already
     * written stay in the old one.
     */
    public static String PREFERENCES_NAME = "preferences";

    public static void put(String key, int value) {
        SharedPreferences.Editor editor = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void put(String key, float value) {
        SharedPreferences.Editor editor = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void put(String key, boolean b) {
        SharedPreferences.Editor editor = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, b);
        editor.commit();
    }

    /**
     * A null value removes the key, so a later getString returns the caller's default rather than
     * null.
     */
    public static void put(String key, String value) {
        SharedPreferences.Editor editor = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        if (value == null)
            editor.remove(key);
        else
            editor.putString(key, value);
        editor.commit();
    }

    public static void put(String name, long value) {
        SharedPreferences.Editor editor = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(name, value);
        editor.commit();
    }

    /**
     * Also removes the key on null. Otherwise it stores the serialized Base64 text as a string,
     * and serialization errors surface as an Error.
     */
    public static void put(String name, Serializable value) {
        SharedPreferences.Editor editor = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        if (value == null)
            editor.remove(name);
        else
            editor.putString(name, AL_Conversions.serializeToString(value));
        editor.commit();
    }

    /**
     * SharedPreferences throws ClassCastException when a key holds another type, so each key must
     * be read with the getter that matches its put.
     */
    public static int getInt(String key, int defaultValue) {
        SharedPreferences prefs = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public static float getFloat(String key, float defaultValue) {
        SharedPreferences prefs = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getFloat(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences prefs = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        SharedPreferences prefs = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Returns null when the key is absent or the object cannot be rebuilt. A stored plain string
     * that is not valid Base64 makes decoding throw instead. Callers cast the result themselves.
     */
    public static Object getSerializable(String key) {
        SharedPreferences prefs = AL.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String ss = prefs.getString(key, null);
        if (ss == null)
            return null;
        return AL_Conversions.deSerializeFromString(ss);
    }
}
