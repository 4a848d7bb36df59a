/*
 * Checks that Language.getLocaleStringResource reads a string resource in the locale it is given,
 * here German, without changing what the context returns afterwards.
 */
package de.belmeza.yellowfleetapp.core.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import de.belmeza.yellowfleetapp.activities.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Status texts stored for the portal are read in German, whatever language the app shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguageTest {

    @Test
    public void readsTheStringOfTheGivenLocale() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("Done", context.getString(R.string.done_status));
        // Same resource id as above, read through the German locale.
        assertEquals("Erledigt", Language.getLocaleStringResource(Locale.GERMAN, R.string.done_status, context));
        // a string without a German text comes in the default language
        assertEquals("Unread", Language.getLocaleStringResource(Locale.GERMAN, R.string.unread, context));
        // Checked again after both German lookups: reading another locale leaves the context's own
        // strings in the default language.
        assertEquals("Done", context.getString(R.string.done_status));
    }
}
