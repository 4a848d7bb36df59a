/*
 * Holds a company ID, user name and password as given and renders them as a nested credentials
 * JSON object.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import org.json.JSONException;
import org.json.JSONObject;

public class SCLogonData {
    private final int    mCompanyID;
    private final String mUser;
    private final String mPassword;


    public SCLogonData(int pCompanyID, String pUser, String pPassword) {
        mCompanyID = pCompanyID;
        mUser = pUser;
        mPassword = pPassword;
    }


    public int company() {
        return mCompanyID;
    }


    public String user() {
        return mUser;
    }


    public String password() {
        return mPassword;
    }


    JSONObject getDataForAPI() throws JSONException {
        // A zero company ID or an empty user or password throws IllegalStateException; a null user
        // or password throws NullPointerException here instead.
        if (mCompanyID == 0 || mUser.isEmpty() || mPassword.isEmpty())
            throw new IllegalStateException("Logon data incomplete");

        // The values sit under credentials as companyId, username and password.
        return new JSONObject()
                 .put("credentials", new JSONObject()
                            .put("companyId", mCompanyID)
                            .put("username", mUser)
                            .put("password", mPassword));
    }
}
