/*
 * Fills placeholders in a template string in four passes: ${key.field} tokens are replaced by
 * reading a public field of the map value under key, then $date{millis,pattern},
 * $int{number,format} and $double{number,format} tokens are rendered with SimpleDateFormat or
 * String.format. Because the variable pass runs first, a token such as $int{${tour.count},%03d}
 * already holds a literal number when the numeric pass reaches it. A token that cannot be resolved
 * stays in the output as written.
 */
package de.belmeza.yellowfleetapp.utils;

import de.belmeza.yellowfleetapp.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringTemplate
{
    // ---------------------------------------------------------------------------------------------------------------------------------
    // Private constants
    // ---------------------------------------------------------------------------------------------------------------------------------

    private static final String TAG = "StringTemplate";

    private static final String FIELD_DATE   = "\\$date\\{";
    private static final String FIELD_INT    = "\\$int\\{";
    private static final String FIELD_DOUBLE = "\\$double\\{";
    private static final String FIELD_VAR    = "\\$\\{";
    private static final String FIELD_END    = "\\}";

    /**
     * Each pattern captures everything up to the first closing brace, so an argument can never
     * contain a '}'.
     */
    private static final String REGEX_DATE   = FIELD_DATE   + "([^}]+)" + FIELD_END;
    private static final String REGEX_INT    = FIELD_INT    + "([^}]+)" + FIELD_END;
    private static final String REGEX_DOUBLE = FIELD_DOUBLE + "([^}]+)" + FIELD_END;
    private static final String REGEX_VAR    = FIELD_VAR    + "([^}]+)" + FIELD_END;

    private static final Pattern PATTERN_VAR    = Pattern.compile(REGEX_VAR);
    private static final Pattern PATTERN_DATE   = Pattern.compile(REGEX_DATE);
    private static final Pattern PATTERN_INT    = Pattern.compile(REGEX_INT);
    private static final Pattern PATTERN_DOUBLE = Pattern.compile(REGEX_DOUBLE);


    // ---------------------------------------------------------------------------------------------------------------------------------
    // Public
    // ---------------------------------------------------------------------------------------------------------------------------------

    public static String format(String string, String variable, Object value)
    {
        // Wraps the single pair into a map so the same four passes run as for the map overload.
        Map<String, Object> values = new HashMap<>();
        values.put(variable, value);
        return format(string, values);
    }

    public static String format(String string, Map<String, Object> values)
    {
        // --------------------------------------------------
        // ${object.varname}
        // --------------------------------------------------

        Matcher matcher = PATTERN_VAR.matcher(string);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find())
        {
            // Each hit is replaced in place with its value, taken literally. A field whose value
            // cannot be read is left as written.
            String replacement = matcher.group();
            try { replacement = getValue(matcher, values); }
            catch (Exception ignored) { }
            // quoteReplacement keeps a '$' or backslash inside a value from being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        string = buffer.toString();

        // --------------------------------------------------
        // $date{timemillis,format}
        // --------------------------------------------------

        if (string.indexOf("$date{") != -1)
        {
            // The indexOf check above skips matching entirely when the text has no date token.
            matcher = PATTERN_DATE.matcher(string);
            while (matcher.find())
            {
                try
                {
                    // The first comma-separated part is epoch milliseconds and the second is the
                    // pattern; further parts are ignored, so a pattern containing a comma is cut
                    // short, and a missing comma throws, which leaves the token unchanged.
                    String[] date = matcher.group(1).split(",");
                    Long millis   = Long.parseLong(date[0]);
                    String format = date[1];
                    // The first occurrence of the exact token text is replaced, quoted so that
                    // regex characters in it match literally; the date uses the default locale and
                    // time zone.
                    string = string.replaceFirst(Pattern.quote(matcher.group()), Matcher.quoteReplacement(new SimpleDateFormat(format, Locale.getDefault()).format(millis)));
                }
                catch (Exception ignored) { }
            }
        }

        // --------------------------------------------------
        // $int{value, format}
        // --------------------------------------------------

        if (string.indexOf("$int{") != -1)
        {
            matcher = PATTERN_INT.matcher(string);
            while (matcher.find())
            {
                try
                {
                    String[] date = matcher.group(1).split(",");
                    // The number is parsed as a double and then truncated, so $int{3.7,%03d}
                    // renders 3 as 003 and $int{-2.9,%d} gives -2.
                    Double value  = new Double(date[0]);
                    // The text after the comma is used verbatim, so a space after the comma
                    // becomes part of the format and appears in the output.
                    String format = date[1];
                    string = string.replaceFirst(Pattern.quote(matcher.group()), Matcher.quoteReplacement(String.format(format, value.intValue())));
                }
                catch (Exception ignored) { }
            }
        }

        // --------------------------------------------------
        // $double{value, format}
        // --------------------------------------------------

        if (string.indexOf("$double{") != -1)
        {
            matcher = PATTERN_DOUBLE.matcher(string);
            while (matcher.find())
            {
                try
                {
                    String[] date = matcher.group(1).split(",");
                    String format = date[1];
                    // Formatting uses the default locale, so $double{2.5,%.2f} gives 2.50 or 2,50
                    // depending on that locale.
                    Double value  = Double.parseDouble(date[0]);
                    string = string.replaceFirst(Pattern.quote(matcher.group()), Matcher.quoteReplacement(String.format(format, value)));
                }
                catch (Exception ignored) { }
            }
        }

        // --------------------------------------------------
        // ::return result
        // --------------------------------------------------

        return string;
    }


    // ---------------------------------------------------------------------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------------------------------------------------------------------

    private static String getValue(Matcher matcher, Map<String, Object> values) throws Exception
    {
        // Declared before the try so the log message can name whatever parts were parsed before a
        // failure.
        String clazz = "";
        String field = "";

        try
        {
            // For ${driver.name}, the map value under driver is looked up and its public field
            // name is read by reflection and converted with toString; parts after a second dot are
            // ignored.
            String[] parts = matcher.group(1).split("\\.");
            clazz = parts[0];
            field = parts[1];
            Object object = values.get(clazz);
            // A missing key, a field that is absent or not public, or a null field value throws
            // here; the exception is logged when the logger is enabled and rethrown, so format
            // keeps the token.
            return object.getClass().getField(field).get(object).toString();
        }
        catch (Exception e) { if (Logger.get().isEnabled()) Logger.get().logAssert(TAG, "getValue() Class: " + clazz + " Field: " + field, e); throw e; }
    }
}
