/*
 * Holds a snapshot of an estimated arrival: the destination in Mercator and lon/lat form, plus
 * distance and time values. sameLatLon decides whether a new snapshot differs enough from an
 * earlier one.
 */
package de.belmeza.yellowfleetapp.navigator;

import androidx.annotation.NonNull;

import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

public class Eta {

    public long CreatedOn;
    public long TimeToDest;

    public int MercXDest;
    public int MercYDest;

    public long DistToDest;

    public double Longitude;
    public double Latitude;

    public int UseLonLat = 0;

    @NonNull
    @Override
    public String toString() {
        return "[" +
                "CreatedOn=" + DateTimeUtils.toLogString(CreatedOn) +
                ",TimeToDest=" + DateTimeUtils.toLogString(TimeToDest) +
                ",MercXDest=" + MercXDest +
                ",MercYDest=" + MercYDest +
                ",DistToDest=" + DistToDest +
                ",Longitude=" + Longitude +
                ",Latitude=" + Latitude +
                ",UseLonLat=" + UseLonLat +
                "]";
    }

    public String toShortString() {
        return "ETA: lat:" + Latitude + "/lon:" + Longitude + "/eta:" + DateTimeUtils.toLogString(TimeToDest);
    }

    /**
     * Returns false for a null f. Positions match when both coordinates agree after
     * NumberCommon.roundBy with 5. If iUpdateDuration is positive, the TimeToDest values are cut
     * to whole minutes by integer division and must also differ by less than it. For example,
     * 600000 and 720000 give 10 and 12, so a duration of 3 counts as the same and a duration of 2
     * does not.
     */
    public boolean sameLatLon(Eta f, int iUpdateDuration) {
        boolean isSame = f != null &&
                NumberCommon.roundBy(Latitude, 5) == NumberCommon.roundBy(f.Latitude, 5) &&
                NumberCommon.roundBy(Longitude, 5) == NumberCommon.roundBy(f.Longitude, 5);

        if (isSame && iUpdateDuration > 0) {
            long iSendEta = TimeToDest / 60000;
            long iLastEta = f.TimeToDest / 60000;

            return Math.abs(iSendEta - iLastEta) < iUpdateDuration;
        }

        return isSame;
    }
}
