/*
 * Converts between coordinate forms. distance gives the great-circle distance between two
 * navigator coordinates. mercator2LatLon turns spherical Mercator x/y into degrees scaled by
 * 100000, packs them with geoDec2GeoDms into degree-minute strings, then parses those with
 * geoDms2LatLon into a LatLon. X is longitude and Y latitude throughout.
 */
package de.belmeza.yellowfleetapp.utils;

import de.belmeza.yellowfleetapp.core.navigator.Navigator;

public class CoordUtils
{
  private static final double R = 6371000L;
  private static final double PI = Math.PI;
  private static final double RHO = 180 / PI;

  /**
   * Haversine formula: deltas and latitudes go to radians, a is the squared half-chord, c the
   * central angle, so the result is in the units of R.
   */
  public static double distance (Navigator.Coordinate p1, Navigator.Coordinate p2)
  {
    double dLat = (p2.lat() - p1.lat()) * PI / 180;
    double dLon = ((p2.lon() - p1.lon()) * PI / 180);
    double lat1 = (p1.lat() * PI / 180);
    double lat2 = (p2.lat() * PI / 180);

    double a = Math.sin (dLat / 2) * Math.sin (dLat / 2) +
               Math.cos (lat1) * Math.cos (lat2) * Math.sin(dLon / 2) * Math.sin (dLon / 2);
    double c = 2 * Math.atan2 (Math.sqrt (a), Math.sqrt (1 - a));

    return R * c;
  }

  public static LatLon mercator2LatLon (int pX, int pY) throws Exception
  {
    // Inverse spherical Mercator: x/R is longitude in radians and 2·atan(exp(y/R)) − π/2 latitude
    // in radians; RHO turns radians into degrees, then both are scaled by 100000.
    double Xdec = (pX * RHO / R) * 100000;
    double Ydec = ((Math.atan (Math.exp (pY / R)) - PI / 4) * (RHO * 2)) * 100000;

    final GeoDms geo = CoordUtils.geoDec2GeoDms (Xdec,Ydec);
    final LatLon latLon = CoordUtils.geoDms2LatLon(geo);

    return latLon;
  }

  private static GeoDms geoDec2GeoDms (double Xdec, double Ydec) throws Exception
  {
    if (String.valueOf(Xdec).length() < 1 || String.valueOf(Ydec).length() < 1)
    {
      throw new Exception ("Incorrect length of value");
    }

    String Xsign = "";
    String Ysign = "";

    if (Xdec < 0)
    {
      Xdec = Xdec * (-1);
      Xsign = "-";
    }

    if (Ydec < 0)
    {
      Ydec = Ydec * (-1);
      Ysign = "-";
    }

    // Whole degrees come first; T and P keep the remaining fraction times 60, e.g. Xdec 1250000
    // gives Xg 12 and T 30.
    int Xg = Double.valueOf(Xdec / 100000).intValue();
    int Yg = Double.valueOf(Ydec / 100000).intValue();

    double T = (Xdec / 100000 - Xg) * 100 / 1.6666666666666667;
    double P = (Ydec / 100000 - Yg) * 100 / 1.6666666666666667;

    // The fractional part of T or P times 600 is an integer from 0 to 599, later written with
    // three digits.
    int TSek = Double.valueOf((T - Double.valueOf(T).intValue()) * 600).intValue();
    int PSek = Double.valueOf((P - Double.valueOf(P).intValue()) * 600).intValue();

    int X = Double.valueOf(T).intValue();
    int Y = Double.valueOf(P).intValue();

    String m = String.valueOf(X);
    String s = String.valueOf(Y);
    String ss = String.valueOf(TSek);
    String sss = String.valueOf(PSek);

    if (X < 10)
    {
      m = "0" + X;
    }

    if (Y < 10)
    {
      s = "0" + Y;
    }

    if (TSek < 100)
    {
      if (TSek < 10)
      {
        ss = "00" + TSek;
      }
      else
      {
        ss = "0" + TSek;
      }
    }

    if (PSek < 100)
    {
      if (PSek < 10)
      {
        sss = "00" + PSek;
      }
      else
      {
        sss = "0" + PSek;
      }
    }

    String gg = String.valueOf(Xg);
    String gs = String.valueOf(Yg);

    // Only the X degrees get three digits; the parser takes everything before the last five
    // characters as degrees, so 12.5 becomes "012" + "30" + "000".
    if (gg.length() < 3)
    {
      gg  = "000".substring ( 0, 3 - gg.length()) + gg;
    }

    return new GeoDms ( Xsign + gg + m + ss, Ysign + gs + s + sss );
  }


  private static LatLon geoDms2LatLon (final GeoDms pGeoDms)
  {
    String strGeoX = String.valueOf(pGeoDms.X_GeoDms);
    String strGeoY = String.valueOf(pGeoDms.Y_GeoDms);

    double Xsek = 0;
    double Ysek = 0;

    double Xms = 0;
    double Yms = 0;

    int Xsign = 1;
    int Ysign = 1;

    double T = 0;
    double P = 0;


    // Strings are split from the right: the last three characters are the sub-minute part, the two
    // before them the minutes, and the rest, with any leading minus, the degrees.
    Xsek = ( strGeoX.length() < 1 ? 0 : Double.parseDouble((strGeoX.substring(strGeoX.length() - 3))) *  0.2777777777777778);
    Ysek = ( strGeoY.length() < 1 ? 0 : Double.parseDouble((strGeoY.substring(strGeoY.length() - 3))) *  0.2777777777777778);

    Xms = ( strGeoX.length() < 4 ? 0 : Double.parseDouble((strGeoX.substring( strGeoX.length() - 5, strGeoX.length() - 3 ))) * 1.6666666666666667);
    Yms = ( strGeoY.length() < 4 ? 0 : Double.parseDouble((strGeoY.substring( strGeoY.length() - 5, strGeoY.length() - 3 ))) * 1.6666666666666667);

    // Ermitteln der Grad
    if ( strGeoX.length() < 6 )
    {
      // A string shorter than six characters sets the sign factor to 0, so that axis comes out as
      // 0 whatever its minutes say.
      T = 0;
      Xsign = 0;
    }
    else
    {
      T = Double.parseDouble((strGeoX.substring(0,strGeoX.length() - 5)));

      if ( strGeoX.startsWith("-") )
      {
        T = T * (-1);
        Xsign = -1;
      }
    }

    if ( strGeoY.length() < 6 )
    {
      P = 0;
      Ysign = 0;
    }
    else
    {
      P = Double.parseDouble((strGeoY.substring(0, strGeoY.length() - 5)));

      if ( strGeoY.startsWith("-") )
      {
        P = P * (-1);
        Ysign = -1;
      }
    }

    int X = Double.valueOf(T).intValue();
    int Y = Double.valueOf(P).intValue();

    // Sums in units of 1e-5 degree: "01230000" gives 12*100000 + 50*1000 = 1250000, so Lon is
    // 12.5.
    double Lon = Xsign * Math.round (X * 100000 + Xms * 1000 + Xsek * 10);
    double Lat = Ysign * Math.round (Y * 100000 + Yms * 1000 + Ysek * 10);

    return new LatLon ((Lat  / 100000) , (Lon  / 100000));
  }

  public static class GeoDms
  {
    public String X_GeoDms;
    public String Y_GeoDms;

    public GeoDms (String pX_GeoDms, String pY_GeoDms)
    {
      X_GeoDms = pX_GeoDms;
      Y_GeoDms = pY_GeoDms;
    }
  }

  public static class LatLon
  {
    public double Lat;
    public double Lon;

    public LatLon (double pLat, double pLon)
    {
      Lat = pLat;
      Lon = pLon;
    }
  }
}
