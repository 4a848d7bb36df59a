/*
 * Callbacks for CredentialRequestAsyncTask: start, then result and credential.
 */
package de.belmeza.yellowfleetapp.subcontractor;

public interface CredentialRequestListener {

    void onTaskStart();

    void onTaskFinish(boolean isLogin, int resultCode, String resultMsg, int resultMsgNo, CredentialData credentialData);

}
