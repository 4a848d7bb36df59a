/*
 * Holds the login a subcontractor entered: company id, username and password. It is built from
 * input values or read from the default SharedPreferences under its own keys. getDataForAPI wraps
 * it as the JSON body for the auth request. CredentialData compares a stored credential against
 * this login with isSameLogin and isOtherLogin.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.logger.Logger;

import org.json.JSONObject;

public class LoginData {

    private static final String TAG = "LoginData";

    private static final String KEY_COMPANY_ID = "pref_subcontractor_login_company_id";
    private static final String KEY_USERNAME = "pref_subcontractor_login_username";
    private static final String KEY_PASSWORD = "pref_subcontractor_login_password";


    public int CompanyId;

    public String Username;

    public String Password;


    /**
     * The companyId argument is unboxed into an int, so passing null throws a
     * NullPointerException.
     */
    public LoginData(String username, Integer companyId, String password) {
        Logger.get().d(TAG, "LoginData() - " + username + ", " + companyId);

        Username = username;
        CompanyId = companyId;
        Password = password;
    }

    public LoginData(Context context) {
        Logger.get().d(TAG, "LoginData()");

        load(context);
    }


    /**
     * Only empties this object; stored values remain until save or clearPassword.
     */
    public void clear() {
        Logger.get().d(TAG, "clear()");

        CompanyId = 0;
        Username = "";
        Password = "";
    }


    private void load(Context context) {
        Logger.get().d(TAG, "load()");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        CompanyId = prefs.getInt(KEY_COMPANY_ID, 0);
        Username = prefs.getString(KEY_USERNAME, "");
        Password = prefs.getString(KEY_PASSWORD, "");
    }

    public void save(Context context) {
        Logger.get().d(TAG, "save()");

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

        edit.putInt(KEY_COMPANY_ID, CompanyId);
        edit.putString(KEY_USERNAME, Username);
        edit.putString(KEY_PASSWORD, Password);

        edit.apply();
    }


    /**
     * Example: company 12, user "a", password "b" gives
     * {"credentials":{"companyId":12,"username":"a","password":"b"}}; put can throw a
     * JSONException, hence the throws clause.
     */
    public JSONObject getDataForAPI() throws Exception {
        Logger.get().d(TAG, "getDataForAPI()");

        JSONObject credentials = new JSONObject();
        credentials.put("companyId", CompanyId);
        credentials.put("username", Username);
        credentials.put("password", Password);

        JSONObject auth = new JSONObject();
        auth.put("credentials", credentials);

        return auth;
    }

    /**
     * Removes only the stored password; objects already loaded keep theirs, and a later load reads
     * "".
     */
    public static void clearPassword(Context context) {
        Logger.get().d(TAG, "clearPassword()");

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

        edit.remove(KEY_PASSWORD);

        edit.apply();
    }


    /**
     * Same rule as CredentialData.isValidLogin: a positive company id and a non-empty username and
     * password.
     */
    public boolean isValid() {
        return CompanyId > 0 && !Username.isEmpty() && !Password.isEmpty();
    }
}
