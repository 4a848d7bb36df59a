/*
 * Turns a decimal number string into base 62 over 0-9, A-Z, a-z, padded with '0' to nine
 * characters. Empty input and the "999999999999GGL" literal pass through, and unparsable input is
 * logged and yields "".
 */
package de.belmeza.yellowfleetapp.utils;

import de.belmeza.yellowfleetapp.logger.Logger;

public class Crypt
{
  public static String getEncrypted (final String crypt)
  {
    try
    {
      final String s = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
      String cryptOut = "";

      if (crypt.isEmpty())
      {
        return "";
      }
      if (crypt.equals ("999999999999GGL"))
      {
        return "999999999999GGL";
      }

      long tmp = Long.parseLong (crypt);

      // Remainders are prepended least significant first, e.g. 62 gives "10", then "000000010".
      do
      {
        final int digit = (int)(tmp % s.length());
        cryptOut = s.substring (digit, digit + 1) + cryptOut;
        tmp = tmp / s.length();
      }
      while (tmp != 0);

      while (cryptOut.length() < 9)
      {
        cryptOut = "0" + cryptOut;
      }
      return cryptOut;
    }
    catch (Exception e)
    {
      Logger.get().logError("Crypt", "getEncrypted()", e);
      return "";
    }
  }

}
