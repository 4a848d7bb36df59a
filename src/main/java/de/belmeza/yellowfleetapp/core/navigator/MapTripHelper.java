/*
 * Provides abstract base adapters for the navigation library's listener interfaces, where each
 * implemented callback writes one log line instead of acting on the result. Concrete subclasses
 * extend an adapter and override only the callbacks they care about, and every other implemented
 * callback falls through to the shared logOut formatter. logOut builds a line from a label, a
 * request id, optional extra values and the error status, then logs at info level on success and
 * at error level otherwise. A few callbacks have empty bodies and log nothing. None of the classes
 * hold state, so instances can be shared freely.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import de.velravik.android.mti.ApiListener;
import de.velravik.android.mti.GPSListener;
import de.velravik.android.mti.LicenceListener;
import de.velravik.android.mti.MapviewerListener;
import de.velravik.android.mti.NavigationListener;
import de.velravik.android.mti.VehicleProfileListener;
import de.velravik.android.mti.enums.ApiError;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Date;

/**
 * A package-private holder with no fields or constructors of its own; it exists only to group the
 * static nested adapters and the private formatter they all call.
 */
class MapTripHelper
    {
    /**
     * Log labels here use the "ApiListener::" prefix, and the leading int of each callback is
     * passed to logOut as the request id.
     */
    abstract static class GeneralCallback implements ApiListener
        {
        @Override public void onError(int i, String s, ApiError r)
            {
            // The callback's String comes before the error in the signature, but it is passed
            // after it so that it lands in logOut's varargs and prints as a param.
            logOut("ApiListener::onError", i, r, s);
            }

        @Override public void findServerResult(int i, ApiError r)
            {
            logOut("ApiListener::findServerResult", i, r);
            }

        @Override public void showAppResult(int i, ApiError r)
            {
            logOut("ApiListener::showAppResult", i, r);
            }

        @Override public void sendTextResult(int i, ApiError r)
            {
            logOut("ApiListener::sendTextResult", i, r);
            }

        @Override public void getMapVersionResult(int i, String s, ApiError r)
            {
            logOut("ApiListener::getMapVersionResult", i, r, s);
            }

        @Override public void getMaptripVersionResult(int i, String s, ApiError r)
            {
            logOut("ApiListener::getMaptripVersionResult", i, r, s);
            }

        @Override public void getApiVersionResult(int i, String s, ApiError r)
            {
            logOut("ApiListener::getApiVersionResult", i, r, s);
            }

        @Override public void hideServerResult(int i, ApiError r)
            {
            logOut("ApiListener::hideServerResult", i, r);
            }

        @Override public void stopServerResult(int i, ApiError r)
            {
            logOut("ApiListener::stopServerResult", i, r);
            }

        @Override public void enableNetworkConnectionsResult(int i, ApiError r)
            {
            logOut("ApiListener::enableNetworkConnectionsResult", i, r);
            }

        @Override public void setDataUsageMonthlyLimitResult(int i, ApiError r)
            {
            logOut("ApiListener::setDataUsageMonthlyLimitResult", i, r);
            }

        @Override public void resetDataUsageMonthlyLimitResult(int i, ApiError r)
            {
            logOut("ApiListener::resetDataUsageMonthlyLimitResult", i, r);
            }

        /**
         * The second int is the reported value and is logged as the single param, e.g. request 4
         * with value 500 gives "(request: 4, param: 500, SUCCESS)" on success.
         */
        @Override public void getDataUsageMonthlyLimitResult(int i, int i1, ApiError r)
            {
            logOut("ApiListener::getDataUsageMonthlyLimitResult", i, r, i1);
            }

        @Override public void getDataUsageRemainingQuotaResult(int i, int i1, ApiError r)
            {
            logOut("ApiListener::getDataUsageRemainingQuotaResult", i, r, i1);
            }

        @Override public void isNetworkConnectionEnabledResult(int i, boolean b, ApiError r)
            {
            logOut("ApiListener::isNetworkConnectionEnabledResult", i, r, b);
            }

        @Override public void customFunctionResult(int i, String s, String s1, ApiError r)
            {
            logOut("ApiListener::customFunctionResult", i, r, s, s1);
            }

        @Override public void setSettingsParameter(int i, ApiError r)
            {
            logOut("ApiListener::setSettingsParameter", i, r);
            }

        /**
         * The three strings are logged as params in their given order, and any null among them
         * prints as NULL rather than failing.
         */
        @Override public void getSettingsParameter(int i, String s, String s1, String s2, ApiError r)
            {
            logOut("ApiListener::getSettingsParameter", i, r, s, s1, s2);
            }
        }

    /**
     * Labels use the short "MAP::" prefix, and every override here logs only the request id and
     * status because these results carry no extra values.
     */
    abstract static class MapCallback implements MapviewerListener
        {
        @Override public void showDynamicLayerResult(int i, ApiError r)
            {
            logOut("MAP::showDynamicLayerResult", i, r);
            }

        @Override public void hideLayerResult(int i, ApiError r)
            {
            logOut("MAP::hideLayerResult", i, r);
            }

        @Override public void setViewingHeightResult(int i, ApiError r)
            {
            logOut("MAP::setViewingHeightResult", i, r);
            }

        @Override public void setDayNightModeResult(int i, ApiError r)
            {
            logOut("MAP::setDayNightModeResult", i, r);
            }
        }

    /**
     * Result callbacks log their request id, while event callbacks that have none
     * (destinationReached, routingStarted, routeCalculated, newRouteAvailable) pass -1 and
     * ApiError.OK, so they always log at info level.
     */
    abstract static class NavigationCallback implements NavigationListener
        {
        @Override public void destinationReached(int i)
            {
            // The int here is not a request id, so -1 fills that slot and the int becomes a param:
            // destinationReached(2) logs "Navi::destinationReached(request: -1, param: 2,
            // SUCCESS)".
            logOut("Navi::destinationReached", -1, ApiError.OK, i);
            }

        @Override public void insertDestinationCoordinateResult(int i, ApiError r)
            {
            logOut("Navi::insertDestinationCoordinateResult", i, r);
            }

        @Override public void insertDestinationAddressResult(int i, ApiError r)
            {
            logOut("Navi::insertDestinationAddressResult", i, r);
            }

        @Override public void appendDestinationAddressResult(int i, int i1, ApiError r)
            {
            logOut("Navi::appendDestinationAddressResult", i, r, i1);
            }

        @Override public void insertGeocodedDestinationResult(int i, ApiError r)
            {
            logOut("Navi::insertGeocodedDestinationResult", i, r);
            }

        @Override public void appendGeocodedDestinationResult(int i, int i1, ApiError r)
            {
            logOut("Navi::appendGeocodedDestinationResult", i, r, i1);
            }

        @Override public void markDestinationCoordinateAsViaPointResult(int i, ApiError r)
            {
            logOut("Navi::markDestinationCoordinateAsViaPointResult", i, r);
            }

        /**
         * Both coordinates are boxed into the varargs and appended with Double's string form, so
         * no rounding or formatting is applied.
         */
        @Override public void getDestinationCoordinateResult(int i, ApiError r, double d, double d1)
            {
            logOut("Navi::getDestinationCoordinateResult", i, r, d, d1);
            }

        @Override public void getDestinationCoordinateCountResult(int i, ApiError r, int i1)
            {
            logOut("Navi::getDestinationCoordinateCountResult", i, r, i1);
            }

        @Override public void getCurrentDestinationResult(int i, ApiError r, int i1)
            {
            logOut("Navi::getCurrentDestinationResult", i, r, i1);
            }

        @Override public void calculateRoutesResult(int i, ApiError r)
            {
            logOut("Navi::calculateRoutesResult", i, r);
            }

        @Override public void startNavigationResult(int i, ApiError r)
            {
            logOut("Navi::startNavigationResult", i, r);
            }

        @Override public void startAlternativeNavigationResult(int i, ApiError r)
            {
            logOut("Navi::startAlternativeNavigationResult", i, r);
            }

        @Override public void startTourResult(int i, ApiError r)
            {
            logOut("Navi::startTourResult", i, r);
            }

        @Override public void skipNextDestinationResult(int i, ApiError r)
            {
            logOut("Navi::skipNextDestinationResult", i, r);
            }

        @Override public void startSimulationResult(int i, ApiError r)
            {
            logOut("Navi::startSimulationResult", i, r);
            }

        @Override public void startRouteFromFileResult(int i, ApiError r)
            {
            logOut("Navi::startRouteFromFileResult", i, r);
            }

        @Override public void startReferenceRouteResult(int i, ApiError r)
            {
            logOut("Navi::startReferenceRouteResult", i, r);
            }

        @Override public void getReferenceRouteFileResult(int i, String s, ApiError r)
            {
            logOut("Navi::getReferenceRouteFileResult", i, r, s);
            }

        @Override public void syncWithActiveNavigationResult(int i, ApiError r)
            {
            logOut("Navi::syncWithActiveNavigationResult", i, r);
            }

        @Override public void navigateWithGuiGeocodingResult(int i, ApiError r)
            {
            logOut("Navi::navigateWithGuiGeocodingResult", i, r);
            }

        /**
         * With no arguments the line has no param section: "Navi::routingStarted(request: -1,
         * SUCCESS)".
         */
        @Override public void routingStarted()
            {
            logOut("Navi::routingStarted", -1, ApiError.OK);
            }

        @Override public void routeCalculated()
            {
            logOut("Navi::routeCalculated", -1, ApiError.OK);
            }

        @Override public void setRoutingModeHybridResult(int i, ApiError r)
            {
            logOut("Navi::setRoutingModeHybridResult", i, r);
            }

        @Override public void newRouteAvailable()
            {
            logOut("Navi::newRouteAvailable", -1, ApiError.OK);
            }

        @Override public void setEmergencyRoutingEnabledResult(int i, ApiError r)
            {
            logOut("Navi::setEmergencyRoutingEnabledResult", i, r);
            }

        @Override public void getEmergencyRoutingEnabledResult(int i, ApiError r, boolean b, boolean b1, int i1)
            {
            logOut("Navi::getEmergencyRoutingEnabledResult", i, r, b, b1, i1);
            }

        @Override public void setEmergencyRouteRadiusResult(int i, ApiError r)
            {
            logOut("Navi::setEmergencyRouteRadiusResult", i, r);
            }

        @Override public void getEmergencyRouteRadiusResult(int i, ApiError r, int i1)
            {
            logOut("Navi::getEmergencyRouteRadiusResult", i, r, i1);
            }

        /**
         * Left empty so these frequent info events produce no log output; a subclass must override
         * it to receive the data.
         */
        @Override public void coiInfo(double d, double d1, String s, String s1, double d2)
            {
            // not implemented
            }

        /**
         * Same as coiInfo: nothing is logged, so crossing data is dropped unless a subclass
         * overrides this.
         */
        @Override public void crossingInfo(double d, double d1, String s, String s1, String s2, double d2)
            {
            // not implemented
            }
        }

    /**
     * GPS results log with the "GPS::" prefix and carry only request id and status.
     */
    abstract static class GpsCallback implements GPSListener
        {
        @Override public void setOdometryResult(int i, ApiError r)
            {
            logOut("GPS::setOdometryResult", i, r);
            }

        @Override public void setGpsModeSendToServerResult(int i, ApiError r)
            {
            logOut("GPS::setGpsModeSendToServerResult", i, r);
            }

        @Override public void sendGpsDataResult(int i, ApiError r)
            {
            logOut("GPS::sendGpsDataResult", i, r);
            }

        @Override public void startCreatingNmeaFileResult(int i, ApiError r)
            {
            logOut("GPS::startCreatingNmeaFileResult", i, r);
            }

        @Override public void appendGpsSignalToNmeaFileResult(int i, ApiError r)
            {
            logOut("GPS::appendGpsSignalToNmeaFileResult", i, r);
            }

        @Override public void stopCreatingNmeaFileResult(int i, ApiError r)
            {
            logOut("GPS::stopCreatingNmeaFileResult", i, r);
            }
        }

    /**
     * Unlike the other adapters, all three licence results have empty bodies, so even a failed
     * licence check leaves no log line unless a subclass overrides it.
     */
    abstract static class LicenceCallback implements LicenceListener
        {
        @Override public void checkMaptripLicenceResult(int i, boolean b, ApiError r)
            {
            // not implemented
            }

        @Override public void getDeviceIDResult(int i, String s, ApiError r)
            {
            // not implemented
            }

        @Override public void getExpiryDateResult(int i, Date date, ApiError r)
            {
            // not implemented
            }
        }

    /**
     * This adapter's labels use the full "VehicleCallback::" prefix instead of a short tag like
     * the others.
     */
    abstract static class VehicleCallback implements VehicleProfileListener
        {
        @Override public void setExtendedVehicleAttributesResult(int i, ApiError r)
            {
            logOut("VehicleCallback::setExtendedVehicleAttributesResult", i, r);
            }

        @Override public void activateExtendedVehicleAttributesResult(int i, ApiError r)
            {
            logOut("VehicleCallback::activateExtendedVehicleAttributesResult", i, r);
            }
        }

    /**
     * Builds "label(request: r[, param: a, b], SUCCESS)" or "label(request: r[, param: ...],
     * error: NAME [code])" and picks the log level from the same success test, so the text and the
     * level always agree.
     */
    private static void logOut(String m, int r, ApiError e, Object... param)
        {
        StringBuilder msg = new StringBuilder(m);
        msg.append("(request: ").append(r);
        // An empty varargs array skips the param section entirely instead of printing "param: "
        // with nothing after it.
        if (param.length > 0)
            {
            StringBuilder par = new StringBuilder();
            for (Object p : param)
                {
                // The separator is added before every item except the first, which is detected by
                // the builder still being empty.
                if (par.length() > 0)
                    par.append(", ");
                // A null value prints as the literal NULL, so a missing string from the library is
                // visible in the log rather than blank.
                if (p == null)
                    par.append("NULL");
                else
                    par.append(p);
                }
            msg.append(", param: ").append(par);
            }
        msg.append(", ");
        // ApiError.OK is the only status treated as success; any other constant prints its name
        // followed by getIntVal() in brackets.
        if (e == ApiError.OK)
            msg.append("SUCCESS");
        else
            msg.append("error: ").append(e).append(" [").append(e.getIntVal()).append(']');
        msg.append(')');

        // The success test is repeated here to choose the level, so success lines go to info and
        // everything else to error under the shared "Navigator-MapTrip" tag.
        if (e == ApiError.OK)
            Logger.get().i("Navigator-MapTrip", msg.toString());
        else
            Logger.get().e("Navigator-MapTrip", msg.toString());
        }
    }
