package de.belmeza.lib.common.virtual;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;

/**
 * Interface for user notification about putting the application into the background because of ongoing process.
 */
public interface IBackgroundNotify {
    /**
     * Shows a common background message to the user and closes it automatically after the end of processing if possible.
     * @param area A predefined area to register the foreground if this is supported
     * @return An {@link IActionNotificator} instance if the background notification is supported, otherwise {@code null}.
     */
    @AnyThread
    @Nullable
    IActionNotificator begin(IActionNotificator.NotifyArea area);
}
