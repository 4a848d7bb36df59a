/*
 * Holds the subcontractor's granted credential: the device IMEI, a validity window, a cleared flag
 * and the login that obtained it. The credential is kept in the default SharedPreferences. The
 * constructor loads the stored values at once. load(LoginData, JSONObject) replaces the fields
 * with a server response plus the login that was sent. clear, unclear and the load methods change
 * only memory, and save must be called to persist them. state() turns the fields and the current
 * time into one status code, and the isValid, isSameLogin and isOtherLogin helpers build on it.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.Crypt;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import org.json.JSONObject;

public class CredentialData {

    private static final String     TAG = "CredentialData";


    /**
     * Status codes for state(); that method only ever returns INVALID, INVALID_IMEI, NOT_STARTED,
     * EXCEEDED or VALID.
     */
    public static final int         STATE_UNKNOWN           = 0;
    public static final int         STATE_INACTIVE          = 1;
    public static final int         STATE_INVALID           = 2;
    public static final int         STATE_NOT_STARTED       = 3;
    public static final int         STATE_NOT_VALID_ANYMORE = 4;
    public static final int         STATE_EXCEEDED          = 5;
    public static final int         STATE_TIMEOUT           = 6;
    public static final int         STATE_VALID             = 7;
    public static final int         STATE_INVALID_IMEI      = 8;


    /**
     * These keys differ from the pref_subcontractor_login_* keys used by LoginData, so the granted
     * credential and the entered login are stored side by side without overwriting each other.
     */
    private static final String     KEY_IMEI                = "pref_subcontractor_credentials_imei";
    private static final String     KEY_VALID_FROM          = "pref_subcontractor_credentials_valid_from";
    private static final String     KEY_VALID_TO            = "pref_subcontractor_credentials_valid_to";
    private static final String     KEY_IS_CLEARED          = "pref_subcontractor_credentials_cleared";
    private static final String     KEY_COMPANY_ID          = "pref_subcontractor_credentials_company_id";
    private static final String     KEY_USERNAME            = "pref_subcontractor_credentials_username";
    private static final String     KEY_PASSWORD            = "pref_subcontractor_credentials_password";


    /**
     * CryptedIMEI is derived from IMEI in load and reset only, so code that assigns IMEI directly
     * must also refresh CryptedIMEI.
     */
    public String       IMEI, CryptedIMEI;
    public String       Username;
    private String      Password;
    private int         CompanyId;
    /**
     * Millisecond timestamps where 0 means no limit: with ValidFrom 0 the not-started test (now <
     * 0) never holds, and ValidTo 0 fails the 0 < ValidTo test.
     */
    private long        ValidFrom, ValidTo;


    /**
     * True means the credential is not accepted by state(false) even though its data is still
     * present; it defaults to true when nothing is stored.
     */
    private boolean     mIsCleared;


    public CredentialData(Context context) {
        Logger.get().d(TAG, "CredentialData()");
        load(context);
    }


    /**
     * Only marks the object in memory; the flag reaches storage only through a later save.
     */
    public void clear() {
        Logger.get().d(TAG, "clear()");

        mIsCleared = true;
    }

    public void unclear() {
        Logger.get().d(TAG, "unclear()");

        mIsCleared = false;
    }

    /**
     * Removes the stored keys but leaves this object's fields as they are, so a later save on the
     * same object writes them back.
     */
    public void wipe(Context context) {
        Logger.get().d(TAG, "wipe()");

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

        edit.remove(KEY_IMEI);
        edit.remove(KEY_VALID_FROM);
        edit.remove(KEY_VALID_TO);
        edit.remove(KEY_IS_CLEARED);
        edit.remove(KEY_COMPANY_ID);
        edit.remove(KEY_USERNAME);
        edit.remove(KEY_PASSWORD);

        edit.apply();
    }

    public void save(Context context) {
        Logger.get().d(TAG, "save()");

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

        edit.putString(KEY_IMEI, IMEI);
        edit.putLong(KEY_VALID_FROM, ValidFrom);
        edit.putLong(KEY_VALID_TO, ValidTo);
        edit.putBoolean(KEY_IS_CLEARED, mIsCleared);
        edit.putInt(KEY_COMPANY_ID, CompanyId);
        edit.putString(KEY_USERNAME, Username);
        edit.putString(KEY_PASSWORD, Password);

        edit.apply();
    }


    /**
     * Puts the object into the same state that load produces from empty preferences: cleared, with
     * an empty IMEI, so state() reports INVALID.
     */
    public void reset() {
        Logger.get().d(TAG, "reset()");

        IMEI = "";
        ValidFrom = ValidTo = 0;
        CryptedIMEI = Crypt.getEncrypted(IMEI);
        mIsCleared = true;
        Username = "";
        CompanyId = 0;
        Password = "";
    }

    public void load(Context context) {
        Logger.get().d(TAG, "load()");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        IMEI = prefs.getString(KEY_IMEI, "");
        CryptedIMEI = Crypt.getEncrypted(IMEI);
        ValidFrom = prefs.getLong(KEY_VALID_FROM, 0);
        ValidTo = prefs.getLong(KEY_VALID_TO, 0);
        // The default true means a device that never stored credentials starts cleared.
        mIsCleared = prefs.getBoolean(KEY_IS_CLEARED, true);
        CompanyId = prefs.getInt(KEY_COMPANY_ID, 0);
        Username = prefs.getString(KEY_USERNAME, "");
        Password = prefs.getString(KEY_PASSWORD, "");
    }

    /**
     * Fills the object from a successful auth response; the login fields come from the LoginData
     * that was sent, not from the response, and mIsCleared is reset because the server has just
     * accepted the login.
     */
    public void load(LoginData data, JSONObject response) {
        Logger.get().d(TAG, "load()");

        IMEI = response.optString("imei", "");
        CryptedIMEI = Crypt.getEncrypted(IMEI);
        ValidFrom = DateTimeUtils.getAsTimeStamp(response.optString("valid_from", null));
        ValidTo = DateTimeUtils.getAsTimeStamp(response.optString("valid_to", null));
        mIsCleared = false;
        CompanyId = data.CompanyId;
        Username = data.Username;
        Password = data.Password;
    }


    /**
     * The checks run in fixed order and the first match wins. Example: not cleared, IMEI "x",
     * ValidFrom 0, ValidTo = now - 1 gives STATE_EXCEEDED because 0 < ValidTo and ValidTo <= now.
     * With ignoreClearedFlag true, a cleared credential is still judged by its IMEI and dates.
     */
    public int state(boolean ignoreClearedFlag) {
        long now = System.currentTimeMillis();

        if (!ignoreClearedFlag && mIsCleared)
            return STATE_INVALID;
        else if (IMEI.isEmpty())
            return STATE_INVALID_IMEI;
        else if (ValidFrom >= 0 && now < ValidFrom)
            return STATE_NOT_STARTED;
        else if (0 < ValidTo && ValidTo <= now)
            return STATE_EXCEEDED;

        return STATE_VALID;
    }

    public boolean isValid() {
        return isValid(false);
    }

    public boolean isValid(boolean ignoreClearedFlag) {
        return state(ignoreClearedFlag) == STATE_VALID;
    }

    /**
     * All three parts are required; a company id of 0, as set by reset or empty preferences,
     * fails.
     */
    public boolean isValidLogin() {
        return CompanyId > 0 && !Username.isEmpty() && !Password.isEmpty();
    }

    /**
     * The password is ignored here, so a changed password for the same company and user is not
     * treated as a different login; a null login counts as different.
     */
    public boolean isOtherLogin(LoginData loginData) {
        return loginData == null || CompanyId != loginData.CompanyId || !Username.equals(loginData.Username);
    }

    /**
     * Unlike isOtherLogin, the password must match as well and must not be empty, so two empty
     * passwords never count as the same login.
     */
    public boolean isSameLogin(LoginData loginData) {
        return loginData != null && CompanyId == loginData.CompanyId &&
                Username.equals(loginData.Username) && Password.equals(loginData.Password) && !Password.isEmpty();
    }
}
