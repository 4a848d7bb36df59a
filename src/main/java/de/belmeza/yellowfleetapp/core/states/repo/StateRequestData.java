/*
 * Tracks the request state of one state URL. This covers when it was requested and received, the
 * last JSON result and its queryDate, an error count, a suspension deadline and a response code.
 * Callers mark request(), then report setResult(), error() or suspend(). canRequest() combines
 * these timestamps with StateManager's timeouts, the driver state and the mobile connection to
 * decide whether a new fetch may start. As a side effect it also picks the matching status code.
 * StateRequestRepository creates one instance per URL.
 */
package de.belmeza.yellowfleetapp.core.states.repo;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import org.json.JSONObject;

public class StateRequestData {
    private static final String TAG = "StateManager-RequestData";
    private static final String TAG_KEY = "key";
    private static final String TAG_DRIVER = "driver";
    private static final String TAG_SHIFT = "shift";
    private static final String TAG_DRIVER_KEY = "driverKey";
    private static final String TAG_QUERY_DATE = "queryDate";

    /**
     * Zero and the negative codes are set locally in this class. Any other code arrives through
     * setResult or setResponseCode.
     */
    private static final int RESULT_CODE_NO_RESULT = 0;
    private static final int RESULT_CODE_SUSPEND = -20;
    private static final int RESULT_CODE_ERROR = -21;
    private static final int RESULT_CODE_INVALID = -22;
    private static final int RESULT_CODE_NO_CONNECTION = -23;
    private static final int RESULT_CODE_DRIVER_MISMATCH = -24;
    private static final int RESULT_CODE_DRIVER_NEEDED = -25;

    private final String mUrl;
    private long mRequest = 0;
    private long mReceive = 0;
    /**
     * Zero means not suspended. Otherwise it holds the wall-clock time until which fetching is
     * held back.
     */
    private long mSuspend = 0;
    private int mError = 0;
    private JSONObject mData = null;
    private long mQueryDate = 0;
    private int mResponseCode = RESULT_CODE_NO_RESULT;

    public enum Source {YF, RIO, UNKNOWN;
        private static Source from(final JSONObject object) {
            // A driverTimeDataSource of 0 maps to YF and 1 maps to RIO. Any other number maps to
            // UNKNOWN, and a missing key reads as 0.
            switch (object.optInt("driverTimeDataSource", 0)) {
                case 0: return YF;
                case 1: return RIO;
                default: return  UNKNOWN;
            }
        }

        public boolean shouldUpdate(final long incoming, final StateRequestData requestData) {
            // A non-positive incoming date never updates.
            if (incoming <= 0) {
                return false;
            }
            Logger.get().d(TAG, "Source::shouldUpdate on " + this + " now: "
                    + DateTimeUtils.toLogString(requestData.getQueryDate())
                    + "; incoming: " + DateTimeUtils.toLogString(incoming));
            // YF needs a strictly newer incoming date, while RIO and UNKNOWN also accept an equal
            // one. With a stored date of 1000 and an incoming date of 1000, only non-YF sources
            // update.
            return this == YF ? requestData.getQueryDate() < incoming : requestData.getQueryDate() <= incoming;
        }
    }

    public StateRequestData(final String url) {
        mUrl = url;
    }

    public void request() {
        // A new request time later than mReceive makes canRequest's in-flight check hold further
        // fetches until an answer arrives or the pending timeout passes.
        mRequest = System.currentTimeMillis();
        mSuspend = 0;
        mError = 0;
    }

    public void clear() {
        mQueryDate = mSuspend = mReceive = mRequest = 0;
        mError = 0;
        mData = null;
    }

    public void error() {
        // Errors are counted only while not suspended. Once the count exceeds getRequestErrorMax,
        // a suspension of getRequestSuspendTimeout starts; with a max of 3, the fourth error
        // suspends. The count is not reset here.
        if (mSuspend == 0 && (++mError) > StateManager.get().getRequestErrorMax()) {
            mSuspend = System.currentTimeMillis() + StateManager.get().getRequestSuspendTimeout();
        }
    }

    public void suspend(final long timeout) {
        mSuspend = System.currentTimeMillis() + timeout;
        mError = 0;
    }

    public void setResult(final int responseCode, final JSONObject result) {
        // A null result still overwrites the data, query date and code, but it leaves the receive
        // time, suspension and errors unchanged.
        mData = result;
        mQueryDate = getQueryDate(result);
        mResponseCode = responseCode;
        if (mData != null) {
            mReceive = System.currentTimeMillis();
            mSuspend = 0;
            mError = 0;
        }
    }

    public static long getQueryDate(final JSONObject data) {
        if (data != null) {
            // A missing or empty queryDate gives 0, which shouldUpdate treats as older than any
            // positive incoming date.
            final String qDate = data.optString(TAG_QUERY_DATE, "");

            if (!qDate.isEmpty()) {
                return DateTimeUtils.getAsTimeStamp(qDate);
            }
        }
        return 0L;
    }

    public static Source getSource(final JSONObject data) {
        // A result without the key defaults to YF, so the strict comparison applies.
        return data == null || !data.has("driverTimeDataSource")
                ? Source.YF : Source.from(data);
    }

    private boolean isDriverNeeded(final boolean fresh) {
        // Driver-bound URLs contain /persons/ or /personal/. When fresh is false, toll URLs among
        // them are exempt.
        return (mUrl.contains("/persons/") || mUrl.contains("/personal/"))
                &&  (fresh || !mUrl.contains("/toll"));
    }

    public JSONObject getResult() {
        return mData;
    }

    public String getDriverKey() {
        if (hasResult() && isDriverNeeded(true)) {
            try {
                // Looks for the key under shift.driver, then driver, then driverKey. Wrong nesting
                // is logged and yields an empty key.
                return mData.has(TAG_SHIFT) ? mData.getJSONObject(TAG_SHIFT)
                        .getJSONObject(TAG_DRIVER).optString(TAG_KEY, "")
                        : mData.has(TAG_DRIVER) ? mData.getJSONObject(TAG_DRIVER).optString(TAG_KEY, "")
                        : mData.has(TAG_DRIVER_KEY) ? mData.optString(TAG_DRIVER_KEY, "") : "";
            } catch (Exception ex) {
                Logger.get().e(TAG, "getDriverKey", ex);
            }
        }
        return "";
    }

    public long getQueryDate() {
        return mQueryDate;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getRequest() {
        return mRequest;
    }

    public long getReceive() {
        return mReceive;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isValid(final long validTimeout) {
        // True while the result is younger than validTimeout. For example, data received at 10000
        // with a timeout of 5000 stays valid until just before 15000.
        return hasResult() && (mReceive + validTimeout) > System.currentTimeMillis();
    }

    public boolean hasResult() {
        return mData != null;
    }

    public boolean canRequest(final long validTimeout, final long staleTimeout) {
        long now = System.currentTimeMillis();
        long pendTimeout = StateManager.get().getRequestPendingTimeout();
        boolean isSuspended = false;
        boolean isPending = false;
        boolean isInvalid = true;
        boolean isStale = false;
        boolean canFetch = false;
        boolean hasError;
        boolean noDriver;

        // An expired suspension is cleared here, so the first call after the deadline can fetch
        // again.
        if (mSuspend > 0 && mSuspend < now) {
            mSuspend = 0;
        }
        // hasError also covers the never-requested case, where mRequest is 0.
        hasError = (mRequest == 0 || mSuspend > 0 || mError > 0);

        // isPending is true when no request is in flight: the last one was answered, or it is
        // older than the pending timeout.
        if (mRequest < mReceive || mRequest + pendTimeout < now) {
            isPending = true;
        }
        if (hasResult() && mReceive + validTimeout >= now) {
            isInvalid = false;
        }
        if (hasResult() && mReceive + staleTimeout < now) {
            isStale = true;
        }
        // isSuspended is true when fetching is not held back, meaning mSuspend is 0 after the
        // expiry check.
        if (mSuspend == 0) {
            isSuspended = true;
        }
        if (isDriverNeeded(true) && Driver.get().noDriver()) {
            noDriver = true;
        } else {
            noDriver = false;
        }
        // A fetch needs no request in flight, either an error or no valid result, no suspension,
        // and a driver when the URL requires one.
        if (isPending && (hasError || isInvalid) && isSuspended && !noDriver) {
            canFetch = true;
        }

        // The local hasResult holds the mobile connection state and is also required for the
        // fetch. The calls to hasResult() below still test for stored data.
        boolean hasResult, noConnection = !(hasResult = CommunicationService.getConnectStateMobileNetwork(YellowFleetApp.getAppContext()));

        // Status priority is: no connection first. When not suspended, the order is driver needed,
        // stale data, no result yet, then driver mismatch. When suspended, an error count comes
        // before the plain suspension.
        if (noConnection) {
            mResponseCode = RESULT_CODE_NO_CONNECTION;
        } else if (isSuspended) {

            if (noDriver) {
                mResponseCode = RESULT_CODE_DRIVER_NEEDED;

            } else if (isStale) {
                mResponseCode = RESULT_CODE_INVALID;

            } else if (isInvalid && !hasResult() && mResponseCode < 200) {
                mResponseCode = RESULT_CODE_NO_RESULT;

            } else if (mResponseCode != RESULT_CODE_DRIVER_MISMATCH && hasResult()
                   && isDriverNeeded(false) && !Driver.get().isDriver(getDriverKey())) {
                mResponseCode = RESULT_CODE_DRIVER_MISMATCH;
            }

        } else if (mError > 0) {
            mResponseCode = RESULT_CODE_ERROR;

        } else if (mSuspend > 0) {
            mResponseCode = RESULT_CODE_SUSPEND;
        }
        return hasResult && canFetch;
    }

    public void setResponseCode(final int responseCode) {
        mResponseCode = responseCode;
    }

    @Override
    public String toString() {
        return "request: " + DateTimeUtils.toLogString(mRequest) +
                ", receive: " + DateTimeUtils.toLogString(mReceive) +
                ", query: " + DateTimeUtils.toLogString(mQueryDate) +
                ", url: " + mUrl +
                ", code: " + mResponseCode +
                ", data: " + (mData != null ? mData.toString() : "null");
    }
}
