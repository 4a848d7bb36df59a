/*
 * Reads or sets one bit of a long at positions 0 to 63; positions outside that range read as false
 * and leave the value unchanged.
 */
package de.belmeza.yellowfleetapp.utils;

public class BitUtils
{
  public static boolean bitIsSet(long value, int pos)
  {
    if (pos < 0 || pos > 63)
    {
      return false;
    }

    return (value & (1L << pos)) != 0;
  }

  public static long setBit(long value, int pos, boolean bitValue)
  {
    if (pos < 0 || pos > 63)
    {
      return value;
    }

    if (bitValue)
    {
      return value | (1L << pos);
    }
    else
    {
      return value & ~(1L << pos);
    }
  }
}
