/*
 * Authenticates the subcontractor off the UI thread and reports one result code and message to a
 * listener. With mobile internet it posts the entered login to the auth endpoint. In login mode it
 * also asks for preferences and configuration and applies them. Without mobile internet it accepts
 * the stored credential only if it belongs to the same login and is still inside its validity
 * window. doInBackground writes the mResult fields and the CredentialData object, and
 * onPostExecute hands them to the listener on the UI thread. That credential object is updated in
 * memory only and never saved here.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.content.Context;
import android.os.AsyncTask;

import de.belmeza.api.BelmeZaAPI;
import de.belmeza.api.FailedResult;
import de.belmeza.api.BelmeZaAPIData;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.core.config.ConfigParser;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.preferences.PreferenceParser;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class CredentialRequestAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String     TAG = "CredentialLoadAsyncTask";

    private final CredentialData    mCredentials;
    private final LoginData         mLoginData;

    private final boolean           mLogin;

    private final CredentialRequestListener mListener;

    /**
     * Result code 0 means success. Local failures are -1 (wrong login after a 401), -2 (unknown),
     * -3 (no network), -10 (configuration not readable) and -11 (login changed). Any other value
     * is the server's error code.
     */
    private int                     mResultCode;
    private int                     mResultMsgId;
    private String                  mResultMsg;


    public CredentialRequestAsyncTask(boolean login, CredentialRequestListener listener, LoginData loginData) {
        Logger.get().d(TAG, "CredentialLoadAsyncTask()");

        // The stored credential is read when the task is created, so the comparisons in
        // doInBackground use that snapshot.
        mCredentials = new CredentialData(getContext());
        mListener = listener;

        mLoginData = loginData;
        mLogin = login;
    }

    private Context getContext() {
        return YellowFleetApp.getAppContext();
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logger.get().d(TAG, "onPreExecute()");

        // Runs on the UI thread before doInBackground starts.
        if (mListener != null)
            mListener.onTaskStart();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.get().d(TAG, "doInBackground()");

        JSONObject obj;

        // Only mobile internet is checked; without it the task takes the offline path below.
        if (DeviceUtils.hasMobileInternet(getContext())) {
            try {
                var loginData = mLoginData.getDataForAPI();
                // A check request sends no parameters; only a login also asks for embedded
                // preferences and configuration.
                var params = mLogin ? "embbed[]=preferences&embbed[]=configuration" : "";

                var apiRequest = ChainableFuture.produceAsync(() -> new BelmeZaAPIData.Builder()
                        .setUrlPath(BelmeZaAPIData.Command.SUBCONTRACTOR_AUTH)
                        .setUrlParameters(params)
                        .setMethod(BelmeZaAPIData.Method.POST)
                        .setContent(loginData)
                        .create(), ChainableFuture.de());

                // Blocks this background thread until the API answers; the result is cast to
                // JSONObject.
                obj = (JSONObject)BelmeZaAPI.request(apiRequest).enqueue().get();
            }
            catch (ExecutionException ee) {
                // A FailedResult cause already carries an error JSON with code and message; any
                // other failure becomes the generic -2 error.
                if (ee.getCause() instanceof FailedResult f) {
                    obj = f.description();
                }
                else
                    obj = FailedResult.getErrorResult(-2, R.string.api_error_unknown_error, null);
            }
            catch (Throwable e) {
                Logger.get().e(TAG, "doInBackground()", e);
                obj = FailedResult.getErrorResult(-2, R.string.api_error_unknown_error, null);
            }
        }
        else {
            // The cleared flag is ignored here, so a credential cleared by an earlier failed
            // request is accepted again offline when login and dates still match.
            if (mCredentials.isSameLogin(mLoginData) && mCredentials.isValidLogin() && mCredentials.isValid(true)) {       // Also ignore CLEARED state for CHECK
                mCredentials.unclear();

                mResultCode = 0;
                if (mLogin) {
                    mResultMsg = getContext().getString(R.string.subcontractor_login_ok);
                    mResultMsgId = R.string.subcontractor_login_ok;
                }
                else {
                    mResultMsg = getContext().getString(R.string.subcontractor_check_ok);
                    mResultMsgId = R.string.subcontractor_check_ok;
                }

                // Returning early skips the response handling below, which would otherwise clear
                // or reload the credential.
                return null;
            }

            // No network and no usable stored credential, so the no-network error object goes
            // through the failure branch below.
            obj = FailedResult.getErrorResult(-3, R.string.api_error_no_network, null);
        }

        // Any object with an error field, whether from the server or built locally, counts as
        // failure and marks the credential cleared.
        if (obj.has("error")) {
            mCredentials.clear();

            int errCode = obj.optInt("error", -2);
            // A 401 is replaced by the local wrong-login object, so the listener gets code -1 and
            // that message instead of 401.
            if (errCode == 401)
                obj = FailedResult.getErrorResult(-1, R.string.subcontractor_login_wrong, null);

            mResultCode = obj.optInt("error", -2);
            mResultMsg = obj.optString("message", getContext().getString(R.string.api_error_unknown_error));
            mResultMsgId = obj.optInt("message_id", R.string.api_error_unknown_error);
        }
        else {
            // Both values must be taken before load overwrites the fields; after load the
            // credential always matches mLoginData.
            String oldImei = mCredentials.IMEI;
            boolean is_same = mCredentials.isSameLogin(mLoginData);

            // A different company or username removes the previous user's data before the new
            // credential is loaded.
            if (mCredentials.isOtherLogin(mLoginData)) {
                Logger.get().i(TAG, "doBackground() - different login, clear database and other settings ...");

                SubcontractorManager.get().cleanupData(false);
            }

            mCredentials.load(mLoginData, obj);

            // Example: a check for the same login where the stored IMEI was "A" and the response
            // carries "B" clears the credential and reports -11 instead of applying preferences.
            if (!mLogin && is_same && !oldImei.equals(mCredentials.IMEI)) {
                mCredentials.clear();

                mResultCode = -11;
                mResultMsg = getContext().getString(R.string.subcontractor_login_changed);
                mResultMsgId = R.string.subcontractor_login_changed;
            }
            else {
                try {
                    // A parse or config exception jumps to the catch, so mResultCode is set to 0
                    // only after everything has been applied.
                    PreferenceParser.parse(obj, mLogin);

                    if (mLogin) {
                        ConfigParser.process(obj);

                        long rights = ModuleManager.get().getRights();
                        if (rights == 0 || rights == 1)
                            ModuleManager.get().setRights(5);

                        mResultMsg = getContext().getString(R.string.subcontractor_login_ok);
                        mResultMsgId = R.string.subcontractor_login_ok;
                    }
                    else {
                        mResultMsg = getContext().getString(R.string.subcontractor_check_ok);
                        mResultMsgId = R.string.subcontractor_check_ok;
                    }

                    mResultCode = 0;
                }
                catch (Exception e) {
                    Logger.get().w(TAG, "doInBackground()", e);

                    mResultCode = -10;
                    mResultMsg = getContext().getString(R.string.subcontractor_error_read_config);
                    mResultMsgId = R.string.subcontractor_error_read_config;
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        Logger.get().d(TAG, "onPostExecute()");

        if (mListener != null) {
            // The credential object is passed on failure too, so the listener can see whether it
            // was cleared.
            mListener.onTaskFinish(mLogin, mResultCode, mResultMsg, mResultMsgId, mCredentials);
        }
    }
}
