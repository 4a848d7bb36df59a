/*
 * Reads a single string resource under a chosen locale by building a configuration context from a
 * copy of the current configuration, which leaves the app's displayed language untouched.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.Locale;

/**
 * Access to the app's resources in a language other than the current one.
 */
public final class Language
{
    private Language() { /* static class */ }

    /**
     * Reads a string resource as it is given for the locale, whatever language the app shows.
     * A string that has no translation for the locale comes in the default language.
     *
     * @param locale  the language to read the string in
     * @param id      the string resource
     * @param context any context of the app
     * @return the string in that language
     */
    @NonNull
    public static String getLocaleStringResource(@NonNull Locale locale, @StringRes int id, @NonNull Context context)
    {
        // The configuration is copied so that setting the locale does not change the one the app's
        // resources use.
        final Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // A new configuration context is created on every call; nothing is cached.
        return context.createConfigurationContext(configuration).getResources().getString(id);
    }
}
