/*
 * Handles incoming state-response messages of types 561 and 563. register() hands one worker
 * instance to MessageRegistrar under the "stateResponse" identifier, and processMsg routes both
 * types to processState. processState reads the message number from field 4, passes the message to
 * testValueCount with 8, and unpacks a JSON payload from field 6 using the type named in field 5.
 * It then forwards the url, a success flag, the status code and the response body to StateManager.
 */
package de.belmeza.yellowfleetapp.core.states.module;

import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.messages.MessageWorker;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import org.json.JSONObject;

public class StateMessageWorker extends MessageWorker {
    // region CONSTANTS
    private static final String TAG = "StateManager-PNA_Worker";
    private static final String IDENTIFIER = "stateResponse";
    // endregion

    // region FUNCTIONS
    private StateMessageWorker() {
        // The int array names the two types that processMsg and processState also check.
        super(0,
                IDENTIFIER,
                0L,
                0,
                null,
                new int[]{561, 563});
    }

    public static void register() {
        StateMessageWorker engine = new StateMessageWorker();
        MessageRegistrar.get().register(engine);
    }

    /**
     * Removes by identifier only, so no reference to the registered instance needs to be kept.
     */
    public static void unregister() {
        MessageRegistrar.get().unregister(IDENTIFIER);
    }

    @Override
    protected void processMsg(int pna, String[] message) throws Exception {
        if (pna == 561 || pna == 563) processState(message);
    }

    private void processState(String[] msg) throws Exception {
        Logger.get().d(TAG, "processState()");
        // A non-numeric field 4 makes parseInt throw NumberFormatException, which propagates out
        // of processMsg.
        int number = Integer.parseInt(msg[4]);
        if (!canPNA(number)) {
            throw new IllegalArgumentException("Incorrect PNA " + number + ", expected PNA561 or PNA563 for message.");
        } else testValueCount(TAG, number, msg, 8);

        CompressibleJSONObject data = new CompressibleJSONObject(msg[6], CompressibleJSONObject.Type.fromPnaField(msg[5]));
        String url = data.optString("url");
        String error = data.optString("errorStr");
        JSONObject response = data.optJSONObject("response");
        // -2 is passed on when the payload has no usable statusCode.
        int statusCode = data.optInt("statusCode", -2);
        Logger.get().d(TAG, "processState() - URL: " + url + "; error: " + error);

        // A payload without a url is only logged and dropped. Success comes solely from errorStr
        // being empty, so statusCode 500 with an empty errorStr is still reported as success.
        if (!url.isEmpty()) StateManager.get().response(url, error.isEmpty(), statusCode, response);
    }
    // endregion

    // region INTERFACE FUNCTIONS
    @Override
    public JSONObject reset(boolean restore, boolean keepConfig, boolean force) {
        // The worker holds no state to clear, so every reset returns the ok result.
        Logger.get().d(TAG, "reset()");
        return getResultOk();
    }
    // endregion
}
