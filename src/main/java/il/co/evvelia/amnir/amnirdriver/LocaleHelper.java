/*
 * Keeps a user-chosen UI language in default shared preferences and applies it to the default
 * Locale and to a context's resource configuration. setLocale stores and applies a new language;
 * loadLocale reapplies the stored one, or the current default locale's language if none was saved.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
        private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

        /**
         * Actual Locale setting, in 3 steps...
         * @param context - context whose resources get updated
         * @param language - new language string
         */
        public static void setLocale(Context context, String language) {
            persist(context, language);
            updateResources(context, language);
            persist(context, language);
        }

        /**
         * regular Locale getter
         * @return stored language setting
         */
        public static String getLanguage(Context context) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The fallback reads Locale.getDefault(), which updateResources itself changes.
            return preferences.getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
        }

        /**
         * Will check current lang and update the resources.
         */
        public static void loadLocale(Context context) {
            String language = getLanguage(context);
            updateResources(context, language);
        }

        private static void persist(Context context, String language) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(SELECTED_LANGUAGE, language);
            // apply writes to disk in the background, but getLanguage sees the new value at once.
            editor.apply();
        }

        private static void updateResources(Context context, String language) {
            // Built from a bare language code such as "en", so the locale has no country part.
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(locale);
            // Only this context's resources change; strings loaded earlier stay in the old
            // language.
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }


}
