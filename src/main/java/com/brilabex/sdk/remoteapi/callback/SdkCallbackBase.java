package com.brilabex.sdk.remoteapi.callback;

/**
 * A listener for one callback of the navigation app, registered at the {@link CallbacksManager}
 * under the callback's id. It is called once, with the callback's payload.
 */
public abstract class SdkCallbackBase
{
    /**
     * @param data payload of the callback (the text before the '?' and the callback id)
     */
    public abstract void triggerCallback(String data);
}
