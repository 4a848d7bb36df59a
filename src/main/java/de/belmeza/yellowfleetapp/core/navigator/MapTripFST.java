/*
 * Holds the types used by the navigator's state machine. NaviCommand carries one request and, for
 * route commands, a filtered list of points walked by a resettable cursor. InternalPoint pairs a
 * coordinate with a mutable index that starts at -1. Condition and Occurrence expose their
 * ordinals as the state and event numbers that StateMachine works with.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.utils.StateMachine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

class MapTripFST {


    static class SafeValues {
        private final List<Object> mResult;

        SafeValues(final List<Object> result) {
            mResult = result;
        }

        <T> T get(int pos) {
            // Any failure, such as a null list or an index out of range, yields null. The cast is
            // unchecked, so a wrong element type only fails where the caller assigns the result.
            try {
                //noinspection unchecked
                return (T) Objects.requireNonNull(mResult).get(pos);
            }
            catch (Throwable ignore) {
                return null;
            }
        }
    }

    static class NaviCommand {
        private final double mLat;
        private final double mLon;
        private final CommandType mNavigate;
        private final String mStringValue;

        private final List<InternalPoint> mRoute = new ArrayList<>();
        /**
         * Lazily created cursor over mRoute; null means the next call to next starts from the
         * first point.
         */
        private Iterator<InternalPoint> mCurrentPoint = null;
        private InternalPoint mLastProvidedPoint = null;

        NaviCommand(final double lat, final double lon, final CommandType request) {
            mLat = lat;
            mLon = lon;
            mNavigate = request;
            mStringValue = null;
        }

        NaviCommand(final CommandType request) {
            mNavigate = request;
            mLat = 0d;
            mLon = 0d;
            mStringValue = null;
        }

        NaviCommand(final String extras, final CommandType request) {
            mNavigate = request;
            mLat = 0d;
            mLon = 0d;
            mStringValue = extras;
        }

        NaviCommand(List<Navigator.Coordinate> route) {
            mNavigate = CommandType.APPEND_ROUTE;
            mLat = 0d;
            mLon = 0d;
            mStringValue = null;

            // The routing mode is read once per command. Example: points A (WAY_TARGET) and B
            // (WEAK_STATION) keep both with EXACT_WITH_ONE_TARGET, only A with FREE_MULTI_STOP,
            // and only A with EXACT_MULTI_STOP.
            ConfigurationManager.Gps.MapTripRouting mode = ConfigurationManager.Gps.MapTripRouting.get();
            for (Navigator.Coordinate point : route) {
                switch (mode) {
                    case EXACT_WITH_ONE_TARGET:
                        mRoute.add(new InternalPoint(point));
                        break;
                    case FREE_MULTI_STOP: {
                        if (point.type() == Navigator.NavPointType.WAY_TARGET)
                            mRoute.add(new InternalPoint(point));
                        break;
                    }
                    case EXACT_MULTI_STOP: {
                        if (point.type() != Navigator.NavPointType.WEAK_STATION)
                            mRoute.add(new InternalPoint(point));
                        break;
                    }
                }
            }
        }

        double lat() { return mLat; }

        double lon() { return mLon; }

        CommandType type() { return mNavigate; }

        String stringValue() { return mStringValue; }

        void beginRoute() {
            mCurrentPoint = null;
            mLastProvidedPoint = null;
        }

        InternalPoint next()
        {
            // After returning null at the end, the cursor is cleared, so the following call
            // restarts at the first point.
            if (mCurrentPoint == null)
                mCurrentPoint = mRoute.iterator();

            if (mCurrentPoint.hasNext())
                return mCurrentPoint.next();
            else {
                mCurrentPoint = null;
                return null;
            }
        }

        /**
         * Throws on an empty route, which the filtering above can produce.
         */
        InternalPoint last() { return mRoute.get(mRoute.size() - 1); }

        void setLastProvided(InternalPoint point) { mLastProvidedPoint = point; }

        InternalPoint getLastProvided() { return mLastProvidedPoint; }
    }

    /**
     * The AtomicInteger gives an otherwise immutable record an index that can change after
     * creation; -1 marks it as not yet assigned.
     */
    record InternalPoint(Navigator.Coordinate point, AtomicInteger mtiIndex) {
        InternalPoint(Navigator.Coordinate point) { this(point, new AtomicInteger(-1)); }

        void setMtiIndex(int value) { mtiIndex.set(value); }
    }

    enum CommandType {
        NAVIGATE,
        LOCATE,
        RETRIEVE_DEST,
        PROFILE_QUERY,
        PROFILE_CURRENT,
        PROFILE_SET,
        SET_DEVICE_NAME,
        APPEND_ROUTE
    }

    enum Condition implements StateMachine.State {
        IDLE,
        INSTANTIATING,
        INIT,
        RUNNING,
        ERROR;

        /**
         * The number is the ordinal, so reordering the constants changes the values the state
         * machine sees.
         */
        public int state() { return ordinal(); }
    }

    enum Occurrence implements StateMachine.Event {
        TIMER,
        GLOBAL_START,
        GLOBAL_STOP,
        SERVER_STARTED,
        INITIALIZED,
        SERVER_CLOSED,
        INCOMING_ETA,
        INCOMING_GPS,
        ERROR_FATAL,
        COMMAND;

        /**
         * Event numbers are ordinals as well, so the declaration order must stay stable.
         */
        public int event() { return ordinal(); }
    }
}
