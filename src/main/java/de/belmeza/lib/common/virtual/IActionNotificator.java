package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;

/**
 * Interface to control the status of an ongoing long-running operation.
 */
public interface IActionNotificator {
    /**
     * The only area defined. IBackgroundNotify.begin takes it to choose where the notice is
     * registered.
     */
    enum NotifyArea {
        INVENTORY
    }

    /**
     * Should be called in successful results.
     */
    void makeSuccess();

    /**
     * If an operation fails on the application side, this can be used to set text status of result.
     * @param msg Informative long fail message.
     */
    void makeFailed(@NonNull String msg);
}
