/*
 * Stores the chosen language in the default shared preferences under SELECTED_LANGUAGE and applies
 * it to a Context. onAttach reads the stored code, falling back to the device language or a given
 * default, and setLocale both saves the code and applies it. Applying goes through
 * updateResourcesLegacy, which maps the app's own codes to Locale objects, sets the JVM default
 * locale and rewrites the Configuration of the context's Resources in place before returning the
 * same context.
 */
package com.pelvevan.aftertime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";
    /**
     * Example: with nothing stored on a device set to German, lang is "de", which reaches the last
     * branch of updateResourcesLegacy and becomes Locale de.
     */
    public static Context onAttach(Context context) {
        String lang = getPersistedData(context, Locale.getDefault().getLanguage());
        return setLocale(context, lang);
    }
    public static Context onAttach(Context context, String defaultLanguage) {
        String lang = getPersistedData(context, defaultLanguage);
        return setLocale(context, lang);
    }

    public static String getLanguage(Context context) {
        return getPersistedData(context, Locale.getDefault().getLanguage());
    }

    public static Context setLocale(Context context, String language) {
        // Saving first means a later onAttach or getLanguage returns this code; apply updates the
        // in-memory preferences at once even though the disk write happens later.
        persist(context, language);

        return updateResourcesLegacy(context, language);
    }

    private static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    private static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(SELECTED_LANGUAGE, language);
        editor.apply();
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale=null;
        // Codes shared with LanguagePickActivity are translated here; for example "por" becomes
        // Locale pt and "zhsg" becomes zh with country sg. language must not be null, since equals
        // is called on it.
        if(language.equals("zhtw")) locale = new Locale("zh", "tw");
        else if(language.equals("zhsg")) locale = new Locale("zh", "sg");
        else if(language.equals("fil")) locale = new Locale("fil", "ph");
        else if(language.equals("por")) locale = new Locale("pt");
        else if(language.equals("ru")) locale = new Locale("ru");
        else if(language.equals("es")) locale = new Locale("es");
        else if(language.equals("ita")) locale = new Locale("it");
        else if(language.equals("fra")) locale = new Locale("fr");
        else if(language.equals("jap")) locale = new Locale("ja");
        else locale = new Locale(language); // "en", and a device language that none of the above maps

        Locale.setDefault(locale);
        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        // Setting the deprecated locale field and calling updateConfiguration changes this
        // Resources object itself, which is why the context passed in can be returned unchanged.
        configuration.locale = locale;

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
