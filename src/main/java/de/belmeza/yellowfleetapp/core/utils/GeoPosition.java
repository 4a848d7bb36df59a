/*
 * Holds a latitude, longitude and display name together with a "geo:" Uri for them. One
 * constructor builds the Uri from its values, and the other parses a "geo:lat,lon?q=...(name)"
 * string back into its values. On any parse failure, fixed sample values are used instead.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.net.Uri;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Locale;

public class GeoPosition {
    private static final String TAG = "GeoPosition";

    private final double mLatitude;
    private final double mLongitude;
    private final String mName;
    private final Uri    mUri;

    // -------------------------------------------------------------------------------------------/

    public GeoPosition(double latitude, double longitude, String name) {
        mLatitude = latitude;
        mLongitude = longitude;
        // A null name is stored as "", while the Uri branches below check the original argument.
        mName = (name != null) ? name : "";

        // The position 0,0 with a name produces a name-only query, "geo:0,0?q=<encoded name>".
        if((latitude == 0) && (longitude == 0) && (name!=null) && !name.isEmpty()) {
            mUri = Uri.parse("geo:0,0?q=" + Uri.encode(name));
        }
        else if ((name != null) && (!name.isEmpty())) {
            // Locale.ENGLISH keeps '.' as the decimal separator; %f prints six decimals, e.g.
            // 51.05 becomes "51.050000".
            mUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)", latitude, longitude, latitude, longitude, Uri.encode(name)));
        }
        else {
            mUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude));
        }
    }

    /**
     * On success, mUri is the parsed input; after an exception, all four fields take the sample
     * values below.
     */
    public GeoPosition(@NonNull String uri) {
        Uri src;
        double latitude;
        double longitude;
        String name = "";

        try {
            src = Uri.parse(uri);

            String[] sub_parts = uri.split(":");
            // Only a string with exactly one ':' is split at it; otherwise the whole string is
            // parsed, which then fails at parseDouble.
            String data = (sub_parts.length == 2) ? sub_parts[1] : uri;

            int pos = data.indexOf("?");
            if(pos >= 0) {
                // parse string: lat,lon?name(detail)
                String info = data.substring(pos);
                info = Uri.decode(info);
                data = data.substring(0, pos);

                // Parse the detail name:
                int end   = pos;
                pos = info.indexOf("(");
                int start = pos + 1;

                if(start > 0) {
                    // scanning starts two characters behind the opening bracket
                    pos += 2;

                    int count = 1;
                    while((pos < info.length()) && (count > 0)) {
                        if(info.charAt(pos) == '(') {
                            count++;
                        }
                        else if(info.charAt(pos) == ')') {
                            count--;
                        }
                        end = pos;
                        pos++;
                    }

                    name = info.substring(start, end);
                }
            }

            // Parse the position
            String[] parts = data.split(",");

            // A missing part or non-numeric text throws here and leads to the fallback values.
            latitude  = Double.parseDouble(parts[0]);
            longitude = Double.parseDouble(parts[1]);
        }
        catch(Exception e) {
            Logger.get().e(TAG, "GeoPosition(uri)", e);
            src = Uri.parse("geo:51.050409,13.737262?q=Sample%20Logistics");

            latitude  = 51.05040740966797d;
            longitude = 13.737261772155762;
            name      = "Sample Logistics";
        }

        mLatitude  = latitude;
        mLongitude = longitude;
        mName      = name;
        mUri       = src;
    }

    public Uri getUri() {
        return mUri;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getName() {
        return mName;
    }
}
