package de.belmeza.yellowfleetapp.utils;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CheckSumUtils
{

  /**
   * Creates checksum. The bytes starting with index 1 up to pLimit length - 3. The checksum must fit
   * into a byte.
   * @param pBytes IN. inputs bytes
   * @param pLimit IN. Exclusive the last 3 bytes
   * @return checksum as byte
   */
  public static byte createCheckSum ( final byte[] pBytes, final int pLimit )
  {
    byte checkSum = 0;

    // Sums indices 1 through l-4, skipping the first byte and the last three. A length of 8 sums
    // indices 1..4. Byte addition wraps modulo 256.
    for (int i = 1, l = Math.min (pLimit, pBytes.length); i < l - 3; i++)
    {
      checkSum += pBytes [i];
    }

    // Two's complement negation: the summed bytes plus the checksum give 0 mod 256. For example, a
    // sum of 0x05 gives 0xFB.
    return (byte) (~checkSum+1);
  }

  /**
   * Creates checksum. The bytes starting with index 1 up to length - 3. The checksum must fit
   * into a byte.
   * @param pBytes IN. inputs bytes
   * @return checksum as byte
   */
  public static byte createCheckSum ( final byte[] pBytes )
  {
    return CheckSumUtils.createCheckSum(pBytes, pBytes.length);
  }

  public static String createMd5 ( final File pFile ) throws Exception
  {
    try (InputStream is = new FileInputStream (pFile))
    {
      MessageDigest md5 = MessageDigest.getInstance ("MD5");

      byte[] buffer = new byte[4096];
      int numRead;

      // The loop stops at the first read returning 0 or -1.
      do
      {
        numRead = is.read (buffer);
        if (numRead > 0)
        {
          md5.update (buffer, 0, numRead);
        }
      } while (numRead > 0);

      // BigInteger drops leading zeros. %32s pads the left with spaces, which become '0', always
      // giving 32 hex digits.
      return String.format (YellowFleetApp.PortalMassageLocale, "%32s", new BigInteger (1, md5.digest()).toString (16)).replace (' ', '0');
    }
  }

  /** Creates a MD5 string out of some strings. */
  public static String createMD5 (String... strings) throws NoSuchAlgorithmException
  {
    // Zero arguments return "" rather than the MD5 of empty input.
    if (strings.length == 0)
    {
      return "";
    }

    final MessageDigest md = MessageDigest.getInstance ("MD5");
    final int bufSize      = 4096;

    for (String s : strings)
    {
      final byte[] bytes = s.getBytes (StandardCharsets.UTF_8);

      for (int offset = 0; offset < bytes.length; offset += bufSize)
      {
        md.update (bytes, offset, Math.min (bufSize, bytes.length - offset));
      }
    }

    // Unlike createMd5, there is no zero padding, so the result can be shorter than 32 chars.
    return new BigInteger (1, md.digest()).toString (16);
  }
}
