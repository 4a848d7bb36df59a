/*
 * Shared parsing and checking for pipe-separated PNA messages in the event handlers. getValues
 * turns raw event data into unescaped fields, and testValueCount checks their shape before a
 * handler reads fixed positions such as field 5.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

public class Helper
  {
    /**
     * Rejects non-String data with a ClassCastException naming the actual type. The pipe is
     * escaped because split takes a regex, and String.split drops trailing empty fields.
     * Unescaping runs per field after the split.
     */
    public static <T> String[] getValues(T data) throws ClassCastException
      {
        if(!(data instanceof String))
            throw new ClassCastException("Wrong type. Expected String, but " + data.getClass().getSimpleName());

        String[] values = ((String)data).split("\\|");
        for(int idxValue = 0; idxValue < values.length; idxValue++)
            values[idxValue] = CompressibleJSONObject.unescape(values[idxValue], true);

        return values;
      }

    /**
     * Checks run in this order: at least 3 fields, exactly expected fields, "PNA" (any case) first
     * and "*" last, then field 4 equal to the PNA number. For 147 this means a seven-field message
     * such as PNA|…|…|…|147|1|*, where fields 1–3 are not checked.
     */
    public static void testValueCount(String tag, int pna, String[] values, int expected) throws Exception
      {
        if(values.length < 3)
            throw new Exception(String.format("%s: Incorrect length of PNA %d message. Message to short %d", tag, pna, values.length));
        if(values.length != expected)
            throw new Exception(String.format("%s: Incorrect length of PNA %d message. Got %d values  / %d expected", tag, pna, values.length, expected));
        if(!values[0].equalsIgnoreCase("PNA") || !values[values.length - 1].equals("*"))
            throw new Exception(String.format("%s: Incorrect header /footer of PNA %d message.", tag, pna));
        if(!values[4].equals(String.valueOf(pna)))
            throw new Exception(String.format("%s: Incorrect PNA %s, expected %d for message.", tag, values[4], pna));
      }
  }
