/*
 * Shared event-name prefixes plus five-minute timeout and error-retry delays, in milliseconds, for
 * the upload handlers.
 */
package de.belmeza.yellowfleetapp.upload.event;

import java.util.concurrent.TimeUnit;

class Globals {
    static final String BASE_PATH_COMMON = "yf.graph.event.upload.";
    static final String BASE_PATH_PNG = "yf.graph.event.png.";

    static final long DELAY_TIME_OUT = TimeUnit.MINUTES.toMillis(5);
    static final long DELAY_ON_ERROR = TimeUnit.MINUTES.toMillis(5);
}
